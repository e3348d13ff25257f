/*
 * Collects a text feedback with up to three photos and posts it to the server. A grid shows the
 * photos followed by an add cell and a delete cell. With photos attached, submit uploads each one;
 * every successful upload response adds its fid, and when the count matches the photo count,
 * sendSuggestions posts the text with the comma-joined fids. With no photos, the text is posted at
 * once with an empty fid. onResponse tells the two request kinds apart by key, and
 * onActivityResult refills the photo list from the gallery, the camera or the delete screen.
 */
package com.alterex.options.mine.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.detail.Photo;
import com.alterex.options.shop.detail.PhotoSelectAdapter;
import com.alterex.options.shop.detail.ShopPhotoDelActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.ImageTools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 意见与建议
 * 
 */
public class SuggestionActivity extends UploadPicActivity{

	@ViewInject(R.id.et_content)
	EditText et_content;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.photos)
	ExpandGridView photos;
	/**
	 * Photos in grid order. The adapter reads this same list, so every change is followed by
	 * notifyDataSetChanged.
	 */
	List<Photo> list = new ArrayList<Photo>();
	Context context;
	/**
	 * Fids returned by uploads in the current submit attempt. Sending happens when its size
	 * reaches list.size().
	 */
	List<String> fidUploaded = new ArrayList<String>();
	 
	
	OnClickListener commitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// When checkNull returns true, nothing is sent and no loading dialog is shown.
			if(checkNull(et_content,"反馈内容")){
			}else{
				
				loadingDialog.show("上传中");
				if(list.size()>0){
					// fids of an earlier attempt are not sent again
					fidUploaded.clear();
					//开始上传
					for(Photo p:list){
						uploadFile(p.path);
					}
					
				}else{
				
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("object", "app");
					map.put("type", "反馈");
					map.put("id", 0);
					map.put("content", et_content.getText().toString().trim());
					// An empty fid is sent here. sendSuggestions, by contrast, omits the key when
					// given a null list.
					map.put("fid",	"");
					//发送请求
					NetUtils.jsonObjectRequestPost(NetURL.APPSUGGESTION, SuggestionActivity.this,NetURL.appSuggestion(), BaseJB.class, map);	
				
				}
				
			
			}
		}
	};
	
	PhotoSelectAdapter adapter;
	@Override
	protected int getLayoutId() {
		return R.layout.mine_suggestion;
	}

	@Override
	protected void setupViews() {
		context = this;
		super.setTitle("意见与建议");
		btn_right.setText("提交");
		btn_right.setOnClickListener(commitListener);
		// itemClickListener treats the adapter's last two cells as the add and delete buttons, and
		// every cell before them as a photo.
		adapter = new PhotoSelectAdapter(this,  list,R.drawable.btn_add_avatars,R.drawable.btn_del_avatars);
		photos.setAdapter(adapter);
		photos.setOnItemClickListener(itemClickListener);	
	}

	@Override
	protected void initialized() {
		
	}


	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: with 2 photos the count is 4. Position 2 adds, position 3 deletes, and
			// positions 0 and 1 open the viewer.
			if (position == adapter.getCount() - 2) {
					
				
				if(list.size()>=3){
					showToast("最多上传3张图片");
				}else{
					// Limits the picker to the remaining slots; with 1 photo, 2 more may be
					// chosen.
					setCanselectednum(3 - list.size());
					showPopupWindow();
				}
				
			} else if (position == adapter.getCount() - 1) {
				// 前往删除相册
				StringBuffer urls = new StringBuffer();

				for (Photo p : list) {
					urls.append(p.path + ",");
				}
				
				// Paths are joined with commas and the trailing comma is cut. Request code 5
				// brings the result back to onActivityResult.
				startActivityForResult(
						new Intent(SuggestionActivity.this, ShopPhotoDelActivity.class).putExtra("url",
								urls.substring(0, urls.length() - 1)), 5);
			} else {
				List<String> urls = new ArrayList<String>();
				
				for (Photo p : list) {
					urls.add(p.path);
				}
				// The position indexes the path array directly because photo cells come first in
				// the grid.
				imageBrower(position, urls.toArray(new String[0]));
			}
		}
	};
	
	// 打开图片查看器
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(SuggestionActivity.this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FILEUPLOAD:
			BaseJB jb = (BaseJB)t;
			if(jb.errcode == 0){
				//记录上传过的fid
				fidUploaded.add(jb.fid);
				// A failed upload adds no fid, so the count never matches and nothing is sent.
				if(fidUploaded.size() == list.size()){
					sendSuggestions(fidUploaded);
				}
			}else if (jb.errcode > 0){
				// The suggestion is not sent without this photo, so the screen is given back.
				loadingDialog.cancel();
				showToast(jb.errmsg);
			}
			break;
		case NetURL.APPSUGGESTION:
			// The loading dialog shown on submit is closed when the 10703 response arrives, or when
			// a photo upload is refused.
			loadingDialog.cancel();
			BaseJB b = (BaseJB)t;
			// Success closes the screen. A positive errcode shows the message and keeps the user's
			// input for another try.
			if(b.errcode == 0){
				showToast("提交成功，感谢你的反馈！");
				finish();
			}else if (b.errcode > 0){
				showToast(b.errmsg);
			}
	
			break;

		default:
			break;
		}
	}
	
	/**
	 * 提交
	 */
	protected void sendSuggestions(List<String> fidUploaded2) {

		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("object", "app");
		map.put("type", "反馈");
		map.put("id", 0);
		map.put("content", et_content.getText().toString().trim());
		// Example: ["a","b"] becomes "a,b". A null list leaves fid out of the request entirely.
		if(fidUploaded2!=null){
			String fids = "";
			for (String s : fidUploaded2) {
				if(fids.length()>0){
					fids = fids +",";
				}
				fids = fids + s;
			}
			map.put("fid",	fids);
		}
		
	
		//发送请求
		NetUtils.jsonObjectRequestPost(NetURL.APPSUGGESTION, this,NetURL.appSuggestion(), BaseJB.class, map);	
		
	}
	
	

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 打开手机图库
			case FLAG_CHOOSE_FROM_PHOTO:
				ArrayList<String> mImages;
				mImages = data.getStringArrayListExtra("extra_images");
				for (String imagepath : mImages) {
					Photo p = new Photo();
					// The path returned by imgProcess, not the original gallery path, is kept and
					// later uploaded.
					p.path = ImageTools.imgProcess(imagepath, 300, 1000.f);
					list.add(p);
				}
				adapter.notifyDataSetChanged();
				
				
				
				break;
			// 打开手机拍照
			case FLAG_CHOOSE_FROM_CAMERA: 
				Photo p = new Photo();
				// The temp file path is replaced by the processed one before it is added.
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1000.f);
				p.path = mTempPhotoFile;
				list.add(p);
				adapter.notifyDataSetChanged();
				break;
			case 5:
				// 获取图片删除界面删除的图片后跳转回来的图片url
				if (resultCode == Activity.RESULT_OK) {
					// The delete screen returns the remaining paths comma-joined. The list is
					// rebuilt from them, and an empty result leaves no photos.
					list.clear();
					if (!CheckUtil.isEmpty(data.getExtras().getString("photo"))) {
						String[] urlpaths = data.getExtras().getString("photo").split(",");
						for (String path:urlpaths) {
							Photo photo = new Photo();
							photo.path = path;
							list.add(photo);
						}
					}
					
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause to record the time spent on this screen.
		MobclickAgent.onPageStart("意见与建议页面"); 
		MobclickAgent.onResume(this);          
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("意见与建议页面"); 
		MobclickAgent.onPause(this);
	}
	
}
