/*
 * Drives the app's user screens end to end under Robolectric, one test per job, against the
 * backend replacement that AppTestBase exposes as server. Each test starts a screen, clicks and
 * types into it, and follows the Activities it launches with await. It then checks three places:
 * what the screens show and toast, the shared preferences read through SPUtil, and the user
 * records in the server state. The static helpers find list rows and started intents. freshProcess
 * fixes the position that the LocationClient stub reports.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.SelectPictureActivity;
import com.alterex.options.common.city.SelectCityActivity;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.user.LisenceActivity;
import com.alterex.options.user.LoginActivity;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.options.user.PasswordForgetActivity;
import com.alterex.options.user.PasswordResetActivity;
import com.alterex.options.user.RegisterFinishActivity;
import com.alterex.stubserver.State;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.GuideScrollLayout;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.com.alterex.ailink.R;

/** Issue 8: start, guest, SMS login/registration, password login, forgotten password, profile, licence, config, logout. */
public class UserJobsTest extends AppTestBase {

	@Before
	public void freshProcess() {
		// These override the LocationClient stub's defaults of 39.9042/116.4074, so job 2 can
		// match the guest's stored latitude of 39.905 to this fix. Job 2 also calls this method
		// directly before its later launch.
		System.setProperty("baidu.latitude", "39.905");
		System.setProperty("baidu.longitude", "116.402");
	}

	/**
	 * Calling waitFor with a condition that is already true runs waitFor's own step right after
	 * the click, without waiting on any particular state.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		waitFor(() -> true);
	}

	private static boolean sp(String key) {
		// A missing key reads as false, so a flag never written counts as not set.
		return SPUtil.getBoolean(RuntimeEnvironment.getApplication(), key, false);
	}

	private static String spString(String key) {
		return SPUtil.getString(RuntimeEnvironment.getApplication(), key, "");
	}

	/** Waits until `from` has started an Activity of the type, then creates and resumes it. */
	private static <T extends Activity> T await(Activity from, Class<T> type) {
		// peekNextStartedActivity leaves the intent queued. Only the head of the queue is
		// compared, so if from first started some other Activity the condition stays false.
		waitFor(() -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
		});
		return next(from, type);
	}

	/** Guest login from the guide's "随便逛逛"; returns the community screen it leads to. */
	private static SelectCommActivity stroll() {
		GuideActivity guide = start(GuideActivity.class);
		click(guide, R.id.btn_stroll);
		return await(guide, SelectCommActivity.class);
	}

	/**
	 * Counts data rows only. For example, an adapter count of 5 with one footer and no header
	 * gives 4.
	 */
	private static int rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	private static View row(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		// Adds the header count, so i is a data index. Index 0 is the first data row even when the
		// list has a header.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String cname(Activity a, int listId, int i) {
		return ((TextView) row(a, listId, i).findViewById(R.id.cname)).getText().toString();
	}

	/**
	 * Writes a blank 40×40 bitmap as JPEG at quality 90, creating parent folders first. It returns
	 * the file so the path can be used inline.
	 */
	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	// ---- job 1: first launch shows the guide, a later launch goes on without it ----

	@Test
	public void guideOnFirstLaunchOnlyAndItsLoginLeadsToTheForm() {
		GuideActivity guide = start(GuideActivity.class);
		GuideScrollLayout pages = (GuideScrollLayout) guide.findViewById(R.id.ScrollLayout);
		android.view.ViewGroup dots = (android.view.ViewGroup) guide.findViewById(R.id.llayout);
		// The dot for the page being shown is the disabled one. At page 0 dot 0 is disabled, and
		// after snapping to page 2 dot 0 is enabled again and dot 2 is disabled.
		assertFalse(dots.getChildAt(0).isEnabled());
		pages.snapToScreen(2);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());

		// btn_login with no account: the login form, not HomeActivity
		click(guide, R.id.btn_login);
		NewLoginActivity form = await(guide, NewLoginActivity.class);
		assertNull(shadowOf(form).peekNextStartedActivity());
		assertNotNull(form.findViewById(R.id.et_mobile));
		// leaving the form without logging in does not count as logged in
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Backing out of the form must leave loginstatus false.
		assertFalse(sp("loginstatus"));

		// a later launch skips the guide; still no account, so the form again
		GuideActivity later = start(GuideActivity.class);
		// The second launch finishes at once and never sets the guide layout, which proves the
		// guide was skipped.
		assertTrue(later.isFinishing());
		assertNull(later.findViewById(R.id.btn_stroll));
		form = await(later, NewLoginActivity.class);
		assertNull(shadowOf(form).peekNextStartedActivity());
		assertNotNull(form.findViewById(R.id.et_mobile));
	}

	// ---- job 2: guest, community choice, HomeActivity as a guest; a later launch logs straight in ----

	@Test
	public void guestChoosesCommunityByCityAndSearchThenLaterLaunchGoesHome() {
		GuideActivity guide = start(GuideActivity.class);
		click(guide, R.id.btn_stroll);
		waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
		// the guest leaves the community screen before the first location fix and comes back
		ActivityController<SelectCommActivity> screen = Robolectric.buildActivity(SelectCommActivity.class,
				shadowOf(guide).getNextStartedActivity()).create().start().postCreate(null).resume();
		// The controller is built by hand so the screen can be paused and stopped before the first
		// location fix. It is added to the base class's started list like the ones start() makes.
		started.add(screen);
		screen.pause().stop();
		waitFor(() -> true);
		SelectCommActivity comm = screen.restart().resume().visible().get();
		String uid = spString("uid");
		assertTrue(user(uid).guest);
		// Matching freshProcess's latitude shows the guest record got its position from the
		// stubbed fix.
		assertEquals(39.905, user(uid).lat, 0);
		assertFalse(spString(NetURL.SP_ACCESSTOKEN).isEmpty());
		assertEquals(server.base() + "/api", spString("api"));
		assertFalse(sp("isMember"));

		// the location fix lists the nearby communities, nearest first
		waitFor(() -> rows(comm, R.id.listview) > 0);
		assertEquals(View.GONE, comm.findViewById(R.id.loading_root).getVisibility());
		assertEquals("阳光小区", cname(comm, R.id.listview, 0));
		// Confirming with no community chosen only toasts and stays on the screen.
		click(comm, R.id.btn_right);
		assertEquals("必须选定一个小区！", toast());

		// another city, then search by name there
		click(comm, R.id.select_city);
		SelectCityActivity cities = await(comm, SelectCityActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.listview);
		waitFor(() -> rows(cities, R.id.listview) > 0);
		int at = -1;
		// The loop walks raw adapter positions, headers included, and clicks the first row named
		// 天津市. at stays -1 if there is none.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			if (name != null && "天津市".equals(name.getText().toString())) {
				list.performItemClick(row, i, i);
				at = i;
				break;
			}
		}
		assertTrue(at >= 0 && cities.isFinishing());
		// The result carries no data, so the city shown next must come from state the city screen
		// left behind, not from the result intent.
		shadowOf(comm).receiveResult(shadowOf(comm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("天津市", ((TextView) comm.findViewById(R.id.current_city)).getText().toString());
		// typed quickly: the reply to "花" comes once "花园" is typed
		type(comm, R.id.et_search, "花");
		type(comm, R.id.et_search, "花园");
		waitFor(() -> rows(comm, R.id.listview_search) > 0);
		// Exactly one row, 海河花园, means the list reflects "花园" and not the earlier reply for "花".
		assertEquals(1, rows(comm, R.id.listview_search));
		assertEquals("海河花园", cname(comm, R.id.listview_search, 0));
		row(comm, R.id.listview_search, 0).findViewById(R.id.rl_comm).performClick();
		click(comm, R.id.btn_right);
		HomeActivity home = await(comm, HomeActivity.class);
		// The server now stores the chosen community, cid "4", as the guest's first address.
		assertEquals("4", user(uid).addresslist.get(0).cid);
		// The guest sees btn_mine. Job 3 expects it GONE for a member.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_mine).getVisibility());

		// later launch in a new process: no guide, the saved login goes on to HomeActivity
		freshProcess();
		GuideActivity later = start(GuideActivity.class);
		NewLoginActivity launch = await(later, NewLoginActivity.class);
		// This NewLoginActivity has no et_mobile, so it shows no form and only carries the saved
		// login on to HomeActivity.
		assertNull(launch.findViewById(R.id.et_mobile));
		await(launch, HomeActivity.class);
		waitFor(() -> StaticInfo.userInfo != null);
		assertEquals(uid, StaticInfo.userInfo.uid);
	}

	// ---- job 3: registration and login by SMS code ----

	@Test
	public void smsCodeRegistersNewMobileAndLogsIn() {
		GuideActivity guide = start(GuideActivity.class);
		click(guide, R.id.btn_register);
		NewLoginActivity form = await(guide, NewLoginActivity.class);
		click(form, R.id.btn_send_code);
		assertEquals("手机号不能为空", toast());
		type(form, R.id.et_mobile, "1380000");
		click(form, R.id.btn_send_code);
		assertEquals("手机号格式不正确，请重新输入！", toast());

		String mobile = freshMobile();
		type(form, R.id.et_mobile, mobile);
		click(form, R.id.btn_send_code);
		Button send = (Button) form.findViewById(R.id.btn_send_code);
		waitFor(() -> send.getText().toString().startsWith("剩余("));
		assertFalse(send.isEnabled());
		// The code is read from the server state, so the test needs no SMS.
		String code = server.state().codes.get(mobile);
		assertEquals("验证码已发送：" + code, ((TextView) form.findViewById(R.id.send_code_message)).getText().toString());

		// Picks a code sure to differ from the real one: 111111 if the real code is 000000, else
		// 000000.
		type(form, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		click(form, R.id.btn_login);
		waitFor(() -> "验证码错误".equals(toast()));
		// A wrong code keeps the form open so the user can retry.
		assertFalse(form.isFinishing());

		type(form, R.id.et_code, code);
		click(form, R.id.btn_login);
		HomeActivity home = await(form, HomeActivity.class);
		State.User u = user(spString("uid"));
		assertEquals(mobile, u.mobile);
		assertFalse(u.guest);
		assertTrue(sp("isMember") && sp("loginstatus"));
		assertEquals(View.GONE, home.findViewById(R.id.btn_mine).getVisibility());
	}

	// ---- job 4: password login and auto-login ----

	@Test
	public void passwordLoginChecksFieldsAndServerThenNextStartLogsInByItself() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.btn_login);
		assertEquals("登录名和密码不能为空", toast());
		type(login, R.id.et_loginname, "13800000000");
		type(login, R.id.et_password, "wrong1");
		click(login, R.id.btn_login);
		waitFor(() -> "手机号或密码错误".equals(toast()));
		// A rejected password keeps the screen open. The forgotten-password link below still works
		// from it.
		assertFalse(login.isFinishing());
		click(login, R.id.btn_pwd_forget);
		await(login, PasswordForgetActivity.class);

		type(login, R.id.et_password, "123456");
		click(login, R.id.btn_login);
		await(login, HomeActivity.class);
		assertEquals("1000", spString("uid"));
		assertTrue(sp("loginstatus") && sp("isMember"));

		// Clearing the static token before the restart makes the auto-login run without the token
		// from the previous login. The missing btn_login shows no form is displayed.
		NetURL.token = "";
		LoginActivity auto = start(LoginActivity.class);
		assertNull(auto.findViewById(R.id.btn_login));
		await(auto, HomeActivity.class);
		assertEquals("1000", StaticInfo.uid);
	}

	// ---- job 5: forgotten password ----

	@Test
	public void forgottenPasswordIsResetByCodeAndWorksForLogin() {
		String mobile = freshMobile();
		smsLogin(mobile);
		// an account made by SMS code has no password: the saved login is refused
		NetURL.token = "";
		start(LoginActivity.class);
		waitFor(() -> "手机号或密码错误".equals(toast()));
		PasswordForgetActivity forget = start(PasswordForgetActivity.class);
		click(forget, R.id.btn_send_code);
		assertEquals("手机号不能为空", toast());
		type(forget, R.id.et_mobile, freshMobile());
		click(forget, R.id.btn_send_code);
		waitFor(() -> "该手机号未注册".equals(toast()));
		// An unknown mobile leaves the send button enabled, with no countdown started.
		assertTrue(forget.findViewById(R.id.btn_send_code).isEnabled());
		type(forget, R.id.et_mobile, mobile);
		click(forget, R.id.btn_send_code);
		waitFor(() -> forget.findViewById(R.id.btn_right).getVisibility() == View.VISIBLE);
		String code = server.state().codes.get(mobile);
		type(forget, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		click(forget, R.id.btn_right);
		waitFor(() -> "验证码错误".equals(toast()));
		type(forget, R.id.et_code, code);
		click(forget, R.id.btn_right);
		PasswordResetActivity reset = await(forget, PasswordResetActivity.class);

		type(reset, R.id.et_pwd, "654321");
		type(reset, R.id.et_pwd_repeat, "654320");
		click(reset, R.id.btn_right);
		assertEquals("两次输入的密码不一致，请重新输入", toast());
		type(reset, R.id.et_pwd_repeat, "654321");
		click(reset, R.id.btn_right);
		await(reset, HomeActivity.class);
		State.User u = user(spString("uid"));
		// The server keeps SHA1(mobile + "^" + password), compared without regard to case, so the
		// new password 654321 hashes as mobile + "^654321".
		assertEquals(Tools.SHA1(mobile + "^654321").toLowerCase(), u.secret.toLowerCase());

		// the saved login now logs in with the new password
		NetURL.token = "";
		LoginActivity auto = start(LoginActivity.class);
		await(auto, HomeActivity.class);
	}

	// ---- job 6: completing the profile after registration ----

	@Test
	public void registerFinishChecksAndSavesProfileAndAvatar() throws Exception {
		String mobile = freshMobile();
		smsLogin(mobile);
		String uid = spString("uid");
		RegisterFinishActivity finish = start(RegisterFinishActivity.class);
		// Checks run in this order: nickname empty, then password length 6 to 16 (so "123" fails),
		// then whether the two passwords match.
		click(finish, R.id.btn_next);
		assertEquals("昵称不能为空", toast());
		type(finish, R.id.et_nickname, "小王");
		type(finish, R.id.et_pwd, "123");
		type(finish, R.id.et_pwd_repeat, "123");
		click(finish, R.id.btn_next);
		assertEquals("密码的长度为6到16位，请重新输入", toast());
		type(finish, R.id.et_pwd, "1234567");
		type(finish, R.id.et_pwd_repeat, "1234568");
		click(finish, R.id.btn_next);
		assertEquals("两次输入的密码不一致，请重新输入", toast());
		type(finish, R.id.et_pwd_repeat, "1234567");
		click(finish, R.id.btn_next);
		waitFor(() -> {
			Intent i = shadowOf(finish).peekNextStartedActivityForResult() == null ? null
					: shadowOf(finish).peekNextStartedActivityForResult().intent;
			return i != null && "register".equals(i.getStringExtra("action"));
		});
		assertEquals("小王", user(uid).nickname);
		assertEquals(Tools.SHA1(mobile + "^1234567").toLowerCase(), user(uid).secret.toLowerCase());
		// the phone keeps the hash of the password, not the password
		assertEquals("", spString("pass"));
		assertEquals(Tools.SHA1(mobile + "^1234567"), spString("pwdSHA1"));
		// Takes the "register" intent off the queue, so the next for-result intent read is the
		// avatar's picture-source screen.
		shadowOf(finish).getNextStartedActivityForResult();

		// avatar: picture source -> album -> crop -> upload
		click(finish, R.id.iv_avatars);
		Intent pick = shadowOf(finish).getNextStartedActivityForResult().intent;
		SelectPictureActivity source = start(SelectPictureActivity.class, pick);
		click(source, R.id.btn_pick_photo);
		// The picture-source screen's own result intent is passed back, just as the system would
		// deliver it.
		shadowOf(finish).receiveResult(pick, Activity.RESULT_OK, shadowOf(source).getResultIntent());
		Intent album = shadowOf(finish).getNextStartedActivityForResult().intent;
		ArrayList<String> images = new ArrayList<>();
		images.add(jpeg(new File(finish.getCacheDir(), "photo.jpg")).getAbsolutePath());
		// The album's reply lists the chosen file under "extra_images".
		shadowOf(finish).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("extra_images", images));
		Intent crop = shadowOf(finish).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result below carries no data, so the cropped image is written beforehand at the
		// path the app goes on to read and upload.
		jpeg(new File(Environment.getExternalStorageDirectory(), "tempimg.jpg"));
		shadowOf(finish).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> "上传成功".equals(toast()));
		// The server stores the uploaded icon under "user:" plus the uid.
		assertTrue(server.state().icons.containsKey("user:" + uid));
	}

	// ---- job 7: licence page; the register/login prompt for guests ----

	@Test
	public void licenceFromLoginAndGuestPromptLeadsToLoginForm() {
		stroll();
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.btn_mine);
		RegisterLoginDialog prompt = await(home, RegisterLoginDialog.class);
		assertTrue(screenText(prompt.getWindow().getDecorView()).contains(prompt.getString(R.string.stroll_tips)));
		click(prompt, R.id.btn_login);
		// loginstatus reads false once the prompt's login is chosen.
		assertFalse(sp("loginstatus"));
		assertTrue(prompt.isFinishing());
		NewLoginActivity form = await(prompt, NewLoginActivity.class);
		assertNotNull(form.findViewById(R.id.et_mobile));

		click(form, R.id.ll_lisence);
		LisenceActivity lisence = await(form, LisenceActivity.class);
		assertTrue(screenText(lisence.getWindow().getDecorView()).startsWith("服务协议"));

		// backing out of the form keeps the guest logged in
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Backing out of the form sets loginstatus true again and finishes the form.
		assertTrue(sp("loginstatus") && form.isFinishing());
	}

	// ---- job 8: app configuration ----

	@Test
	public void appConfigIsStoredAsTheScreensReadIt() throws Exception {
		stroll();
		// Config is stored asynchronously after the guest login, so the test waits for the first
		// key before reading the rest.
		waitFor(() -> !spString("url_mba").isEmpty());
		assertEquals(server.base() + "/page/mba?from=app", spString("url_mba"));
		assertEquals(server.base() + "/page/myserve?from=app", spString("url_myserve"));
		assertEquals(server.base() + "/page/bulletin?from=app", spString("bulletin"));
		assertTrue(sp("guest_choose_comm") && sp("alipay") && sp("wxpay"));
		assertFalse(sp("display_type_list"));
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		java.util.List<FuncListInfo> my = db.findAll(Selector.from(FuncListInfo.class).where("func_name", "=", "my"));
		// The "my" function list holds 6 rows and "discover" holds 4. The card entry is an item of
		// type url at list_index "1".
		assertEquals(6, my.size());
		assertEquals(4, db.findAll(Selector.from(FuncListInfo.class).where("func_name", "=", "discover")).size());
		FuncListInfo card = db.findFirst(Selector.from(FuncListInfo.class).where("item_id", "=", "url_mycard"));
		assertEquals("1", card.list_index);
		assertEquals("url", card.item_type);
		assertEquals(server.base() + "/page/mycard?from=app", card.item_url);
	}

	// ---- job 9: logout from Settings, and quit ----

	@Test
	public void logoutLogsInAsGuestAgainAndQuitLeavesTheApp() throws Exception {
		smsLogin(freshMobile());
		String member = spString("uid");
		start(HomeActivity.class);
		// currentUser is private in EMChatManager, so it is read by reflection to see which
		// account the chat client is logged in as.
		java.lang.reflect.Field im = EMChatManager.class.getDeclaredField("currentUser");
		im.setAccessible(true);
		waitFor(() -> StaticInfo.userInfo != null);
		// The chat login follows HomeActivity asynchronously, so the test waits until it matches
		// the member's uid.
		waitFor(() -> {
			try {
				return member.equals(im.get(EMChatManager.getInstance()));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.btn_logout);
		// Logout goes through a confirmation dialog, and its confirm button has to be pressed.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		assertNull(StaticInfo.userInfo);
		assertNull(im.get(EMChatManager.getInstance()));
		assertTrue(settings.isFinishing());
		await(settings, HomeActivity.class);
		// Logging out signs in again as a new guest with a new uid. loginstatus stays true while
		// isMember goes false.
		assertNotEquals(member, spString("uid"));
		assertTrue(user(spString("uid")).guest);
		assertFalse(sp("isMember"));
		assertTrue(sp("loginstatus"));

		SecurityManager before = System.getSecurityManager();
		// checkExit throws, so the quit button's System.exit cannot end the test JVM. The empty
		// checkPermission allows every other permission, so restoring the old manager is not
		// refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		SettingActivity again = start(SettingActivity.class);
		try {
			again.findViewById(R.id.btn_quit).performClick();
			// Reached only if no exit was attempted.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The old manager is put back even when an assertion fails.
			System.setSecurityManager(before);
		}
		// Before exiting, quit started a HOME-category intent to leave the app.
		assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
