/*
 * Feeds an adapter view a list of Photo items, each drawn as a square thumbnail: a photo with a
 * pid loads the server thumbnail built by NetURL.fileGet, and any other photo loads its local
 * path. The list can be swapped through setPhotoList.
 */
package com.alterex.options.shop.detail;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.CheckUtil;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class ShopDetailPhotoAdapter extends ParentBaseAdapter<Photo> {
	
	public ShopDetailPhotoAdapter(Context context,
			List<Photo> list) {
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}
	
	public void setPhotoList(List<Photo> list) {
		// No refresh is made here, so the caller must call notifyDataSetChanged for the view to
		// redraw with the new list.
		this.list = list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 获得视图项对象
		View view = convertView;
		// 视图项的包含的视图缓存对象
		Holder holder;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.shop_photo_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) view.findViewById(R.id.avatars);
			holder.arrow_more = (ImageView) view.findViewById(R.id.arrow_more);


			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		//set photo size
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Reading the metrics above needs the context to be an Activity, or the cast throws
		// ClassCastException.
		float mDensity = dm.density;
		// 60 dp in pixels: at density 1.5 this is 90, giving a 90 by 90 thumbnail; it is
		// recomputed for every row.
		int photoSize = (int) (60 * mDensity);
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(photoSize, photoSize);
		holder.avatars.setLayoutParams(itemParam);
		

		
		Photo item = list.get(position);
		// Without a pid, the local path is the only source for the image.
		if (!CheckUtil.isEmpty(item.pid)) {
			bitmapUtils.display(holder.avatars, NetURL.fileGet(item.pid,
					"thumb"));
		} else {
			bitmapUtils.display(holder.avatars, item.path);
		}
		
		return view;
	}


	// 列表视图项的包含的视图缓存对象
	class Holder {
		ImageView avatars,arrow_more;
	}
}
