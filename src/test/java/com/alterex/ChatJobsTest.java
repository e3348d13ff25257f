package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.mine.friends.GroupsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.UserInfoDetailActivity;
import com.alterex.options.mine.friends.UserQueryActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.group.GroupDetailActivity;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.stubserver.State;
import com.alterex.util.StaticInfo;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Random;

import cn.com.alterex.ailink.R;

/** Issue 12: chat and groups, run by two members through the app's screens, the stub server and the IM stand-in. */
public class ChatJobsTest extends AppTestBase {

	String a, b, c;
	String uidA, uidB;

	@Before
	public void setUp() {
		Random random = new Random();
		a = "139" + String.format("%08d", random.nextInt(100000000));
		b = "137" + String.format("%08d", random.nextInt(100000000));
		c = "136" + String.format("%08d", random.nextInt(100000000));
	}

	// ---- helpers: members log in by SMS code, switch by logging out in the settings, become friends by a search ----

	HomeActivity login(String mobile) {
		ChatHomeActivity.dataChanged = false;
		NewLoginActivity login = start(NewLoginActivity.class);
		((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
		login.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> server.state().codes.containsKey(mobile));
		((EditText) login.findViewById(R.id.et_code)).setText(server.state().codes.get(mobile));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		HomeActivity home = next(login, HomeActivity.class);
		waitFor(() -> StaticInfo.userInfo != null && mobile.equals(StaticInfo.userInfo.mobile) && StaticInfo.friends != null
				&& ChatHomeActivity.dataChanged);
		return home;
	}

	/** Logs out in the settings and closes the screens of the member, then logs the other in. */
	HomeActivity switchTo(String mobile) {
		SettingActivity setting = start(SettingActivity.class);
		setting.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		// the guest login that follows opens the guest's home; the member then logs in from there
		waitFor(() -> {
			Intent next = shadowOf(setting).getNextStartedActivity();
			return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
		});
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		started.clear();
		return login(mobile);
	}

	String uidOf(String mobile) {
		for (State.User u : server.state().users.values()) {
			if (mobile.equals(u.mobile)) {
				return String.valueOf(u.uid);
			}
		}
		throw new AssertionError(mobile);
	}

	/** The logged-in member finds the other by mobile and adds him as a friend. */
	UserInfoActivity befriend(String mobile) {
		UserQueryActivity query = start(UserQueryActivity.class);
		((EditText) query.findViewById(R.id.et_search)).setText(mobile);
		query.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) query.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		UserInfoActivity info = next(query, UserInfoActivity.class);
		waitFor(() -> screenText(info.getWindow().getDecorView()).contains("邻居"));
		info.findViewById(R.id.imgBtn_right).performClick();
		UserInfoDetailActivity detail = next(info, UserInfoDetailActivity.class);
		int friends = StaticInfo.friends.size();
		detail.findViewById(R.id.btn_follow).performClick();
		waitFor(() -> StaticInfo.friends.size() == friends + 1);
		return info;
	}

	static String nick(String mobile) {
		return "邻居" + mobile.substring(7);
	}

	ChatHomeActivity openConversations(HomeActivity home) {
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the home opened by itself (e.g. the bulletin)
		}
		home.findViewById(R.id.rb_find).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clickText(home, "聊天");
		return next(home, ChatHomeActivity.class);
	}

	/** Clicks the nearest clickable view around the visible text. */
	static void clickText(Activity activity, String text) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View view = findText(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in\n" + screenText(activity.getWindow().getDecorView()));
		}
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The device reports the activity as the top of the task (CommonUtils.getTopActivity). */
	static void onTop(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static String row(ListView list, int position) {
		return screenText(list.getAdapter().getView(position, null, list));
	}

	/** A message from another member arrives (the IM service delivers it). */
	static void arrive(String from, String to, String text, boolean group) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setFrom(from);
		message.setReceipt(to);
		if (group) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(text));
		message.setAttribute("senderName", "来客");
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String error) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- jobs ----

	@Test
	public void chatWithAFriend() {
		login(b);
		uidB = uidOf(b);
		HomeActivity home = switchTo(a);
		uidA = uidOf(a);
		UserInfoActivity page = befriend(b);
		ChatHomeActivity conversations = openConversations(home);
		assertEquals(0, list(conversations, R.id.listview).getAdapter().getCount());
		assertEquals(View.VISIBLE, conversations.findViewById(R.id.talk_tips).getVisibility());

		// from the friend's page: a text with a smiley
		page.findViewById(R.id.btn_chat).performClick();
		ChatActivity chat = next(page, ChatActivity.class);
		assertTrue(screenText(chat.getWindow().getDecorView()).contains(nick(b)));
		send(chat, "你好[e01]");
		ListView messages = list(chat, R.id.list);
		assertEquals(1, messages.getAdapter().getCount());
		TextView content = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.tv_chatcontent);
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);

		// the list shows it, newest first, read
		conversations = start(ChatHomeActivity.class);
		ListView rows = list(conversations, R.id.listview);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(nick(b) + "\n刚刚\n你好[e01]\n", row(rows, 0));

		// the friend gets it unread
		home = switchTo(b);
		assertEquals(1, EMChatManager.getInstance().getUnreadMsgsCount());
		conversations = openConversations(home);
		rows = list(conversations, R.id.listview);
		assertEquals("1\n" + nick(a) + "\n刚刚\n你好[e01]\n", row(rows, 0));
		onTop(conversations);
		arrive(uidA, uidB, "还在吗", false);
		assertEquals("2\n" + nick(a) + "\n刚刚\n还在吗\n", row(rows, 0));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		chat = next(conversations, ChatActivity.class);
		assertEquals(2, list(chat, R.id.list).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());

		// a message while the chat is open shows there, read
		onTop(chat);
		arrive(uidA, uidB, "再见", false);
		assertEquals(3, list(chat, R.id.list).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());

		// swipe to delete the conversation
		conversations = start(ChatHomeActivity.class);
		((SwipeMenuListView) list(conversations, R.id.listview)).performMenuItemClick(0, 0);
		assertEquals(0, list(conversations, R.id.listview).getAdapter().getCount());
		assertTrue(EMChatManager.getInstance().getAllConversations().isEmpty());
	}

	/** The text typed in InputTextActivity comes back to the screen that asked for it. */
	static void input(Activity from, int requestCode, String text) {
		InputTextActivity input = next(from, InputTextActivity.class);
		EditText field = (EditText) input.findViewById(R.id.content_et);
		field.setText(text);
		input.findViewById(R.id.btn_right).performClick();
		shadowOf(from).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void createAGroupAndRunIt() {
		login(c);
		switchTo(b);
		switchTo(a);
		uidB = uidOf(b);
		befriend(b);
		befriend(c);

		// create it from the group list, picking both friends
		GroupsActivity groups = start(GroupsActivity.class);
		groups.findViewById(R.id.btn_right).performClick();
		SelectFriendsActivity select = next(groups, SelectFriendsActivity.class);
		ListView friends = list(select, R.id.listview);
		for (int i = 0; i < 2; i++) {
			((CheckBox) friends.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
		}
		select.findViewById(R.id.btn_right).performClick();
		waitFor(select::isFinishing);
		assertEquals("群组已建立", ShadowToast.getTextOfLatestToast());
		ChatActivity chat = next(select, ChatActivity.class);
		State.Group group = server.state().groups.values().stream().reduce((x, y) -> y).get();
		assertEquals(3, group.members.size());
		assertEquals(group.gid, EMGroupManager.getInstance().getAllGroups().get(0).getGroupId());
		String names = nick(b) + "," + nick(c);
		assertEquals(nick(a) + "," + names, group.nickname);
		assertTrue(screenText(list(chat, R.id.list).getAdapter().getView(0, null, null)).contains("你邀请" + names + "加入了群聊"));

		// the detail from the chat: name and members; rename, remove a member
		chat.findViewById(R.id.imgBtn_right).performClick();
		GroupDetailActivity detail = next(chat, GroupDetailActivity.class);
		GridView users = (GridView) detail.findViewById(R.id.users);
		waitFor(() -> users.getAdapter().getCount() == 5 && detail.findViewById(R.id.btn_del).getVisibility() == View.VISIBLE);
		assertEquals(group.nickname, ((TextView) detail.findViewById(R.id.groupName)).getText().toString());
		detail.findViewById(R.id.ll_groupName).performClick();
		input(detail, 2, "邻里群");
		waitFor(() -> "邻里群".equals(group.nickname));
		cell(users, 4).findViewById(R.id.avatars).performClick();
		int position = users.getAdapter().getItem(1) == null || !uidOf(c).equals(((User) users.getAdapter().getItem(1)).uid) ? 2 : 1;
		cell(users, position).findViewById(R.id.del_group_item).performClick();
		waitFor(() -> group.members.size() == 2);

		// the member gets the notice, opens the group chat from his group list and quits
		HomeActivity home = switchTo(b);
		ChatHomeActivity conversations = openConversations(home);
		ListView rows = list(conversations, R.id.listview);
		assertTrue(row(rows, 0), row(rows, 0).contains("邻里群") && row(rows, 0).contains("群主邀请" + names + "加入了群聊"));
		groups = start(GroupsActivity.class);
		ListView mine = list(groups, R.id.listview);
		waitFor(() -> mine.getAdapter().getCount() == 1);
		mine.performItemClick(mine.getChildAt(0), 0, 0);
		chat = next(groups, ChatActivity.class);
		send(chat, "大家好");
		chat.findViewById(R.id.imgBtn_right).performClick();
		GroupDetailActivity memberDetail = next(chat, GroupDetailActivity.class);
		waitFor(() -> memberDetail.findViewById(R.id.btn_out).getVisibility() == View.VISIBLE);
		memberDetail.findViewById(R.id.btn_out).performClick();
		waitFor(memberDetail::isFinishing);
		shadowOf(chat).receiveResult(new Intent(chat, GroupDetailActivity.class), 7, null);
		assertTrue(chat.isFinishing());
		assertEquals(1, group.members.size());
	}
}
