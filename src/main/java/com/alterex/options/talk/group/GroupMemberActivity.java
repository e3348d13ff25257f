/*
 * Shows a group's members. Depending on the intent extras, a group master can add or remove
 * members, or choose a new owner. setupViews reads gid, action and isGroudMater, and initialized
 * builds the adapter and loads the members with GROUPUSER. Adding goes through
 * SelectFriendsActivity and then GROUPADDUSER, and deleting posts GROUPDELUSER and then reloads
 * the members. In "ransfer" mode a row tap sends GROUPTRANSFER. All replies are dispatched by key
 * in onResponse, and the add and transfer paths close the screen with RESULT_OK.
 */
package com.alterex.options.talk.group;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.listview)
	ListView listview;

	String action;
	GroupMemberAdapter adapter;
	List<User> list = new ArrayList<User>();
	/**
	 * Sent unchanged with every GROUPUSER request; nothing here updates it.
	 */
	String cursor = "";
	String gid = "";
	boolean isGroudMater = false;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	/**
	 * Lets the anonymous listeners pass the activity as the Context and the IRequest. It is set in
	 * setupViews, before any listener is attached.
	 */
	GroupMemberActivity instance;

	@Override
	protected int getLayoutId() {
		return R.layout.talk_group_member;
	}

	@Override
	protected void setupViews() {
		instance = this;
		gid = getIntent().getStringExtra("gid");
		action = getIntent().getStringExtra("action");
		isGroudMater = getIntent().getBooleanExtra("isGroudMater", false);
		btn_right.setText("增加");
		btn_right.setOnClickListener(addUserListener);
		setTitle("群成员");
		
		// In transfer mode the add button is hidden and the title changes.
		if ("ransfer".equals(action)) {
			btn_right.setVisibility(View.GONE);
			setTitle("群转让");
		}
		
		// This check is separate from the transfer check, so a non-master never sees the add
		// button, whatever the action.
		if (!isGroudMater) {
			btn_right.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initialized() {
		// deluserListener tells btn_deluser clicks from avatars clicks by view id.
		adapter = new GroupMemberAdapter(this, list, deluserListener, action, isGroudMater);
		listview.setAdapter(adapter);

		// 获取群成员
		NetUtils.stringRequestGet(NetURL.GROUPUSER, this, NetURL.groupUser(gid, cursor), UserListJB.class);

		// A row tap means "transfer to this member" only in transfer mode; otherwise rows get no
		// item listener.
		if ("ransfer".equals(action)) {
			listview.setOnItemClickListener(transterListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra is treated as an empty string, so both cases reach the early
				// exit below.
				String uids = (data.getStringExtra("uids") == null) ? "" : data.getStringExtra("uids");
				// No uid picked: nothing to add.
				if ("".equals(uids)) {
					break;
				}
				// For example, "5,9" gives [5, 9]. A part that is not a number makes
				// Integer.valueOf throw NumberFormatException.
				String[] userlist = uids.split(",");
				Integer[] userids = new Integer[userlist.length];
				for (int i = 0; i < userlist.length; i++) {
					userids[i] = Integer.valueOf(userlist[i]);
				}
				// The GROUPADDUSER reply closes this screen on success.
				NetUtils.jsonObjectRequestPost(NetURL.GROUPADDUSER, instance, NetURL.groupAdduser(gid), BaseJB.class, GsonUtils.bean2json(userids));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public <T> void onResponse(int key, T json) {
		switch (key) {
		case NetURL.GROUPUSER:
			UserListJB jb = (UserListJB) json;
			if (jb.errcode == 0) {
				groupUserFinish(jb);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;

		case NetURL.GROUPADDUSER:
			BaseJB jb1 = (BaseJB) json;
			if (jb1.errcode == 0) {
				showToast("添加成功");
				// setResult comes before finish so the caller receives RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			} else if (jb1.errcode > 0) {
				showToast(jb1.errmsg);
			}
			break;

		case NetURL.GROUPDELUSER:
			BaseJB jb2 = (BaseJB) json;
			if (jb2.errcode == 0) {
				showToast("删除成功");
				// The screen stays open here; the OK result is delivered whenever it later
				// finishes.
				setResult(Activity.RESULT_OK);
				// 重新获取群成员
				NetUtils.stringRequestGet(NetURL.GROUPUSER, this, NetURL.groupUser(gid, cursor), UserListJB.class);
			} else if (jb2.errcode > 0) {
				showToast(jb2.errmsg);
			}
			break;
		case NetURL.GROUPTRANSFER:
			BaseJB jb3 = (BaseJB) json;
			if (jb3.errcode == 0) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (jb3.errcode > 0) {
				showToast(jb3.errmsg);
			}
			break;
		default:
			break;
		}
	}

	// 添加群成员
	private OnClickListener addUserListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startActivityForResult(new Intent(instance, SelectFriendsActivity.class).putExtra("singleCheck", false), 0);
		}
	};

	private OnClickListener deluserListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.btn_deluser:
				// The uid is read from the R.id.uid view inside the clicked view's parent row. An
				// empty uid sends nothing.
				TextView uid = (TextView) ((View) arg0.getParent()).findViewById(R.id.uid);
				if (!"".equals(uid.getText().toString())) {
					Integer[] userids = new Integer[1];
					// A one-element array keeps the delete body the same shape as the add body.
					userids[0] = Integer.valueOf(uid.getText().toString());
					NetUtils.jsonObjectRequestPost(NetURL.GROUPDELUSER, instance, NetURL.groupDeluser(gid), BaseJB.class, GsonUtils.bean2json(userids));
				}
				break;
			case R.id.avatars:
				TextView uid1 = (TextView) ((View) arg0.getParent()).findViewById(R.id.uid);
				startActivity(new Intent(instance, UserInfoActivity.class).putExtra("uid", uid1.getText().toString()));
				break;

			default:
				break;
			}
		}
	};

	// 把群转让给所选成员
	private OnItemClickListener transterListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The target uid comes from the tapped row's R.id.uid view.
			TextView uid = (TextView) arg1.findViewById(R.id.uid);
			if (!"".equals(uid.getText().toString())) {
				// On success the reply closes the screen with RESULT_OK and shows no toast.
				NetUtils.stringRequestGet(NetURL.GROUPTRANSFER, instance, NetURL.groupTransfer(gid, uid.getText().toString()), BaseJB.class);
			}
		}
	};

	private void groupUserFinish(UserListJB jb) {
		// A null userlist keeps the current rows; otherwise the members are replaced as a whole.
		if (jb.userlist != null) {
			list.clear();
			list.addAll(jb.userlist);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking starts here and is ended in onPause.
		MobclickAgent.onPageStart("群成员页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("群成员页面");
		MobclickAgent.onPause(this);
	}
}
