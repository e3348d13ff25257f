package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.alterex.options.common.InputTextActivity;
import com.alterex.options.common.SelectPictureActivity;
import com.alterex.options.mine.MineHomeFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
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

	/** The row view of a list's adapter at this position. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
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
	@Test
	public void explore() {
		HomeActivity home = login(freshMobile());
		home.findViewById(R.id.rb_mine).performClick();
		waitFor(() -> true);
		System.out.println("SCREEN:\n" + screenText(home.getWindow().getDecorView()));
	}
}
