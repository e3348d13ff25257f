/*
 * Settings screen for a one-to-one chat with the user named by the uid and nickname intent extras.
 * It shows that user's avatar and name and links to reporting, the profile, history search and
 * clearing the conversation. The mute and pin-to-top switches start from the local ChatRecordTable
 * row for the uid. Each later change is saved to that table and sent to the server through
 * updateUser. Mute changes also update the chat SDK's notification options and the in-memory
 * friends list; pin changes set ChatHomeActivity.dataChanged. Server replies arrive in onResponse,
 * which only toasts the message for a positive error code.
 */
package com.alterex.options.talk.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.alterex.HomeActivity;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.shop.ReportActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.StaticInfo;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDetailActivity extends ParentActivity implements IRequest {

    /**
     * uid and nickname are filled from intent extras in initialized; every listener and the
     * database lookup depend on uid being present.
     */
    String uid;
    String nickname;

    @ViewInject(R.id.btn_right)
    Button btn_right;

    @ViewInject(R.id.to_add_more)
    ImageView to_add_more;


    protected BitmapUtils bitmapUtils_user;

    @ViewInject(R.id.user_name)
    TextView user_name;// 用户名称

    @ViewInject(R.id.tv_report)
    TextView tv_report;
    @ViewInject(R.id.iv_avatars)
    ImageView iv_avatars; // 用户头像

    @ViewInject(R.id.chat_message_search)
    TextView chat_message_search;
    @ViewInject(R.id.chat_message_clear)
    TextView chat_message_clear;
    @ViewInject(R.id.message_noremind_check)
    SwitchButton message_noremind_check;
    @ViewInject(R.id.chat_to_top_check)
    SwitchButton chat_to_top_check;


    @Override
    protected int getLayoutId() {
        return R.layout.chat_detail;
    }

    @Override
    protected void setupViews() {


    }


    @Override
    protected void initialized() {
        uid = getIntent().getStringExtra("uid");
        nickname = getIntent().getStringExtra("nickname");
        // Returning early leaves every click and switch listener unattached, so the screen stays
        // inert when either extra is missing.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(nickname)) {
            return;
        }
        super.setTitle(getString(R.string.chatdetailcontent));
        btn_right.setVisibility(Button.GONE);
        user_name.setText(nickname);

        tv_report.setOnClickListener(reportListener);
        chat_message_search.setOnClickListener(messageSearchListener);
        chat_message_clear.setOnClickListener(messageClearListener);


        bitmapUtils_user = new BitmapUtils(this);
        bitmapUtils_user.display(iv_avatars,
                NetURL.icon("user", uid), new RoundedBitmapLoadCallBack());
        iv_avatars.setOnClickListener(userDetailListener);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.btn_add_avatars);
        Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bmp);
        to_add_more.setImageBitmap(roundbitmap);
        to_add_more.setVisibility(ImageView.GONE);
        //从数据库查询是否已经控制接收消息
        ChatRecordTable table = new ChatRecordTable(this);
        // The row for this uid holds the local cfg_silent and top_time strings; when there is no
        // row, both switches start off.
        ChatRecord record = table.query(uid);
        if (record != null) {
            String isSlient = record.cfg_silent;
            String topTime = record.top_time;
            // Only the string 1 counts as muted; null or any other value leaves the switch off.
            if ("1".equals(isSlient)) {
                message_noremind_check.setChecked(true);
            } else {
                message_noremind_check.setChecked(false);
            }
            // top_time holds the pin timestamp as a string; empty or 0 means not pinned, and any
            // other value means pinned.
            if (CheckUtil.isEmpty(topTime) || "0".equals(topTime)) {
                chat_to_top_check.setChecked(false);

            } else {
                chat_to_top_check.setChecked(true);

            }

        } else {
            chat_to_top_check.setChecked(false);
            message_noremind_check.setChecked(false);
        }

        // Listeners are attached only after setChecked, so restoring the saved state does not
        // trigger database writes or server updates.
        message_noremind_check.setOnCheckedChangeListener(noRemindListener);
        chat_to_top_check.setOnCheckedChangeListener(topUserListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refreshes the shown name from the in-memory friends list, so an alias
        // changed elsewhere appears on return. A non-empty alias wins over the nickname, and the
        // loop stops at the first matching uid.
        if (uid != null && StaticInfo.friends != null) {
            for (User u : StaticInfo.friends) {
                if (uid.equals(u.uid)) {
                    if (!TextUtils.isEmpty(u.alias)) {
                        user_name.setText(u.alias);
                        break;
                    } else {
                        user_name.setText(u.nickname);
                        break;
                    }


                }

            }
        }
        MobclickAgent.onPageStart("聊天详情页面");
        MobclickAgent.onResume(this);
    }

    private View.OnClickListener reportListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The report screen receives the uid as id, with object type user.
            startActivity(new Intent(ChatDetailActivity.this,
                    ReportActivity.class).putExtra("id", uid).putExtra("object",
                    "user"));
        }
    };

    private View.OnClickListener userDetailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(ChatDetailActivity.this,
                    UserInfoActivity.class).putExtra("uid", uid));
        }
    };

    private View.OnClickListener messageSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ChatDetailActivity.this, SearchChatHistoryActivity.class);
            intent.putExtra("chatId", uid);
            // Search is scoped to this single chat, and the displayed name, which may be the alias
            // set in onResume, is passed as chatName.
            intent.putExtra("chatName", user_name.getText().toString());
            intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
            startActivity(intent);
        }
    };

    private View.OnClickListener messageClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LayoutInflater inflater = getLayoutInflater();
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    ChatDetailActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT);
            View CustomView = inflater.inflate(R.layout.customdialog, null);
            builder.setView(CustomView);
            // show returns the dialog, which both buttons in the custom view need in order to
            // dismiss it.
            final android.app.AlertDialog dialog = builder.show();

            RelativeLayout customviewlayTitle = (RelativeLayout) CustomView
                    .findViewById(R.id.customviewlayTitle);
            customviewlayTitle.setVisibility(View.GONE);

            TextView dialoginfo = (TextView) CustomView
                    .findViewById(R.id.dialoginfo);
            dialoginfo.setText("确定删除和" + nickname + "的聊天记录吗？");

            Button btnconfirm = (Button) CustomView
                    .findViewById(R.id.btnconfirm);

            btnconfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    //获取最后一条聊天记录时间
                    EMConversation emc = EMChatManager.getInstance().getConversation(uid);
                    // The last message time is stored under type 3 before the conversation is
                    // cleared; an empty conversation skips this and stores nothing.
                    if (emc.getLastMessage() != null) {
                        Long msgTimeLong = emc.getLastMessage().getMsgTime();
                        ChatRecordTable table = new ChatRecordTable(ChatDetailActivity.this);
                        table.saveChatRecord(uid, String.valueOf(msgTimeLong), 3);
                    }

                    //本地删除聊天记录
                    EMChatManager.getInstance().clearConversation(uid);
                    // Sets the same static flag on ChatHomeActivity that the pin listener sets.
                    ChatHomeActivity.dataChanged = true;
                    showToast("聊天记录已删除");
                }
            });

            Button btncancel = (Button) CustomView
                    .findViewById(R.id.btncancel);
            btncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }
    };

    /**
     * The server receives cfg_silent as the integer 1 or 0, while the local table and friends list
     * receive the string form. The SDK's notification-disabled list gains the uid without
     * duplicates, or loses it.
     */
    private CompoundButton.OnCheckedChangeListener noRemindListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Map<String, Object> map = new HashMap<String, Object>();
            String isSilent;
            List<String> uList = new ArrayList<String>();
            // The list is fetched from the SDK options, edited, and written back with
            // setUsersOfNotificationDisabled below. A null list is replaced by a new one only when
            // muting; unmuting with a null list writes null back.
            uList = EMChatManager.getInstance().getChatOptions().getUsersOfNotificationDisabled();
            if (isChecked) {
                map.put("cfg_silent", 1);
                isSilent = "1";
                if (uList != null) {
                    if (!uList.contains(uid)) {
                        uList.add(uid);
                    }
                } else {
                    uList = new ArrayList<String>();
                    uList.add(uid);
                }

            } else {
                map.put("cfg_silent", 0);
                isSilent = "0";
                if (uList != null) {
                    if (uList.contains(uid)) {
                        uList.remove(uid);
                    }
                }

            }
            //更新本地好友静音标识，避免好友退到首页聊天记录界面不反映设置后的静音结果
            if (StaticInfo.friends != null) {
                for (User u : StaticInfo.friends) {
                    if (uid.equals(u.uid)) {
                        u.cfg_silent = isSilent;

                    }

                }
            }
            EMChatManager.getInstance().getChatOptions().setUsersOfNotificationDisabled(uList);
            //保存数据库
            ChatRecordTable table = new ChatRecordTable(ChatDetailActivity.this);
            // In this class, saveChatRecord type 1 carries the silent flag, type 2 the top time,
            // and type 3 the last-message time saved before clearing.
            table.saveChatRecord(uid, isSilent, 1);

            updateUser(map);
            // After every mute change, HomeActivity.userId is reset to an empty string.
            HomeActivity.userId = "";
        }
    };
    /**
     * When the switch is turned on, the current time in milliseconds is sent as top_time and
     * stored as its decimal string, e.g. 1700000000000. When it is turned off, 0 is sent and "0"
     * stored, which initialized reads back as not pinned.
     */
    private CompoundButton.OnCheckedChangeListener topUserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Map<String, Object> map = new HashMap<String, Object>();

            String top_time_string = "0";
            Long sysTime = System.currentTimeMillis();
            if (isChecked) {
                map.put("top_time", sysTime);
                top_time_string = sysTime.toString();

            } else {
                map.put("top_time", 0L);
            }
            //保存数据库
            ChatRecordTable table = new ChatRecordTable(ChatDetailActivity.this);
            table.saveChatRecord(uid, top_time_string, 2);
            ChatHomeActivity.dataChanged = true;
            updateUser(map);
        }
    };


    /**
     * Posts the changed fields as a JSON body to the follow-user update endpoint for this uid. The
     * reply comes back through onResponse under the key NetURL.FOLLOWUSERUPDATE.
     */
    private void updateUser(Map<String, Object> map) {
        NetUtils.jsonObjectRequestPost(NetURL.FOLLOWUSERUPDATE, this,
                NetURL.followUserUpdate(uid), BaseJB.class, map);

    }

    @Override
    public <T> void onResponse(int key, T response) {
        switch (key) {
            case NetURL.FOLLOWUSERUPDATE:
                BaseJB base = (BaseJB) response;
                // errcode 0 means success and shows nothing; a positive code toasts the server's
                // errmsg, and a negative code is ignored.
                if (base.errcode == 0) {
                } else {
                    if (base.errcode > 0)
                        showToast(base.errmsg);
                }

                break;
            default:
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd and onPause mirror the start and resume calls in onResume for the analytics
        // agent.
        MobclickAgent.onPageEnd("聊天详情页面");
        MobclickAgent.onPause(this);
    }
}
