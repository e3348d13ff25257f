/*
 * Robolectric tests that drive the app's shop screens, clicking real views, and check the results
 * both on screen and in the test server's state. Helpers log a user in by SMS code, open a shop
 * through the Shop tab's form, and start a shop's homepage or detail screen. Tests then wait with
 * waitFor for replies that arrive asynchronously, and read toasts and server.state() to check the
 * outcome. Several tests end the session by clearing server.state().tokens after saving a copy,
 * then put the copy back to continue. State changed directly on the server, such as a closed shop
 * or an emptied card list, is seen by the app on its next request.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alterex.options.shop.PayActivity;
import com.alterex.options.shop.PayCompleteActivity;
import com.alterex.options.shop.ReportActivity;
import com.alterex.options.shop.addshop.GoodShopActivity;
import com.alterex.options.shop.addshop.ShopSearchActivity;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.detail.ShopDetailActivity;
import com.alterex.options.shop.detail.ShopPhotoDelActivity;
import com.alterex.options.shop.detail.ShopPhotoUploadActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.staff.ShopStaffEditActivity;
import com.alterex.options.shop.staff.ShopStaffSeeActivity;
import com.alterex.options.shop.staff.ShopStaffSelectActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.DragListView;
import com.alterex.util.view.refreshview.PullToRefreshListView;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.homepage.ShopDynamicFragment;
import com.alterex.options.shop.homepage.ShopServiceFragment;
import com.alterex.options.shop.openshop.ShopEditActivity;
import com.alterex.options.shop.openshop.ShopTypeActivity;
import com.alterex.stubserver.State;
import com.alterex.util.StaticInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.options.talk.chat.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import cn.com.alterex.ailink.R;

/**
 * The helpers called without a qualifier (start, next, back, waitFor, type, toast, server,
 * freshMobile, smsLogin, logout, screenText, controller) are not declared here, so they are
 * inherited through AppTestBase.
 */
public class ShopJobsTest extends AppTestBase {

	// ---- helpers ----

	/** Logs in through the SMS-code login (after the logout of a member who is logged in); returns the new user's uid. */
	static int login(String mobile) {
		// A null StaticInfo.uid means nobody is logged in, so logout runs only when a user is
		// already logged in.
		if (StaticInfo.uid != null) {
			logout();
		}
		smsLogin(mobile);
		// The uid is kept as a string and parsed here, so a login that leaves it null or
		// non-numeric makes this call throw.
		return Integer.parseInt(StaticInfo.uid);
	}

	/** A fresh user opens a shop through the Shop tab's "open shop" form; returns the new shop. */
	State.Shop openShop(String name) {
		// A fresh mobile gives a new user with no shop yet, so the form is offered; that user
		// stays logged in and becomes the shop's creator.
		login(freshMobile());
		return create(openForm(start(HomeActivity.class)), name);
	}

	/** The "open shop" form from the Shop tab of the logged-in user's home. */
	static ShopEditActivity openForm(HomeActivity home) {
		// The button may not exist until the home screen has built its Shop tab, so the click
		// waits for it.
		waitFor(() -> home.findViewById(R.id.btn_openshop) != null);
		home.findViewById(R.id.btn_openshop).performClick();
		return next(home, ShopEditActivity.class);
	}

	/** Fills the form's fields (type and community through their screens) and confirms; returns the user's new shop. */
	static State.Shop create(ShopEditActivity edit, String name) {
		// The uid is read before filling the form so that the final wait can look up this user's
		// shop field on the server.
		int uid = Integer.parseInt(StaticInfo.uid);
		type(edit, R.id.name, name);
		type(edit, R.id.desc, "小店");
		type(edit, R.id.address, "1号楼");
		type(edit, R.id.phone, "01088888888");
		edit.findViewById(R.id.ll_shoptype).performClick();
		ShopTypeActivity types = next(edit, ShopTypeActivity.class);
		ListView typeList = (ListView) types.findViewById(R.id.listview);
		waitFor(() -> typeList.getChildCount() > 0);
		// The first row of the type list is chosen; the test later expects it to show as "餐饮" on
		// the form.
		typeList.getChildAt(0).findViewById(R.id.rl_shoptype).performClick();
		// the chosen row drawn again does not redraw the list once more
		int[] redraws = { 0 };
		// The observer is registered after the click, so only list changes caused by the relayout
		// below are counted.
		typeList.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		showAll(typeList);
		assertEquals(0, redraws[0]);
		types.findViewById(R.id.btn_right).performClick();
		back(edit, types);
		assertEquals("餐饮", ((TextView) edit.findViewById(R.id.type)).getText().toString());
		edit.findViewById(R.id.ll_shopcomm).performClick();
		// The community screen is not driven; its result is delivered straight to the form with
		// the extras comms and comms_name.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("comms", "1").putExtra("comms_name", "阳光小区"));
		// The latest dialog is kept so that the wait can tell when the confirm has produced a new
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.btn_right).performClick();
		// The wait also requires the server to have recorded a non-empty shop id on the user, so
		// the lookup below cannot miss.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && server.state().users.get(uid).shop.length() > 0);
		// The user's shop field holds the shop id as a string, which is parsed to get the key of
		// the shops map.
		return server.state().shops.get(Integer.parseInt(server.state().users.get(uid).shop));
	}

	/** The shop's homepage as the Shop tab opens it. */
	static ShopHomepageActivity homepage(State.Shop s) {
		// The extras are all strings: sid is the shop id as text, and has_service is "true" or
		// "false" depending on whether the shop has serviceinfo.
		return start(ShopHomepageActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShopHomepageActivity.class)
				.putExtra("sid", "" + s.sid).putExtra("creator", s.creator).putExtra("title", s.name).putExtra("has_service",
						s.serviceinfo != null ? "true" : "false"));
	}

	/**
	 * Reaches the detail screen through the homepage's right button and returns once the shop name
	 * has loaded into it.
	 */
	static ShopDetailActivity detail(State.Shop s) {
		ShopHomepageActivity home = homepage(s);
		home.findViewById(R.id.btn_right).performClick();
		ShopDetailActivity d = next(home, ShopDetailActivity.class);
		waitFor(() -> ((TextView) d.findViewById(R.id.name)).getText().length() > 0);
		return d;
	}

	/** Lays the list out tall enough that every row is on screen (as after scrolling to its end). */
	static void showAll(ListView lv) {
		// The width is kept and the height is forced to 100000, so this depends on the list
		// already having a width from an earlier layout.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, lv.getWidth(), 100000);
	}

	/** The list's adapter holds a shop of that name. */
	static boolean listed(ListView lv, String name) {
		// A null adapter ends the loop and gives false, and only items that are Shop instances are
		// compared, so header or footer rows are skipped.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Shop && name.equals(((Shop) lv.getAdapter().getItem(i)).name)) {
				return true;
			}
		}
		return false;
	}

	static boolean shown(Activity a, int id) {
		// INVISIBLE and GONE both count as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String picture() throws Exception {
		// The nanoTime suffix gives each call its own file in the cache directory, so the earlier
		// pictures of a test are not overwritten.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + System.nanoTime() + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 20 by 20 bitmap is written as a PNG, which is enough for the upload and crop
			// steps to have a real file.
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getAbsolutePath();
	}

	/** Picks a picture from the album through UploadPicActivity's chooser the screen just opened. */
	static void pickPicture(Activity a) throws Exception {
		// Each receiveResult takes the next started activity. The chooser's answer must therefore
		// come first, and the album's list of one picture path second.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("clicked", 2));
		ArrayList<String> paths = new ArrayList<>(List.of(picture()));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("extra_images", paths));
	}

	/**
	 * The shop with key 101 in the server state, which the pay tests open as their shop.
	 */
	State.Shop owners() {
		return server.state().shops.get(101);
	}

	// ---- jobs ----

	@Test
	public void shopDetailFollowHeartQrShareAndClose() {
		State.Shop s = openShop("关门小店");
		// The creator id is stored as a string on the shop.
		int owner = Integer.parseInt(s.creator);
		// A second user views the shop, so the close button is expected to be hidden.
		int other = login(freshMobile());
		ShopDetailActivity d = detail(s);
		assertEquals("关门小店", ((TextView) d.findViewById(R.id.name)).getText().toString());
		assertFalse(shown(d, R.id.btn_close));
		d.findViewById(R.id.btn_follow).performClick();
		waitFor(() -> shown(d, R.id.btn_follow_cancel));
		// The follow is recorded in shopFollows under the viewer's uid.
		assertTrue(server.state().shopFollows.get(other).contains(s.sid));
		d.findViewById(R.id.ll_addheart).performClick();
		// The heart works as a toggle for the viewer: the first press shows 1 and the second
		// brings it back to 0.
		waitFor(() -> "1".equals(((TextView) d.findViewById(R.id.num_heart)).getText().toString()));
		d.findViewById(R.id.ll_addheart).performClick();
		waitFor(() -> "0".equals(((TextView) d.findViewById(R.id.num_heart)).getText().toString()));
		d.findViewById(R.id.btn_follow_cancel).performClick();
		waitFor(() -> shown(d, R.id.btn_follow));
		assertFalse(server.state().shopFollows.get(other).contains(s.sid));
		d.findViewById(R.id.ll_phone).performClick();
		// The phone row dials the number typed into the form by create.
		assertEquals("tel:01088888888", shadowOf(d).getNextStartedActivity().getDataString());
		d.findViewById(R.id.ll_QRcode).performClick();
		// The QR code opens in a dialog whose image must already have a drawable before it can be
		// saved.
		AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(((ImageView) qr.findViewById(R.id.qrcode)).getDrawable());
		qr.findViewById(R.id.btn_save).performClick();
		assertTrue(toast().startsWith("图片已保存到"));
		// the owner closes the shop
		login(server.state().users.get(owner).mobile);
		ShopDetailActivity mine = detail(s);
		assertTrue(shown(mine, R.id.btn_close));
		mine.findViewById(R.id.btn_close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		// The close is confirmed in its dialog, and the screen finishes once the server reply
		// arrives.
		waitFor(mine::isFinishing);
		assertEquals("已关闭", toast());
		assertNull(server.state().shops.get(s.sid));
		// Closing removes the shop from the server and clears the owner's shop field to an empty
		// string.
		assertEquals("", server.state().users.get(owner).shop);
	}

	@Test
	public void shopHomepageServiceAndDynamicTabs() {
		State.Shop s = openShop("动态小店");
		int owner = Integer.parseInt(s.creator);
		// openShop leaves the owner logged in, so these eleven news items are published under the
		// owner's session.
		for (int i = 1; i <= 11; i++) {
			publish(s.sid, "消息" + i);
		}
		ShopHomepageActivity home = homepage(s);
		home.findViewById(R.id.shop_dynamic).performClick();
		ShopDynamicFragment f = ShopDynamicFragment.instance;
		PullToRefreshListView ptr = (PullToRefreshListView) f.getView().findViewById(R.id.listview_news);
		ListView lv = ptr.getRefreshableView();
		// The adapter count includes one row before and one row after the news, so 12 means a
		// first page of ten items.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1 + 10 + 1);
		assertTrue(screenText(home.getWindow().getDecorView()).contains("消息11"));
		showAll(lv);
		// With every row laid out, an idle scroll state makes the list load the next page,
		// bringing in the eleventh item.
		ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() == 1 + 11 + 1);
		// one more is published; delete own news by a long press: the reload has a next page again
		publish(s.sid, "消息12");
		// Child 0 is the row before the news, so child 1 is the newest item, which the owner may
		// delete.
		View row = lv.getChildAt(1);
		row.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_btn1).performClick();
		waitFor(() -> "删除成功".equals(toast()));
		assertEquals(11, server.state().news.values().stream().filter(n -> n.sid == s.sid).count());
		// After the delete the list reloads from its first page. With 11 items left on the server,
		// that page is again ten items and a next page exists.
		waitFor(() -> lv.getAdapter().getCount() == 1 + 10 + 1);
		showAll(lv);
		ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() == 1 + 11 + 1);
		// duty on for the owner
		ListView staff = (ListView) f.getView().findViewById(R.id.listview_staff);
		// Right after opening, the owner is the shop's only staff member.
		waitFor(() -> staff.getChildCount() == 1);
		((CompoundButton) staff.getChildAt(0).findViewById(R.id.is_duty)).setChecked(true);
		waitFor(() -> "更新成功".equals(toast()));
		assertTrue(server.state().staff.get(s.sid).get(0).is_duty);
		// another user, a clerk of the shop, dials and opens a chat with the owner, on a new page of the closed one
		State.Staff clerk = new State.Staff();
		clerk.uid = login(freshMobile());
		clerk.role = "员";
		// The clerk is added straight into the server's staff list; login both sets clerk.uid and
		// leaves the clerk logged in.
		server.state().staff.get(s.sid).add(clerk);
		ShopHomepageActivity other = homepage(s);
		other.findViewById(R.id.shop_dynamic).performClick();
		// A second homepage creates its own dynamic fragment, and the static instance now points
		// to it.
		assertNotSame(f, ShopDynamicFragment.instance);
		View dyn = ShopDynamicFragment.instance.getView();
		waitFor(() -> dyn.findViewById(R.id.listview_staff) != null && ((ListView) dyn.findViewById(R.id.listview_staff)).getChildCount() == 2);
		ListView staff2 = (ListView) dyn.findViewById(R.id.listview_staff);
		staff2.getChildAt(0).findViewById(R.id.btn_dialphone).performClick();
		// Dialing from the owner's row increments the shop's num_dial on the server and starts a
		// call to the shop phone.
		waitFor(() -> server.state().shops.get(s.sid).num_dial == 1);
		assertEquals("tel:01088888888", shadowOf(other).getNextStartedActivity().getDataString());
		staff2.getChildAt(0).findViewById(R.id.avatars).performClick();
		Intent chat = shadowOf(other).getNextStartedActivity();
		// Tapping the avatar opens a chat whose chatId is the owner's uid.
		assertEquals("" + owner, chat.getStringExtra("chatId"));
		// the rows drawn again into each other's views, as the list reuses them: the duty switch only on the clerk's own
		View ownerRow = staff2.getChildAt(0), ownRow = staff2.getChildAt(1);
		// Drawing the owner into the clerk's row checks that the adapter hides the duty switch
		// again instead of keeping the earlier visibility.
		staff2.getAdapter().getView(0, ownRow, staff2);
		assertEquals(View.GONE, ownRow.findViewById(R.id.is_duty).getVisibility());
		// Drawing the clerk into the owner's row checks that both duty-state views are reset to
		// GONE.
		staff2.getAdapter().getView(1, ownerRow, staff2);
		assertEquals(View.GONE, ownerRow.findViewById(R.id.staff_state_text).getVisibility());
		assertEquals(View.GONE, ownerRow.findViewById(R.id.staff_state_in).getVisibility());
		// the shop is closed meanwhile: the next page is refused, and the list leaves its loading state
		server.state().shops.remove(s.sid);
		PullToRefreshListView ptr2 = (PullToRefreshListView) dyn.findViewById(R.id.listview_news);
		// The wait uses the second homepage's own news list, which first loads a page of ten.
		waitFor(() -> ptr2.getRefreshableView().getAdapter() != null && ptr2.getRefreshableView().getAdapter().getCount() == 1 + 10 + 1);
		showAll(ptr2.getRefreshableView());
		ptr2.onScrollStateChanged(ptr2.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> "店铺不存在".equals(toast()));
		// After the refusal the list must not stay in its pull-loading state.
		assertFalse(ptr2.isPullLoading());
	}

	/** The pay screen of the owner's shop, opened from its service tab once the card discount shows. */
	PayActivity ownerPay() {
		// Opening the homepage sets ShopServiceFragment.instance, which the next line reads.
		ShopHomepageActivity home = homepage(owners());
		View service = ShopServiceFragment.instance.getView();
		// The pay button is used only after the discount "9" is shown, so the card data has
		// arrived first.
		waitFor(() -> "9".equals(((TextView) service.findViewById(R.id.shop_discount)).getText().toString()));
		service.findViewById(R.id.shop_pay).performClick();
		PayActivity pay = next(home, PayActivity.class);
		return pay;
	}

	/** Alipay as a paying user answers: the stand-in itself only answers unpaid. */
	@Implements(PayTask.class)
	public static class ShadowPaidPayTask {
		/**
		 * Answers with a fixed resultStatus and echoes the order info with success set to "true",
		 * so the pay screen goes on to its result.
		 */
		@Implementation
		protected String pay(String orderInfo) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
	}

	@Test
	@Config(shadows = ShadowPaidPayTask.class)
	public void serviceTabPaysWithCardDiscount() {
		login("13800000000");
		PayActivity pay = ownerPay();
		// the backend's own service page gets the session token
		WebView page = (WebView) ShopServiceFragment.instance.getView().findViewById(R.id.webview);
		// The service page URL from the server gets the session token appended as access_token.
		assertEquals(owners().serviceinfo.get("url").getAsString() + "&access_token=" + NetURL.token, shadowOf(page).getLastLoadedUrl());
		EditText jine = (EditText) pay.findViewById(R.id.et_jine);
		TextView actual = (TextView) pay.findViewById(R.id.actual_jine);
		jine.setText("99");
		// The discount leaves 99 as it is but shows 120.5 as 110.50, ten less and with two
		// decimals.
		assertEquals("99", actual.getText().toString());
		jine.setText("120.5");
		assertEquals("110.50", actual.getText().toString());
		// the card row switches the card discount off and on
		pay.findViewById(R.id.rl_ilinkercard).performClick();
		assertEquals("120.5", actual.getText().toString());
		pay.findViewById(R.id.rl_ilinkercard).performClick();
		assertEquals("110.50", actual.getText().toString());
		pay.findViewById(R.id.btn_pay).performClick();
		// Paying finishes the pay screen and opens the completion screen, which shows the
		// discounted amount.
		waitFor(pay::isFinishing);
		PayCompleteActivity done = next(pay, PayCompleteActivity.class);
		assertEquals("110.50", ((TextView) done.findViewById(R.id.pay_jine)).getText().toString());
		// The trade number arrives after the screen opens, so the test waits for it.
		waitFor(() -> ((TextView) done.findViewById(R.id.out_trade_no)).getText().length() > 0);
		// the shop's service page moves to a partner's site, and its card is withdrawn: no token there, no discount, no pay
		controller(ShopHomepageActivity.instance).pause().stop().destroy(); // back home (a singleTask) closes the shop's page
		String partner = "http://www.partner.example/service?sid=101";
		// The shop's server record is changed in place before the homepage is opened again, so the
		// new page loads the changed data.
		owners().serviceinfo.addProperty("url", partner);
		owners().serviceinfo.add("cardlist", new JsonArray());
		ShopHomepageActivity home = homepage(owners());
		View service = ShopServiceFragment.instance.getView();
		WebView partnerPage = (WebView) service.findViewById(R.id.webview);
		// The partner URL is loaded as given, with no access_token appended.
		waitFor(() -> partner.equals(shadowOf(partnerPage).getLastLoadedUrl()));
		assertEquals("", ((TextView) service.findViewById(R.id.shop_discount)).getText().toString());
		// Pending started intents are drained so that the check below sees only what the pay
		// button starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		service.findViewById(R.id.shop_pay).performClick();
		// Without card data the pay button starts no screen.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void searchAndFollowThenGoodShops() {
		// The random suffix makes it less likely that other shops also match the search; the wait
		// below expects exactly one row.
		State.Shop s = openShop("搜索小店" + new Random().nextInt(1000));
		login(freshMobile());
		ShopSearchActivity search = start(ShopSearchActivity.class);
		type(search, R.id.et_search, s.name);
		search.findViewById(R.id.btn_search).performClick();
		ListView lv = (ListView) search.findViewById(R.id.listview);
		waitFor(() -> lv.getChildCount() == 1);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Tapping the search result opens the shop's homepage.
		ShopHomepageActivity home = next(search, ShopHomepageActivity.class);
		// opened without has_service: the homepage reply leaves a shop without service its dynamic tab alone
		waitFor(() -> !shown(home, R.id.rg_shop));
		assertTrue(shown(home, R.id.title) && ShopDynamicFragment.instance.isVisible());
		home.findViewById(R.id.btn_right).performClick();
		ShopDetailActivity d = next(home, ShopDetailActivity.class);
		waitFor(() -> shown(d, R.id.btn_follow));
		d.findViewById(R.id.btn_follow).performClick();
		// Following from the detail screen reports success with a toast.
		waitFor(() -> "已关注".equals(toast()));
		s.rank = ""; // not rated yet
		start(HomeActivity.class);
		ListView tab = (ListView) ShopMainFragment.instance.getView().findViewById(R.id.listview);
		// The Shop tab of a new home lists shops the user follows; the wait ends once the followed
		// shop is in the adapter.
		waitFor(() -> listed(tab, s.name));
		showAll(tab);
		// Laying out every row checks that the shop's name is actually drawn, and not only present
		// in the adapter.
		assertTrue(screenText(tab).contains(s.name));
		GoodShopActivity good = start(GoodShopActivity.class);
		ListView goods = ((PullToRefreshListView) good.findViewById(R.id.listview)).getRefreshableView();
		// The good-shops list must also hold the shop, including while its rank is empty.
		waitFor(() -> listed(goods, s.name));
	}

	@Test
	public void editOwnShop() throws Exception {
		State.Shop s = openShop("旧名小店");
		// Two photo ids are put on the server record before the detail screen loads them.
		s.fid = "1,2";
		ShopDetailActivity d = detail(s);
		// while the session has ended the shop is not loaded; confirm is given back
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		d.findViewById(R.id.imgBtn_right).performClick();
		ShopEditActivity refused = next(d, ShopEditActivity.class);
		waitFor(() -> "请登录".equals(toast()));
		// After the refusal the confirm button is enabled again.
		assertTrue(refused.findViewById(R.id.btn_right).isEnabled());
		refused.finish();
		server.state().tokens.putAll(session);
		d.findViewById(R.id.imgBtn_right).performClick();
		ShopEditActivity edit = next(d, ShopEditActivity.class);
		// With the session back, the edit form loads the shop's current name.
		waitFor(() -> "旧名小店".equals(((TextView) edit.findViewById(R.id.name)).getText().toString()));
		// the first photo deleted: the grid's photo opens itself, and a new photo joins only the one left
		deleteFirstPhoto(edit);
		// The photo delete takes effect on the server at once, leaving only id 2.
		assertEquals("2", s.fid);
		GridView photos = (GridView) edit.findViewById(R.id.photos);
		waitFor(() -> photos.getChildCount() == 1);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		// Tapping the remaining cell opens that photo's original-size URL, not one of the deleted
		// photo.
		assertEquals(NetURL.fileGet("2", "ori"), shadowOf(edit).getNextStartedActivity().getStringArrayExtra("image_urls")[0]);
		edit.findViewById(R.id.btn_add_photo).performClick();
		pickPicture(edit);
		assertEquals("01088888888", ((TextView) edit.findViewById(R.id.phone)).getText().toString());
		// the shop number may be set once, in letters, digits and underscores
		assertTrue(edit.findViewById(R.id.sname).isEnabled());
		// A space is not allowed in the shop number, so the confirm is refused with a toast.
		type(edit, R.id.sname, "新 号");
		edit.findViewById(R.id.btn_right).performClick();
		waitFor(() -> "字符数字下划线，1到20个字符！".equals(toast()));
		type(edit, R.id.sname, "xin_hao");
		type(edit, R.id.name, "新名小店");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.btn_right).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("新名小店", s.name);
		assertEquals("xin_hao", s.sname);
		// The newly picked photo is uploaded and joins after the kept id 2, giving two ids.
		waitFor(() -> s.fid.split(",").length == 2);
		assertEquals("2", s.fid.split(",")[0]);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		// Confirming the result dialog finishes the edit form.
		assertTrue(edit.isFinishing());
		// onResume is called by hand so that the detail screen reloads and shows the new name.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
		waitFor(() -> "新名小店".equals(((TextView) d.findViewById(R.id.name)).getText().toString()));
	}

	@Test
	public void staffSeeEditAndDuty() {
		State.Shop s = openShop("有店员的店");
		int owner = Integer.parseInt(s.creator);
		int friend = login(freshMobile());
		int other = login(freshMobile());
		// Both users are put among the owner's follows, which is where the friend picker takes its
		// list from.
		server.state().follows.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(friend, new State.Follow());
		server.state().follows.get(owner).put(other, new State.Follow());
		login(server.state().users.get(owner).mobile);
		start(HomeActivity.class); // loads the owner's user info, which the friend picker reads
		// The wait ends only once the loaded user info belongs to the owner.
		waitFor(() -> StaticInfo.userInfo != null && ("" + owner).equals(StaticInfo.userInfo.uid));
		ShopStaffSeeActivity see = start(ShopStaffSeeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ShopStaffSeeActivity.class).putExtra("sid", "" + s.sid).putExtra("creator", s.creator));
		// while the session has ended the staff list is refused; a friend picked then adds nobody
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		see.findViewById(R.id.btn_right).performClick();
		ShopStaffEditActivity refused = next(see, ShopStaffEditActivity.class);
		waitFor(() -> "请登录".equals(toast()));
		server.state().tokens.putAll(session);
		// The refused edit screen still opens the picker, but with no staff loaded the pick adds
		// nobody: the staff list keeps only the owner.
		refused.findViewById(R.id.btn_addstaff_yuan).performClick();
		ShopStaffSelectActivity pick = next(refused, ShopStaffSelectActivity.class);
		ListView pickList = (ListView) pick.findViewById(R.id.listview);
		waitFor(() -> pickList.getChildCount() > 0);
		pickList.performItemClick(pickList.getChildAt(0), 0, 0);
		back(refused, pick);
		assertEquals(1, server.state().staff.get(s.sid).size());
		refused.finish();
		see.findViewById(R.id.btn_right).performClick();
		ShopStaffEditActivity edit = next(see, ShopStaffEditActivity.class);
		// The edit screen is used once its first staff field has loaded.
		waitFor(() -> ((TextView) edit.findViewById(R.id.staff_zhang)).getText().length() > 0);
		edit.findViewById(R.id.btn_addstaff_yuan).performClick();
		ShopStaffSelectActivity select = next(edit, ShopStaffSelectActivity.class);
		ListView friends = (ListView) select.findViewById(R.id.listview);
		waitFor(() -> friends.getChildCount() == 2);
		// the friend's row, ticked with a title, is reused for the other friend (as when scrolled) and back
		int p = ("" + friend).equals(((com.alterex.options.mine.friends.User) friends.getAdapter().getItem(0)).uid) ? 0 : 1;
		View row = friends.getChildAt(p);
		CheckBox tick = (CheckBox) row.findViewById(R.id.checkbox);
		EditText title = (EditText) row.findViewById(R.id.edit_title);
		tick.setChecked(true);
		title.setText("店长");
		// Drawing the other friend into the same view must clear the tick, hide the title box and
		// empty it.
		friends.getAdapter().getView(1 - p, row, friends);
		assertFalse(tick.isChecked());
		assertEquals(View.GONE, title.getVisibility());
		assertEquals("", title.getText().toString());
		tick.setChecked(true);
		title.setText("收银");
		// Unticking the other friend drops the title typed for them.
		tick.setChecked(false);
		// Drawing the friend back restores the tick and the title typed earlier.
		friends.getAdapter().getView(p, row, friends);
		assertTrue(tick.isChecked());
		assertEquals("店长", title.getText().toString());
		friends.getAdapter().getView(1 - p, row, friends);
		assertFalse(tick.isChecked());
		select.findViewById(R.id.btn_right).performClick();
		back(edit, select);
		waitFor(() -> server.state().staff.get(s.sid).size() == 2);
		assertEquals("店长", server.state().staff.get(s.sid).get(1).title);
		// Adding a staff member sets that user's shop field to the shop id.
		assertEquals("" + s.sid, server.state().users.get(friend).shop);
		back(see, edit);
		DragListView staff = (DragListView) see.findViewById(R.id.listview_staff);
		waitFor(() -> staff.getChildCount() == 2);
		((CompoundButton) staff.getChildAt(0).findViewById(R.id.is_duty)).setChecked(true);
		waitFor(() -> server.state().staff.get(s.sid).get(0).is_duty);
		// reordered and back: the rows are drawn again into each other's views
		staff.moveItem(1, 0);
		waitFor(() -> server.state().staff.get(s.sid).get(0).uid == friend);
		assertEquals(View.GONE, staff.getChildAt(0).findViewById(R.id.is_duty).getVisibility());
		assertEquals(View.GONE, staff.getChildAt(1).findViewById(R.id.staff_state_text).getVisibility());
		// Moving back puts the owner first again, and the duty set earlier is kept.
		staff.moveItem(1, 0);
		waitFor(() -> server.state().staff.get(s.sid).get(0).uid == owner);
		assertTrue(server.state().staff.get(s.sid).get(0).is_duty);
		// remove the staff member again
		ListView yuan = (ListView) edit.findViewById(R.id.listview_yuan);
		waitFor(() -> yuan.getChildCount() == 1);
		yuan.getChildAt(0).findViewById(R.id.btn_delstaff).performClick();
		waitFor(() -> server.state().staff.get(s.sid).size() == 1);
	}

	@Test
	public void reportShopWithPhoto() throws Exception {
		State.Shop s = openShop("被举报的店");
		login(freshMobile());
		ShopDetailActivity d = detail(s);
		d.findViewById(R.id.btn_report).performClick();
		ReportActivity report = next(d, ReportActivity.class);
		// Confirming with no content is refused with a toast before anything is sent.
		report.findViewById(R.id.btn_right).performClick();
		assertEquals("举报内容不能为空", toast());
		((RadioButton) report.findViewById(R.id.rb_cheat)).setChecked(true);
		type(report, R.id.content, "假货");
		report.findViewById(R.id.btn_upload).performClick();
		pickPicture(report);
		report.findViewById(R.id.btn_right).performClick();
		waitFor(report::isFinishing);
		assertEquals("举报成功", toast());
		State.Report r = server.state().reports.get(server.state().reports.size() - 1);
		// The cheat radio button is sent as the type "欺诈".
		assertEquals("欺诈", r.type);
		assertEquals("假货", r.content);
		// The uploaded picture is stored on the report as a non-empty file id.
		assertFalse(r.fid.isEmpty());
	}

	@Test
	public void uploadViewAndDeleteShopPhotos() throws Exception {
		State.Shop s = openShop("相册小店");
		ShopDetailActivity d = detail(s);
		d.findViewById(R.id.btn_add_photo).performClick();
		ShopPhotoUploadActivity up = next(d, ShopPhotoUploadActivity.class);
		GridView grid = (GridView) up.findViewById(R.id.photos);
		waitFor(() -> grid.getChildCount() > 0);
		// with no photo there is nothing to upload, and the screen is not held by the loading dialog
		int dialogs = ShadowDialog.getShownDialogs().size();
		up.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择照片", toast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The first cell of an empty grid opens the picture chooser.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		pickPicture(up);
		// while the session has ended the upload is refused and the screen is given back
		Map<String, Integer> session = new HashMap<>(server.state().tokens);
		server.state().tokens.clear();
		up.findViewById(R.id.btn_right).performClick();
		// The wait also requires the latest dialog to be dismissed, so the screen is not left
		// blocked after the refusal.
		waitFor(() -> "请登录".equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
		server.state().tokens.putAll(session);
		up.findViewById(R.id.btn_right).performClick();
		waitFor(up::isFinishing);
		// The upload succeeds with the session back and stores exactly one photo id.
		assertEquals(1, s.fid.split(",").length);
		back(d, up);
		GridView photos = (GridView) d.findViewById(R.id.photos);
		waitFor(() -> photos.getChildCount() == 1);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		ImagePagerActivity pager = next(d, ImagePagerActivity.class);
		assertNotNull(pager);
		// The delete screen lists the shop's single photo.
		d.findViewById(R.id.btn_del_photo).performClick();
		ShopPhotoDelActivity del = next(d, ShopPhotoDelActivity.class);
		ListView lv = (ListView) del.findViewById(R.id.listview);
		waitFor(() -> lv.getChildCount() == 1);
		CheckBox tick = (CheckBox) lv.getChildAt(0).findViewById(R.id.checkbox);
		tick.setChecked(true);
		tick.setChecked(false);
		// A new row view for the same position must read the unticked state, not the state of the
		// earlier tick.
		lv.getAdapter().getView(0, null, lv); // the row drawn again stays unticked
		del.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择照片", toast());
		// ticked, then unticked in the row drawn again (ticked there): the photo is not chosen any more
		tick.setChecked(true);
		// A fresh row view shows the tick set just above; unticking it there must also drop the
		// photo from the selection.
		CheckBox again = (CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkbox);
		again.setChecked(false);
		// Toasts are reset so that the assertion reads the toast from this click and not the
		// earlier one.
		ShadowToast.reset();
		del.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择照片", toast());
		again.setChecked(true);
		// while the session has ended the delete is refused and the list still shows the photo
		server.state().tokens.clear();
		del.findViewById(R.id.btn_right).performClick();
		waitFor(() -> "请登录".equals(toast()));
		// After the refusal the list still holds the photo.
		assertEquals(1, lv.getAdapter().getCount());
		server.state().tokens.putAll(session);
		del.findViewById(R.id.btn_right).performClick();
		waitFor(del::isFinishing);
		// Deleting the only photo leaves the shop's fid as an empty string.
		assertEquals("", s.fid);
	}

	/** A news item of the shop, published through the server's publish endpoint with the current session. */
	static void publish(int sid, String title) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(NetURL.shopPublish("" + sid)).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			// The body is JSON with the type news and the given title, sent as UTF-8.
			c.getOutputStream().write(("{\"type\":\"news\",\"title\":\"" + title + "\"}").getBytes(StandardCharsets.UTF_8));
			// The reply must contain errcode 0, otherwise the test fails inside the helper.
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"errcode\":0"));
		} catch (Exception e) {
			// Checked exceptions are wrapped, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void openNewShop() {
		State.Shop s = openShop("新开小馆");
		assertEquals("新开小馆", s.name);
		// The type is the first row of the type screen, and comm is the id returned for the
		// community.
		assertEquals("餐饮", s.type);
		assertEquals("1", s.comm);
		assertEquals("01088888888", s.phone);
	}

	@Test
	public void openShopFieldChecksAndStaffRefusal() {
		int uid = login(freshMobile());
		ShopEditActivity edit = openForm(start(HomeActivity.class));
		View confirm = edit.findViewById(R.id.btn_right);
		int[] fields = { R.id.name, R.id.comm, R.id.desc, R.id.type, R.id.address, R.id.phone };
		String[] rules = { "店铺名称", "店铺关联小区", "店铺简介", "店铺类型", "店铺地址", "店铺电话" };
		// Each click reports the first empty field in order; filling that field moves the next
		// click on to the following field.
		for (int i = 0; i < fields.length; i++) {
			ShadowToast.reset();
			confirm.performClick();
			// The button is disabled while a check runs, so the test waits until it is enabled
			// again before reading the toast.
			waitFor(confirm::isEnabled);
			assertEquals(rules[i] + "不能为空！", toast());
			// The community field takes the id "1"; the other fields take a plain text.
			type(edit, fields[i], i == 1 ? "1" : "小店");
		}
		assertNotNull(((TextView) edit.findViewById(R.id.name)).getError());
		// a staff member of another shop may not open one
		server.state().users.get(uid).shop = "101";
		confirm.performClick();
		waitFor(() -> "您已经被其它店铺加为店员，无法开店！".equals(toast()));
		assertTrue(confirm.isEnabled());
		// No shop with this user as creator exists on the server.
		assertTrue(server.state().shops.values().stream().noneMatch(s -> s.creator.equals("" + uid)));
		// the title-bar back asks too; 放弃编辑 leaves
		edit.findViewById(R.id.btn_goback).performClick();
		// The cancel button of the dialog leaves the form without saving.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btncancel).performClick();
		assertTrue(edit.isFinishing());
	}

	/** Deletes the first photo of the shop form through the delete screen. */
	static void deleteFirstPhoto(ShopEditActivity edit) {
		edit.findViewById(R.id.btn_del_photo).performClick();
		ShopPhotoDelActivity del = next(edit, ShopPhotoDelActivity.class);
		ListView dl = (ListView) del.findViewById(R.id.listview);
		waitFor(() -> dl.getChildCount() > 0);
		((CheckBox) dl.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		del.findViewById(R.id.btn_right).performClick();
		waitFor(del::isFinishing);
		// back delivers the delete screen's result to the form.
		back(edit, del);
	}

	/** Picks a time in the form's time picker for the row. */
	static void pickTime(ShopEditActivity edit, int row, int hour, int minute) {
		edit.findViewById(row).performClick();
		// The picker appears in a popup window, found here as the application's latest popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TimePicker picker = (TimePicker) popup.getContentView().findViewById(R.id.timepicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		popup.getContentView().findViewById(R.id.btn_commit).performClick();
	}

	@Test
	public void openShopDraftKeptWithHoursAndAvatar() throws Exception {
		int uid = login(freshMobile());
		HomeActivity home = start(HomeActivity.class);
		ShopEditActivity edit = openForm(home);
		type(edit, R.id.name, "草稿小店");
		pickTime(edit, R.id.ll_opentime, 7, 30);
		// The picked hour and minute are shown zero-padded, for example 7 and 30 as 07:30.
		assertEquals("07:30", ((TextView) edit.findViewById(R.id.opentime)).getText().toString());
		// the avatar: picked from the album, then cropped into the file the form names
		edit.findViewById(R.id.ib_shop_avatars).performClick();
		pickPicture(edit);
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The form gives a crop output file in EXTRA_OUTPUT; a real picture is copied there before
		// the result is delivered.
		Files.copy(Paths.get(picture()), Paths.get(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
				StandardCopyOption.REPLACE_EXISTING);
		// The crop result is sent with null data, because the form reads the cropped image from
		// the file it named.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		edit.findViewById(R.id.btn_add_photo).performClick();
		pickPicture(edit);
		// A second photo is added, so the draft holds two.
		edit.findViewById(R.id.btn_add_photo).performClick();
		pickPicture(edit);
		// the back key asks once and waits for the choice; 保存信息 keeps the draft
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Both the down and up key events are sent, like a real back press.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Exactly one dialog is added, and the form stays open until a choice is made.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertFalse(edit.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("店铺信息已暂时保存！", toast());
		// The draft is kept in the "tempsave" preferences, with savestatus marking that a draft
		// exists.
		SharedPreferences draft = edit.getSharedPreferences("tempsave", 0);
		assertTrue(draft.getBoolean("savestatus", false));
		// tempalbum holds the photo paths separated by commas; two paths give two parts.
		String[] two = draft.getString("tempalbum", "").split(",");
		assertEquals(2, two.length);
		// restored with both photos, the first deleted: the grid's photo opens itself, and the draft saved again keeps the other only
		ShopEditActivity restored = openForm(home);
		GridView grid = (GridView) restored.findViewById(R.id.photos);
		// The reopened form restores both photos from the draft.
		waitFor(() -> grid.getChildCount() == 2);
		deleteFirstPhoto(restored);
		waitFor(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// After deleting the first photo, the remaining cell opens the second saved path.
		assertEquals(two[1], shadowOf(restored).getNextStartedActivity().getStringArrayExtra("image_urls")[0]);
		restored.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		restored.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnconfirm).performClick();
		// The draft is saved again with the remaining path followed by a comma.
		assertEquals(two[1] + ",", draft.getString("tempalbum", ""));
		// back again: restored, then created with the draft's avatar and hours
		ShopEditActivity again = openForm(home);
		assertEquals("草稿小店", ((TextView) again.findViewById(R.id.name)).getText().toString());
		assertEquals("07:30", ((TextView) again.findViewById(R.id.opentime)).getText().toString());
		// a photo added and the restored one deleted: the new shop gets the added one only
		again.findViewById(R.id.btn_add_photo).performClick();
		pickPicture(again);
		// The photo added last is placed after the restored one, so deleting the first cell
		// removes the restored photo.
		deleteFirstPhoto(again);
		pickTime(again, R.id.ll_closetime, 21, 0);
		State.Shop s = create(again, "草稿小店");
		// Photo ids are set on the shop after it is created, so the test waits for them.
		waitFor(() -> !s.fid.isEmpty());
		assertEquals(1, s.fid.split(",").length);
		assertEquals("07:30", s.opentime);
		assertEquals("21:00", s.closetime);
		// The avatar is uploaded under the key "shop:" plus the shop id.
		waitFor(() -> server.state().icons.containsKey("shop:" + s.sid));
		// Creating the shop clears the draft's savestatus.
		assertFalse(draft.getBoolean("savestatus", true));
		assertEquals("" + s.sid, server.state().users.get(uid).shop);
	}

	@Test
	public void payAmountRulesAndWechatUnpaid() {
		// lastRequest is cleared so the request read later must come from this test.
		WXAPIFactory.lastRequest = null;
		login("13800000000");
		PayActivity pay = ownerPay();
		EditText jine = (EditText) pay.findViewById(R.id.et_jine);
		TextView actual = (TextView) pay.findViewById(R.id.actual_jine);
		// Each case gives the input, the field text after the watcher, and the amount shown. For
		// example "12.345" becomes "￥12.34" and shows 12.34; "05" becomes "￥0"; a lone "￥" clears
		// the field and shows 0.
		String[][] cases = { { "05", "￥0", "0" }, { ".", "￥0.", "0" }, { "12.345", "￥12.34", "12.34" }, { "￥", "", "0" } };
		for (String[] c : cases) {
			jine.setText(c[0]);
			assertEquals(c[0], c[1], jine.getText().toString());
			assertEquals(c[0], c[2], actual.getText().toString());
		}
		jine.getText().append("8"); // typed after the watcher cleared the field
		// Text typed into the cleared field gets the currency sign put back in front of it.
		assertEquals("￥8", jine.getText().toString());
		// The trade count is kept so the test can check that neither zero amount creates a trade.
		int trades = server.state().trades.size();
		// "0" is stopped by the app; the server refuses "0.00", and the order left unsigned fails at Alipay
		for (String[] zero : new String[][] { { "0", "支付金额不能为0" }, { "0.00", "支付失败" } }) {
			jine.setText(zero[0]);
			ShadowToast.reset();
			pay.findViewById(R.id.btn_pay).performClick();
			waitFor(() -> zero[1].equals(toast()));
		}
		assertEquals(trades, server.state().trades.size());
		// WeChat: the order is made and handed over; the stand-in does not pay, and the app has no result to show
		pay.findViewById(R.id.rl_pay_wechat).performClick();
		jine.setText("50");
		// Pending started intents are drained so the check at the end sees only what the payment
		// starts.
		while (shadowOf(pay).getNextStartedActivity() != null) {
		}
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(pay::isFinishing);
		PayReq req = (PayReq) WXAPIFactory.lastRequest;
		// The prepayId starts with two characters before the trade key, which are cut off to find
		// the trade.
		State.Trade t = server.state().trades.get(req.prepayId.substring(2));
		assertEquals("50", t.total_fee);
		assertEquals("微信支付", t.pay_type);
		assertEquals("未支付", t.pay_state);
		// No result screen is started after the WeChat payment.
		assertNull(shadowOf(pay).getNextStartedActivity());
	}

	@Test
	public void shareShopToAFriendsChat() {
		// The chat manager is reset so that earlier tests' messages do not count toward the single
		// message checked below.
		EMChatManager.resetForTests();
		// The friend is created first; openShop then logs in a new owner, so the friend is not the
		// sharer.
		int friend = login(freshMobile());
		State.Shop s = openShop("分享小店");
		int owner = Integer.parseInt(s.creator);
		// The friend is made one of the owner's follows, so the share picker lists them.
		server.state().follows.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(friend, new State.Follow());
		ShopDetailActivity d = detail(s);
		while (shadowOf(d).getNextStartedActivity() != null) {
		}
		d.findViewById(R.id.btn_share).performClick();
		// The share screen is started after a reply, so the test peeks until it has been started.
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		SelectShareFriendsActivity select = next(d, SelectShareFriendsActivity.class);
		ListView friends = (ListView) select.findViewById(R.id.listview);
		waitFor(() -> friends.getChildCount() == 1);
		((CheckBox) friends.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		select.findViewById(R.id.btn_right).performClick();
		back(d, select);
		// Returning from the picker shows the shared toast on the detail screen.
		assertEquals("已经分享给朋友！", toast());
		ChatActivity chat = start(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("chatId", "" + friend).putExtra("chatType", 1));
		ListView messages = (ListView) chat.findViewById(R.id.list);
		// The share is the conversation's only message.
		assertEquals(1, messages.getAdapter().getCount());
		View row = messages.getAdapter().getView(0, null, messages);
		assertEquals("分享小店", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		// The shared card shows the shop's name and the description that create typed.
		assertEquals("小店", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
	}
}
