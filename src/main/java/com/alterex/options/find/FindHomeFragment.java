package com.alterex.options.find;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.alterex.base.ParentFragment;
import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.base.dbmodel.RedPointInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.find.discount.DiscountListActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.zxing.CaptureActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FindHomeFragment extends ParentFragment {

	@ViewInject(R.id.ll_find)
	LinearLayout ll_find;
	ImageView image_redpoint;
	public FindHomeAdapter findHomeAdapter;
	List<FuncListInfo> list;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.ll_privilege)
	LinearLayout ll_privilege;
	@ViewInject(R.id.ll_scan)
	LinearLayout ll_scan;
	@ViewInject(R.id.ll_living)
	LinearLayout ll_living;
	@ViewInject(R.id.ll_communication)
	LinearLayout ll_communication;
	public static FindHomeFragment instance;
	TextView unread_msg_number;
	@ViewInject(R.id.ll_active)
	LinearLayout ll_active;
	public static FindHomeFragment getInstance() {
		if (instance == null) {
			instance = new FindHomeFragment();
		} else {
			instance.onResume();
		}
		return instance;
	}

	private View.OnClickListener privilegeListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			getActivity().startActivity(new Intent(getActivity(),DiscountListActivity.class));
		}
	};


	private View.OnClickListener scanListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			boolean isMember = SPUtil.getBoolean(getActivity(),
					"isMember", false);
			if (!isMember) {
				startActivity(new Intent(getActivity(), RegisterLoginDialog.class));
				return;
			}

			getActivity().startActivity(
					new Intent(getActivity(), CaptureActivity.class));
		}
	};
	
	private View.OnClickListener livingListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			long baike_unixtime = Long.parseLong(SPUtil.getString(getActivity(),
					"baike_unixtime", "0"));
			long baiked_unixtime = Long.parseLong(SPUtil.getString(getActivity(),
					"baiked_unixtime", "0"));
			if (baike_unixtime > baiked_unixtime) {
				SPUtil.saveString(getActivity(),
						"baiked_unixtime", baike_unixtime + "");
				try {
					DbUtils dbutils = DbUtils.create(getActivity());
					RedPointInfo baikeinfo = dbutils.findFirst(Selector
							.from(RedPointInfo.class).where(
									"uid",
									"=",
									SPUtil.getString(getActivity(),
											"uid", "0")));
					baikeinfo.baiked_time = baike_unixtime + "";
					dbutils.update(baikeinfo, "baiked_time");
				} catch (DbException e) {
					CrashReport.postCatchedException(new Throwable(e.getMessage()));
				}
				
			}
			image_redpoint.setVisibility(View.INVISIBLE);
			
			String baikeUrl = SPUtil.getString(getActivity(), "url_baike", "");
			if (!CheckUtil.isEmpty(baikeUrl)) {
				Intent intent = new Intent(getActivity(), LivingWebActivity.class);
				intent.putExtra("url", baikeUrl);
				startActivity(intent);
			}
		}
	};
	private View.OnClickListener communicateListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			boolean isMember = SPUtil.getBoolean(getActivity(),
					"isMember", false);
			if (!isMember) {
				startActivity(new Intent(getActivity(), RegisterLoginDialog.class));
				return;
			}
			
			Intent intent = new Intent(getActivity(), ChatHomeActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.find_home;
	}

	@Override
	protected void setupViews(View contentView) {
		setTitle(getResources().getString(R.string.home_discorvery));
		//动态加载listview
		DbUtils dbUtils = DbUtils.create(getActivity());
		try {
			list = dbUtils.findAll(Selector.from(FuncListInfo.class).where("func_name", "=", "discover").orderBy("list_index").orderBy("item_index"));
		} catch (DbException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		if (list != null && 0 < list.size()) {
			ll_find.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			//footer
			View view = LayoutInflater.from(getActivity()).inflate (R.layout.listfooter_50dp, null);
			listview.addFooterView(view, null, false); 
			listview.setFooterDividersEnabled(false);
			
			findHomeAdapter = new FindHomeAdapter(getActivity(), list);
			listview.setAdapter(findHomeAdapter);
		} else {
			ll_find.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			
			image_redpoint = (ImageView) contentView.findViewById(R.id.image_redpoint);
			unread_msg_number = (TextView) contentView.findViewById(R.id.unread_msg_number);
			
			ll_privilege.setVisibility(View.GONE);
			
			ll_privilege.setOnClickListener(privilegeListener);
			ll_scan.setOnClickListener(scanListener);
			ll_living.setOnClickListener(livingListener);
			ll_communication.setOnClickListener(communicateListener);
			
			long baike_unixtime = Long.parseLong(SPUtil.getString(getActivity(), "baike_unixtime", "0"));
			long baiked_unixtime = Long.parseLong(SPUtil.getString(getActivity(), "baiked_unixtime", "0"));
			if (baike_unixtime > baiked_unixtime) {
				image_redpoint.setVisibility(View.VISIBLE);
			} else {
				image_redpoint.setVisibility(View.INVISIBLE);
			}
		}
		
		
	}


	@Override
	public void updateView() {

	}

	@Override
	protected void initialized() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("发现首页");
		updateUnreadMessageCount();
	}
	
	public void updateUnreadMessageCount() {
		if (unread_msg_number != null) {
			int msgCount = EMChatManager.getInstance().getUnreadMsgsCount();
			if (msgCount > 0) {
				unread_msg_number.setText(String.valueOf(msgCount));
				unread_msg_number.setVisibility(View.VISIBLE);
			} else {
				unread_msg_number.setVisibility(View.INVISIBLE);
			}
		} else {
			if (findHomeAdapter != null) {
				findHomeAdapter.notifyDataSetChanged();
			}
		}
	}
 	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("发现首页");
	}
}
