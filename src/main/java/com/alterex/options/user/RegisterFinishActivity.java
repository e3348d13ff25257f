/*
 * Final registration step: it collects a nickname and a password entered twice, checks them, and
 * posts the nickname with a SHA-1 of the mobile number and password to the user-update endpoint.
 * On success it marks the user logged in and opens community selection, and an OK result from that
 * screen leads to the login screen. An avatar can be picked from the album or the camera. Either
 * way it goes through the system crop activity, which writes to one fixed external file, and the
 * result is resized, shown rounded and uploaded, with the upload reply handled in the same
 * onResponse switch.
 */
package com.alterex.options.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.util.EnvironmentShare;
import com.alterex.util.ImageTools;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegisterFinishActivity extends UploadPicActivity implements IRequest {
	@ViewInject(R.id.et_nickname)
	EditText et_nickname;
	@ViewInject(R.id.et_pwd)
	EditText et_pwd;
	@ViewInject(R.id.et_pwd_repeat)
	EditText et_pwd_repeat;
	@ViewInject(R.id.btn_next)
	Button btn_next;
	@ViewInject(R.id.iv_avatars)
	ImageView iv_avatars;
	@ViewInject(R.id.btn_right)
	Button btn_right;

	public static final String IMAGE_UNSPECIFIED = "image/*";
	// 拍摄
	public static final int CAMERAPHOTORESOULT = 11;
	/**
	 * Request code for the crop started after an album pick; CAMERAPHOTORESOULT is the crop
	 * started after a camera capture, and onActivityResult dispatches on both.
	 */
	public static final int PHOTORESOULT = 10;
	/**
	 * Path of the cropped image before ImageTools.imgProcess replaces mTempPhotoFile with its
	 * processed output.
	 */
	protected String mTempPhotoFileLocal = null;
	private View.OnClickListener avatarsChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks the inherited picker for a single image with zoom enabled before showing the
			// source-choice popup.
			setIs_single_choose(true);
			setIsneedZoom(true);
			showPopupWindow();
		}
	};

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Proceeds only when each inherited checkNull call returns false, checked in the order
			// nickname, password, repeat.
			if(!checkNull(et_nickname,"昵称")&&!checkNull(et_pwd,"密码")&& !checkNull(et_pwd_repeat,"密码")){
				String pwd = et_pwd.getText().toString().trim();
				String pwd_repeat = et_pwd_repeat.getText().toString().trim();
				// Both entries are checked after trim against 6 to 16 characters, so a 5-character
				// password shows the length toast before the match test is reached.
				if(pwd.length()<6||pwd.length()>16||pwd_repeat.length()<6||pwd_repeat.length()>16){
					showToast("密码的长度为6到16位，请重新输入");
				}else if(!pwd.equals(pwd_repeat)){
					showToast("两次输入的密码不一致，请重新输入");
				}else{
					String nickName = et_nickname.getText().toString().trim();
					// The secret is the SHA-1 of the mobile number joined to the password with
					// '^', so mobile M and password abc123 hash the string "M^abc123".
					String pwdSHA1 = Tools.SHA1(StaticInfo.mobile+"^"+pwd);

					// Clears the stored "pass" value, then keeps the hash both in StaticInfo and
					// in preferences under "pwdSHA1" before the request is sent.
					SPUtil.saveString(RegisterFinishActivity.this, "pass", "");
					Map<String,Object> map = new HashMap<String, Object>();
					map.put("nickname", nickName);
					map.put("secret", pwdSHA1);
					StaticInfo.pwdSHA1=pwdSHA1;
					SPUtil.saveString(RegisterFinishActivity.this, "pwdSHA1", pwdSHA1);
					// The reply arrives in onResponse under the USERUPDATEINFO key.
					NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, RegisterFinishActivity.this, NetURL.userUpdateinfo(), BaseJB.class, map);
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.login_register_finish;
	}

	@Override
	protected void setupViews() {
		super.setTitle("完善资料");
		// The back and right buttons are hidden, so btn_next is the only way to submit.
		btn_goback.setVisibility(View.GONE);
		btn_right.setText("提交");
		btn_right.setVisibility(View.GONE);
		btn_next.setOnClickListener(finishListener);
		iv_avatars.setOnClickListener(avatarsChangeListener);
	}

	@Override
	protected void initialized() {
		// bitmapUtils must exist before onActivityResult or onResponse use it for display and
		// cache clearing.
		bitmapUtils = new BitmapUtils(this);
	}
	@Override
	public <T> void onResponse(int key, T response) {
		switch (key) {
			case NetURL.USERUPDATEINFO:
				BaseJB jb = (BaseJB)response;
				// Only errcode 0 continues; a positive code shows the server message, and a
				// negative code does nothing.
				if(jb.errcode == 0){

					SPUtil.saveboolean(RegisterFinishActivity.this, "loginstatus", true);
					// Request code 0 ties this launch to the case 0 branch of onActivityResult,
					// which opens LoginActivity and finishes this screen on RESULT_OK.
					startActivityForResult(new Intent(RegisterFinishActivity.this, SelectCommActivity.class)
							.putExtra("action", "register").putExtra("singleCheck",true), 0);
				}else if(jb.errcode>0){
					showToast(jb.errmsg);
				}
				break;
			case NetURL.UPLOADICON:
				// Closes the dialog that was shown just before the upload in onActivityResult.
				loadingDialog.cancel();
				BaseJB jb2 = (BaseJB) response;
				if (jb2.errcode == 0) {
					showToast("上传成功");
					// Evicts both cached icon URLs for this uid so that later displays fetch the
					// new avatar.
					bitmapUtils.clearCache(NetURL.icon("user", StaticInfo.uid));
					bitmapUtils.clearCache(NetURL.icon("user_big", StaticInfo.uid));
				} else if (jb2.errcode > 0) {
					showToast(jb2.errmsg);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch, the crop results included, runs only on RESULT_OK, so a cancelled pick or
		// crop does nothing.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {

				case 0:
					startActivity(new Intent(RegisterFinishActivity.this, LoginActivity.class));
					finish();
					break;
				case FLAG_CHOOSE_FROM_PHOTO: {
					ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");

					// A missing or empty list skips cropping, and only the first path is used.
					if (mImages != null && mImages.size() > 0) {
						File file = new File(mImages.get(0));
						Uri uri = Uri.fromFile(file);
						startPhotoZoomForAlbum(uri);
					}
					break;
				}
				case FLAG_CHOOSE_FROM_CAMERA: {
					String fileName = "Camera_temp.jpg";
					// Reads the capture from Camera_temp.jpg in the image cache directory.
					File file = new File(EnvironmentShare.getImageCacheDir(this), fileName);
					Uri uri = Uri.fromFile(file);
					startPhotoZoomForCamera(uri);
					break;
				}

				case PHOTORESOULT:
					if (resultCode == RESULT_OK) {
						// The crop wrote its output to imageUri, which points at the file field,
						// so the path is read from there rather than from data.
						mTempPhotoFile  = file.getAbsolutePath();
						mTempPhotoFileLocal = mTempPhotoFile;
						// From here mTempPhotoFile holds the processed image path, and that path
						// is the one displayed and uploaded.
						mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1080);
						System.out.println("path:"+mTempPhotoFile);
						// Clearing the cache for this path first makes the ImageView show the new
						// image even when an earlier avatar used the same path.
						bitmapUtils.clearCache(mTempPhotoFile);
						bitmapUtils.display(iv_avatars, mTempPhotoFile, new RoundedBitmapLoadCallBack());
						loadingDialog.show("上传中");
						// The reply is handled in onResponse under UPLOADICON.
						NetUtils.uploadFile(NetURL.UPLOADICON, this, NetURL.uploadicon("user",StaticInfo.uid+""),BaseJB.class, mTempPhotoFile);
					}
					break;
				case CAMERAPHOTORESOULT:
					if (resultCode == RESULT_OK) {
						mTempPhotoFile  = file.getAbsolutePath();
						mTempPhotoFileLocal = mTempPhotoFile;
						mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1080);
						bitmapUtils.clearCache(mTempPhotoFile);
						bitmapUtils.display(iv_avatars, mTempPhotoFile, new RoundedBitmapLoadCallBack());
						loadingDialog.show("上传中");
						NetUtils.uploadFile(NetURL.UPLOADICON, this,NetURL.uploadicon("user",StaticInfo.uid+""),BaseJB.class, mTempPhotoFile);
					}
					break;
			}
		}
	}
	public void startPhotoZoomForCamera(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("scale",true);
		intent.putExtra("return-data", false);
		// The cropped image is written to the fixed imageUri instead of coming back in the result
		// intent, since return-data is false.
		intent.putExtra("output", imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		startActivityForResult(intent, CAMERAPHOTORESOULT);
	}
	/**
	 * Both crop flows write to and read from this single external-storage file, so each new crop
	 * overwrites the previous one.
	 */
	File file = new File(Environment.getExternalStorageDirectory(), "tempimg.jpg");
	Uri imageUri = Uri.fromFile(file);
	public void startPhotoZoomForAlbum(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("scale",true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and resume here pair with page end and pause in onPause.
		MobclickAgent.onPageStart("注册完成页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册完成页面");
		MobclickAgent.onPause(this);
	}
}
