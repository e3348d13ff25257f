/*
 * Sets up app-wide services for the main process: a Volley request queue, stored settings, the
 * Easemob chat client, Baidu location, Bugly crash reporting and Umeng push. The constructor
 * stores the object in the static instance field so activities and static helpers such as
 * toBackground can reach the location client and the application context. onCreate runs the setup
 * steps in a fixed order, and only when the current process name can be resolved. Umeng custom
 * pushes update counters and local database rows on the main looper, and notification taps open a
 * screen chosen by the payload's msg_type.
 */
package com.alterex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.alterex.base.dbmodel.NewFriendsInfo;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.web.AdsWebActivity;
import com.alterex.options.common.web.TwoLevelShareWebActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.AppConfigUtil;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FingertipApplication extends Application {

	/**
	 * Passed as the debug flag to both Umeng push and Bugly crash reporting.
	 */
	private boolean isDebug = false;// u盟
	/**
	 * Assigned in the constructor, so it is set before onCreate runs; toBackground and other
	 * classes read it.
	 */
	public static FingertipApplication instance;
	/**
	 * Created and configured in initBaiduLbs but not started there; GuideActivity registers a
	 * listener on it, then starts and stops it.
	 */
	public LocationClient locationClient;
	private PushAgent mPushAgent;

	/**
	 * Bugly application identifier passed to initCrashReport.
	 */
	private String appId = "YOUR_BUGLY_APP_ID";// bugly崩溃

	public FingertipApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 获得进程号
		int pid = android.os.Process.myPid();
		// getAppName returns null when no running process matches this pid, or when that process
		// name is not an installed package name, for example a separate ":name" service process,
		// because getApplicationInfo then throws. In that case every initialization step below is
		// skipped.
		String processAppName = getAppName(pid);
		if (processAppName == null || processAppName.equals("")) {
			return;
		}

		// 网络请求队列
		NetUtils.queue = Volley.newRequestQueue(this);

		// 初始化设置文件
		StaticInfo.getConfig(this);

		// 初始化环信聊天
		initEasemob();

		// 初始化百度位置SDK
		initBaiduLbs();
		// 注意：请在使用SDK各组间之前初始化 context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());

		// 初始化bugly
		initBugly();

		// 初始化U盟消息推送
		initUmengPush();

		// 初始化App信息
		AppConfigUtil appConfig = new AppConfigUtil(getApplicationContext());
		// Runs last, after the request queue, settings and SDKs above have been set up.
		appConfig.initAppConfig();
	}

	/**
	 * Registers four callbacks on the push agent: a custom-message handler that updates counters
	 * and local tables, a notification-click handler that opens screens, and register and
	 * unregister callbacks.
	 */
	private void initUmengPush() {

		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(isDebug);

		UmengMessageHandler messageHandler = new UmengMessageHandler() {

			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// The work is posted to the main looper, so the database writes and the
				// HomeActivity badge refresh happen on the UI thread.
				new Handler(getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						UTrack.getInstance(getApplicationContext()).trackMsgClick(msg, false);// 统计是否打开
						try {
							// msg.custom must be JSON with a string msg_type and an object
							// msg_body. A missing key or malformed JSON throws into the catch
							// below, which reports the error and drops the message.
							JSONObject msgJO = new JSONObject(msg.custom);
							String msg_type = msgJO.getString("msg_type");
							JSONObject msg_body = msgJO.getJSONObject("msg_body");
							DbUtils dbutils = DbUtils.create(instance);

							if ("newfriend".equals(msg_type)) {

								String follow_type = msg_body.getString("follow_type");
								// Only follow types other than "friend" raise the new-friends
								// badge. For example, a stored "3" becomes "4". The count is kept
								// as a string, so a non-numeric stored value throws and is caught
								// below.
								if (!"friend".equals(follow_type)) {
									int newFriendsCount = Integer.parseInt(SPUtil.getString(instance, "newFriendsCount", "0"));
									newFriendsCount++;
									SPUtil.saveString(instance, "newFriendsCount", String.valueOf(newFriendsCount));
									EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
									// 刷新通讯录红点
									if (HomeActivity.instance != null) {
										HomeActivity.instance.updateUnreadAddressLable();
									}
								}

								// Empty when no uid has been saved; the row is then keyed under an
								// empty myuid.
								String myuid = SPUtil.getString(getApplicationContext(), "uid", "");
								String uid = msg_body.getString("uid");
								String nickName = msg_body.getString("nickname");
								String reason = msg_body.getString("reason");
								String need_confirm = msg_body.getString("need_confirm");
								// A row is written only when uid, nickname and follow_type are all
								// non-empty. reason and need_confirm must be present in the JSON,
								// since getString throws otherwise, but they may be empty.
								if (!CheckUtil.isEmpty(uid) && !CheckUtil.isEmpty(nickName) && !CheckUtil.isEmpty(follow_type)) {
									// Rows are unique per (myuid, uid) pair: a repeat request
									// updates the existing row instead of adding another.
									NewFriendsInfo friendsInfo = dbutils.findFirst(Selector.from(NewFriendsInfo.class).where("myuid", "=", myuid).and("uid", "=", uid));
									if (friendsInfo == null) {
										NewFriendsInfo newFriendsInfo = new NewFriendsInfo();
										newFriendsInfo.setMyUid(myuid);
										newFriendsInfo.setUid(uid);
										newFriendsInfo.setNickName(nickName);
										newFriendsInfo.setReasion(reason);
										newFriendsInfo.setFollowType(follow_type);
										newFriendsInfo.setNeedConfirm(need_confirm);
										dbutils.save(newFriendsInfo);
									} else {
										friendsInfo.setNickName(nickName);
										friendsInfo.setReasion(reason);
										friendsInfo.setFollowType(follow_type);
										friendsInfo.setNeedConfirm(need_confirm);
										// Only these four columns are rewritten; myuid and uid
										// keep their stored values.
										dbutils.update(friendsInfo, "nickname", "reason", "follow_type", "need_confirm");
									}
								}
							}

							if ("shop".equals(msg_type)) {
								String sid = msg_body.getString("sid");
								// Keeps a per-shop message counter. The first message for a sid
								// creates a row with total 1, and each later one adds 1, for
								// example 1 then 2.
								ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", sid));
								if (shopinfo == null) {
									ShopInfo newShopinfo = new ShopInfo();
									// sid must parse as an int; otherwise the exception is caught
									// and the message is dropped.
									newShopinfo.setSid(Integer.parseInt(sid));
									newShopinfo.setTotal(1);
									dbutils.saveBindingId(newShopinfo);
								} else {
									int total = shopinfo.getTotal();
									total++;
									shopinfo.setTotal(total);
									dbutils.update(shopinfo, "sid", "total");
								}

							}

						} catch (Exception e) {
							// Only the exception message is reported, not its original stack
							// trace.
							CrashReport.postCatchedException(new Throwable(e.getMessage()));// 上传此次异常
						}
					}
				});

			}

		};
		mPushAgent.setMessageHandler(messageHandler);

		/**
		 * 该Handler是在BroadcastReceiver中被调用，故
		 * 如果需启动Activity，需添加Intent.FLAG_ACTIVITY_NEW_TASK
		 * */
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			// Runs when a push notification is tapped. Each recognized msg_type starts one
			// activity, and any other type does nothing. Every launch adds FLAG_ACTIVITY_NEW_TASK
			// because startActivity is called on the Application rather than an Activity.
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				// 根据不同自定义内容做出响应
				try {
					JSONObject msgJO = new JSONObject(msg.custom);
					String msg_type = msgJO.getString("msg_type");
					JSONObject msg_body = msgJO.getJSONObject("msg_body");

					// "ad" and "extad" open the same web screen; the type is forwarded in the
					// "type" extra.
					if ("ad".equals(msg_type) || "extad".equals(msg_type)) {
						String url = msg_body.getString("url");
						Intent intent = new Intent(getApplicationContext(), AdsWebActivity.class);
						intent.putExtra("type", msg_type);
						intent.putExtra("url", url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					if ("shop_info".equals(msg_type)) {
						String sid = msg_body.getString("sid");
						String creator = msg_body.getString("creator");
						String title = msg_body.getString("title");
						startActivity(new Intent(getApplicationContext(), ShopHomepageActivity.class).putExtra("sid", sid).putExtra("creator", creator).putExtra("title", title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					if ("shop_news".equals(msg_type)) {
						String msgId = msg_body.getString("id");
						String creator = msg_body.getString("creator");
						startActivity(new Intent(getApplicationContext(), ShopNewsActivity.class).putExtra("newsId", msgId).putExtra("creator", creator).putExtra("from", "find").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}

					// mba、baike、active归为一类进行处理
					if ("mba".equals(msg_type) || "baike".equals(msg_type) || "active".equals(msg_type)) {
						String url = msg_body.getString("url");
						Intent intent = new Intent(getApplicationContext(), TwoLevelShareWebActivity.class);
						intent.putExtra("type", msg_type);
						intent.putExtra("url", url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}

				} catch (JSONException e) {
					// Only JSON errors are caught and reported here.
					CrashReport.postCatchedException(new Throwable(e.getMessage()));// 上传此次异常
				}

			}

		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);

		// Registration and unregistration send the same CALLBACK_RECEIVER_ACTION broadcast with no
		// extras, so the registration id is not passed on.
		mRegisterCallback = new IUmengRegisterCallback() {

			@Override
			public void onRegistered(String registrationId) {
				Intent intent = new Intent(CALLBACK_RECEIVER_ACTION);
				sendBroadcast(intent);
			}
		};

		mPushAgent.setRegisterCallback(mRegisterCallback);
		mUnregisterCallback = new IUmengUnregisterCallback() {

			@Override
			public void onUnregistered(String registrationId) {
				Intent intent = new Intent(CALLBACK_RECEIVER_ACTION);
				sendBroadcast(intent);
			}
		};
		mPushAgent.setUnregisterCallback(mUnregisterCallback);

	}

	/**
	 * Static callback fields, null until initUmengPush has run.
	 */
	public static IUmengRegisterCallback mRegisterCallback;
	public static IUmengUnregisterCallback mUnregisterCallback;

	public static final String CALLBACK_RECEIVER_ACTION = "callback_receiver_action";

	private void initBugly() {
		CrashReport.initCrashReport(this, appId, isDebug);
	}

	/**
	 * The chat SDK is initialized before its options are read. The sound and vibration settings
	 * are copied from StaticInfo once, at startup.
	 */
	private void initEasemob() {
		EMChat.getInstance().init(this);

		EMChatOptions options = EMChatManager.getInstance().getChatOptions();

		options.setUseRoster(false);
		options.setAcceptInvitationAlways(false);// 是否自动同意好友邀请
		options.setNotifyBySoundAndVibrate(StaticInfo.cfg_notify);
		options.setNumberOfMessagesLoaded(11);// 每次加载聊天记录的条数
		options.setNoticeBySound(false);// 声音
		options.setNoticedByVibrate(StaticInfo.cfg_vibrate);// 震动
		options.setUseSpeaker(false);

		// For a single chat, the chat id is the sender (getFrom) and the title comes from the
		// senderName attribute. For a group chat, the id is the group in getTo and the title comes
		// from receiverName. A missing attribute leaves chatName empty.
		options.setOnNotificationClickListener(new OnNotificationClickListener() {
			@Override
			public Intent onNotificationClick(EMMessage message) {
				Intent intent = new Intent(FingertipApplication.this, ChatActivity.class);
				EMMessage.ChatType chatType = message.getChatType();
				if (chatType == EMMessage.ChatType.Chat) {// 单聊信息
					String chatName = "";
					try {
						chatName = message.getStringAttribute("senderName");
					} catch (EaseMobException e) {

					}
					intent.putExtra("chatName", chatName);
					intent.putExtra("chatId", message.getFrom());
					intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
				} else { // 群聊信息
					String chatName = "";
					try {
						chatName = message.getStringAttribute("receiverName");
					} catch (EaseMobException e) {

					}
					// message.getTo()为群聊id
					intent.putExtra("chatName", chatName);
					intent.putExtra("chatId", message.getTo());
					intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
				}
				return intent;
			}
		});
		options.setNotifyText(new OnMessageNotifyListener() {
			@Override
			public String onNewMessageNotify(EMMessage message) {// 设置状态栏的消息提示，可以根据message的类型做相应提示
				// Set on every new-message notification so ChatHomeActivity knows its data
				// changed.
				ChatHomeActivity.dataChanged = true;
				String ticker = CommonUtils.getMessageDigest(message, getApplicationContext());
				if (message.getType() == EMMessage.Type.TXT) {
					// Each bracketed token of two or three characters in a text digest, such as
					// "[abc]", is replaced by the emoji placeholder. Bracketed tokens of other
					// lengths are left as they are.
					ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				}
				String chatName = "";
				try {
					chatName = message.getStringAttribute("senderName");
				} catch (EaseMobException e) {

				}
				return chatName + ": " + ticker;
			}

			@Override
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
				// For example, 2 senders and 5 messages give "2个好友发来了5条消息".
				return fromUsersNum + "个好友发来了" + messageNum + "条消息";
			}

			@Override
			public String onSetNotificationTitle(EMMessage message) {// 设置可展开状态栏消息的标题
				return "邻客生活消息";
			}

			@Override
			public int onSetSmallIcon(EMMessage message) {
				return 0;
			}
		});

	}

	/**
	 * Scans the running app processes for the one whose pid matches. The getApplicationInfo lookup
	 * throws for process names that are not package names; that exception is swallowed and the
	 * scan continues, so such a process yields null.
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	/**
	 * High-accuracy mode with bd09ll coordinates.
	 */
	private void initBaiduLbs() {
		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式 高精度模式
		option.setCoorType("bd09ll");// 坐标类型 高精度bd09ll百度经纬度
		locationClient.setLocOption(option);
	}

	/**
	 * 回到主页 将应用置于后台
	 * 
	 * @param context
	 */
	public static void toBackground(Context context) {
		// Resolves the default home activity and launches it explicitly by component, which puts
		// the launcher in front of this app. It uses the static instance rather than the context
		// argument.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		PackageManager pm = instance.getPackageManager();// 获取安装包的管理者 （全局参数）

		ResolveInfo resolveInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);// 通过这句代码我们就可以得到系统桌面的包名和当前的主入口的名字
		ActivityInfo activityInfo = resolveInfo.activityInfo;
		intent.addCategory(Intent.CATEGORY_LAUNCHER);// 设置主入口是为了区分用户程序
		intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
		instance.startActivitySafely(intent);

	}

	private void startActivitySafely(Intent intent) {
		// NEW_TASK is required because this is called on the Application context. A missing
		// activity is ignored silently, while a permission failure is logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		} catch (SecurityException e) {
			Log.e("", "Launcher does not have the permission to launch " + intent + ". Make sure to create a MAIN intent-filter for the corresponding activity or use the exported attribute for this activity.", e);
		}
	}
}
