package com.alterex.options.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.shop.detail.Shop;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Search result row showing name, sid, last_news, creator and a rounded avatar loaded by sid.
 */
public class ShopSearchAdapter extends ParentBaseAdapter<Shop> {

	public ShopSearchAdapter(Context context, List<Shop> list) {
		this.list = list;
		this.context = context;
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		final Shop shop = list.get(position);
		Holder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.shop_search_item, null);
			holder = new Holder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.sid = (TextView) v.findViewById(R.id.sid);
			holder.address = (TextView) v.findViewById(R.id.address);
			holder.creator = (TextView) v.findViewById(R.id.creator);
			holder.iv_avatars = (ImageView) v.findViewById(R.id.iv_avatars);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		holder.name.setText(shop.name);
		holder.sid.setText(shop.sid);
		// The address view shows last_news.
		holder.address.setText(shop.last_news);
		holder.creator.setText(shop.creator);
		// distance is treated as metres and scaled to kilometres with the ".0" pattern, so "1234"
		// becomes 1.234, which formats as "1.2". Strings that cannot be parsed are caught and
		// ignored.
		if(shop.distance!=null){
			//包含距离字段
			try {
				float distance = Float.valueOf(shop.distance);
				DecimalFormat decimalFormat = new DecimalFormat(".0");
				float kidis = distance/1000;
				decimalFormat.format(kidis);
			} catch (Exception e) {//可能是不能转换的字符串
			}
		}
		bitmapUtils.display(holder.iv_avatars, NetURL.icon("shop", shop.sid),
				new BitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadFailed(ImageView container, String uri,
							Drawable drawable) {

					}

					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						// The rounded avatar replaces the image only after a successful load; the
						// failure callback does nothing.
						Drawable drawable = new RoundedDrawable(bitmap, 10, 0);
						container.setImageDrawable(drawable);
					}
				});

		return v;
	}

	class Holder {
		TextView name, sid, address, creator;
		ImageView iv_avatars;
	}
}
