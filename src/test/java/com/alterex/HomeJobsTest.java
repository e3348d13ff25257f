/*
 * Checks the home screen's four tabs and the pages they lead to: the shop list with its banner,
 * the active page, the Find entries, the scanner, the mine tab, token-carrying web pages, sharing
 * over IM and a service card with checkout. Each test logs in, waits for StaticInfo data or stored
 * config, clicks views and reads which activity was started through startedClass, which takes the
 * next started intent off the queue. Because the shadow WebView loads nothing, browse fetches the
 * last loaded URL from the local server and fires the title and page-finished callbacks itself.
 * Network loss is produced by clearing ConnectivityManager's active network info and restoring it
 * afterwards.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.web.AdsWebActivity;
import com.alterex.options.common.web.BulletinWebActivity;
import com.alterex.options.common.web.NormalWebActivity;
import com.alterex.options.shop.PayActivity;
import com.alterex.options.shop.homepage.ShopServiceFragment;
import com.alterex.options.common.web.TwoLevelShareWebActivity;
import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.find.LivingWebActivity;
import com.alterex.options.find.discount.DiscountListActivity;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.options.mine.myinfo.MycommunityActivity;
import com.alterex.options.shop.ShopMainFragment;
import com.alterex.options.shop.addshop.GoodShopActivity;
import com.alterex.options.shop.detail.Shop;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.talk.TalkHomeFragment;
import com.alterex.options.talk.chat.ChatHomeActivity;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.refreshview.PullToRefreshWebView;
import com.alterex.util.zxing.CaptureActivity;
import com.alterex.stubserver.State;
import com.alterex.base.dbmodel.ShopInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import com.alterex.options.find.FindHomeAdapter;
import com.alterex.options.mine.friends.UserInfoActivity;
import com.alterex.options.mine.friends.FriendsActivity;
import com.alterex.options.mine.MyShopActivity;
import com.alterex.options.mine.MyDiscountWebActivity;
import com.alterex.options.mine.MineWebActivity;
import com.alterex.options.mine.setting.SettingActivity;
import com.alterex.options.mine.setting.SuggestionActivity;
import com.alterex.options.mine.myinfo.MyUserInfoActivity;
import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.util.QRCodeUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.TextMessageBody;
import device.camera.FrameSource;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import cn.com.alterex.ailink.R;

public class HomeJobsTest extends AppTestBase {

	static void resume(Activity a) {
		// Calls onResume directly, since the home screen refreshes its badges and red points on
		// resume.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		waitFor(() -> true);
	}

	static HomeActivity loggedInHome() {
		HomeActivity home = loginAsNewMember();
		// Waits for all five StaticInfo fields the login loads, so tab assertions do not race the
		// background loading.
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.friends != null && StaticInfo.myShopList != null
				&& StaticInfo.newFriends != null && StaticInfo.shoplistHome != null);
		return home;
	}

	static View tabView(HomeActivity home) {
		return home.fragment.getView();
	}

	static String startedClass(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Gives null when no activity was started, which lets tests assert that nothing opened.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Plays the web engine: fetches the page the view loaded last from the server, reports its title and the end of the load. */
	static String browse(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (shadowOf(view).getWebChromeClient() != null) {
			// The regex keeps the text between the title tags, e.g. "<title>Ad</title>" gives
			// "Ad"; the title is only reported when a chrome client is set.
			shadowOf(view).getWebChromeClient().onReceivedTitle(view, html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
		}
		// Always reported, so the view under test needs a WebViewClient.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return html;
	}

	static String title(Activity a) {
		return ((android.widget.TextView) a.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void homeTabsRedPointsBadgeAndBack() {
		HomeActivity home = loggedInHome();
		// The shop tab is the one shown after login.
		assertTrue(ShopMainFragment.getInstance().isVisible());
		// A new member has no community: the shop tab asks to add one.
		View add = tabView(home).findViewById(R.id.add_community_first);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(MycommunityActivity.class.getName(), startedClass(home));
		// The active page is newer than what was seen: red point until the tab is opened.
		waitFor(() -> home.btn_active.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.rb_activie).performClick();
		waitFor(() -> TalkHomeFragment.instance.isVisible());
		assertEquals(View.INVISIBLE, home.btn_active.getVisibility());
		// The default "x" differs from the default "", so the check fails if actived_unixtime was
		// never written.
		assertEquals(SPUtil.getString(home, "active_unixtime", ""), SPUtil.getString(home, "actived_unixtime", "x"));
		home.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		// A followed row gets news: back on the shop tab the badge counts it.
		server.state().shops.get(1).unixtime++;
		home.findViewById(R.id.rb_shop).performClick();
		waitFor(() -> {
			try {
				// Lookup failures count as not yet done, so waitFor keeps polling.
				return ((ShopInfo) DbUtils.create(app()).findFirst(Selector.from(ShopInfo.class).where("sid", "=", 1))).getTotal() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		// The badge text is read only after a resume, where the home screen refreshes it.
		resume(home);
		assertEquals("1", home.badge_shop.getText().toString());
		assertTrue(home.badge_shop.isShown());
		home.findViewById(R.id.rb_mine).performClick();
		waitFor(() -> MineHomeFragment.instance.isVisible());
		// Back sends the app to the launcher and keeps the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ComponentName homeApp = new ComponentName("android.launcher", "android.launcher.Home");
		// Registers a launcher activity so the home intent sent by the back key resolves to
		// something that can be started.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(homeApp);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(homeApp, new IntentFilter(launcher.getAction()) {
			{
				addCategory(Intent.CATEGORY_HOME);
				addCategory(Intent.CATEGORY_DEFAULT);
			}
		});
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(homeApp, shadowOf(app()).getNextStartedActivity().getComponent());
		// Back leaves the home screen running instead of finishing it.
		assertFalse(home.isFinishing());
	}

	@Test
	public void shopTabOfAnOwner() throws Exception {
		State.Ad ad = new State.Ad();
		ad.title = "新店开张";
		ad.thumb_url = server.base() + "/api/file/icon?type=ad&id=2";
		ad.url = server.base() + "/page/ad?from=app&title=open";
		// Adds the second ad only when fewer than two exist, so tests sharing the server state do
		// not keep growing the list.
		if (server.state().ads.size() < 2) {
			server.state().ads.add(ad);
		}
		HomeActivity home = loginAs("13800000000");
		waitFor(() -> StaticInfo.userInfo != null && "阳光小区".equals(title(home)));
		View tab = tabView(home);
		ListView list = tab.findViewById(R.id.listview);
		// Waits for at least four rows, enough to hold the bulletin, good-shops and shop rows
		// checked next.
		waitFor(() -> list.getAdapter().getCount() >= 4);
		String rows = screenText(list);
		assertTrue(rows, rows.contains("邻里公告") && rows.contains("好店推荐") && rows.contains("阳光便利店"));
		// The banner turns by itself every 3 s; a tap opens the ad's page with the token and its title.
		ViewPager pager = tab.findViewById(R.id.viewpager);
		waitFor(() -> pager.getAdapter() != null);
		int first = pager.getCurrentItem();
		// Advancing the looper by 3 s turns the banner by exactly one page.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(first + 1, pager.getCurrentItem());
		((View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).performClick();
		AdsWebActivity ads = next(home, AdsWebActivity.class);
		WebView adWeb = (WebView) ads.findViewById(R.id.baseweb_webview);
		// The page is mapped to an ad by taking the item index modulo the ad count, e.g. item 3
		// with 2 ads gives ad 1.
		String adUrl = server.state().ads.get(pager.getCurrentItem() % server.state().ads.size()).url;
		// The ad URL already has a query, so the token follows with "&".
		assertEquals(adUrl + "&access_token=" + NetURL.token, shadowOf(adWeb).getLastLoadedUrl());
		browse(adWeb);
		assertEquals("推荐", title(ads));
		// A shop row opens its homepage, the good-shops row the good shops.
		clickRow(list, "阳光便利店");
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopHomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("101", shop.getStringExtra("sid"));
		clickRow(list, "好店推荐");
		assertEquals(GoodShopActivity.class.getName(), startedClass(home));
		// No network: a notice with a retry button, which loads the list once the network is back.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without a network, the retry button shows the notice and hides the list.
		tab.findViewById(R.id.btn_nowifi).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_nowifi).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		tab.findViewById(R.id.btn_nowifi).performClick();
		assertEquals(View.GONE, tab.findViewById(R.id.rl_nowifi).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	static void clickRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Shop && name.equals(((Shop) item).name)) {
				// Clicks with a null view and id 0; only the position matters to the list's item
				// listener.
				list.performItemClick(null, i, 0);
				return;
			}
		}
		// Fails loudly when no Shop item has that name, rather than clicking nothing.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void activeTabLoadsThePageWithTheToken() throws Exception {
		HomeActivity home = loggedInHome();
		home.findViewById(R.id.rb_activie).performClick();
		waitFor(() -> TalkHomeFragment.instance.isVisible());
		PullToRefreshWebView pull = tabView(home).findViewById(R.id.baseweb_webview);
		WebView web = pull.getRefreshableView();
		String url = shadowOf(web).getLastLoadedUrl();
		// The default "-" makes the check fail if url_active was never stored.
		assertTrue(url, url.startsWith(SPUtil.getString(home, "url_active", "-")) && url.endsWith("&access_token=" + NetURL.token));
		assertTrue(browse(web).contains("现场活动"));
		// A pull down from the top shows the refresh header until the page has loaded again.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		pullDown(pull);
		assertTrue(pull.isPullRefreshing());
		waitFor(() -> !pull.isPullRefreshing());
		// A refresh reloads the same URL.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Without a network the pull shows the notice and ends; back online, a pull refreshes again.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		pullDown(pull);
		// A pull without a network shows a toast and ends the refresh at once.
		assertEquals("当前网络不可用,请检查", ShadowToast.getTextOfLatestToast());
		assertFalse(pull.isPullRefreshing());
		shadowOf(cm).setActiveNetworkInfo(online);
		pullDown(pull);
		assertTrue(pull.isPullRefreshing());
		waitFor(() -> !pull.isPullRefreshing());
	}

	static void pullDown(View pull) {
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			// Touches at x 100: down at y 10, moves to 40 and 400, up at 400, a 390-pixel drag
			// down from near the top.
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
	}

	static void clickFunc(ListView list, String name) {
		// The list has a header view, so its adapter is a HeaderViewListAdapter wrapping the
		// FindHomeAdapter.
		FindHomeAdapter adapter = (FindHomeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh through getView and is not attached to the list; the click
			// reaches the listener the adapter sets on ll_item.
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.findViewById(R.id.ll_item).performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	static void waitForFunctions() {
		waitFor(() -> {
			try {
				// Done once any function-list row from the config is stored; a query error counts
				// as not yet.
				return DbUtils.create(app()).findFirst(Selector.from(FuncListInfo.class)) != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** The member logs out: the guest's home, once the config has loaded and the bulletin the home may open is passed. */
	static HomeActivity guestHome() {
		HomeActivity guest = next(logout(), HomeActivity.class);
		waitForFunctions();
		// Drains every started intent, including a possible bulletin, so later startedClass calls
		// see only new activities.
		while (shadowOf(guest).getNextStartedActivity() != null) {
			// the bulletin
		}
		return guest;
	}

	@Test
	public void findTabEntriesFromTheConfig() {
		HomeActivity home = loggedInHome();
		waitForFunctions();
		home.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		ListView list = tabView(home).findViewById(R.id.listview);
		Object[][] entries = { { "优惠", DiscountListActivity.class }, { "扫一扫", CaptureActivity.class },
				{ "生活百科", LivingWebActivity.class }, { "聊天", ChatHomeActivity.class } };
		// The Find tab's red point shows before any entry is read.
		waitFor(() -> home.btn_find.getVisibility() == View.VISIBLE);
		for (Object[] e : entries) {
			clickFunc(list, (String) e[0]);
			assertEquals(((Class<?>) e[1]).getName(), startedClass(home));
		}
		// 生活百科 has been read: the Find tab's point goes.
		resume(home);
		assertEquals(View.INVISIBLE, home.btn_find.getVisibility());
		// A guest is asked to register first.
		HomeActivity guest = guestHome();
		guest.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		list = tabView(guest).findViewById(R.id.listview);
		clickFunc(list, "扫一扫");
		// The register or login dialog opens in place of the scanner for a guest, and the same for
		// chat below.
		assertEquals(RegisterLoginDialog.class.getName(), startedClass(guest));
		clickFunc(list, "聊天");
		assertEquals(RegisterLoginDialog.class.getName(), startedClass(guest));
	}

	@Test
	public void fixedFindMenuAndTheLivingPage() throws Exception {
		HomeActivity home = loggedInHome();
		waitForFunctions();
		// With no stored function rows the Find tab shows its fixed entries, ll_scan,
		// ll_communication and ll_living.
		DbUtils.create(app()).deleteAll(FuncListInfo.class);
		home.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		View tab = tabView(home);
		tab.findViewById(R.id.ll_scan).performClick();
		assertEquals(CaptureActivity.class.getName(), startedClass(home));
		tab.findViewById(R.id.ll_communication).performClick();
		assertEquals(ChatHomeActivity.class.getName(), startedClass(home));
		// A guest is asked to register first.
		home = guestHome();
		// Deleted again because guestHome waited until the function rows were stored once more.
		DbUtils.create(app()).deleteAll(FuncListInfo.class);
		home.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		tab = tabView(home);
		tab.findViewById(R.id.ll_scan).performClick();
		assertEquals(RegisterLoginDialog.class.getName(), startedClass(home));
		tab.findViewById(R.id.ll_living).performClick();
		LivingWebActivity living = next(home, LivingWebActivity.class);
		WebView web = (WebView) living.findViewById(R.id.baseweb_webview);
		// The stored url_baike already has a query, so the token is appended with "&".
		assertEquals(SPUtil.getString(home, "url_baike", "-") + "&access_token=" + NetURL.token, shadowOf(web).getLastLoadedUrl());
		browse(web);
		assertEquals("生活百科", title(living));
		// A link is followed in the page; back goes through the history, then to the Find tab.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/page/mba?from=app");
		browse(web);
		assertEquals("店长学堂", title(living));
		shadowOf(web).setCanGoBack(true);
		living.findViewById(R.id.btn_goback).performClick();
		// While the view can go back, the back button goes back in its history once and keeps the
		// page open.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(living.isFinishing());
		shadowOf(web).setCanGoBack(false);
		living.findViewById(R.id.btn_goback).performClick();
		assertEquals(HomeActivity.class.getName(), startedClass(living));
		// With no history left, back opens the home screen on the Find tab.
		assertEquals(HomeTab.FIND, HomeActivity.tabItem);
	}

	static Activity scan(String payload) throws Exception {
		// The QR image of the payload becomes the camera frame the scanner decodes.
		FrameSource.setFrame(QRCodeUtil.CreateCode(app(), payload));
		CaptureActivity capture = start(CaptureActivity.class);
		// One second of looper time gives the scanner time to decode the frame.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(capture::isFinishing);
		return capture;
	}

	@Test
	public void scanOpensUserOrShop() throws Exception {
		loggedInHome();
		// A code the app did not make: a notice, and the scanner goes on.
		FrameSource.setFrame(QRCodeUtil.CreateCode(app(), "hello"));
		CaptureActivity other = start(CaptureActivity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		// An unknown code only shows a toast; the scanner stays open for the next code.
		assertFalse(other.isFinishing());
		// A user code opens that user's info page with the id as uid; a shop code opens the shop
		// homepage below.
		Intent user = shadowOf(scan("{\"type\":\"user\",\"id\":\"1000\"}")).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("1000", user.getStringExtra("uid"));
		Intent shop = shadowOf(scan("{\"type\":\"shop\",\"id\":\"101\"}")).getNextStartedActivity();
		assertEquals(ShopHomepageActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("101", shop.getStringExtra("sid"));
	}

	@Test
	public void mineTabHeaderEntriesAndShopSwitch() throws Exception {
		HomeActivity home = loginAs("13800000000");
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.myShopList != null);
		waitForFunctions();
		home.findViewById(R.id.rb_mine).performClick();
		waitFor(() -> MineHomeFragment.instance.isVisible());
		View tab = tabView(home);
		String text = screenText(tab);
		// The header shows the owner's nickname and account id from the server's user record.
		assertTrue(text, text.contains("张老板") && text.contains("zjuid1000"));
		tab.findViewById(R.id.rl_my_userinfo).performClick();
		assertEquals(MyUserInfoActivity.class.getName(), startedClass(home));
		ListView list = tab.findViewById(R.id.listview);
		Object[][] entries = { { "通讯录", FriendsActivity.class }, { "我的店铺", MyShopActivity.class },
				{ "我的卡包", MyDiscountWebActivity.class }, { "我的账单", MineWebActivity.class },
				{ "设置", SettingActivity.class }, { "意见反馈", SuggestionActivity.class } };
		for (Object[] e : entries) {
			clickFunc(list, (String) e[0]);
			assertEquals(((Class<?>) e[1]).getName(), startedClass(home));
		}
		// Opened again so the started activity itself can be taken with next and its page checked.
		clickFunc(list, "我的账单");
		MineWebActivity bill = next(home, MineWebActivity.class);
		WebView web = (WebView) bill.findViewById(R.id.baseweb_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&access_token=" + NetURL.token));
		assertTrue(browse(web).contains("暂无记录"));
		assertEquals("我的账单", title(bill));
		clickFunc(list, "我的卡包");
		MyDiscountWebActivity cards = next(home, MyDiscountWebActivity.class);
		// The card page uses its left web view, which loads the stored url_mycard with the token.
		String cardUrl = shadowOf((WebView) cards.findViewById(R.id.left_baseweb_webview)).getLastLoadedUrl();
		assertTrue(cardUrl, cardUrl.startsWith(SPUtil.getString(home, "url_mycard", "-")) && cardUrl.endsWith("&access_token=" + NetURL.token));
		// The owner switches to the shop page and back.
		tab.findViewById(R.id.btn_right).performClick();
		// The right button switches between the member page and the shop page; each wait checks
		// one fragment shown and the other hidden.
		waitFor(() -> MineShopFragment.instance.isVisible() && !MineHomeFragment.instance.isVisible());
		MineShopFragment.instance.getView().findViewById(R.id.btn_right).performClick();
		waitFor(() -> MineHomeFragment.instance.isVisible() && !MineShopFragment.instance.isVisible());
	}

	@Test
	public void webPagesLoadWithTheTokenAndShare() throws Exception {
		HomeActivity home = loggedInHome();
		// The bulletin of the config shows at the next start of the home screen, once.
		waitFor(() -> !SPUtil.getString(home, "bulletin", "").isEmpty());
		String bulletin = SPUtil.getString(home, "bulletin", "");
		resetHomeTabs();
		HomeActivity again = start(HomeActivity.class);
		BulletinWebActivity board = next(again, BulletinWebActivity.class);
		String url = shadowOf((WebView) board.findViewById(R.id.baseweb_webview)).getLastLoadedUrl();
		// The bulletin is loaded with client_type and width parameters, with the token last.
		assertTrue(url, url.startsWith(bulletin + "&client_type=android&width=") && url.endsWith("&access_token=" + NetURL.token));
		assertTrue(browse((WebView) board.findViewById(R.id.baseweb_webview)).contains("公告"));
		resetHomeTabs();
		// The second start opens nothing, so the bulletin is shown only once.
		assertEquals(null, startedClass(start(HomeActivity.class)));
		// A link of the active page opens in TwoLevelShareWebActivity, which shares it with a friend over IM.
		State.News news = new State.News();
		// An id between 9000 and 9999, so the new news item gets its own key in the shared server
		// state.
		news.id = 9000 + (int) (Math.random() * 1000);
		news.title = "端午包粽子";
		news.detail = "周六上午活动室";
		server.state().news.put(news.id, news);
		HomeActivity.instance.findViewById(R.id.rb_activie).performClick();
		waitFor(() -> TalkHomeFragment.instance.isVisible());
		WebView active = ((PullToRefreshWebView) tabView(HomeActivity.instance).findViewById(R.id.baseweb_webview)).getRefreshableView();
		// Takes the href of the link whose text is the new news title from the active page's HTML.
		String link = browse(active).replaceAll("(?s).*<a href=\"([^\"]+)\">端午包粽子.*", "$1");
		// a link without a query gets the token as its query
		shadowOf(active).getWebViewClient().shouldOverrideUrlLoading(active, server.base() + "/page/notice");
		assertEquals(server.base() + "/page/notice?access_token=" + NetURL.token,
				shadowOf(HomeActivity.instance).getNextStartedActivity().getStringExtra("url"));
		shadowOf(active).getWebViewClient().shouldOverrideUrlLoading(active, link);
		TwoLevelShareWebActivity page = next(HomeActivity.instance, TwoLevelShareWebActivity.class);
		WebView web = (WebView) page.findViewById(R.id.baseweb_webview);
		// A link that has a query keeps it and gets the token after "&".
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(link + "&access_token=" + NetURL.token));
		browse(web);
		assertEquals("分享", title(page));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_right).getVisibility());
		page.findViewById(R.id.btn_right).performClick();
		waitFor(() -> SelectShareFriendsActivity.class.getName().equals(startedClass(page)));
		// The friend picker's result lists friends as "uid#name"; uid 1000 receives the share.
		shadowOf(page).receiveResult(new Intent(page, SelectShareFriendsActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("uids", "1000#张老板"));
		String sent = ((TextMessageBody) EMChatManager.getInstance().getConversation("1000").getLastMessage().getBody()).getMessage();
		// The shared message is read from the IM conversation with uid 1000 and must carry the
		// news item's share link.
		assertTrue(sent, sent.startsWith("邻客生活#") && sent.contains("/page/share?from=news&id=" + news.id));
		// Back leads to the Active tab.
		page.findViewById(R.id.btn_goback).performClick();
		assertEquals(HomeActivity.class.getName(), startedClass(page));
		// Back from the shared page opens the home screen on the Active tab.
		assertEquals(HomeTab.ACTIVE, HomeActivity.tabItem);
	}

	@Test
	public void serviceCardOpensInNormalWebAndPays() throws Exception {
		loginAs("13800000000");
		// has_service "true" gives the shop homepage its service fragment, whose web view is
		// checked below.
		ShopHomepageActivity shop = start(ShopHomepageActivity.class, new Intent(app(), ShopHomepageActivity.class)
				.putExtra("sid", "101").putExtra("creator", "1000").putExtra("title", "阳光便利店").putExtra("has_service", "true"));
		WebView service = ShopServiceFragment.instance.getView().findViewById(R.id.webview);
		waitFor(() -> shadowOf(service).getLastLoadedUrl() != null);
		// A card link of the service page opens in NormalWebActivity with the token.
		String card = browse(service).replaceAll("(?s).*<a href=\"([^\"]+)\">邻客金卡.*", "$1");
		shadowOf(service).getWebViewClient().shouldOverrideUrlLoading(service, card);
		NormalWebActivity page = next(shop, NormalWebActivity.class);
		WebView web = (WebView) page.findViewById(R.id.baseweb_webview);
		// The card link already has a query, so the token follows with "&".
		assertEquals(card + "&access_token=" + NetURL.token, shadowOf(web).getLastLoadedUrl());
		String pay = browse(web).replaceAll("(?s).*<a href=\"([^\"]+)\">优惠买单.*", "$1");
		assertEquals("邻客金卡", title(page));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_right).getVisibility());
		// Its pay link opens the checkout with the card's discount rules.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay);
		PayActivity checkout = next(page, PayActivity.class);
		// The checkout receives the card id, and its discount line shows the card's rule.
		assertEquals("1", checkout.getIntent().getStringExtra("card_id"));
		assertEquals("满100元立减10元", text(checkout, R.id.tv_discount));
		// Back goes through the page's history, then closes it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/page/service?sid=101");
		shadowOf(web).setCanGoBack(true);
		browse(web);
		assertEquals("阳光便利店服务", title(page));
		// The share button shows on the card page and is hidden on the service page.
		assertEquals(View.GONE, page.findViewById(R.id.btn_right).getVisibility());
		page.findViewById(R.id.btn_goback).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		page.findViewById(R.id.btn_goback).performClick();
		// With no history left, back closes the page.
		assertTrue(page.isFinishing());
	}
}
