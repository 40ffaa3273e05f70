/*
 * Tests the app's web pages and the Java objects they call, the tabs, menu, check-in dialog and
 * back key of MainActivity, and the message list of TestActivity. Helpers build activities, seed
 * the message tables and take the next started activity, and idle runs posted main-thread work
 * before checks. Accounts are bound through bindAccount, and the server's answers are read from or
 * changed in m_stand_ins.m_data.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.LocalStorageJavaScriptInterface;
import com.zalvalor.mobileapp.Data.MessagesInfo;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.ChangePwdActivity;
import com.zalvalor.mobileapp.activity.FeedBackActivity;
import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.activity.QRCodePreActivity;
import com.zalvalor.mobileapp.activity.StartPwdUpdateInfoActivity;
import com.zalvalor.mobileapp.activity.TestActivity;
import com.zalvalor.mobileapp.activity.WebViewActivity;
import com.zalvalor.mobileapp.others.WebViewJSObject;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.MessagesDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;

/** Web pages and their bridges, MainActivity, TestActivity. */
public class WebPagesTest extends AppTestCase {

	/**
	 * Runs main-looper tasks due within the next second, so posted work such as closing a dialog
	 * fragment is done before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Seeds one message in three steps: it stores the type as "T" plus its number with the given
	 * category, adds a subscription only when the user has none for that type, and then inserts
	 * the message.
	 */
	private void message(long user_id, int type, int category, String value) {
		new MessageTypeDAO(m_app).replace(new MessageTypeDAO.MessageTypeInfo("T" + type, type, category, ""));
		if (new SubscribeDAO(m_app).query(type, user_id) == null)
			new SubscribeDAO(m_app).insert(new SubscribeDAO.SubscribeInfo(type, user_id));
		new MessagesDAO(m_app).insert(new MessagesInfo(user_id, 0, type, value));
	}

	/**
	 * Pops the next started activity's intent and fails unless it targets the given class. The
	 * intent is returned so callers can check its extras.
	 */
	private Intent assertStarted(Class<?> activity) throws Exception {
		Intent intent = nextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Opens the FAQ address, which is on the app's own web base, so the AppObj and LocalStorage
	 * objects are attached to this page.
	 */
	private WebViewActivity webViewActivity() {
		Intent intent = new Intent(m_app, WebViewActivity.class).putExtra("url", GlobalConfig.web_faq_address);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	/**
	 * Null until the dialog is added, and again once its removal has run on the looper.
	 */
	private static DialogFragment checkInDialog(MainActivity main) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CheckInDialog");
	}

	/**
	 * Covers WebViewActivity's navigation controls, pages from other hosts, and the store tab's
	 * calls into its page.
	 */
	@Test
	public void webPagesLoadTheirAddressesAndNavigate() throws Exception {
		WebViewActivity activity = webViewActivity();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:18802/Web/store/faq.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:18802/Web/a.html");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:18802/Web/b.html");
		activity.findViewById(R.id.navigation_back).performClick();
		activity.findViewById(R.id.navigation_forward).performClick();
		activity.findViewById(R.id.navigation_refresh).performClick();
		shadowOf(activity).clickMenuItem(R.id.icon_refresh);
		// The refresh button and the refresh menu item each reload the page, which gives one back,
		// one forward and two reloads.
		assertEquals("1 1 2", shadowOf(web).getGoBackInvocations() + " " + shadowOf(web).getGoForwardInvocations()
				+ " " + shadowOf(web).getReloadInvocations());
		activity.findViewById(R.id.navigation_cancel).performClick();
		assertTrue(activity.isFinishing());
		// a page from elsewhere, as a link in the calendar or a message opens, loads without the bridges
		Intent link = new Intent(m_app, WebViewActivity.class).putExtra("url", "http://other.host/page.html");
		WebView other = (WebView) Robolectric.buildActivity(WebViewActivity.class, link).setup().get().findViewById(R.id.webview);
		assertEquals("http://other.host/page.html", shadowOf(other).getLastLoadedUrl());
		assertNull(shadowOf(other).getJavascriptInterface("AppObj"));
		assertNull(shadowOf(other).getJavascriptInterface("LocalStorage"));

		// the store page loads its address, and asks the page to refresh on every resume
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().visible();
		// The activity was started without resume, so the store's own address is the last URL
		// loaded before resume runs.
		idle();
		// Fragment 1 is the store page.
		WebView store = (WebView) main.get().getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.webview);
		assertEquals(GlobalConfig.web_store_address, shadowOf(store).getLastLoadedUrl());
		// Resuming replaces the last URL with the page's refresh call.
		main.resume();
		assertEquals("javascript:JSObj.RefreshData()", shadowOf(store).getLastLoadedUrl());
		// the loaded page is told who is signed in
		shadowOf(store).getWebViewClient().onPageFinished(store, GlobalConfig.web_store_address);
		// With no account bound, a finished page is told to log out.
		assertEquals("javascript:JSObj.AutoLogout()", shadowOf(store).getLastLoadedUrl());
		// After binding, the same callback passes the account's JSON, including the UTF-8 user
		// name, to AutoLogin.
		bindAccount("qfplayer", 2);
		shadowOf(store).getWebViewClient().onPageFinished(store, GlobalConfig.web_store_address);
		assertTrue(shadowOf(store).getLastLoadedUrl().matches("javascript:.*JSObj\\.AutoLogin\\('\\{.*\"UserNameUtf8\":\"qfplayer\".*"));
	}

	@Test
	public void appObjAndLocalStorageDoWhatTheySay() throws Exception {
		WebViewActivity activity = webViewActivity();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		WebViewJSObject app = (WebViewJSObject) shadowOf(web).getJavascriptInterface("AppObj");
		assertEquals("http://127.0.0.1:18802", app.GetIp());
		// With no account bound, the ST info is an empty string.
		assertEquals("", app.GetUserSTInfo());
		// Without an account, Subscribe starts no activity, since the next one started must be
		// AccountManageActivity from Login.
		app.Subscribe();
		app.Login();
		assertStarted(AccountManageActivity.class);
		// Login with a JSON argument opens AddAccountActivity instead of the account list.
		app.Login("{}");
		assertStarted(AddAccountActivity.class);
		app.GoToSubscribePage();
		assertEquals(2, assertStarted(MainActivity.class).getIntExtra("TabIndex", 0));
		app.CloseRewardView("done");
		// Neither the earlier Subscribe nor CloseRewardView stored any message types.
		assertEquals(0, new MessageTypeDAO(m_app).getCount());

		bindAccount("yyplayer", 1);
		// The fields are joined with spaces so one assertion checks all of them.
		JSONObject st_info = new JSONObject(app.GetUserSTInfo());
		assertEquals("1 500000001 yyplayer ST-yyplayer 12", st_info.getInt("platform") + " " + st_info.getLong("UserID")
				+ " " + st_info.getString("UserNameUtf8") + " " + st_info.getJSONObject("st").getString("STInfo")
				+ " " + st_info.getJSONObject("st").getInt("SrvID"));
		app.Subscribe();
		// With an account, Subscribe fetches the types asynchronously. It is done when the table
		// holds as many types as the server offers.
		waitFor(() -> new MessageTypeDAO(m_app).getCount() == m_stand_ins.m_data.m_message_types.size());

		LocalStorageJavaScriptInterface storage = (LocalStorageJavaScriptInterface) shadowOf(web).getJavascriptInterface("LocalStorage");
		storage.setItem("a", "1");
		storage.setItem("b", "2");
		storage.removeItem("a");
		// another page's storage holds the same items
		LocalStorageJavaScriptInterface other = new LocalStorageJavaScriptInterface(webViewActivity());
		// null + " 2" gives "null 2": the removed item reads null, while b, written through the
		// other page's object, is visible here.
		assertEquals(null + " 2", other.getItem("a") + " " + other.getItem("b"));
		other.clear();
		// clear through one object empties the items seen by the other as well.
		assertNull(storage.getItem("b"));

		app.GoBackHome();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Covers MainActivity's menu with and without an account, the tab and pager sync, the unread
	 * badge, the check-in dialog, the update check and the two-press back exit.
	 */
	@Test
	public void mainActivityTabsMenuCheckInBadgeAndBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(checkInDialog(main));
		// Each of these menu items needs an account. Without one, each opens AddAccountActivity
		// and shows the bind-first toast.
		int[] need_account = {R.id.subscription_manager, R.id.store_adr_mgr, R.id.change_pwd_button, R.id.feedback};
		for (int id : need_account) {
			shadowOf(main).clickMenuItem(id);
			assertStarted(AddAccountActivity.class);
		}
		assertEquals(m_app.getString(R.string.please_bind_your_account_first), ShadowToast.getTextOfLatestToast());

		long user = bindAccount("yyplayer", 1).m_user_id;
		// A type-2 message in category 1 leaves an unread count on tab 2, which selects its tip
		// icon.
		message(user, 2, 1, "[{\"title\":\"event\",\"summary\":\"\",\"subTime\":1700000000}]");
		Intent intent = new Intent(m_app, MainActivity.class).putExtra("TabIndex", 2);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		idle();
		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Three tabs, with both the action bar and the pager on tab 2 from the TabIndex extra.
		assertEquals("3 2 2", bar.getTabCount() + " " + bar.getSelectedNavigationIndex() + " " + pager.getCurrentItem());
		// Selecting a tab moves the pager, and moving the pager selects the tab.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals(R.drawable.tab_subscribe_tip_icon, shadowOf(bar.getTabAt(2).getIcon()).getCreatedFromResId());
		new SubscribeDAO(m_app).clearUnreadCount(user, 2);
		// With the unread count cleared, the restart brings the icon back to the plain one.
		controller.pause().stop().start().resume();
		assertEquals(R.drawable.tab_subscribe_icon, shadowOf(bar.getTabAt(2).getIcon()).getCreatedFromResId());

		// the check-in page pops up, and its close button closes it
		DialogFragment check_in = checkInDialog(main);
		WebView web = (WebView) check_in.getDialog().findViewById(R.id.webview);
		assertEquals(GlobalConfig.web_checkin_address, shadowOf(web).getLastLoadedUrl());
		// The close button removes the dialog once the looper idles.
		check_in.getDialog().findViewById(R.id.close_button).performClick();
		idle();
		assertNull(checkInDialog(main));

		// A Class entry expects that activity. A String entry expects WebViewActivity with that
		// address as its url extra.
		Object[][] menu = {{R.id.detect_qrcode, QRCodePreActivity.class}, {R.id.gesture_password, StartPwdUpdateInfoActivity.class},
				{R.id.account_manage, AccountManageActivity.class}, {R.id.change_pwd_button, ChangePwdActivity.class},
				{R.id.feedback, FeedBackActivity.class}, {R.id.test_item, TestActivity.class},
				{R.id.subscription_manager, GlobalConfig.web_subscribe_address}, {R.id.store_adr_mgr, GlobalConfig.web_manage_address},
				{R.id.help, GlobalConfig.web_faq_address}};
		for (Object[] item : menu) {
			shadowOf(main).clickMenuItem((Integer) item[0]);
			Intent started = assertStarted(item[1] instanceof Class ? (Class<?>) item[1] : WebViewActivity.class);
			if (item[1] instanceof String)
				assertEquals(item[1], started.getStringExtra("url"));
		}
		// the update check asks the server, which offers a newer version
		m_stand_ins.m_data.m_version_info.put("LATEST_VERSION", 2);
		shadowOf(main).clickMenuItem(R.id.check_update);
		String newer = m_app.getString(R.string.current_version_is_not_least);
		// The check runs asynchronously, so the test waits for the dialog with the newer-version
		// message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& newer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// back once asks, back again within 2 s quits
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(m_app.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The manager in place is kept so that finally can restore it.
		SecurityManager manager = System.getSecurityManager();
		// The replacement allows every permission except exit, so the process exit becomes an
		// exception the test can catch instead of stopping the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			// The second press within two seconds finishes the activity and then exits, so
			// returning normally means it did not quit.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("back twice did not quit");
		} catch (SecurityException e) {
			assertTrue(main.isFinishing());
		} finally {
			System.setSecurityManager(manager);
		}
	}

	/**
	 * The check-in decision is made again when the activity restarts, as the dialog only appears
	 * after restarting. Idling lets the dialog be added or removed first.
	 */
	private static void restart(ActivityController<MainActivity> controller) {
		controller.stop().start();
		idle();
	}

	/**
	 * The day of the check-in is stored per user, and closing the dialog through the page or by
	 * dismissing it both count for that day.
	 */
	@Test
	public void checkInDialogPopsOnceADayPerMaster() throws Exception {
		bindAccount("yyplayer", 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// the page closes it through AppObj
		WebView web = (WebView) checkInDialog(main).getDialog().findViewById(R.id.webview);
		((WebViewJSObject) shadowOf(web).getJavascriptInterface("AppObj")).CloseRewardView("done");
		idle();
		assertNull(checkInDialog(main));
		// The same master on the same day gets no dialog after a restart.
		restart(controller);
		assertNull(checkInDialog(main));
		// another master has its own day
		long qf = bindAccount("qfplayer", 2).m_user_id;
		restart(controller);
		// The newly bound master has no stored day, so the dialog shows.
		assertNotNull(checkInDialog(main));
		checkInDialog(main).dismiss();
		idle();
		// The dismissed dialog does not come back on the same day.
		restart(controller);
		assertNull(checkInDialog(main));
		// a day stored on another day
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Stores the day under the user id followed by "checkin_date". today % 28 + 1 lies in
		// 1..28 and never equals today: 5 gives 6, 28 gives 1, and 31 gives 4.
		main.getPreferences(0).edit().putInt(qf + "checkin_date", today % 28 + 1).commit();
		restart(controller);
		assertNotNull(checkInDialog(main));
	}

	@Test
	public void testActivityListsTheMastersTypeOneMessages() throws Exception {
		// The other master's message must stay out of the list.
		long qf = bindAccount("qfplayer", 2).m_user_id;
		message(qf, 1, 0, "qf-1");
		long yy = bindAccount("yyplayer", 1).m_user_id;
		message(yy, 1, 0, "yy-1");
		message(yy, 2, 1, "yy-2");
		message(yy, 1, 0, "yy-1b");
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The name shown is that of the account bound last.
		assertEquals("yyplayer", ((TextView) activity.findViewById(R.id.test_username)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.test_list);
		// Only yyplayer's two type-1 messages are listed; the type-2 message and qfplayer's are
		// left out.
		assertEquals(2, list.getAdapter().getCount());
		TextView content = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_test_content);
		// Item 1 is the message inserted later, so the list keeps insertion order.
		assertEquals("yy-1b", content.getText().toString());
	}
}
