/*
 * Lets a subclass screen get a picture from the camera or the album picker and send an image file
 * to the server. showPopupWindow opens SelectPictureActivity under request 99. The "clicked" extra
 * it returns starts either a camera capture or ImageChooseActivity, each launched for result with
 * a FLAG_ constant. The flags and limit set through the setters before that call decide which
 * camera method runs and how many images the picker allows. getPhotoPath turns a returned Intent
 * into a file path, and uploadFile posts a path with this activity as the response callback.
 */
package com.alterex.options.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.imagechoose.ImageChooseActivity;
import com.alterex.util.EnvironmentShare;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.PopupWindowSelectPic;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.net.URLDecoder;

public abstract class UploadPicActivity extends ParentActivity implements IRequest{
	protected static final int FLAG_CHOOSE_FROM_PHOTO = 1;
	protected static final int FLAG_CHOOSE_FROM_CAMERA = 2;

	protected BitmapUtils bitmapUtils;
	protected PopupWindowSelectPic popupWindow;
	/**
	 * Absolute path handed to the camera as EXTRA_OUTPUT, set just before each capture is
	 * launched, since the camera writes the full image to that file rather than returning it.
	 */
	protected String mTempPhotoFile = null;
	
	private boolean is_single_choose = false;       //是否单图上传，默认都是多图
	private boolean isneedZoom=false;    //true表示需要剪裁，false表示不需要剪裁
	
	/**
	 * Upper bound passed to the album picker as "extra_photo_num".
	 */
	private int canselectednum = 9;     //默认最多可选择9张图

	public boolean isIsneedZoom() {
		return isneedZoom;
	}
	public void setIsneedZoom(boolean isneedZoom) {
		this.isneedZoom = isneedZoom;
	}
	public boolean isIs_single_choose() {
		return is_single_choose;
	}

	public void setIs_single_choose(boolean is_single_choose) {
		this.is_single_choose = is_single_choose;
	}
	
	public int getCanselectednum() {
		return canselectednum;
	}
	public void setCanselectednum(int canselectednum) {
		this.canselectednum = canselectednum;
	}
	/**
	 * Dismisses the popup first, then maps the take-photo and pick-photo buttons to the same
	 * actions as request 99 in onActivityResult.
	 */
	private View.OnClickListener selectPicListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				if(isneedZoom)
					getFromCameraForHeadImg();
				else getFromCamera();
				break;
			case R.id.btn_pick_photo:
				getAlbumPhoto();
				break;
			default:
				break;
			}
		}
	};
	protected void showPopupWindow(){
		startActivityForResult(new Intent(getApplicationContext(), SelectPictureActivity.class),99);
	}
	
	 /**
	  * Only request 99 is acted on here. Key 1 starts a capture, through the fixed-name method
	  * when isneedZoom is true, and key 2 opens the album picker. Any other key, a cancelled
	  * result or another request code does nothing.
	  */
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode==RESULT_OK)
			 switch (requestCode) {
			case 99:
				int key=data.getExtras().getInt("clicked");
				if(key==1)    //点击拍照按钮
					if(isneedZoom)
						getFromCameraForHeadImg();
					else getFromCamera();
				else
					if(key==2)   //点击选择图片按钮
						getAlbumPhoto();
				break;

			default:
				break;
			}
	}

	/**
	 * 拍照获取图片
	 */
	private void getFromCamera() {
		// Naming the file with the current date string gives each capture its own file in the
		// image cache directory.
		String fileName="Camera_"+EnvironmentShare.getStringDate()+".jpg";
		File imageFile=new File(EnvironmentShare.getImageCacheDir(this),fileName);
		mTempPhotoFile = imageFile.getAbsolutePath();
		Uri uri=Uri.fromFile(imageFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, FLAG_CHOOSE_FROM_CAMERA);

	}
	/**
	 * 拍照获取头像图片
	 */
	private void getFromCameraForHeadImg() {
		// Unlike getFromCamera, the name is fixed, so each capture replaces the previous
		// Camera_temp.jpg.
		String fileName="Camera_temp.jpg";
    	File imageFile=new File(EnvironmentShare.getImageCacheDir(this),fileName);
    	
    	mTempPhotoFile=imageFile.getAbsolutePath();
        Uri uri=Uri.fromFile(imageFile);
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
	    startActivityForResult(intent, FLAG_CHOOSE_FROM_CAMERA);
	}
	
	/**
	 * 相册获取照片
	 */
	private void getAlbumPhoto() {
		// Single-choose mode overwrites canselectednum with 1, so the limit stays 1 for later
		// picks even if the mode is switched off again.
		if(is_single_choose)
			setCanselectednum(1);
        Intent intent=new Intent(this, ImageChooseActivity.class);
        intent.putExtra("extra_photo_num", canselectednum);
        startActivityForResult(intent, FLAG_CHOOSE_FROM_PHOTO);
	}
	
	/**
	 * 获取图片的途径
	 */
	protected String getPhotoPath(Intent data){
		String path = data.getDataString();
		   if (path.startsWith("file://")) {
		    // from File Manager
		    path = URLDecoder.decode(path.substring(7, path.length()));
		   } 
		   else if (path.startsWith("content:")) {
			// A content URI with an empty authority is returned unchanged. A null or empty cursor, or
			// one without the data column, shows a toast and returns "".
			Uri uri = data.getData();
		    // from Gallery
		    String authority = uri.getAuthority();
		    if (!TextUtils.isEmpty(authority)) {
		     Cursor c = getContentResolver().query(uri, 
		       new String[] { MediaStore.Images.Media.DATA },
		       null, null, null);
		     if (c == null || !c.moveToFirst() || c.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
		    	 Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
		      path = "";
		     } else {
		      path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		     }
		     if (c != null) {
		      c.close();
		     }
		    }
		   }
		   return path;
	}
	
	/**
	 * 文件上传
	 * @param filePath
	 */
	protected void uploadFile(String filePath){
		// The FILEUPLOAD key tags the response so this activity's onResponse can tell it apart,
		// and the reply body is parsed as BaseJB.
		NetUtils.uploadFile(NetURL.FILEUPLOAD, this ,NetURL.fileUpload() , BaseJB.class ,filePath);
	}
}
