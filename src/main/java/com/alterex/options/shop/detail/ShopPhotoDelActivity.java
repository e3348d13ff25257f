/*
 * Lets the user tick photos to delete from a list built from the fid extra (server ids) and the
 * url extra (local paths), both comma-separated. Pressing the right button joins the photos that
 * remain into one comma-separated string. Without a sid it returns that string at once in the
 * "photo" extra. With a sid it first posts the string as the shop's new fid, and returns it only
 * after the server answers errcode 0.
 */
package com.alterex.options.shop.detail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopPhotoDelActivity extends ParentActivity implements IRequest {
	ShopPhotoDelAdapter adapter;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.listview)
	ListView listview;

	String fid;
	String sid;
	String url;
	List<Photo> list = new ArrayList<Photo>();
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_photo_del;
	}
	
	@Override
	protected void setupViews() {
		super.setTitle("删除照片");
        btn_right.setText("删除");
        btn_right.setOnClickListener(delListener);
	}

	Intent intent;
	@Override
	protected void initialized() {
		
		fid = getIntent().getStringExtra("fid");
		sid = getIntent().getStringExtra("sid");
		url = getIntent().getStringExtra("url");
		
		if(fid != null && !CheckUtil.isEmpty(fid)) {
			String[] fids = fid.split(",");
			for (String s : fids) {
				list.add(new Photo(s));
			}
		}
		// Path photos are added after id photos, so the list and the string sent back keep ids
		// first.
		if(url != null &&  !CheckUtil.isEmpty(url)) {
			String[] urls = url.split(",");
			for (String s : urls) {
				Photo p = new Photo();
				p.path = s;
				list.add(p);
			}
		}
		
		adapter = new ShopPhotoDelAdapter(this,list,false);
		listview.setAdapter(adapter);
		
	}
	
	private View.OnClickListener delListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(adapter.selectList.size()==0) {
				showToast("请选择照片");
			} else {
				// selectList holds the same Photo objects as list, so these removals by identity
				// hit. They are made on a copy: the shown list stays whole if the server refuses.
				List<Photo> rest = new ArrayList<Photo>(list);
				for (Photo p:adapter.selectList) {
					rest.remove(p);
				}
				
				// Each remaining photo contributes its pid, or its path when the pid is empty;
				// with fid "a,b", url "/x.jpg" and b ticked, pids becomes "a,/x.jpg".
				String pids = "";
				for (int i = 0; i < rest.size(); i++) {
					if(pids.length()>0)
						pids += ",";
					if(CheckUtil.isEmpty(rest.get(i).pid))
						pids += rest.get(i).path;
					else
						pids += rest.get(i).pid;
				}
				
				// Kept in a field because onResponse sends this same intent back once the server
				// confirms.
				intent = new Intent();
				intent.putExtra("photo", pids);
				
				//无店铺id时直接返回结果
				if(sid == null || CheckUtil.isEmpty(sid)) {
					setResult(RESULT_OK, intent);
					finish();
				}
				else {
					// 更新服务器
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sid", sid);
					map.put("fid", pids);
					// The answer arrives in onResponse under the NetURL.SHOPUPDATEINFO key.
					NetUtils.jsonObjectRequestPost(NetURL.SHOPUPDATEINFO, ShopPhotoDelActivity.this, NetURL.shopUpdateInfo(sid), BaseJB.class, map);
				}
				
				
			}
		}
	};
	
	@Override
	public <T> void onResponse(int key, T t) {
		
		switch (key) {
		case NetURL.SHOPUPDATEINFO:
			BaseJB result = (BaseJB) t;
			// A positive errcode shows the server's message and keeps the page open; a negative
			// one gets no branch here.
			if (result.errcode == 0) {
				showToast("删除成功");
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (result.errcode > 0) {
				showToast(result.errmsg);
			}
			break;
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( "店铺相册删除页面" );
        MobclickAgent.onResume( this );
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "店铺相册删除页面" );
        MobclickAgent.onPause(this);
    }
}
