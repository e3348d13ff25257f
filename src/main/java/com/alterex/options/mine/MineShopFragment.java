/*
 * Builds the shop owner's "mine" page in one of two layouts. If the local database holds
 * FuncListInfo rows for "myshop", it shows a ListView with a header and footer, driven by
 * FindHomeAdapter. Otherwise it shows a fixed LinearLayout of entries, each with its own click
 * listener. Both layouts fill shop name, short name and avatar from the shared
 * StaticInfo.myShopList. Some handlers clear red points by copying a stored "latest" timestamp
 * into a "viewed" timestamp in SharedPreferences and in the RedPointInfo table. onResume then
 * recomputes the red points from those pairs.
 */
package com.alterex.options.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.HomeActivity;
import com.alterex.base.ParentFragment;
import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.base.dbmodel.RedPointInfo;
import com.alterex.options.find.FindHomeAdapter;
import com.alterex.options.mine.customer.CustomerCenterActivity;
import com.alterex.options.mine.marketing.MarketingCenterActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.mine.setting.SuggestionActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.options.shop.staff.ShopStaffSeeActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MineShopFragment extends ParentFragment {
	
	@ViewInject(R.id.ll_mineshop)
	LinearLayout ll_mineshop;
	@ViewInject(R.id.ll_salecenter)
	RelativeLayout ll_salecenter;
	/**
	 * Not injected. setupViews assigns it from the list header or from the parent view, depending
	 * on which layout is active.
	 */
	RelativeLayout rl_my_userinfo;
	@ViewInject(R.id.ll_setting)
	RelativeLayout ll_setting;
	@ViewInject(R.id.ll_customercenter)
	RelativeLayout ll_customercenter;
	@ViewInject(R.id.ll_myserver)
	RelativeLayout ll_myserver;
	@ViewInject(R.id.ll_saleclerk)
	RelativeLayout ll_saleclerk;
	@ViewInject(R.id.ll_suggestion)
	RelativeLayout ll_suggestion;

	@ViewInject(R.id.btn_right)
	Button btn_right;

	@ViewInject(R.id.listview)
	ListView listview;

	/**
	 * Filled in setupViews. It stays null if the query throws, and then the static layout is used.
	 */
	List<FuncListInfo> list;
	/**
	 * Non-null only in the list layout. onResume relies on this to decide whether to refresh the
	 * adapter.
	 */
	public FindHomeAdapter mineShopHomeAdapter;
	protected BitmapUtils bitmapUtils;

	TextView tv_nickname, tv_uname;
	/**
	 * The two red-point views exist only in the static layout, so they stay null in the list
	 * layout. onResume branches on that.
	 */
	ImageView iv_avatars, clientcenter_redpoint, myservice_redpoint;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_shop;
	}

	/**
	 * One shared instance is kept in a static field, so callers such as the home activity get the
	 * same fragment again. getInstance creates it lazily on first use.
	 */
	public static MineShopFragment instance = null;
	
	public static MineShopFragment getInstance(){
		if(instance == null){
			instance = new MineShopFragment();
		}
		return instance;
	}

	@Override
	protected void setupViews(View parentView) {
		setTitle(getResources().getString(R.string.my_shop));
		bitmapUtils = new BitmapUtils(getActivity());

		btn_right.setOnClickListener(mineListener);
		// Selects rows whose func_name is "myshop", sorted by list_index and then item_index. The
		// adapter therefore receives entries grouped by list and ordered within each list.
		DbUtils dbUtils = DbUtils.create(getActivity());
		try {
			list = dbUtils.findAll(Selector.from(FuncListInfo.class)
					.where("func_name", "=", "myshop").orderBy("list_index")
					.orderBy("item_index"));
		} catch (DbException e) {
			// A failed query is reported to the crash reporter and leaves list null, so the code
			// below falls back to the static layout.
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		// Use the configured function list if present, otherwise the static layout
		if (list != null && list.size() > 0) {
			ll_mineshop.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			
			View footer = LayoutInflater.from(getActivity()).inflate(
					R.layout.listfooter_50dp, null);
			// The footer is added as not selectable, and the divider above it is disabled. It only
			// pads the end of the list.
			listview.addFooterView(footer, null, false);
			listview.setFooterDividersEnabled(false);
			
			View header = LayoutInflater.from(getActivity()).inflate(
					R.layout.mineshop_header, null);
			// The header is added before setAdapter because older Android versions throw if
			// addHeaderView is called after an adapter is set.
			listview.addHeaderView(header);
			
			mineShopHomeAdapter = new FindHomeAdapter(getActivity(),
					list);
			listview.setAdapter(mineShopHomeAdapter);

			// In the list layout the user-info views live inside the header, so they are looked up
			// there rather than in parentView.
			rl_my_userinfo = (RelativeLayout) header.findViewById(R.id.rl_my_userinfo);
			tv_nickname = (TextView) header.findViewById(R.id.tv_nickname);
			tv_uname = (TextView) header.findViewById(R.id.tv_uname);
			iv_avatars = (ImageView) header.findViewById(R.id.iv_avatars);
		} else {
			ll_mineshop.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);

			rl_my_userinfo = (RelativeLayout) parentView
					.findViewById(R.id.rl_my_userinfo);
			tv_nickname = (TextView) parentView.findViewById(R.id.tv_nickname);
			tv_uname = (TextView) parentView.findViewById(R.id.tv_uname);
			iv_avatars = (ImageView) parentView.findViewById(R.id.iv_avatars);

			clientcenter_redpoint = (ImageView) parentView
					.findViewById(R.id.clientcenter_redpoint);
			myservice_redpoint = (ImageView) parentView
					.findViewById(R.id.myservice_redpoint);

			ll_setting.setOnClickListener(settingListener);
			ll_customercenter.setOnClickListener(customercenterListener);
			ll_myserver.setOnClickListener(myserverListener);
			ll_salecenter.setOnClickListener(salecenterListener);
			ll_saleclerk.setOnClickListener(saleclerkListener);
			ll_suggestion.setOnClickListener(suggestionListener);
		}

		// rl_my_userinfo is assigned in both branches, so this listener applies to either layout.
		rl_my_userinfo.setOnClickListener(myUserinfoListener);

		// Header text and avatar are filled only once user info is loaded; otherwise the views
		// keep their layout defaults.
		if (StaticInfo.userInfo != null) {
			initMyInfo();
		}
	}
	
	/**
	 * Chooses the shop to open by starting with the first entry and overwriting it with each shop
	 * flagged is_my. The last flagged shop wins, and the first shop is used if none is flagged.
	 * For example, with shops [A, B(is_my), C(is_my)], C opens.
	 */
	private View.OnClickListener myUserinfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The list is null once the shop has been closed from its detail page.
			if (StaticInfo.myShopList != null && StaticInfo.myShopList.size() != 0) {
				Shop myshop = StaticInfo.myShopList.get(0);
				for (Shop shop : StaticInfo.myShopList) {
					if (shop.is_my) {
						myshop = shop;
					}
				}
				String sid = myshop.sid;
				// Passes the chosen shop's sid as extra "sid". Request code 1 keeps this result
				// apart from the staff screen's request code 0.
				startActivityForResult(new Intent(getActivity(),
						ShopDetailActivity.class).putExtra("sid", sid), 1);
			} else {
				// A null or empty shop list only shows the restart-the-app toast; no screen opens.
				showToast("数据错误，请退出程序重新进入！");
			}
		}
	};

	/**
	 * Uses the same is_my selection as the click handler for the name fields. The avatar URL,
	 * however, is built from StaticInfo.userInfo.shop, not from the chosen shop.
	 */
	private void initMyInfo() {
		if (StaticInfo.myShopList.size() != 0) {
			Shop myshop = StaticInfo.myShopList.get(0);
			for (Shop shop : StaticInfo.myShopList) {
				if (shop.is_my) {
					myshop = shop;
				}
			}
			tv_nickname.setText(myshop.name);
			tv_uname.setText(myshop.sname);
			bitmapUtils.display(iv_avatars,
					NetURL.icon("shop", StaticInfo.userInfo.shop),
					new BitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoadCompleted(ImageView container,
								String uri, Bitmap bitmap,
								BitmapDisplayConfig config, BitmapLoadFrom from) {
							// The loaded bitmap is wrapped in a RoundedDrawable instead of being
							// set on the view directly.
							container.setImageDrawable(new RoundedDrawable(
									bitmap, 10, 0));
						}

						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable drawable) {
						}
					});
		} else {
			showToast("数据错误，请退出程序重新进入！");
		}
	}

	/**
	 * The right title button swaps HomeActivity's content back to the MineHomeFragment singleton.
	 * The fragment and currentPage are set before switchContent is called.
	 */
	private View.OnClickListener mineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HomeActivity h = (HomeActivity) getActivity();
			h.fragment = MineHomeFragment.getInstance();
			HomeActivity.currentPage = HomeActivity.MINE;
			h.switchContent();
		}
	};

	private View.OnClickListener salecenterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (StaticInfo.myShopList == null || StaticInfo.myShopList.size() == 0) {
				showToast("数据错误，请退出程序重新进入！");
				return;
			}
			getActivity().startActivity(
					new Intent(getActivity(), MarketingCenterActivity.class));
		}
	};

	private View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().startActivity(
					new Intent(getActivity(), SettingActivity.class));
		}
	};

	private View.OnClickListener customercenterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (StaticInfo.myShopList == null || StaticInfo.myShopList.size() == 0) {
				showToast("数据错误，请退出程序重新进入！");
				return;
			}
			// Missing keys default to "0" and parse as 0. For example, latest 1500 and viewed 1200
			// makes viewed 1500, so the red point hides on the next onResume.
			long clientcenter_unixtime = Long
					.parseLong(SPUtil.getString(getActivity(),
							"clientcenter_unixtime", "0"));
			long clientcentered_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "clientcentered_unixtime", "0"));
			if (clientcenter_unixtime > clientcentered_unixtime) {
				SPUtil.saveString(getActivity(), "clientcentered_unixtime",
						String.valueOf(clientcenter_unixtime));
				try {
					DbUtils dbutils = DbUtils.create(getActivity());
					// Only the clientcentered_time column of the RedPointInfo row for the stored
					// uid is updated. The uid defaults to "0" if none is stored.
					RedPointInfo redPoint = dbutils.findFirst(Selector
							.from(RedPointInfo.class)
							.where("uid",
									"=",
									SPUtil.getString(getActivity(), "uid", "0")));
					redPoint.clientcentered_time = String
							.valueOf(clientcenter_unixtime);
					dbutils.update(redPoint, "clientcentered_time");
				} catch (DbException e) {
					// The preference is saved before the database write, so the red point still
					// clears even if this write fails.
					CrashReport.postCatchedException(new Throwable(e
							.getMessage()));
				}
			}
			getActivity().startActivity(
					new Intent(getActivity(), CustomerCenterActivity.class));
		}
	};

	private View.OnClickListener myserverListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same mark-as-viewed step as the customer center, using the myservice keys, but with
			// no shop-list guard before opening the screen.
			long myservice_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "myservice_unixtime", "0"));
			long myserviced_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "myserviced_unixtime", "0"));
			if (myservice_unixtime > myserviced_unixtime) {
				SPUtil.saveString(getActivity(), "myserviced_unixtime",
						String.valueOf(myservice_unixtime));
				try {
					DbUtils dbutils = DbUtils.create(getActivity());
					RedPointInfo redPoint = dbutils
							.findFirst(Selector
									.from(RedPointInfo.class)
									.where(
											"uid",
											"=",
											SPUtil.getString(getActivity(),
													"uid", "0")));
					redPoint.myserviced_time = String
							.valueOf(myservice_unixtime);
					dbutils.update(redPoint, "myserviced_time");
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable(e
							.getMessage()));
				}
			}
			getActivity()
					.startActivity(
							new Intent(getActivity(),
									MyShopServiceRecordActivity.class));
		}
	};

	private View.OnClickListener saleclerkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (StaticInfo.myShopList == null || StaticInfo.myShopList.size() == 0) {
				showToast("数据错误，请退出程序重新进入！");
				return;
			}
			// Takes sid and creator from the first shop in the list, not from the is_my selection
			// used elsewhere.
			startActivityForResult(
					new Intent(getActivity(), ShopStaffSeeActivity.class)
							.putExtra("sid",
									StaticInfo.myShopList.get(0).sid)
							.putExtra("creator",
									StaticInfo.myShopList.get(0).creator), 0);
		}
	};

	private View.OnClickListener suggestionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().startActivity(
					new Intent(getActivity(), SuggestionActivity.class));
		}
	};

	@Override
	protected void initialized() {
	}
	
	@Override
	public void updateView() {
	}

	@Override
	public void onResume() {
		// Red points show while the latest update is newer than the last viewed one
		if (clientcenter_redpoint != null && myservice_redpoint != null) {
			// Equal values count as viewed. For example, 1500 against 1500 hides the point.
			// INVISIBLE keeps its layout space, unlike GONE.
			long clientcenter_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "clientcenter_unixtime", "0"));
			long clientcentered_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "clientcentered_unixtime", "0"));
			if (clientcenter_unixtime > clientcentered_unixtime) {
				clientcenter_redpoint.setVisibility(View.VISIBLE);
			} else {
				clientcenter_redpoint.setVisibility(View.INVISIBLE);
			}

			long myservice_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "myservice_unixtime", "0"));
			long myserviced_unixtime = Long.parseLong(SPUtil.getString(
					getActivity(), "myserviced_unixtime", "0"));
			if (myservice_unixtime > myserviced_unixtime) {
				myservice_redpoint.setVisibility(View.VISIBLE);
			} else {
				myservice_redpoint.setVisibility(View.INVISIBLE);
			}
		} else {
			// The list layout has no red-point views, so it only asks the adapter to redraw its
			// rows.
			if (mineShopHomeAdapter != null) {
				mineShopHomeAdapter.notifyDataSetChanged();
			}
		}
		
		// The view updates run before super.onResume, then the analytics page start is recorded
		// under a fixed page name.
		super.onResume();
		MobclickAgent.onPageStart("我的->店铺主界面");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the page with the same name passed to onPageStart in onResume.
		MobclickAgent.onPageEnd("我的->店铺主界面");
	}
}
