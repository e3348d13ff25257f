package com.alterex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.talk.TalkHomeFragment;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import cn.com.alterex.ailink.R;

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

	/** The home tabs are singletons that would stay attached to an earlier test's HomeActivity. */
	@Before
	public void resetHomeTabs() {
		HomeActivity.instance = null;
		HomeActivity.tabItem = null;
		ShopMainFragment.instance = null;
		TalkHomeFragment.instance = null;
		FindHomeFragment.instance = null;
		MineHomeFragment.instance = null;
		MineShopFragment.instance = null;
	}

	/** Logs a new member in (a fresh mobile) through NewLoginActivity. */
	protected static HomeActivity loginAsNewMember() {
		return loginAs("139" + String.format("%08d", new Random().nextInt(100000000)));
	}

	/** Logs the member with this mobile in through NewLoginActivity and returns the HomeActivity the login opens. */
	protected static HomeActivity loginAs(String mobile) {
		NewLoginActivity login = start(NewLoginActivity.class);
		((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
		login.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> server.state().codes.containsKey(mobile));
		((EditText) login.findViewById(R.id.et_code)).setText(server.state().codes.get(mobile));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		try {
			// The resend countdown thread would post to the looper of the next tests for 60 s.
			java.lang.reflect.Field stop = NewLoginActivity.class.getDeclaredField("stopCodeTime");
			stop.setAccessible(true);
			stop.setBoolean(login, true);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return next(login, HomeActivity.class);
	}

	/** Runs the main looper and lets the background threads (Volley, uploads, images) work until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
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
