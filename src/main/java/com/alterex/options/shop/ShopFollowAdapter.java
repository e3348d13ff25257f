package com.alterex.options.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.shop.detail.Shop;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.umeng.common.message.Log;

import java.util.List;

/**
 * Adapter for followed shops. For each row it colours the name, builds the star rating from rank,
 * toggles badges and reads unread counts from the local ShopInfo table.
 */
public class ShopFollowAdapter extends ParentBaseAdapter<Shop> {
	
	private DbUtils dbutils;
	public ShopFollowAdapter(Context context, List<Shop> list) {
		this.list = list;
		this.context = context;
		this.bitmapUtils = new BitmapUtils(context);
		dbutils = DbUtils.create(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		final Shop shop = list.get(position);
		Holder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.shop_follow_item,
					null);
			holder = new Holder();
			
			holder.root= (RelativeLayout) v.findViewById(R.id.root);
			holder.tv_name = (TextView) v.findViewById(R.id.tv_name);
			holder.tv_last_news = (TextView) v.findViewById(R.id.tv_last_news);
			holder.iv_is_top = (ImageView) v.findViewById(R.id.iv_is_top);
			holder.iv_avatars = (ImageView) v.findViewById(R.id.iv_avatars);

			holder.iv_is_deliver = (ImageView) v
					.findViewById(R.id.iv_is_deliver);
			holder.iv_is_discount = (ImageView) v
					.findViewById(R.id.iv_is_discount);
			holder.iv_is_recommend = (ImageView) v
					.findViewById(R.id.iv_is_recommend);
			holder.btn_avatars = (ImageView) v.findViewById(R.id.btn_avatars);
			holder.ll_praise = (LinearLayout) v.findViewById(R.id.ll_praise);
			holder.ll_goldcard = (ImageView) v.findViewById(R.id.ll_goldcard);
			holder.ll_stars = (LinearLayout) v.findViewById(R.id.ll_stars);
			holder.star1 = (ImageView) v.findViewById(R.id.star1);
			holder.star2 = (ImageView) v.findViewById(R.id.star2);
			holder.star3 = (ImageView) v.findViewById(R.id.star3);
			holder.star4 = (ImageView) v.findViewById(R.id.star4);
			holder.star5 = (ImageView) v.findViewById(R.id.star5);
			
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		holder.tv_name.setText(shop.name);
		// uid is loaded from preferences only when it is empty, defaulting to "0", before it is
		// compared with creator.
		if(CheckUtil.isEmpty(StaticInfo.uid)){
			StaticInfo.uid = SPUtil.getString(context, "uid", "0");
		}
		holder.tv_name.setTextColor(context.getResources().getColor(R.color.black));
		if(shop.creator.equals(StaticInfo.uid)){
			//该视图为创建者显示的视图
			//名称部分需要橙色显示
			holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_color_orange));
		}
		// The same orange colour is used for shops in myShopList, which is the same list that
		// getItemViewType checks.
		List<Shop> myshoplist = StaticInfo.myShopList;
		if(myshoplist != null && myshoplist.size()>0){
			//判断该店铺是否是管理员店铺
			for (Shop s : myshoplist) {
				if(s.sid.equals(shop.sid)){
					holder.tv_name.setTextColor(context.getResources().getColor(R.color.text_color_orange));
				}
			}
		}
		holder.tv_last_news.setText(shop.last_news);

		// The pinned background applies only to pinned shops whose stype is neither "pub" nor
		// "sys".
		if (shop.is_top && !"pub".equals(shop.stype) && !"sys".equals(shop.stype)) {
			// 如果是置顶
			holder.root.setBackgroundResource(R.color.foreground);
		} else {
			holder.iv_is_top.setVisibility(View.GONE);
		}
		// The praise area appears only for non-"pub", non-"sys" shops whose sid, parsed as an
		// integer, is above 100. sid must be numeric or parseInt throws.
		if(!"pub".equals(shop.stype)&&!"sys".equals(shop.stype)&&Integer.parseInt(shop.sid)>100){
			if("false".equals(shop.has_service)){
				//没有售后的店铺不允许点赞
				holder.ll_praise.setVisibility(View.GONE);
			}else{
				holder.ll_praise.setVisibility(View.VISIBLE);
			}
		}else{
			holder.ll_praise.setVisibility(View.GONE);
		}
		// An empty or negative rank means there are no ratings. Stars are hidden, the praise area is
		// right-aligned and the gold card gets a 12dp right margin.
		if(CheckUtil.isEmpty(shop.rank) || Double.parseDouble(shop.rank)<0){
			//如果是没有评价，就需要将右边的优惠卡往右移动，并且隐藏星星
			holder.ll_stars.setVisibility(View.GONE);
			holder.ll_praise.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int rightmargin = Tools.dip2px(context, 12);
			params.setMargins(0, 0, rightmargin, 0);
			holder.ll_goldcard.setLayoutParams(params);
		}else{
			holder.ll_stars.setVisibility(View.VISIBLE);
			String rank = shop.rank;
			if(!CheckUtil.isEmpty(rank)){
				// Example: "3.5" splits into "3" and "5". That gives three red stars, a fourth
				// star picked by getShowStar(0.5), which is redstar3, and a grey fifth.
				String[] ranks = rank.split("\\.");
				//只处理带小数点的评分：整数部分决定红星数，小数部分决定下一颗星
				if(ranks.length==2){
					String rank1 = ranks[0];
					// Prefixing "0." turns the fraction digits back into a fraction, so "4.25"
					// gives 0.25.
					double rank2 = Double.parseDouble("0."+ranks[1]);
					int showstar = getShowStar(rank2);
					if("0".equals(rank1)){
						//整数部分为0时，只有第一颗星可能按小数部分显示
						if(rank2==0){
							holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
						}else{
							holder.star1.setImageDrawable(context.getResources().getDrawable(showstar));
							holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
							holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
						}
					}else if("1".equals(rank1)){
						holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star2.setImageDrawable(context.getResources().getDrawable(showstar));
						holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
						holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
						holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
					}else if("2".equals(rank1)){
						holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star3.setImageDrawable(context.getResources().getDrawable(showstar));
						holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
						holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
					}else if("3".equals(rank1)){
						holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star4.setImageDrawable(context.getResources().getDrawable(showstar));
						holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.greystar));
					}else if("4".equals(rank1)){
						holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star5.setImageDrawable(context.getResources().getDrawable(showstar));
					}else{
						holder.star1.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star2.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star3.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star4.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
						holder.star5.setImageDrawable(context.getResources().getDrawable(R.drawable.redstar));
					}
				}
			}
		}
		// discount is compared as a string, so only the exact value "10" hides the card.
		if("10".equals(shop.discount)){
			//不显示优惠卡
			holder.ll_goldcard.setVisibility(View.GONE);
		}else{
			holder.ll_goldcard.setVisibility(View.VISIBLE);
		}
		
		if (shop.is_deliver) {
			holder.iv_is_deliver.setVisibility(View.VISIBLE);
		} else {
			holder.iv_is_deliver.setVisibility(View.GONE);
		}

		if (shop.is_discount) {
			holder.iv_is_discount.setVisibility(View.VISIBLE);
		} else {
			holder.iv_is_discount.setVisibility(View.GONE);
		}

		if (shop.is_recommend) {
			holder.iv_is_recommend.setVisibility(View.VISIBLE);
		} else {
			holder.iv_is_recommend.setVisibility(View.GONE);
		}
		
		try {
			// The unread badge depends on the local ShopInfo row with the same sid; when there is
			// no row, the badge is hidden.
			ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", shop.sid));
			if(shopinfo!=null){
				//值不为空，判断数量
				if(shopinfo.sid==2){
					/** sid为2的条目汇总comm为good的店铺是否有未读消息 */
					boolean hasUnreadInfo = false;
					List<ShopInfo> shoplist = dbutils.findAll(Selector.from(ShopInfo.class).where("comm", "=", "good"));
					for (ShopInfo info : shoplist) {
						if(info.getTotal()>0){
							hasUnreadInfo = true;
							break;
						}
					}
					if(hasUnreadInfo){
						shopinfo.setTotal(1);
						dbutils.update(shopinfo, WhereBuilder.b("sid", "=", "2"), "total");
						holder.btn_avatars.setVisibility(View.VISIBLE);
						ShopMainFragment.needrefresh = true;
					}else{
						shopinfo.setTotal(0);
						dbutils.update(shopinfo, WhereBuilder.b("sid", "=", "2"), "total");
						holder.btn_avatars.setVisibility(View.GONE);
						ShopMainFragment.needrefresh = true;
					}
					
				}else{
					if(shopinfo.total>0){
						holder.btn_avatars.setVisibility(View.VISIBLE);
					}else{
						holder.btn_avatars.setVisibility(View.GONE);
					}
				}
			}else{
				holder.btn_avatars.setVisibility(View.GONE);
			}
		} catch (DbException e) {
			// A database error is only logged, and the badge keeps whatever visibility the
			// recycled view had.
			Log.e("dberror", e.getMessage());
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
						// The avatar is replaced with a rounded drawable only after a successful
						// load. On failure the callback does nothing.
						Drawable drawable = new RoundedDrawable(bitmap, 10, 0);
						container.setImageDrawable(drawable);
					}
				});

		return v;
	}
	
	/**
	 * Maps the fractional part of rank to a star image. [0, 0.125) gives redstar1, [0.125, 0.375)
	 * gives redstar2, [0.375, 0.625) gives redstar3, and anything from 0.625 up gives a full
	 * redstar. For example, 0.7 shows a full star.
	 */
	private int getShowStar(double rank2) {
		int showstar = R.drawable.redstar;
		if(rank2>=0&&rank2<0.125){
			showstar = R.drawable.redstar1;
		}else if(rank2>=0.125&&rank2<0.375){
			showstar = R.drawable.redstar2;
		}else if(rank2>=0.375&&rank2<0.625){
			showstar = R.drawable.redstar3;
		}
		return showstar;
	}
	
	/** 置顶 */
	private static final int ITEM_TOP = 2;
	/** 普通 */
	private static final int ITEM_NORMAL = 1;
	/** 本人店铺*/
	private static final int ITEM_MYSHOP = 0;
	/**
	 * Must equal the number of distinct values getItemViewType returns: ITEM_MYSHOP 0, ITEM_NORMAL
	 * 1 and ITEM_TOP 2.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	/**
	 * Managed shops are checked first. Own, "pub", "sys" and sid ≤ 100 shops share ITEM_MYSHOP,
	 * and the rest split on is_top.
	 */
	@Override
	public int getItemViewType(int position) {
		Shop shop = list.get(position);
		List<Shop> myshoplist = StaticInfo.myShopList;
		if(myshoplist != null && myshoplist.size()>0){
			//判断该店铺是否是管理员店铺
			for (Shop s : myshoplist) {
				if(s.sid.equals(shop.sid)){
					return ITEM_MYSHOP;
				}
			}
		}
		if(shop.creator.equals(StaticInfo.uid)||"pub".equals(shop.stype)||"sys".equals(shop.stype)||Integer.parseInt(shop.sid)<=100){//自己创建的店铺、pub或sys类型的店铺与本人店铺同一类型
			return ITEM_MYSHOP;
		}else if(!shop.is_top){
			return ITEM_NORMAL;
		}else{
			return ITEM_TOP;
		}
	}

	class Holder {
		RelativeLayout root;
		TextView tv_name;
		TextView tv_last_news;
		ImageView iv_is_top;
		ImageView iv_avatars;

		ImageView iv_is_discount;
		ImageView iv_is_deliver;
		ImageView iv_is_recommend;
		/** 如果有未读取消息，则显示出来 */
		ImageView btn_avatars;
		LinearLayout ll_praise;
		ImageView ll_goldcard;
		LinearLayout ll_stars;
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	}
}
