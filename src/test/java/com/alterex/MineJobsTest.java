package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.SelectPictureActivity;
import com.alterex.options.common.comunity.SelectCommActivity;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.friends.FriendsActivity;
import com.alterex.options.mine.friends.NewFriendsActivity;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.UserInfoDetailActivity;
import com.alterex.options.mine.friends.UserQueryActivity;
import com.alterex.options.mine.myinfo.MycommunityActivity;
import com.alterex.options.mine.myinfo.MyUserInfoActivity;
import com.alterex.stubserver.State;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.talk.TalkHomeFragment;
import com.alterex.options.user.NewLoginActivity;
import com.alterex.util.StaticInfo;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import java.util.Random;

import cn.com.alterex.ailink.R;

public class MineJobsTest extends AppTestBase {

	@Before
	public void reset() {
		MineHomeFragment.instance = null;
		MineShopFragment.instance = null;
		ShopMainFragment.instance = null;
		FindHomeFragment.instance = null;
		TalkHomeFragment.instance = null;
		StaticInfo.clearData();
		EMChatManager.resetForTests();
	}

	static String freshMobile() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Logs in through the app's SMS-code login and returns the home screen with the user's info loaded. */
	static HomeActivity login(String mobile) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		NewLoginActivity login = start(NewLoginActivity.class);
		((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
		login.findViewById(R.id.btn_send_code).performClick();
		waitFor(() -> server.state().codes.containsKey(mobile));
		((EditText) login.findViewById(R.id.et_code)).setText(server.state().codes.get(mobile));
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		HomeActivity home = next(login, HomeActivity.class);
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.friends != null);
		return home;
	}

	/** The Mine tab of the home screen. */
	static MineHomeFragment mine(HomeActivity home) {
		home.findViewById(R.id.rb_mine).performClick();
		waitFor(() -> MineHomeFragment.instance != null && MineHomeFragment.instance.getView() != null);
		return MineHomeFragment.instance;
	}

	/** Clicks the entry of the function list with this name. */
	static void func(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.title);
			if (title != null && name.contentEquals(title.getText())) {
				row.findViewById(R.id.ll_item).performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	/** The list's own adapter, without header and footer rows. */
	static Adapter items(ListView list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The row view of the list's own adapter at this position. */
	static View row(ListView list, int position) {
		return items(list).getView(position, null, list);
	}

	/** Clicks the list item at this position of the list's own adapter. */
	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position + list.getHeaderViewsCount(), 0);
	}

	/** Hands the result the child activity set back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitFor(() -> true);
	}

	/** Answers the external activity (camera, crop) the app started last: writes a picture to its EXTRA_OUTPUT. */
	static void picture(Activity parent, String action) throws Exception {
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(parent).receiveResult(intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> true);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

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
		State.User me = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		mine(home).getView().findViewById(R.id.rl_my_userinfo).performClick();
		MyUserInfoActivity info = next(home, MyUserInfoActivity.class);
		assertEquals(me.nickname, text(info, R.id.tv_nickname));

		info.findViewById(R.id.ll_nickname).performClick();
		back(info, input(info, "小明"));
		waitFor(() -> "小明".equals(text(info, R.id.tv_nickname)));
		assertEquals("小明", me.nickname);
		info.findViewById(R.id.ll_signature).performClick();
		back(info, input(info, "你好"));
		waitFor(() -> "你好".equals(me.signature) && "你好".equals(text(info, R.id.tv_signature)));

		info.findViewById(R.id.ll_sex).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_btn2).performClick();
		waitFor(() -> "女".equals(text(info, R.id.tv_sex)));

		info.findViewById(R.id.ll_uname).performClick();
		InputTextActivity uname = input(info, "zjuid77");
		assertEquals("不能以zjuid开始，zjuid为系统默认账号", ShadowToast.getTextOfLatestToast());
		((EditText) uname.findViewById(R.id.content_et)).setText("ming" + me.uid);
		uname.findViewById(R.id.btn_right).performClick();
		back(info, uname);
		waitFor(() -> ("ming" + me.uid).equals(text(info, R.id.tv_uname)));

		info.findViewById(R.id.ll_QRcode).performClick();
		ImageView qr = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qrcode);
		assertNotNull(qr.getDrawable());

		info.findViewById(R.id.rl_avatars_change).performClick();
		SelectPictureActivity select = next(info, SelectPictureActivity.class);
		select.findViewById(R.id.btn_take_photo).performClick();
		back(info, select);
		picture(info, MediaStore.ACTION_IMAGE_CAPTURE);
		picture(info, "com.android.camera.action.CROP");
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.state().icons.get("user:" + me.uid));
	}
	/** Picks the community at this position of the nearby list in SelectCommActivity and confirms. */
	static void pickComm(Activity parent, int position) {
		SelectCommActivity select = next(parent, SelectCommActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > position);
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
		for (int i = 0; i < 3; i++) {
			add.performClick();
			pickComm(comms, i);
			int n = i + 1;
			waitFor(() -> me.addresslist.size() == n && items(list).getCount() == n);
		}
		assertEquals(View.GONE, add.getVisibility());
		add.performClick();
		assertEquals(comms.getString(R.string.comm_count_warning), ShadowToast.getTextOfLatestToast());

		row(list, 1).findViewById(R.id.addressEdit).performClick();
		input(comms, "3号楼2单元");
		waitFor(() -> "3号楼2单元".equals(me.addresslist.get(1).address));

		String gone = me.addresslist.get(0).cid;
		row(list, 0).findViewById(R.id.delCommunity).performClick();
		waitFor(() -> me.addresslist.size() == 2);
		assertTrue(me.addresslist.stream().noneMatch(a -> a.cid.equals(gone)));
		assertEquals(View.VISIBLE, add.getVisibility());
	}

	@Test
	public void contactsAndUserPage() {
		String mobileB = freshMobile();
		login(mobileB);
		State.User b = server.state().users.get(Integer.valueOf(StaticInfo.uid));
		b.need_confirm = "1";
		reset();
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
		assertEquals("我是你邻居", server.state().request(a.uid, b.uid).reason);

		// B accepts: they are friends, and the chats get a notice
		reset();
		home = login(mobileB);
		func((ListView) mine(home).getView().findViewById(R.id.listview), "通讯录");
		friends = next(home, FriendsActivity.class);
		friends.findViewById(R.id.ll_newfriends).performClick();
		newFriends = next(friends, NewFriendsActivity.class);
		ListView requests = (ListView) newFriends.findViewById(R.id.listview);
		waitFor(() -> items(requests).getCount() == 1);
		row(requests, 0).findViewById(R.id.accept).performClick();
		waitFor(() -> server.state().isFriend(a.uid, b.uid) && items(requests).getCount() == 0);
		assertNotNull(EMChatManager.getInstance().getConversation(String.valueOf(a.uid)));
		func((ListView) mine(home).getView().findViewById(R.id.listview), "通讯录");
		FriendsActivity friends2 = next(home, FriendsActivity.class);
		ListView contacts = (ListView) friends2.findViewById(R.id.listview);
		waitFor(() -> items(contacts).getCount() == 1);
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
		back(detailA, input(detailA, "老王"));
		back(pageA, detailA);
		waitFor(() -> "老王".equals(server.state().follow(b.uid, a.uid).alias));
		assertEquals("老王", text(pageA, R.id.nickname));
		pageA.findViewById(R.id.btn_chat).performClick();
		Intent chat = shadowOf(pageA).getNextStartedActivity();
		assertEquals(String.valueOf(a.uid), chat.getStringExtra("chatId"));
		pageA.findViewById(R.id.ll_QRcode).performClick();
		assertNotNull(((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qrcode)).getDrawable());

		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_follow_cancel).performClick();
		back(pageA, detailA);
		waitFor(() -> !server.state().isFriend(a.uid, b.uid));
		assertEquals("陌生人", text(pageA, R.id.title));
		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_follow).performClick();
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.state().isFriend(a.uid, b.uid));
		pageA.findViewById(R.id.imgBtn_right).performClick();
		detailA = next(pageA, UserInfoDetailActivity.class);
		detailA.findViewById(R.id.btn_blackuser).performClick();
		waitFor(() -> server.state().follow(b.uid, a.uid) != null && server.state().follow(b.uid, a.uid).blacked);
	}

}
