package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alterex.base.dbmodel.FuncListInfo;
import com.alterex.options.common.RegisterLoginDialog;
import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.web.AdsWebActivity;
import com.alterex.options.common.web.BulletinWebActivity;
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
import com.lidroid.xutils.DbUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import cn.com.alterex.ailink.R;

public class HomeJobsTest extends AppTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void resume(Activity a) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		waitFor(() -> true);
	}

	static HomeActivity loggedInHome() {
		HomeActivity home = loginAsNewMember();
		waitFor(() -> StaticInfo.userInfo != null && StaticInfo.friends != null && StaticInfo.myShopList != null
				&& StaticInfo.newFriends != null && StaticInfo.shoplistHome != null);
		return home;
	}

	static View tabView(HomeActivity home) {
		return home.fragment.getView();
	}

	static String startedClass(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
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
			shadowOf(view).getWebChromeClient().onReceivedTitle(view, html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
		}
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		return html;
	}

	static String title(Activity a) {
		return ((android.widget.TextView) a.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void homeTabsRedPointsBadgeAndBack() {
		HomeActivity home = loggedInHome();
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
		assertEquals(SPUtil.getString(home, "active_unixtime", ""), SPUtil.getString(home, "actived_unixtime", "x"));
		home.findViewById(R.id.rb_find).performClick();
		waitFor(() -> FindHomeFragment.instance.isVisible());
		// A followed row gets news: back on the shop tab the badge counts it.
		server.state().shops.get(1).unixtime++;
		home.findViewById(R.id.rb_shop).performClick();
		waitFor(() -> ShopMainFragment.needrefresh);
		resume(home);
		assertEquals("1", home.badge_shop.getText().toString());
		assertTrue(home.badge_shop.isShown());
		// Another screen asks for the Mine tab.
		HomeActivity.tabItem = HomeTab.MINE;
		resume(home);
		assertTrue(home.rb_mine.isChecked());
		waitFor(() -> MineHomeFragment.instance.isVisible());
		// Back sends the app to the launcher and keeps the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ComponentName homeApp = new ComponentName("android.launcher", "android.launcher.Home");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(homeApp);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(homeApp, new IntentFilter(launcher.getAction()) {
			{
				addCategory(Intent.CATEGORY_HOME);
				addCategory(Intent.CATEGORY_DEFAULT);
			}
		});
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(homeApp, shadowOf(app()).getNextStartedActivity().getComponent());
		assertFalse(home.isFinishing());
	}

	@Test
	public void shopTabOfAnOwner() throws Exception {
		State.Ad ad = new State.Ad();
		ad.title = "新店开张";
		ad.thumb_url = server.base() + "/api/file/icon?type=ad&id=2";
		ad.url = server.base() + "/page/ad?from=app&title=open";
		if (server.state().ads.size() < 2) {
			server.state().ads.add(ad);
		}
		HomeActivity home = loginAs("13800000000");
		waitFor(() -> StaticInfo.userInfo != null && "阳光小区".equals(title(home)));
		View tab = tabView(home);
		ListView list = tab.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() >= 4);
		String rows = screenText(list);
		assertTrue(rows, rows.contains("邻里公告") && rows.contains("好店推荐") && rows.contains("阳光便利店"));
		// The banner turns by itself every 3 s; a tap opens the ad's page with the token and its title.
		ViewPager pager = tab.findViewById(R.id.viewpager);
		waitFor(() -> pager.getAdapter() != null);
		int first = pager.getCurrentItem();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(first + 1, pager.getCurrentItem());
		((View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).performClick();
		AdsWebActivity ads = next(home, AdsWebActivity.class);
		WebView adWeb = (WebView) ads.findViewById(R.id.baseweb_webview);
		String adUrl = server.state().ads.get(pager.getCurrentItem() % server.state().ads.size()).url;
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
				list.performItemClick(null, i, 0);
				return;
			}
		}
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
		assertTrue(url, url.startsWith(SPUtil.getString(home, "url_active", "-")) && url.endsWith("&access_token=" + NetURL.token));
		assertTrue(browse(web).contains("现场活动"));
		pull.doPullRefreshing(true, 0);
		waitFor(() -> true);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}
}
