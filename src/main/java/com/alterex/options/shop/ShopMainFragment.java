/*
 * Builds the shop tab: a ListView of followed shops with an ad carousel as its header and the
 * user's community as its title. initialized shows any list cached in StaticInfo.shoplistHome,
 * then requests FOLLOWSHOP. The reply goes through onResponse to followShopFinish, which counts
 * unread updates per shop in the ShopInfo table, caches the list and redraws it. updateView uses
 * the static dataChanged and needrefresh flags to choose between a new request and a plain redraw.
 * The carousel pages through AdPagerAdapter, and ImageHandler messages pause it while dragging,
 * hidden or paused and resume it otherwise.
 */
package com.alterex.options.shop;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.common.web.AdsWebActivity;
import com.alterex.options.mine.myinfo.MycommunityActivity;
import com.alterex.options.shop.addshop.GoodShopActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.news.AlteRexNewsWebActivity;
import com.alterex.options.shop.openshop.ShopEditActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.message.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 店铺首页：小区名作标题，广告轮播，关注的店铺列表（含未读数）
 */
public class ShopMainFragment extends ParentFragment implements IRequest {

	/**
	 * Shared instance from getInstance, created on the first call and reused afterwards.
	 */
	public static ShopMainFragment instance = null;
	/** 广告只在每次 HomeActivity 创建后加载一次 */
	public static boolean isInitedADs = false;
	/** 店铺列表或未读数有变化，updateView 时重画 */
	public static boolean needrefresh = false;
	/** 小区或关注有变化，updateView 时重新请求 */
	public static boolean dataChanged = false;

	public static ShopMainFragment getInstance() {
		if (instance == null) {
			instance = new ShopMainFragment();
		}
		return instance;
	}

	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.btn_openshop)
	Button btn_openshop;
	@ViewInject(R.id.rl_nowifi)
	RelativeLayout rl_nowifi;
	@ViewInject(R.id.btn_nowifi)
	Button btn_nowifi;
	@ViewInject(R.id.add_community_first)
	TextView add_community_first;

	RelativeLayout rl_adview;
	LinearLayout ll_points;
	ViewPager mViewPager;
	/**
	 * Given only a WeakReference to this fragment, not a direct reference.
	 */
	ImageHandler handler = new ImageHandler(new WeakReference<ShopMainFragment>(this));

	ShopFollowAdapter adapter;
	/**
	 * Starts as an empty array so that the length checks in the lifecycle callbacks work before
	 * any ads arrive.
	 */
	AdvertisementInfo[] adlist = new AdvertisementInfo[0];
	private DbUtils dbutils;

	@Override
	protected int getLayoutId() {
		return R.layout.shop_main;
	}

	@Override
	protected void setupViews(View parentView) {
		setTitle("店铺");
		dbutils = DbUtils.create(ac);

		View adview = LayoutInflater.from(ac).inflate(R.layout.common_adview, null);
		rl_adview = (RelativeLayout) adview.findViewById(R.id.rl_adview);
		mViewPager = (ViewPager) adview.findViewById(R.id.viewpager);
		ll_points = (LinearLayout) adview.findViewById(R.id.ll_points);
		// The ad area stays hidden until initAds receives at least one ad.
		rl_adview.setVisibility(View.GONE);
		listview.addHeaderView(adview, null, false);

		// Starts empty and is filled from the cache or from the server reply.
		adapter = new ShopFollowAdapter(ac, new ArrayList<Shop>());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(shopListener);

		btn_openshop.setOnClickListener(openshopListener);
		btn_nowifi.setOnClickListener(retryListener);
		add_community_first.setOnClickListener(addCommunityListener);
		mViewPager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	protected void initialized() {
		setTitleAsComm();
		// The cached list appears at once while the request is still running.
		if (StaticInfo.shoplistHome != null) {
			adapter.update(StaticInfo.shoplistHome);
		}
		loadShops();
	}

	/**
	 * 无网络时显示提示和重试按钮
	 */
	private void loadShops() {
		// Without a network, dataChanged is left as it was, so a pending reload is retried on the
		// next updateView.
		if (!CommonUtils.isNetWorkConnected(ac)) {
			rl_nowifi.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			return;
		}
		rl_nowifi.setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);
		// Cleared before sending, so updateView does not send another request unless the flag is
		// set again.
		dataChanged = false;
		NetUtils.stringRequestGet(NetURL.FOLLOWSHOP, this, NetURL.followShop("", "0"), ShopListJB.class);
	}

	/**
	 * 标题为用户的（默认）小区；没有小区时提示先选小区
	 */
	public void setTitleAsComm() {
		// Returns early while setupViews has not run or there is no user info.
		if (listview == null || StaticInfo.userInfo == null) {
			return;
		}
		if (StaticInfo.userInfo.addresslist != null && StaticInfo.userInfo.addresslist.size() > 0) {
			// The first address's community name becomes the title.
			setTitle(StaticInfo.userInfo.addresslist.get(0).cname);
			add_community_first.setVisibility(View.GONE);
		} else {
			setTitle("店铺");
			add_community_first.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateView() {
		if (listview == null) {
			return;
		}
		// A pending reload takes precedence over a redraw; needrefresh then stays set until
		// followShopFinish clears it.
		if (dataChanged) {
			loadShops();
		} else if (needrefresh) {
			needrefresh = false;
			if (StaticInfo.shoplistHome != null) {
				adapter.update(StaticInfo.shoplistHome);
			} else {
				adapter.notifyDataSetChanged();
			}
			((HomeActivity) ac).updateUnreadShopMessageLabel(0);
		}
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.FOLLOWSHOP:
			ShopListJB jb = (ShopListJB) t;
			// An errcode above 0 shows the server message, and negative codes are ignored here.
			if (jb.errcode == 0) {
				followShopFinish(jb);
			} else if (jb.errcode > 0) {
				showToast(jb.errmsg);
			}
			break;
		}
	}

	private void followShopFinish(ShopListJB jb) {
		// isInitedADs is static and set before initAds, so later replies never rebuild the
		// carousel, even if they carry different ads.
		if (!isInitedADs && jb.adlist != null) {
			isInitedADs = true;
			initAds(jb.adlist);
		}
		if (jb.shoplist != null) {
			// 与 HomeActivity 相同的未读计数：服务器时间更新则 total 加一
			try {
				for (Shop shop : jb.shoplist) {
					// Each sid must parse as an int for a new row. If the stored unixtime is 1000
					// and the server sends 1200, total goes from 2 to 3 and 1200 is stored; a
					// second 1200 changes nothing. An exception stops the loop for the remaining
					// shops, but the list is still cached and shown.
					ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", shop.sid));
					if (shopinfo == null) {
						ShopInfo newShopinfo = new ShopInfo();
						newShopinfo.setSid(Integer.parseInt(shop.sid));
						newShopinfo.setUnixtime(shop.unixtime);
						newShopinfo.setComm(shop.comm);
						newShopinfo.setTotal(0);
						dbutils.saveBindingId(newShopinfo);
					} else if (Long.parseLong(shop.unixtime) > Long.parseLong(shopinfo.getUnixtime())) {
						shopinfo.setTotal(shopinfo.getTotal() + 1);
						shopinfo.setUnixtime(shop.unixtime);
						dbutils.update(shopinfo, "sid", "total", "unixtime");
					}
				}
			} catch (Exception e) {
				Log.e("dberror", e.getMessage());
			}
			StaticInfo.shoplistHome = jb.shoplist;
			// The list is redrawn right here, so a pending needrefresh is dropped.
			needrefresh = false;
			adapter.update(jb.shoplist);
			((HomeActivity) ac).updateUnreadShopMessageLabel(0);
		}
	}

	/**
	 * 广告轮播：页数不设上限，由 ImageHandler 每 3 秒翻一页
	 */
	private void initAds(AdvertisementInfo[] ads) {
		adlist = ads;
		// Paging is paused before the pages and points are rebuilt.
		handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
		if (adlist.length == 0) {
			rl_adview.setVisibility(View.GONE);
			return;
		}
		rl_adview.setVisibility(View.VISIBLE);
		ll_points.removeAllViews();
		// One indicator point per ad, with 4 pixels of padding on each side.
		for (int i = 0; i < adlist.length; i++) {
			ImageView point = new ImageView(ac);
			point.setPadding(4, 0, 4, 0);
			ll_points.addView(point);
		}
		mViewPager.setAdapter(new AdPagerAdapter());
		selectPoint(0);
		// A single ad never pages automatically.
		if (adlist.length > 1) {
			// 排在 MSG_KEEP_SILENT 之后处理，不会被它清掉
			handler.sendEmptyMessage(ImageHandler.MSG_BREAK_SILENT);
		}
	}

	/**
	 * Highlights the point at position modulo the ad count, so page 7 with 3 ads lights point 1.
	 * It needs a non-empty adlist.
	 */
	private void selectPoint(int position) {
		for (int i = 0; i < ll_points.getChildCount(); i++) {
			((ImageView) ll_points.getChildAt(i)).setImageResource(i == position % adlist.length
					? R.drawable.page_indicator_focused : R.drawable.page_indicator);
		}
	}

	class AdPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// With two or more ads the count is Integer.MAX_VALUE, so swiping never runs out of
			// pages; with one ad or none the count is the real count.
			return adlist.length > 1 ? Integer.MAX_VALUE : adlist.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Maps the virtual position back to a real ad, so position 7 with 3 ads shows
			// adlist[1].
			final AdvertisementInfo ad = adlist[position % adlist.length];
			ImageView image = (ImageView) LayoutInflater.from(ac).inflate(R.layout.fragment_banner_item_image, container, false);
			bitmapUtils.display(image, ad.thumb_url);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ads with an empty url do nothing on click.
					if (!CheckUtil.isEmpty(ad.url)) {
						startActivity(new Intent(ac, AdsWebActivity.class).putExtra("type", "ad").putExtra("url", ad.url));
					}
				}
			});
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view created in instantiateItem, which isViewFromObject matches by
			// identity.
			container.removeView((View) object);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The new position is also passed to the handler as arg1.
			selectPoint(position);
			handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, position, 0));
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// With fewer than two ads there is no paging to pause or resume.
			if (adlist.length < 2) {
				return;
			}
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				handler.sendEmptyMessage(ImageHandler.MSG_BREAK_SILENT);
			}
		}
	};

	/**
	 * 按 stype 打开：店铺主页、公众号网页、好店推荐
	 */
	private AdapterView.OnItemClickListener shopListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition on the parent accounts for the ad header at position 0, which raw
			// adapter positions would not.
			Shop shop = (Shop) parent.getItemAtPosition(position);
			// Other stype values, and "sys" entries other than sys_goodshop, ignore the click.
			if ("shop".equals(shop.stype)) {
				startActivity(new Intent(ac, ShopHomepageActivity.class).putExtra("sid", shop.sid)
						.putExtra("creator", shop.creator).putExtra("title", shop.name)
						.putExtra("has_service", shop.has_service));
			} else if ("pub".equals(shop.stype)) {
				startActivity(new Intent(ac, AlteRexNewsWebActivity.class).putExtra("url", shop.url)
						.putExtra("title", shop.name).putExtra("sid", shop.sid));
			} else if ("sys".equals(shop.stype) && "sys_goodshop".equals(shop.sname)) {
				startActivity(new Intent(ac, GoodShopActivity.class));
			}
		}
	};

	private View.OnClickListener openshopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Non-members are sent to RegisterLoginDialog instead of ShopEditActivity.
			if (!SPUtil.getBoolean(ac, "isMember", false)) {
				startActivity(new Intent(ac, RegisterLoginDialog.class));
				return;
			}
			startActivity(new Intent(ac, ShopEditActivity.class));
		}
	};

	private View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadShops();
		}
	};

	private View.OnClickListener addCommunityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Members open MycommunityActivity; others open SelectCommActivity with action
			// "register" and single selection.
			if (SPUtil.getBoolean(ac, "isMember", false)) {
				startActivity(new Intent(ac, MycommunityActivity.class));
			} else {
				startActivity(new Intent(ac, SelectCommActivity.class).putExtra("action", "register").putExtra("singleCheck", true));
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Stops paging while the tab is hidden, and on showing restarts it only when there are at
		// least two ads.
		if (hidden) {
			handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
		} else if (adlist.length > 1) {
			handler.sendEmptyMessage(ImageHandler.MSG_BREAK_SILENT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment stays paused on resume.
		if (!isHidden() && adlist.length > 1) {
			handler.sendEmptyMessage(ImageHandler.MSG_BREAK_SILENT);
		}
		MobclickAgent.onPageStart("店铺首页");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paging is paused on every pause so that no pages turn off screen.
		handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
		MobclickAgent.onPageEnd("店铺首页");
	}
}
