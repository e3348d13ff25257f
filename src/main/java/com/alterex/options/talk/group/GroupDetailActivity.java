/*
 * Shows one chat group, picked by the "gid" intent extra, and lets the user join, leave, dissolve,
 * rename it, set their own alias in it, add or remove members, show its QR code, search or clear
 * its history, report it, and toggle mute and pin. On start it requests the user's followed groups
 * and the member list together; the followed-groups response picks the join or leave button and
 * then requests the group info, whose response turns on the manager-only controls. Every network
 * reply comes back through onResponse, keyed by a NetURL constant. Mute and pin changes are
 * written to the local chat record table, the shared StaticInfo group cache and the server, and
 * mute also goes to the chat SDK. Sub-screens report back through onActivityResult with request
 * codes 0 to 3.
 */
package com.alterex.options.talk.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.google.zxing.WriterException;
import com.alterex.HomeActivity;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.common.jsonbean.ApplyJB;
import com.alterex.options.common.jsonbean.QRcodeJB;
import com.alterex.options.mine.friends.NewFriendsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.options.shop.ReportActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.chat.SearchChatHistoryActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.QRCodeUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.ExpandGridView;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群详情
 */
public class GroupDetailActivity extends ParentActivity implements IRequest{
    /**
     * Set to "manager" just before the dissolve request and to "member" just before the leave
     * request.
     */
    public static String 				groupManager;
    /**
     * Static reference to the screen last set up, assigned in setupViews; every request passes it
     * as both the context and the IRequest callback that receives onResponse.
     */
    public static GroupDetailActivity 	instance;
    //解散按钮
    @ViewInject(R.id.btn_del)
    Button 		btn_del;
    /**
     * Title-bar button, hidden at setup and shown only once the group info names the current user
     * as manager; it then opens the ownership transfer picker.
     */
    @ViewInject(R.id.btn_right)
    Button 		btn_right;
    /**
     * Row that opens the group QR code dialog.
     */
    @ViewInject(R.id.ll_QRcode)
	LinearLayout	ll_QRcode;
    //群聊天记录
    @ViewInject(R.id.chat_message_search)
    TextView    chat_message_search;
    //清空群聊天记录
    @ViewInject(R.id.chat_message_clear)
    TextView    chat_message_clear;
  //举报
    @ViewInject(R.id.tv_report)
    TextView    tv_report; 
	//设置消息免打扰
    @ViewInject(R.id.message_noremind_check)
    SwitchButton    message_noremind_check;
    //聊天置顶
    @ViewInject(R.id.chat_to_top_check)
    SwitchButton    chat_to_top_check;
    //退出按钮
    @ViewInject(R.id.btn_out)
    Button 		btn_out;
    /**
     * Gets the rename listener only in groupHomepageFinish for the manager; the listener is
     * removed again after a transfer.
     */
    @ViewInject(R.id.ll_groupName)
    LinearLayout ll_groupName;
    /**
     * Shows the group name from the group info or from a rename; its trimmed text also becomes the
     * chat title when a join succeeds.
     */
    @ViewInject(R.id.groupName)
    TextView 	groupName;
    /**
     * Shows the current user's alias in this group, or their nickname when the alias is empty,
     * taken from the member list response.
     */
    @ViewInject(R.id.userName)
    TextView 	userName;
    @ViewInject(R.id.ll_userName)
    LinearLayout ll_userName;
    //入群申请
    @ViewInject(R.id.ll_newuser)
    LinearLayout ll_newuser;
    /**
     * Pending join application count, filled only for the manager.
     */
    @ViewInject(R.id.newuser_count)
    TextView 	newuser_count;
    /**
     * Container around the member grid; while delete mode is on it holds a click listener that
     * leaves delete mode.
     */
    @ViewInject(R.id.ll_users)
    LinearLayout ll_users;
    /**
     * Member grid, drawn by the adapter with an add tile and a delete tile besides the members.
     */
    @ViewInject(R.id.users)
    ExpandGridView 	users;
    //加入群
    @ViewInject(R.id.btn_join)
    Button 		btn_join;
   //请求成功后返回的群信息
    Group group;
    /**
     * Members from the latest GROUPUSER response, refilled in place by clear then addAll, and
     * edited locally when the user's alias changes.
     */
    List<User> list = new ArrayList<User>();
    /**
     * Paging cursor for the member request; it is never reassigned here, so the member request
     * always sends an empty cursor.
     */
    String cursor = "";
    /**
     * Static adapter; this screen flips its isdelUserStatus and isGroudMater flags directly and
     * then redraws it.
     */
    static GroupSelectUserAdapter adapter;
    boolean isdelUserStatus;
    String gid;
    /**
     * Starts as the "nickname" extra and is replaced by the name in each group info response; used
     * for the title, history search and the conversation added on join.
     */
    String group_nickname;
    /**
     * Starts from the "isGroudMater" extra, becomes true when the group info names the current
     * user as manager, and false after a successful transfer.
     */
    boolean isGroudMater;
    @Override
    protected int getLayoutId() {
        return R.layout.talk_group_detail;
    }

    @Override
    protected void setupViews() {
        // Assigned first because the adapter constructor and every listener below use instance as
        // their context.
        instance = this;
        gid = getIntent().getStringExtra("gid");
        group_nickname = getIntent().getStringExtra("nickname");
        setTitle(group_nickname);
        isGroudMater = getIntent().getBooleanExtra("isGroudMater", false);
        btn_right.setVisibility(View.GONE);
        // The adapter gets moreListener for the add tile, lessListener for the delete tile, the
        // manager flag, and the two drawables for those tiles.
        adapter = new GroupSelectUserAdapter(instance, list, gid, moreListener, lessListener, isGroudMater,R.drawable.add_people, R.drawable.delete_people);
        users.setAdapter(adapter);
        btn_del.setOnClickListener(delListener);
        btn_out.setOnClickListener(outListener);
        ll_QRcode.setOnClickListener(QRcodeListener);
        chat_message_search.setOnClickListener(messageSearchListener);
        chat_message_clear.setOnClickListener(messageClearListener);
        ll_userName.setOnClickListener(updateUserNameListener);
        tv_report.setOnClickListener(reportListener);
        btn_join.setOnClickListener(btn_joinListener);
        // A touch on the grid while delete mode is on only leaves delete mode: returning true
        // consumes ACTION_DOWN so the tap does not reach a member item. In any other case it
        // returns false and normal item clicks go ahead.
        users.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (adapter.isdelUserStatus) {
                            adapter.isdelUserStatus = false;
                            adapter.notifyDataSetChanged();
                            // Also drops the container listener set by setllusersOnClickListener,
                            // since delete mode is already over.
                            ll_users.setOnClickListener(null);
                            return true;
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

    }

    @Override
    protected void initialized() {
        // Both requests go out at once and their replies may arrive in either order; the
        // followed-groups reply then requests the group info, so the manager controls are set only
        // after the join or leave button is chosen. A transfer runs this again to rebuild the
        // screen.
        NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, instance, NetURL.followGroup(""), GroupListJB.class);
        NetUtils.stringRequestGet(NetURL.GROUPUSER, instance, NetURL.groupUser(gid, cursor), UserListJB.class);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        //初始话聊天记录
        ChatRecordTable table = new ChatRecordTable(instance);
        // Rebuilds both switches from the local record: cfg_silent "1" means muted, and a top_time
        // that is empty or "0" means not pinned, any other value pinned. With no record both
        // switches are off.
        ChatRecord record = table.query(gid);
        if(record!=null){
            String isSlient = record.cfg_silent;
            String topTime  = record.top_time;
            if("1".equals(isSlient)){
                message_noremind_check.setChecked(true);
            }else{
                message_noremind_check.setChecked(false);
            }
            if(CheckUtil.isEmpty(topTime) || ("0".equals(topTime))){
                chat_to_top_check.setChecked(false);
            }else{
                chat_to_top_check.setChecked(true);
            }
        }else{
            chat_to_top_check.setChecked(false);
            message_noremind_check.setChecked(false);
        }
        //置顶聊天事件监听
        chat_to_top_check.setOnCheckedChangeListener(topUserListener);
        //消息免打扰事件监听
        message_noremind_check.setOnCheckedChangeListener(noRemindListener);
    }
    
    private void getGroupInfo() {
        // The reply arrives as GROUPHOMEPAGE and is applied by groupHomepageFinish.
        NetUtils.stringRequestGet(NetURL.GROUPHOMEPAGE, instance, NetURL.groupHomepage(gid), GroupDetailJB.class);
    }

    private OnClickListener moreListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the friend picker in multi-select mode for this group and passes uidList, the
            // member uids from the last group info. Request code 0 reloads the info and members
            // when it returns OK.
            startActivityForResult(new Intent(instance, SelectFriendsActivity.class).putExtra("singleCheck", false)
                    .putExtra("type", "updateGroup").putExtra("gid", gid)
                    .putExtra("titleName", getResources().getString(R.string.add_group_member))
                    .putStringArrayListExtra("userList", uidList), 0);
        }
    };
    private OnClickListener lessListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Enters delete mode, sets the adapter again so the grid redraws, and arms the
            // container click that leaves delete mode.
            adapter.isdelUserStatus = true;
            users.setAdapter(adapter);
            adapter.update(list);
            setllusersOnClickListener();
            
        }
    };
    private OnCheckedChangeListener noRemindListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Keeps four copies of the mute state in step: the chat SDK's list of groups with
            // notifications off, cfg_silent on the cached group, the server via updateGroup, and
            // the local record with type 1.
            Map<String, Object>    map = new HashMap<String, Object>();
            List<String>    gList = new ArrayList<>();
            //获取免打扰的群组列表
            gList = EMChatManager.getInstance().getChatOptions().getGroupsOfNotificationDisabled();
            String  isSilent ;
            if(isChecked){
                map.put("cfg_silent", 1 );
                isSilent = "1";
                // The contains check stops duplicates. For example, the list ["g1"] becomes
                // ["g1","g2"] when gid "g2" is muted, and stays unchanged if "g2" was already in
                // it.
                if(gList !=null){
                    //如果群组没有包含在列表中则加入
                    if(!gList.contains(gid)){
                        gList.add(gid);
                    }
                }else{
                    //如果没有列表则新建
                    gList = new ArrayList<String>();
                    gList.add(gid);
                }
            }else{
                isSilent = "0";
                map.put("cfg_silent", 0);
                //如果此群在列表中则移除此群
                if(gList !=null){
                    if(gList.contains(gid)){
                        gList.remove(gid);
                    }
                }
            }
            if(StaticInfo.grouplist != null){
                for (Group g : StaticInfo.grouplist) {
                    if(gid.equals(g.gid)){
                        // Updates every cached group with a matching gid, since this loop does not
                        // stop at the first match.
                        g.cfg_silent = isSilent;
                    }
                }
            }
            EMChatManager.getInstance().getChatOptions().setGroupsOfNotificationDisabled(gList);
            updateGroup(map);
            ChatRecordTable table = new ChatRecordTable(instance);
            table.saveChatRecord(gid, isSilent, 1);
            HomeActivity.userId = "";
          
        }
    };
    private OnCheckedChangeListener topUserListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Map<String, Object>    map = new HashMap<String, Object>();
            // Pinned stores the current time in milliseconds and unpinned stores 0. The same
            // number is sent to the server as top_time and saved locally as text with type 2. For
            // example, a clock of 5000 saves "5000", which onStart later reads as pinned because
            // it is neither empty nor "0".
            Long    topTime = 0l;
            Long isTop;
            Long sysTime = System.currentTimeMillis();
            if(isChecked){
                map.put("top_time",sysTime );
                isTop = sysTime;
            }else{
                map.put("top_time", 0L);
                isTop = 0l;
            }
           
            ChatRecordTable  table = new ChatRecordTable(instance);
            table.saveChatRecord(gid, isTop.toString(), 2);
            ChatHomeActivity.dataChanged = true;
            updateGroup(map);
        }
    };
    private OnClickListener messageSearchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the group id, its name and the group chat type, so the search screen opens
            // this group's history.
            Intent intent = new Intent(instance, SearchChatHistoryActivity.class);
            intent.putExtra("chatId", gid);
            intent.putExtra("chatName", group_nickname);
            intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
            startActivity(intent);
        }
    };
  //删除聊天记录
    private OnClickListener messageClearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirmation dialog built from the custom layout with its title bar hidden; the
            // dialog returned by show() is kept so both buttons can dismiss it.
            LayoutInflater inflater = instance.getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_HOLO_LIGHT);
            View CustomView = inflater.inflate(R.layout.customdialog, null);
            builder.setView(CustomView);
            final AlertDialog dialog = builder.show();
            RelativeLayout layTitle = (RelativeLayout) CustomView.findViewById(R.id.customviewlayTitle);
            layTitle.setVisibility(View.GONE);
            TextView dialoginfo = (TextView) CustomView.findViewById(R.id.dialoginfo);
            dialoginfo.setText("确定删除该群的聊天记录吗？");
            Button btnconfirm = (Button) CustomView.findViewById(R.id.btnconfirm);
            btnconfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The last message's time is saved as record type 3 before clearing, because after
                // clearConversation there is no last message left to read. For an empty
                // conversation nothing is saved.
                EMConversation emc = EMChatManager.getInstance().getConversation(gid);
                if(emc.getLastMessage()!=null){
                    Long msgTimeLong= emc.getLastMessage().getMsgTime();
                    ChatRecordTable  table = new ChatRecordTable(instance);
                    table.saveChatRecord(gid, String.valueOf(msgTimeLong), 3);
                }
                EMChatManager.getInstance().clearConversation(gid);
                ChatHomeActivity.dataChanged = true;
                showToast("聊天记录已删除");
            }
        });
        Button btncancel = (Button) CustomView.findViewById(R.id.btncancel);
            btncancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    };
    private OnClickListener reportListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Reports this group by passing its id and the object type "group".
        	startActivity(new Intent(GroupDetailActivity.instance, ReportActivity.class).putExtra("id", gid).putExtra("object", "group"));
        }
    };
    private OnClickListener delListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            groupManager = "manager";
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("gid", gid);
            map.put("reason", "");
            NetUtils.jsonObjectRequestPost(NetURL.GROUPDEL, instance, NetURL.groupDel(), BaseJB.class, map);
        }
    };
    private OnClickListener outListener = new OnClickListener() {
        // Leave action; the GET reply is handled under GROUPOUT.
        @Override
        public void onClick(View v) {
            groupManager = "member";
            NetUtils.stringRequestGet(NetURL.GROUPOUT, instance, NetURL.groupOut(gid), BaseJB.class);
        }
    };
    private OnClickListener QRcodeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The QR payload is QRcodeJB("group", gid) converted to JSON.
            QRcodeJB	jb = new QRcodeJB("group", gid);
    		String jsonStr = GsonUtils.bean2json(jb);
            Bitmap QRBitmap;
            final AlertDialog actionDialog = new AlertDialog.Builder(instance).create();
            View view = LayoutInflater.from(instance).inflate(R.layout.dialog_qrcode, null);
            ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
            Button btn_save = (Button) view.findViewById(R.id.btn_save);
            btn_save.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The save button stores the image under the name "myCode" and the toast shows
                    // whatever path saveCodePic returns.
                    showToast("图片已保存到" + QRCodeUtil.saveCodePic("myCode"));
                }
            });

            // setContentView comes after show(), since an AlertDialog builds its own content when
            // first shown and would replace a view set earlier.
            actionDialog.show();
            actionDialog.setContentView(view);
            // If encoding throws WriterException the trace is only printed and the dialog stays
            // open with an empty image.
            try {
                QRBitmap = QRCodeUtil.CreateCode(instance, jsonStr);
                qrcode.setImageBitmap(QRBitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            
            
        }
    };

    private OnClickListener btn_transferListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(instance, GroupMemberActivity.class).putExtra("gid", gid).putExtra(
                    "action", "ransfer"), 1);
        }
    };
    private OnClickListener btn_joinListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("gid", gid);
            map.put("reason", "");
            NetUtils.jsonObjectRequestPost(NetURL.GROUPJOIN, instance, NetURL.groupJoin(), ApplyJB.class, map);
        }
    };

    private OnClickListener ll_newuserListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(instance, NewFriendsActivity.class).putExtra("gid", gid).putExtra("applyType",
                    "group"));

        }
    };
    private OnClickListener updateGroupNameListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(instance, InputTextActivity.class).putExtra("title", "更改群组名称")
                    .putExtra("content", groupName.getText().toString()), 2);

        }
    };
    private OnClickListener updateUserNameListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(instance, InputTextActivity.class).putExtra("title", "更改我在群中的昵称")
                    .putExtra("content", userName.getText().toString()), 3);
        }
    };

    /**
     * Tapping the container outside the grid items leaves delete mode and removes this listener,
     * so outside delete mode the container ignores clicks.
     */
    private void setllusersOnClickListener() {
        ll_users.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.isdelUserStatus = false;
                users.setAdapter(adapter);
                adapter.update(list);
                ll_users.setOnClickListener(null);
            }
        });
    }
    
    private void updateGroup(Map<String, Object>    map){
        // Sends the user's own settings for this group (cfg_silent or top_time) to the server; the
        // FOLLOWGROUPUPDATE reply only shows an error.
        NetUtils.jsonObjectRequestPost(NetURL.FOLLOWGROUPUPDATE, instance, NetURL.followGroupUpdate(gid), BaseJB.class, map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1 is the transfer from btn_transferListener: no longer the manager, reload as a member.
            case 1:
                if (resultCode == RESULT_OK) {
                    isGroudMater = false;
                    adapter.isGroudMater = false;
                    ll_groupName.setOnClickListener(null);
                    btn_right.setVisibility(View.GONE);
                    ll_newuser.setVisibility(View.GONE);
                    // groupHomepageFinish only turns manager controls on and never off, so they
                    // are switched off above before initialized re-requests everything.
                    initialized();
                }
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    // Members were added, so both the group info (for uidList) and the member list
                    // are fetched again.
                    NetUtils.stringRequestGet(NetURL.GROUPHOMEPAGE, instance, NetURL.groupHomepage(gid), GroupDetailJB.class);
                    NetUtils.stringRequestGet(NetURL.GROUPUSER, instance, NetURL.groupUser(gid, cursor),
                            UserListJB.class);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The new name goes to the title, the name row, the first matching cached
                    // group and then the server.
                    String groupTitle = data.getStringExtra("content");
                    groupName.setText(groupTitle);
                    setTitle(groupTitle);
                    if(StaticInfo.grouplist !=null){
                        for (Group g : StaticInfo.grouplist) {
                            if(gid.equals(g.gid)){
                                g.nickname = groupTitle;
                                break;
                            }
                        }
                    }
                    Map<String, Object> map_groupName = new HashMap<String, Object>();
                    map_groupName.put("nickname", groupTitle);
                    NetUtils.jsonObjectRequestPost(NetURL.GROUPUPDATEINFO, instance, NetURL.groupUpdateInfo(gid), BaseJB.class, map_groupName);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String userTitle = data.getStringExtra("content");
                    userName.setText(userTitle);
                    
                    // Falls back to the uid saved in preferences, or "0" when none is stored.
                    if(CheckUtil.isEmpty(StaticInfo.uid))
                        StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
                    if(list!=null && list.size()>0){
                        // Edits the user's own entry so the grid shows the new alias without
                        // reloading; the alias is then sent to the server.
                        for(User user : list){
                            if(StaticInfo.uid.equals(user.uid)){
                                user.alias = userTitle;
                                adapter.update(list);
                                break;
                            }
                        }
                    }
                    NetUtils.stringRequestGet(NetURL.GROUPSETUSERALIAS, instance, NetURL.groupSetUserAlias(
                            gid, StaticInfo.uid, userTitle), BaseJB.class);
                }
                break;
        }
    }

    @Override
    public <T> void onResponse(int key, T t) {
        // The uid is needed below to find the user's own member entry and to test for manager.
        if (CheckUtil.isEmpty(StaticInfo.uid))
            StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
        switch (key) {
            // 获取群组
            case NetURL.FOLLOWGROUP:
                GroupListJB gl = (GroupListJB) t;
                if (gl.errcode == 0) {
                    // Replaces the whole shared group cache with this reply. If checkGroups finds
                    // gid there, leave is shown; otherwise join is shown. Dissolve stays hidden
                    // either way until the group info names the user as manager.
                    StaticInfo.grouplist = gl.grouplist;
                    if (StaticInfo.grouplist != null) {
                        if (Tools.checkGroups(StaticInfo.grouplist, gid)) {
                            btn_out.setVisibility(View.VISIBLE);
                            btn_join.setVisibility(View.GONE);
                            btn_del.setVisibility(View.GONE);
                        } else {
                            btn_join.setVisibility(View.VISIBLE);
                            btn_del.setVisibility(View.GONE);
                            btn_out.setVisibility(View.GONE);

                        }
                    }
                    // Requested even when the reply held no group list.
                    getGroupInfo();
                } else {
                    // In every case here errcode 0 means success, a positive code shows the
                    // server's errmsg, and a negative code is ignored without a message.
                    if (gl.errcode > 0)
                        ToastUtil.showShort(instance, gl.errmsg);
                }
                break;
            case NetURL.GROUPHOMEPAGE:

                GroupDetailJB b = (GroupDetailJB) t;
                if (b.errcode == 0) {
                    groupHomepageFinish(b);
                } else {
                    if (b.errcode > 0)
                        showToast(b.errmsg);
                }
                break;

            case NetURL.GROUPUSER:
                UserListJB gu = (UserListJB) t;
                if (gu.errcode == 0) {
                    // A reply without a user list keeps the previous members. Otherwise the own
                    // entry sets userName, with the alias preferred when it is not empty.
                    if (gu.userlist != null) {
                        for(User u : gu.userlist){
                            if(StaticInfo.uid.equals(u.uid)){
                                if(!CheckUtil.isEmpty(u.alias))
                                    userName.setText(u.alias);
                                else
                                    userName.setText(u.nickname);
                            }
                        }
                        list.clear();
                        list.addAll(gu.userlist);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (gu.errcode > 0)
                        showToast(gu.errmsg);
                }
                break;
            case NetURL.GROUPDEL:
                BaseJB b1 = (BaseJB) t;
                if (b1.errcode == 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops right after removing the match, so the loop does
                                        // not go on over a list it has just changed.
                                        for (Group g : StaticInfo.grouplist) {
                                            if(gid.equals(g.gid)){
                                                StaticInfo.grouplist.remove(g);
                                                break;
                                            }
                                        }
                                        ChatHomeActivity.dataChanged = true;
                                        // Both dissolve and leave return result code 7 to the
                                        // caller and close this screen.
                                        setResult(7);
                                        finish();
                                    }
                                });
                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "解散群聊失败: " + e.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    if (b1.errcode > 0)
                        showToast(b1.errmsg);
                }
                break;
            case NetURL.GROUPOUT:

                BaseJB b2 = (BaseJB) t;
                if (b2.errcode == 0) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same cache removal and result as a dissolve, but for a
                                        // member leaving.
                                        for (Group g : StaticInfo.grouplist) {
                                            if(gid.equals(g.gid)){
                                                StaticInfo.grouplist.remove(g);
                                                break;
                                            }
                                        }
                                        ChatHomeActivity.dataChanged = true;
                                        setResult(7);
                                        finish();
                                    }
                                });
                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "退出群聊失败: " + e.getMessage(),
                                                Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    if (b2.errcode > 0)
                        showToast(b2.errmsg);
                }
                break;
            case NetURL.GROUPJOIN:
                ApplyJB b3 = (ApplyJB) t;
                if (b3.errcode == 0) {
                    // Adds the group object kept from the last group info response to the shared
                    // cache (none while that response has not come), then opens the group chat.
                    // REORDER_TO_FRONT brings an existing chat screen forward instead of stacking a
                    // new one.
                    if (group != null)
                        StaticInfo.grouplist.add(group);
                    StaticInfo.addConversation(gid, group_nickname == null ? "" : group_nickname,
                            4);
                    Intent intent = new Intent(instance, ChatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    intent.putExtra("chatId", gid);
                    // Uses the name shown on screen, trimmed, rather than group_nickname.
                    intent.putExtra("chatName", groupName.getText().toString().trim());
                    startActivity(intent);
                } else {
                    if (b3.errcode > 0)
                        showToast(b3.errmsg);
                }
                break;
            case NetURL.GROUPDEALTRANSFER:

                BaseJB b4 = (BaseJB) t;
                if (b4.errcode == 0) {
                    // Reloads the group info so the manager check runs again.
                    getGroupInfo();
                } else {
                    if (b4.errcode > 0)
                        showToast(b4.errmsg);
                }
                break;
            case NetURL.GROUPSETUSERALIAS:
                BaseJB us1 = (BaseJB) t;
                if (us1.errcode == 0) {
                } else {
                    if (us1.errcode > 0)
                        showToast(us1.errmsg);
                }
                break;
            case NetURL.GROUPUPDATEINFO:
                BaseJB ui1 = (BaseJB) t;
                if (ui1.errcode == 0) {
                } else {
                    if (ui1.errcode > 0)
                        showToast(ui1.errmsg);
                }
                break;
            case NetURL.FOLLOWGROUPUPDATE:

                BaseJB gu1 = (BaseJB) t;
                if (gu1.errcode == 0) {
                } else {
                    if (gu1.errcode > 0)
                        showToast(gu1.errmsg);
                }
                break;

        }

    }

    /**
     * Member uids from the last group info reply, cleared and refilled there and handed to the
     * friend picker.
     */
    static ArrayList<String> uidList = new ArrayList<String>();

    private void groupHomepageFinish(GroupDetailJB b) {
        // Only grants manager controls; a non-manager reply leaves the buttons as the
        // followed-groups reply or a transfer set them.
        if (StaticInfo.uid.equals(b.groupinfo.manager)) {
            btn_del.setVisibility(View.VISIBLE);
            btn_out.setVisibility(View.GONE);
            btn_join.setVisibility(View.GONE);
            isGroudMater = true;
            adapter.isGroudMater = true;
            ll_groupName.setOnClickListener(updateGroupNameListener);
            btn_right.setVisibility(View.VISIBLE);
            btn_right.setOnClickListener(btn_transferListener);
            ll_newuser.setVisibility(View.VISIBLE);
            ll_newuser.setOnClickListener(ll_newuserListener);
            newuser_count.setText(b.newuser_count);
        }
        // Kept so a later successful join can add this group to the shared cache.
        group = b.groupinfo;
        setTitle(b.groupinfo.nickname);
        groupName.setText(b.groupinfo.nickname);
        group_nickname = b.groupinfo.nickname;
        uidList.clear();
        // Copies the uid array into uidList, replacing the previous contents.
        for (int i = 0; i < b.userlist.length; i++) {
            uidList.add(b.userlist[i]);
        }
        // The adapter is set again and notified so the grid redraws with the manager flag just
        // set.
        users.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }
    @Override
    protected void onResume() {
        super.onResume();
        //友盟页面统计
        MobclickAgent.onPageStart("群详情页面");
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("群详情页面"); 
        MobclickAgent.onPause(this);
    }



}
