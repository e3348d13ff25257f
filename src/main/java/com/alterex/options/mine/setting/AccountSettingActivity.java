/*
 * Shows the signed-in user's account name and mobile number from StaticInfo.userInfo, links to the
 * password screen, and lets the account name be renamed. A rename goes out to InputTextActivity
 * with request code INPUT_UNAME and comes back through onActivityResult. It is then posted to the
 * user-update endpoint and is written into StaticInfo.userInfo only once onResponse sees errcode
 * 0; newuname carries the value across that gap. Page timing is reported to MobclickAgent in
 * onResume and onPause.
 */
package com.alterex.options.mine.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.InputTextActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingActivity extends ParentActivity implements IRequest {

	@ViewInject(R.id.btn_editpass)
	RelativeLayout btn_editpass;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.rl_linkno)
	RelativeLayout rl_linkno;
	@ViewInject(R.id.linknumber)
	TextView linknum;
	@ViewInject(R.id.phonenum)
	TextView phonenum;
	@ViewInject(R.id.link_arrow)
	ImageView link_arrow;
	private String newuname;
	/**
	 * Request code that ties the rename screen's result back to the INPUT_UNAME case in
	 * onActivityResult.
	 */
	static final int INPUT_UNAME = 7;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_account;
	}

	@Override
	protected void setupViews() {
		super.setTitle("账号设置");
		btn_right.setVisibility(View.GONE);
		btn_editpass.setOnClickListener(passeditlistener);
		rl_linkno.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The current name is passed as the editable starting text, and the edited text is
				// read back from the same "content" extra.
				startActivityForResult(new Intent(AccountSettingActivity.this,
						InputTextActivity.class).putExtra("title", "更改邻客号")
						.putExtra("content", StaticInfo.userInfo.uname),
						INPUT_UNAME);
			}
		});
	}

	/**
	 * Also called again from onResponse after a successful rename, so the labels and the row's
	 * enabled state follow the new name; for example, renaming "zjuid123" to "bob" then disables
	 * the row and hides its arrow.
	 */
	@Override
	protected void initialized() {
		linknum.setText(StaticInfo.userInfo.uname);
		// only a uname still carrying the "zjuid" prefix may be changed
		if (!StaticInfo.userInfo.uname.startsWith("zjuid")) {
			rl_linkno.setEnabled(false);
			link_arrow.setVisibility(View.GONE);
		}
		phonenum.setText(StaticInfo.userInfo.mobile);
	}

	private View.OnClickListener passeditlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(AccountSettingActivity.this,
					PasswordSettingActivity.class));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case INPUT_UNAME:
				// Kept in a field because onResponse, which runs later, copies it into the cached
				// user info.
				newuname = data.getStringExtra(("content"));
				Map<String, Object> map_uname = new HashMap<String, Object>();
				map_uname.put("uname",
						data.getStringExtra(("content")));
				updateUserInfo(map_uname);
				break;
			default:
				break;
			}

		}
	}

	private void updateUserInfo(Map<String, Object> map) {
		NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(),
				BaseJB.class, map);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.USERUPDATEINFO:
			BaseJB jb = (BaseJB) t;
			if (jb.errcode == 0) {
				StaticInfo.userInfo.uname = newuname;
				initialized();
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
		MobclickAgent.onPageStart("设置页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("设置页面");
		MobclickAgent.onPause(this);
	}

}
