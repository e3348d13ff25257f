/*
 * Lets the user pick followed users and groups as share targets and returns the choice in the
 * result Intent's "uids" extra. The adapter is built on the same list instance this activity
 * fills, so appending entries and calling notifyDataSetChanged is how rows appear. Followed users
 * are requested first; the group request is only sent after a successful, non-null user list, so
 * users always come before groups in the list. The confirm button reads the adapter's selection
 * state to build the result string.
 */
package com.alterex.options.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.options.talk.group.Group;
import com.alterex.options.talk.group.GroupListJB;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectShareFriendsActivity extends ParentActivity implements IRequest {

    @ViewInject(R.id.listview)
    ListView listview;

    @ViewInject(R.id.btn_right)
    Button btn_right;

    /**
     * True allows only one checked row; taken from the "singleCheck" Intent extra, which defaults
     * to multi-select.
     */
    boolean singleCheck = false;

    @Override
    protected int getLayoutId() {
        return R.layout.select_share_friends;
    }

    @Override
    protected void setupViews() {
        singleCheck = getIntent().getBooleanExtra("singleCheck", false);


        setTitle("选择");
        btn_right.setOnClickListener(commitListener);
    }

    SelectShareFriendsAdapter adapter;

    @Override
    protected void initialized() {
        // The adapter copies singleCheck here and keeps a reference to list rather than a copy.
        adapter = new SelectShareFriendsAdapter(this, list, singleCheck);
        listview.setAdapter(adapter);
        // The reply arrives in onResponse under the FOLLOWUSER request code.
        NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
    }

    @Override
    public <T> void onResponse(int requestcode, T t) {
        switch (requestcode) {
            case NetURL.FOLLOWUSER: {
                UserListJB b = (UserListJB) t;
                // Only errcode 0 counts as success; a positive code shows the server message, and
                // a negative code is dropped without feedback.
                if (b.errcode == 0) {
                    // A null user list ends the chain here, so groups are never requested or
                    // shown.
                    if (b.userlist != null) {
                        // The raw user list is also stored globally in StaticInfo.friends.
                        StaticInfo.friends = b.userlist;
                        followUserFinish(b.userlist);
                        // Chaining the group request here keeps groups after users, which fixes
                        // the positions the adapter records.
                        NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, this, NetURL.followGroup(""), GroupListJB.class);
                    }
                } else if (b.errcode > 0) {
                    showToast(b.errmsg);
                }
            }
            break;
            case NetURL.FOLLOWGROUP: {
                GroupListJB gb = (GroupListJB) t;
                if (gb.errcode == 0) {
                    followGroupFinish(gb);

                } else if (gb.errcode > 0) {
                    showToast(gb.errmsg);
                }
            }
            break;
        }
    }

    /**
     * Row order matches adapter positions: followed users first, then groups.
     */
    List<ShareEntity> list = new ArrayList<ShareEntity>();

    private void followUserFinish(List<User> userlist) {
        List<ShareEntity> entitylist = new ArrayList<ShareEntity>();
        for (User user : userlist) {
            ShareEntity entity = new ShareEntity();
            entity.uid = user.uid;
            entity.nickname = user.nickname;
            entity.uname = user.uname;
            entitylist.add(entity);
        }
        list.addAll(entitylist);
        adapter.notifyDataSetChanged();
    }

    private void followGroupFinish(GroupListJB b) {
        List<ShareEntity> entitylist = new ArrayList<ShareEntity>();
        // Group rows reuse the user fields: gid goes into uid and gname into uname, so the result
        // string treats both kinds alike.
        for (Group group : b.grouplist) {
            ShareEntity entity = new ShareEntity();
            entity.uid = group.gid;
            entity.nickname = group.nickname;
            entity.uname = group.gname;
            entitylist.add(entity);
        }
        list.addAll(entitylist);
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener commitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Single mode yields one "uid#nickname", for example "42#Ann"; a comma in the name
            // becomes "，" as the callers split on ",". Multi mode joins the entries with commas in
            // check order, for example "42#Ann,7#Team". With nothing checked the result is still
            // RESULT_OK with an empty string.
            String uids = "";
            if (singleCheck) {
                // -1 means no row has been checked yet.
                if (adapter.positionChecked != -1)
                    uids = list.get(adapter.positionChecked).uid + "#" + list.get(adapter.positionChecked).nickname.replace(",", "，");
            } else {
                for (int i = 0; i < adapter.cidList.size(); i++) {
                    if (uids.length() > 0)
                        uids += ",";
                    // cidList entries are already "uid#nickname", in the order they were first
                    // checked; unlike single mode, commas in names are not replaced.
                    uids += adapter.cidList.get(i);
                }
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("uids", uids));
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("选择分享好友页面"); // 统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("选择分享好友页面");
        MobclickAgent.onPause(this);
    }
}
