/*
 * Hosts the main screen: a bottom RadioGroup switches between four tab fragments in one
 * FrameLayout, and badge and red-dot views mark unseen content on each tab. onCreate fires several
 * GET requests with this activity as the IRequest callback; onResponse tells the replies apart by
 * their NetURL key and stores the results in StaticInfo statics. Each red dot is driven by a pair
 * of string timestamps in SharedPreferences, "x_unixtime" (latest from the server) and
 * "xed_unixtime" (last seen), mirrored into a RedPointInfo row for the current uid; a dot shows
 * when the first is larger. The IM receiver and listeners are registered in initIm and removed in
 * onDestroy, and the static instance lets listeners and other classes reach this activity.
 */
package com.alterex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.GroupChangeListener;
import com.easemob.exceptions.EaseMobException;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentFragment;
import com.alterex.base.dbmodel.ChatRecord;
import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.base.dbmodel.RedPointInfo;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.jsonbean.UserInfoJB;
import com.alterex.options.common.web.BulletinWebActivity;
import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.customer.ClientListJB;
import com.alterex.options.mine.friends.GroupsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserListJB;
import com.alterex.options.shop.ShopListJB;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.talk.ImUtil;
import com.alterex.options.talk.TalkHomeFragment;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.group.GroupDetailActivity;
import com.alterex.options.talk.group.GroupListJB;
import com.alterex.options.user.LoginJB;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.BadgeView;
import com.alterex.util.view.ToastUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends FragmentActivity implements IRequest{
	/**
	 * Application context, used by the red-dot code for SharedPreferences reads and writes.
	 */
	public Context applicationContext;
	private String TAG = "HomeActivity";
	@ViewInject(R.id.btn_shop)
	Button btn_shop;
	@ViewInject(R.id.btn_mine_point)
	RelativeLayout btn_mine_point;

	/**
	 * Read once from the "isMember" preference in onCreate. It picks whether the mine-tab red dot
	 * or the register/login button is shown, and gates the mine-related red dots in followShop and
	 * updateUnreadAddressLable.
	 */
	boolean isMember;
	
	@ViewInject(R.id.btn_mine)
	Button btn_mine;
	
	@ViewInject(R.id.btn_active)
	RelativeLayout btn_active;
	
	@ViewInject(R.id.btn_find)
	RelativeLayout btn_find;

	@ViewInject(R.id.rb_shop)
	RadioButton rb_shop;

	@ViewInject(R.id.rb_activie)
	RadioButton rb_activie;

	@ViewInject(R.id.rb_find)
	RadioButton rb_find;

	@ViewInject(R.id.rb_mine)
	RadioButton rb_mine;
	
	@ViewInject(R.id.home_tab_radio)
	RadioGroup home_tab_radio;

	@ViewInject(R.id.home_frameLayout)
	FrameLayout home_frameLayout;
	
	private DbUtils dbutils;
	/**
	 * Badge on btn_shop showing how many ShopInfo rows have a non-zero total; it is created in
	 * onCreate and must exist before updateUnreadShopMessageLabel runs.
	 */
	BadgeView badge_shop;
    /**
     * Root of the dialog view inflated by myBuilder; kept in a field so the caller can find the
     * dialog's children after showing it.
     */
    private View CustomView;
    private PushAgent mPushAgent;
    private NewMessageBroadcastReceiver msgReceiver;
	
	MyLocationListener myLocationListener;
	
	/**
	 * Cache for NewMessageBroadcastReceiver: the chat id of the last incoming message and that
	 * chat's cfg_silent value.
	 */
	public static String isSlient,userId;

	/**
	 * Toggle for the group-removal toast. While GroupDetailActivity.groupManager is empty, removal
	 * events alternate: the first sets it to 1 and shows the toast, the second resets it to 0 with
	 * no toast, the third toasts again.
	 */
	public static int removeCount = 0;
	
	/**
	 * Key of the tab now shown. switchContent also stores it in page to tell whether that tab's
	 * fragment was already added.
	 */
	public static String currentPage = "";
	public static String SHOP = "shop";
	public static String ACTIVE = "active";
	public static String FIND = "find";
	public static String MINE = "mine";
	public static String MYSHOP = "myshop";

	/**
	 * Pending friend-request count, kept in step with the "newFriendsCount" preference, which
	 * holds it as a string.
	 */
	public static int newFriendsCount;
	
	/**
	 * One-shot tab request: onResume reads it, clears it, then checks the matching radio button.
	 */
	public static HomeTab tabItem;
	
	/**
	 * Set in onCreate; used as the Context by the inner listeners, by NetURL.mcontext and by code
	 * outside this class.
	 */
	public static HomeActivity instance;
	/**
	 * 底部点击按钮监听事件
	 */
	private View.OnClickListener btnmineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(HomeActivity.this,RegisterLoginDialog.class));
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// One DbUtils shared by initRedPoint, followShop and updateUnreadShopMessageLabel.
		dbutils = DbUtils.create(this);
		NetURL.mcontext = instance;
		applicationContext = this.getApplicationContext();
		setContentView(R.layout.home_activity);
		// Views must be injected before the tab listener is set and before any visibility call
		// below.
		ViewUtils.inject(this);
		ShopMainFragment.isInitedADs = false;
		
		home_tab_radio.setOnCheckedChangeListener(homeTabListener);
		isMember = SPUtil.getBoolean(HomeActivity.this, "isMember", false);
		if(isMember){
			btn_mine_point.setVisibility(View.INVISIBLE) ;
			btn_mine.setVisibility(View.GONE) ;
		}else{
			btn_mine_point.setVisibility(View.GONE) ;
			btn_mine.setVisibility(View.VISIBLE) ;
			btn_mine.setOnClickListener(btnmineListener) ;
		}
		// Runs before rb_shop is checked, because checking it sends the FOLLOWSHOP request, and
		// followShop expects the RedPointInfo row for this uid that initRedPoint creates when it
		// is missing.
		initRedPoint();
		// Checking the radio button fires homeTabListener, which adds the shop fragment and sends
		// the FOLLOWSHOP request.
		rb_shop.setChecked(true);
		
        // Five requests go out in one batch. Every reply comes back through onResponse with the
        // first argument as its key; the order of arrival is not fixed.
        NetUtils.stringRequestGet(NetURL.USERINFO, this, NetURL.userInfo("" + StaticInfo.uid), UserInfoJB.class);
		NetUtils.stringRequestGet(NetURL.FOLLOWUSER, this, NetURL.followUser(""), UserListJB.class);
		NetUtils.stringRequestGet(NetURL.USERSHOP, this, NetURL.userShop(), ShopListJB.class);
		NetUtils.stringRequestGet(NetURL.FOLLOWGROUP, this, NetURL.followGroup(""), GroupListJB.class);
		NetUtils.stringRequestGet(NetURL.FOLLOWNEWUSER, instance,NetURL.followNewuser(), UserListJB.class);
		
		// Starts the IM login on a background thread and the push setup here; initIm, which
		// registers the message listeners, is not called from this method.
		loginIm();
		initUmengPush();
		myLocationListener = new MyLocationListener();
		// The listener is registered before start so the first fix reaches it. MyLocationListener
		// stops the client after that one fix.
		FingertipApplication.instance.locationClient.registerLocationListener(myLocationListener);
		FingertipApplication.instance.locationClient.start();
		badge_shop = new BadgeView(this, btn_shop);
		badge_shop.setBadgePosition(2);
		badge_shop.setGravity(Gravity.CENTER);
		badge_shop.setTextSize(10);
		// Called with 0, so every ShopInfo row is counted; the badge must already be set up, as
		// updateUnreadShopMessageLabel writes to it.
		updateUnreadShopMessageLabel(0);
		
		MobclickAgent.updateOnlineConfig(this.getApplicationContext());
		MobclickAgent.openActivityDurationTrack(false);
		UmengUpdateAgent.update(this);
		
		//展示公告
		String bulletin = SPUtil.getString(HomeActivity.this, "bulletin", "");
		boolean isshowbulletin = SPUtil.getBoolean(HomeActivity.this, "isshowbulletin", true);
		if(!CheckUtil.isEmpty(bulletin) && isshowbulletin)
		{
			SPUtil.saveboolean(this, "isshowbulletin", false);
			startActivity(new Intent(this,BulletinWebActivity.class));
		}
	}
	
	/**
	 * 初始化红点
	 */
	private void initRedPoint()
	{
		// Loads the RedPointInfo row for the uid in preferences. If found, the "latest" time of
		// each function not among the installed FuncListInfo item_ids is zeroed and saved. All
		// twelve timestamps are then copied into preferences. For example, with only url_baike
		// installed, the mycard, mybill, clientcenter and myservice latest times become "0", which
		// cannot exceed a seen time of 0 or more, so those dots stay off. active_time is never
		// zeroed here.
		try {
				RedPointInfo redPointInfo = dbutils.findFirst(Selector.from(RedPointInfo.class).where("uid","=",SPUtil.getString(HomeActivity.instance, "uid", "")));
				if(redPointInfo!=null){
					//先获取之前安装的功能
					List<String> itemType = new ArrayList<String>();
					List<FuncListInfo> itemList = dbutils.findAll(Selector.from(FuncListInfo.class));
					if(itemList!=null){
						for(int i=0;i<itemList.size();i++){
							itemType.add(itemList.get(i).item_id);
						}
					}

					//判断是否存在，不存在则赋值为0
					if(!itemType.contains("url_baike")){
						redPointInfo.baike_time = "0";
					}
					if(!itemType.contains("url_mycard")){
						redPointInfo.mycard_time = "0";
					}
					if(!itemType.contains("url_mybill")){
						redPointInfo.mybill_time = "0";
					}
					if(!itemType.contains("client_center")){
						redPointInfo.clientcenter_time = "0";
					}
					if(!itemType.contains("url_myservice")){
						redPointInfo.myservice_time = "0";
					}

                    // Only the five columns that may have changed are written back; the seen times
                    // and active_time stay as stored.
                    dbutils.update(redPointInfo, "baike_time","mycard_time","mybill_time","clientcenter_time","myservice_time");
					SPUtil.saveString(HomeActivity.instance, "active_unixtime", redPointInfo.active_time);
					SPUtil.saveString(HomeActivity.instance, "actived_unixtime", redPointInfo.actived_time);
					SPUtil.saveString(HomeActivity.instance, "baike_unixtime", redPointInfo.baike_time);
					SPUtil.saveString(HomeActivity.instance, "baiked_unixtime", redPointInfo.baiked_time);
					SPUtil.saveString(HomeActivity.instance, "mycard_unixtime", redPointInfo.mycard_time);
					SPUtil.saveString(HomeActivity.instance, "mycarded_unixtime", redPointInfo.mycarded_time);
					SPUtil.saveString(HomeActivity.instance, "mybill_unixtime", redPointInfo.mybill_time);
					SPUtil.saveString(HomeActivity.instance, "mybilled_unixtime", redPointInfo.mybilled_time);
					SPUtil.saveString(HomeActivity.instance, "clientcenter_unixtime", redPointInfo.clientcenter_time);
					SPUtil.saveString(HomeActivity.instance, "clientcentered_unixtime", redPointInfo.clientcentered_time);
					SPUtil.saveString(HomeActivity.instance, "myservice_unixtime", redPointInfo.myservice_time);
					SPUtil.saveString(HomeActivity.instance, "myserviced_unixtime", redPointInfo.myserviced_time);
				}else{
					//从数据库新建一条
					RedPointInfo newRedPointInfo = new RedPointInfo();
					newRedPointInfo.uid  = SPUtil.getString(HomeActivity.instance, "uid", "");
					newRedPointInfo.active_time  = "0";
					newRedPointInfo.actived_time  = "0";
					newRedPointInfo.baike_time  = "0";
					newRedPointInfo.baiked_time  = "0";
					newRedPointInfo.mycard_time  = "0";
					newRedPointInfo.mycarded_time  = "0";
					newRedPointInfo.mybill_time  = "0";
					newRedPointInfo.mybilled_time  = "0";
					newRedPointInfo.myservice_time  = "0";
					newRedPointInfo.myserviced_time  = "0";
					newRedPointInfo.clientcenter_time  = "0";
					newRedPointInfo.clientcentered_time  = "0";
					dbutils.save(newRedPointInfo);
					SPUtil.saveString(HomeActivity.instance, "active_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "actived_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "baike_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "baiked_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "mycard_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "mycarded_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "mybill_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "mybilled_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "clientcenter_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "clientcentered_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "myservice_unixtime", "0");
					SPUtil.saveString(HomeActivity.instance, "myserviced_unixtime", "0");
				}
		}catch (DbException e) {
			// Database errors are only reported to Bugly; the preferences keep whatever values
			// they had before.
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
	}

	/**
	 * Enables push, registers the uid under the alias type "alterex" on a background task, and
	 * uploads the device token. The uid falls back to "0" when none is saved.
	 */
	private void initUmengPush() {
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		String device_token = UmengRegistrar.getRegistrationId(this);
		String uid = SPUtil.getString(this, "uid", "0");

		new AddAliasTask(uid, "alterex").execute();
		Log.i(TAG, "友盟推送device_token:" + device_token);
		//存入Sharepreference
		String client_token = SPUtil.getString(this, "client_token", "");
		// The token is uploaded only when none has been saved yet and the SDK has one. It is saved
		// before the POST, so a failed upload is not retried on the next launch; the reply lands
		// in onResponse under USERUPDATEINFO.
		if (CheckUtil.isEmpty(client_token) && !CheckUtil.isEmpty(device_token)) {
	        SPUtil.saveString(this, "client_token", device_token);
	    	Map<String, Object> map = new HashMap<String, Object>();
	    	map.put("client_token", device_token);
	    	NetUtils.jsonObjectRequestPost(NetURL.USERUPDATEINFO, this, NetURL.userUpdateinfo(), BaseJB.class, map);
		}
		
		//统计应用启动数据
		PushAgent.getInstance(instance).onAppStart();
	}

	/**
	 * Maps the checked radio button to currentPage and that tab's singleton fragment, then
	 * switches to it and refreshes it. RadioGroup calls this only when the checked button changes.
	 */
	private RadioGroup.OnCheckedChangeListener homeTabListener = new RadioGroup.OnCheckedChangeListener() {
	    
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
    	    switch (checkedId) {
            case R.id.rb_shop:
                currentPage = SHOP;
                fragment = ShopMainFragment.getInstance();
				// Each time the shop tab is opened, the followed-shop list and its push timestamps
				// are fetched again; followShop handles the reply.
				checkShopStatus();
                break;

            case R.id.rb_activie:
                currentPage = ACTIVE;
                fragment = TalkHomeFragment.getInstance();
                // Opening the active tab hides its dot and marks active content as seen: the
                // latest active time is copied into actived_time in the database and in
                // preferences, so active_unixtime > actived_unixtime in updateActiveMsg is false
                // until a newer time arrives.
                btn_active.setVisibility(View.INVISIBLE);

				try{
					DbUtils dbutils = DbUtils.create(instance);
					RedPointInfo redPoint = dbutils.findFirst(Selector.from(RedPointInfo.class).where("uid","=",SPUtil.getString(HomeActivity.instance, "uid", "0")));
					redPoint.actived_time = SPUtil.getString(HomeActivity.instance, "active_unixtime", "0") ;
					dbutils.update(redPoint,"actived_time");
					SPUtil.saveString(HomeActivity.instance, "actived_unixtime", redPoint.actived_time);
				}catch(DbException e){
					CrashReport.postCatchedException(new Throwable(e.getMessage()));
				}
                break;

            case R.id.rb_find:
                currentPage = FIND;
                fragment = FindHomeFragment.getInstance();
                break;

            case R.id.rb_mine:
                currentPage = MINE;
                fragment = MineHomeFragment.getInstance();
                break;

            default:
                currentPage = SHOP;
                fragment = ShopMainFragment.getInstance();
                break;
            }
    	    
			// All four cases and the default set fragment, so the fragment is shown and asked to
			// refresh its view.
			if(fragment!=null){
				switchContent();
				fragment.updateView();
			}
		}
		
		private void checkShopStatus()
		{
			String url = NetURL.followShop("" , "0");
			NetUtils.stringRequestGet(NetURL.FOLLOWSHOP, instance, url, ShopListJB.class);
		}
	};
	
    public ParentFragment fragment = null;
    public ParentFragment preFragment = null;
	/**
	 * Hides the previous tab and either adds the new fragment, the first time its key is seen, or
	 * shows the copy already added. For example, shop then find then shop: shop is added; shop
	 * hidden and find added; find hidden and shop shown. The transaction is committed before this
	 * returns, but the fragment manager runs it later.
	 */
	public void switchContent() {
		FragmentTransaction beginTran=getSupportFragmentManager().beginTransaction();
		if(null != preFragment)
		{
			beginTran.hide(preFragment);
		}
		if(null == page || 0 == page.size() || !page.contains(currentPage))
		{
			page.add(currentPage);
			beginTran.add(R.id.home_frameLayout, fragment);
		}
		else
		{
			beginTran.show(fragment);
		}
		preFragment = fragment;
		beginTran.commit();
	}
	
	/**
	 * Keys of tabs whose fragments have already been added to home_frameLayout; one entry per tab,
	 * never removed.
	 */
	List<String> page = new ArrayList<String>();
	private MyConnectionListener connectionListener = new MyConnectionListener();
	private HomeGroupChangeListener groupChangeListener = new HomeGroupChangeListener();

	/**
	 * ImUtil.imLogin runs on a new thread, so onCreate does not wait for it.
	 */
	private void loginIm() {
		new Thread(new Runnable() {
			public void run() {
				ImUtil.imLogin();
			}
		}).start();
	}

	/**
	 * Registers the new-message receiver at priority 3 and the connection, contact and group
	 * listeners. The receiver aborts the ordered broadcast it handles, so lower-priority receivers
	 * do not get those messages.
	 */
	public void initIm() {
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);
		EMChatManager.getInstance().addConnectionListener(connectionListener);

		// 从服务器获取环信群组
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StaticInfo.imGroups = EMGroupManager.getInstance().getGroupsFromServer();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// setContactListener监听联系人的变化等
		EMContactManager.getInstance().setContactListener(new MyContactListener());
		// 注册群聊相关的listener
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		// 通知sdk，UI 已经初始化完毕，注册了相应的receiver和listener, 可以接受broadcast了
		EMChat.getInstance().setAppInited();
		
		// Marks the conversation list as stale so ChatHomeActivity reloads it.
		ChatHomeActivity.dataChanged = true;
	}

	/**
	 * Counts ShopInfo rows with a total above zero: all rows when cid is 0, otherwise only rows
	 * whose comm equals cid. For example, rows with totals 2, 0 and 1 show "2". A null or empty
	 * result returns early and leaves the badge as it was; a database error leaves the count at 0,
	 * which hides the badge.
	 */
	public void updateUnreadShopMessageLabel(int cid) {
		// get unread message count
		int count = 0;
		try {
			List<ShopInfo> shopinfo = new ArrayList<ShopInfo>();
			if(cid == 0)
			{
				shopinfo = dbutils.findAll(ShopInfo.class);
			}
			else
			{
				shopinfo = dbutils.findAll(Selector.from(ShopInfo.class).where("comm", "=", cid));
			}
			if (shopinfo == null || shopinfo.isEmpty()){
				return;}
			for (ShopInfo shop : shopinfo) {
				if(shop.getTotal() > 0)
				{
					count +=1;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (count > 0) {
			badge_shop.setText(String.valueOf(count));
			badge_shop.show();
		} else {
			badge_shop.hide();
		}
	}
	
	/**
	 * 更新现场红点信息
	 */
	public void updateActiveMsg() {
		// Both times are stored as strings and parsed here; a non-numeric stored value makes
		// parseLong throw. For example, 1700 and 1600 show the dot; equal values hide it.
		long active_unixtime = Long.parseLong(SPUtil.getString(instance, "active_unixtime", "0")) ;
		long actived_unixtime = Long.parseLong(SPUtil.getString(instance, "actived_unixtime", "0")) ;
		if(active_unixtime>actived_unixtime){
			btn_active.setVisibility(View.VISIBLE);
		}else{
			btn_active.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the find-tab dot. Unread IM messages always show it and refresh FindHomeFragment's
	 * count when that tab is open; with none unread, the dot depends on the baike latest time
	 * being newer than its seen time.
	 */
	public void updateUnreadLabel() {
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
		if (count > 0) {
			btn_find.setVisibility(View.VISIBLE);
			
			if(fragment != null && currentPage.equals(FIND)){
				FindHomeFragment.getInstance().updateUnreadMessageCount();
			}
		}else{
			long baike_unixtime = Long.parseLong(SPUtil.getString(instance, "baike_unixtime", "0")) ;
			long baiked_unixtime = Long.parseLong(SPUtil.getString(instance, "baiked_unixtime", "0")) ;
			if(baike_unixtime>baiked_unixtime){
				btn_find.setVisibility(View.VISIBLE);//显示红点
			}else{
				btn_find.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Posts to the UI thread, since it is also called from the IM contact listener. Members only:
	 * pending friend requests show the mine dot; otherwise it depends on the mine-related
	 * timestamp pairs.
	 */
	public void updateUnreadAddressLable() {
		runOnUiThread(new Runnable() {
			public void run() {
				//显示我的界面红点
				if(isMember){
					newFriendsCount = Integer.parseInt(SPUtil.getString(instance, "newFriendsCount", "0"));
					if (newFriendsCount > 0) {
						btn_mine_point.setVisibility(View.VISIBLE);
						if(fragment != null && currentPage.equals(MINE))
							MineHomeFragment.getInstance().updateUnreadAddressLable();
					}else{
						long mycard_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mycard_unixtime", "0")) ;
						long mycarded_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mycarded_unixtime", "0")) ;
						long mybill_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mybill_unixtime", "0")) ;
						long mybilled_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mybilled_unixtime", "0")) ;
						long clientcenter_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "clientcenter_unixtime", "0")) ;
						long clientcentered_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "clientcentered_unixtime", "0")) ;
						long myservice_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "myservice_unixtime", "0")) ;
						long myserviced_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "myserviced_unixtime", "0")) ;
						boolean mycardRedpoint,mybillRedpoint,clientcenterRedpoint,myserviceRedpoint;
						
						mycardRedpoint = mycard_unixtime>mycarded_unixtime;
						mybillRedpoint = mybill_unixtime>mybilled_unixtime;
						clientcenterRedpoint = clientcenter_unixtime>clientcentered_unixtime;
						myserviceRedpoint = myservice_unixtime>myserviced_unixtime;
						
						// A non-empty "shop" preference, saved by getUserInfo, means all four
						// pairs count; otherwise only mycard and mybill do. For example, a user
						// without a shop whose clientcenter time is 5 against a seen time of 3,
						// with the other pairs equal, gets no dot.
						String isshop = SPUtil.getString(instance, "shop", "");
						if(!CheckUtil.isEmpty(isshop)){
							if(mycardRedpoint || mybillRedpoint || clientcenterRedpoint || myserviceRedpoint){
								btn_mine_point.setVisibility(View.VISIBLE);//显示红点
							}else{
								btn_mine_point.setVisibility(View.INVISIBLE);
							}
						}else{
							if(mycardRedpoint || mybillRedpoint){
								btn_mine_point.setVisibility(View.VISIBLE);//显示红点
							}else{
								btn_mine_point.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Returns a Holo Light builder around the customdialog layout. The inflated view is kept in
	 * CustomView, so the caller looks up the buttons and text through that field after showing the
	 * dialog.
	 */
	protected AlertDialog.Builder myBuilder() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		CustomView = inflater.inflate(R.layout.customdialog, null);
		mBuilder.setView(CustomView);
		return mBuilder;
	}

	/**
	 * The first back-key press, repeats excluded, moves the app to the background and is consumed,
	 * so this activity is not finished by back.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			FingertipApplication.toBackground(HomeActivity.this);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Each case casts the reply to the bean type requested with that key. errcode 0 is success; a
	 * positive code shows errmsg as a toast; a negative code is ignored.
	 */
	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case NetURL.USERUPDATEINFO:
			BaseJB baseJb = (BaseJB) t;
			if (baseJb.errcode == 0) {
				
			} else {
				if (baseJb.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, baseJb.errmsg);
				}
			}
			break;
		case NetURL.USERINFO:
			UserInfoJB jb = (UserInfoJB) t;
			if (jb.errcode == 0) {
				getUserInfo(jb);
			} else {
				if (jb.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, jb.errmsg);
				}
			}
			break;
			
		case NetURL.USERSHOP:
            ShopListJB slb = (ShopListJB) t;
            if (slb.errcode == 0) {
                    if(slb.shoplist != null)
                    {
                            StaticInfo.myShopList = slb.shoplist;
                            if(StaticInfo.myShopList!=null&&StaticInfo.myShopList.size()>0){
                                    // A successful shop list triggers a second request for the
                                    // first shop's client list, answered by the CUSTOMERCENTER
                                    // case below.
                                    NetUtils.stringRequestGet(NetURL.CUSTOMERCENTER, this, NetURL.customerCenter(StaticInfo.myShopList.get(0).sid),ClientListJB.class);
                            }
                    }
            } else {
                    if (slb.errcode > 0) {
                            ToastUtil.showShort(HomeActivity.this, slb.errmsg);
                    }
            }
            break;
            
		case NetURL.CUSTOMERCENTER:
			ClientListJB ccjb = (ClientListJB) t;
			if (ccjb.errcode == 0) {
				// A null client list leaves the previous StaticInfo.customers in place; FOLLOWUSER
				// and FOLLOWNEWUSER below do the same.
				if(ccjb.clientlist != null)
				{
					StaticInfo.customers = ccjb.clientlist;
				}
			} else {
				if (ccjb.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, ccjb.errmsg);
				}
			}
			break;

		case NetURL.FOLLOWGROUP:
			GroupListJB gl = (GroupListJB) t;
			if (gl.errcode == 0) {
				// Unlike the other cases, the group list is stored even when it is null.
				StaticInfo.grouplist = gl.grouplist;
			} else {
				if (gl.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, gl.errmsg);
				}
			}
			break;
		case NetURL.FOLLOWUSER:
			UserListJB userListJb = (UserListJB) t;
			if (userListJb.errcode == 0) {
				if(userListJb.userlist != null)
				{
					StaticInfo.friends = userListJb.userlist;
				}
			} else {
				if (userListJb.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, userListJb.errmsg);
				}
			}
			break;

		case NetURL.FOLLOWNEWUSER:
			UserListJB nfu = (UserListJB) t;
			// Errors for the new-friends request are dropped without a toast.
			if (nfu.errcode == 0) {
				if(nfu.userlist!=null)
				{
					StaticInfo.newFriends = nfu.userlist;
				}
			}
			break;
			
		case NetURL.FOLLOWSHOP:
			ShopListJB sb = (ShopListJB) t;
			if(sb.errcode == 0)
			{
				followShop(sb);
			} else {
				if (sb.errcode > 0) {
					ToastUtil.showShort(HomeActivity.this, sb.errmsg);
				}
			}
			break;
		default:

			break;
		}

	}

	/**
	 * Logs in as a guest: the POST carries the StaticInfo location, whatever it holds at that
	 * moment, along with client and device details and an empty push token. The reply goes to the
	 * anonymous IRequest here, not to onResponse, so GUESTLOGIN has no case there.
	 */
	private void stroll() {
		String guest_token = CommonUtils.getUUID(this);
		Map<String, Object> map = new HashMap<String, Object>();
        String myInfo = CommonUtils.getPhoneInfo();
        PackageInfo packinfo = CommonUtils.getVersionName(this);
        
		map.put("coordtype", NetURL.coordtype);
		map.put("lng", StaticInfo.longitude);
		map.put("lat", StaticInfo.latitude);
		map.put("client_type", "android");
		map.put("client_ver", packinfo.versionName);
		map.put("client_build", getResources().getString(R.string.app_build_version));
		map.put("client_os", Build.VERSION.RELEASE);
		map.put("client_info", myInfo);
		map.put("client_token", "");
		NetUtils.jsonObjectRequestPost(NetURL.GUESTLOGIN, new IRequest() {

			@Override
			public <T> void onResponse(int key, T t) {
				LoginJB jb = (LoginJB) t;
				if (jb.errcode == 0) {
					loginSuccess(jb);
				} else {
					if (jb.errcode > 0) {
						ToastUtil.showShort(HomeActivity.this, jb.errmsg);
						CrashReport.postCatchedException(new Throwable(jb.errmsg));
					}
				}
			}
		}, NetURL.guestLogin(guest_token), LoginJB.class, map);
	}

	/**
	 * Stores the new guest session and restarts this screen so onCreate runs again with the new
	 * uid and token.
	 */
	private void loginSuccess(LoginJB jb) {
		// Drops the final character of jb.api before it becomes the request base; an empty api
		// would make substring throw.
		String api = jb.api.substring(0, jb.api.length() - 1);
		NetURL.setNewBase(api);

		StaticInfo.uid = String.valueOf(jb.uid);
		try {
			// The access token is URL-encoded once here and stored encoded in NetURL.token and in
			// preferences.
			NetURL.token = URLEncoder.encode(jb.access_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CrashReport.postCatchedException(new Throwable(e.getMessage()));
		}
		SPUtil.saveString(this, "api", api);
		SPUtil.saveString(this, "uid", StaticInfo.uid);
		SPUtil.saveString(this, NetURL.SP_ACCESSTOKEN, NetURL.token);
		SPUtil.saveString(this, "pwdSHA1", Tools.SHA1("GUEST_PASSWORD_PLACEHOLDER"));
		SPUtil.saveboolean(this, "isMember", false);
		SPUtil.saveboolean(this, "loginstatus", true);
		AppConfigUtil appConfig = new AppConfigUtil(getApplicationContext());
		appConfig.initAppConfig();

		// A new HomeActivity is started and this one finished, so its listeners are removed in
		// onDestroy.
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	/**
	 * Handles the FOLLOWSHOP reply in two parts: pushlist updates the red-dot timestamps, and
	 * shoplist updates the per-shop unread totals behind the shop badge.
	 */
	private void followShop(ShopListJB shopListJb)
	{
		if (shopListJb.pushlist!=null) {
			List<String> itemType = new ArrayList<String>();
			try {
				List<FuncListInfo> itemList = dbutils.findAll(Selector.from(FuncListInfo.class));
				if(itemList!=null){
					for(int i=0;i<itemList.size();i++){
						itemType.add(itemList.get(i).item_id);
					}
				}
				// Assumes initRedPoint has already created this row; each category's latest time
				// is set on it and saved in one update at the end.
				RedPointInfo redPointInfo = dbutils.findFirst(Selector.from(RedPointInfo.class).where("uid","=",SPUtil.getString(HomeActivity.instance, "uid", "")));

				//现场红点
				if(shopListJb.pushlist.active!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.active.last_unixtime)){
					SPUtil.saveString(applicationContext, "active_unixtime", shopListJb.pushlist.active.last_unixtime);
					updateActiveMsg();
					redPointInfo.active_time = shopListJb.pushlist.active.last_unixtime;
				}
				//秀时代红点
				if(itemType.contains("url_baike"))
				if(shopListJb.pushlist.baike!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.baike.last_unixtime)){
					SPUtil.saveString(applicationContext, "baike_unixtime", shopListJb.pushlist.baike.last_unixtime);
					updateUnreadLabel();
					redPointInfo.baike_time = shopListJb.pushlist.baike.last_unixtime;
				}
				//我的名片红点
				if(itemType.contains("url_mycard"))
				if(isMember&&shopListJb.pushlist.mycard!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.mycard.last_unixtime)){
					SPUtil.saveString(applicationContext, "mycard_unixtime", shopListJb.pushlist.mycard.last_unixtime);
					long mycard_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mycard_unixtime", "0")) ;
					long mycarded_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mycarded_unixtime", "0")) ;
					// This only ever turns the mine dot on; hiding it is left to
					// updateUnreadAddressLable.
					if(mycard_unixtime>mycarded_unixtime){
						btn_mine_point.setVisibility(View.VISIBLE);
					}
					redPointInfo.mycard_time = shopListJb.pushlist.mycard.last_unixtime;
				}
				//我的账单红点
				if(itemType.contains("url_mybill"))
				if(isMember&&shopListJb.pushlist.mybill!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.mybill.last_unixtime)){
					SPUtil.saveString(applicationContext, "mybill_unixtime", shopListJb.pushlist.mybill.last_unixtime);
					long mybill_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mybill_unixtime", "0")) ;
					long mybilled_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "mybilled_unixtime", "0")) ;
					if(mybill_unixtime>mybilled_unixtime){
						btn_mine_point.setVisibility(View.VISIBLE);
					}
					redPointInfo.mybill_time = shopListJb.pushlist.mybill.last_unixtime;
				}
				
				//客户中心
				String isshop = SPUtil.getString(instance, "shop", "");
				// Client center and after-sales also require a non-empty "shop" preference and
				// membership.
				if(itemType.contains("client_center"))
				if(!CheckUtil.isEmpty(isshop)&&isMember&&shopListJb.pushlist.clientcenter!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.clientcenter.last_unixtime)){
					SPUtil.saveString(applicationContext, "clientcenter_unixtime", shopListJb.pushlist.clientcenter.last_unixtime);
					long clientcenter_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "clientcenter_unixtime", "0")) ;
					long clientcentered_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "clientcentered_unixtime", "0")) ;
					if(clientcenter_unixtime>clientcentered_unixtime){
						btn_mine_point.setVisibility(View.VISIBLE);
					}
					redPointInfo.clientcenter_time = shopListJb.pushlist.clientcenter.last_unixtime;
				}
				//售后服务
				if(itemType.contains("url_myservice"))
				if(!CheckUtil.isEmpty(isshop)&&isMember&&shopListJb.pushlist.myservice!=null&&!CheckUtil.isEmpty(shopListJb.pushlist.myservice.last_unixtime)){
					SPUtil.saveString(applicationContext, "myservice_unixtime", shopListJb.pushlist.myservice.last_unixtime);
					long myservice_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "myservice_unixtime", "0")) ;
					long myserviced_unixtime = Long.parseLong(SPUtil.getString(applicationContext, "myserviced_unixtime", "0")) ;
					if(myservice_unixtime>myserviced_unixtime){
						btn_mine_point.setVisibility(View.VISIBLE);
					}
					redPointInfo.myservice_time = shopListJb.pushlist.myservice.last_unixtime;
				}
				// All six columns are written, including ones no branch changed, which keep their
				// loaded values.
				dbutils.update(redPointInfo, "active_time","baike_time","mycard_time","mybill_time","clientcenter_time","myservice_time");
			} catch (DbException e) {
				CrashReport.postCatchedException(new Throwable(e.getMessage()));
			}
		}
		// For each followed shop, a new row starts with total 0. An existing row gains one when
		// the server time is newer: stored "100" with total 2 and server "150" become total 3 and
		// "150"; an equal or older time changes nothing.
		if(shopListJb.shoplist != null)
		{
			StaticInfo.shoplistHome = shopListJb.shoplist;
			List<Shop> shoplist = shopListJb.shoplist;
			
			try {
				for(Shop shop : shoplist){
					ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid","=",shop.sid));
					if(shopinfo == null)
					{
						ShopInfo newShopinfo = new ShopInfo();
						newShopinfo.setSid(Integer.parseInt(shop.sid));
						newShopinfo.setUnixtime(shop.unixtime);
						newShopinfo.setComm(shop.comm);
						newShopinfo.setTotal(0);
						dbutils.saveBindingId(newShopinfo);
					}
					else
					{
						long lastunixtime = Long.parseLong(shopinfo.getUnixtime());
						long newunixtime = Long.parseLong(shop.unixtime);
						if(newunixtime > lastunixtime)
						{
							int total = shopinfo.getTotal();
							total += 1;
							shopinfo.setTotal(total);
							shopinfo.setUnixtime(shop.unixtime);
							dbutils.update(shopinfo, "sid","total","unixtime");
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("dberror", e.getMessage());
			}
			// Set even when the loop stopped early.
			ShopMainFragment.needrefresh = true;
		}
	}
	
	/**
	 * Stores the user info, then mirrors the shop field and whether any address exists into
	 * preferences. A null userinfo returns before any preference is touched, and a null shop
	 * leaves the old "shop" value in place.
	 */
	private void getUserInfo(UserInfoJB jb) {
		StaticInfo.userInfo = jb.userinfo;

		if (StaticInfo.userInfo != null) {
			if (StaticInfo.userInfo.shop != null) {
				SPUtil.saveString(instance, "shop", StaticInfo.userInfo.shop);
			}
		} else {
			return;
		}
		if(StaticInfo.userInfo.addresslist != null && StaticInfo.userInfo.addresslist.size() > 0)
		{
			SPUtil.saveboolean(applicationContext, "hascommunity", true);
		}
		else
		{
			SPUtil.saveboolean(applicationContext, "hascommunity", false);
		}
		// Tags Bugly crash reports with "uid : nickname".
		CrashReport.setUserId(StaticInfo.userInfo.uid + " : " + StaticInfo.userInfo.nickname);

	   if(ShopMainFragment.instance!=null)
           ShopMainFragment.instance.setTitleAsComm();
	}

	/**
	 * Refreshes user info when ShopMainFragment reports changed data, refreshes the dots, then
	 * applies any pending tabItem.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(ShopMainFragment.instance!=null && ShopMainFragment.dataChanged){
			NetUtils.stringRequestGet(NetURL.USERINFO, this, NetURL.userInfo("" + StaticInfo.uid), UserInfoJB.class);
		}
		ShopMainFragment.needrefresh = true;
		updateUnreadLabel();
		if(isMember){
			updateUnreadAddressLable();
		}
		if(tabItem!=null)
		{
			// tabItem is cleared before checking, so each request is applied once. Checking a
			// button that is already checked fires no change event, which is why the current
			// fragment is refreshed again below.
			HomeTab tab = tabItem;
			tabItem = null;
			switch (tab) {
				case SHOP:
					rb_shop.setChecked(true);
				break;
				case ACTIVE:
					rb_activie.setChecked(true);
				break;
				case FIND:
					rb_find.setChecked(true);
				break;
				case MINE:
					rb_mine.setChecked(true);
				break;
	
				default:
					rb_shop.setChecked(true);
				break;
			}
		}
		if(fragment != null){
			fragment.updateView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// msgReceiver is null unless initIm ran, and unregistering a receiver that was never
		// registered would throw.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Takes one location fix: stores the latitude and longitude in StaticInfo whatever the
	 * location type, then stops the client and unregisters itself so no further updates arrive.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i(TAG, "定位 error code:" + location.getLocType() + ",位置:" + location.getLatitude() + ","
					+ location.getLongitude());
			StaticInfo.latitude = location.getLatitude();
			StaticInfo.longitude = location.getLongitude();
			// 定位一次后停止
			FingertipApplication.instance.locationClient.stop();
			FingertipApplication.instance.locationClient.unRegisterLocationListener(myLocationListener);
		}
	}

	/**
	 * Handles IM contact events. Invitations are either counted as pending requests or accepted at
	 * once, depending on the user's need_confirm setting.
	 */
	private class MyContactListener implements EMContactListener {
		@Override
		public void onContactAdded(List<String> usernameList) {
		}

		@Override
		public void onContactDeleted(List<String> usernameList) {
			ChatHomeActivity.dataChanged = true;
		}

		@Override
		public void onContactInvited(String username, String reason) {
			Log.d(TAG, username + "请求加你为好友,reason: " + reason);

			// 好友请求
			
			// Until the user info has arrived the invitation is kept as a request.
			if(StaticInfo.userInfo == null || StaticInfo.userInfo.need_confirm.equals("1")){
				boolean result = false;
				if(StaticInfo.newFriends != null && StaticInfo.newFriends.size() > 0){
					for(User u : StaticInfo.newFriends){
						if(username.equals(u.uid)){
							result = true;
						}
					}
				}
				if(!result){
					if(StaticInfo.newFriends != null && StaticInfo.newFriends.size() > 0){
						newFriendsCount = Integer.parseInt(SPUtil.getString(instance, "newFriendsCount", "0"));
					}else{
						newFriendsCount = 0;
					}
					newFriendsCount++;
					SPUtil.saveString(instance, "newFriendsCount", String.valueOf(newFriendsCount));
					notifyNewIviteMessage();
					
					updateUnreadAddressLable();
				}
			
			}
			else
			{
				// 无需确认时自动接受好友请求
				final String name = username;
				// Auto-accept runs on its own thread and ignores any failure; the friend list is
				// fetched again at once, without waiting for the acceptance.
				new Thread(new Runnable() {
					public void run() {
						try {
							EMChatManager.getInstance().acceptInvitation(name);
							ChatHomeActivity.dataChanged = true;
						} catch (Exception e1) {
						}
					}
				}).start();
				NetUtils.stringRequestGet(NetURL.FOLLOWUSER, instance, NetURL.followUser(""), UserListJB.class);
			}
			

		}

		@Override
		public void onContactAgreed(String username) {
			Log.d(TAG, username + "同意了你的好友请求");

			// Reloads the followed users; the reply replaces StaticInfo.friends in onResponse.
			NetUtils.stringRequestGet(NetURL.FOLLOWUSER, instance, NetURL.followUser(""), UserListJB.class);
		}

		private void notifyNewIviteMessage() {
			EMNotifier.getInstance(HomeActivity.this.getApplicationContext()).notifyOnNewMsg();
		}

		@Override
		public void onContactRefused(String username) {
			// Only logs, with the username as the log tag.
			Log.d(username, username + "拒绝了你的好友请求");
		}
	}

	/**
	 * When ChatActivity is on top, nothing happens and the broadcast is not aborted, so it reaches
	 * other receivers. Otherwise it sets the alert style from the chat's silent setting, plays the
	 * sound and vibrates, aborts the broadcast and refreshes the find-tab dot.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!CommonUtils.getTopActivity(instance).equals(ChatActivity.class.getName()))
			{
				if(CommonUtils.getTopActivity(instance).equals(ChatHomeActivity.class.getName()))
				{
					ChatHomeActivity.getConversations();
				}
				ChatHomeActivity.dataChanged = true;
				String chatId = intent.getStringExtra("from");
				// 消息id
				final String msgid = intent.getStringExtra("msgid");
				EMMessage message = EMChatManager.getInstance().getMessage(msgid);
				// Group messages are keyed by the group id in getTo, not the sender, so the silent
				// setting is looked up per group.
				if(message.getChatType() == EMMessage.ChatType.GroupChat)
				{
					chatId = message.getTo();
				}

				EMChatOptions options = EMChatManager.getInstance().getChatOptions();
				// userId and isSlient are static and cache the silent setting of the last chat
				// seen. The record is read again only when the chat id changes.
				if(!CheckUtil.isEmpty(userId))
				{
					if(!chatId.equals(userId))
					{
						userId = chatId;
						ChatRecordTable table = new ChatRecordTable(instance);
						ChatRecord record = table.query(chatId);
						isSlient = record == null ? null : record.cfg_silent;
					}
				}
				else
				{
					userId = chatId;
					ChatRecordTable table = new ChatRecordTable(instance);
					ChatRecord record = table.query(chatId);
					isSlient = record == null ? null : record.cfg_silent;
				}
				// A missing chat record leaves isSlient null, which counts as not silent.
				if("1".equals(isSlient))
				{
					options.setNoticedByVibrate(false);
				}
				else
				{
					// When not silent, vibration follows the global cfg_vibrate setting and the
					// default notification sound always plays.
					options.setNoticedByVibrate(StaticInfo.cfg_vibrate);

					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, notification);
					r.play();
				}
				
				// The chosen vibrate option is written back to the SDK and read again below to
				// decide whether to vibrate for 400 ms.
				EMChatManager.getInstance().setChatOptions(options);
				
				if(options.getNoticedByVibrate()){
					// 新消息到来时，让手机震动一下
					Vibrator vibrator = (Vibrator) HomeActivity.this.getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(400);
				}
				abortBroadcast();

				// 刷新bottom bar消息未读数
				updateUnreadLabel();
			}
		}
	}

	/**
	 * Only the removal event does anything; the other callbacks are left empty.
	 */
	private class HomeGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {

		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {

		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {

		}

		/**
		 * 被移出群组
		 */
		@Override
		public void onUserRemoved(String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				// The text is resolved when the Runnable is built, on the listener's thread.
				private String removedText = getResources().getString(R.string.you_are_group);

				public void run() {
					try {
						updateUnreadLabel();
						ChatHomeActivity.dataChanged = true;

						if(CommonUtils.getTopActivity(instance).equals(GroupsActivity.class.getName()))
						{
							// Calls GroupsActivity's onStart directly to reload its list when that
							// screen is on top.
							GroupsActivity.instance.onStart();
						}

						if (removeCount == 0 && CheckUtil.isEmpty(GroupDetailActivity.groupManager)) {
							removeCount = 1;
							Toast.makeText(instance, removedText, Toast.LENGTH_SHORT).show();
						} else {
							removeCount = 0;
						}

					} catch (Exception e) {
						Log.e(TAG, "refresh exception " + e.getMessage());
					}
				}
			});

		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			// 群被解散
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
		}
	}

	/**
	 * Watches the IM connection. A disconnect is handled on the UI thread: one error code forces a
	 * logout and guest login, and any other code retries the login when a network is available.
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			Log.i(TAG, "环信连接");
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 账号在其他设备登录
					if (error == -1014) {
						ToastUtil.showShort(HomeActivity.this, "您的账号已在其他设备登录，请重新登录。");
						Log.i(TAG, "当前账号已在其他位置登录");
						try {
							AlertDialog.Builder builder = myBuilder();
							final AlertDialog dialog = builder.show();
							// The dialog cannot be closed by touching outside it, and its cancel
							// button is hidden below, so confirm is the only way out.
							dialog.setCanceledOnTouchOutside(false);
							((TextView)CustomView.findViewById(R.id.dialoginfo)).setText("您的账号已在其他设备登录，请重新登录。");
							((TextView)CustomView.findViewById(R.id.btnconfirm)).setText("确定");
							Button btnconfirm = (Button) CustomView.findViewById(R.id.btnconfirm);
							btnconfirm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// Confirm clears the session: IM logout, StaticInfo and
									// chat-record cache, the shop fragment instance, the login
									// flag and every ShopInfo row. stroll then logs in as a guest
									// and restarts this screen.
									EMChatManager.getInstance().logout();
									StaticInfo.clearData();
									ChatRecordTable.chatRecordList = null;
									ShopMainFragment.instance = null;
									SPUtil.saveboolean(getApplicationContext(), "loginstatus", false) ;
									DbUtils dbutils = DbUtils.create(HomeActivity.this);
									try {
										dbutils.deleteAll(ShopInfo.class);
									} catch (DbException e) {
										e.printStackTrace();
									}
									stroll();
								}
							});
							((Button) CustomView.findViewById(R.id.btncancel)).setVisibility(View.GONE);
						} catch (Exception e) {
							Log.e("dialog", "dialog error");
						}
					} else {
						// Other disconnects retry the IM login only when a network is available;
						// without one, the user gets a toast.
						if (com.easemob.util.NetUtils.hasNetwork(HomeActivity.this))
						{
							Log.i(TAG, "连接不到聊天服务器") ;
							ImUtil.imReLogin();
						}
						else
							ToastUtil.showShort(HomeActivity.this, "当前网络不可用，请检查网络设置") ;
					}
				}
			});
		}
	}


	/**
	 * Registers the push alias off the UI thread. An exception is reported to Bugly with the alias
	 * and yields false, and a false result is not logged.
	 */
	class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
		String alias;
		String aliasType;

		public AddAliasTask(String aliasString, String aliasTypeString) {
			this.alias = aliasString;
			this.aliasType = aliasTypeString;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean added = false;
			try {
				added = mPushAgent.addAlias(alias, aliasType);
			} catch (Exception e) {
				CrashReport.postCatchedException(new Throwable(alias + " and " + e.getMessage()));
			}

			return added;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (Boolean.TRUE.equals(result)) {
				Log.i(TAG, "alias was set successfully.");
			}
		}
	}

}
