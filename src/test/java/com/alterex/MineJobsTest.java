/*
 * Robolectric tests that drive the Mine tab and the screens it opens: profile, communities,
 * contacts and friend requests, shops, settings, feedback and the shop owner's functions. They run
 * against a stub server whose state the tests read and change directly. Each test logs in through
 * login, reaches a screen with mine, func or mineFunc, and clicks views. It then uses waitFor
 * until the views and server.state() agree. Several tests save and clear server.state().tokens to
 * end the session, check that the app keeps its data and shows the 请登录 toast, then restore the
 * tokens and repeat the action. picture answers camera and crop starts, and Pictures serves the
 * picture store.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.SelectPictureActivity;
import com.alterex.options.common.jsonbean.Community;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.common.imagechoose.ImageChooseActivity;
import com.alterex.options.common.imagechoose.ImageListActivity;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.MyDiscountWebActivity;
import com.alterex.options.mine.MyShopActivity;
import com.alterex.options.mine.MyShopServiceRecordActivity;
import com.alterex.options.mine.customer.CustomerCenterActivity;
import com.alterex.options.mine.friends.ShopsActivity;
import com.alterex.options.mine.marketing.MarketingCenterActivity;
import com.alterex.options.mine.setting.AccountSettingActivity;
import com.alterex.options.mine.setting.BlackListActivity;
import com.alterex.options.mine.setting.NewMessageNotificationSettingActivity;
import com.alterex.options.mine.setting.PasswordSettingActivity;
import com.alterex.options.mine.setting.PrivateSettingActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.mine.setting.SuggestionActivity;
import com.alterex.options.mine.setting.VersionInfoActivity;
import com.alterex.options.shop.addshop.ShopSearchActivity;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.options.user.PasswordResetActivity;
import com.alterex.util.SPUtil;
import com.alterex.options.mine.friends.FriendsActivity;
import com.alterex.options.mine.friends.NewFriendsActivity;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.UserInfoDetailActivity;
import com.alterex.options.mine.friends.UserQueryActivity;
import com.alterex.options.mine.myinfo.MycommunityActivity;
import com.alterex.options.mine.myinfo.MyUserInfoActivity;
import com.alterex.options.mine.myinfo.MyUserInfoEditActivity;
import com.alterex.stubserver.State;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;


import cn.com.alterex.ailink.R;

/**
 * The tests use AppTestBase's server field and its helpers such as waitFor, next, back, start,
 * text and toast; the static helpers below are shared by several tests.
 */
public class MineJobsTest extends AppTestBase {

	/** Logs in through the app's SMS-code login and returns the home screen with the user's info loaded. */
	static HomeActivity login(String mobile) {
		// Drops the activity starts recorded so far on the application, so later lookups of
		// started activities do not return screens started before this login, such as those of the
		// first login in contactsAndUserPage.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		HomeActivity home = loginAs(mobile);
		// The tests read StaticInfo.uid right after login, and the Mine screens use the user info
		// and friend list, so both must be filled before returning.
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.friends != null);
		return home;
	}

	/** The Mine tab of the home screen. */
	static MineHomeFragment mine(HomeActivity home) {
		// Switching the tab is what creates the fragment; the wait covers both the static instance
		// being set and its view being inflated, because callers call getView() at once.
		home.findViewById(R.id.rb_mine).performClick();
		waitFor(() -> MineHomeFragment.instance != null && MineHomeFragment.instance.getView() != null);
		return MineHomeFragment.instance;
	}

	/** Clicks the entry of the function list with this name. */
	static void func(ListView list, String name) {
		// Walks the adapter as the ListView holds it, header rows included, and builds each row
		// fresh with a null convertView, so the click goes to listeners the adapter sets in
		// getView.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.title);
			// contentEquals compares the whole title with the name, so only an exact match counts;
			// rows without a title view are skipped.
			if (title != null && name.contentEquals(title.getText())) {
				// The click goes to the ll_item child rather than through performItemClick, so
				// only a listener set on that child is exercised.
				row.findViewById(R.id.ll_item).performClick();
				return;
			}
		}
		// Failing with the name makes a renamed or missing entry show up as a plain test failure
		// rather than a silent no-op.
		throw new AssertionError("no entry " + name);
	}

	/** The list's own adapter, without header and footer rows. */
	static Adapter items(ListView list) {
		Adapter adapter = list.getAdapter();
		// A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
		// unwrapping gives counts and positions that exclude those rows, which is how the tests
		// count results.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The row view of the list's own adapter at this position. */
	static View row(ListView list, int position) {
		// Builds a new row view rather than reading the one on screen; clicks on its children
		// reach the listeners the adapter attached for that position.
		return items(list).getView(position, null, list);
	}

	/** Clicks the list item at this position of the list's own adapter. */
	static void click(ListView list, int position) {
		// performItemClick counts header rows, so the position is shifted. For example, with one
		// header view, position 0 of the own adapter is passed as list position 1.
		list.performItemClick(row(list, position), position + list.getHeaderViewsCount(), 0);
	}

	/** Answers the external activity (camera, crop) the app started last: writes a picture to its EXTRA_OUTPUT. */
	static void picture(Activity parent, String action) throws Exception {
		// Takes the oldest start not yet read, so calls must follow the order in which the app
		// starts activities; in profile the capture comes first, then the crop.
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		// The output Uri is read back as a file path, and the picture is written there. The app
		// must then read the result from the file it named, because the result Intent carries no
		// data.
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			// A 40 by 40 bitmap compressed as JPEG at quality 90 gives a small, valid image file.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> true);
	}

	/**
	 * Fills content_et of the next InputTextActivity and confirms it. The activity is returned
	 * rather than closed, because a rejected value, such as the user name in profile, leaves the
	 * screen open for another try.
	 */
	static InputTextActivity input(Activity parent, String value) {
		InputTextActivity input = next(parent, InputTextActivity.class);
		EditText et = (EditText) input.findViewById(R.id.content_et);
		et.setText(value);
		input.findViewById(R.id.btn_right).performClick();
		return input;
	}

	@Test
	public void profile() throws Exception {
		HomeActivity home = login(freshMobile());
		// StaticInfo.uid is a String while the server keys users by Integer. me is the server's
		// own record, so its fields change as requests arrive and can be asserted directly.
		State.User me = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		mine(home).getView().findViewById(R.id.rl_my_userinfo).performClick();
		MyUserInfoActivity info = next(home, MyUserInfoActivity.class);
		assertEquals(me.nickname, text(info, R.id.tv_nickname));

		info.findViewById(R.id.ll_nickname).performClick();
		// back returns to the info screen once the input screen has closed. The nickname then
		// appears only after the update request completes, hence the wait.
		back(info, input(info, "小明"));
		waitFor(() -> "小明".equals(text(info, R.id.tv_nickname)));
		assertEquals("小明", me.nickname);
		info.findViewById(R.id.ll_signature).performClick();
		back(info, input(info, "你好"));
		waitFor(() -> "你好".equals(me.signature) && "你好".equals(text(info, R.id.tv_signature)));

		info.findViewById(R.id.ll_sex).performClick();
		// The second button of the sex dialog is the choice the test expects to show as 女.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_btn2).performClick();
		waitFor(() -> "女".equals(text(info, R.id.tv_sex)));

		info.findViewById(R.id.ll_uname).performClick();
		// A user name starting with zjuid is refused at once with a toast. The same screen is then
		// reused: "ming" plus the uid gives a name unique to this user.
		InputTextActivity uname = input(info, "zjuid77");
		assertEquals("不能以zjuid开始，zjuid为系统默认账号", ShadowToast.getTextOfLatestToast());
		((EditText) uname.findViewById(R.id.content_et)).setText("ming" + me.uid);
		uname.findViewById(R.id.btn_right).performClick();
		back(info, uname);
		waitFor(() -> ("ming" + me.uid).equals(text(info, R.id.tv_uname)));

		info.findViewById(R.id.ll_QRcode).performClick();
		// The QR dialog counts as working only if its image view received a drawable.
		ImageView qr = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qrcode);
		assertNotNull(qr.getDrawable());

		info.findViewById(R.id.rl_avatars_change).performClick();
		SelectPictureActivity select = next(info, SelectPictureActivity.class);
		// Taking a photo closes SelectPictureActivity; the app then starts the camera and, after
		// its result, the crop, and each is answered in turn by picture.
		select.findViewById(R.id.btn_take_photo).performClick();
		back(info, select);
		picture(info, MediaStore.ACTION_IMAGE_CAPTURE);
		picture(info, "com.android.camera.action.CROP");
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// Uploaded avatars are stored on the server under "user:" followed by the uid.
		assertNotNull(server.state().icons.get("user:" + me.uid));

		// after a restart with the session ended there is no user info: the QR rows open nothing
		resetStatics();
		server.state().tokens.clear();
		// The latest dialog is remembered before the clicks; if it is still the latest afterwards,
		// neither QR row opened a dialog.
		Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
		start(MyUserInfoActivity.class).findViewById(R.id.ll_QRcode).performClick();
		// The user page for the same uid is started directly; its load is refused, and the test
		// waits for that toast before clicking its QR row.
		UserInfoActivity page = start(UserInfoActivity.class, new Intent(app(), UserInfoActivity.class).putExtra("uid", String.valueOf(me.uid)));
		waitFor(() -> "请登录".equals(toast()));
		page.findViewById(R.id.ll_QRcode).performClick();
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
	/** Picks the community at this position of the nearby list in SelectCommActivity and confirms. */
	static void pickComm(Activity parent, int position) {
		SelectCommActivity select = next(parent, SelectCommActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listview);
		// The nearby list loads asynchronously, so the wait ensures a row exists at this position
		// before it is built and clicked.
		waitFor(() -> items(list).getCount() > position);
		row(list, position).findViewById(R.id.rl_comm).performClick();
		select.findViewById(R.id.btn_right).performClick();
		back(parent, select);
	}

	@Test
	public void communities() {
		HomeActivity home = login(freshMobile());
		State.User me = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		mine(home).getView().findViewById(R.id.rl_my_userinfo).performClick();
		MyUserInfoActivity info = next(home, MyUserInfoActivity.class);
		info.findViewById(R.id.ll_comm1).performClick();
		MycommunityActivity comms = next(info, MycommunityActivity.class);
		ListView list = (ListView) comms.findViewById(R.id.listview);
		View add = comms.findViewById(R.id.btn_add);
		// Picks positions 0, 1 and 2, so each added community is a different one. n is copied into
		// a final local so that the lambda can read it.
		for (int i = 0; i < 3; i++) {
			add.performClick();
			pickComm(comms, i);
			int n = i + 1;
			waitFor(() -> me.addresslist.size() == n && items(list).getCount() == n);
		}
		// After three communities the add button is hidden, yet clicking it still produces the
		// count warning, so the limit is also checked in the click handler.
		assertEquals(View.GONE, add.getVisibility());
		add.performClick();
		assertEquals(comms.getString(R.string.comm_count_warning), ShadowToast.getTextOfLatestToast());

		// Editing the second row's address goes through the shared input helper. The server record
		// at index 1 is expected to take the new text.
		row(list, 1).findViewById(R.id.addressEdit).performClick();
		input(comms, "3号楼2单元");
		waitFor(() -> "3号楼2单元".equals(me.addresslist.get(1).address));

		// The first community's cid is kept so the test can check that exactly that one stays and
		// is later removed.
		String gone = me.addresslist.get(0).cid;
		// while the session has ended the server keeps the community, and so does the list
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		row(list, 0).findViewById(R.id.delCommunity).performClick();
		waitFor(() -> "请登录".equals(toast()));
		// The refused delete must leave all three rows, with the same community still first.
		assertEquals(3, items(list).getCount());
		assertEquals(gone, ((Community) items(list).getItem(0)).cid);
		server.state().tokens.putAll(session);
		row(list, 0).findViewById(R.id.delCommunity).performClick();
		waitFor(() -> me.addresslist.size() == 2);
		assertTrue(me.addresslist.stream().noneMatch(a -> a.cid.equals(gone)));
		// Dropping back below three communities shows the add button again.
		assertEquals(View.VISIBLE, add.getVisibility());

		// the edit screen saves a new nickname and keeps the communities
		MyUserInfoEditActivity edit = start(MyUserInfoEditActivity.class);
		type(edit, R.id.tv_nickname, "小红");
		edit.findViewById(R.id.btn_right).performClick();
		waitFor(edit::isFinishing);
		assertEquals("小红", me.nickname);
		assertEquals(2, me.addresslist.size());

		// the system restarts the app on this screen after the session has ended: back leaves it without the user info
		resetStatics();
		server.state().tokens.clear();
		MycommunityActivity again = start(MycommunityActivity.class);
		// Both the on-screen back button and the hardware back key must finish the activity; a new
		// instance is started for the second check because the first has already finished.
		again.findViewById(R.id.btn_goback).performClick();
		assertTrue(again.isFinishing());
		again = start(MycommunityActivity.class);
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}

	@Test
	public void contactsAndUserPage() {
		String mobileB = freshMobile();
		login(mobileB);
		State.User b = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		// need_confirm "1" on B's server record makes A's follow become a request that B must
		// accept, which the toast and the request record below check.
		b.need_confirm = "1";
		logout();
		HomeActivity home = login(freshMobile());
		State.User a = server.state().users.get(Integer.valueOf(StaticInfo.uid));

		// A looks B up by number and asks to be friends, with a reason
		func((ListView) mine(home).getView().findViewById(R.id.listview), "通讯录");
		FriendsActivity friends = next(home, FriendsActivity.class);
		friends.findViewById(R.id.ll_newfriends).performClick();
		NewFriendsActivity newFriends = next(friends, NewFriendsActivity.class);
		newFriends.findViewById(R.id.btn_right).performClick();
		UserQueryActivity query = next(newFriends, UserQueryActivity.class);
		((EditText) query.findViewById(R.id.et_search)).setText("没有这个人");
		query.findViewById(R.id.btn_search).performClick();
		// An unknown query shows the no-result view instead of the list.
		waitFor(() -> query.findViewById(R.id.search_noresult).getVisibility() == View.VISIBLE);
		((EditText) query.findViewById(R.id.et_search)).setText(mobileB);
		query.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) query.findViewById(R.id.listview);
		waitFor(() -> found.getVisibility() == View.VISIBLE && items(found).getCount() == 1);
		click(found, 0);
		UserInfoActivity page = next(query, UserInfoActivity.class);
		waitFor(() -> b.nickname.equals(text(page, R.id.nickname)));
		page.findViewById(R.id.imgBtn_right).performClick();
		UserInfoDetailActivity detail = next(page, UserInfoDetailActivity.class);
		detail.findViewById(R.id.btn_follow).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText("我是你邻居");
		dialog.findViewById(R.id.btn_comfirm).performClick();
		waitFor(() -> "已发送请求,等待对方确认".equals(ShadowToast.getTextOfLatestToast()));
		// The reason typed in the follow dialog is stored on the server request from A to B.
		assertEquals("我是你邻居", server.state().request(a.uid, b.uid).reason);

		// B accepts: they are friends, and the chats get a notice
		logout();
		home = login(mobileB);
		func((ListView) mine(home).getView().findViewById(R.id.listview), "通讯录");
		friends = next(home, FriendsActivity.class);
		friends.findViewById(R.id.ll_newfriends).performClick();
		newFriends = next(friends, NewFriendsActivity.class);
		ListView requests = (ListView) newFriends.findViewById(R.id.listview);
		waitFor(() -> items(requests).getCount() == 1);
		row(requests, 0).findViewById(R.id.accept).performClick();
		// Accepting makes them friends on the server and removes the request from B's list.
		waitFor(() -> server.state().isFriend(a.uid, b.uid) && items(requests).getCount() == 0);
		// The test expects accepting to create a chat conversation keyed by A's uid.
		assertNotNull(EMChatManager.getInstance().getConversation(String.valueOf(a.uid)));
		func((ListView) mine(home).getView().findViewById(R.id.listview), "通讯录");
		FriendsActivity friends2 = next(home, FriendsActivity.class);
		ListView contacts = (ListView) friends2.findViewById(R.id.listview);
		// A new FriendsActivity is opened so that its contact list loads with the new friend.
		waitFor(() -> items(contacts).getCount() == 1);
		// a's nickname 邻居… is filed under the first letter of its pinyin
		assertEquals("L", ((TextView) row(contacts, 0).findViewById(R.id.py)).getText().toString());
		((EditText) friends2.findViewById(R.id.et_search)).setText("没有");
		assertEquals(0, items(contacts).getCount());
		((EditText) friends2.findViewById(R.id.et_search)).setText(a.nickname);
		assertEquals(1, items(contacts).getCount());

		// B on A's page: alias, chat, QR code, unfollow, follow again, blacklist
		click(contacts, 0);
		UserInfoActivity pageA = next(friends2, UserInfoActivity.class);
		waitFor(() -> "好友".equals(text(pageA, R.id.title)));
		pageA.findViewById(R.id.imgBtn_right).performClick();
		UserInfoDetailActivity detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_alias).performClick();
		// The alias is typed on the detail screen; both screens are then closed back to A's page,
		// which is expected to show the alias instead of A's nickname.
		back(detailA, input(detailA, "老王"));
		back(pageA, detailA);
		waitFor(() -> "老王".equals(server.state().follow(b.uid, a.uid).alias));
		assertEquals("老王", text(pageA, R.id.nickname));
		pageA.findViewById(R.id.btn_chat).performClick();
		// The chat screen is not fetched through next; only its start Intent is checked, for the
		// chatId extra holding A's uid.
		Intent chat = shadowOf(pageA).getNextStartedActivity();
		assertEquals(String.valueOf(a.uid), chat.getStringExtra("chatId"));
		pageA.findViewById(R.id.ll_QRcode).performClick();
		assertNotNull(((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qrcode)).getDrawable());

		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_follow_cancel).performClick();
		back(pageA, detailA);
		waitFor(() -> !server.state().isFriend(a.uid, b.uid));
		// After the follow is cancelled, the page title switches from 好友 to 陌生人.
		assertEquals("陌生人", text(pageA, R.id.title));
		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_follow).performClick();
		// Following again gives the direct-add toast at once, with no request dialog, and the
		// server soon records the friendship again.
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.state().isFriend(a.uid, b.uid));
		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_blackuser).performClick();
		// Blacklisting keeps the follow record and sets its blacked flag; the null check guards
		// the first polls.
		waitFor(() -> server.state().follow(b.uid, a.uid) != null && server.state().follow(b.uid, a.uid).blacked);
		// B's own page, which has no blacklist field, is not shown as blacklisted
		UserInfoActivity own = start(UserInfoActivity.class, new Intent(app(), UserInfoActivity.class).putExtra("uid", String.valueOf(b.uid)));
		waitFor(() -> b.nickname.equals(text(own, R.id.nickname)));
		own.findViewById(R.id.imgBtn_right).performClick();
		// On a user's own page the blacklist button stays visible, because that page has no
		// blacklist field to hide it.
		assertEquals(View.VISIBLE, next(own, UserInfoDetailActivity.class).findViewById(R.id.btn_blackuser).getVisibility());
	}


	/**
	 * Clicks the Mine tab again each time, so it works after other screens have been opened on top
	 * of home.
	 */
	static void mineFunc(HomeActivity home, String name) {
		func((ListView) mine(home).getView().findViewById(R.id.listview), name);
	}

	@Test
	public void shops() {
		HomeActivity home = login(freshMobile());
		mineFunc(home, "通讯录");
		FriendsActivity friends = next(home, FriendsActivity.class);
		friends.findViewById(R.id.ll_shops).performClick();
		ShopsActivity shops = next(friends, ShopsActivity.class);
		shops.findViewById(R.id.btn_right).performClick();
		ShopSearchActivity search = next(shops, ShopSearchActivity.class);
		((EditText) search.findViewById(R.id.et_search)).setText("阳光");
		search.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.listview);
		waitFor(() -> found.getAdapter() != null && items(found).getCount() > 0);
		click(found, 0);
		// Clicking a search result starts the shop detail with sid "101"; the test reads that
		// extra and then starts ShopDetailActivity itself with the same sid.
		assertEquals("101", shadowOf(search).getNextStartedActivity().getStringExtra("sid"));
		ShopDetailActivity detail = start(ShopDetailActivity.class, new Intent(search, ShopDetailActivity.class).putExtra("sid", "101"));
		// The shop name is shown only after the detail loads; following before that could act on
		// an empty page.
		waitFor(() -> ((TextView) detail.findViewById(R.id.name)).getText().length() > 0);
		detail.findViewById(R.id.btn_follow).performClick();
		// shopFollows maps a uid to a set of followed shop ids; getOrDefault with an empty set
		// keeps the check from failing before the first follow is stored.
		waitFor(() -> server.state().shopFollows.getOrDefault(Integer.valueOf(StaticInfo.uid), Set.of()).contains(101));

		// A new ShopsActivity is started so that its list includes the shop just followed; the
		// name filter then leaves one row.
		shops = start(ShopsActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && items(list).getCount() > 0);
		((EditText) shops.findViewById(R.id.et_search)).setText("阳光");
		assertEquals(1, items(list).getCount());
		click(list, 0);
		assertEquals("101", shadowOf(shops).getNextStartedActivity().getStringExtra("sid"));

		mineFunc(home, "我的店铺");
		MyShopActivity mine = next(home, MyShopActivity.class);
		ListView myshops = (ListView) mine.findViewById(R.id.listview);
		waitFor(() -> myshops.getAdapter() != null && items(myshops).getCount() > 0);
		// screenText of the first row must contain the shop name, so the owner's shop list shows
		// the shop this account owns.
		assertTrue(screenText(row(myshops, 0)).contains("阳光便利店"));
	}

	@Test
	public void settings() {
		HomeActivity home = login(freshMobile());
		State.User me = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		// the member made by SMS code sets a password first, as after a reset by code
		PasswordResetActivity reset = start(PasswordResetActivity.class);
		type(reset, R.id.et_pwd, "old1234");
		type(reset, R.id.et_pwd_repeat, "old1234");
		reset.findViewById(R.id.btn_right).performClick();
		waitFor(() -> me.secret != null);
		mineFunc(home, "设置");
		SettingActivity setting = next(home, SettingActivity.class);

		setting.findViewById(R.id.newnotification).performClick();
		NewMessageNotificationSettingActivity notice = next(setting, NewMessageNotificationSettingActivity.class);
		((CompoundButton) notice.findViewById(R.id.cfg_vibrate)).setChecked(false);
		assertEquals(false, EMChatManager.getInstance().getChatOptions().getNoticedByVibrate());
		assertEquals(false, SPUtil.getBoolean(notice, "cfg_vibrate", true));

		setting.findViewById(R.id.accountsetting).performClick();
		AccountSettingActivity account = next(setting, AccountSettingActivity.class);
		assertEquals(me.uname, text(account, R.id.linknumber));
		account.findViewById(R.id.btn_editpass).performClick();
		PasswordSettingActivity pass = next(account, PasswordSettingActivity.class);
		// Mismatched new passwords are rejected without a request, so the toast is checked without
		// waiting.
		changePassword(pass, "old1234", "new12345", "new12346");
		assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		changePassword(pass, "old1234", "new12345", "new12345");
		waitFor(() -> "密码修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		// the new password is not kept in plain text
		assertEquals("", SPUtil.getString(pass, "pass", ""));
		account.findViewById(R.id.btn_editpass).performClick();
		PasswordSettingActivity pass2 = next(account, PasswordSettingActivity.class);
		// The old password no longer matches after the change, so the server refuses it and the
		// app shows 旧密码不正确.
		changePassword(pass2, "old1234", "other123", "other123");
		waitFor(() -> "旧密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		// the next (automatic) login sends the new password
		assertTrue(me.secret.equalsIgnoreCase(SPUtil.getString(pass2, "pwdSHA1", "")));

		setting.findViewById(R.id.privatesetting).performClick();
		PrivateSettingActivity privacy = next(setting, PrivateSettingActivity.class);
		((CompoundButton) privacy.findViewById(R.id.need_confirm)).setChecked(true);
		((CompoundButton) privacy.findViewById(R.id.search_bymobile)).setChecked(false);
		// need_confirm "1" and cfg_query_by_mobile "0" are the server's values for the two
		// switches as set.
		waitFor(() -> "1".equals(me.need_confirm) && "0".equals(me.cfg_query_by_mobile));

		State.Follow black = new State.Follow();
		black.blacked = true;
		// A blacklisted follow of user 1000 is written straight into server state. computeIfAbsent
		// creates the follow map for a user who has none yet.
		server.state().follows.computeIfAbsent(me.uid, k -> new LinkedHashMap<>()).put(1000, black);
		setting.findViewById(R.id.ll_blacklist).performClick();
		BlackListActivity blacklist = next(setting, BlackListActivity.class);
		ListView blacked = (ListView) blacklist.findViewById(R.id.listview);
		waitFor(() -> blacked.getAdapter() != null && items(blacked).getCount() == 1);
		row(blacked, 0).findViewById(R.id.btn_deluser).performClick();
		// Removal clears the blacked flag but keeps the follow record, which is why follow(me.uid,
		// 1000) is read without a null check.
		waitFor(() -> items(blacked).getCount() == 0 && !server.state().follow(me.uid, 1000).blacked);

		setting.findViewById(R.id.ll_cache).performClick();
		// Clicking the cache row must leave some text in the cache size view.
		assertTrue(text(setting, R.id.tv_cache).length() > 0);
		setting.findViewById(R.id.ll_checkupdate).performClick();
		waitFor(() -> "当前已为最新版本".equals(ShadowToast.getTextOfLatestToast()));
		setting.findViewById(R.id.ll_versioninfo).performClick();
		next(setting, VersionInfoActivity.class);

		logout();
		// After logout, opening the blacklist from settings starts the login dialog instead of the
		// list.
		SettingActivity guest = start(SettingActivity.class);
		guest.findViewById(R.id.ll_blacklist).performClick();
		next(guest, RegisterLoginDialog.class);
	}

	/**
	 * Fills the old, new and confirm fields and submits; callers check the resulting toast
	 * themselves.
	 */
	static void changePassword(PasswordSettingActivity pass, String old, String secret, String confirm) {
		((EditText) pass.findViewById(R.id.et_old_code)).setText(old);
		((EditText) pass.findViewById(R.id.et_code)).setText(secret);
		((EditText) pass.findViewById(R.id.et_code_confirm)).setText(confirm);
		pass.findViewById(R.id.btn_confrim).performClick();
	}

	/** The device's picture store: one picture on external storage. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static, so the value set by the test is seen by the provider instance Robolectric
		 * creates.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void suggestion() throws Exception {
		// A real JPEG is written under DCIM on external storage before the provider is registered
		// and storage is marked mounted, so the image chooser finds exactly one picture in one
		// folder.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		Pictures.path = new File(dir, "a.jpg").getPath();
		try (FileOutputStream f = new FileOutputStream(Pictures.path)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		Robolectric.setupContentProvider(Pictures.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = login(freshMobile());
		mineFunc(home, "意见反馈");
		SuggestionActivity suggestion = next(home, SuggestionActivity.class);
		suggestion.findViewById(R.id.btn_right).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

		GridView photos = (GridView) suggestion.findViewById(R.id.photos);
		// The cell second from the end of the photo grid is the one the test expects to open
		// SelectPictureActivity.
		photos.performItemClick(null, photos.getAdapter().getCount() - 2, 0);
		SelectPictureActivity select = next(suggestion, SelectPictureActivity.class);
		select.findViewById(R.id.btn_pick_photo).performClick();
		back(suggestion, select);
		ImageChooseActivity choose = next(suggestion, ImageChooseActivity.class);
		GridView groups = (GridView) choose.findViewById(R.id.images_gv);
		// The chooser groups pictures, and the single file written above gives one group.
		waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
		groups.performItemClick(null, 0, 0);
		ImageListActivity images = next(choose, ImageListActivity.class);
		GridView grid = (GridView) images.findViewById(R.id.images_gv);
		// The first image is selected and confirmed. The list and chooser screens are then closed
		// back to the suggestion screen with the chosen photo.
		grid.performItemClick(null, 0, 0);
		images.findViewById(R.id.btn_right).performClick();
		back(choose, images);
		back(suggestion, choose);

		photos.performItemClick(null, photos.getAdapter().getCount() - 2, 0);
		select = next(suggestion, SelectPictureActivity.class);
		select.findViewById(R.id.btn_take_photo).performClick();
		back(suggestion, select);
		picture(suggestion, MediaStore.ACTION_IMAGE_CAPTURE);
		// With one picked and one taken photo, the grid has four cells.
		assertEquals(4, photos.getAdapter().getCount());

		((EditText) suggestion.findViewById(R.id.et_content)).setText("希望多些小区活动");
		int before = server.state().suggestions.size();
		// the session has ended: the uploads are refused and the screen is given back
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		suggestion.findViewById(R.id.btn_right).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// With the session ended, the first upload is refused; the loading dialog must be
		// dismissed so the screen can be used again.
		waitFor(() -> "请登录".equals(toast()) && !loading.isShowing());
		// it ends after the photos are uploaded: the suggestion is refused
		server.state().tokens.putAll(session);
		int files = server.state().files.size();
		suggestion.findViewById(R.id.btn_right).performClick();
		// Polls the server's file list until both photos have arrived, then ends the session
		// before the suggestion itself is posted; the sleep keeps the loop from spinning.
		while (server.state().files.size() < files + 2) {
			Thread.sleep(10);
		}
		server.state().tokens.clear();
		waitFor(() -> !loading.isShowing());
		// No suggestion may be stored when only the final post is refused.
		assertEquals(before, server.state().suggestions.size());
		// the third attempt sends the two photos of this one
		server.state().tokens.putAll(session);
		suggestion.findViewById(R.id.btn_right).performClick();
		waitFor(() -> "提交成功，感谢你的反馈！".equals(ShadowToast.getTextOfLatestToast()));
		// The new suggestion is the one stored at index before, the count taken before any
		// attempt; its fid lists the two uploaded file ids, separated by commas.
		State.Report sent = server.state().suggestions.get(before);
		assertEquals("希望多些小区活动", sent.content);
		assertEquals(2, sent.fid.split(",").length);
	}

	@Test
	public void shopOwner() {
		login(freshMobile());
		// The first login only creates the customer account whose uid the shop owner later adds.
		String customer = StaticInfo.uid;
		logout();
		// A trade for shop 101 with unixtime 5 is placed on the server. The shop tab later stores
		// 5 as the newest service time, and opening 售后服务 records it as seen.
		State.Trade served = new State.Trade();
		served.sid = 101;
		served.unixtime = 5;
		server.state().trades.put("served", served);
		HomeActivity home = login("13800000000");
		// The owner's shop list loads after login, and the shop fragment needs it.
		waitFor(() -> StaticInfo.myShopList != null);
		// On the Mine page btn_right switches to the shop fragment, which sets its own static
		// instance.
		mine(home).getView().findViewById(R.id.btn_right).performClick();
		waitFor(() -> MineShopFragment.instance != null && MineShopFragment.instance.getView() != null);
		View page = MineShopFragment.instance.getView();
		assertTrue(screenText(page).contains("阳光便利店"));
		ListView funcs = (ListView) page.findViewById(R.id.listview);

		// the owner adds a user to the shop's customers from the user's page
		UserInfoActivity user = start(UserInfoActivity.class, new Intent(home, UserInfoActivity.class).putExtra("uid", customer));
		user.findViewById(R.id.imgBtn_right).performClick();
		UserInfoDetailActivity detail = next(user, UserInfoDetailActivity.class);
		detail.findViewById(R.id.btn_add_customer).performClick();
		// Adding a customer from the user detail page reports success with a toast before the
		// customer center is opened.
		waitFor(() -> "已加入客户中心".equals(ShadowToast.getTextOfLatestToast()));

		func(funcs, "客户中心");
		CustomerCenterActivity center = next(home, CustomerCenterActivity.class);
		ListView list = (ListView) center.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && items(list).getCount() == 1);
		((EditText) center.findViewById(R.id.et_search)).setText("没有");
		assertEquals(0, items(list).getCount());
		// The clear button empties the search and brings back the full list.
		center.findViewById(R.id.ib_search_clear).performClick();
		assertEquals(1, items(list).getCount());
		click(list, 0);
		// Clicking a customer starts a screen with that customer's uid as the "uid" extra.
		assertEquals(customer, shadowOf(center).getNextStartedActivity().getStringExtra("uid"));
		center.findViewById(R.id.btn_right).performClick();
		((EditText) center.findViewById(R.id.et_search)).setText(user(customer).nickname);
		// the server refuses the delete while the session has ended: the customer stays
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		row(list, 0).findViewById(R.id.btn_delcustomer).performClick();
		waitFor(() -> "请登录".equals(toast()));
		// The refused delete must leave the customer in the list.
		assertEquals(1, items(list).getCount());
		server.state().tokens.putAll(session);
		row(list, 0).findViewById(R.id.btn_delcustomer).performClick();
		// A successful delete removes the uid from the server's client set for shop 101 and
		// empties the filtered list.
		waitFor(() -> !server.state().clients.get(101).contains(Integer.valueOf(customer)) && items(list).getCount() == 0);
		// the deleted customer is gone from the full list too
		center.findViewById(R.id.ib_search_clear).performClick();
		assertEquals(0, items(list).getCount());

		// a service paid at the shop: its point, once the shop tab has the functions installed
		HomeJobsTest.waitForFunctions();
		home.findViewById(R.id.rb_shop).performClick();
		waitFor(() -> "5".equals(SPUtil.getString(home, "myservice_unixtime", "")));
		func(funcs, "售后服务");
		// Opening the service records copies the newest service time into myserviced_unixtime, so
		// both keys hold "5".
		assertEquals("5", SPUtil.getString(home, "myserviced_unixtime", ""));
		MyShopServiceRecordActivity records = next(home, MyShopServiceRecordActivity.class);
		WebView left = (WebView) records.findViewById(R.id.left_baseweb_webview);
		assertTrue(shadowOf(left).getLastLoadedUrl().contains("access_token="));
		// a link of the service pages without a query gets the token as its query
		String serve = server.base() + "/page/myserve";
		// Calling the WebViewClient directly shows how the app rewrites a link: with no query, it
		// loads the link with "?access_token=" and the current token appended.
		shadowOf(left).getWebViewClient().shouldOverrideUrlLoading(left, serve);
		assertEquals(serve + "?access_token=" + NetURL.token, shadowOf(left).getLastLoadedUrl());
		records.findViewById(R.id.btn_discount).performClick();
		assertEquals(View.VISIBLE, records.findViewById(R.id.right_baseweb_webview).getVisibility());

		func(funcs, "营销中心");
		next(home, MarketingCenterActivity.class);
		func(funcs, "店员管理");
		// Staff management is checked only through the started Intent, which must carry the shop
		// id "101".
		assertEquals("101", shadowOf(home).getNextStartedActivity().getStringExtra("sid"));
		// the owner closes the shop from the page's header; the header then reports the missing shop
		View header = funcs.getAdapter().getView(0, null, funcs).findViewById(R.id.rl_my_userinfo);
		header.performClick();
		ShopDetailActivity shop = next(home, ShopDetailActivity.class);
		// The close button is shown only after the detail has loaded for the owner, so the test
		// waits before clicking it.
		waitFor(() -> shop.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE);
		shop.findViewById(R.id.btn_close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		waitFor(shop::isFinishing);
		header.performClick();
		// With the shop closed, the header shows an error toast instead of opening a page.
		assertEquals("数据错误，请退出程序重新进入！", toast());
		func(funcs, "客户中心");
		// Both functions now start nothing, so no further activity start is recorded.
		assertNull(shadowOf(home).getNextStartedActivity());
		func(funcs, "营销中心");
		assertNull(shadowOf(home).getNextStartedActivity());

		// btn_right on the shop page goes back to the Mine page for the card pack entry.
		page.findViewById(R.id.btn_right).performClick();
		mineFunc(home, "我的卡包");
		MyDiscountWebActivity cards = next(home, MyDiscountWebActivity.class);
		WebView card = (WebView) cards.findViewById(R.id.left_baseweb_webview);
		assertTrue(shadowOf(card).getLastLoadedUrl().contains("access_token="));
		// links of both tabs get the token once, as the query or added to it
		String link = server.base() + "/page/mycard";
		shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, link);
		assertEquals(link + "?access_token=" + NetURL.token, shadowOf(card).getLastLoadedUrl());
		WebView discount = (WebView) cards.findViewById(R.id.right_baseweb_webview);
		// A link that already has a query, including the token, is loaded unchanged; the token is
		// not added a second time.
		link = server.base() + "/page/discount?from=app&access_token=" + NetURL.token;
		shadowOf(discount).getWebViewClient().shouldOverrideUrlLoading(discount, link);
		assertEquals(link, shadowOf(discount).getLastLoadedUrl());
	}
}
