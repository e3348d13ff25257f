/*
 * Lets the user pick friends to become shop staff or an informant, chosen by the "stafftype"
 * extra, and returns the picks to the caller in the "uid" extra. The friend list is fetched once
 * under FOLLOWUSER and appended to the list the adapter shares; an empty result shows a hint whose
 * link opens the user search. There are two ways back: tapping a row returns just that friend as
 * "uid#店员", while the right button returns every checked friend joined by commas, each as
 * uid#title. Titles come from the adapter's titleMap, keyed by uid.
 */
package com.alterex.options.shop.staff;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.options.mine.friends.UserQueryActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.Sidebar;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopStaffSelectActivity extends ParentActivity implements IRequest {

    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.rl_hint)
    RelativeLayout rl_hint;
    @ViewInject(R.id.rl_friends)
    RelativeLayout rl_friends;
    @ViewInject(R.id.add_friend_first)
    TextView add_friend_first;
    @ViewInject(R.id.sidebar)
    Sidebar sidebar;

    List<User> list = new ArrayList<User>();

    ShopStaffSelectAdapter adapter;

    /**
     * Holds the default only until setupViews reads the intent.
     */
    private int stafftype = ShopStaffEditActivity.STAFF_YUAN;

    @Override
    protected int getLayoutId() {
        return R.layout.shop_detail_staff_select;
    }

    @Override
    protected void setupViews() {

        // The caller must pass extras; if the "stafftype" key is missing, getInt yields 0.
        stafftype = getIntent().getExtras().getInt("stafftype");

        // Any type other than STAFF_YUAN gets the informant title.
        if (ShopStaffEditActivity.STAFF_YUAN == stafftype) {
            setTitle("选择店员");
        } else {
            setTitle("选择信息员");
        }

        btn_right.setOnClickListener(commitListener);
    }

    @Override
    protected void initialized() {
        // The adapter holds this same list instance, so filling it and calling
        // notifyDataSetChanged is enough to show the friends; the sidebar jumps through the
        // adapter's sections.
        adapter = new ShopStaffSelectAdapter(this, list, stafftype);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemclickListener);
        sidebar.setListView(listview);
        NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
    }

    private AdapterView.OnItemClickListener itemclickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Tapping a row returns that single friend at once as "uid#店员", ignoring any checked boxes.
            setResult(Activity.RESULT_OK, new Intent().putExtra("uid", list.get(position).uid + "#店员"));
            finish();
        }
    };

    private View.OnClickListener commitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Entries follow the order friends were checked. For example, "a" with no title and
            // "b" titled "X" give "a#店员,b#X". With nothing checked, an empty string is still
            // returned with RESULT_OK.
            String uids = "";
            for (int i = 0; i < adapter.checkedUserList.size(); i++) {
                if (uids.length() > 0) uids += ",";

                String uid = adapter.checkedUserList.get(i).uid;
                String title = adapter.titleMap.get(uid);
                // An empty title falls back to the default label 店员.
                if (CheckUtil.isEmpty(title)) title = "店员";

                uids += uid + "#" + title;
            }

            setResult(Activity.RESULT_OK, new Intent().putExtra("uid", uids));
            finish();
        }
    };

    @Override
    public <T> void onResponse(int requestCode, T response) {

        switch (requestCode) {
            case NetURL.FOLLOWUSER://好友列表
                UserListJB b = (UserListJB) response;
                // The errcode 0 path fills the list, a positive code shows the server message, and
                // a negative code is dropped silently.
                if (b.errcode == 0) {
                    followUserFinish(b);
                } else if (b.errcode > 0) {
                    showToast(b.errmsg);
                }
                break;
        }
    }

    private void followUserFinish(UserListJB b) {

        if (b.userlist != null && b.userlist.size() > 0) {
            // The rows are appended rather than replaced, which is correct here because the friend
            // list is requested only once per screen.
            list.addAll(b.userlist);
            adapter.notifyDataSetChanged();
            rl_friends.setVisibility(View.VISIBLE);
            rl_hint.setVisibility(View.GONE);
        } else {
            rl_friends.setVisibility(View.GONE);
            rl_hint.setVisibility(View.VISIBLE);

            // Without friends, nobody can be picked, so the hint explains this and its underlined
            // text opens the user search page.
            add_friend_first.setText(Html.fromHtml("只有好友才能成为店员哦<br><font color='#0048FF'><u>点此添加好友</u></font>"));
            add_friend_first.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ShopStaffSelectActivity.this, UserQueryActivity.class));

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("选择店员页面"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("选择店员页面");
        MobclickAgent.onPause(this);
    }
}
