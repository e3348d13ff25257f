/*
 * Creates a group of type "public" from a name, a cid, a description and picked friends. The
 * current user is always the first entry of list. It is added in initialized and added again after
 * each picker result, before the matched friends. The commit sends every uid in list as a string
 * together with the trimmed text fields. A successful GROUPADD response shows a toast and closes
 * the screen, and no group id is read from it.
 */
package com.alterex.options.talk.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//新建公共群
public class CreatePublicGroupActivity extends ParentActivity implements IRequest {

	List<User> list = new ArrayList<User>();

	GroupSelectUserAdapter adapter;

	@ViewInject(R.id.selected_users)
	ExpandGridView selected_users;

	@ViewInject(R.id.selected_num)
	TextView selected_num;

	@ViewInject(R.id.nickname)
	EditText nickname;

	@ViewInject(R.id.cid)
	EditText cid;

	@ViewInject(R.id.desc)
	EditText desc;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.talk_group_public_create;
	}

	@Override
	protected void setupViews() {
		btn_right.setOnClickListener(commitListener);
	}

	@Override
	protected void initialized() {
		// Putting the creator in first means the creator is always in userlist and counted, so the
		// count starts at 1.
		list.add(new User(StaticInfo.uid, StaticInfo.userInfo.nickname));
		adapter = new GroupSelectUserAdapter(this, list, "", adduserListener, null, true, R.drawable.add_people, 0);
		selected_users.setAdapter(adapter);
		selected_num.setText(list.size() + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				String[] s = data.getStringExtra("uids").split(",");
				list.clear();
				// The creator must be added again after the clear, or the picker result would drop
				// them from the group.
				list.add(new User(StaticInfo.uid, StaticInfo.userInfo.nickname));
				for (String id : s) {
					for (User u : StaticInfo.friends) {
						if (id.equals(u.uid)) {
							list.add(u);
						}
					}
				}
				selected_num.setText(list.size() + "");
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private OnClickListener commitListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The uids go as strings here, and index 0 is the creator because of how list is
			// built.
			String[] uids = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				uids[i] = list.get(i).uid;
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", "public");
			map.put("nickname", nickname.getText().toString().trim());
			map.put("cid", cid.getText().toString().trim());
			map.put("desc", desc.getText().toString().trim());
			map.put("userlist", uids);

			// The reply is parsed only as BaseJB, so only errcode and errmsg are checked.
			NetUtils.jsonObjectRequestPost(NetURL.GROUPADD, CreatePublicGroupActivity.this, NetURL.groupAdd(), BaseJB.class, map);
		}
	};

	private OnClickListener adduserListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startActivityForResult(new Intent(CreatePublicGroupActivity.this, SelectFriendsActivity.class).putExtra("singleCheck", false), 0);
		}
	};

	@Override
	public <T> void onResponse(int key, T json) {
		switch (key) {
		case NetURL.GROUPADD:
			BaseJB jb = (BaseJB) json;
			if (jb.errcode == 0) {
				showToast("群组已建立");
				finish();
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking starts here and is ended in onPause.
		MobclickAgent.onPageStart("新建群组页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("新建群组页面");
		MobclickAgent.onPause(this);
	}
}
