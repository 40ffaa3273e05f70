/*
 * Hosts the app's main screen: a ViewPager whose pages are mirrored as action-bar tabs, plus an
 * options menu that opens the other screens. onCreate reads the starting tab from the "TabIndex"
 * extra before setupActionBar builds the tabs, and registers a screen-on receiver that onDestroy
 * unregisters. Each onStart refreshes the unread-subscription marker on the third tab and may show
 * a once-a-day check-in dialog, both keyed to the master account from PersonDAO. Several menu
 * actions first call judgeIfShowAddAccountView, which sends the user to add an account when none
 * is bound.
 */
package com.zalvalor.mobileapp.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.SimpleToast;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.mobileapp.Adapter.AppSectionsPagerAdapter;
import com.zalvalor.mobileapp.Dialog.CheckInDialog;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.others.TabListener;
import com.zalvalor.mobileapp.receiver.ScreenReceiver;
import com.zalvalor.mobileapp.sqlite.MessageTypeDAO;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.sqlite.SubscribeDAO;

import java.util.Calendar;

public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Time in milliseconds of the last back press that showed the quit toast; starting at 0 makes
	 * the first press always show it.
	 */
	private long exitTime = 0;
	/**
	 * Request code matched in onActivityResult for a result carrying a scanned "Code" extra.
	 */
	private static final int SCANNIN_QRCODE_FLAG = 1;
	/**
	 * Tab selected at the end of setupActionBar; taken from the launching intent in onCreate, else
	 * 0.
	 */
	private int default_tab_index = 0;
	/**
	 * Kept so a dialog shown by an earlier onStart can be dismissed before a new one replaces it.
	 */
	private CheckInDialog m_checkin_dialog = null;

	private SubscribeDAO m_sub_dao;
	private PersonDAO m_person_dao;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter = null;
	ViewPager mViewPager = null;
	/**
	 * Set in onCreateOptionsMenu so the menu key can open the overflow item; null until the menu
	 * is built.
	 */
	Menu m_main_menu;
	SubMenu m_sub_menu;
	private IntentFilter m_intent_filter;
	private BroadcastReceiver m_broad_receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "start onCreate~~~");
		setContentView(R.layout.activity_main);

		m_person_dao = new PersonDAO(this);
		m_sub_dao = new SubscribeDAO(this);

		// Must run before setupActionBar, which selects default_tab_index as its last step.
		if (getIntent() != null) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				default_tab_index = extra.getInt("TabIndex", 0);
			}
		}

		setupActionBar();

		// Registered once per instance here and unregistered in onDestroy, so the two calls must
		// stay paired.
		m_intent_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		m_broad_receiver = new ScreenReceiver();
		registerReceiver(m_broad_receiver, m_intent_filter);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Runs after onCreate has built the tabs, which checkUnreadSubscribe indexes into.
		checkUnreadSubscribe();
		popupCheckInDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The warning is shown on every resume while no active network is available.
		if (!isOpenNetwork()) {
			SimpleToast.show(this, getResources().getString(R.string.network_is_unavailable));
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterReceiver(m_broad_receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		m_main_menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// Each handled item sets res to true, so only unlisted ids reach the superclass;
		// content_select and about consume the click without doing anything.
		switch (item.getItemId()) {
		case R.id.detect_qrcode:
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, QRCodePreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			res = true;
			break;

		case R.id.content_select:
			res = true;
			break;
		case R.id.subscription_manager:
			UserTrackAnalysis.click(MainActivity.this, "Subscription");
			// When no account is bound the helper has already opened AddAccountActivity, so the
			// web page is skipped but the click still counts as handled.
			if (!judgeIfShowAddAccountView()) {
				Intent subs_intent = new Intent();
				subs_intent.setClass(MainActivity.this, WebViewActivity.class);
				subs_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle data = new Bundle();
				data.putString("url", GlobalConfig.web_subscribe_address);
				subs_intent.putExtras(data);
				startActivity(subs_intent);
			}
			res = true;
			break;

		case R.id.store_adr_mgr:
			UserTrackAnalysis.click(MainActivity.this, "AddressManager");
			if (!judgeIfShowAddAccountView()) {
				Intent store_intent = new Intent();
				store_intent.setClass(MainActivity.this, WebViewActivity.class);
				store_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle data = new Bundle();
				data.putString("url", GlobalConfig.web_manage_address);
				store_intent.putExtras(data);
				startActivity(store_intent);
			}
			res = true;
			break;

		case R.id.gesture_password:
			Intent gesture_intent = new Intent();
			gesture_intent.setClass(MainActivity.this, StartPwdUpdateInfoActivity.class);
			gesture_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(gesture_intent);
			res = true;
			break;
		case R.id.check_update:
			new JBossInterface.CheckVersion(this, true).execute();
			res = true;
			break;

		case R.id.account_manage:
			Intent i = new Intent();
			i.setClass(MainActivity.this, AccountManageActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			res = true;
			break;

		case R.id.change_pwd_button:
			if (!judgeIfShowAddAccountView()) {
				Intent change_intent = new Intent().setClass(MainActivity.this, ChangePwdActivity.class);
				startActivity(change_intent);
			}
			res = true;
			break;
		case R.id.about:
			res = true;
			break;

		case R.id.help:
			UserTrackAnalysis.click(MainActivity.this, "HelpCenter");

			Intent help_intent = new Intent();
			help_intent.setClass(MainActivity.this, WebViewActivity.class);
			help_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle data = new Bundle();
			data.putString("url", GlobalConfig.web_faq_address);
			help_intent.putExtras(data);
			startActivity(help_intent);

			res = true;
			break;

		case R.id.feedback:
			if (!judgeIfShowAddAccountView()) {
				Intent feedback_intent = new Intent().setClass(MainActivity.this, FeedBackActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(feedback_intent);
			}
			res = true;
			break;

		case R.id.test_item:
			Intent test_intent = new Intent().setClass(MainActivity.this, TestActivity.class);
			startActivity(test_intent);
			res = true;
			break;
		}

		return res ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true after showing a toast and opening AddAccountActivity when PersonDAO holds no
	 * persons; callers then skip their own screen. Returns false when at least one person exists.
	 */
	private boolean judgeIfShowAddAccountView() {
		boolean res = false;
		if (m_person_dao.getCount() == 0) {
			SimpleToast.show(MainActivity.this, getResources().getString(R.string.please_bind_your_account_first));
			Intent subs_intent = new Intent().setClass(MainActivity.this, AddAccountActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(subs_intent);
			res = true;
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SCANNIN_QRCODE_FLAG:
			// Results without data or without a "Code" extra are ignored.
			if (data != null && data.hasExtra("Code")) {
				String code = data.getStringExtra("Code");
				Toast toast = Toast.makeText(getApplicationContext(), code, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Two back presses within 2000 ms exit: a press at t shows the toast and stores t; a press
		// at t+1500 finishes, while one at t+2500 shows the toast again and restarts the window.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			res = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (m_main_menu != null) {
				m_main_menu.performIdentifierAction(R.id.menu_overflow, 0);
			}

			res = true;
		}

		return res ? true : super.onKeyDown(keyCode, event);
	}

	public void setupActionBar() {
		// The adapter is created only once, so a second call reuses the same pages.
		if (mAppSectionsPagerAdapter == null) {
			Log.d(TAG, "create AppSectionsPagerAdapter");
			mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);
		}

		final ActionBar actionBar = getActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// Keeps the selected tab in step when the user swipes between pages.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		TabListener tab = new TabListener(this);
		// One tab per adapter page, using the page's icon; the tab order therefore matches the
		// page order.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setIcon(mAppSectionsPagerAdapter.getIconId(i)).setTabListener(tab));
		}

		// default_tab_index must be a valid tab index for the adapter's page count.
		actionBar.setSelectedNavigationItem(default_tab_index);
	}

	/**
	 * Moves the pager to the given page so it follows a tab selection.
	 */
	public void onTabSelected(int position) {
		mViewPager.setCurrentItem(position);
	}

	/**
	 * Shows a tip icon on the tab at index 2 when the master account has unread subscription
	 * messages, else restores that page's normal icon; with no master the count stays 0.
	 */
	private void checkUnreadSubscribe() {
		ActionBar actionBar = getActionBar();
		int cnt = 0;

		PersonDAO.PersonInfo master = m_person_dao.getMaster();
		if (master != null) {
			cnt = m_sub_dao.queryUnreadCountByCate(master.m_user_id, MessageTypeDAO.MSG_TYPE_SUBSCRIBE);
		}

		if (cnt != 0) {
			// Assumes the adapter provides at least three pages.
			actionBar.getTabAt(2).setIcon(R.drawable.tab_subscribe_tip_icon);
		} else {
			actionBar.getTabAt(2).setIcon(mAppSectionsPagerAdapter.getIconId(2));
		}
	}

	private void popupCheckInDialog() {
		if (judgeIfPopCheckInDialog()) {
			if (m_checkin_dialog != null) {
				m_checkin_dialog.dismiss();
			}
			m_checkin_dialog = new CheckInDialog();
			m_checkin_dialog.show(getSupportFragmentManager(), "CheckInDialog");
		}
	}

	/**
	 * Returns true at most once per day value for a given master account, and records that day
	 * before the dialog is shown; with no master it returns false.
	 */
	private boolean judgeIfPopCheckInDialog() {
		boolean res = false;

		PersonDAO.PersonInfo master = m_person_dao.getMaster();
		if (master != null) {
			// The preference key includes the user id, so each account keeps its own last check-in
			// day.
			String key = String.valueOf(master.m_user_id) + "checkin_date";
			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			int save_date = settings.getInt(key, -1);
			Calendar c = Calendar.getInstance();
			int now_date = c.get(Calendar.DAY_OF_MONTH);

			// Only the day of month is compared: stored 5 and today 5 gives false; today 6 writes
			// 6 and gives true. A missing entry reads -1, so the first check always returns true.
			if (save_date != now_date) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(key, now_date);
				editor.commit();
				res = true;
			}
		}

		return res;
	}

	/**
	 * Returns false when there is no active network, otherwise whether that network reports itself
	 * available.
	 */
	private boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}

		return false;
	}
}
