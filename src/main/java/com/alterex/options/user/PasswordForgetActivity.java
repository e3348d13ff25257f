/*
 * Starts password recovery. The user asks for an SMS code with the "forgot" purpose; a successful
 * reply shows the next button and runs a 60-second countdown on the send button. The next button
 * sends the number and code for verification. On success, verifycode stores the mobile, uid and
 * URL-encoded token and opens PasswordResetActivity, which builds its hash from StaticInfo.mobile.
 * Replies arrive in onResponse, keyed by the request constant, and the countdown thread reaches
 * the UI only through the handler.
 */
package com.alterex.options.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PasswordForgetActivity extends ParentActivity implements
		IRequest {

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.et_mobile)
	EditText et_mobile;

	@ViewInject(R.id.et_code)
	EditText et_code;

	@ViewInject(R.id.btn_send_code)
	Button btn_send_code;

	@ViewInject(R.id.send_code_message)
	TextView send_code_message;

	PasswordForgetActivity instance;

	@Override
	protected int getLayoutId() {
		return R.layout.login_pwd_forget;
	}

	@Override
	protected void setupViews() {
		instance = this;
		super.setTitle("忘记密码");
		btn_right.setText("下一步");
		// Hidden until a code has been sent successfully; onResponse makes it visible.
		btn_right.setVisibility(View.GONE);
		btn_right.setOnClickListener(registerFinishListener);

		btn_send_code.setOnClickListener(sendcodeListener);
	}
	@Override
	protected void initialized() {

	}

	private View.OnClickListener sendcodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This path checks only that the field is filled; the phone format is checked when the
			// next button is pressed.
			if (!checkNull(et_mobile, "手机号")) {
				String mobile = et_mobile.getText().toString().trim();
				NetUtils.stringRequestGet(NetURL.SENDCODE, PasswordForgetActivity.this,
						NetURL.sendcode(mobile, "forgot"), LoginJB.class);
				// Disabled once the request is queued; a failed send, a failed verify or the end
				// of the countdown enables it again.
				btn_send_code.setEnabled(false);
			}
		}
	};

	private View.OnClickListener registerFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields must be filled and the trimmed number must pass ValidPhone before the
			// verify request is sent.
			if (CheckUtil.checkNull(et_mobile) || CheckUtil.checkNull(et_code) ){
				showToast("手机号和验证码不能为空");
			} else {
				if(!CheckUtil.ValidPhone(et_mobile.getText().toString().trim())){
					showToast("手机号格式不正确，请重新输入！");
				}else{
					String mobile = et_mobile.getText().toString().trim();
					String code = et_code.getText().toString().trim();
					
					NetUtils.stringRequestGet(NetURL.VERIFYCODE, PasswordForgetActivity.this,
							NetURL.verifycode(mobile, code), LoginJB.class);	
				}				
			}
		}
	};
	

	@Override
	public <T> void onResponse(int key, T response) {
		switch (key) {
		case NetURL.SENDCODE:
			LoginJB jb = (LoginJB) response;
			if(jb.errcode==0){
				btn_right.setVisibility(View.VISIBLE);
				send_code_message.setText(jb.errmsg);
				send_code_message.setVisibility(View.VISIBLE);
				startCodeTime();
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
				btn_send_code.setEnabled(true);
			}
			break;
		case NetURL.VERIFYCODE:
			LoginJB verifycode = (LoginJB) response;
			if (verifycode.errcode == 0) {
				verifycode(verifycode);
			} else if (verifycode.errcode > 0) {
				showToast(verifycode.errmsg);
				// A rejected code enables the send button again so a new code can be requested.
				btn_send_code.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * what 1 writes the seconds left from arg1; what 2 restores the resend label and enables the
	 * button.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				btn_send_code.setText("剩余(" + msg.arg1 + ")秒");
				break;
			case 2:
				btn_send_code.setText("重新发送");
				btn_send_code.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Only onDestroy raises it in this activity; once it is set, the countdown loop stops at its
	 * next check.
	 */
	boolean stopCodeTime = false;
	
	private void startCodeTime() {
		new Thread(){
			@Override
			public void run() {
				// Counts from 60 down to 1, one message per second, and always sends message 2
				// afterwards, even when it stops early.
				for(int i=60;i>0;i--){
					if(stopCodeTime){
						break;
					}
					Message msg = new Message();
					msg.what= 1;
					msg.arg1 = i;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.what= 2;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Unlike the login screen, this neither saves the code nor calls login; it only records the
	 * session details and moves on to the reset screen.
	 */
	private void verifycode(LoginJB jb) {
		StaticInfo.mobile = et_mobile.getText().toString().trim();
		StaticInfo.uid = "" + jb.uid;
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		try {
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SPUtil.saveString(instance, "mobile", StaticInfo.mobile);

		// This screen is not finished, so going back from the reset screen returns here.
		Intent intent = new Intent(this, PasswordResetActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("忘记密码页面"); // 手动埋点
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("忘记密码页面"); // 手动埋点
		MobclickAgent.onPause(this); // 统计时长
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCodeTime = true;
	}
}
