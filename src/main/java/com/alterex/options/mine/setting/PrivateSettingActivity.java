/*
 * Shows three privacy switches, need_confirm, cfg_query_by_uname and cfg_query_by_mobile, filled
 * from StaticInfo.userInfo where "1" means on. Each change writes "1" or "0" into the cached user
 * info at once and posts only that one field, as the integer 1 or 0, to the user-update endpoint.
 * onResponse shows the server message only when errcode is positive and does not touch the cached
 * value.
 */
package com.alterex.options.mine.setting;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PrivateSettingActivity extends ParentActivity implements IRequest {
	@ViewInject(R.id.need_confirm)
	SwitchButton need_confirm;
	@ViewInject(R.id.search_byuname)
	SwitchButton search_byuname;
	@ViewInject(R.id.search_bymobile)
	SwitchButton search_bymobile;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_private;
	}

	@Override
	protected void setupViews() {
		super.setTitle("隐私设置");
		btn_right.setVisibility(View.GONE);

	}

	/**
	 * State is applied in onStart rather than setupViews, so it is read again from StaticInfo each
	 * time the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// A null userInfo, or any value other than "1" including null, leaves the switch off.
		if (StaticInfo.userInfo != null
				&& "1".equals(StaticInfo.userInfo.need_confirm)) {
			need_confirm.setChecked(true);
		} else {
			need_confirm.setChecked(false);
		}
		if (StaticInfo.userInfo != null
				&& "1".equals(StaticInfo.userInfo.cfg_query_by_uname)) {
			search_byuname.setChecked(true);
		} else {
			search_byuname.setChecked(false);
		}
		if (StaticInfo.userInfo != null
				&& "1".equals(StaticInfo.userInfo.cfg_query_by_mobile)) {
			search_bymobile.setChecked(true);
		} else {
			search_bymobile.setChecked(false);
		}
		// On the first start the switches are set before these listeners exist, so loading the
		// state posts no update.
		need_confirm.setOnCheckedChangeListener(need_confirmListener);
		search_byuname.setOnCheckedChangeListener(searchByUnameListener);
		search_bymobile.setOnCheckedChangeListener(searchByMobileListener);
	}

	@Override
	protected void initialized() {

	}

	private CompoundButton.OnCheckedChangeListener need_confirmListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The map holds a single key, so each toggle sends only the field that changed; for
			// example, switching this off caches "0" and posts need_confirm=0.
			Map<String, Object> map = new HashMap<String, Object>();
			if (isChecked) {
				StaticInfo.userInfo.need_confirm = "1";
				map.put("need_confirm", 1);
			} else {
				StaticInfo.userInfo.need_confirm = "0";
				map.put("need_confirm", 0);
			}
			NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, PrivateSettingActivity.this,
					NetURL.userUpdateinfo(), BaseJB.class, map);
		}
	};

	private CompoundButton.OnCheckedChangeListener searchByUnameListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (isChecked) {
				// The cached string and the posted integer carry the same 1 or 0 in both branches.
				StaticInfo.userInfo.cfg_query_by_uname = "1";
				map.put("cfg_query_by_uname", 1);
			} else {
				StaticInfo.userInfo.cfg_query_by_uname = "0";
				map.put("cfg_query_by_uname", 0);
			}
			NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, PrivateSettingActivity.this,
					NetURL.userUpdateinfo(), BaseJB.class, map);
		}
	};
	private CompoundButton.OnCheckedChangeListener searchByMobileListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (isChecked) {
				// Same pattern for the mobile-search flag: cached as a string, posted as an
				// integer.
				StaticInfo.userInfo.cfg_query_by_mobile = "1";
				map.put("cfg_query_by_mobile", 1);
			} else {
				StaticInfo.userInfo.cfg_query_by_mobile = "0";
				map.put("cfg_query_by_mobile", 0);
			}
			NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, PrivateSettingActivity.this,
					NetURL.userUpdateinfo(), BaseJB.class, map);
		}
	};

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.USERUPDATEINFO:
			BaseJB jb = (BaseJB) t;
			// An errcode of 0 or below shows nothing, and the switch and cache stay as toggled.
			if (jb.errcode > 0) {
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
		MobclickAgent.onPageStart("隐私设置页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("隐私设置页面");
		MobclickAgent.onPause(this);
	}

}
