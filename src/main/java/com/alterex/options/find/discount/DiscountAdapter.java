package com.alterex.options.find.discount;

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
import com.alterex.options.shop.news.ShopNews;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

public class DiscountAdapter extends ParentBaseAdapter<DiscountListJB.DiscountDetail> {

	@SuppressWarnings("deprecation")
	public DiscountAdapter(Context context, List<DiscountListJB.DiscountDetail> list) {

		this.context = context;
		this.list = list;
		bitmapUtils = new BitmapUtils(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.find_privilege_item, null);
			holder = new Holder();
			holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.valid_period = (TextView) convertView.findViewById(R.id.valid_period);
			holder.btoe = (TextView) convertView.findViewById(R.id.btoe);
			holder.begin_time = (TextView) convertView.findViewById(R.id.begin_time);
			holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
			holder.publish_time = (TextView) convertView.findViewById(R.id.publishdate);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final ShopNews datavalue = list.get(position).news;
		
		bitmapUtils.display(holder.avatars, NetURL.icon("shop", datavalue.sid), new BitmapLoadCallBack<ImageView>() {

			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				
				container.setImageDrawable(new RoundedDrawable(bitmap, 10, 0));
			}

			@Override
			public void onLoadFailed(ImageView container, String uri,
					Drawable drawable) {
				
			}
			
		});
		
		
		holder.title.setText(datavalue.title);
		holder.begin_time.setText(datavalue.begin_time.substring(2).replace("-", "."));
		holder.end_time.setText(datavalue.end_time.substring(2).replace("-", "."));
		holder.publish_time.setText(Tools.friendly_time(datavalue.timestamp));
		
		int ntoe = Tools.nowToEndTimes(datavalue.end_time);
		if (1 == ntoe) {
			holder.valid_period.setTextColor(context.getResources().getColor(R.color.orange_red));
			holder.btoe.setTextColor(context.getResources().getColor(R.color.orange_red));
			holder.begin_time.setTextColor(context.getResources().getColor(R.color.orange_red));
			holder.end_time.setTextColor(context.getResources().getColor(R.color.orange_red));
		}
		else {
			holder.valid_period.setTextColor(context.getResources().getColor(R.color.black));
			holder.btoe.setTextColor(context.getResources().getColor(R.color.black));
			holder.begin_time.setTextColor(context.getResources().getColor(R.color.black));
			holder.end_time.setTextColor(context.getResources().getColor(R.color.black));
		}

		return convertView;
	}

	class Holder {

		ImageView avatars;
		TextView title;
		TextView valid_period;
		TextView btoe;
		TextView begin_time;
		TextView end_time;
		TextView publish_time;
	}
}
