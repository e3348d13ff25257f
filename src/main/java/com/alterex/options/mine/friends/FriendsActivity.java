/*
 * Shows the user's followed contacts as a list with a fast-scroll sidebar, a search box and a
 * header holding new-friends, groups and shops entries. Each onStart fetches the followed-user
 * list from the server, and onResponse caches it in StaticInfo.friends and copies it into the
 * adapter's list. Typing filters that cached list locally and hides the header entries, while
 * clearing the text restores the full cache. The header badge shows the newFriendsCount
 * preference, which NewFriendsActivity resets to zero.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.Sidebar;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 */
public class FriendsActivity extends ParentActivity implements IRequest {
    @ViewInject(R.id.et_search)
    EditText et_search;
    @ViewInject(R.id.ib_search_clear)
    ImageButton ib_search_clear;
    @ViewInject(R.id.btn_add)
    ImageButton btn_add;
    @ViewInject(R.id.btn_goback)
    ImageButton btn_goback;
    @ViewInject(R.id.listview)
    ListView listview;
    @ViewInject(R.id.sidebar)
    Sidebar sidebar;

    /**
     * Non-static self-reference set in setupViews and used as the Context for inflating the header
     * and building intents, so initialized relies on setupViews having run first.
     */
    FriendsActivity instance;

    FriendsAdapter adapter;

    /**
     * Backing list shared with the adapter. The shown code only clears and refills it in place, so
     * the adapter keeps seeing the same instance.
     */
    List<User> list = new ArrayList<User>();

    View header;
    LinearLayout ll_newfriends;
    LinearLayout ll_groups;
    LinearLayout ll_shops;

    /**
     * Badge in the header for pending friend requests. It is created in initialized, so
     * updateUnreadAddressLable needs initialized to have run before onResume.
     */
    TextView unread_msg_number;

    @Override
    protected int getLayoutId() {
        return R.layout.mine_friends;
    }

    @Override
    protected void setupViews() {
        instance = this;
        setTitle("通讯录");
        // The add button is hidden but still wired, so making it visible again opens
        // UserQueryActivity with no further setup.
        btn_add.setVisibility(View.GONE);
        btn_add.setOnClickListener(imgBtn_rightlistener);
        ib_search_clear.setOnClickListener(searchClearclickListener);
        et_search.addTextChangedListener(textChangeListener);
        btn_goback.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initialized() {
        adapter = new FriendsAdapter(FriendsActivity.this, list);
        header = LayoutInflater.from(instance).inflate(R.layout.mine_friends_header, null);
        unread_msg_number = (TextView) header.findViewById(R.id.unread_msg_number);
        unread_msg_number.setVisibility(View.VISIBLE);
        // The header is added before setAdapter, which older Android versions require. It takes
        // list position 0, so row positions are one higher than their list indices.
        listview.addHeaderView(header);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(itemClickListener);
        ll_newfriends = (LinearLayout) header.findViewById(R.id.ll_newfriends);
        ll_groups = (LinearLayout) header.findViewById(R.id.ll_groups);
        ll_shops = (LinearLayout) header.findViewById(R.id.ll_shops);
        ll_newfriends.setOnClickListener(headerListener);
        ll_groups.setOnClickListener(headerListener);
        ll_shops.setOnClickListener(headerListener);
        sidebar.setListView(listview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the screen refetches the list; the reply arrives
        // in onResponse with tag FOLLOWUSER.
        NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so that a count reset in NewFriendsActivity shows here on
        // return.
        updateUnreadAddressLable();
        MobclickAgent.onPageStart("通讯录页面");
        MobclickAgent.onResume(this);
    }

    private TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The length test uses the untrimmed text while the key is trimmed. Typing only spaces
            // gives the key "", which every contains check accepts, so all users with a non-null
            // matching field are listed while the header entries stay hidden.
            if (s.length() > 0) {
                getSearchResult(s.toString().trim());
                ib_search_clear.setVisibility(View.VISIBLE);

                ll_newfriends.setVisibility(View.GONE);
                ll_groups.setVisibility(View.GONE);
                ll_shops.setVisibility(View.GONE);
            } else {
                ib_search_clear.setVisibility(View.INVISIBLE);

                ll_newfriends.setVisibility(View.VISIBLE);
                ll_groups.setVisibility(View.VISIBLE);
                ll_shops.setVisibility(View.VISIBLE);
                // Empty text restores the full cached list rather than sending a new request.
                followUserFinish(StaticInfo.friends);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            et_search.getText().clear();
            hideSoftKeyboard();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The uid is read from the clicked row's view, not from list.get(position), so the
            // header's position offset does not matter.
            TextView uid = (TextView) view.findViewById(R.id.uid);
            startActivity(new Intent(FriendsActivity.this, UserInfoActivity.class).putExtra("uid", uid.getText().toString()));
        }
    };

    private View.OnClickListener headerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_newfriends:
                    startActivity(new Intent(instance, NewFriendsActivity.class));
                    break;
                case R.id.ll_groups:
                    startActivity(new Intent(instance, GroupsActivity.class));
                    break;
                case R.id.ll_shops:
                    startActivity(new Intent(instance, ShopsActivity.class));
                    break;
            }
        }
    };

    /**
     * Case-insensitive substring match: when alias is non-empty it is checked in place of
     * nickname, and uname is the fallback in both branches. For example, with alias "Bob",
     * nickname "Rob" and key "ro", "bob" fails, so only uname decides and the nickname is never
     * looked at.
     */
    private void getSearchResult(String key) {
        List<User> searchResultList = new ArrayList<User>();
        for (User user : StaticInfo.friends) {
            if (!TextUtils.isEmpty(user.alias)) {
                if (user.alias.toLowerCase().contains(key.toLowerCase())) {
                    searchResultList.add(user);
                } else if (user.uname != null && user.uname.toLowerCase().contains(key.toLowerCase())) {
                    searchResultList.add(user);
                }
            } else {
                if (user.nickname != null && user.nickname.toLowerCase().contains(key.toLowerCase())) {
                    searchResultList.add(user);
                } else if (user.uname != null && user.uname.toLowerCase().contains(key.toLowerCase())) {
                    searchResultList.add(user);
                }
            }
        }
        followUserFinish(searchResultList);
    }

    void hideSoftKeyboard() {
        // Acts only when the window's soft input mode is not the hidden state and some view has
        // focus, since the hide call needs that view's window token. HIDE_NOT_ALWAYS leaves the
        // keyboard up if the user opened it explicitly.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void updateUnreadAddressLable() {
        // The count is stored as a string. A missing value parses from the "0" default, and a
        // non-numeric value would throw NumberFormatException.
        int newFriendsCount = Integer.parseInt(SPUtil.getString(this, "newFriendsCount", "0"));
        if (newFriendsCount > 0) {
            unread_msg_number.setText(String.valueOf(newFriendsCount));
            unread_msg_number.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the header layout.
            unread_msg_number.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener imgBtn_rightlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(instance, UserQueryActivity.class));
        }
    };

    @Override
    public <T> void onResponse(int tag, T vo) {
        switch (tag) {
            case NetURL.FOLLOWUSER: //关注用户列表
                UserListJB jb10505 = (UserListJB) vo;
                // errcode 0 with a null userlist changes nothing. A positive errcode shows the
                // server message, and a negative one is ignored.
                if (jb10505.errcode == 0) {
                    if (jb10505.userlist != null) {
                        // The cache is replaced before display so that later searches and the
                        // empty-search restore use this reply.
                        StaticInfo.friends = jb10505.userlist;
                        followUserFinish(jb10505.userlist);
                    }
                } else if (jb10505.errcode > 0) {
                    showToast(jb10505.errmsg);
                }
                break;
        }
    }

    private void followUserFinish(List<User> userlist) {
        // Clears and refills the adapter's own list, then notifies it, so the ListView redraws
        // from the new contents.
        list.clear();
        list.addAll(userlist);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume under the same name.
        MobclickAgent.onPageEnd("通讯录页面");
        MobclickAgent.onPause(this);
    }
}
