/*
 * Lists the users on the account's block list and lets each one be taken off it. initialized binds
 * a BlackListAdapter to the shared list field and requests the list, and onResponse refills that
 * list in place for FOLLOWBLACKLIST. A row's remove button sends FOLLOWWHITEUSER with the row's
 * uid. On success the returned user is added to StaticInfo.friends, RESULT_OK is set for the
 * caller, and the list is fetched again.
 */
package com.alterex.options.mine.setting;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview)
	ListView listview;

	BlackListAdapter adapter;
	/**
	 * The adapter holds this same list object, so it must be changed in place rather than
	 * replaced.
	 */
	List<User> list = new ArrayList<User>();

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_blacklist;
	}

	@Override
	protected void setupViews() {
		setTitle("黑名单");
		btn_right.setVisibility(View.GONE);
	}

	@Override
	protected void initialized() {
		adapter = new BlackListAdapter(BlackListActivity.this, list,
				deluserListener);
		listview.setAdapter(adapter);
		NetUtils.stringRequestGet(NetURL.FOLLOWBLACKLIST, this, NetURL.followBlacklist(),
				UserListJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FOLLOWWHITEUSER:
			UserListJB removeJb = (UserListJB) t;
			if (removeJb.errcode == 0) {
				showToast("已移出");
				// Only the first returned user is added, and nothing is added when the returned
				// list is null or empty.
				if (removeJb.userlist != null && removeJb.userlist.size() > 0)
					StaticInfo.friends.add(removeJb.userlist.get(0));
				setResult(Activity.RESULT_OK);

				// Reloading from the server, rather than deleting the row locally, refreshes the
				// rows through blacklistFinish.
				NetUtils.stringRequestGet(NetURL.FOLLOWBLACKLIST, this,
						NetURL.followBlacklist(), UserListJB.class);
			} else if (removeJb.errcode > 0) {
				showToast(removeJb.errmsg);
			}
			break;
		case NetURL.FOLLOWBLACKLIST:
			UserListJB blacklistJb = (UserListJB) t;
			if (blacklistJb.errcode == 0) {
				blacklistFinish(blacklistJb);
			} else if (blacklistJb.errcode > 0) {
				showToast(blacklistJb.errmsg);
			}
			break;

		default:
			break;
		}
	}

	private void blacklistFinish(UserListJB jb) {
		// A null userlist leaves the current rows unchanged, while an empty one clears them.
		if (jb.userlist != null) {
			list.clear();
			list.addAll(jb.userlist);
			adapter.notifyDataSetChanged();
		}
	}

	// the uid of the row is read from the sibling TextView of the clicked button
	private View.OnClickListener deluserListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			TextView uid = (TextView) ((View) arg0.getParent())
					.findViewById(R.id.uid);
			NetUtils.stringRequestGet(NetURL.FOLLOWWHITEUSER, BlackListActivity.this,
					NetURL.followWhiteuser(uid.getText().toString()),
					UserListJB.class);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("黑名单页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("黑名单页面");
		MobclickAgent.onPause(this);
	}
}
