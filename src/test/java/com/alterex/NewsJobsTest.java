/*
 * End-to-end Robolectric tests for a shop's news and discount features, run against a stub server
 * whose state the tests read and change directly. The static helpers drive real screens: they log
 * in, open shop 101's dynamic tab, fill in the send screen, pick dates in its popup, add photos
 * through the chooser and album, and then find, click or read list rows. Robolectric does not
 * deliver activity results between screens by itself, so the helpers capture each intent started
 * for a result, start the target screen by hand and pass its result back with receiveResult. Every
 * test logs in before it touches the shop; the share test first seeds a friend and a group into
 * the stub state.
 */
package com.alterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alterex.options.common.enumeration.HomeTab;
import com.alterex.options.common.web.TwoLevelShareWebActivity;
import com.alterex.options.find.FindHomeFragment;
import com.alterex.options.find.discount.DiscountListActivity;
import com.alterex.options.mine.MineHomeFragment;
import com.alterex.options.mine.MineShopFragment;
import com.alterex.options.mine.marketing.MarketingCenterActivity;
import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.options.shop.news.AlteRexNewsWebActivity;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.options.shop.news.ShopNewsSendActivity;
import com.alterex.options.shop.news.ShopNewsWebActivity;
import com.alterex.options.talk.ImUtil;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.options.talk.chat.ChatWebActivity;
import com.alterex.options.user.LoginActivity;
import com.alterex.stubserver.State;
import com.alterex.util.StaticInfo;
import com.alterex.util.view.refreshview.PullToRefreshListView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMServerGroups;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import cn.com.alterex.ailink.R;

/**
 * The unqualified start, next, waitFor, screenText, controller and server calls come from
 * AppTestBase.
 */
public class NewsJobsTest extends AppTestBase {

	/** Logs in through the login screen and opens the home screen it starts (IM login included). */
	static HomeActivity login(String mobile, String password) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_loginname)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// The home screen is taken from the login screen only after login is finishing, so it is
		// the one that login started.
		waitFor(login::isFinishing);
		HomeActivity home = next(login, HomeActivity.class);
		// Waiting for the IM login here lets the chat and share tests use chat conversations
		// straight away.
		waitFor(() -> ImUtil.imLoginSuccess);
		return home;
	}

	/** The owner's shop 101 on its dynamic tab. */
	static ShopHomepageActivity dynamicTab() {
		// Shop 101 with creator 1000 is opened as its owner. Uid 1000 is the account the tests log
		// in with, and the share test keys its follows and group on that uid.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopHomepageActivity.class)
				.putExtra("sid", "101").putExtra("creator", "1000");
		ShopHomepageActivity home = start(ShopHomepageActivity.class, intent);
		home.findViewById(R.id.shop_dynamic).performClick();
		// The tab loads asynchronously, so the tests continue only once the send bar is visible.
		// publish clicks the buttons on that bar.
		waitFor(() -> home.findViewById(R.id.ll_send_news) != null
				&& home.findViewById(R.id.ll_send_news).getVisibility() == View.VISIBLE);
		return home;
	}

	/**
	 * Writes a 40x30 JPEG into the cache directory and returns its absolute path. Calling it again
	 * with the same name overwrites the file.
	 */
	static String photo(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns today shifted by offset days, as yyyy-MM-dd. day(0) is today and day(-1) is
	 * yesterday. It is the same format that pickDate parses and that the stored begin_time is
	 * compared with.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Picks the day (yyyy-MM-dd) in the date popup the row opens and confirms it. */
	static void pickDate(Activity a, int row, String date) {
		a.findViewById(row).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The string is split on dashes. DatePicker months are zero-based, so a month part of 03
		// goes in as 2.
		String[] d = date.split("-");
		((DatePicker) popup.getContentView().findViewById(R.id.datepicker)).updateDate(Integer.parseInt(d[0]),
				Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
		popup.getContentView().findViewById(R.id.btn_commit).performClick();
	}

	/** The activity the given one started (for a result) last, once it is of the type. */
	static ShadowActivity.IntentForResult forResult(Activity from, Class<?> type) {
		// The queue is only peeked while waiting, so nothing is consumed until the next started
		// intent targets the wanted class. The get call then takes it off the queue.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null && type.getName()
				.equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Adds photos through the grid's add cell, the picture chooser and the album. */
	static void addPhotos(ShopNewsSendActivity send, String... paths) {
		GridView grid = (GridView) send.findViewById(R.id.photos);
		// Photos fill the first cells of the grid, followed by two extra cells. The add cell is
		// the second-to-last one: at index 0 with no photos, and at index 3 with three photos
		// (count 5).
		grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
		ShadowActivity.IntentForResult chooser = shadowOf(send).peekNextStartedActivityForResult();
		// A chooser started with request code 99 is needed to go on. When it is absent, for
		// example once three photos are in, the method adds nothing and returns.
		if (chooser == null || chooser.requestCode != 99) {
			return;
		}
		// The chooser is consumed first so that the next get returns the album intent it leads to.
		shadowOf(send).getNextStartedActivityForResult();
		shadowOf(send).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("clicked", 2));
		ShadowActivity.IntentForResult album = shadowOf(send).getNextStartedActivityForResult();
		shadowOf(send).receiveResult(album.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("extra_images", new ArrayList<>(Arrays.asList(paths))));
	}

	/** Publishes from the dynamic tab's send screen; returns the stored news. */
	static State.News publish(ShopHomepageActivity home, String type, String title, String begin, String end,
			String... photos) {
		// Type "news" taps the news button; any other type taps the discount button.
		home.findViewById("news".equals(type) ? R.id.btn_news : R.id.btn_discount).performClick();
		ShadowActivity.IntentForResult sent = forResult(home, ShopNewsSendActivity.class);
		// The send screen is started by hand from the captured intent, so it carries the extras
		// that home put in.
		ShopNewsSendActivity send = start(ShopNewsSendActivity.class, sent.intent);
		((EditText) send.findViewById(R.id.et_title)).setText(title);
		((EditText) send.findViewById(R.id.detail)).setText(title + "的内容");
		// Dates are picked only when begin is given, and end is then assumed to be given as well.
		if (begin != null) {
			pickDate(send, R.id.ll_begin_time, begin);
			pickDate(send, R.id.ll_end_time, end);
		}
		if (photos.length > 0) {
			addPhotos(send, photos);
		}
		send.findViewById(R.id.btn_right).performClick();
		waitFor(send::isFinishing);
		// Home gets the send screen's own result code, just as a real return from that screen
		// would deliver it.
		shadowOf(home).receiveResult(sent.intent, shadowOf(send).getResultCode(), null);
		State.News news = null;
		// Titles come from name(), so at most one news normally matches. If several match, the
		// last one iterated wins; if none match, null is returned.
		for (State.News n : server.state().news.values()) {
			news = title.equals(n.title) ? n : news;
		}
		return news;
	}

	/** The row of the list (header rows included) whose text holds the given text. */
	static View row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is a fresh view built by the adapter rather than the one drawn on screen,
			// so rows below the visible area are found too.
			View row = adapter.getView(i, null, list);
			if (screenText(row).contains(text)) {
				// The row's adapter position is kept in its R.id.id tag, so clickRow and the
				// long-click in the detail test can pass the right position.
				row.setTag(R.id.id, i);
				return row;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	/** The texts of all rows of the list, drawn or not. */
	static String text(ListView list) {
		StringBuilder out = new StringBuilder();
		// A list without an adapter yields an empty string, so waitFor conditions on it simply
		// stay false.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.append(screenText(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	static void clickRow(ListView list, String text) {
		View row = row(list, text);
		// The position comes from the tag that row() set. Header rows count, so position 0 is the
		// news header in the detail list.
		list.performItemClick(row, (Integer) row.getTag(R.id.id), 0);
	}

	static ListView newsList(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static ShopNewsActivity openNews(ShopHomepageActivity home, String title) {
		ListView list = newsList(home, R.id.listview_news);
		waitFor(() -> text(list).contains(title));
		// The inner item layout of the found row is clicked, not the list item, and the detail
		// screen is taken from that click.
		row(list, title).findViewById(R.id.ll_newslist_item).performClick();
		ShopNewsActivity detail = next(home, ShopNewsActivity.class);
		// The detail is ready only when its title is filled in and the news itself shows in its
		// list, so later lookups see loaded data.
		waitFor(() -> ((TextView) detail.findViewById(R.id.title)).getText().length() > 0
				&& text(newsList(detail, R.id.listview)).contains(title));
		return detail;
	}

	/** Scrolls the list to its end and lets it settle: the footer loads the next page. */
	static void loadMore(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Scrolls at most 50 times, 200 pixels each, stopping once the last visible position
		// reaches count minus 2, the row just before the last one.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 2; i++) {
			list.scrollListBy(200);
		}
		// Reporting an idle scroll state to the pull-to-refresh view is what makes it load the
		// next page.
		ptr.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String name(String prefix) {
		// Appends nanoTime modulo 100000, a number from 0 to 99999, so titles from different runs
		// on the same stub state differ. name("限时") gives something like 限时48213.
		return prefix + System.nanoTime() % 100000;
	}

	@Test
	public void ownerPublishesADiscountWithPhotos() throws Exception {
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		String title = name("周末特惠");
		// The discount runs from tomorrow to ten days ahead and has two photos. The stored fid
		// therefore holds two comma-separated ids.
		State.News news = publish(home, "discount", title, day(1), day(10), photo("a"), photo("b"));
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("discount", news.type);
		assertEquals(day(1), news.begin_time);
		assertEquals(2, news.fid.split(",").length);
		// first in the shop's news
		ListView list = newsList(home, R.id.listview_news);
		waitFor(() -> text(list).contains(title));
		// The first row after the headers must be the new news, so a fresh publish is listed
		// first.
		assertTrue(screenText(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).contains(title));
	}

	@Test
	public void sendScreenChecksTitleDatesAndPhotoCount() throws Exception {
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		home.findViewById(R.id.btn_discount).performClick();
		ShopNewsSendActivity send = start(ShopNewsSendActivity.class, forResult(home, ShopNewsSendActivity.class).intent);
		// The news count before any attempt is kept, to show that none of the refused sends stored
		// anything.
		int before = server.state().news.size();
		send.findViewById(R.id.btn_right).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		EditText title = (EditText) send.findViewById(R.id.et_title);
		// The title is exactly 30 characters. Inserting two more at its end must leave the length
		// at 30, so the field caps input at 30.
		title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
		title.setSelection(30);
		title.getText().insert(30, "多余");
		assertEquals(30, title.getText().length());
		send.findViewById(R.id.btn_right).performClick();
		assertEquals("开始时间不能为空", ShadowToast.getTextOfLatestToast());
		pickDate(send, R.id.ll_begin_time, day(5));
		// The end day is 3 days before the begin day, which must be refused with the
		// end-before-begin toast.
		pickDate(send, R.id.ll_end_time, day(2));
		send.findViewById(R.id.btn_right).performClick();
		assertEquals("结束时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		// Three photos fill the grid. The fourth is refused with the limit toast, and the grid
		// stays at 3 photos plus 2 extra cells, 5 in all.
		addPhotos(send, photo("c"), photo("d"), photo("e"));
		addPhotos(send, photo("f"));
		assertEquals("最多上传3张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(5, ((GridView) send.findViewById(R.id.photos)).getAdapter().getCount());
		assertFalse(send.isFinishing());
		assertEquals(before, server.state().news.size());
		// the session has ended meanwhile: the refused upload closes the upload spinner
		pickDate(send, R.id.ll_end_time, day(6));
		server.state().tokens.clear();
		send.findViewById(R.id.btn_right).performClick();
		waitFor(() -> "请登录".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the upload spinner, and it must be closed after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before, server.state().news.size());
	}

	@Test
	public void newsDetailPhotosHeartsAndComments() throws Exception {
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		String title = name("新品到店");
		publish(home, "news", title, null, null, photo("g"), photo("h"));
		ShopNewsActivity detail = openNews(home, title);
		assertEquals("消息内容", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		ListView list = newsList(detail, R.id.listview);
		View header = list.getAdapter().getView(0, null, list);
		// Only two photos were published, so the third picture slot in the header is gone.
		assertEquals(View.GONE, header.findViewById(R.id.news_pic03).getVisibility());
		header.findViewById(R.id.news_pic02).performClick();
		ImagePagerActivity pager = next(detail, ImagePagerActivity.class);
		// Tapping the second picture opens the pager on index 1, and the indicator reads 2/2.
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.indicator)).getText().toString());

		TextView hearts = (TextView) header.findViewById(R.id.num_heart);
		// The heart toggles: the first tap raises the count from 0 to 1, the second brings it back
		// to 0.
		header.findViewById(R.id.ll_addheart).performClick();
		waitFor(() -> "1".equals(hearts.getText().toString()));
		header.findViewById(R.id.ll_addheart).performClick();
		waitFor(() -> "0".equals(hearts.getText().toString()));

		// comment, then reply to it: 21 comments make a second page
		header.findViewById(R.id.ll_reply).performClick();
		EditText input = (EditText) detail.findViewById(R.id.comment_detail);
		// Twenty comments are sent one at a time. Each send waits for the input to clear, so the
		// sends do not overlap.
		for (int i = 1; i <= 20; i++) {
			input.setText("评论" + i);
			detail.findViewById(R.id.btn_send).performClick();
			waitFor(() -> input.getText().length() == 0);
		}
		waitFor(() -> text(list).contains("评论20"));
		// The trailing newline matches only the row whose comment text is exactly 评论1; without it,
		// 评论10 to 评论19 would also contain 评论1.
		clickRow(list, "评论1\n");
		assertEquals("回复张老板", input.getHint().toString());
		input.setText("回复内容");
		detail.findViewById(R.id.btn_send).performClick();
		waitFor(() -> input.getText().length() == 0);
		State.Comment reply = null;
		for (State.Comment c : server.state().comments.values()) {
			reply = "回复内容".equals(c.detail) ? c : reply;
		}
		// The reply's to_uid is 1000 because the owner wrote 评论1 himself.
		assertEquals(1000, reply.to_uid);
		// opened again: the first page holds 20, scrolling to the end brings the 21st
		detail = openNews(home, title);
		ListView comments = newsList(detail, R.id.listview);
		loadMore((PullToRefreshListView) detail.findViewById(R.id.listview));
		waitFor(() -> text(comments).contains("回复内容"));
		View own = row(comments, "评论1\n");
		// The long-click listener is called directly with the row's tagged position; the first
		// button of the dialog deletes the comment.
		comments.getOnItemLongClickListener().onItemLongClick(comments, own, (Integer) own.getTag(R.id.id), 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_btn1).performClick();
		waitFor(() -> !text(comments).contains("评论1\n"));
		int news = reply.news;
		// Of the 21 comments on this news, 20 remain after the deletion.
		assertEquals(20, server.state().comments.values().stream().filter(c -> c.news == news).count());
		// a comment after the last page was reached: the reload has a next page again
		PullToRefreshListView pages = (PullToRefreshListView) detail.findViewById(R.id.listview);
		EditText more = (EditText) detail.findViewById(R.id.comment_detail);
		Button send = (Button) detail.findViewById(R.id.btn_send);
		more.setText("评论22");
		send.performClick();
		waitFor(() -> more.getText().length() == 0);
		// After the last page was reached, a new comment must make loadMore fetch a page again and
		// show 评论22.
		loadMore(pages);
		waitFor(() -> text(comments).contains("评论22"));
		// one more; the shop deletes the news meanwhile: the refused next page ends the loading
		more.setText("评论23");
		send.performClick();
		waitFor(() -> more.getText().length() == 0);
		// Removing the news from the stub state makes the next page request fail with the
		// not-found toast, and the pull-loading state must end.
		server.state().news.remove(news);
		loadMore(pages);
		waitFor(() -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pages.isPullLoading());
	}

	/** Shares the open news from its share panel to the named friend or group; returns the chat it went to. */
	static ChatActivity share(ShopNewsActivity detail, String to, String chatId, int chatType) {
		ListView list = newsList(detail, R.id.listview);
		// The share button sits in the header row, at position 0 of the detail list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ll_share).performClick();
		ShadowActivity.IntentForResult pick = forResult(detail, SelectShareFriendsActivity.class);
		SelectShareFriendsActivity select = start(SelectShareFriendsActivity.class, pick.intent);
		ListView targets = (ListView) select.findViewById(R.id.listview);
		waitFor(() -> text(targets).contains(to));
		((CheckBox) row(targets, to).findViewById(R.id.checkbox)).setChecked(true);
		select.findViewById(R.id.btn_right).performClick();
		// The picker's result code and intent are passed back by hand. Idling the main looper then
		// runs the work that the result posted before the toast is read.
		shadowOf(detail).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已经分享给朋友！", ShadowToast.getTextOfLatestToast());
		// The chat is opened directly with the given id and type; the tests pass 1 for a friend
		// and 2 for a group.
		return start(ChatActivity.class, new Intent(detail, ChatActivity.class).putExtra("chatId", chatId)
				.putExtra("chatType", chatType).putExtra("chatName", to));
	}

	@Test
	public void sharesNewsToAFriendAndAGroupChat() throws Exception {
		State st = server.state();
		State.User friend = new State.User();
		// The friend's uid falls between 9000 and 9899, so repeated runs seldom clash with users
		// already in the stub state.
		friend.uid = 9000 + (int) (System.nanoTime() % 900);
		friend.nickname = "李四";
		friend.uname = "zjuid" + friend.uid;
		st.users.put(friend.uid, friend);
		// The friend is added to uid 1000's follows, so the share picker can list him as a friend.
		st.follows.computeIfAbsent(1000, k -> new HashMap<>()).put(friend.uid, new State.Follow());
		State.Group group = new State.Group();
		// The group id is 300000000000 plus the friend's uid, and the group is registered with the
		// chat SDK as well as with the stub server.
		group.gid = String.valueOf(300000000000L + friend.uid);
		group.nickname = "我,李四,邻居群" + friend.uid;
		group.type = "private";
		group.creator = group.manager = 1000;
		group.createtime = day(0) + " 08:00:00";
		group.members.put(1000, new State.Member());
		group.members.put(friend.uid, new State.Member());
		st.groups.put(group.gid, group);
		EMServerGroups.createGroup(group.gid, group.nickname, "1000", Arrays.asList("1000", String.valueOf(friend.uid)));
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		String title = name("分享消息");
		State.News news = publish(home, "news", title, null, null);
		ShopNewsActivity detail = openNews(home, title);
		// The log is cleared so that the first OnekeyShare entry is the one this share writes.
		ShadowLog.clear();
		ChatActivity chat = share(detail, "李四", String.valueOf(friend.uid), 1);
		// the share panel got the server's share info
		assertTrue(ShadowLog.getLogsForTag("OnekeyShare").get(0).msg.contains(title));
		assertEquals(1, news.num_share);
		// the link shows in that chat and opens the news page
		row((ListView) chat.findViewById(R.id.list), title).findViewById(R.id.ll_web).performClick();
		ChatWebActivity web = next(chat, ChatWebActivity.class);
		assertEquals(title, ((TextView) web.findViewById(R.id.title)).getText().toString());
		// The chat link opens a web page whose URL carries the news id.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.baseweb_webview)).getLastLoadedUrl().contains("id=" + news.id));

		ChatActivity groupChat = share(detail, group.nickname, group.gid, 2);
		row((ListView) groupChat.findViewById(R.id.list), title);
		// The group conversation holds exactly one message, the shared news.
		assertEquals(1, EMChatManager.getInstance().getConversation(group.gid).getAllMessages().size());
	}

	@Test
	public void newsPagesOpenInTheirWebViews() throws Exception {
		login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		String title = name("网页消息");
		State.News news = publish(home, "news", title, null, null);
		String page = server.base() + "/page/share?type=news&id=" + news.id;
		// ext gives the news its own page URL and a title ending in 页. The list then shows that
		// title, and a tap opens the web screen instead of the detail.
		news.ext = "{\"url\":\"" + page + "\",\"title\":\"" + title + "页\"}";
		// the user leaves the shop and comes back
		controller(home).pause().stop().destroy();
		home = dynamicTab();
		ListView list = newsList(home, R.id.listview_news);
		waitFor(() -> text(list).contains(title + "页"));
		row(list, title + "页").findViewById(R.id.ll_newslist_item).performClick();
		ShopNewsWebActivity web = next(home, ShopNewsWebActivity.class);
		WebView view = (WebView) web.findViewById(R.id.baseweb_webview);
		String loaded = shadowOf(view).getLastLoadedUrl();
		// The page URL is loaded with an access_token parameter appended to it.
		assertTrue(loaded, loaded.startsWith(page + "&access_token="));
		assertEquals(news.id + "", web.getId());
		// its first page shows the share button
		shadowOf(view).getWebViewClient().onPageFinished(view, loaded);
		assertEquals(View.VISIBLE, web.findViewById(R.id.btn_right).getVisibility());

		// the business school page: from an "mba" push, back leads to it, and back again to the shop tab
		JSONObject custom = new JSONObject().put("msg_type", "mba").put("msg_body", new JSONObject().put("url", server.base() + "/page/mba?from=push"));
		PushAgent.getInstance(home).click(home, new UMessage(new JSONObject().put("body", new JSONObject().put("custom", custom.toString()))));
		Intent two = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		TwoLevelShareWebActivity level = start(TwoLevelShareWebActivity.class, two);
		level.findViewById(R.id.btn_goback).performClick();
		AlteRexNewsWebActivity school = next(level, AlteRexNewsWebActivity.class);
		// Back from the push page opens the school page with from=app in place of from=push.
		assertTrue(shadowOf((WebView) school.findViewById(R.id.baseweb_webview)).getLastLoadedUrl().contains("/page/mba?from=app"));
		school.findViewById(R.id.btn_goback).performClick();
		// Back again sets the home tab to SHOP, finishes the school page and returns to
		// HomeActivity.
		assertEquals(HomeTab.SHOP, HomeActivity.tabItem);
		assertTrue(school.isFinishing());
		next(school, HomeActivity.class);
	}

	@Test
	public void discountListsFromTheFindTabAndTheMarketingCenter() throws Exception {
		HomeActivity main = login("13800000000", "123456");
		ShopHomepageActivity home = dynamicTab();
		String soon = name("限时"), later = name("长期"), ended = name("过期");
		// The three discounts run from yesterday to 2 days ahead, from today to 30 days ahead, and
		// from 9 days back to yesterday.
		publish(home, "discount", soon, day(-1), day(2));
		publish(home, "discount", later, day(0), day(30));
		publish(home, "discount", ended, day(-9), day(-1));
		main.findViewById(R.id.rb_find).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		row((ListView) FindHomeFragment.instance.getView().findViewById(R.id.listview), "优惠").findViewById(R.id.ll_item).performClick();
		DiscountListActivity discounts = next(main, DiscountListActivity.class);
		ListView list = (ListView) discounts.findViewById(R.id.listview);
		waitFor(() -> text(list).contains(later));
		// A discount whose end day has passed is left out of the find tab's list.
		assertFalse(text(list).contains(ended));
		int orange = discounts.getResources().getColor(R.color.orange_red);
		int black = discounts.getResources().getColor(R.color.black);
		// The end date of the discount ending in two days is orange-red, while the one ending in
		// 30 days stays black.
		assertEquals(orange, ((TextView) row(list, soon).findViewById(R.id.end_time)).getCurrentTextColor());
		assertEquals(black, ((TextView) row(list, later).findViewById(R.id.end_time)).getCurrentTextColor());
		// The shown end date drops the first two digits of yyyy-MM-dd and turns its dashes into
		// dots.
		assertEquals(day(30).substring(2).replace("-", "."), ((TextView) row(list, later).findViewById(R.id.end_time)).getText().toString());
		clickRow(list, soon);
		ShopNewsActivity detail = next(discounts, ShopNewsActivity.class);
		Button enter = (Button) detail.findViewById(R.id.btn_right);
		assertEquals("进入店铺", enter.getText().toString());
		waitFor(() -> text(newsList(detail, R.id.listview)).contains(soon));
		enter.performClick();
		// The enter-shop button starts the shop screen with sid 101.
		assertEquals("101", shadowOf(detail).getNextStartedActivity().getStringExtra("sid"));

		// the owner's marketing center lists every discount of his shop, ended ones grey
		main.findViewById(R.id.rb_mine).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The mine tab is used only once the user's shop list has loaded.
		waitFor(() -> StaticInfo.myShopList != null);
		MineHomeFragment.instance.getView().findViewById(R.id.btn_right).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		row((ListView) MineShopFragment.instance.getView().findViewById(R.id.listview), "营销中心").findViewById(R.id.ll_item).performClick();
		MarketingCenterActivity center = next(main, MarketingCenterActivity.class);
		ListView all = (ListView) center.findViewById(R.id.listview);
		waitFor(() -> text(all).contains(soon));
		// The marketing center also lists ended discounts, with their titles in grey.
		assertEquals(center.getResources().getColor(R.color.grey), ((TextView) row(all, ended).findViewById(R.id.title)).getCurrentTextColor());
		clickRow(all, ended);
		// Opening a discount from the marketing center starts the next screen with from set to
		// find.
		assertEquals("find", shadowOf(center).getNextStartedActivity().getStringExtra("from"));
	}
}
