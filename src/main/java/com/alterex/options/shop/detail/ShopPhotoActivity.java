/*
 * Shows a shop's photo album: the comma-separated ids in the fid extra become Photo items in a
 * one-row grid of thumbnails, and a large image shows the original of the first photo, then of
 * whichever thumbnail is tapped. setupViews reads fid and creates bitmapUtils, both of which
 * initialized uses, so it must run first. Page start and end are reported to MobclickAgent in
 * onResume and onPause.
 */
package com.alterex.options.shop.detail;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentActivity;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopPhotoActivity extends ParentActivity {

	ShopPhotoAdapter adapter;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.photo)
	ImageView photo;
	@ViewInject(R.id.gv_photo)
	GridView gv_photo;
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_photo;
	}
	
	@Override
	protected void setupViews() {
		fid = getIntent().getStringExtra("fid");
		bitmapUtils = new BitmapUtils(this);
		super.setTitle("店铺相册");
        btn_right.setVisibility(View.GONE);
	}
	
	String fid;
	BitmapUtils bitmapUtils;
	List<Photo> list = new ArrayList<Photo>();
	
	@Override
	protected void initialized() {
		// With no fid extra the list stays empty, the grid gets zero columns and no large image is
		// loaded.
		if(fid != null) {
			String[] fids = fid.split(",");
			for (int i = 0; i < fids.length; i++) {
				list.add(new Photo(fids[i]));
			}
		}
		adapter = new ShopPhotoAdapter(this,list);
		
		gv_photo.setAdapter(adapter);
		
		int size = list.size();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float mDensity = dm.density;
		// One column per photo keeps them in a single row, 50 dp of width per photo against 44 dp
		// columns; at density 2 with 3 photos the grid is 300 px wide and each column 88 px.
		int allWidth = (int) (50 * size * mDensity);
		int itemWidth = (int) (44 * mDensity);
		LinearLayout.LayoutParams gvParam = new LinearLayout.LayoutParams(allWidth,LinearLayout.LayoutParams.MATCH_PARENT);
		gv_photo.setLayoutParams(gvParam);
		gv_photo.setColumnWidth(itemWidth);
		gv_photo.setHorizontalSpacing(2);
		gv_photo.setStretchMode(GridView.NO_STRETCH);
		gv_photo.setNumColumns(size);
		gv_photo.setOnItemClickListener(photoDetailListener);
		
		if (list.size() >0) {
			bitmapUtils.display(photo, NetURL.fileGet(list.get(0).pid, "ori"));
		}
	}
	
	AdapterView.OnItemClickListener photoDetailListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position indexes list directly, since the grid's adapter holds exactly these items.
			bitmapUtils.display(photo, NetURL.fileGet(list.get(position).pid, "ori"));
		}
		
	};
	
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( "店铺相册页面" );
        MobclickAgent.onResume( this );
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "店铺相册页面" );
        MobclickAgent.onPause(this);
    }
	
}
