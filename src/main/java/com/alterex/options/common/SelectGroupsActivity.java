/*
 * Shows the user's followed groups for picking and returns the picked gids to the caller as a
 * comma-joined "ids" extra with RESULT_OK. initialized hands the shared list to
 * SelectGroupsAdapter. It fills that list from StaticInfo.groups or, when that cache is null, from
 * a FOLLOWGROUP request answered in onResponse. On commit, single mode returns the gid at
 * positionChecked and multi mode joins the adapter's idList in check order, for example "3,8".
 * With nothing checked, the extra is an empty string.
 */
package com.alterex.options.common;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.talk.group.Group;
import com.alterex.options.talk.group.GroupListJB;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupsActivity extends ParentActivity implements
		IRequest {
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	SelectGroupsAdapter adapter;
	@ViewInject(R.id.sidebar)
	boolean singleCheck = false;

	List<Group> list = new ArrayList<Group>();

	@Override
	protected int getLayoutId() {
		return R.layout.select_groups;
	}

	@Override
	protected void setupViews() {
		singleCheck = getIntent().getBooleanExtra("singleCheck", false);
		setTitle("");
		btn_right.setOnClickListener(commitListener);
	}

	@Override
	protected void initialized() {
		adapter = new SelectGroupsAdapter(this, list, singleCheck);
		listview.setAdapter(adapter);

		if (StaticInfo.groups == null) {
			NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, this, NetURL.followGroup(""),
					GroupListJB.class);
		} else {
			followGroupFinish(StaticInfo.groups);
		}
	}

	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String ids = "";
			if (singleCheck) {
				if (adapter.positionChecked != -1) {
					ids = list.get(adapter.positionChecked).gid;
				}
			} else {
				for (int i = 0; i < adapter.idList.size(); i++) {
					if (ids.length() > 0) {
						ids += ",";
					}
					ids += adapter.idList.get(i);
				}
			}
			setResult(RESULT_OK, new Intent().putExtra("ids", ids));
			finish();
		}
	};

	/**
	 * 网络请求的响应
	 */
	@Override
	public <T> void onResponse(int reqType, T data) {
		switch (reqType) {
		case NetURL.FOLLOWGROUP:
			GroupListJB ujb = (GroupListJB) data;
			// errcode 0 with a grouplist caches it for later openings; a positive errcode shows
			// errmsg and a negative one is ignored.
			if (ujb.errcode == 0) {
				if (ujb.grouplist != null) {
					StaticInfo.groups = ujb.grouplist;
					followGroupFinish(ujb.grouplist);
				}
			} else{
				if(ujb.errcode>0){
					showToast(ujb.errmsg);
				}
			}
			break;
		default:
			break;
		}
	}

	private void followGroupFinish(List<Group> grouplist) {
		// Clearing first means a repeated call replaces the rows instead of appending duplicates.
		list.clear();
		list.addAll(grouplist);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed in onPause for Umeng to pair the two.
		MobclickAgent.onPageStart("选择群组页面");
		MobclickAgent.onResume(this);
	}

	/**
	 * 页面统计停止
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择群组页面");
		MobclickAgent.onPause(this);
	}

}
