/*
 * Collects new shop photos from the camera or the album into list, shown in a PhotoSelectAdapter
 * grid, then uploads them and adds their ids to the shop. The upload button calls uploadFile for
 * every path. Each FILEUPLOAD response with errcode 0 adds its fid to fidUploaded, and once there
 * is one per photo, updateShopPhotos posts the shop's old fid followed by the new ones. The answer
 * to the shop update closes the dialog and, on errcode 0, finishes with RESULT_OK.
 */
package com.alterex.options.shop.detail;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.options.common.UploadPicActivity;
import com.alterex.util.ImageTools;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.widget.ExpandGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopPhotoUploadActivity extends UploadPicActivity implements IRequest {

	PhotoSelectAdapter adapter;
	@ViewInject(R.id.photos)
	ExpandGridView photos;
	@ViewInject(R.id.btn_right)
	Button btn_right;


	@Override
	protected int getLayoutId() {
		return R.layout.shop_photo_upload;
	}
	
	@Override
	protected void setupViews() {
		bitmapUtils = new BitmapUtils(this);
		setTitle("上传照片");
        btn_right.setText("上传");
        btn_right.setOnClickListener(commitListener);
        
        sid = getIntent().getStringExtra("sid");
        fid = getIntent().getStringExtra("fid");
        
        adapter = new PhotoSelectAdapter(this, list, R.drawable.btn_add_avatars, R.drawable.btn_del_avatars);
        photos.setAdapter(adapter);
        photos.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void initialized() {

	}

	List<Photo> list = new ArrayList<Photo>();
	String sid;
	String fid;
	/**
	 * New fids in the order their responses arrive, which need not match the order of list.
	 */
	List<String> fidUploaded = new ArrayList<String>();
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// getCount()-2 equals list.size(), the add cell; a tap on a photo removes it, and the
			// delete cell at list.size()+1 matches neither branch. With 2 photos, a tap on 2 calls
			// showPopupWindow, 0 or 1 removes that photo, and 3 does nothing.
			if(position == adapter.getCount()-2)
				showPopupWindow();
			else if(position < list.size()) {
				list.remove(position);
				adapter.notifyDataSetChanged();
			}
		}
	};


	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// With no photo nothing would be sent, and nothing would close the dialog.
			if(list.isEmpty()) {
				showToast("请选择照片");
				return;
			}
			// The dialog is cancelled when the 10202 shop update answers, or when an upload is refused.
			loadingDialog.show("上传中");
			// fids of an earlier attempt are not sent again
			fidUploaded.clear();
			for (Photo p : list) {
				uploadFile(p.path);
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		case FLAG_CHOOSE_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				Photo p = new Photo();
				// The processed file's path replaces mTempPhotoFile and is the path that gets
				// uploaded.
				mTempPhotoFile = ImageTools.imgProcess(mTempPhotoFile, 300, 1000.f);
				p.path = mTempPhotoFile;
				list.add(p);
				adapter.notifyDataSetChanged();
			}
			break;
		
		case FLAG_CHOOSE_FROM_PHOTO:
			if (resultCode == RESULT_OK) {
				// The album result delivers several chosen paths under "extra_images". The camera
				// result delivers one in mTempPhotoFile.
				ArrayList<String> mImages = data
						.getStringArrayListExtra("extra_images");

				// Each album path is processed like the camera photo before it is added; the grid
				// refreshes once, after the loop.
				for (String imagepath : mImages) {
					Photo pp = new Photo();
					imagepath = ImageTools.imgProcess(imagepath, 300, 1000.f);
					pp.path = imagepath;
					list.add(pp);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		
		}
	}

	
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FILEUPLOAD:
			BaseJB result = (BaseJB) t;
			if (result.errcode == 0) {
				fidUploaded.add(result.fid);
				// The shop update starts only when every photo has a fid: with 3 photos, the third
				// successful response triggers it.
				if(fidUploaded.size() == list.size())
					updateShopPhotos(fidUploaded);
			}
			else if (result.errcode > 0) {
				// One refused upload closes the dialog; fids already received stay until the next
				// attempt clears them.
				loadingDialog.cancel();
				showToast(result.errmsg);
			}
			break;
			
		case NetURL.SHOPUPDATEINFO:
			loadingDialog.cancel();
			BaseJB jb = (BaseJB) t;
			if (jb.errcode == 0) {
				setResult(RESULT_OK);
				showToast("上传成功");
				finish();
			}
			else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		}
	}
	

	private void updateShopPhotos(List<String> fidUploaded) {

		String fids = "";
		for	(String s : fidUploaded) {
			if(fids.length()>0)
				fids += ",";
			fids += s;
		}
		if(fid != null && fid.length() > 0) {
			// Existing ids come first: with fid "a,b" and uploads "c" and "d", fids becomes
			// "a,b,c,d".
			fids = fid + "," + fids;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", sid);
		map.put("fid", fids);
		NetUtils.jsonObjectRequestPost(
				10202, this,
				NetURL.shopUpdateInfo(sid),
				BaseJB.class, map);
	}

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( "店铺相册上传页面" );
        MobclickAgent.onResume( this );
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "店铺相册上传页面" );
        MobclickAgent.onPause(this);
    }
}
