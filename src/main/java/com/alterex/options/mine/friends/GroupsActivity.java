/*
 * Lists the group chats the user follows, with local search by group name and a button that starts
 * group creation. onResume first shows the cached StaticInfo.grouplist. The request sent in each
 * onStart then replaces both the cache and the shown list when the server answers through
 * onResponse. Tapping a group that has a chat id opens its group chat.
 */
package com.alterex.options.mine.friends;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.group.Group;
import com.alterex.options.talk.group.GroupHomeAdapter;
import com.alterex.options.talk.group.GroupListJB;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊
 */
public class GroupsActivity extends ParentActivity implements IRequest {
    /**
     * Static reference to the latest instance, set in setupViews and used as the Context for
     * intents and as the request listener.
     */
    public static GroupsActivity instance;
    @ViewInject(R.id.btn_right)
    Button btn_right;
    @ViewInject(R.id.et_search)
    EditText et_search;
    @ViewInject(R.id.ib_search_clear)
    ImageButton ib_search_clear;
    @ViewInject(R.id.listview)
    ListView listview;

    GroupHomeAdapter adapter;
    /**
     * Adapter's backing list, refilled in place by onResume, the search listener and
     * followGroupFinish.
     */
    List<Group> list = new ArrayList<Group>();

    @Override
    protected int getLayoutId() {
        return R.layout.mine_friends_groups;
    }

    @Override
    protected void setupViews() {
        instance = this;
        btn_right.setText(getString(R.string.group_create));
        btn_right.setOnClickListener(createGroupListener);
        setTitle("群聊");
        adapter = new GroupHomeAdapter(this, list);
        // This list has no header view, so click positions index list directly.
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(groupChatListener);
        ib_search_clear.setOnClickListener(searchClearclickListener);
        et_search.addTextChangedListener(textChangeListener);
    }

    @Override
    protected void initialized() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the static instance as listener; the reply arrives in onResponse with tag
        // FOLLOWGROUP.
        NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, instance, NetURL.followGroup(""), GroupListJB.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached groups right away, before the onStart request returns.
        list.clear();
        list.addAll(StaticInfo.grouplist);
        adapter.notifyDataSetChanged();
        MobclickAgent.onPageStart("群组页面"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    private TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text filters the cache, and empty text restores the full cached list
            // without a request.
            if (s.length() > 0) {
                getSearchResult(s.toString().trim());
                ib_search_clear.setVisibility(View.VISIBLE);
            } else {
                ib_search_clear.setVisibility(View.INVISIBLE);
                list.clear();
                list.addAll(StaticInfo.grouplist);
                adapter.notifyDataSetChanged();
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

    private View.OnClickListener createGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the friend picker in create-group mode, with a title that reuses the button's
            // label.
            startActivity(new Intent(instance, SelectFriendsActivity.class).putExtra("type", "createGroup")
                    .putExtra("titleName", getString(R.string.group_create)));
        }
    };

    private AdapterView.OnItemClickListener groupChatListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String chatId = list.get(position).im_gid;
            String chatName = list.get(position).nickname;
            // Groups with a null or empty im_gid are ignored on tap.
            if (chatId != null && !"".equals(chatId)) {
                Intent intent = new Intent(instance, ChatActivity.class);
                // REORDER_TO_FRONT brings an existing ChatActivity in the task to the front
                // instead of starting another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                intent.putExtra("chatId", chatId);
                intent.putExtra("chatName", chatName);
                startActivity(intent);
            }
        }
    };


    /**
     * Matches only the group nickname, case-insensitively, so groups with an empty nickname never
     * match. For example, key "Fam" matches "Family Trip" because both are lowered before
     * contains.
     */
    private void getSearchResult(String key) {
        List<Group> searchResultList = new ArrayList<Group>();
        for (Group group : StaticInfo.grouplist) {
            if (!TextUtils.isEmpty(group.nickname) && group.nickname.toLowerCase().contains(key.toLowerCase())) {
                searchResultList.add(group);
            }
        }
        list.clear();
        list.addAll(searchResultList);
        adapter.notifyDataSetChanged();
    }

    void hideSoftKeyboard() {
        // Hides the keyboard only when the mode is not the hidden state and a focused view can
        // supply the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    public <T> void onResponse(int tag, T vo) {
        switch (tag) {
            case NetURL.FOLLOWGROUP: //关注群组列表
                GroupListJB jb10602 = (GroupListJB) vo;
                // A positive errcode shows the server message, and negative values are dropped
                // silently.
                if (jb10602.errcode == 0) {
                    followGroupFinish(jb10602);
                } else if (jb10602.errcode > 0) {
                    showToast(jb10602.errmsg);
                }
                break;
        }
    }

    private void followGroupFinish(GroupListJB jb) {
        // A null grouplist leaves the cache and the display untouched. Otherwise the cache is
        // replaced so that later searches use the new data.
        if (jb.grouplist != null) {
            StaticInfo.grouplist = jb.grouplist;
            list.clear();
            list.addAll(jb.grouplist);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page opened in onResume under the same name.
        MobclickAgent.onPageEnd("群组页面");
        MobclickAgent.onPause(this);
    }
}
