/*
 * Binds each ShopNews in the list to a recycled row of the shop news list layout. getView caches
 * the row's views in a Holder, which it stores as the view's tag. It fills the plain fields first
 * and then lets a non-empty ext JSON override the title, detail and picture. Row clicks and long
 * clicks go to the two listeners given to the constructor, and every row shares them. The news
 * type decides which time area is shown.
 */
package com.alterex.options.shop.news;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.jsonbean.ShopNewsExtJB;
import com.alterex.util.CheckUtil;
import com.alterex.util.Tools;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 商户消息适配器
 */
public class ShopNewsAdapter extends ParentBaseAdapter<ShopNews> {

	private View.OnClickListener clickListener;
	private View.OnLongClickListener longclickListener;

	public ShopNewsAdapter(Context context, List<ShopNews> list, View.OnClickListener clickListener, View.OnLongClickListener longclickListener,
			BitmapUtils bitmapUtils) {
		this.list = list;
		this.context = context;
		this.clickListener = clickListener;
		this.longclickListener = longclickListener;
		this.bitmapUtils = bitmapUtils;
		// RGB_565 stores two bytes per pixel and no alpha, so decoded list pictures take half the
		// memory of ARGB_8888; the setting is made on the BitmapUtils instance passed in.
		this.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	/**
	 * Cache of a row's views, built once per inflated row and reused through the view tag so
	 * findViewById runs only on inflation.
	 */
	class Holder {
		TextView title, begin_time, end_time, detail, id, publishtime, type, ext, news_time;
		ImageView news_pic;
		LinearLayout ll_newslist_item;
		LinearLayout experiedtime;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		ShopNews news = list.get(position);
		if (view == null) {
			// Inflating with a null parent means the layout's root layout params are not resolved
			// against the list.
			view = LayoutInflater.from(context).inflate(R.layout.shop_home_newslist_item, null);
			holder = new Holder();
			holder.news_pic = (ImageView) view.findViewById(R.id.news_pic);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.id = (TextView) view.findViewById(R.id.id);
			holder.begin_time = (TextView) view.findViewById(R.id.begin_time);
			holder.end_time = (TextView) view.findViewById(R.id.end_time);
			holder.detail = (TextView) view.findViewById(R.id.detail);
			holder.publishtime = (TextView) view.findViewById(R.id.publishtime);
			holder.ext = (TextView) view.findViewById(R.id.ext);
			holder.type = (TextView) view.findViewById(R.id.type);
			holder.news_time = (TextView) view.findViewById(R.id.news_time);
			holder.ll_newslist_item = (LinearLayout) view.findViewById(R.id.ll_newslist_item);
			holder.experiedtime = (LinearLayout) view.findViewById(R.id.experiedtime);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		// Title and detail set here are overwritten below when ext holds JSON.
		holder.title.setText(news.title);
		holder.begin_time.setText(news.begin_time);
		holder.end_time.setText(news.end_time);
		holder.detail.setText(news.detail);
		holder.id.setText(news.id);
		holder.ext.setText(news.ext);
		holder.type.setText(news.type);
		// 时间处理
		holder.publishtime.setText(Tools.friendly_time2(news.createtime));
		holder.ll_newslist_item.setOnClickListener(clickListener);
		holder.ll_newslist_item.setOnLongClickListener(longclickListener);
		// 复用的视图可能已隐藏图片
		holder.news_pic.setVisibility(View.VISIBLE);
		// A non-empty ext is parsed as ShopNewsExtJB. Its first fid is loaded in big size, e.g.
		// "f1,f2" loads f1, and otherwise its thumb_url is loaded, so in this branch the picture
		// is never hidden.
		if (!CheckUtil.isEmpty(news.ext)) {
			ShopNewsExtJB extjb = GsonUtils.json2bean(news.ext, ShopNewsExtJB.class);
			holder.title.setText(extjb.title);
			holder.detail.setText(extjb.detail);
			if(extjb.fid!=null&&!CheckUtil.isEmpty(extjb.fid)){
				String[] fids = extjb.fid.split(",");
				if (fids.length > 0) {
					bitmapUtils.display(holder.news_pic, NetURL.fileGet(fids[0], "big"));
				}
			}else{
				bitmapUtils.display(holder.news_pic,extjb.thumb_url);
			}
		}else{
			// Without ext, the picture comes from the first id in news.fid, and the view is hidden
			// when there is none.
			if (news.fid!=null&&!CheckUtil.isEmpty(news.fid)) {
				String[] fids = news.fid.split(",");
				if (fids.length > 0) {
					bitmapUtils.display(holder.news_pic, NetURL.fileGet(fids[0], "big"));
				}
			}else{
				holder.news_pic.setVisibility(View.GONE);
			}
		}
		
		// A "news" item shows its own time line from createtime and hides experiedtime; any other
		// type shows experiedtime instead.
		if("news".equals(news.type)){
			holder.experiedtime.setVisibility(View.GONE);
			holder.news_time.setVisibility(View.VISIBLE);
			holder.news_time.setText(Tools.friendly_time3(news.createtime));
		}else{
			holder.experiedtime.setVisibility(View.VISIBLE);
			holder.news_time.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed on to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}

	}

}
