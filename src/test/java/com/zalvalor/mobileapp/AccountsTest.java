/*
 * Robolectric tests that drive the account screens (adding, managing, changing the password,
 * feedback, the welcome check) against the records in m_stand_ins.m_data. They check the outcome
 * through PersonDAO, SubscribeDAO, toasts and started intents. Accounts are prepared with
 * bindAccount and a platform number, and results that come later are polled with waitFor. Small
 * helpers type into fields, click buttons and fetch the latest dialog, so each test reads as a
 * user's steps. The last tests call PersonDAO's master rules, the platform id ranges and the
 * utility classes directly.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.utils.AES;
import com.zalvalor.common.utils.JSONUtil;
import com.zalvalor.common.utils.MD5;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.common.utils.UrlUtility;
import com.zalvalor.mobileapp.activity.AccountManageActivity;
import com.zalvalor.mobileapp.activity.AddAccountActivity;
import com.zalvalor.mobileapp.activity.ChangePwdActivity;
import com.zalvalor.mobileapp.activity.FeedBackActivity;
import com.zalvalor.mobileapp.activity.TabsMainActivity;
import com.zalvalor.mobileapp.activity.WelcomeActivity;
import com.zalvalor.mobileapp.service.MsgNotifyService;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInData;

/**
 * m_app, m_stand_ins, waitFor, bindAccount and nextStartedActivity come from AppTestCase.
 */
public class AccountsTest extends AppTestCase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The string resource is resolved first, then the test polls until the latest toast shows
	 * exactly that text. An older toast with the same text also passes, which is why changePwd
	 * resets the toasts before each try.
	 */
	private void waitForToast(int res_id) throws InterruptedException {
		String text = m_app.getString(res_id);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// types the name and password, taps add, then the platform's button in ChoosePlatformDialog
	private void signIn(Activity a, String name, String password, int platform_button) throws InterruptedException {
		type(a, R.id.username_edit, name);
		type(a, R.id.password_edit, password);
		a.findViewById(R.id.add_account_button).performClick();
		// Waits until a dialog is showing before clicking inside it, since getLatestDialog is null
		// until one has been shown.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(platform_button).performClick();
	}

	@Test
	public void addAccountSignsInAsMaster() throws Exception {
		AddAccountActivity a = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		// With both fields empty, the click only shows the prompt toast, before any sign-in is
		// tried.
		a.findViewById(R.id.add_account_button).performClick();
		waitForToast(R.string.please_type_in_account_and_pwd);

		signIn(a, "qfplayer", "qf123456", R.id.platform_qf_button);
		Intent tabs = nextStartedActivity();
		assertEquals(TabsMainActivity.class.getName(), tabs.getComponent().getClassName());
		// TargetPage carries the id of the radio button whose page opens first, here the account
		// page.
		assertEquals(R.id.account_radio_button, tabs.getIntExtra("TargetPage", 0));
		assertEquals(MsgNotifyService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());

		StandInData.Account account = m_stand_ins.m_data.account("qfplayer", 2);
		PersonDAO dao = new PersonDAO(m_app);
		// Waiting on the image address, not just on the row, makes sure the login info has been
		// stored before the fields below are compared.
		waitFor(() -> dao.getMaster().m_image_url.startsWith("http"));
		PersonDAO.PersonInfo master = dao.getMaster();
		assertEquals(account.m_id, master.m_user_id);
		// The stored ticket need only be one of the tickets the account has been issued (m_sts).
		assertTrue(account.m_sts.contains(master.m_st));
		assertEquals(account.nameBase64(), master.m_user_name_base64);
		waitFor(() -> !new SubscribeDAO(m_app).query(account.m_id).isEmpty());
		assertTrue(a.isFinishing());
	}

	@Test
	public void addAccountRefusesWrongPasswordAndSavedAccount() throws Exception {
		// Because yyplayer is already saved, the second sign-in below hits the already-logged-in
		// case.
		bindAccount("yyplayer", 1);
		AddAccountActivity a = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		signIn(a, "ttplayer", "wrong1", R.id.platform_22_button);
		waitForToast(R.string.wrong_password);
		// The failed login must produce exactly one error log, and its content must mention Login.
		waitFor(() -> m_stand_ins.m_data.m_error_logs.size() == 1);
		assertTrue(m_stand_ins.m_data.m_error_logs.get(0).get("content").contains("Login"));

		signIn(a, "yyplayer", "yy123456", R.id.platform_11_button);
		waitForToast(R.string.SSO_CLT_ACCOUNT_LOGGED_IN);
		// The repeated sign-in leaves a single row and starts no activity.
		assertEquals(1, new PersonDAO(m_app).getCount());
		assertNull(shadowOf(m_app).getNextStartedActivity());
	}

	@Test
	public void accountManageSwitchesAndDeletes() throws Exception {
		bindAccount("yyplayer", 1);
		bindAccount("qfplayer", 2);
		bindAccount("ttplayer", 3);
		// signing in again to a bound account keeps its stored ticket valid
		signIn(Robolectric.buildActivity(AddAccountActivity.class).setup().get(), "yyplayer", "yy123456", R.id.platform_11_button);
		waitForToast(R.string.SSO_CLT_ACCOUNT_LOGGED_IN);
		AccountManageActivity a = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.account_manage_list);
		View add = a.findViewById(R.id.add_account);
		// With three accounts the add entry is GONE; after one is deleted it turns VISIBLE again.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, add.getVisibility());
		// Row 0 is yyplayer and row 2 is ttplayer, the last one bound, which holds the master
		// mark.
		assertEquals(View.INVISIBLE, masterMark(list, 0));
		assertEquals(View.VISIBLE, masterMark(list, 2));

		Dialog d = manage(list, 0);
		d.findViewById(R.id.menu_action_switch).performClick();
		PersonDAO dao = new PersonDAO(m_app);
		// 500000001 is yyplayer's id, so the switch made row 0 the master and moved the mark.
		assertEquals(500000001L, dao.getMaster().m_user_id);
		assertEquals(View.VISIBLE, masterMark(list, 0));
		assertEquals(View.INVISIBLE, masterMark(list, 2));
		assertEquals(MsgNotifyService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
		// GetUserLoginInfo with the stored ticket is answered: the head image's address is stored
		waitFor(() -> dao.getMaster().m_image_url.startsWith("http"));
		assertEquals("ST-yyplayer", dao.getMaster().m_st);

		d = manage(list, 0);
		// The switch action is hidden for a row that is already master.
		assertEquals(View.GONE, d.findViewById(R.id.menu_action_switch).getVisibility());
		d.findViewById(R.id.menu_action_delete).performClick();
		assertEquals(2, list.getAdapter().getCount());
		// Deleting the master promotes another account, here qfplayer (200000001).
		assertEquals(200000001L, dao.getMaster().m_user_id);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(AddAccountActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	private static int masterMark(ListView list, int position) {
		// Builds a fresh row view for the position and returns the visibility of its change_uin
		// view, which marks the master row.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.change_uin).getVisibility();
	}

	// taps the row and returns the AccountManageDialog it opens
	private static Dialog manage(ListView list, int position) throws InterruptedException {
		// Clicks through the list's item click listener, then waits until the dialog it opens is
		// showing.
		shadowOf(list).performItemClick(position);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void changePasswordSendsEncryptedAndSignsOut() throws Exception {
		bindAccount("yyplayer", 1);
		ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// The screen shows the master's name and platform label at the end of these two texts.
		assertTrue(((TextView) a.findViewById(R.id.account_text)).getText().toString().endsWith("yyplayer"));
		assertTrue(((TextView) a.findViewById(R.id.account_type_text)).getText().toString().endsWith(a.getString(R.string.platform_11)));
		changePwd(a, "yy123456", "new_pwd_99", "new_pwd_99");
		// After a successful change, the user is sent back to sign in with the name filled in, and
		// the master row is gone.
		Intent add = nextStartedActivity();
		assertEquals(AddAccountActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("yyplayer", add.getStringExtra("user_name"));
		// the stand-in decrypted both passwords with the app's key
		assertEquals("new_pwd_99", m_stand_ins.m_data.account("yyplayer", 1).m_password);
		assertNull(new PersonDAO(m_app).getMaster());
		// The finish is polled because it may come after the checks above.
		waitFor(a::isFinishing);
	}

	@Test
	public void changePasswordRules() throws Exception {
		bindAccount("qfplayer", 2);
		ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// abc123 and abc124 are both a valid length and differ only in the repeat, so the mismatch
		// message is the one shown.
		changePwd(a, "qf123456", "abc123", "abc124");
		assertEquals(a.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());
		// ab12 has 4 characters and abcdefgh12345678 has 16, one on each side of the allowed
		// range.
		for (String short_or_long : new String[] {"ab12", "abcdefgh12345678"}) {
			changePwd(a, "qf123456", short_or_long, short_or_long);
			assertEquals(a.getString(R.string.password_length_not_satisfy), ShadowToast.getTextOfLatestToast());
		}
		// Seven characters pass the length rule, so these two reach the letters-only and
		// digits-only rules.
		changePwd(a, "qf123456", "abcdefg", "abcdefg");
		assertEquals(a.getString(R.string.password_cant_be_all_letters), ShadowToast.getTextOfLatestToast());
		changePwd(a, "qf123456", "1234567", "1234567");
		assertEquals(a.getString(R.string.password_cant_be_all_numbers), ShadowToast.getTextOfLatestToast());
		// 6 and 15 characters pass the rules; a wrong old password is refused by the server (1705)
		changePwd(a, "wrong1", "abcde1", "abcde1");
		waitForToast(R.string.wrong_old_password);
		changePwd(a, "wrong1", "abcdefghijklm12", "abcdefghijklm12");
		waitForToast(R.string.wrong_old_password);
		// The refused changes leave the stored password and the master in place, so nobody is
		// signed out.
		assertEquals("qf123456", m_stand_ins.m_data.account("qfplayer", 2).m_password);
		assertNotNull(new PersonDAO(m_app).getMaster());
	}

	private static void changePwd(Activity a, String old_pwd, String new_pwd, String repeat) {
		ShadowToast.reset();
		type(a, R.id.old_pwd_edit, old_pwd);
		type(a, R.id.new_pwd_edit, new_pwd);
		type(a, R.id.new_pwd_repeat_edit, repeat);
		a.findViewById(R.id.change_pwd_btn).performClick();
	}

	@Test
	public void feedbackReachesServerAndCloses() throws Exception {
		PersonDAO.PersonInfo p = bindAccount("ttplayer", 3);
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// the send button is the action view that onCreateOptionsMenu puts in the action bar
		View send = actionButton(a, R.string.send);
		send.performClick();
		// Because the empty attempt sends nothing, the first recorded feedback at index 0 is the
		// one typed next.
		assertEquals(a.getString(R.string.content_should_not_be_empty), ShadowToast.getTextOfLatestToast());

		// The '&' and the space check that the content travels as a single value and arrives
		// unchanged.
		type(a, R.id.feedback_content, "Great app & more");
		send.performClick();
		waitForToast(R.string.feedback_success);
		Map<String, String> sent = m_stand_ins.m_data.m_feedbacks.get(0);
		assertEquals(String.valueOf(p.m_user_id), sent.get("id"));
		// ttplayer was bound with platform 3, which is sent as text.
		assertEquals("3", sent.get("platform"));
		assertEquals(p.m_st, sent.get("ST"));
		assertEquals("Great app & more", sent.get("content"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void platformRangesOfJudgePlatformAndQueryUserByPlatformAgree() {
		PersonDAO dao = new PersonDAO(m_app);
		// Pairs sit at both edges of each range: 0 and 299999999 are platform 2, 300000000 and
		// 1299999999 platform 1, 1300000000 and 4000000000 platform 3. The last id is above the
		// int maximum, so it must be a long.
		long[] ids = {0L, 299999999L, 300000000L, 1299999999L, 1300000000L, 4000000000L};
		int[] platforms = {2, 2, 1, 1, 3, 3};
		for (long id : ids)
			dao.insert(new PersonDAO.PersonInfo(id, "p" + id));
		for (int i = 0; i < ids.length; i++) {
			assertEquals("id " + ids[i], platforms[i], JBossInterface.judgePlatform(ids[i]));
			Cursor c = dao.queryUserByPlatform(platforms[i]);
			// Each platform's range holds two of the six ids, so each cursor has exactly two rows,
			// and one of them must be this id.
			assertEquals(2, c.getCount());
			boolean listed = false;
			while (c.moveToNext())
				listed |= c.getLong(c.getColumnIndex("user_id")) == ids[i];
			c.close();
			assertTrue("id " + ids[i], listed);
		}
	}

	@Test
	public void personDaoKeepsOneMaster() {
		PersonDAO dao = new PersonDAO(m_app);
		dao.insert(new PersonDAO.PersonInfo(1, "a"));
		dao.insert(new PersonDAO.PersonInfo(2, "b"));
		// The latest insert becomes master, and the earlier row's flag is cleared to 0.
		assertEquals(2L, dao.getMaster().m_user_id);
		assertEquals(0, dao.getUserInfo(1).m_master);
		// a second insert of a saved id fails and leaves the master as it was
		assertEquals(-1L, dao.insert(new PersonDAO.PersonInfo(1, "a")));
		assertEquals(2L, dao.getMaster().m_user_id);
		dao.insert(new PersonDAO.PersonInfo(3, "c"));
		dao.delete(1);
		// Deleting a row that is not master (1) leaves the latest insert (3) as master.
		assertEquals(3L, dao.getMaster().m_user_id);
		// deleting the master promotes the first remaining row
		dao.delete(3);
		assertEquals(2L, dao.getMaster().m_user_id);
		dao.delete(2);
		// With no rows left, getMaster returns null instead of throwing.
		assertNull(dao.getMaster());
		assertEquals(0, dao.getCount());
	}

	@Test
	public void expiredTicketAtStartRemovesAccount() throws Exception {
		PreferenceUtility.saveData(m_app, "Guided", 1L);
		bindAccount("qfplayer", 2);
		bindAccount("yyplayer", 1);
		// the saved ticket has expired (1102)
		m_stand_ins.m_data.account("yyplayer", 1).m_sts.clear();
		// yyplayer, bound last, is the master whose ticket is checked at start.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Intent add = nextStartedActivity();
		assertEquals(AddAccountActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("yyplayer", add.getStringExtra("user_name"));
		assertEquals(m_app.getString(R.string.st_expired), ShadowToast.getTextOfLatestToast());
		PersonDAO dao = new PersonDAO(m_app);
		assertNull(dao.getUserInfo(500000001L));
		// The remaining account becomes master, and the app still goes on to the main tabs after
		// the sign-in screen.
		assertEquals(200000001L, dao.getMaster().m_user_id);
		assertEquals(TabsMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpersDefaultsAndEncodings() throws Exception {
		// A missing key gives 0 for a long and the empty string for a string unless a default is
		// passed; after clearData the default is returned again.
		assertEquals(0L, PreferenceUtility.getLongData(m_app, "Guided"));
		assertEquals("", PreferenceUtility.getStringData(m_app, "WebAuthority"));
		assertEquals("d", PreferenceUtility.getStringData(m_app, "WebAuthority", "d"));
		PreferenceUtility.saveData(m_app, "WebAuthority", "http://w/");
		assertEquals("http://w/", PreferenceUtility.getStringData(m_app, "WebAuthority", "d"));
		PreferenceUtility.clearData(m_app, "WebAuthority");
		assertEquals("d", PreferenceUtility.getStringData(m_app, "WebAuthority", "d"));

		JSONObject o = new JSONObject("{\"b\":true,\"s\":\"x\",\"n\":7,\"bs\":\"true\",\"ns\":\"7\"}");
		assertTrue(JSONUtil.getBoolean(o, "b", false));
		assertEquals("x", JSONUtil.getString(o, "s", "d"));
		assertEquals(7L, JSONUtil.getLong(o, "n", -1));
		// JSONUtil does no type conversion: the string "true" is not a boolean, a number is not a
		// string and "7" is not a long, so each falls back to its default.
		assertFalse(JSONUtil.getBoolean(o, "bs", false));
		assertFalse(JSONUtil.getBoolean(o, "none", false));
		assertEquals("d", JSONUtil.getString(o, "n", "d"));
		assertEquals(-1L, JSONUtil.getLong(o, "ns", -1));
		assertEquals(-1L, JSONUtil.getLong(o, "none", -1));

		Map<String, List<String>> q = UrlUtility.splitQuery(new URL(
				"http://h/APPMobileStoreInterface/?command=AutoLogin&platform=2&t=a%26b+c&t=%E4%BD%A0&flag"));
		assertEquals(Arrays.asList("2"), q.get("platform"));
		assertEquals(Arrays.asList("a&b c", "\u4f60"), q.get("t"));
		assertTrue(q.containsKey("flag"));
		// A URL with no query yields an empty map, not null.
		assertTrue(UrlUtility.splitQuery(new URL("http://h/p")).isEmpty());

		// GetMD5Code returns 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.GetMD5Code(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.GetMD5Code("a"));
		// AES's hex text goes unescaped into a query; its round trip through the stand-in is in
		// changePasswordSendsEncryptedAndSignsOut
		assertTrue(new AES().encrypt("0123456789abcdef".getBytes()).matches("[0-9a-f]{64}"));
	}
}
