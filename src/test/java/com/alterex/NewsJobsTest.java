package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alterex.options.shop.homepage.ShopDynamicFragment;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.homepage.ShopServiceFragment;
import com.alterex.options.shop.news.ShopNewsSendActivity;
import com.alterex.options.user.LoginActivity;
import com.alterex.stubserver.State;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.com.alterex.ailink.R;

public class NewsJobsTest extends AppTestBase {

	@Before
	public void reset() {
		ShopDynamicFragment.instance = null;
		ShopServiceFragment.instance = null;
		EMChatManager.resetForTests();
	}

	/** Logs in through the login screen. */
	static void login(String mobile, String password) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_loginname)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
	}

	/** The owner's shop 101 on its dynamic tab. */
	static ShopHomepageActivity dynamicTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopHomepageActivity.class)
				.putExtra("sid", "101").putExtra("creator", "1000");
		ShopHomepageActivity home = start(ShopHomepageActivity.class, intent);
		home.findViewById(R.id.shop_dynamic).performClick();
		waitFor(() -> home.findViewById(R.id.ll_send_news) != null
				&& home.findViewById(R.id.ll_send_news).getVisibility() == View.VISIBLE);
		return home;
	}

	static String photo(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	/** Picks a day in the date popup the row opens and confirms it. */
	static void pickDate(Activity a, int row, int year, int month, int day) {
		a.findViewById(row).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((DatePicker) popup.getContentView().findViewById(R.id.datepicker)).updateDate(year, month, day);
		popup.getContentView().findViewById(R.id.btn_commit).performClick();
	}

	static void click(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	@Test
	public void ownerPublishesADiscountWithPhotos() throws Exception {
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		home.findViewById(R.id.btn_discount).performClick();
		ShadowActivity.IntentForResult sendIntent = shadowOf(home).getNextStartedActivityForResult();
		ShopNewsSendActivity send = start(ShopNewsSendActivity.class, sendIntent.intent);
		String title = "周末特惠" + System.nanoTime() % 10000;
		((EditText) send.findViewById(R.id.et_title)).setText(title);
		((EditText) send.findViewById(R.id.detail)).setText("全场八折");
		pickDate(send, R.id.ll_begin_time, 2030, 0, 10);
		pickDate(send, R.id.ll_end_time, 2030, 0, 20);
		assertEquals("2030-01-20", ((TextView) send.findViewById(R.id.end_time)).getText().toString());
		// two photos from the album
		GridView grid = (GridView) send.findViewById(R.id.photos);
		grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
		ShadowActivity.IntentForResult chooser = shadowOf(send).getNextStartedActivityForResult();
		shadowOf(send).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("clicked", 2));
		ShadowActivity.IntentForResult album = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(3, album.intent.getIntExtra("extra_photo_num", 0));
		ArrayList<String> images = new ArrayList<>();
		images.add(photo("a"));
		images.add(photo("b"));
		shadowOf(send).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("extra_images", images));
		assertEquals(4, grid.getAdapter().getCount());
		send.findViewById(R.id.btn_right).performClick();
		waitFor(send::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		State.News news = null;
		for (State.News n : server.state().news.values()) {
			news = title.equals(n.title) ? n : news;
		}
		assertEquals("discount", news.type);
		assertEquals("2030-01-10", news.begin_time);
		assertEquals(2, news.fid.split(",").length);

		shadowOf(home).receiveResult(sendIntent.intent, Activity.RESULT_OK, null);
		waitFor(() -> screenText(home.findViewById(R.id.listview_news)).contains(title));
	}
}
