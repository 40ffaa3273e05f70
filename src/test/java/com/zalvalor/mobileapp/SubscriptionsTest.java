/*
 * Exercises the message and subscription flow end to end. JBossInterface syncs message types,
 * subscriptions and messages from the platform data held in m_stand_ins into the SQLite DAOs, and
 * the screens read them back. Helpers add server messages or store rows directly, drain waits out
 * the AsyncTask queue, and rows, footer and loadMore reach inside the header-wrapped list. The
 * tests check unread counts per type, user and category, paging in fives, edit and delete modes,
 * navigation between screens, the image cache and the message parser.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.utils.HttpHelper;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.Data.MessagesParser;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.activity.NewsDetailActivity;
import com.zalvalor.mobileapp.activity.NewsDetailListActivity;
import com.zalvalor.mobileapp.activity.NewsManageActivity;
import com.zalvalor.mobileapp.activity.QRCodePreActivity;
import com.zalvalor.mobileapp.activity.SubscribelListActivity;
import com.zalvalor.mobileapp.activity.TabsMainActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.sqlite.DBContentProvider;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

// native graphics: rows show image files through ImageView.setImageURI
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsTest extends AppTestCase {
	/**
	 * Id of the account the tests bind as yyplayer; stored messages and unread counts are looked
	 * up under it.
	 */
	private static final long YY = 500000001L;

	/** Waits until the AsyncTasks queued so far have run (they run one at a time, in order). */
	private static void drain() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.execute(() -> done.set(true));
		waitFor(done::get);
	}

	private static void sync(PersonDAO.PersonInfo p) throws InterruptedException {
		JBossInterface.getSubscribeTypeAndInfo(RuntimeEnvironment.getApplication(), p);
		// Draining after the call makes the sync's queued tasks finish before the caller reads any
		// DAO.
		drain();
	}

	private static JSONObject message(String title, long time) throws Exception {
		// Carries the fields MessagesParser requires; subTime must be a number. The body link
		// comes from the title, so each message opens its own page.
		return new JSONObject().put("title", title).put("summary", "s " + title).put("imageLink", "img/x.png")
				.put("bodyLink", "news/" + title + ".html").put("subTime", time);
	}

	/** Adds a public message of the given type to the platform stand-in. */
	private void serverMessage(int type, String title, long time) throws Exception {
		m_stand_ins.m_data.addMessage(message(title, time).put("type", type));
	}

	/** Stores a message as the sync does. */
	private void store(int type, String title) throws Exception {
		// Each row holds one message in a JSON array under user YY with the same subTime, so rows
		// stored this way differ only by title.
		new MessagesDAO(m_app).insert(new MessagesInfo(YY, 0, type, new JSONArray().put(message(title, 1700060000L)).toString()));
	}

	private int unread(int type, long user) {
		SubscribeDAO.SubscribeInfo s = new SubscribeDAO(m_app).query(type, user);
		// -1 separates a type the user has no subscription row for from one with zero unread.
		return s == null ? -1 : s.m_unread_count;
	}

	private static int rows(ListView list) {
		// The wrapped adapter's count leaves out the list's header and footer views, which
		// getCount would include.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The XListView footer's "load more" text, tapped; its handler answers after 2 s. */
	private static View footer(ListView list) {
		// The footer sits at the last adapter position, and its first child is the text that is
		// clicked and later hidden.
		return ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
	}

	private static void loadMore(ListView list) {
		footer(list).performClick();
		// Advancing the main looper's clock by 2 s runs the delayed load-more answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void syncStoresTypesSubscriptionsAndMessagesThenOnlyNewerOnes() throws Exception {
		PersonDAO.PersonInfo p = bindAccount("yyplayer", 1);
		sync(p);
		MessageTypeDAO types = new MessageTypeDAO(m_app);
		assertEquals(6, types.getCount());
		assertEquals(1, types.query(3).m_type);
		// category 0 and the subscribed type 2 (and the types all receive) count their messages
		assertEquals(2, unread(1, YY));
		assertEquals(1, unread(2, YY));
		assertEquals(-1, unread(3, YY));
		assertEquals(2, unread(4, YY));
		MessagesDAO messages = new MessagesDAO(m_app);
		assertEquals(7, messages.getCount());
		// The sync stores the server's subscription version under sub_version plus the user id.
		assertEquals("8", PreferenceManager.getDefaultSharedPreferences(m_app).getString("sub_version" + YY, ""));

		// a second sync: subscriptions follow the server, counts are kept, only the newer message comes
		serverMessage(1, "later", 1700030000L);
		// The server's subscriptions become type 3 alone. After the sync type 2's row is gone and
		// type 3's row starts at zero. Type 1 rises from 2 to 3 with just the later message,
		// taking the table from 7 to 8 rows.
		m_stand_ins.m_data.account(YY).m_subscribed = new HashSet<Integer>(Arrays.asList(3));
		sync(p);
		assertEquals(-1, unread(2, YY));
		assertEquals(0, unread(3, YY));
		assertEquals(3, unread(1, YY));
		assertEquals(8, messages.getCount());

		// with no master the public news are kept under user 0
		sync(null);
		assertEquals(2, messages.query(4, 0L).size());
		assertEquals(2, unread(1, 0L));
	}

	@Test
	public void personalCenterShowsMasterAndUnreadDotAndOpensItsScreens() throws Exception {
		PersonDAO.PersonInfo p = bindAccount("yyplayer", 1);
		// Fetching the base info first gives the personal center a name and a head image to show.
		JBossInterface.getUserBaseInfo(m_app, p);
		drain();

		ActivityController<TabsMainActivity> controller = Robolectric.buildActivity(TabsMainActivity.class).setup();
		TabsMainActivity tabs = controller.get();
		tabs.findViewById(R.id.account_radio_button).performClick();
		// The personal center view is only there after the tab click, so the test waits until its
		// name field exists.
		waitFor(() -> tabs.findViewById(R.id.editText1) != null);
		assertEquals("yyplayer", ((TextView) tabs.findViewById(R.id.editText1)).getText().toString());
		// the head image comes from the url GetUserLoginInfo stored
		NetworkImageView head = (NetworkImageView) tabs.findViewById(R.id.head_img);
		// Each poll idles the main looper for 100 ms so the image loader's delivery can reach the
		// view.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return head.getDrawable() != null;
		});
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.news_unread_dot).getVisibility());

		int[] buttons = {R.id.news_btn, R.id.exchange_button, R.id.task_button, R.id.security_center_btn, R.id.head_img};
		Class<?>[] opened = {NewsManageActivity.class, WebViewActivity.class, QRCodePreActivity.class,
				AccountManageActivity.class, AccountManageActivity.class};
		// Earlier starts are cleared so each nextStartedActivity below returns the intent of the
		// button just clicked.
		shadowOf(m_app).clearNextStartedActivities();
		for (int i = 0; i < buttons.length; i++) {
			tabs.findViewById(buttons[i]).performClick();
			Intent next = nextStartedActivity();
			assertEquals(opened[i].getName(), startedClass(next));
			if (buttons[i] == R.id.exchange_button)
				assertEquals(GlobalConfig.web_exchange_address, next.getStringExtra("url"));
		}

		// read messages hide the dot when the page comes back
		new SubscribeDAO(m_app).clearUnreadCount(YY, 1);
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, tabs.findViewById(R.id.news_unread_dot).getVisibility());

		// without an account the news button asks for one
		new PersonDAO(m_app).delete(YY);
		tabs.findViewById(R.id.news_btn).performClick();
		assertEquals(tabs.getString(R.string.please_bind_your_account_first), ShadowToast.getTextOfLatestToast());
		assertEquals(AddAccountActivity.class.getName(), startedClass(nextStartedActivity()));
	}

	@Test
	public void messageCenterZeroesCountPagesEditsDeletesAndOpensTheLink() throws Exception {
		PersonDAO.PersonInfo p = bindAccount("yyplayer", 1);
		for (int i = 0; i < 5; i++)
			serverMessage(1, "notice" + i, 1700040000L + i);
		sync(p);

		NewsManageActivity manage = Robolectric.buildActivity(NewsManageActivity.class).setup().get();
		ListView groups = (ListView) manage.findViewById(R.id.news_mgr_list_view);
		// The five new notices plus the two type 1 messages every sync brings give the group's
		// count of 7.
		assertEquals(1, groups.getCount());
		View group = groups.getAdapter().getView(0, null, groups);
		assertEquals("System notices", ((TextView) group.findViewById(R.id.title)).getText().toString());
		assertEquals("7", ((TextView) group.findViewById(R.id.unread_count1)).getText().toString());
		// Opening the group zeroes its unread count and passes the type on as message_type.
		groups.performItemClick(group, 0, 0);
		assertEquals(0, unread(1, YY));
		Intent intent = nextStartedActivity();
		assertEquals(NewsDetailListActivity.class.getName(), startedClass(intent));
		assertEquals(1, intent.getIntExtra("message_type", -1));

		ActivityController<NewsDetailListActivity> detail_controller = Robolectric.buildActivity(NewsDetailListActivity.class, intent).setup();
		NewsDetailListActivity detail = detail_controller.get();
		ListView list = (ListView) detail.findViewById(R.id.list1);
		// The first page holds 5 of the 7; one load-more brings the other 2, after which the
		// footer is hidden.
		assertEquals(5, rows(list));
		loadMore(list);
		assertEquals(7, rows(list));
		assertEquals(View.GONE, footer(list).getVisibility());

		// edit then cancel leaves edit mode; edit, tick the first row and delete removes it
		View delete = detail.findViewById(R.id.delete_btn);
		actionButton(detail, R.string.edit).performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		actionButton(detail, R.string.cancel).performClick();
		assertEquals(View.GONE, delete.getVisibility());
		actionButton(detail, R.string.edit).performClick();
		// Adapter position 1 is the first message, because position 0 is the list header.
		View row = list.getAdapter().getView(1, null, list);
		String first = ((TextView) row.findViewById(R.id.title)).getText().toString();
		assertEquals(View.VISIBLE, row.findViewById(R.id.check_box1).getVisibility());
		row.findViewById(R.id.check_box1).performClick();
		delete.performClick();
		assertEquals(6, rows(list));
		// Deleting removes the row from MessagesDAO as well as from the list.
		assertEquals(6, new MessagesDAO(m_app).query(1, YY).size());
		assertNotEquals(first, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());

		View next = list.getAdapter().getView(1, null, list);
		list.performItemClick(next, 1, 0);
		Intent show = nextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), startedClass(show));
		// NewsDetailActivity finishes at once and forwards to WebViewActivity, with the message's
		// bodyLink as the url.
		assertTrue(Robolectric.buildActivity(NewsDetailActivity.class, show).setup().get().isFinishing());
		Intent web = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), startedClass(web));
		assertEquals(new JSONObject(show.getStringExtra("value")).getString("bodyLink"), web.getStringExtra("url"));
		// closed, the list no longer watches the messages
		detail_controller.pause().stop().destroy();
		// No observer is left on the provider's URI, so the destroyed list unregistered itself.
		assertTrue(shadowOf(detail.getContentResolver()).getContentObservers(DBContentProvider.CONTENT_URI).isEmpty());
	}

	@Test
	public void subscriptionsTabListsCategoryOneAndOpensNewestFirst() throws Exception {
		PersonDAO.PersonInfo p = bindAccount("yyplayer", 1);
		Intent tab = new Intent(m_app, MainActivity.class).putExtra("TabIndex", 2);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tab).setup();
		MainActivity main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// With no subscription messages stored yet, the tip is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tip).getVisibility());

		for (int i = 0; i < 5; i++)
			serverMessage(2, "event" + i, 1700050000L + i);
		sync(p);
		// Cycling the lifecycle makes the tab read the synced data again.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.tip).getVisibility());
		ListView subs = (ListView) main.findViewById(R.id.news_list_view);
		assertEquals(1, subs.getCount());
		View row = subs.getAdapter().getView(0, null, subs);
		assertEquals("Events", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("event4", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// 6 is the one type 2 message every sync brings plus the five events. The row shows the
		// newest of them, event4.
		assertEquals("6", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.time).getVisibility());
		subs.performItemClick(row, 0, 0);
		assertEquals(0, unread(2, YY));
		Intent intent = nextStartedActivity();
		assertEquals(SubscribelListActivity.class.getName(), startedClass(intent));

		SubscribelListActivity list_activity = Robolectric.buildActivity(SubscribelListActivity.class, intent).setup().get();
		ListView list = (ListView) list_activity.findViewById(R.id.list1);
		// Posts come newest first in pages of 5, and the sixth arrives with load-more.
		assertEquals(5, rows(list));
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("event4", ((TextView) first.findViewById(R.id.first_title)).getText().toString());
		loadMore(list);
		assertEquals(6, rows(list));
		assertEquals(View.GONE, footer(list).getVisibility());

		actionButton(list_activity, R.string.edit).performClick();
		assertEquals(View.VISIBLE, list_activity.findViewById(R.id.button1).getVisibility());
		actionButton(list_activity, R.string.cancel).performClick();
		assertEquals(View.GONE, list_activity.findViewById(R.id.button1).getVisibility());

		// Tapping the first post's block opens its detail, with the whole message as JSON in the
		// value extra.
		first.findViewById(R.id.first_block).performClick();
		Intent show = nextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), startedClass(show));
		assertEquals("event4", new JSONObject(show.getStringExtra("value")).getString("title"));

		// edit, tick the two newest posts, delete: they leave the list and the messages table
		actionButton(list_activity, R.string.edit).performClick();
		for (int i = 1; i <= 2; i++) {
			View box = list.getAdapter().getView(i, null, list).findViewById(R.id.check_box1);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.performClick();
		}
		// Deleting also leaves edit mode, which hides the delete button again.
		list_activity.findViewById(R.id.button1).performClick();
		assertEquals(View.GONE, list_activity.findViewById(R.id.button1).getVisibility());
		assertEquals(4, rows(list));
		assertEquals(4, new MessagesDAO(m_app).query(2, YY).size());
		View top = list.getAdapter().getView(1, null, list);
		// With event4 and event3 gone, event2 is now the newest.
		assertEquals("event2", ((TextView) top.findViewById(R.id.first_title)).getText().toString());

		// a row showing a picture, recycled for a post without one, shows none
		new MessagesDAO(m_app).insert(new MessagesInfo(YY, 0, 2, new JSONArray().put(message("plain", 1700060000L).put("imageLink", "")).toString()));
		// The plain post has an empty imageLink and the latest subTime, so it sorts to position 1,
		// ahead of the events.
		list = (ListView) Robolectric.buildActivity(SubscribelListActivity.class, intent).setup().get().findViewById(R.id.list1);
		// Position 2 is an event whose image url is set. Passing its view as convertView for
		// position 1 checks that the old url is cleared rather than kept.
		View recycled = list.getAdapter().getView(2, null, list);
		NetworkImageView picture = (NetworkImageView) recycled.findViewById(R.id.first_image);
		assertNotNull(ReflectionHelpers.getField(picture, "mUrl"));
		list.getAdapter().getView(1, recycled, list);
		assertEquals("plain", ((TextView) recycled.findViewById(R.id.first_title)).getText().toString());
		assertNull(ReflectionHelpers.getField(picture, "mUrl"));
	}

	@Test
	public void pagesOfFiveSwitchLoadMoreOffAtTheEnd() throws Exception {
		bindAccount("yyplayer", 1);
		// Type 7 has category 0 and is listed in the message center; type 8 has category 1 and is
		// listed in the subscriptions.
		new MessageTypeDAO(m_app).insert(new MessageTypeDAO.MessageTypeInfo("t7", 7, 0, ""));
		new MessageTypeDAO(m_app).insert(new MessageTypeDAO.MessageTypeInfo("t8", 8, 1, ""));
		SubscribeDAO subs = new SubscribeDAO(m_app);
		subs.insert(new SubscribeDAO.SubscribeInfo(7, YY));
		subs.insert(new SubscribeDAO.SubscribeInfo(8, YY));
		// Ten stored rows fill exactly two pages of five.
		for (int i = 0; i < 10; i++)
			store(7, "m" + i);
		for (int i = 0; i < 4; i++)
			store(8, "s" + i);

		// exactly 10 in the message center: 5, then 10 with load-more off
		Intent news = new Intent(m_app, NewsDetailListActivity.class).putExtra("title", "t7").putExtra("message_type", 7);
		ListView list = (ListView) Robolectric.buildActivity(NewsDetailListActivity.class, news).setup().get().findViewById(R.id.list1);
		// Right after setup the first page of 5 shows with load-more on.
		assertEquals(View.VISIBLE, footer(list).getVisibility());
		loadMore(list);
		assertEquals(10, rows(list));
		assertEquals(View.GONE, footer(list).getVisibility());

		// subscriptions: 4 is one short page with load-more off; exactly 5 keeps it on until a load finds none
		Intent sub = new Intent(m_app, SubscribelListActivity.class).putExtra("title", "t8").putExtra("MsgType", 8);
		list = (ListView) Robolectric.buildActivity(SubscribelListActivity.class, sub).setup().get().findViewById(R.id.list1);
		assertEquals(4, rows(list));
		// A first page shorter than 5 turns load-more off at once.
		assertEquals(View.GONE, footer(list).getVisibility());
		store(8, "s4");
		list = (ListView) Robolectric.buildActivity(SubscribelListActivity.class, sub).setup().get().findViewById(R.id.list1);
		assertEquals(5, rows(list));
		// A full page of exactly 5 cannot tell whether more exist, so load-more stays on. The next
		// load finds none and turns it off, with the count unchanged.
		assertEquals(View.VISIBLE, footer(list).getVisibility());
		loadMore(list);
		assertEquals(5, rows(list));
		assertEquals(View.GONE, footer(list).getVisibility());
	}

	@Test
	public void unreadCountsRiseByTypeAndUserAndSumByCategory() throws Exception {
		bindAccount("yyplayer", 1);
		MessageTypeDAO types = new MessageTypeDAO(m_app);
		types.insert(new MessageTypeDAO.MessageTypeInfo("a", 1, 0, ""));
		types.insert(new MessageTypeDAO.MessageTypeInfo("b", 2, 0, ""));
		types.insert(new MessageTypeDAO.MessageTypeInfo("c", 3, 1, ""));
		SubscribeDAO subs = new SubscribeDAO(m_app);
		for (int type = 1; type <= 3; type++)
			subs.insert(new SubscribeDAO.SubscribeInfo(type, YY));
		subs.insert(new SubscribeDAO.SubscribeInfo(1, 7L));
		MessagesDAO messages = new MessagesDAO(m_app);
		// YY gets two type 1 messages and one each of types 2 and 3; user 7 gets one of type 1.
		int[] arriving = {1, 1, 2, 3};
		for (int type : arriving)
			messages.insert(new MessagesInfo(YY, 0, type, "[]"));
		messages.insert(new MessagesInfo(7L, 0, 1, "[]"));

		assertEquals(2, unread(1, YY));
		assertEquals(1, unread(1, 7L));
		// Category 0 sums YY's types 1 and 2 to 3. Adding user 7's type 1 count would give 4, so
		// that count is excluded.
		assertEquals(3, subs.queryUnreadCountByCate(0));
		assertEquals(1, subs.queryUnreadCountByCate(YY, 1));
		// Clearing type 1 for YY leaves type 2's 1 in category 0 and user 7's count untouched.
		subs.clearMasterUnreadCount(1);
		assertEquals(1, subs.queryUnreadCountByCate(YY, 0));
		assertEquals(1, unread(1, 7L));
		// a type the user has no subscription of: nothing unread, nothing to clear
		assertEquals(0, subs.queryUnreadCount(YY, 9));
		subs.clearMasterUnreadCount(9);
	}

	@Test
	public void imagesAreCachedWholeUnderTheirOwnName() throws Exception {
		File cache = m_app.getCacheDir();
		// a link whose path has no extension
		String head = m_stand_ins.m_platform.getWebBase() + "img/head";
		// The link has no extension, yet the file is written directly inside the cache dir and
		// checkFileExist finds it again.
		Uri image = HttpHelper.downloadUrl2Image(head, cache);
		assertEquals(cache, new File(image.getPath()).getParentFile());
		assertEquals(image, HttpHelper.checkFileExist(head, cache));

		// an answer cut off after its first piece leaves nothing in the cache
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		String cut = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/img/cut.png";
		try {
			HttpHelper.downloadUrl2Image(cut, cache);
			// Reaching this line would mean the truncated body was accepted as a whole image.
			fail("a cut-off image was taken whole");
		} catch (IOException e) {
		} finally {
			server.close();
		}
		// After the failed download no partial file is left under the link's name.
		assertNull(HttpHelper.checkFileExist(cut, cache));
	}

	@Test
	public void parserGivesNullForAnyBadElement() {
		String good = "{\"title\":\"t\",\"summary\":\"s\",\"imageLink\":\"i\",\"bodyLink\":\"b\",\"subTime\":5}";
		// A message without fromPlace parses with an empty from-place, and subTime 5 becomes the
		// long 5.
		assertEquals("", MessagesParser.parseMessagesValue("[" + good + "]").get(0).m_from_place);
		assertEquals(5L, MessagesParser.parseMessagesValue("[" + good + "]").get(0).m_time);
		assertEquals(0, MessagesParser.parseMessagesValue("[]").size());
		// One incomplete element, a non-numeric subTime or empty input makes the whole result null
		// rather than a shorter list. An empty array still gives an empty list.
		assertNull(MessagesParser.parseMessagesValue("[" + good + ",{\"title\":\"t\"}]"));
		assertNull(MessagesParser.parseMessagesValue("[" + good.replace("5}", "\"soon\"}") + "]"));
		assertNull(MessagesParser.parseMessagesValue(""));
	}
}
