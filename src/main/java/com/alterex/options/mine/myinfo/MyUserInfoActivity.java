/*
 * Shows the signed-in user's profile and lets the user edit it: user name, sex, nickname, hobby,
 * job, signature, communities, avatar and a QR code. Every onStart redraws the views from the
 * shared StaticInfo.userInfo. A text edit opens InputTextActivity for a result, comes back through
 * onActivityResult as a one-entry map posted by updateUserInfo, and a successful post triggers
 * getUserInfo, whose reply replaces StaticInfo.userInfo and redraws. An avatar change goes from
 * the inherited picker popup to the system crop activity, which writes to a fixed temp file that
 * is then processed, shown and uploaded. All network replies arrive in onResponse, keyed by NetURL
 * constants.
 */
package com.alterex.options.mine.myinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.google.zxing.WriterException;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.EnvironmentShare;
import com.alterex.util.ImageTools;
import com.alterex.util.QRCodeUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyUserInfoActivity extends UploadPicActivity implements IRequest {

	/**
	 * Set to this in setupViews and used by the listeners as the Context and as the IRequest that
	 * receives replies, so it is null until setupViews has run.
	 */
	MyUserInfoActivity instance;
	@ViewInject(R.id.btn_right)Button btn_right;
	@ViewInject(R.id.rl_avatars_change)RelativeLayout rl_avatars_change;
	@ViewInject(R.id.iv_avatars)ImageView iv_avatars;
	@ViewInject(R.id.ll_QRcode)RelativeLayout ll_QRcode;
	@ViewInject(R.id.ll_job)LinearLayout ll_job;
	@ViewInject(R.id.ll_hobby)LinearLayout ll_hobby;
	@ViewInject(R.id.ll_nickname)LinearLayout ll_nickname;
	@ViewInject(R.id.ll_signature)LinearLayout ll_signature;
	@ViewInject(R.id.ll_comm1)LinearLayout ll_comm1;
	@ViewInject(R.id.ll_sex)LinearLayout ll_sex;
	@ViewInject(R.id.ll_uname)LinearLayout ll_uname;
	@ViewInject(R.id.tv_job)TextView tv_job;
	@ViewInject(R.id.tv_hobby)TextView tv_hobby;
	@ViewInject(R.id.tv_nickname)TextView tv_nickname;
	@ViewInject(R.id.tv_signature)TextView tv_signature;
	@ViewInject(R.id.tv_comm1)TextView tv_comm1;
	@ViewInject(R.id.tv_comm1_name)TextView tv_comm1_name;
	@ViewInject(R.id.tv_sex)TextView tv_sex;
	@ViewInject(R.id.tv_uname)TextView tv_uname;
	/**
	 * Request codes for InputTextActivity; each selects one profile key in onActivityResult, so
	 * they must stay distinct from 10, 11, 257 and the FLAG_CHOOSE_ codes handled in the same
	 * switch.
	 */
	static final int INPUT_JOB = 3;
	static final int INPUT_HOBBY = 4;
	static final int INPUT_NICKNAME= 5;
	static final int INPUT_SIGNNATURE= 6;
	static final int INPUT_UNAME= 7;
	/**
	 * Path of the cropped file before it is processed; once set, initUserInfo shows this local
	 * file instead of the server icon.
	 */
	protected String mTempPhotoFileLocal = null;
	TextView currentComm,currentComm_name; 
	/**
	 * Request codes for the crop activity, started from an album pick or a camera shot;
	 * onActivityResult handles both results the same way.
	 */
	public static final int PHOTORESOULT = 10;// 结果  
	public static final int CAMERAPHOTORESOULT = 11;
	public static final String IMAGE_UNSPECIFIED = "image/*";  
	
	@Override
	protected int getLayoutId() {
		return R.layout.mine_userinfo;
	}
	
	@Override
	protected void setupViews() {
		instance = this;
		super.setTitle("个人信息");
		// When the uid is empty it is read from the "uid" preference, defaulting to "0", so that
		// every URL built from the uid later has a value.
		if(CheckUtil.isEmpty(StaticInfo.uid)){ 
			StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
		}
        // Must exist before initUserInfo, run from onStart, displays the avatar.
        bitmapUtils = new BitmapUtils(instance);
		
        btn_right.setVisibility(View.GONE);
		rl_avatars_change.setOnClickListener(avatarsChangeListener);
		ll_QRcode.setOnClickListener(QRcodeListener);
		ll_comm1.setOnClickListener(selectCommLintener);
		ll_job.setOnClickListener(updateInfoLintener);
		ll_hobby.setOnClickListener(updateInfoLintener);
		ll_nickname.setOnClickListener(updateInfoLintener);
		ll_signature.setOnClickListener(updateInfoLintener);
		ll_sex.setOnClickListener(sexSelectListener);
	}
	
	@Override
	protected void initialized() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Redraws from the cached profile each time the screen becomes visible, including on
		// return from the edit and community screens; it does not fetch.
		initUserInfo();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled pick, crop or edit, changes
		// nothing, so the resultCode checks inside the cases are always true.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case CAMERAPHOTORESOULT:
			if(resultCode == Activity.RESULT_OK) {
				// The crop wrote its output to file through EXTRA_OUTPUT; the raw path is kept for
				// local display, and the path returned by imgProcess is the one shown and
				// uploaded.
				mTempPhotoFile = file.getAbsolutePath();
				mTempPhotoFileLocal = mTempPhotoFile;
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile,300,1080);
				bitmapUtils.display(iv_avatars, mTempPhotoFile, new RoundedBitmapLoadCallBack());
				
				loadingDialog.show("上传中");
				NetUtils.uploadFile(NetURL.UPLOADICON, instance, NetURL.uploadicon("user",StaticInfo.uid+""),
					BaseJB.class, mTempPhotoFile);
			}
			break;
		case PHOTORESOULT:
			if(resultCode == Activity.RESULT_OK) {
				// Same steps as the camera case, plus a console print of the processed path.
				mTempPhotoFile = file.getAbsolutePath();
				mTempPhotoFileLocal = mTempPhotoFile;
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile,300,1080);
				System.out.println("path:"+mTempPhotoFile);
				
				bitmapUtils.display(iv_avatars, mTempPhotoFile, new RoundedBitmapLoadCallBack());
				loadingDialog.show("上传中");
				NetUtils.uploadFile(NetURL.UPLOADICON, instance, NetURL.uploadicon("user",StaticInfo.uid+""),
					BaseJB.class, mTempPhotoFile);
			}
			break;
		case INPUT_JOB:
			// The edited text comes back in the "content" extra; a one-entry map means only this
			// field is posted.
			Map<String, Object> map_job = new HashMap<String, Object>();
			map_job.put("job", data.getStringExtra("content"));
			updateUserInfo(map_job);
			break;
		case INPUT_HOBBY:
			Map<String, Object> map_hobby = new HashMap<String, Object>();
			map_hobby.put("hobby", data.getStringExtra("content"));
			updateUserInfo(map_hobby);
			break;
		case INPUT_NICKNAME:
			Map<String, Object> map_nickname = new HashMap<String, Object>();
			map_nickname.put("nickname", data.getStringExtra("content"));
			updateUserInfo(map_nickname);
			break;
		case INPUT_SIGNNATURE:
			Map<String, Object> map_signature = new HashMap<String, Object>();
			map_signature.put("signature", data.getStringExtra("content"));
			updateUserInfo(map_signature);
			break;
		case INPUT_UNAME:
			Map<String, Object> map_uname = new HashMap<String, Object>();
			map_uname.put("uname", data.getStringExtra("content"));
			updateUserInfo(map_uname);
			break;
		case FLAG_CHOOSE_FROM_PHOTO:  //相册
			// The picker returns a list of paths under "extra_images"; only the first is cropped,
			// and a null or empty list does nothing.
			ArrayList<String> mImages = data.getStringArrayListExtra("extra_images");
		    if (mImages != null && mImages.size() > 0) {
		    	File imageFile = new File(mImages.get(0));
		    	Uri albumUri = Uri.fromFile(imageFile);
		    	startPhotoZoomForAlbum(albumUri);
		    }
			break;
		case FLAG_CHOOSE_FROM_CAMERA:   //相机
			// Relies on the camera photo having been written to the fixed file Camera_temp.jpg in
			// the image cache directory.
			String fileName = "Camera_temp.jpg";
			File cameraFile = new File(EnvironmentShare.getImageCacheDir(this), fileName);
			Uri cameraUri = Uri.fromFile(cameraFile);
			startPhotoZoomForCamera(cameraUri);
			break;
		case 257:  //刷新
			// Request code 257 refetches the profile from the server.
			getUserInfo();
			break;
		default:
			break;
		}
	}

	
	private OnClickListener avatarsChangeListener = new OnClickListener() {
		public void onClick(View v) {
			// Single choice and zoom are set before the popup, so one image is picked and then
			// passed to cropping.
			setIs_single_choose(true); 
			setIsneedZoom(true);
			showPopupWindow();
		}
	};
	private OnClickListener saveListener = new OnClickListener() {
		public void onClick(View v) {
			loadingDialog.show("上传中");
			// Uploads whatever path mTempPhotoFile holds at the time of the click.
			NetUtils.uploadFile(NetURL.UPLOADICON, instance, NetURL.uploadicon("user",StaticInfo.uid+""),
				BaseJB.class, mTempPhotoFile);
		}
	};
	/**
	 * Fixed crop output on external storage, shared by both crop paths; each new crop overwrites
	 * it.
	 */
	File file = new File(Environment.getExternalStorageDirectory(),  
			"tempimg.jpg");
	Uri imageUri = Uri.fromFile(file);
	/**
	 * Asks the system crop activity for a square 480 by 480 JPEG written to imageUri rather than
	 * returned in the intent, since return-data is false; the result comes back under
	 * CAMERAPHOTORESOULT. The album version differs only in its request code.
	 */
	public void startPhotoZoomForCamera(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1); // 裁剪框比例  
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);// 去黑边
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片格式  
		intent.putExtra("noFaceDetection", true);// 头像识别
		startActivityForResult(intent, CAMERAPHOTORESOULT);

	}
	public void startPhotoZoomForAlbum(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1); // 裁剪框比例  
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);// 去黑边
		intent.putExtra("return-data", false);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片格式  
		intent.putExtra("noFaceDetection", true);// 头像识别

		startActivityForResult(intent, PHOTORESOULT);

	}


	/** 
	 * 用系统裁剪把图片裁剪到 /sdcard/cropped.jpg
	 */
	public void test(Uri imageUri)
	{
	    Uri uri = Uri.fromFile(new File("/sdcard/cropped.jpg"));
	 
	    startSystemCropImage(imageUri, uri);
	}
	
	/**
	 * Crops src into dst at 680 by 680; request code 1111 matches no case in onActivityResult, so
	 * its result falls to default and is ignored.
	 */
	public void startSystemCropImage(Uri src, Uri dst)
	{
	    Intent intent = new Intent("com.android.camera.action.CROP");
	 
	    intent.putExtra("crop", "true");
	 
	    intent.setDataAndType(src, "image/*");
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
	 
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 680);
	    intent.putExtra("outputY", 680);
	 
	    intent.putExtra("return-data", false);
	 
	    startActivityForResult(intent, 1111);
	}
	/**
	 * Joins two values with a comma only when both are non-empty: ("A","B") gives "A,B", ("","B")
	 * gives "B", ("A","") gives "A"; a null comm1 throws NullPointerException.
	 */
	protected String addComm(String comm,String comm1) {
		if(comm1.length() >0){
			if(comm.length()>0){
				comm = comm +",";
			}
			comm = comm + comm1;
		}
		return comm;
	}

	@Override
	public <T> void onResponse(int key, T result) {
		switch (key) {
		case NetURL.UPLOADICON:
			loadingDialog.cancel();
			BaseJB baseResult = (BaseJB) result;
			// errcode 0 means success; a positive code shows the server message, and a negative
			// code is silent.
			if (baseResult.errcode == 0) {
				showToast("上传成功");
				btn_right.setVisibility(View.GONE);
				// Both cached icon URLs are cleared so that the next display of either size
				// fetches the new avatar.
				bitmapUtils.clearCache(NetURL.icon("user",StaticInfo.uid));
				bitmapUtils.clearCache(NetURL.icon("user_big",StaticInfo.uid));
				MineHomeFragment.dataChanged = true;
			} else {
				if (baseResult.errcode > 0) {
					showToast(baseResult.errmsg);
				}
			}
			break;
		case NetURL.USERINFO:
			UserInfoJB userInfoResult = (UserInfoJB) result;
			if (userInfoResult.errcode == 0) {
				// Replaces the shared profile, then redraws from it.
				StaticInfo.userInfo = userInfoResult.userinfo;
				initUserInfo();
				MineHomeFragment.dataChanged = true;
			} else {
				if (userInfoResult.errcode > 0) {
					showToast(userInfoResult.errmsg);
				}
			}
			break;
		case NetURL.USERUPDATEINFO:
			BaseJB jb = (BaseJB) result;
			if (jb.errcode == 0) {
				// Marks the result OK for the caller; the views change only after the USERINFO
				// reply redraws them.
				setResult(RESULT_OK);
				getUserInfo();
			} else {
				if (jb.errcode > 0) {
					showToast(jb.errmsg);
				}
			}
			break;
		}
	}
	
	private void initUserInfo() {
		if(StaticInfo.userInfo != null){ 
			// The user name is editable only when it starts with "zjuid", for example "zjuid123"
			// but not "abc"; the length check keeps substring from throwing on names shorter than
			// 5. The listener is cleared otherwise because this method reruns on every onStart.
			if(StaticInfo.userInfo.uname.length()>=5 && "zjuid".equals(StaticInfo.userInfo.uname.substring(0, 5))){
				ll_uname.setOnClickListener(updateInfoLintener);
			}else{
				ll_uname.setOnClickListener(null);
			}
			tv_uname.setText(StaticInfo.userInfo.uname);
			tv_sex.setText(StaticInfo.userInfo.sex);
			tv_nickname.setText(StaticInfo.userInfo.nickname);
			tv_hobby.setText(StaticInfo.userInfo.hobby); 
			tv_job.setText(StaticInfo.userInfo.job);
			// tv_comm1 is always blanked, and the name row is rebuilt from addresslist with ", "
			// between names, so [A, B] gives "A, B"; a null or empty list leaves it blank.
			tv_comm1.setText("");  
			tv_comm1_name.setText("");
			tv_signature.setText(StaticInfo.userInfo.signature);
			String communityName = "";
			if(StaticInfo.userInfo.addresslist != null && StaticInfo.userInfo.addresslist.size() >0){
		       	for(Community comm :StaticInfo.userInfo.addresslist){
		    		if (communityName.isEmpty())  
		    			communityName = comm.cname;
		            else
		            	communityName = communityName + ", " + comm.cname; 
		    	}
		        tv_comm1_name.setText(communityName);
			}
			if(mTempPhotoFileLocal != null){
				// The field is reassigned to the processed path, so each later redraw processes
				// the output of the previous one.
				mTempPhotoFileLocal = ImageTools.imgProcessSquare(mTempPhotoFileLocal,132);
				bitmapUtils.display(iv_avatars, mTempPhotoFileLocal,new RoundedBitmapLoadCallBack());
			}else{
				bitmapUtils.display(iv_avatars, NetURL.icon("user",StaticInfo.uid+""), new RoundedBitmapLoadCallBack());
			}
			// A tap opens the large server avatar in ImagePagerActivity at index 0.
			iv_avatars.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					imageBrower(0, new String[]{ NetURL.icon("user_big", StaticInfo.uid+"")});
				}
			});
		}
	}
	
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(MyUserInfoActivity.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }
	private void getUserInfo() {
		// GET for the current uid; the reply is handled in onResponse under USERINFO.
		NetUtils.stringRequestGet(NetURL.USERINFO, instance,
				NetURL.userInfo(StaticInfo.uid + ""), UserInfoJB.class);
	}
	
	private void  updateUserInfo(Map<String, Object> map){
		// POSTs only the keys put in the map; the reply is handled under USERUPDATEINFO.
		NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(), BaseJB.class, map);
	}
	
	private OnClickListener QRcodeListener = new OnClickListener() {
		public void onClick(View v) {
			// The code comes from the user info, so nothing opens before it has loaded.
			if (StaticInfo.userInfo == null) {
				return;
			}
			// The dialog is shown before setContentView because AlertDialog installs its own
			// content when first shown and would replace a view set earlier. The code is drawn
			// from qrdata; on WriterException the image stays empty.
			AlertDialog actionDialog = new AlertDialog.Builder(instance).create();
			View view = LayoutInflater.from(MyUserInfoActivity.this.instance).inflate(R.layout.dialog_qrcode, null);
			final ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode); 
			final Button btn_save = (Button) view.findViewById(R.id.btn_save); 
			btn_save.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Saves the code under the name "myCode" and shows the returned path in a
					// toast.
					showToast("图片已保存到"+QRCodeUtil.saveCodePic("myCode"));
				}
			});
			actionDialog.show();
			actionDialog.setContentView(view);
	    	
	    	Bitmap QRBitmap;
			try {
				QRBitmap = QRCodeUtil.CreateCode(MyUserInfoActivity.this.instance, StaticInfo.userInfo.qrdata);
				qrcode.setImageBitmap(QRBitmap); 
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	};
	private OnClickListener selectCommLintener = new OnClickListener() {
		public void onClick(View v) {
			// Records which row was tapped, then opens MycommunityActivity without a result; on
			// return onStart redraws from StaticInfo.userInfo with no refetch here.
			switch (v.getId()) {
			case R.id.ll_comm1:
				currentComm = tv_comm1;
				currentComm_name = tv_comm1_name;
				break;
			}
			
			startActivity(new Intent(MyUserInfoActivity.this, MycommunityActivity.class));
		}
	};
	private OnClickListener updateInfoLintener = new OnClickListener() {
		public void onClick(View v) {
			// Each row opens InputTextActivity with a title and its current text prefilled; the
			// request code decides which field onActivityResult posts.
			switch (v.getId()) {
			case R.id.ll_job:
				startActivityForResult(new Intent(instance,InputTextActivity.class).putExtra("title", "更改职业").putExtra("content", tv_job.getText().toString()),INPUT_JOB); 
				break;
			case R.id.ll_hobby:
				startActivityForResult(new Intent(instance,InputTextActivity.class).putExtra("title", "更改爱好").putExtra("content", tv_hobby.getText().toString()),INPUT_HOBBY); 
				break;
			case R.id.ll_nickname:
				startActivityForResult(new Intent(instance,InputTextActivity.class).putExtra("title", "更改昵称").putExtra("content", tv_nickname.getText().toString()),INPUT_NICKNAME); 
				break;
			case R.id.ll_signature:
				startActivityForResult(new Intent(instance,InputTextActivity.class).putExtra("title", "个性签名").putExtra("content", tv_signature.getText().toString()),INPUT_SIGNNATURE); 
				break;
			case R.id.ll_uname:
				startActivityForResult(new Intent(instance,InputTextActivity.class).putExtra("title", "更改邻客号").putExtra("content", tv_uname.getText().toString()),INPUT_UNAME); 
				break;
			}
		}
	};
	private OnClickListener sexSelectListener = new OnClickListener() {
		public void onClick(View v) {
			// Each button posts a one-entry "sex" map and dismisses the inherited actionDialog;
			// the display updates after the refetch that follows a successful post.
			showMyDialog("更改性别");
			showMyDialogBtn1("男").setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sex", "男");
					updateUserInfo(map);
					actionDialog.dismiss();
				}
			});
			showMyDialogBtn2("女").setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sex", "女");
					updateUserInfo(map);
					actionDialog.dismiss();
				}
			});
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause under the same page name.
		MobclickAgent.onPageStart("我的个人信息页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的个人信息页面");
		MobclickAgent.onPause(this);
	}
	
}
