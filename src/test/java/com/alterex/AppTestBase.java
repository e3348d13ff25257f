package com.alterex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.options.mine.friends.GroupsActivity;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.options.shop.homepage.ShopDynamicFragment;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.homepage.ShopServiceFragment;
import com.alterex.options.talk.ImUtil;
import com.alterex.options.talk.TalkHomeFragment;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.group.GroupDetailActivity;
import com.alterex.options.talk.group.GroupHomeFragment;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.stubserver.State;
import com.alterex.stubserver.StubServer;
import com.alterex.util.StaticInfo;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.android.volley.RequestQueue;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import cn.com.alterex.ailink.R;
import device.camera.FrameSource;

/**
 * Runs the app under Robolectric against the backend replacement of stubs/server, started once per class loader
 * before the app's NetURL reads the `alterex.linkin` setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("alterex.linkin", server.base() + "/api");
		}
	}

	private Set<Thread> threadsBefore;

	/** Every test runs as in a new process, against the backend's seed data. */
	@Before
	public final void newProcess() {
		threadsBefore = Thread.getAllStackTraces().keySet();
		server.reset();
		resetStatics();
		// the phone's notification sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** The home tabs are singletons that would stay attached to an earlier HomeActivity. */
	protected static void resetHomeTabs() {
		HomeActivity.instance = null;
		HomeActivity.tabItem = null;
		ShopMainFragment.instance = null;
		TalkHomeFragment.instance = null;
		FindHomeFragment.instance = null;
		MineHomeFragment.instance = null;
		MineShopFragment.instance = null;
		GroupHomeFragment.instance = null;
	}

	/**
	 * The app's and the stand-ins' statics as a fresh start has them (the app's singletons would otherwise stay attached
	 * to an earlier test's screens and session).
	 */
	protected static void resetStatics() {
		resetHomeTabs();
		HomeActivity.userId = null;
		HomeActivity.isSlient = null;
		HomeActivity.newFriendsCount = 0;
		HomeActivity.removeCount = 0;
		HomeActivity.currentPage = "";
		ShopMainFragment.isInitedADs = ShopMainFragment.needrefresh = ShopMainFragment.dataChanged = false;
		MineHomeFragment.dataChanged = false;
		GroupsActivity.instance = null;
		GroupDetailActivity.instance = null;
		GroupDetailActivity.groupManager = null;
		UserInfoActivity.isblackuser = false;
		ShopHomepageActivity.instance = null;
		ShopDynamicFragment.instance = null;
		ShopServiceFragment.instance = null;
		ShopDetailActivity.dataChanged = false;
		ChatHomeActivity.instance = null;
		ChatHomeActivity.adapter = null;
		ChatHomeActivity.dataChanged = false;
		ChatRecordTable.chatRecordList = null;
		ImUtil.imLoginSuccess = false;
		StaticInfo.clearData();
		StaticInfo.mobile = StaticInfo.pwdSHA1 = StaticInfo.currentCity = null;
		StaticInfo.latitude = StaticInfo.longitude = 0;
		NetURL.mcontext = RuntimeEnvironment.getApplication();
		NetURL.token = null;
		NetURL.setNewBase(null);
		EMChatManager.resetForTests();
		WXAPIFactory.lastRequest = null;
		FrameSource.setFrame(null);
		System.clearProperty("baidu.latitude");
		System.clearProperty("baidu.longitude");
	}

	/**
	 * Closes the screens the test opened and lets the work they started end (Volley, image loads, uploads, AsyncTasks,
	 * the app's own threads such as the code countdown), so that none of it reports into the next test.
	 */
	@After
	public final void endProcess() {
		closeScreens();
		NetUtils.queue.cancelAll((RequestQueue.RequestFilter) r -> true);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !threadsBefore.contains(t) && t.getName().matches("Thread-\\d+")));
		NetUtils.queue.stop();
	}

	/** Nothing the app asked for is under way: Volley requests, xUtils uploads and image loads, AsyncTasks. */
	private static boolean quiet() {
		try {
			Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			current.setAccessible(true);
			Field bitmaps = BitmapUtils.class.getDeclaredField("EXECUTOR");
			Field uploads = HttpUtils.class.getDeclaredField("EXECUTOR");
			bitmaps.setAccessible(true);
			uploads.setAccessible(true);
			return ((Set<?>) current.get(NetUtils.queue)).isEmpty() && idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(bitmaps.get(null))
					&& idle(uploads.get(null));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean idle(Object executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The backend's row of the user. */
	static State.User user(String uid) {
		return server.state().users.get(Integer.parseInt(uid));
	}

	/** A mobile no member has yet. */
	protected static String freshMobile() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Logs a new member in (a fresh mobile) through NewLoginActivity. */
	protected static HomeActivity loginAsNewMember() {
		return loginAs(freshMobile());
	}

	/** Logs the member with this mobile in through NewLoginActivity and returns the HomeActivity the login opens. */
	protected static HomeActivity loginAs(String mobile) {
		return next(smsLogin(mobile), HomeActivity.class);
	}

	/** Logs in (or registers) by SMS code on NewLoginActivity; returns the form once it has started HomeActivity and finished. */
	protected static NewLoginActivity smsLogin(String mobile) {
		NewLoginActivity login = start(NewLoginActivity.class);
		type(login, R.id.et_mobile, mobile);
		login.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> server.state().codes.containsKey(mobile));
		type(login, R.id.et_code, server.state().codes.get(mobile));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		return login;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Hands the result the callee set back to the caller that started it for a result. */
	static void back(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		waitFor(() -> true);
	}

	/**
	 * Runs the main looper and lets the background work (Volley, uploads, images) go on until the condition holds once the
	 * app has nothing under way, as a user looks at a screen that has finished loading.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet()) {
				// what the finished work posted
				shadowOf(Looper.getMainLooper()).idle();
				if (quiet() && condition.getAsBoolean()) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The controllers of the activities started by start(), for tests that close them (e.g. to switch users). */
	protected static final List<ActivityController<?>> started = new ArrayList<>();

	/** The controller of a screen that start() opened, e.g. to close it as the user leaves it. */
	static ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> c : started) {
			if (c.get() == activity) {
				return c;
			}
		}
		throw new AssertionError(activity);
	}

	private static void closeScreens() {
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		started.clear();
	}

	/**
	 * Logs the member out in the settings, once he has closed his other screens; the app logs in as a guest. Returns the
	 * settings screen, which has started the guest's home.
	 */
	protected static SettingActivity logout() {
		SettingActivity setting = start(SettingActivity.class);
		setting.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		waitFor(() -> {
			Intent next = shadowOf(setting).peekNextStartedActivity();
			return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
		});
		closeScreens();
		return setting;
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The activity the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getName() + " but got " + intent);
		}
		return start(type, intent);
	}

	/** The texts of the visible TextViews below the view, one a line. */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
