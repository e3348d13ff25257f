/*
 * Edits the signed-in user's profile, starting from the cached StaticInfo.userInfo. initialized
 * copies its fields and up to three saved communities into the form. Tapping a community row
 * records that row's id and name views and opens a single-choice community picker under request
 * code 1. onActivityResult writes the pick into the recorded row, so a row must be tapped before a
 * result can land. Saving posts the trimmed fields with the non-empty community ids joined by
 * commas, and onResponse closes the screen with RESULT_OK only when errcode is 0.
 */
package com.alterex.options.mine.myinfo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**个人信息编辑
 * 
 */
public class MyUserInfoEditActivity extends ParentActivity implements IRequest {

	/**
	 * The title bar's right button serves as the save button; setupViews sets its label and
	 * attaches saveListener.
	 */
	@ViewInject(R.id.btn_right)
	Button btn_right;
	
	@ViewInject(R.id.tv_uname)
	TextView tv_uname;
	@ViewInject(R.id.tv_sex)
	EditText tv_sex;
	@ViewInject(R.id.tv_nickname)
	EditText tv_nickname;
	@ViewInject(R.id.tv_comm1)
	TextView tv_comm1;
	@ViewInject(R.id.tv_comm1_name)
	TextView tv_comm1_name;
	@ViewInject(R.id.tv_comm2)
	TextView tv_comm2;
	@ViewInject(R.id.tv_comm2_name)
	TextView tv_comm2_name;
	@ViewInject(R.id.tv_comm3)
	TextView tv_comm3;
	@ViewInject(R.id.tv_comm3_name)
	TextView tv_comm3_name;
	@ViewInject(R.id.tv_hobby)
	EditText tv_hobby;
	@ViewInject(R.id.tv_job)
	EditText tv_job;
	
	@ViewInject(R.id.ll_comm1)
	LinearLayout ll_comm1;
	@ViewInject(R.id.ll_comm2)
	LinearLayout ll_comm2;
	@ViewInject(R.id.ll_comm3)
	LinearLayout ll_comm3;
	
	/**当前用户选择tv—comm**/
	TextView currentComm;
	/**
	 * Set together by selectCommLintener before the picker opens and read in onActivityResult, so
	 * the picked id and name go to the row that was tapped; both are null until some row is
	 * tapped.
	 */
	TextView currentComm_name;
	
	@Override
	protected int getLayoutId() {
		return R.layout.mine_userinfo_edit;
	}

	@Override
	protected void setupViews() {
		
		super.setTitle("个人信息");
		btn_right.setText("保存");
		btn_right.setOnClickListener(saveListener);
		
		ll_comm1.setOnClickListener(selectCommLintener);
		ll_comm2.setOnClickListener(selectCommLintener);
		ll_comm3.setOnClickListener(selectCommLintener);
		
	}

	@Override
	protected void initialized() {
		
		if (StaticInfo.userInfo != null) {
			tv_uname.setText(StaticInfo.userInfo.uname);
			tv_sex.setText(StaticInfo.userInfo.sex);
			tv_nickname.setText(StaticInfo.userInfo.nickname);
			tv_hobby.setText(StaticInfo.userInfo.hobby);
		
			tv_job.setText(StaticInfo.userInfo.job);
		
			// The saved communities fill the rows, so saving without picking again keeps them.
			TextView[] comms = { tv_comm1, tv_comm2, tv_comm3 };
			TextView[] comm_names = { tv_comm1_name, tv_comm2_name, tv_comm3_name };
			// Stops at whichever is shorter, the saved list or the three rows: two saved
			// communities fill rows 1 and 2 and leave row 3 blank, and a null list fills none.
			for (int i = 0; StaticInfo.userInfo.addresslist != null && i < StaticInfo.userInfo.addresslist.size() && i < comms.length; i++) {
				comms[i].setText(StaticInfo.userInfo.addresslist.get(i).cid);
				comm_names[i].setText(StaticInfo.userInfo.addresslist.get(i).cname);
			}
		
		}
	}
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
				// The user name is shown but never sent, so only sex, nickname, comm, job and
				// hobby reach the server.
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("sex", tv_sex.getText().toString().trim());
				map.put("nickname", tv_nickname.getText().toString().trim());
				
				String comm = "";
				String comm1 = tv_comm1.getText().toString().trim();
				String comm2 = tv_comm2.getText().toString().trim();
				String comm3 = tv_comm3.getText().toString().trim();
				
				// Rows are joined in order and blank rows are skipped, for example "", "12", "7"
				// gives "12,7"; if all three are blank, comm is sent as "".
				comm = MyUserInfoEditActivity.this.addComm(comm, comm1);
				comm = MyUserInfoEditActivity.this.addComm(comm, comm2);
				comm = MyUserInfoEditActivity.this.addComm(comm, comm3);
				
				map.put("comm", comm);
				
				map.put("job", tv_job.getText().toString().trim());
				map.put("hobby", tv_hobby.getText().toString().trim());
				
				// The reply comes back through onResponse under the key NetURL.USERUPDATEINFO.
				NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, MyUserInfoEditActivity.this, NetURL.userUpdateinfo(), BaseJB.class, map);
		}
	};
	
	private View.OnClickListener selectCommLintener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Any other id leaves the previously recorded row pair in place.
			switch(v.getId()) {
				case R.id.ll_comm1:
					currentComm = tv_comm1; 
					currentComm_name = tv_comm1_name;
					break;
				case R.id.ll_comm2: 
					currentComm = tv_comm2; 
					currentComm_name = tv_comm2_name;
					break;
				case R.id.ll_comm3: 
					currentComm = tv_comm3; 
					currentComm_name = tv_comm3_name;
					break;
			}
			// Request code 1 is the code onActivityResult checks; the picker is asked for a single
			// choice.
			startActivityForResult(new Intent(MyUserInfoEditActivity.this, SelectCommActivity.class).putExtra("action", "userInfoEdit").putExtra("singleCheck", true), 1);
		
		}
	};
	
	/**
	 * Appends comm1 to comm with a comma only when both are non-empty, so the result has no
	 * leading or doubled commas: ("", "5") gives "5" and ("5", "8") gives "5,8".
	 */
	protected String addComm(String comm, String comm1) {
		
		if (comm1.length()>0) {
			if (comm.length()>0) {
				comm += ",";
			}
			comm += comm1;
		}
		
		return comm;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case 1:
				// A cancelled picker returns no result, so the row keeps its old values.
				if (resultCode == RESULT_OK) {
					String comm = data.getStringExtra("comm");
					String comm_name = data.getStringExtra("comm_name");
					currentComm.setText(comm);
					currentComm_name.setText(comm_name);
				}
				break;
		}
		
	};

	@Override
	@SuppressWarnings("unchecked")
	public <T> void onResponse(int key, T t) {
		switch (key) {
			case NetURL.USERUPDATEINFO:
				BaseJB jb = (BaseJB) t;
				// On errcode 0 the caller gets RESULT_OK; a positive errcode shows the server
				// message and keeps the form open, and a negative one does nothing here.
				if (jb.errcode==0) {
					setResult(RESULT_OK);
					finish();
				} else if(jb.errcode > 0){
					showToast(jb.errmsg);
				}
				break;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the analytics page is
		// paired.
		MobclickAgent.onPageStart("编辑个人信息页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("编辑个人信息页面");
		MobclickAgent.onPause(this);
	}
	
}
