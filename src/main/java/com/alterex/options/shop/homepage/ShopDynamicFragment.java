/*
 * Shows a shop's page as a staff header above a paged news list, with an optional scrolling
 * banner, all filled from the shop homepage request. initialized reads sid and creator from the
 * host activity's intent, registers a "staffposition" receiver and asks for the first page.
 * onResponse routes each reply by its request key: SHOPHOMEPAGE replies go to shopHomepageFinish,
 * which rebuilds everything, and SHOPHOMEPAGEMORE replies from pull-up go to
 * shopHomepageMoreFinish, which appends news and advances the cursor. Child activities returning
 * RESULT_OK, the broadcast and a successful news delete all reload the first page. One static
 * instance is shared until onDestroy clears it.
 */
package com.alterex.options.shop.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.options.common.jsonbean.ShopNewsExtJB;
import com.alterex.options.shop.news.ShopNews;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.options.shop.news.ShopNewsAdapter;
import com.alterex.options.shop.news.ShopNewsSendActivity;
import com.alterex.options.shop.news.ShopNewsWebActivity;
import com.alterex.options.shop.staff.ShopStaffSeeActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.refreshview.PullToRefreshBase;
import com.alterex.util.view.refreshview.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺动态
 */
public class ShopDynamicFragment extends ParentFragment implements IRequest {

	/**
	 * Set by getInstance and cleared in onDestroy, but only while it still points at the fragment
	 * being destroyed.
	 */
	public static ShopDynamicFragment instance;
	
	@ViewInject(R.id.listview_news)
	PullToRefreshListView ptrlv;
	/**
	 * The inner list of ptrlv, taken in setupViews; it holds header_view and the news adapter.
	 */
	private ListView listview_news;
	
	/**
	 * Read from the intent extras and passed on unchanged to the web news page.
	 */
	String title;
	/**
	 * Shop id sent with every request; creator is compared with StaticInfo.uid to decide
	 * owner-only actions.
	 */
	String sid;
	String creator;
	ShopNewsAdapter newsAdapter;

	/**
	 * staffList holds every staff member from the last full load; shownStaffList holds only its
	 * first two when there are more than two.
	 */
	List<ShopStaff> staffList = new ArrayList<>();
	List<ShopStaff> shownStaffList = new ArrayList<>();
	List<ShopNews> newsList = new ArrayList<>();
	ShopHomeStaffAdapter staffAdapter;
	ListView listview_staff;
	LinearLayout btn_editstaff;
	/**
	 * Inflated once and reused as the news list header across reloads.
	 */
	View header_view;
	
	@ViewInject(R.id.led)
	TextView led;
	@ViewInject(R.id.ll_send_news)
	LinearLayout ll_send_news;
	@ViewInject(R.id.btn_news)
	Button btn_news;
	@ViewInject(R.id.btn_discount)
	Button btn_discount;

	/**
	 * The news_cursor of the last page that had one; pull-up sends it to fetch the page after it.
	 */
	private String cursor;

	/**
	 * Creates one shared fragment lazily; later calls return that same object until it is destroyed
	 * with its page, so its lists and cursor carry over between the page's tabs.
	 */
	public static ShopDynamicFragment getInstance(){
		if(instance==null){
			instance = new ShopDynamicFragment();
			return instance;
		}
		return instance;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.shop_dynamic;
	}

	@Override
	protected void setupViews(View parentView) {
		// The launching intent must carry extras here, because getExtras() is dereferenced
		// directly.
		title = ac.getIntent().getExtras().getString("title");
		// No parent is given, because the view is attached later as a list header rather than
		// placed in a layout.
		header_view = LayoutInflater.from(ac).inflate(R.layout.shop_home_header_staff, null);
		listview_staff = (ListView) header_view.findViewById(R.id.listview_staff);
		btn_editstaff = (LinearLayout) header_view.findViewById(R.id.btn_editstaff);
		btn_editstaff.setOnClickListener(seestaffListener);
		btn_editstaff.setVisibility(View.GONE);
		
		listview_news = ptrlv.getRefreshableView();
		// Only pull-up paging is used, so the pull-down callback below stays empty.
		ptrlv.setPullRefreshEnabled(false);
		ptrlv.setPullLoadEnabled(true);
		ptrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the MORE key so onResponse appends this page instead of replacing the list.
				NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGEMORE, ShopDynamicFragment.this, NetURL.shopHomepage(sid, cursor), ShopHomepageJB.class);
			}
			
		});
		
		// Both buttons share one listener, which picks the news type from the clicked view's id.
		btn_discount.setOnClickListener(sendNewsLintener);
		btn_news.setOnClickListener(sendNewsLintener);
	}
	
	/**查看店铺员工*/
	private View.OnClickListener seestaffListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(ac, ShopStaffSeeActivity.class).putExtra("sid", sid).putExtra("creator", creator), 0);
		}
	};
	
	/**发布动态或优惠**/
	private View.OnClickListener sendNewsLintener = new View.OnClickListener(){
		public void onClick(View v) {
			// For any other id the type stays null and is sent as a null extra.
			String type = null;
			switch(v.getId()){
			case R.id.btn_discount:
				type = "discount";
				break;
			case R.id.btn_news:
				type = "news";
				break;
			}
			// Request code 2; onActivityResult reloads the page when the sender returns RESULT_OK.
			startActivityForResult(new Intent(ac, ShopNewsSendActivity.class).putExtra("sid", sid).putExtra("type", type), 2);
		}
	};
	
	@Override
	protected void initialized() {
		sid = ac.getIntent().getStringExtra("sid");
		creator = ac.getIntent().getStringExtra("creator");
		// Falls back to the stored uid, with a default of "0", so the creator comparison below
		// always has a value to match.
		if(CheckUtil.isEmpty(StaticInfo.uid)){
			StaticInfo.uid = SPUtil.getString(ac, "uid", "0");
		}
		// The owner sees the send bar; shopHomepageFinish can also show it for editors, and
		// nothing here hides it again.
		if(!CheckUtil.isEmpty(creator) && creator.equals(StaticInfo.uid)){
			ll_send_news.setVisibility(View.VISIBLE);
			btn_editstaff.setVisibility(View.GONE);
		}

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("staffposition");
		// Unregistered in onDestroy; each "staffposition" broadcast triggers a full reload.
		ac.registerReceiver(mBroadcastReceiver, myIntentFilter);
		// An empty cursor asks for the first page, and its reply replaces all lists.
		NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 0:
			if(resultCode == Activity.RESULT_OK){
				NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
			}
			break;
		case 1:
			// Case 1 also sets RESULT_OK on the host activity, so that activity's caller learns
			// the shop changed.
			if(resultCode == Activity.RESULT_OK){
				//请求网络，刷新界面
				NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
				ac.setResult(Activity.RESULT_OK);
			}
			break;
		case 2:
			if(resultCode == Activity.RESULT_OK){
				NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
			}
			break;
		}
	}
	
	@Override
	public <T> void onResponse(int key, T t) {
		switch(key){
		case NetURL.SHOPHOMEPAGE:
			ShopHomepageJB b = (ShopHomepageJB) t;
			// Zero means success and a positive code shows the server message; a negative code
			// falls through with no action.
			if(b.errcode==0){
				shopHomepageFinish(b);
			}else if(b.errcode > 0){
				showToast(b.errmsg);
			}
			break;
		case NetURL.SHOPHOMEPAGEMORE:
			ShopHomepageJB bb = (ShopHomepageJB) t;
			if(bb.errcode==0){
				shopHomepageMoreFinish(bb);
			}else if(bb.errcode > 0){
				showToast(bb.errmsg);
			}
			// A refused page or one without news ends the loading state too.
			ptrlv.onPullUpRefreshComplete();
			break;
		case NetURL.SHOPUPDATEDUTY:
			BaseJB dutyResult = (BaseJB) t;
			if(dutyResult.errcode==0){
				showToast("更新成功");
			}else if(dutyResult.errcode > 0){
				showToast(dutyResult.errmsg);
			}
			break;
		case NetURL.SHOPDELNEWS:
			BaseJB delResult = (BaseJB) t;
			if(delResult.errcode==0){
				showToast("删除成功");
				// Reloading the first page is what removes the deleted item from the list.
				NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
			}else if(delResult.errcode > 0){
				showToast(delResult.errmsg);
			}
			break;
		}
		
	}
	
	/**
	 * Appends one page; a reply without newslist changes nothing here, and onResponse still ends
	 * the loading state.
	 */
	private void shopHomepageMoreFinish(ShopHomepageJB b){
		if(b.newslist != null){
			// A missing cursor marks the last page, so loading stops; the old cursor is kept but
			// is no longer used.
			if(b.news_cursor == null){
				ptrlv.setHasMoreData(false);
				ptrlv.setPullLoadEnabled(false);
			}else{
				cursor = b.news_cursor;
			}
			newsList.addAll(b.newslist);
			newsAdapter.update(newsList);
			newsAdapter.notifyDataSetChanged();
			
			ptrlv.onPullDownRefreshComplete();
			ptrlv.onPullUpRefreshComplete();
		}
	}

	/**
	 * Rebuilds each part only when the reply carries it, so a reply without stafflist keeps the
	 * previous staff adapter.
	 */
	private void shopHomepageFinish(ShopHomepageJB b){
		if(b.stafflist != null){
			staffList.clear();
			staffList.addAll(b.stafflist);
			// With more than two staff, only the first two are passed to the adapter with see-more
			// on. For example, 5 staff gives 2 rows; 2 or fewer staff are all shown.
			if(staffList.size() > 2){
				shownStaffList.clear();
				shownStaffList.add(staffList.get(0));
				if(staffList.size() > 1){
					shownStaffList.add(staffList.get(1));
				}
				// Reads shopinfo without a check, so any reply carrying stafflist must also carry
				// shopinfo.
				staffAdapter = new ShopHomeStaffAdapter(ac, shownStaffList, staffStateListener, b.shopinfo.sid);
				staffAdapter.setNeedSeeMore(true);
				staffAdapter.setPhone(b.shopinfo.phone);
				staffAdapter.setCreator(creator);
				staffAdapter.setDial_num(b.shopinfo.num_dial);
			}else{
				staffAdapter = new ShopHomeStaffAdapter(ac, staffList, staffStateListener, b.shopinfo.sid);
				staffAdapter.setPhone(b.shopinfo.phone);
				staffAdapter.setCreator(creator);
				staffAdapter.setDial_num(b.shopinfo.num_dial);
			}
			// is_editor can only reveal the send bar, never hide it.
			if(b.is_editor){
				ll_send_news.setVisibility(View.VISIBLE);
			}
			listview_staff.setAdapter(staffAdapter);
			Tools.setListViewHeight(listview_staff);
		}
		
		if(b.newslist != null){
			if(b.news_cursor == null){
				ptrlv.setHasMoreData(false);
				ptrlv.setPullLoadEnabled(false);
			}else{
				cursor = b.news_cursor;
				// after an earlier last page, a reload with more pages loads on again
				ptrlv.setHasMoreData(true);
				ptrlv.setPullLoadEnabled(true);
			}
			// Clears before adding, so a reload replaces the news instead of duplicating it.
			newsList.clear();
			newsList.addAll(b.newslist);
			// One loader is shared by the adapter and the scroll listener, so pausing during fast
			// scrolls affects the same image loads.
			BitmapUtils bitmapUtils = new BitmapUtils(ac);
			newsAdapter = new ShopNewsAdapter(ac, newsList, openNewsListener, newsLongClickListener, bitmapUtils);

			listview_news.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true));	// 快速滑动时暂停加载图片
			
			// Removing first stops repeated reloads from stacking the header, and adding it before
			// setAdapter keeps the order older platform versions require.
			listview_news.removeHeaderView(header_view);
			listview_news.addHeaderView(header_view);
			listview_news.setAdapter(newsAdapter);
		}
		
		if(b.shopinfo != null){
			setTitle(b.shopinfo.name);
			String shopled = b.shopinfo.led;
			// A null or empty banner text hides the banner.
			if((shopled != null && !"".equals(shopled))){
				led.setVisibility(View.VISIBLE);
				// 用空格补足到屏幕宽度，便于滚动显示
				StringBuffer sb = new StringBuffer();
				Paint paint = led.getPaint();
				String str = b.shopinfo.led;
				int textWidth = (int) paint.measureText(str);
				WindowManager wm = ac.getWindowManager();
				int wmwidth = wm.getDefaultDisplay().getWidth();
				int blackwidth = (int) paint.measureText(" ");
				// Example: a 1080 px screen, 600 px of text and 10 px per space give 480 px, so 48
				// spaces are appended. Text wider than the screen gets no padding.
				int width = wmwidth - textWidth;
				if(width > 0){
					int blacknums = width/blackwidth;
					for(int i=0; i<blacknums; i++){
						sb.append(" ");
					}
				}
				led.setText(b.shopinfo.led+sb.toString());
				// Focus lets the padded banner text run its scrolling.
				led.requestFocus();
			}else{
				led.setVisibility(View.GONE);
			}
		}
	}
	
	/**修改员工是否值班**/
	private CompoundButton.OnCheckedChangeListener staffStateListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The staff uid is read from a TextView in the same row as the switch; the duty flag
			// is sent as "true" or "false".
			View parent = (View) buttonView.getParent();
			TextView uid = (TextView) parent.findViewById(R.id.uid);
			NetUtils.stringRequestGet(NetURL.SHOPUPDATEDUTY, ShopDynamicFragment.this, NetURL.shopUpdateduty(sid, uid.getText().toString(), isChecked+""), BaseJB.class);
		}
	};

	private View.OnClickListener openNewsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Empty ext opens the plain news page. Otherwise ext is parsed as JSON and its url
			// opens the web page with this page's title.
			String ext = ((TextView)v.findViewById(R.id.ext)).getText().toString();
			if(CheckUtil.isEmpty(ext)){
				String newsId = ((TextView)v.findViewById(R.id.id)).getText().toString();
				startActivity(new Intent(ac, ShopNewsActivity.class).putExtra("newsId", newsId).putExtra("creator", creator));
			}else{
				ShopNewsExtJB extjb = GsonUtils.json2bean(ext, ShopNewsExtJB.class);
				String newsId = ((TextView)v.findViewById(R.id.id)).getText().toString();
				String type = ((TextView)v.findViewById(R.id.type)).getText().toString();
				startActivity(new Intent(ac, ShopNewsWebActivity.class).putExtra("url", extjb.url).putExtra("title", title).putExtra("type", type).putExtra("newsid", newsId));
			}
		};
	};
	
	private View.OnLongClickListener newsLongClickListener = new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			// Only the creator gets the delete dialog, but returning true consumes every long
			// press, so no click follows for anyone.
			if(StaticInfo.uid.equals(creator)){
				//如果是创建者
				String title = ((TextView)v.findViewById(R.id.title)).getText().toString();
				// Declared final so the dialog's click handler can read it; the delete reply is
				// handled in onResponse's SHOPDELNEWS case.
				final String newsId = ((TextView)v.findViewById(R.id.id)).getText().toString();
				showMyDialog(title);
				showMyDialogBtn1("删除").setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						NetUtils.stringRequestGet(NetURL.SHOPDELNEWS, ShopDynamicFragment.this, NetURL.shopDelnews(newsId), BaseJB.class);
						actionDialog.dismiss();
					}
				});
			}
			return true;
		}
	};
	
	@Override
	public void updateView() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Start and end use the same page name so the analytics calls pair up across onResume and
        // onPause.
        MobclickAgent.onPageStart("店铺服务页面"); //手动统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("店铺服务页面"); //手动统计页面
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in initialized.
		ac.unregisterReceiver(mBroadcastReceiver);
		// the next shop page gets a new fragment, not this one of a closed page
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only this action causes a reload, and it reloads the first page with an empty
            // cursor.
            if ("staffposition".equals(action)) {
                NetUtils.stringRequestGet(NetURL.SHOPHOMEPAGE, ShopDynamicFragment.this, NetURL.shopHomepage(sid, ""), ShopHomepageJB.class);
            }
        }
    };
}
