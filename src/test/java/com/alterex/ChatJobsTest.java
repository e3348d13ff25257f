/*
 * Drives the app's chat and group screens under Robolectric as several newly registered members,
 * and checks both what the screens show and what the server's State and the
 * EMChatManager/EMGroupManager singletons hold. The logged-in member is switched by logging out
 * and back in. Helpers build each step: login waits for user info, friends and the
 * conversation-list flag; befriend goes through search, profile and follow; arrive pushes a
 * message through EMChatManager and idles the main looper; onTop sets the running task. Each test
 * chains these in order, because later steps read uids, friends and groups that earlier steps left
 * on the server.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.SelectFriendsActivity;
import com.alterex.options.common.jsonbean.QRcodeJB;
import com.alterex.options.mine.friends.GroupsActivity;
import com.alterex.options.mine.friends.NewFriendsActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.UserInfoDetailActivity;
import com.alterex.options.mine.friends.UserQueryActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatDetailActivity;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.options.talk.chat.ChatWebActivity;
import com.alterex.options.talk.chat.SearchChatHistoryActivity;
import com.alterex.options.talk.group.CreateGroupActivity;
import com.alterex.options.talk.group.CreateGroupJB;
import com.alterex.options.talk.group.CreatePublicGroupActivity;
import com.alterex.options.talk.group.GroupDetailActivity;
import com.alterex.options.talk.group.GroupMemberActivity;
import com.alterex.stubserver.State;
import com.alterex.util.QRCodeUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.db.ChatRecordTable;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.zxing.CaptureActivity;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import device.camera.FrameSource;

import cn.com.alterex.ailink.R;

/** Issue 12: chat and groups, run by two members through the app's screens, the stub server and the IM stand-in. */
public class ChatJobsTest extends AppTestBase {

	/**
	 * New mobiles for every test, set in setUp; a is the member who befriends the others and
	 * creates groups wherever a is used.
	 */
	String a, b, c, d;
	/**
	 * Server uids as strings; a test can fill them only after that member has logged in, since
	 * uidOf looks the user up on the server.
	 */
	String uidA, uidB;

	@Before
	public void setUp() {
		a = freshMobile();
		b = freshMobile();
		c = freshMobile();
		d = freshMobile();
		// Clears the camera frame so a code that scan set in an earlier test is not in front of
		// the camera in this one.
		FrameSource.setFrame(null);
	}

	// ---- helpers: members log in by SMS code, switch by logging out in the settings, become friends by a search ----

	HomeActivity login(String mobile) {
		// Reset before logging in so the wait below passes only on a change reported after this
		// login, not on a flag left true by an earlier one.
		ChatHomeActivity.dataChanged = false;
		HomeActivity home = loginAs(mobile);
		// Comparing the mobile keeps the previous member's info from satisfying the wait; friends
		// must not be null because befriend reads StaticInfo.friends.size().
		waitFor(() -> StaticInfo.userInfo != null && mobile.equals(StaticInfo.userInfo.mobile) && StaticInfo.friends != null
				&& ChatHomeActivity.dataChanged);
		return home;
	}

	/** Logs out in the settings, then logs the other in. */
	HomeActivity switchTo(String mobile) {
		logout();
		return login(mobile);
	}

	/**
	 * Linear search of the server's users by mobile; with no match it throws an AssertionError
	 * naming the mobile, so it is called only after that member's login.
	 */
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
		// The search is by the full mobile, so exactly one result is expected.
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		UserInfoActivity info = next(query, UserInfoActivity.class);
		// The profile counts as loaded once its text contains the nickname prefix that nick also
		// uses.
		waitFor(() -> screenText(info.getWindow().getDecorView()).contains("邻居"));
		info.findViewById(R.id.imgBtn_right).performClick();
		UserInfoDetailActivity detail = next(info, UserInfoDetailActivity.class);
		// The count is taken before the follow; the wait needs exactly one more friend, which only
		// happens if the user was not a friend already.
		int friends = StaticInfo.friends.size();
		detail.findViewById(R.id.btn_follow).performClick();
		waitFor(() -> StaticInfo.friends.size() == friends + 1);
		// Returns the profile page rather than the detail because the tests press its chat button
		// next.
		return info;
	}

	/**
	 * The nickname the tests expect for a member: the prefix plus the mobile from index 7, e.g.
	 * "10000000042" gives the prefix followed by "0042".
	 */
	static String nick(String mobile) {
		return "邻居" + mobile.substring(7);
	}

	ChatHomeActivity openConversations(HomeActivity home) {
		// Drains the intents the home screen started on its own, so the next started activity
		// taken after the click below is the conversation list.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the home opened by itself (e.g. the bulletin)
		}
		home.findViewById(R.id.rb_find).performClick();
		// Lets the Find tab lay out before clickText searches it for text.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clickText(home, "聊天");
		return next(home, ChatHomeActivity.class);
	}

	/** Clicks the nearest clickable view around the visible text. */
	static void clickText(Activity activity, String text) {
		// Pending main-thread work runs first, so the search sees the views as they are after
		// earlier clicks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View view = findText(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in\n" + screenText(activity.getWindow().getDecorView()));
		}
		// Climbs from the matched text view to the nearest ancestor with a click listener, because
		// the label itself is often not the clickable view.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Depth-first, children in order, and returns the first exact match of the whole text; an
	 * INVISIBLE or GONE view hides its entire subtree.
	 */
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
		// A single task whose top activity is this one; setTasks replaces the list, so only the
		// most recent onTop call counts.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Builds a fresh row from the adapter instead of reading a child on screen. The asserts show
	 * the text one line per shown text view, each ending in "\n".
	 */
	static String row(ListView list, int position) {
		return screenText(list.getAdapter().getView(position, null, list));
	}

	static void arrive(String from, String to, String text, boolean group) {
		arrive(from, to, text, group, false);
	}

	/** A message from another member arrives (the IM service delivers it); web: a shared link title#content#thumb#url#type#id. */
	static void arrive(String from, String to, String text, boolean group, boolean web) {
		// The from and receipt fields come from the caller; the tests call this with the logged-in
		// member or his group as the receiver, and the asserts show each message counted on his
		// side, e.g. the unread badge going from 1 to 2 in chatWithAFriend.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (web) {
			// With the flag set, the body holds the link fields split by '#', e.g.
			// "title#content##url#4#0" has an empty thumb.
			message.setAttribute("web", "true");
		}
		message.setFrom(from);
		message.setReceipt(to);
		// For group chats, to is the group id, as in joinAGroupByItsQrCode where arrive gets the
		// gid.
		if (group) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(text));
		message.setAttribute("senderName", "来客");
		// The callback ignores the result; the tests check the screens and unread counts instead.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			public void onSuccess() {
			}

			public void onProgress(int progress, String status) {
			}

			public void onError(int code, String error) {
			}
		});
		// Idles the main looper so listeners posted there have run before the caller asserts.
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
		// b logs in first so that he exists on the server for uidOf and for a's search.
		login(b);
		uidB = uidOf(b);
		HomeActivity home = switchTo(a);
		uidA = uidOf(a);
		UserInfoActivity page = befriend(b);
		ChatHomeActivity conversations = openConversations(home);
		// Before any message, the list is empty and the tips view shows.
		assertEquals(0, list(conversations, R.id.listview).getAdapter().getCount());
		assertEquals(View.VISIBLE, conversations.findViewById(R.id.talk_tips).getVisibility());

		// from the friend's page: a text with a smiley
		page.findViewById(R.id.btn_chat).performClick();
		ChatActivity chat = next(page, ChatActivity.class);
		assertTrue(screenText(chat.getWindow().getDecorView()).contains(nick(b)));
		// The smiley code is rendered in the chat bubble as exactly one ImageSpan, while the
		// conversation row keeps the raw code.
		send(chat, "你好[e01]");
		ListView messages = list(chat, R.id.list);
		assertEquals(1, messages.getAdapter().getCount());
		TextView content = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.tv_chatcontent);
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);

		// the list shows it, newest first, read; the closed list's screen is not the rows' context
		ChatHomeActivity closed = conversations;
		// The old list screen is destroyed and a new one started; the check two lines down proves
		// the rows are not built on the destroyed screen's context.
		controller(closed).pause().stop().destroy();
		conversations = start(ChatHomeActivity.class);
		ListView rows = list(conversations, R.id.listview);
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(rows.getChildAt(0).getContext() != closed);
		// The row has the nickname, the time text and the last message; there is no badge line
		// because a sent the message himself.
		assertEquals(nick(b) + "\n刚刚\n你好[e01]\n", row(rows, 0));

		// the friend gets it unread
		home = switchTo(b);
		assertEquals(1, EMChatManager.getInstance().getUnreadMsgsCount());
		conversations = openConversations(home);
		rows = list(conversations, R.id.listview);
		// On b's side the row starts with an unread badge line of "1".
		assertEquals("1\n" + nick(a) + "\n刚刚\n你好[e01]\n", row(rows, 0));
		// With the list on top, an arriving message updates the row in place: the badge goes to 2
		// and the last text changes.
		onTop(conversations);
		arrive(uidA, uidB, "还在吗", false);
		assertEquals("2\n" + nick(a) + "\n刚刚\n还在吗\n", row(rows, 0));
		// Opening the chat shows both messages and brings the unread count back to 0.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		chat = next(conversations, ChatActivity.class);
		assertEquals(2, list(chat, R.id.list).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());

		// a message while the chat is open shows there, read
		onTop(chat);
		arrive(uidA, uidB, "再见", false);
		assertEquals(3, list(chat, R.id.list).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());

		// a shared link shows as a card and opens ChatWebActivity
		String url = server.base() + "/page/share?type=url&id=0";
		// After the three texts, the link card is item 3; its title and content fill the card and
		// its url is loaded unchanged by the web screen.
		arrive(uidA, uidB, "周末市集#来逛逛##" + url + "#4#0", false, true);
		View card = list(chat, R.id.list).getAdapter().getView(3, null, null);
		assertEquals("周末市集\n来逛逛\n", screenText(card.findViewById(R.id.ll_web)));
		card.findViewById(R.id.ll_web).performClick();
		ChatWebActivity web = next(chat, ChatWebActivity.class);
		assertEquals("周末市集", text(web, R.id.title));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.baseweb_webview)).getLastLoadedUrl());

		// a swipe to the left on the row shows its delete button; a tap deletes the conversation
		conversations = start(ChatHomeActivity.class);
		rows = list(conversations, R.id.listview);
		// A 100-pixel left swipe at the row's vertical middle: down at x 300, move to 200, up at
		// 200.
		float y = rows.getChildAt(0).getHeight() / 2f;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } }) {
			rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], y, 0));
		}
		// The delete button is the first child of the popup that the swipe shows.
		PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		View delete = ((ViewGroup) menu.getContentView()).getChildAt(0);
		assertEquals(0xFFF93F25, ((ColorDrawable) delete.getBackground()).getColor());
		delete.performClick();
		// Deletion empties both the list adapter and EMChatManager's conversations.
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
		ChatActivity chat = createGroup(false);
		State.Group group = lastGroup();
		// Three members: the owner a plus the two friends picked in createGroup.
		assertEquals(3, group.members.size());
		assertEquals(group.gid, EMGroupManager.getInstance().getAllGroups().get(0).getGroupId());
		String names = nick(b) + "," + nick(c);
		// The default group name joins the owner's nickname and the picked members' nicknames with
		// commas.
		assertEquals(nick(a) + "," + names, group.nickname);
		assertTrue(screenText(list(chat, R.id.list).getAdapter().getView(0, null, null)).contains("你邀请" + names + "加入了群聊"));

		// the detail from the chat: name and members; rename, remove a member
		GroupDetailActivity detail = groupDetail(chat, 3);
		assertEquals(group.nickname, text(detail, R.id.groupName));
		detail.findViewById(R.id.ll_groupName).performClick();
		input(detail, 2, "邻里群");
		// The rename reaches the server after a delay, so the test waits on the group's nickname.
		waitFor(() -> "邻里群".equals(group.nickname));
		removeMember(detail, uidOf(c));
		waitFor(() -> group.members.size() == 2);

		// the member gets the notice, opens the group chat from his group list and quits
		HomeActivity home = switchTo(b);
		ChatHomeActivity conversations = openConversations(home);
		ListView rows = list(conversations, R.id.listview);
		// b's row shows the new name and the invitation notice, worded with a different subject
		// than the "你" that a saw.
		assertTrue(row(rows, 0), row(rows, 0).contains("邻里群") && row(rows, 0).contains("群主邀请" + names + "加入了群聊"));
		chat = openGroupChat();
		send(chat, "大家好");
		GroupDetailActivity memberDetail = groupDetail(chat, 2);
		// The quit button shows once the detail has loaded b as a plain member.
		waitFor(() -> memberDetail.findViewById(R.id.btn_out).getVisibility() == View.VISIBLE);
		memberDetail.findViewById(R.id.btn_out).performClick();
		waitFor(memberDetail::isFinishing);
		// Quitting finishes the detail; result code 7 is handed to the chat by hand, the same code
		// the detail returns at the end of groupDetailAsOwner, and the chat then finishes.
		shadowOf(chat).receiveResult(new Intent(chat, GroupDetailActivity.class), 7, null);
		assertTrue(chat.isFinishing());
		assertEquals(1, group.members.size());

		// the group pages of their own: the add cell picks friends, who show in the grid until the group is made
		switchTo(a);
		CreateGroupActivity own = start(CreateGroupActivity.class);
		GridView picked = (GridView) own.findViewById(R.id.selected_users);
		cell(picked, 0).findViewById(R.id.avatars).performClick();
		// In CreateGroupActivity, cell 0 opens the friend selection; two picks leave 4 cells in
		// the grid.
		assertEquals(4, pick(own, 2, picked));
		own.findViewById(R.id.btn_right).performClick();
		waitFor(own::isFinishing);
		assertEquals(3, lastGroup().members.size());
		CreatePublicGroupActivity open = start(CreatePublicGroupActivity.class);
		picked = (GridView) open.findViewById(R.id.selected_users);
		// In CreatePublicGroupActivity it is cell 1; one pick gives 4 cells and a selected count
		// of "2".
		cell(picked, 1).findViewById(R.id.avatars).performClick();
		assertEquals(4, pick(open, 1, picked));
		assertEquals("2", text(open, R.id.selected_num));
		open.findViewById(R.id.btn_right).performClick();
		waitFor(open::isFinishing);
		// The public page creates a group of type "public" with a and the one picked friend.
		assertEquals("public", lastGroup().type);
		assertEquals(2, lastGroup().members.size());
	}

	/** Picks the first friends in the friend selection that the page opened; returns the cells its grid then has. */
	static int pick(Activity page, int friends, GridView grid) {
		SelectFriendsActivity select = next(page, SelectFriendsActivity.class);
		// Ticks the first rows in the list's order, then hands the selection's result back by
		// hand; the count is read at once, with no looper idle.
		for (int i = 0; i < friends; i++) {
			((CheckBox) list(select, R.id.listview).getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
		}
		select.findViewById(R.id.btn_right).performClick();
		shadowOf(page).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return grid.getAdapter().getCount();
	}

	/** The members log in once (d first if asked), then a logs in, befriends b and c and creates a group with them. */
	ChatActivity createGroup(boolean withD) {
		// Every member logs in once so they all exist on the server; a logs in last and stays
		// logged in for the rest of the test.
		if (withD) {
			login(d);
			switchTo(c);
		} else {
			login(c);
		}
		switchTo(b);
		switchTo(a);
		uidA = uidOf(a);
		uidB = uidOf(b);
		befriend(b);
		befriend(c);
		GroupsActivity groups = start(GroupsActivity.class);
		groups.findViewById(R.id.btn_right).performClick();
		SelectFriendsActivity select = next(groups, SelectFriendsActivity.class);
		ListView friends = list(select, R.id.listview);
		// a has exactly two friends here, b and c (d is never befriended), so the first two rows
		// are them.
		for (int i = 0; i < 2; i++) {
			((CheckBox) friends.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
		}
		select.findViewById(R.id.btn_right).performClick();
		waitFor(select::isFinishing);
		assertEquals("群组已建立", ShadowToast.getTextOfLatestToast());
		// Creating the group finishes the selection screen and opens the group chat from it.
		return next(select, ChatActivity.class);
	}

	static State.Group lastGroup() {
		// reduce keeps the last element, so this is the group last in the groups map's iteration
		// order; get throws when there are no groups.
		return server.state().groups.values().stream().reduce((x, y) -> y).get();
	}

	/** The logged-in member opens his only group's chat from his group list. */
	ChatActivity openGroupChat() {
		GroupsActivity groups = start(GroupsActivity.class);
		ListView mine = list(groups, R.id.listview);
		// The member is expected to be in exactly one group.
		waitFor(() -> mine.getAdapter().getCount() == 1);
		mine.performItemClick(mine.getChildAt(0), 0, 0);
		return next(groups, ChatActivity.class);
	}

	/** The group detail from the chat's title bar, with its members loaded. */
	static GroupDetailActivity groupDetail(ChatActivity chat, int members) {
		chat.findViewById(R.id.imgBtn_right).performClick();
		GroupDetailActivity detail = next(chat, GroupDetailActivity.class);
		GridView users = (GridView) detail.findViewById(R.id.users);
		// The grid has two cells beyond the members, and the name must have loaded too.
		waitFor(() -> users.getAdapter().getCount() == members + 2 && !text(detail, R.id.groupName).isEmpty());
		return detail;
	}

	/** The owner removes a member in the grid's delete mode. */
	static void removeMember(GroupDetailActivity detail, String uid) {
		GridView users = (GridView) detail.findViewById(R.id.users);
		int count = users.getAdapter().getCount();
		// The last cell turns on delete mode; only the first count - 2 items are members, cast to
		// User.
		cell(users, count - 1).findViewById(R.id.avatars).performClick();
		for (int i = 0; i < count - 2; i++) {
			// The first member with the uid is deleted; with no match nothing is clicked and no
			// error is raised.
			if (uid.equals(((User) users.getAdapter().getItem(i)).uid)) {
				cell(users, i).findViewById(R.id.del_group_item).performClick();
				return;
			}
		}
	}

	/** Opens the scanner from the Find tab with the code in front of the camera; returns it when it is done. */
	static CaptureActivity scan(HomeActivity home, Bitmap code) {
		// The frame is set before the scanner opens, so the camera reads this bitmap.
		FrameSource.setFrame(code);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the home opened by itself
		}
		home.findViewById(R.id.rb_find).performClick();
		clickText(home, "扫一扫");
		CaptureActivity capture = next(home, CaptureActivity.class);
		// The scanner finishes after it acts on the code; the caller then reads what it started.
		waitFor(capture::isFinishing);
		return capture;
	}

	@Test
	public void chatSettingsAndHistory() {
		login(b);
		uidB = uidOf(b);
		HomeActivity home = switchTo(a);
		uidA = uidOf(a);
		UserInfoActivity page = befriend(b);
		page.findViewById(R.id.btn_chat).performClick();
		ChatActivity chat = next(page, ChatActivity.class);
		send(chat, "今晚一起吃饭吗");
		send(chat, "好的[e02]");
		// Three messages, so "七点见" is the one at position 2, which the search passes to the chat
		// at 497.
		send(chat, "七点见");

		// the settings of the chat: the other user's page
		chat.findViewById(R.id.imgBtn_right).performClick();
		ChatDetailActivity detail = next(chat, ChatDetailActivity.class);
		assertEquals(nick(b), text(detail, R.id.user_name));
		detail.findViewById(R.id.iv_avatars).performClick();
		Intent user = shadowOf(detail).getNextStartedActivity();
		// One assert compares the started class and its uid extra by joining them into a single
		// string.
		assertEquals(UserInfoActivity.class.getName() + uidB, user.getComponent().getClassName() + user.getStringExtra("uid"));

		// search the history by text; a found message opens in its chat
		detail.findViewById(R.id.chat_message_search).performClick();
		SearchChatHistoryActivity search = next(detail, SearchChatHistoryActivity.class);
		((EditText) search.findViewById(R.id.et_search)).setText("七点");
		ListView found = list(search, R.id.listview);
		assertEquals(1, found.getAdapter().getCount());
		assertTrue(row(found, 0), row(found, 0).contains(nick(a)) && row(found, 0).contains("七点见"));
		found.performItemClick(null, 0, 0);
		ChatActivity at = next(search, ChatActivity.class);
		assertEquals(nick(b), text(at, R.id.title));
		assertEquals(2, at.getIntent().getIntExtra("position", -1));

		// mute: kept per chat by ChatRecordTable and on the server; the home's new-message handling keeps quiet
		controller(at).pause().stop().destroy();
		controller(chat).pause().stop().destroy();
		detail.findViewById(R.id.message_noremind_check).performClick();
		// Muting is stored in two places: cfg_silent on the server's follow record for (a, b) and
		// in the local ChatRecordTable row for b.
		waitFor(() -> "1".equals(server.state().follow(Integer.parseInt(uidA), Integer.parseInt(uidB)).cfg_silent));
		assertEquals("1", new ChatRecordTable(detail).query(uidB).cfg_silent);
		onTop(detail);
		ShadowVibrator vibrator = shadowOf((Vibrator) detail.getSystemService(Context.VIBRATOR_SERVICE));
		arrive(uidB, uidA, "到楼下了", false);
		// The muted chat's message does not vibrate: 0 ms.
		assertEquals(0, vibrator.getMilliseconds());
		// a chat without a record of its own rings
		arrive("1000", uidA, "在吗", false);
		// Sender 1000 has no local record, so the message vibrates for 400 ms; the vibrator is
		// reset before the next check.
		assertEquals(400, vibrator.getMilliseconds());
		ShadowVibrator.reset();
		// A new detail with the same intent shows the switch checked from the stored setting;
		// unchecking it makes b's next message vibrate again.
		detail = start(ChatDetailActivity.class, detail.getIntent());
		CompoundButton mute = (CompoundButton) detail.findViewById(R.id.message_noremind_check);
		assertTrue(mute.isChecked());
		mute.performClick();
		arrive(uidB, uidA, "快下来", false);
		assertEquals(400, vibrator.getMilliseconds());

		// a newer chat comes first until this one is pinned
		ChatHomeActivity conversations = openConversations(home);
		ListView rows = list(conversations, R.id.listview);
		arrive("1000", uidA, "还在吗", false);
		controller(conversations).pause().resume();
		// The later message from 1000 puts that chat first and b second; after pinning, b is
		// first. pause and resume make the list reload.
		assertTrue(row(rows, 1), row(rows, 1).contains(nick(b)));
		detail.findViewById(R.id.chat_to_top_check).performClick();
		controller(conversations).pause().resume();
		assertTrue(row(rows, 0), row(rows, 0).contains(nick(b)));

		// clear the history: the chat and its row in the conversation list are gone, the search finds nothing
		detail.findViewById(R.id.chat_message_clear).performClick();
		// Clearing asks for confirmation in a dialog first.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		assertEquals("聊天记录已删除", ShadowToast.getTextOfLatestToast());
		controller(conversations).pause().resume();
		// Only the row for sender 1000 remains, and a new search for the same text finds nothing.
		assertEquals(1, rows.getAdapter().getCount());
		assertFalse(row(rows, 0).contains(nick(b)));
		detail.findViewById(R.id.chat_message_search).performClick();
		search = next(detail, SearchChatHistoryActivity.class);
		((EditText) search.findViewById(R.id.et_search)).setText("七点");
		assertEquals(0, list(search, R.id.listview).getAdapter().getCount());
	}

	@Test
	public void groupDetailAsOwner() {
		// d logs in too so he exists for the QR scans below, but he is not put in the group.
		ChatActivity chat = createGroup(true);
		State.Group group = lastGroup();
		String uidC = uidOf(c), uidD = uidOf(d);
		GroupDetailActivity detail = groupDetail(chat, 3);

		// pinning the group has the conversation list reloaded
		ChatHomeActivity.dataChanged = false;
		detail.findViewById(R.id.chat_to_top_check).performClick();
		assertTrue(ChatHomeActivity.dataChanged);

		// one's nickname in the group
		detail.findViewById(R.id.ll_userName).performClick();
		input(detail, 3, "老张");
		// Member aliases are kept on the server per group, keyed by uid.
		waitFor(() -> "老张".equals(group.members.get(Integer.valueOf(uidA)).alias));
		assertEquals("老张", text(detail, R.id.userName));

		// the group QR code, saved on request
		detail.findViewById(R.id.ll_QRcode).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		dialog.findViewById(R.id.btn_save).performClick();
		// The toast ends with the saved file's path after a fixed prefix; stripping the prefix
		// gives the file, which must not be empty.
		assertTrue(new File(ShadowToast.getTextOfLatestToast().replace("图片已保存到", "")).length() > 0);
		dialog.dismiss();

		// remove c, add him back (a friend picked in SelectFriendsActivity), remove him again
		removeMember(detail, uidC);
		waitFor(() -> group.members.size() == 2);
		GridView users = (GridView) detail.findViewById(R.id.users);
		detail.findViewById(R.id.ll_users).performClick();
		// With two members left, cell 2 is the first cell after them; it opens the friend
		// selection.
		cell(users, 2).findViewById(R.id.avatars).performClick();
		SelectFriendsActivity select = next(detail, SelectFriendsActivity.class);
		ListView friends = list(select, R.id.listview);
		// Only the row showing c's nickname is ticked; b, a's other friend, is still a member.
		for (int i = 0; i < friends.getChildCount(); i++) {
			if (screenText(friends.getChildAt(i)).contains(nick(c))) {
				((CheckBox) friends.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
			}
		}
		select.findViewById(R.id.btn_right).performClick();
		waitFor(select::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, group.members.size());
		// With the result handed back, the grid reloads to 5 cells: 3 members plus 2.
		shadowOf(detail).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
		waitFor(() -> users.getAdapter().getCount() == 5);
		removeMember(detail, uidC);
		waitFor(() -> group.members.size() == 2);

		// c and d scan the code: the group takes their join requests
		scan(switchTo(c), code);
		assertEquals("已申请加入，请等待群主确认", ShadowToast.getTextOfLatestToast());
		scan(switchTo(d), code);
		assertEquals(2, group.requests.size());

		// the owner approves c and refuses d
		switchTo(a);
		GroupDetailActivity owner = groupDetail(openGroupChat(), 2);
		// The badge shows the two pending requests.
		assertEquals("2", text(owner, R.id.newuser_count));
		owner.findViewById(R.id.ll_newuser).performClick();
		NewFriendsActivity requests = next(owner, NewFriendsActivity.class);
		ListView rows = list(requests, R.id.listview);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// Both rows are built before the clicks; the first is c's.
		View first = rows.getAdapter().getView(0, null, rows), second = rows.getAdapter().getView(1, null, rows);
		assertTrue(screenText(first).contains(nick(c)));
		first.findViewById(R.id.accept).performClick();
		second.findViewById(R.id.reject).performClick();
		// Both requests are handled: accepting adds c, refusing leaves d out, and the list
		// empties.
		waitFor(() -> group.requests.isEmpty() && rows.getAdapter().getCount() == 0);
		assertEquals(Set.of(Integer.valueOf(uidA), Integer.valueOf(uidB), Integer.valueOf(uidC)), group.members.keySet());

		// transfer the group to b (GroupMemberActivity): a stays as a member
		owner.findViewById(R.id.btn_right).performClick();
		GroupMemberActivity members = next(owner, GroupMemberActivity.class);
		ListView memberRows = list(members, R.id.listview);
		waitFor(() -> memberRows.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View row = memberRows.getAdapter().getView(i, null, memberRows);
			// b's row is found by its uid text and clicked to make him owner.
			if (uidB.equals(((TextView) row.findViewById(R.id.uid)).getText().toString())) {
				memberRows.performItemClick(row, i, 0);
			}
		}
		waitFor(members::isFinishing);
		assertEquals(Integer.parseInt(uidB), group.manager);
		shadowOf(owner).receiveResult(members.getIntent(), shadowOf(members).getResultCode(), null);
		// Once a is a plain member, his detail shows the quit button and hides the delete and
		// right buttons.
		waitFor(() -> owner.findViewById(R.id.btn_out).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, owner.findViewById(R.id.btn_del).getVisibility());
		assertEquals(View.GONE, owner.findViewById(R.id.btn_right).getVisibility());

		// the new owner deletes the group
		switchTo(b);
		ChatActivity bChat = openGroupChat();
		GroupDetailActivity last = groupDetail(bChat, 3);
		waitFor(() -> last.findViewById(R.id.btn_del).getVisibility() == View.VISIBLE);
		last.findViewById(R.id.btn_del).performClick();
		waitFor(last::isFinishing);
		// Deleting returns result 7 and removes the group from both the server and EMGroupManager.
		assertEquals(7, shadowOf(last).getResultCode());
		assertFalse(server.state().groups.containsKey(group.gid));
		assertTrue(EMGroupManager.getInstance().getAllGroups().isEmpty());
	}

	@Test
	public void joinAGroupByItsQrCode() throws Exception {
		// a public group that member 1000 made
		String gid = new Gson().fromJson(EventJobsTest.call(1000, "group/add", "{\"type\":\"public\",\"nickname\":\"邻里互助群\"}"), CreateGroupJB.class).gid;
		HomeActivity home = login(d);
		String uidD = uidOf(d);
		// The code holds the JSON of a "group" QRcodeJB with the gid; scanning it adds d at once,
		// where the scans in groupDetailAsOwner only left requests.
		Bitmap code = QRCodeUtil.CreateCode(home, GsonUtils.bean2json(new QRcodeJB("group", gid)));
		CaptureActivity capture = scan(home, code);
		assertTrue(server.state().groups.get(gid).members.containsKey(Integer.valueOf(uidD)));
		ChatActivity chat = next(capture, ChatActivity.class);
		assertEquals("邻里互助群", text(chat, R.id.title));
		assertEquals("你通过扫描二维码加入了群聊\n", screenText(list(chat, R.id.list).getAdapter().getView(0, null, null)));

		// the notice in the conversation list; the IM group has him: the owner's message arrives
		ChatHomeActivity conversations = openConversations(home);
		ListView rows = list(conversations, R.id.listview);
		assertTrue(row(rows, 0), row(rows, 0).contains("邻里互助群") && row(rows, 0).contains("你通过扫描二维码加入了群聊"));
		// With the chat closed and the list on top, the group message shows in the row with a
		// badge of "1".
		controller(chat).pause().stop().destroy();
		onTop(conversations);
		arrive("1000", gid, "欢迎新邻居", true);
		assertTrue(row(rows, 0), row(rows, 0).startsWith("1\n") && row(rows, 0).contains("欢迎新邻居"));

		// scanning it again opens the chat at once
		capture = scan(home, code);
		// A second scan opens the chat for the gid, and the member count stays at 2 (1000 and d).
		assertEquals(gid, next(capture, ChatActivity.class).getIntent().getStringExtra("chatId"));
		assertEquals(2, server.state().groups.get(gid).members.size());
	}
}
