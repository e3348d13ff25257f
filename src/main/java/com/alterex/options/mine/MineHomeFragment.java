/*
 * Builds the "mine" page: a header with the user's avatar, nickname and uname, plus entries to
 * other screens. setupViews loads FuncListInfo rows whose func_name is "my", ordered by list_index
 * and then item_index. When there are any, it hides the fixed ll_mine layout and shows the rows in
 * a ListView through FindHomeAdapter, with the header inflated on top; otherwise it wires the
 * fixed layout's entries and red points. Both branches fill the same header fields, so initMyInfo
 * works in either mode. Each onResume runs updateView, which rereads user info from StaticInfo and
 * the red-point and new-friend values from preferences via SPUtil.
 */
package com.alterex.options.mine;

import android.content.Intent;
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
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.options.find.FindHomeAdapter;
import com.alterex.options.mine.friends.FriendsActivity;
import com.alterex.options.mine.myinfo.MyUserInfoActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.mine.setting.SuggestionActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 我的：个人信息头部和各功能入口；有功能配置（func_name="my"）时用列表显示
 */
public class MineHomeFragment extends ParentFragment {

	/**
	 * Shared instance handed out by getInstance; it is created on the first call and reused
	 * afterwards.
	 */
	public static MineHomeFragment instance = null;
	/** 头像、昵称或小区有变化，updateView 时重画头部 */
	public static boolean dataChanged = false;

	public static MineHomeFragment getInstance() {
		if (instance == null) {
			instance = new MineHomeFragment();
		}
		return instance;
	}

	@ViewInject(R.id.ll_mine)
	LinearLayout ll_mine;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.ll_card_package)
	RelativeLayout ll_card_package;
	@ViewInject(R.id.ll_mybill_records)
	RelativeLayout ll_mybill_records;
	@ViewInject(R.id.ll_contactsbook)
	RelativeLayout ll_contactsbook;
	@ViewInject(R.id.ll_shops)
	RelativeLayout ll_shops;
	@ViewInject(R.id.ll_suggestion)
	RelativeLayout ll_suggestion;
	@ViewInject(R.id.ll_setting)
	RelativeLayout ll_setting;

	/**
	 * Looked up in setupViews from whichever layout is active. unread_msg_number and the two red
	 * points exist only in the fixed layout and stay null in list mode, which the update methods
	 * test for.
	 */
	RelativeLayout rl_my_userinfo;
	TextView tv_nickname, tv_uname, unread_msg_number;
	ImageView iv_avatars, card_image_redpoint, bill_image_redpoint;

	/**
	 * Stays null when the query throws, and the fixed layout is then used.
	 */
	List<FuncListInfo> list;
	/**
	 * Created only in list mode; updateUnreadAddressLable refreshes it when there is no badge
	 * view.
	 */
	public FindHomeAdapter mineHomeAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.mine_home;
	}

	@Override
	protected void setupViews(View parentView) {
		setTitle("我的");
		btn_right.setOnClickListener(myshopListener);

		// A DbException is reported through CrashReport and leaves list null, so the page falls
		// back to the fixed layout.
		DbUtils dbUtils = DbUtils.create(getActivity());
		try {
			list = dbUtils.findAll(Selector.from(FuncListInfo.class)
					.where("func_name", "=", "my").orderBy("list_index")
					.orderBy("item_index"));
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		// 有功能配置时用列表，否则用固定布局
		if (list != null && list.size() > 0) {
			ll_mine.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);

			// Footer and header are added before setAdapter, which older Android versions require.
			// Passing false makes them unselectable, so item clicks land only on function rows.
			View footer = LayoutInflater.from(getActivity()).inflate(R.layout.listfooter_50dp, null);
			listview.addFooterView(footer, null, false);
			listview.setFooterDividersEnabled(false);

			View header = LayoutInflater.from(getActivity()).inflate(R.layout.mine_header, null);
			listview.addHeaderView(header, null, false);

			mineHomeAdapter = new FindHomeAdapter(getActivity(), list);
			listview.setAdapter(mineHomeAdapter);

			// In list mode the header views come from the inflated header, not from parentView.
			rl_my_userinfo = (RelativeLayout) header.findViewById(R.id.rl_my_userinfo);
			tv_nickname = (TextView) header.findViewById(R.id.tv_nickname);
			tv_uname = (TextView) header.findViewById(R.id.tv_uname);
			iv_avatars = (ImageView) header.findViewById(R.id.iv_avatars);
		} else {
			ll_mine.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);

			rl_my_userinfo = (RelativeLayout) parentView.findViewById(R.id.rl_my_userinfo);
			tv_nickname = (TextView) parentView.findViewById(R.id.tv_nickname);
			tv_uname = (TextView) parentView.findViewById(R.id.tv_uname);
			iv_avatars = (ImageView) parentView.findViewById(R.id.iv_avatars);
			unread_msg_number = (TextView) parentView.findViewById(R.id.unread_msg_number);
			card_image_redpoint = (ImageView) parentView.findViewById(R.id.card_image_redpoint);
			bill_image_redpoint = (ImageView) parentView.findViewById(R.id.bill_image_redpoint);

			ll_card_package.setOnClickListener(cardListener);
			ll_mybill_records.setOnClickListener(billListener);
			ll_contactsbook.setOnClickListener(contactsListener);
			ll_shops.setOnClickListener(shopsListener);
			ll_suggestion.setOnClickListener(suggestionListener);
			ll_setting.setOnClickListener(settingListener);
		}
		// rl_my_userinfo is assigned in both branches, so the profile entry works in either
		// layout.
		rl_my_userinfo.setOnClickListener(myUserinfoListener);
	}

	@Override
	protected void initialized() {
		initMyInfo();
	}

	/**
	 * 头部：头像、昵称、邻客号；店主可切换到我的店铺
	 */
	private void initMyInfo() {
		// The right button shows only when the "shop" preference is non-empty. This runs before
		// the user check, so the button is updated even without user info.
		if (!CheckUtil.isEmpty(SPUtil.getString(getActivity(), "shop", ""))) {
			btn_right.setVisibility(View.VISIBLE);
		} else {
			btn_right.setVisibility(View.GONE);
		}
		if (StaticInfo.userInfo == null) {
			return;
		}
		tv_nickname.setText(StaticInfo.userInfo.nickname);
		tv_uname.setText(StaticInfo.userInfo.uname);
		// The avatar URL is derived from the uid; updateView clears this same URL from the cache
		// before a changed avatar is redrawn.
		bitmapUtils.display(iv_avatars, NetURL.icon("user", StaticInfo.userInfo.uid), new RoundedBitmapLoadCallBack());
	}

	@Override
	public void updateView() {
		// Returns early while setupViews has not yet looked up the header views.
		if (tv_nickname == null) {
			return;
		}
		if (dataChanged) {
			dataChanged = false;
			if (StaticInfo.userInfo != null) {
				bitmapUtils.clearCache(NetURL.icon("user", StaticInfo.userInfo.uid));
			}
		}
		initMyInfo();
		updateRedPoint();
	}

	/**
	 * 新的好友数（SP newFriendsCount）显示在通讯录上
	 */
	public void updateUnreadAddressLable() {
		if (unread_msg_number != null) {
			// The count is stored as a string, and with no entry the default "0" hides the badge.
			// For "3" the badge reads 3; INVISIBLE keeps its space in the row.
			int newFriendsCount = Integer.parseInt(SPUtil.getString(getActivity(), "newFriendsCount", "0"));
			if (newFriendsCount > 0) {
				unread_msg_number.setText(String.valueOf(newFriendsCount));
				unread_msg_number.setVisibility(View.VISIBLE);
			} else {
				unread_msg_number.setVisibility(View.INVISIBLE);
			}
		} else if (mineHomeAdapter != null) {
			mineHomeAdapter.notifyDataSetChanged();
		}
	}

	private void updateRedPoint() {
		// Both red points come from the fixed layout together, so checking one covers both.
		if (card_image_redpoint != null) {
			card_image_redpoint.setVisibility(isNew("mycard") ? View.VISIBLE : View.INVISIBLE);
			bill_image_redpoint.setVisibility(isNew("mybill") ? View.VISIBLE : View.INVISIBLE);
		}
		updateUnreadAddressLable();
	}

	/**
	 * Compares the latest time for name with the time it was last read. For "mycard" the keys are
	 * "mycard_unixtime" and "mycarded_unixtime": values 200 and 150 give true, and when both are
	 * missing they default to 0 and give false.
	 */
	private boolean isNew(String name) {
		long time = Long.parseLong(SPUtil.getString(getActivity(), name + "_unixtime", "0"));
		long readtime = Long.parseLong(SPUtil.getString(getActivity(), name + "ed_unixtime", "0"));
		return time > readtime;
	}

	/**
	 * 记下已看过：SP 和 RedPointInfo 的 …ed 时间改为最新时间
	 */
	private void setRead(String name) {
		// Nothing new means there is nothing to record, so no preference or database write
		// happens.
		if (!isNew(name)) {
			return;
		}
		// Copying the latest time into the "…ed" key makes isNew false until a newer time is
		// stored.
		String time = SPUtil.getString(getActivity(), name + "_unixtime", "0");
		SPUtil.saveString(getActivity(), name + "ed_unixtime", time);
		try {
			DbUtils dbutils = DbUtils.create(getActivity());
			// The RedPointInfo row is chosen by the uid preference, and only the column name +
			// "ed_time" is written. Any name other than "mycard" sets mybilled_time.
			RedPointInfo redPoint = dbutils.findFirst(Selector.from(RedPointInfo.class)
					.where("uid", "=", SPUtil.getString(getActivity(), "uid", "0")));
			if ("mycard".equals(name)) {
				redPoint.mycarded_time = time;
			} else {
				redPoint.mybilled_time = time;
			}
			dbutils.update(redPoint, name + "ed_time");
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}

	private View.OnClickListener myUserinfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), MyUserInfoActivity.class));
		}
	};

	private View.OnClickListener myshopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a loaded shop list the page is not switched.
			if (StaticInfo.myShopList == null) {
				showToast("数据错误，请退出程序重新进入！");
				return;
			}
			// The target fragment and currentPage are set before switchContent is called.
			HomeActivity h = (HomeActivity) getActivity();
			h.fragment = MineShopFragment.getInstance();
			HomeActivity.currentPage = HomeActivity.MYSHOP;
			h.switchContent();
		}
	};

	private View.OnClickListener cardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The read state is saved first, then the dot is hidden at once instead of waiting for
			// the next updateView.
			setRead("mycard");
			card_image_redpoint.setVisibility(View.INVISIBLE);
			startActivity(new Intent(getActivity(), MyDiscountWebActivity.class));
		}
	};

	private View.OnClickListener billListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setRead("mybill");
			bill_image_redpoint.setVisibility(View.INVISIBLE);
			// With no "url_mybill" preference the red point is still cleared, but no page opens.
			String url = SPUtil.getString(getActivity(), "url_mybill", "");
			if (!CheckUtil.isEmpty(url)) {
				startActivity(new Intent(getActivity(), MineWebActivity.class).putExtra("url", url).putExtra("type", "我的账单"));
			}
		}
	};

	private View.OnClickListener contactsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), FriendsActivity.class));
		}
	};

	private View.OnClickListener shopsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), MyShopActivity.class));
		}
	};

	private View.OnClickListener suggestionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), SuggestionActivity.class));
		}
	};

	private View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), SettingActivity.class));
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume redraws the header and badges after returning from the
		// screens opened here.
		updateView();
		MobclickAgent.onPageStart("我的主界面");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so that the page time is recorded.
		MobclickAgent.onPageEnd("我的主界面");
	}
}
