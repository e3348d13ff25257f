package com.alterex.options.shop;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.util.ImageTools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report form for a shop item. The user picks one category, enters text and may attach one photo.
 * If a photo is attached it is uploaded first, and the returned fid is sent with the report.
 */
public class ReportActivity extends UploadPicActivity {

	String id;
	String object;

	ReportActivity instance;

	@ViewInject(R.id.content)
	EditText content;

	@ViewInject(R.id.btn_upload)
	ImageButton btn_upload;
	
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.rb_pornographic)
	RadioButton rb_pornographic;
	@ViewInject(R.id.rb_cheat)
	RadioButton rb_cheat;
	@ViewInject(R.id.rb_curse)
	RadioButton rb_curse;
	@ViewInject(R.id.rb_harass)
	RadioButton rb_harass;
	@ViewInject(R.id.rb_political)
	RadioButton rb_political;
	List<RadioButton> typeList = new ArrayList<RadioButton>();
	/**
	 * Category sent when no radio button has been checked.
	 */
	String type = "其它";
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_detail_report;
	}

	@Override
	protected void setupViews() {
		id = getIntent().getStringExtra("id");
		object = getIntent().getStringExtra("object");
		instance = this;
		bitmapUtils = new BitmapUtils(this);
		setTitle("举报");
		btn_right.setText("提交");
		btn_right.setOnClickListener(submitListener);
		btn_upload.setOnClickListener(uploadLintener);
		rb_pornographic.setOnCheckedChangeListener(checkListener);
		rb_cheat.setOnCheckedChangeListener(checkListener);
		rb_curse.setOnCheckedChangeListener(checkListener);
		rb_harass.setOnCheckedChangeListener(checkListener);
		rb_political.setOnCheckedChangeListener(checkListener);
		typeList.add(rb_pornographic);
		typeList.add(rb_cheat);
		typeList.add(rb_curse);
		typeList.add(rb_harass);
		typeList.add(rb_political);
	}

	@Override
	protected void initialized() {

	}

	/**
	 * Unchecks every button in typeList except the one with this id, so the five separate
	 * RadioButtons behave as one single-choice group.
	 */
	protected void updateCheckState(int id) {
		for (RadioButton r : typeList) {
			System.out.println(r.getId()+":"+id);
			if (r.getId() != id) {
				r.setChecked(false);
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateCheckState(buttonView.getId());
			}
			// This runs after updateCheckState. Unchecking the other buttons fires nested
			// callbacks that set type to their categories, and this switch then overwrites type
			// with the category of the button just checked.
			switch (buttonView.getId()) {
			case R.id.rb_pornographic:
				type = "色情";
				break;
			case R.id.rb_cheat:
				type = "欺诈";
				break;
			case R.id.rb_curse:
				type = "谩骂";
				break;
			case R.id.rb_harass:
				type = "骚扰";
				break;
			case R.id.rb_political:
				type = "政治";
				break;
			default:
				type = "其它";
				break;
			}
		}
	};
	private View.OnClickListener uploadLintener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only one image can be picked; the result comes back through onActivityResult.
			setIs_single_choose(true);
			showPopupWindow();
		}
	};
	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!checkNull(content, "举报内容")) {
				// With a photo, the upload response (key 10304) supplies the fid and then calls
				// report. Without a photo, an empty fid is sent.
				if (mTempPhotoFile != null) {
					uploadFile(mTempPhotoFile);
				} else {
					report("");
				}
			}
		}
	};

	private void report(String fid) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("object", object);
		map.put("type", type);
		map.put("fid", fid);
		map.put("id", id);
		map.put("content", content.getText().toString().trim());
		// The reply arrives in onResponse under key 10702.
		NetUtils.jsonObjectRequestPost(NetURL.APPREPORT, instance, NetURL.appReport(), BaseJB.class, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes shrink the photo with the same bounds (300, 1000) and preview it on
		// the upload button. Code 1 first reads the path from the returned Intent.
		switch (requestCode) {
		case FLAG_CHOOSE_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1000);
				bitmapUtils.display(btn_upload, mTempPhotoFile);
			}
			break;
		case FLAG_CHOOSE_FROM_PHOTO:
			if (resultCode == RESULT_OK) {
				mTempPhotoFile = data.getStringArrayListExtra("extra_images").get(0);
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1000);
				bitmapUtils.display(btn_upload, mTempPhotoFile);
			}
			break;
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FILEUPLOAD:
			BaseJB b = (BaseJB) t;
			if(b.errcode==0){
				report(b.fid);
			}else{
				// Only a positive errcode shows the server message; zero means success.
				if(b.errcode>0){
					showToast(b.errmsg);
				}
			}
			break;
		case NetURL.APPREPORT:
			loadingDialog.cancel();
			BaseJB reportResult = (BaseJB) t;
			if(reportResult.errcode==0){
				showToast("举报成功");
				// RESULT_OK tells the calling screen that the report was accepted.
				setResult(RESULT_OK);
				finish();
			}else{
				if(reportResult.errcode>0){
					showToast(reportResult.errmsg);
				}
			}
			break;

		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计的Activity
		MobclickAgent.onPageStart("举报页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计的Activity
		MobclickAgent.onPageEnd("举报页面");
		MobclickAgent.onPause(this);
	}
}
