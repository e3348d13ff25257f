/*
 * Shows pending requests: people asking to follow the user or, when the intent's applyType is
 * "group", people asking to join group gid. Opening the screen requests the matching list and
 * resets the newFriendsCount preference that FriendsActivity shows as a badge. Row buttons open
 * the requester's profile or accept or reject the request. The row is hidden at once, the decision
 * goes to the server, and a successful reply reloads the same list through onResponse. User
 * requests are also accepted or refused in the chat SDK on a background thread.
 */
package com.alterex.options.mine.friends;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 新朋友申请页
 *
 */
public class NewFriendsActivity extends ParentActivity implements IRequest {
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.listview)
    ListView listview;

    NewFriendsAdapter adapter;
    /**
     * Read from the intent; any value other than "group", including null, selects friend-request
     * mode.
     */
    String applyType;
    /**
     * Only used in group mode, where it is passed to both group requests.
     */
    String gid;
    NewFriendsActivity instance;
    List<User> list = new ArrayList<User>();

    @Override
    protected int getLayoutId() {
        return R.layout.mine_friends_newfriends;
    }

    @Override
    protected void setupViews() {
        // initialized reads applyType and gid, so these extras must be read before it runs.
        applyType = getIntent().getStringExtra("applyType");
        gid = getIntent().getStringExtra("gid");
        instance = this;
        setTitle("新的好友");
        btn_right.setText(getString(R.string.addfriends));
        btn_right.setOnClickListener(btn_rightlistener);
    }

    @Override
    protected void initialized() {
        adapter = new NewFriendsAdapter(instance, list, confirmListener);
        listview.setAdapter(adapter);
        // The endpoint follows the mode. The badge count is then reset to "0" at once, before any
        // reply arrives, so FriendsActivity hides its badge on return.
        if ("group".equals(applyType)) {
            NetUtils.stringRequestGet(NetURL.GROUPNEWUSER, instance, NetURL.groupNewuser(gid, ""), UserListJB.class);
        } else {
            NetUtils.stringRequestGet(NetURL.FOLLOWNEWUSER, instance, NetURL.followNewuser(), UserListJB.class);
        }

        //消除小图标
        SPUtil.saveString(instance, "newFriendsCount", String.valueOf(0));
    }

    private View.OnClickListener btn_rightlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(instance, UserQueryActivity.class));
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's grandparent is taken as the row, and uid and nickname are looked
            // up inside it. If no uid view is found, the click does nothing.
            final View view = (View) v.getParent().getParent();
            final TextView uid = (TextView) view.findViewById(R.id.uid);
            final TextView nickname = (TextView) view.findViewById(R.id.nickname);
            if (uid != null) {
                switch (v.getId()) {
                    // The avatar opens the requester's profile without answering the request.
                    case R.id.avatars:
                        startActivity(new Intent(instance, UserInfoActivity.class).putExtra("uid", uid.getText().toString()));
                        break;
                    case R.id.reject:
                        if ("group".equals(applyType)) {
                            NetUtils.stringRequestGet(NetURL.GROUPDEALJOIN, instance, NetURL.groupDealjoin(gid, uid.getText().toString(), "reject"), BaseJB.class);
                        } else {
                            // The chat SDK call runs on a new thread, off the UI thread. Any
                            // exception is swallowed, so the server confirmation below is sent
                            // either way.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        EMChatManager.getInstance().refuseInvitation(uid.getText().toString());
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                            NetUtils.stringRequestGet(NetURL.FOLLOWCONFIRM, instance, NetURL.followConfirm("user", uid.getText().toString(), "reject"), BaseJB.class);
                        }
                        // The row is hidden immediately, whatever the server answers; a successful
                        // reply reloads the list anyway.
                        view.setVisibility(View.GONE);
                        break;
                    case R.id.accept:
                        if ("group".equals(applyType)) {
                            NetUtils.stringRequestGet(NetURL.GROUPDEALJOIN, instance, NetURL.groupDealjoin(gid, uid.getText().toString(), "accept"), BaseJB.class);
                        } else {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        EMChatManager.getInstance().acceptInvitation(uid.getText().toString());
                                        // Only reached when acceptInvitation returned without
                                        // throwing.
                                        ChatHomeActivity.dataChanged = true;//通知会话刷新
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                            // Added on the UI thread right away, whether or not the SDK accept on
                            // the other thread succeeds.
                            StaticInfo.addConversation(uid.getText().toString(), nickname.getText().toString(), 2);
                            NetUtils.stringRequestGet(NetURL.FOLLOWCONFIRM, instance, NetURL.followConfirm("user", uid.getText().toString(), "accept"), BaseJB.class);
                        }
                        view.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    @Override
    public <T> void onResponse(int tag, T vo) {
        switch (tag) {
            case NetURL.FOLLOWNEWUSER: //新的用户关注
                UserListJB jb10509 = (UserListJB) vo;
                // The friend-mode list is cached in StaticInfo.newFriends and shown; a null
                // userlist changes nothing.
                if (jb10509.errcode == 0) {
                    if (jb10509.userlist != null) {
                        StaticInfo.newFriends = jb10509.userlist;
                        followUserFinish(jb10509.userlist);
                    }
                } else if (jb10509.errcode > 0) {
                    showToast(jb10509.errmsg);
                }
                break;
            case NetURL.FOLLOWCONFIRM: //用户关注确认
                BaseJB jb10510 = (BaseJB) vo;
                if (jb10510.errcode == 0) {
                    // After a confirm succeeds, the friend-request list is fetched again so that
                    // it matches the server.
                    NetUtils.stringRequestGet(NetURL.FOLLOWNEWUSER, instance, NetURL.followNewuser(), UserListJB.class);
                } else if (jb10510.errcode > 0) {
                    showToast(jb10510.errmsg);
                }
                break;
            case NetURL.GROUPDEALJOIN:  //申请加入群组处理
                BaseJB jb10611 = (BaseJB) vo;
                if (jb10611.errcode == 0) {
                    // Reloads the pending list for the same gid after a join decision succeeds.
                    NetUtils.stringRequestGet(NetURL.GROUPNEWUSER, instance, NetURL.groupNewuser(gid, ""), UserListJB.class);
                } else if (jb10611.errcode > 0) {
                    showToast(jb10611.errmsg);
                }
                break;
            case NetURL.GROUPNEWUSER:  //群组用户待加入列表
                UserListJB jb10612 = (UserListJB) vo;
                // The group-mode list is shown but, unlike the friend list, not cached.
                if (jb10612.errcode == 0) {
                    if (jb10612.userlist != null) {
                        followUserFinish(jb10612.userlist);
                    }
                } else if (jb10612.errcode > 0) {
                    showToast(jb10612.errmsg);
                }
                break;
            // Only replaces the StaticInfo.friends cache and leaves the displayed list alone;
            // errors use ToastUtil instead of showToast.
            case NetURL.FOLLOWUSER:
                UserListJB jb10505 = (UserListJB) vo;
                if (jb10505.errcode == 0) {
                    if (jb10505.userlist != null) {
                        StaticInfo.friends = jb10505.userlist;
                    }
                } else if (jb10505.errcode > 0) {
                    ToastUtil.showShort(this, jb10505.errmsg);
                }
                break;
        }
    }

    /**
     * Refills the adapter's list in place and notifies it so the rows redraw.
     */
    private void followUserFinish(List<User> userlist) {
        list.clear();
        list.addAll(userlist);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("新的好友申请页面"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the page name started in onResume.
        MobclickAgent.onPageEnd("新的好友申请页面");
        MobclickAgent.onPause(this);
    }
}
