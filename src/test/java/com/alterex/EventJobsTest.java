/*
 * Checks how the app reacts to push messages, IM events and chat notifications by feeding them in
 * through the push agent, the IM chat manager and the local backend server. It then inspects
 * badges, shared preferences, database rows, vibration, toasts, notifications and started intents.
 * Each test that needs a member begins with loginMember, which clears ChatHomeActivity.dataChanged
 * so that later checks of that flag see only the event under test. The helpers build the inputs:
 * text makes an IM text message, push wraps a type and body in the JSON layout UMessage reads,
 * call sends a backend request as another user, and asUser switches the IM login around an action.
 */
package com.alterex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.alterex.base.dbmodel.NewFriendsInfo;
import com.alterex.base.dbmodel.ShopInfo;
import com.alterex.options.common.web.AdsWebActivity;
import com.alterex.options.common.web.TwoLevelShareWebActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.stubserver.State;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.com.alterex.ailink.R;

/** Issue 14: push messages, IM events and notifications, each handed in through the stand-in that brings it. */
public class EventJobsTest extends AppTestBase {

	/**
	 * The other user's uid; call(1000, ...) authenticates as the same numeric id, so backend
	 * actions and IM messages in one test come from one person.
	 */
	static final String OTHER = "1000";

	/** Logs a new member in through NewLoginActivity's SMS-code form; returns the HomeActivity it opens, user info and IM ready. */
	static HomeActivity loginMember(String needConfirm) {
		NewLoginActivity login = smsLogin(freshMobile());
		// Set on the server's record before the home screen loads user info; the tests with "1"
		// count incoming requests, while "0" leaves the count at 0 and adds the friend directly.
		me().need_confirm = needConfirm;
		HomeActivity home = next(login, HomeActivity.class);
		// The uid comparison makes sure the loaded user info belongs to this fresh member and not
		// to an earlier login.
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.uid.equals(StaticInfo.userInfo.uid) && ChatHomeActivity.dataChanged);
		// Cleared so that a later true value can only come from the event being tested.
		ChatHomeActivity.dataChanged = false;
		return home;
	}

	/**
	 * The server-side record of the logged-in user; tests read and change it to see what the app
	 * posted.
	 */
	static State.User me() {
		return user(StaticInfo.uid);
	}

	/** The user's other device: the IM stand-in is logged in as him while the action runs, then as the app's user again. */
	static void asUser(String uid, Action action) throws Exception {
		// A callback that does nothing, because the login result is not checked here.
		EMCallBack none = new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String message) {
			}
		};
		EMChatManager.getInstance().login(uid, "", none);
		action.run();
		// Logging back in as StaticInfo.uid makes the following IM events arrive for the app's own
		// user again.
		EMChatManager.getInstance().login(StaticInfo.uid, "", none);
	}

	interface Action {
		void run() throws Exception;
	}

	/** A backend call made by another user's app. */
	static String call(int uid, String path, String json) throws Exception {
		// Maps token "t<uid>" to the uid in the server state, so the access_token query parameter
		// below authenticates as that user.
		server.state().tokens.put("t" + uid, uid);
		// The token is joined with "&" when the path already has a query and with "?" otherwise,
		// e.g. "follow/deluser?uid=5" becomes "/api/follow/deluser?uid=5&access_token=t1000" and
		// "group/add" becomes "/api/group/add?access_token=t1000".
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api/" + path + (path.contains("?") ? "&" : "?") + "access_token=t" + uid).openConnection();
		// With null json no body is written and the request stays a GET; setDoOutput makes
		// HttpURLConnection send a POST.
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes(UTF_8));
		}
		// Reading the response sends the request; an error status makes getInputStream throw,
		// which fails the test.
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	static EMMessage text(String from, String to, String body) {
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		msg.setFrom(from);
		msg.setReceipt(to);
		// The notification ticker and the chatName extra of the opened chat both take this
		// attribute, as the notification test asserts.
		msg.setAttribute("senderName", "张三");
		msg.addBody(new TextMessageBody(body));
		return msg;
	}

	static void send(EMMessage msg) {
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String message) {
				// A failed send turns into an AssertionError instead of passing unnoticed.
				throw new AssertionError(message);
			}
		});
		// A condition that holds at once, giving the same waitFor pass that the tests run after
		// each push before asserting.
		waitFor(() -> true);
	}

	static UMessage push(String type, String body) throws Exception {
		// For push("shop", "{sid:'1'}") this yields {"msg_type":"shop","msg_body":{"sid":"1"}};
		// org.json accepts the single-quoted bodies the tests pass in.
		JSONObject custom = new JSONObject().put("msg_type", type).put("msg_body", new JSONObject(body));
		// The custom part is stored as a JSON string under body.custom, not as a nested object.
		return new UMessage(new JSONObject().put("body", new JSONObject().put("custom", custom.toString())));
	}

	static ShopInfo shopRow(HomeActivity home) {
		try {
			// The checked exception is wrapped so the helper can be used inside waitFor lambdas.
			return DbUtils.create(home).findFirst(Selector.from(ShopInfo.class).where("sid", "=", "1"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- 1. push registration ----

	@Test
	public void pushRegistrationSendsTheDeviceTokenOnceAndSetsTheAlias() {
		HomeActivity home = loginMember("0");
		// The app posts the device token after login; waiting for a non-empty value shows the post
		// has arrived.
		waitFor(() -> !me().client_token.isEmpty());
		assertEquals(UmengRegistrar.getRegistrationId(home), me().client_token);
		assertEquals(StaticInfo.uid, PushAgent.getInstance(home).getAlias("alterex"));

		// the next start of the home screen does not post it again
		me().client_token = "";
		start(HomeActivity.class);
		waitFor(() -> true);
		assertEquals("", me().client_token);
	}

	// ---- 2. push messages ----

	@Test
	public void newFriendPushCountsTheRequestAndStoresIt() throws Exception {
		HomeActivity home = loginMember("1");
		View minePoint = home.findViewById(R.id.btn_mine_point);
		// A waiting follow with need_confirm "1" is the case that raises the red point and the
		// stored count.
		PushAgent.getInstance(home).deliver(home, push("newfriend", "{follow_type:'waiting',uid:'1000',nickname:'老王',reason:'邻居',need_confirm:'1'}"));
		waitFor(() -> minePoint.getVisibility() == View.VISIBLE);
		assertEquals("1", SPUtil.getString(home, "newFriendsCount", "0"));
		home.findViewById(R.id.rb_mine).performClick();
		// The mine tab's text must show the contacts entry with the count 1 on the next line.
		waitFor(() -> screenText(home.fragment.getView()).contains("通讯录\n1\n"));

		// a "friend" follow of the same user updates the one row without counting
		PushAgent.getInstance(home).deliver(home, push("newfriend", "{follow_type:'friend',uid:'1000',nickname:'老王',reason:'',need_confirm:'0'}"));
		waitFor(() -> true);
		assertEquals("1", SPUtil.getString(home, "newFriendsCount", "0"));
		DbUtils db = DbUtils.create(home);
		// Rows are keyed by the owner's uid and the other user's uid.
		NewFriendsInfo row = db.findFirst(Selector.from(NewFriendsInfo.class).where("myuid", "=", StaticInfo.uid).and("uid", "=", "1000"));
		assertEquals("friend", row.getFollowType());
		// One row in all shows the second push updated the existing row rather than adding one.
		assertEquals(1, db.findAll(NewFriendsInfo.class).size());
	}

	@Test
	public void newFriendPushWithoutHomeScreenStillStoresTheRequest() throws Exception {
		// Delivered to the application context before any login, so no home screen exists to take
		// it.
		PushAgent.getInstance(app()).deliver(app(), push("newfriend", "{follow_type:'waiting',uid:'1000',nickname:'老王',reason:'',need_confirm:'1'}"));
		waitFor(() -> true);
		assertEquals("1", SPUtil.getString(app(), "newFriendsCount", "0"));
		assertEquals(1, DbUtils.create(app()).findAll(NewFriendsInfo.class).size());
	}

	@Test
	public void shopPushRaisesTheShopBadge() throws Exception {
		HomeActivity home = loginMember("0");
		// The shop row must already be stored after login; otherwise the pushes would have nothing
		// to raise.
		waitFor(() -> shopRow(home) != null);
		PushAgent.getInstance(home).deliver(home, push("shop", "{sid:'1'}"));
		PushAgent.getInstance(home).deliver(home, push("shop", "{sid:'1'}"));
		waitFor(() -> true);
		// Each shop push adds one to the row's total: two pushes give 2.
		assertEquals(2, shopRow(home).getTotal());
		// the user comes back to the home screen
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		waitFor(() -> home.badge_shop.getVisibility() == View.VISIBLE);
		// The badge reads 1 while the row's total is 2, so it does not show the total itself.
		assertEquals("1", home.badge_shop.getText().toString());
	}

	@Test
	public void notificationTapsOpenThePageTheirTypeNames() throws Exception {
		PushAgent agent = PushAgent.getInstance(app());
		agent.click(app(), push("ad", "{url:'" + server.base() + "/page/ad'}"));
		// getNextStartedActivity takes the intent off the queue, so each later call sees only the
		// next click's activity.
		Intent ad = shadowOf(app()).getNextStartedActivity();
		assertEquals(AdsWebActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals(server.base() + "/page/ad", ad.getStringExtra("url"));
		assertNotNull(start(AdsWebActivity.class, ad));

		agent.click(app(), push("shop_info", "{sid:'101',creator:'1000',title:'小店'}"));
		Intent shop = shadowOf(app()).getNextStartedActivity();
		assertEquals(ShopHomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("101", shop.getStringExtra("sid"));

		agent.click(app(), push("shop_news", "{id:'7',creator:'1000'}"));
		Intent news = shadowOf(app()).getNextStartedActivity();
		assertEquals(ShopNewsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("7", news.getStringExtra("newsId"));
		assertEquals("find", news.getStringExtra("from"));

		agent.click(app(), push("baike", "{url:'" + server.base() + "/page/baike'}"));
		Intent baike = shadowOf(app()).getNextStartedActivity();
		assertEquals(TwoLevelShareWebActivity.class.getName(), baike.getComponent().getClassName());
		assertEquals("baike", baike.getStringExtra("type"));
		assertTrue((baike.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		agent.click(app(), push("unknown", "{}"));
		// An unknown type opens nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	// ---- 3. IM events ----

	@Test
	public void newMessageRaisesTheBadgesAndRings() {
		HomeActivity home = loginMember("0");
		send(text(OTHER, StaticInfo.uid, "你好"));
		// Sending a message to the app's user raises the unread count to 1.
		assertEquals(1, EMChatManager.getInstance().getUnreadMsgsCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_find).getVisibility());
		assertTrue(ChatHomeActivity.dataChanged);
		// A new message vibrates for 400 ms; the invitation test below expects 300 ms.
		assertEquals(400, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void invitationIsCountedWhenTheUserConfirmsFriends() throws Exception {
		HomeActivity home = loginMember("1");
		// The backend follow request comes first, then the IM invitation from the same user.
		call(1000, "follow/adduser", "{\"uid\":\"" + StaticInfo.uid + "\",\"reason\":\"你好\"}");
		String me = StaticInfo.uid;
		asUser(OTHER, () -> com.easemob.chat.EMContactManager.getInstance().addContact(me, "你好"));
		View minePoint = home.findViewById(R.id.btn_mine_point);
		waitFor(() -> minePoint.getVisibility() == View.VISIBLE);
		assertEquals("1", SPUtil.getString(home, "newFriendsCount", "0"));
		// The app context's vibrator is checked here, while the message test reads it through the
		// home screen.
		assertEquals(300, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void invitationIsAcceptedAndDeletionSeen() throws Exception {
		HomeActivity home = loginMember("0");
		String me = StaticInfo.uid;
		call(1000, "follow/adduser", "{\"uid\":\"" + me + "\",\"reason\":\"\"}");
		// Cleared so the wait below can only succeed once the friend list is reloaded after the
		// invitation.
		StaticInfo.friends = null;
		asUser(OTHER, () -> com.easemob.chat.EMContactManager.getInstance().addContact(me, ""));
		waitFor(() -> StaticInfo.friends != null && !StaticInfo.friends.isEmpty());
		assertEquals(OTHER, StaticInfo.friends.get(0).uid);
		// With need_confirm "0" the invitation is accepted, so no request is counted.
		assertEquals("0", SPUtil.getString(home, "newFriendsCount", "0"));

		// the conversation list has shown the change; the deletion marks it for reloading again
		start(ChatHomeActivity.class);
		assertFalse(ChatHomeActivity.dataChanged);
		call(1000, "follow/deluser?uid=" + me, null);
		waitFor(() -> ChatHomeActivity.dataChanged);
	}

	@Test
	public void invitationBeforeTheUserInfoIsKeptAsRequest() throws Exception {
		HomeActivity home = loginMember("0");
		// Dropping the user info before the invitation checks that it is still stored as a
		// request, counted as 1.
		StaticInfo.userInfo = null;
		String me = StaticInfo.uid;
		asUser(OTHER, () -> com.easemob.chat.EMContactManager.getInstance().addContact(me, ""));
		waitFor(() -> "1".equals(SPUtil.getString(home, "newFriendsCount", "0")));
	}

	@Test
	public void removalFromAGroupIsAnnounced() throws Exception {
		HomeActivity home = loginMember("0");
		String me = StaticInfo.uid;
		asUser(OTHER, () -> {
			// Both group calls run while the IM login is OTHER's, as the creator who then removes
			// the app's user.
			String gid = new JSONObject(call(1000, "group/add", "{\"nickname\":\"楼友群\",\"userlist\":[\"" + me + "\"]}")).getString("gid");
			call(1000, "group/deluser?gid=" + gid, "[\"" + me + "\"]");
		});
		waitFor(() -> ChatHomeActivity.dataChanged);
		assertEquals(home.getString(R.string.you_are_group), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginElsewhereLogsOutAndStrollsAsGuest() {
		HomeActivity home = loginMember("0");
		String member = StaticInfo.uid;
		// This disconnect code is the one the app answers with the logged-elsewhere toast and
		// dialog asserted next.
		EMChatManager.getInstance().disconnect(-1014);
		assertEquals("您的账号已在其他设备登录，请重新登录。", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号已在其他设备登录，请重新登录。", ((TextView) dialog.findViewById(R.id.dialoginfo)).getText().toString());
		dialog.findViewById(R.id.btnconfirm).performClick();
		waitFor(home::isFinishing);
		// Confirming turns the app into a guest: the member flag is cleared and the server record
		// is marked guest.
		assertFalse(SPUtil.getBoolean(home, "isMember", true));
		assertTrue(me().guest);
		HomeActivity guest = next(home, HomeActivity.class);
		assertEquals(View.VISIBLE, guest.findViewById(R.id.btn_mine).getVisibility());
		// The guest gets a new uid, different from the member's.
		assertFalse(member.equals(StaticInfo.uid));
		// logged in again, the closed home screens gone: one reaction
		loginMember("0");
		// Destroys every finished activity so only the live home screen remains; the single toast
		// then shows that destroyed home screens no longer react.
		started.stream().filter(c -> c.get().isFinishing()).forEach(c -> c.pause().stop().destroy());
		ShadowToast.reset();
		EMChatManager.getInstance().disconnect(-1014);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	// ---- 4. chat notifications ----

	@Test
	public void chatNotificationShowsSenderAndDigestAndOpensTheChat() throws Exception {
		loginMember("0");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		send(text(OTHER, StaticInfo.uid, "在吗"));
		// While the app is in the foreground a message posts no notification.
		assertEquals(0, notifications.size());

		// with the app in the background a message posts the notification, whose tap opens the chat
		for (ActivityController<?> c : started) {
			c.pause().stop();
		}
		send(text(OTHER, StaticInfo.uid, "早上好[e01]"));
		Notification n = notifications.getAllNotifications().get(0);
		// The emoticon code in the body is replaced in the ticker, as asserted.
		assertEquals("张三: 早上好[表情]", n.tickerText.toString());
		assertEquals("邻客生活消息", n.extras.getString(Notification.EXTRA_TITLE));
		// Both messages from the one sender are counted, including the one received in the
		// foreground.
		assertEquals("1个好友发来了2条消息", n.extras.getString(Notification.EXTRA_TEXT));
		n.contentIntent.send();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(OTHER, open.getStringExtra("chatId"));
		// chatType 1 is a one-to-one chat; the group case below expects 2.
		assertEquals(1, open.getIntExtra("chatType", 0));
		assertEquals("张三", open.getStringExtra("chatName"));
		ChatActivity chat = start(ChatActivity.class, open);
		assertFalse(chat.isFinishing());

		// Puts the chat screen in the background again so the group message also posts a
		// notification.
		ChatJobsTest.controller(chat).pause().stop();
		String gid = new JSONObject(call(1000, "group/add", "{\"nickname\":\"楼友群\",\"userlist\":[\"" + StaticInfo.uid + "\"]}")).getString("gid");
		EMMessage group = text(OTHER, gid, "大家好");
		// The group chat type and receiverName make the notification open the group with its name
		// instead of the sender's.
		group.setChatType(EMMessage.ChatType.GroupChat);
		group.setAttribute("receiverName", "楼友群");
		send(group);
		notifications.getAllNotifications().get(0).contentIntent.send();
		Intent openGroup = shadowOf(app()).getNextStartedActivity();
		assertEquals(gid, openGroup.getStringExtra("chatId"));
		assertEquals(2, openGroup.getIntExtra("chatType", 0));
		assertEquals("楼友群", openGroup.getStringExtra("chatName"));
	}
}
