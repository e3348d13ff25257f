/*
 * Feeds a grid one thumbnail per Photo, loading NetURL.fileGet(pid, "thumb") through BitmapUtils.
 * Unlike the other photo adapters here, it has no local-path fallback, so each Photo needs a pid.
 */
package com.alterex.options.shop.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class ShopPhotoAdapter extends ParentBaseAdapter<Photo> {
	
	public ShopPhotoAdapter(Context context,
			List<Photo> list) {
		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 获得视图项对象
		View view = convertView;
		// 视图项的包含的视图缓存对象
		Holder holder;

		Photo photo = list.get(position);
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.shop_photo_item, null);
			holder = new Holder();

			holder.avatars = (ImageView) view.findViewById(R.id.avatars);

			// The tag keeps the holder, so a recycled row skips findViewById.
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		bitmapUtils.display(holder.avatars,NetURL.fileGet(photo.pid,"thumb"));
		
		return view;
	}


	// 列表视图项的包含的视图缓存对象
	class Holder {
		ImageView avatars;
	}
}
