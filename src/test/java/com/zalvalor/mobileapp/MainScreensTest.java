/*
 * Robolectric tests for TabsMainActivity. They cover the bottom tab group and which action bar
 * buttons each tab shows, the news and video lists built from messages in the local database,
 * paging with the load-more footer, pull-to-refresh against the server, the activities web page,
 * and the more tab's entries. Tests seed message types, subscriptions and messages with seed,
 * build the activity with start, and then read views through the pager helpers. Every tap and
 * start is followed by idle, which advances the main looper one second so that scrolls and posted
 * work finish before anything is asserted.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.zalvalor.common.ui.XListView;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.XinWenBean;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.ChangePwdActivity;
import com.zalvalor.mobileapp.activity.FeedBackActivity;
import com.zalvalor.mobileapp.activity.QRCodePreActivity;
import com.zalvalor.mobileapp.activity.StartPwdUpdateInfoActivity;
import com.zalvalor.mobileapp.activity.TabsMainActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** TabsMainActivity, the news, video, activities and more tabs. */
public class MainScreensTest extends AppTestCase {
	/**
	 * Kept so a test can pause, resume or destroy the activity it started; each call to start
	 * replaces both fields.
	 */
	private ActivityController<TabsMainActivity> m_controller;
	private TabsMainActivity m_tabs;

	/** Lets the main looper's clock run, so animations such as the pager's scroll end. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A message type of the category with n messages of the user, one every 100 s from t0. */
	private void seed(long user_id, int type, int category, int n, long t0) {
		new MessageTypeDAO(m_app).replace(new MessageTypeDAO.MessageTypeInfo("T" + type, type, category, ""));
		new SubscribeDAO(m_app).insert(new SubscribeDAO.SubscribeInfo(type, user_id));
		// Each message's JSON carries the title "type-i", a bodyLink built from the type and i,
		// and subTime t0 + i * 100. For example, seed(user, 4, 2, 10, 1700000000) gives 4-0 at
		// 1700000000 up to 4-9 at 1700000900.
		for (int i = 0; i < n; i++)
			new MessagesDAO(m_app).insert(new MessagesInfo(user_id, 0, type, "[{\"title\":\"" + type + "-" + i
					+ "\",\"bodyLink\":\"http://x/" + type + "/" + i + "\",\"subTime\":" + (t0 + i * 100) + "}]"));
	}

	private TabsMainActivity start(Intent intent) {
		// setup runs create, start and resume; the idle after it lets the first dialog and the
		// pages appear.
		m_controller = Robolectric.buildActivity(TabsMainActivity.class, intent).setup();
		m_tabs = m_controller.get();
		idle();
		return m_tabs;
	}

	private ViewPager pages() {
		return (ViewPager) m_tabs.findViewById(R.id.section_pages);
	}

	/** Taps a view and lets the host draw until the pager's scroll has ended. */
	private void tap(View v) {
		v.performClick();
		idle();
		// the frames after the scroll's end move the pages there and drop those out of reach
		pages().computeScroll();
		pages().computeScroll();
		idle();
	}

	private View page(int i) {
		return pages().getChildAt(i);
	}

	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++)
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		return texts;
	}

	private static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof XinWenBean)
				titles.add(((XinWenBean) adapter.getItem(i)).getTitle());
		return titles;
	}

	/** The load-more footer of an XListView, or null when it is hidden. */
	private static View footer(XListView list) {
		ListAdapter adapter = list.getAdapter();
		// The adapter's last row wraps the footer. Building that row with getView and reading its
		// first child gives the footer's current visibility.
		View footer = ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
		return footer.getVisibility() == View.VISIBLE ? footer : null;
	}

	/** Drags the list down from its top and lets go. */
	private static void pullDown(XListView list) {
		// Down at y 10, six moves 50 px apart up to y 310, then up: a 300 px downward drag from
		// the top.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 310; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 310, 0));
	}

	private void assertStarted(Class<?> activity, String url) throws Exception {
		Intent intent = nextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		// The url extra is checked only when one is given.
		if (url != null)
			assertEquals(url, intent.getStringExtra("url"));
	}

	@Test
	public void tabsShowTheirPagesAndTopButtons() throws Exception {
		start(null);
		// The first start shows the beta tip dialog.
		assertEquals(m_app.getString(R.string.beta_tips), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		View account = m_tabs.getActionBar().getCustomView().findViewById(R.id.account_button);
		View scan = m_tabs.getActionBar().getCustomView().findViewById(R.id.scanning_button);
		View today = m_tabs.getActionBar().getCustomView().findViewById(R.id.today_button);
		RadioGroup group = (RadioGroup) m_tabs.findViewById(R.id.tab_buttons_group);
		// page shown and visibility of account, scan and today per tab; the account tab needs an account
		int[][] expected = {{0, 0, 0, 8}, {1, 0, 0, 8}, {2, 8, 8, 0}, {2, 8, 8, 0}, {4, 8, 8, 8}};
		for (int i = 0; i < 5; i++) {
			tap(group.getChildAt(i));
			assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[] {pages().getCurrentItem(),
					account.getVisibility(), scan.getVisibility(), today.getVisibility()}));
		}
		assertEquals(m_app.getString(R.string.please_bind_your_account_first), ShadowToast.getTextOfLatestToast());
		assertStarted(AddAccountActivity.class, null);

		tap(group.getChildAt(2));
		assertEquals(R.id.activities_radio_button, group.getCheckedRadioButtonId());
		// On the activities tab, today runs a JavaScript call in the calendar web view instead of
		// starting a screen.
		today.performClick();
		assertEquals("javascript:JSObj.LocationToday()",
				shadowOf((WebView) m_tabs.findViewById(R.id.item_x_webview)).getLastLoadedUrl());
		tap(group.getChildAt(0));
		scan.performClick();
		assertStarted(QRCodePreActivity.class, null);
		account.performClick();
		assertStarted(AddAccountActivity.class, null);
		// After binding, the same account button opens the account management screen.
		bindAccount("yyplayer", 1);
		account.performClick();
		assertStarted(AccountManageActivity.class, null);

		// a later start shows no beta tip; "TargetPage" picks the tab
		ShadowAlertDialog.reset();
		start(new Intent(m_app, TabsMainActivity.class).putExtra("TargetPage", R.id.account_radio_button));
		// A TargetPage naming the account button selects page 3.
		assertEquals(3, pages().getCurrentItem());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newsTabListsItemsNewestFirstTenAPageAndOpensThem() throws Exception {
		long user = bindAccount("yyplayer", 1).m_user_id;
		// Types 4 and 5 are category 2 and appear as news tabs after "latest"; type 6 is category
		// 3 and is left out of this tab.
		seed(user, 4, 2, 10, 1700000000L);
		seed(user, 5, 2, 3, 1700000050L);
		seed(user, 6, 3, 1, 1700000000L);
		start(null);
		RadioGroup news_tabs = (RadioGroup) page(0).findViewById(R.id.xinwen_tab_radio_group);
		assertEquals(Arrays.asList(m_app.getString(R.string.latest), "T4", "T5"), texts(news_tabs));

		ViewPager news_pages = (ViewPager) page(0).findViewById(R.id.news_pager);
		XListView least = (XListView) news_pages.getChildAt(0);
		// Newest first by subTime: 4-9 at +900 down to 4-3 at +300, then 5-2 at +250, 4-2 at +200
		// and 5-1 at +150, ten items in all.
		assertEquals(Arrays.asList("4-9", "4-8", "4-7", "4-6", "4-5", "4-4", "4-3", "5-2", "4-2", "5-1"),
				titles(least.getAdapter()));
		// The load-more footer adds the remaining three items, 4-1 at +100, 5-0 at +50 and 4-0 at
		// +0, and then hides because nothing is left.
		footer(least).performClick();
		idle();
		assertEquals(Arrays.asList("4-1", "5-0", "4-0"), titles(least.getAdapter()).subList(10, 13));
		assertNull(footer(least));

		// Position 1 opens 4-9, the first news item, so the list's positions run one row ahead of
		// the items; that item's link is sent as the url extra.
		least.performItemClick(null, 1, 0);
		assertStarted(WebViewActivity.class, "http://x/4/9");

		// a type's own page: exactly ten items need no load-more
		news_tabs.getChildAt(1).performClick();
		idle();
		assertEquals(1, news_pages.getCurrentItem());
		XListView type_list = (XListView) news_pages.getChildAt(1);
		assertEquals(10, titles(type_list.getAdapter()).size());
		assertNull(footer(type_list));
	}

	@Test
	public void videoTabShowsGridNewestFirstTenAPageAndOpensThem() throws Exception {
		long user = bindAccount("yyplayer", 1).m_user_id;
		// Eleven videos of type 6 fill a first page of ten, 6-10 down to 6-1, and the footer
		// brings in 6-0.
		seed(user, 6, 3, 11, 1700000000L);
		seed(user, 4, 2, 1, 1700000000L);
		start(null);
		tap(m_tabs.findViewById(R.id.video_radio_button));
		assertEquals(Arrays.asList(m_app.getString(R.string.latest), "T6"),
				texts((RadioGroup) page(1).findViewById(R.id.xinwen_tab_radio_group)));
		XListView list = (XListView) ((ViewPager) page(1).findViewById(R.id.news_pager)).getChildAt(0);
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.video_grid_view);
		assertEquals(Arrays.asList("6-10", "6-9"), titles((ListAdapter) grid.getAdapter()).subList(0, 2));
		assertEquals(10, grid.getAdapter().getCount());
		footer(list).performClick();
		idle();
		assertEquals("6-0", titles((ListAdapter) grid.getAdapter()).get(10));
		assertNull(footer(list));

		// Grid positions start at the first video, so position 0 opens 6-10.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertStarted(WebViewActivity.class, "http://x/6/10");
	}

	@Test
	public void pullRefreshShowsMessagesThatCameSince() throws Exception {
		long user = bindAccount("yyplayer", 1).m_user_id;
		seed(user, 4, 2, 1, 1700000000L);
		seed(user, 6, 3, 1, 1700000000L);
		start(null);
		// The server gets one new message per type, newer than every seeded one, so a pull refresh
		// must put it on top of each list.
		for (int type : new int[] {4, 6})
			m_stand_ins.m_data.addMessage(new JSONObject().put("type", type).put("title", "new" + type).put("summary", "")
					.put("imageLink", "").put("bodyLink", "").put("subTime", 1800000000L));
		XListView news = (XListView) ((ViewPager) page(0).findViewById(R.id.news_pager)).getChildAt(0);
		pullDown(news);
		// The refresh finishes in the background, so the test polls until the news list shows new4
		// first.
		waitFor(() -> titles(news.getAdapter()).get(0).equals("new4"));

		tap(m_tabs.findViewById(R.id.video_radio_button));
		XListView videos = (XListView) ((ViewPager) page(1).findViewById(R.id.news_pager)).getChildAt(0);
		pullDown(videos);
		AdapterView<?> grid = (AdapterView<?>) videos.findViewById(R.id.video_grid_view);
		waitFor(() -> titles((ListAdapter) grid.getAdapter()).get(0).equals("new6"));
		// Volley network threads alive after the first refreshes; a later restart must not add
		// more.
		long volley_threads = volleyThreads();

		// the screen left during the refresh wait: nothing more is done
		pullDown(news);
		pullDown(videos);
		m_controller.pause().stop().destroy();
		// The sleep and idle let any delayed refresh work come due after destroy, before the
		// thread count is compared.
		Thread.sleep(3500);
		idle();
		// new lists and screens start no more image threads
		start(null);
		assertEquals(volley_threads, volleyThreads());
	}

	private static long volleyThreads() {
		// Counts the live threads that are Volley NetworkDispatcher instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void categoryTabsShowTheirOwnPagesInAFreshProcess() throws Exception {
		long user = bindAccount("yyplayer", 1).m_user_id;
		seed(user, 4, 2, 1, 1700000000L);
		seed(user, 6, 3, 1, 1700000000L);
		seed(user, 7, 3, 1, 1700000000L);
		// a fresh process generates view ids from 1, as small as page indexes
		ReflectionHelpers.<AtomicInteger>getStaticField(View.class, "sNextGeneratedId").set(1);
		start(null);
		// For the news page (0) and the video page (1), clicking the category tabs from last to
		// first must move the pager to that index and check that tab.
		for (int p = 0; p < 2; p++) {
			tap(m_tabs.findViewById(p == 0 ? R.id.homepage_radio_button : R.id.video_radio_button));
			RadioGroup tabs = (RadioGroup) page(p).findViewById(R.id.xinwen_tab_radio_group);
			ViewPager pager = (ViewPager) page(p).findViewById(R.id.news_pager);
			for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
				tabs.getChildAt(i).performClick();
				assertEquals(i, pager.getCurrentItem());
				assertEquals(tabs.getChildAt(i).getId(), tabs.getCheckedRadioButtonId());
			}
		}
	}

	@Test
	public void newsAndVideoTabsAreRebuiltForANewMaster() throws Exception {
		long yy = bindAccount("yyplayer", 1).m_user_id;
		seed(yy, 4, 2, 2, 1700000000L);
		seed(yy, 6, 3, 2, 1700000000L);
		start(null);
		// The second account is bound while the more tab is open, after the first account's
		// messages have been shown.
		tap(m_tabs.findViewById(R.id.more_radio_button));
		long qf = bindAccount("qfplayer", 2).m_user_id;
		seed(qf, 4, 2, 1, 1800000000L);
		seed(qf, 8, 3, 1, 1800000000L);
		// Back on the home tab, news holds only qfplayer's single 4-0, and the video grid holds
		// only 8-0.
		tap(m_tabs.findViewById(R.id.homepage_radio_button));

		RadioGroup video_tabs = (RadioGroup) page(1).findViewById(R.id.xinwen_tab_radio_group);
		assertEquals(Arrays.asList(m_app.getString(R.string.latest), "T6", "T8"), texts(video_tabs));
		XListView news = (XListView) ((ViewPager) page(0).findViewById(R.id.news_pager)).getChildAt(0);
		assertEquals(Arrays.asList("4-0"), titles(news.getAdapter()));
		// Position 1 is the first news item, and its link is the one seeded for 4-0.
		assertEquals("http://x/4/0", ((XinWenBean) news.getAdapter().getItem(1)).getLink_url());
		AdapterView<?> grid = (AdapterView<?>) page(1).findViewById(R.id.video_grid_view);
		assertEquals(Arrays.asList("8-0"), titles((ListAdapter) grid.getAdapter()));
	}

	@Test
	public void activitiesTabLoadsCalendarAndPullRefreshReloadsIt() throws Exception {
		start(null);
		tap(m_tabs.findViewById(R.id.activities_radio_button));
		WebView web = (WebView) m_tabs.findViewById(R.id.item_x_webview);
		// The activities tab loads the bundled calendar page and exposes two JavaScript interfaces
		// to it.
		assertEquals("file:///android_asset/calendar/calendar.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("AppObj") != null
				&& shadowOf(web).getJavascriptInterface("LocalStorage") != null);

		// The web view sits inside an XListView; pulling that list down reloads the page once.
		pullDown((XListView) m_tabs.findViewById(R.id.activities_web_view));
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void moreTabShowsTipAndVersionAndOpensEachEntry() throws Exception {
		start(null);
		tap(m_tabs.findViewById(R.id.more_radio_button));
		TextView gesture_tip = (TextView) m_tabs.findViewById(R.id.more_gesture_button).findViewById(R.id.more_tip_text);
		// Without a lock, the gesture entry's tip reads "not opened", and the update entry shows
		// the version in brackets.
		assertEquals(m_app.getString(R.string.not_opened), gesture_tip.getText().toString());
		assertEquals("(1.0)", ((TextView) m_tabs.findViewById(R.id.more_update_button)
				.findViewById(R.id.more_tip_text)).getText().toString());
		m_app.getSharedPreferences("lock", 0).edit().putString("lock_key", "0,1,2,5").commit();
		// After a lock is saved, a pause and resume refreshes the tip to empty.
		m_controller.pause().resume();
		assertEquals("", gesture_tip.getText().toString());

		m_tabs.findViewById(R.id.more_gesture_button).performClick();
		assertStarted(StartPwdUpdateInfoActivity.class, null);
		m_tabs.findViewById(R.id.more_help_button).performClick();
		// Help opens the FAQ page in WebViewActivity.
		assertStarted(WebViewActivity.class, "http://127.0.0.1:18802/Web/store/faq.html");
		// password and feedback need an account
		m_tabs.findViewById(R.id.more_password_button).performClick();
		m_tabs.findViewById(R.id.more_feedback_button).performClick();
		// Both clicks started AddAccountActivity, and they are read back in click order.
		assertStarted(AddAccountActivity.class, null);
		assertStarted(AddAccountActivity.class, null);
		bindAccount("yyplayer", 1);
		m_tabs.findViewById(R.id.more_password_button).performClick();
		assertStarted(ChangePwdActivity.class, null);
		m_tabs.findViewById(R.id.more_feedback_button).performClick();
		assertStarted(FeedBackActivity.class, null);

		// The update check's answer arrives as a dialog with the already-latest message, which the
		// test polls for.
		m_tabs.findViewById(R.id.more_update_button).performClick();
		String latest = m_app.getString(R.string.current_version_is_least);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latest.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
