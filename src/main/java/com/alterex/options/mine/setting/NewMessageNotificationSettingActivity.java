/*
 * Shows two switches for sound and vibration on new messages and persists each change. Each switch
 * writes its value to shared preferences under "cfg_voice" or "cfg_vibrate" and calls
 * StaticInfo.getConfig. It then passes the value to the EMChatManager chat options, so the setting
 * takes effect at once.
 */
package com.alterex.options.mine.setting;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.alterex.base.ParentActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.view.annotation.ViewInject;

public class NewMessageNotificationSettingActivity extends ParentActivity {

	@ViewInject(R.id.cfg_voice)
	SwitchButton cfg_voice;
	@ViewInject(R.id.cfg_vibrate)
	SwitchButton cfg_vibrate;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_setting_notification;
	}

	@Override
	protected void setupViews() {
		super.setTitle("新消息通知");
		btn_right.setVisibility(View.GONE);
		// The switches are set from StaticInfo before their listeners are attached, so loading the
		// saved values writes nothing back.
		cfg_voice.setChecked(StaticInfo.cfg_voice);
		cfg_vibrate.setChecked(StaticInfo.cfg_vibrate);
		cfg_voice.setOnCheckedChangeListener(cfg_voiceListener);
		cfg_vibrate.setOnCheckedChangeListener(cfg_vibrateListener);
	}

	@Override
	protected void initialized() {
	}

	private CompoundButton.OnCheckedChangeListener cfg_voiceListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SPUtil.saveboolean(NewMessageNotificationSettingActivity.this,
					"cfg_voice", isChecked);
			// Runs after the save, so any value it reads back from preferences already includes
			// this change.
			StaticInfo.getConfig(NewMessageNotificationSettingActivity.this);
			EMChatManager.getInstance().getChatOptions()
					.setNoticeBySound(isChecked);
		}
	};
	private CompoundButton.OnCheckedChangeListener cfg_vibrateListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			SPUtil.saveboolean(NewMessageNotificationSettingActivity.this,
					"cfg_vibrate", isChecked);
			StaticInfo.getConfig(NewMessageNotificationSettingActivity.this);
			EMChatManager.getInstance().getChatOptions()
					.setNoticedByVibrate(isChecked);
		}
	};
}
