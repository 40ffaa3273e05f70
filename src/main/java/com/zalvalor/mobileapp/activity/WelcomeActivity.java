/*
 * Routes each launch. The first run opens the guide screen once. Later runs start the notification
 * service and refresh the web base address and the master account's info, then after two seconds
 * open either the lock screen or the main tabs. The lock screen must return Result 1 for the tabs
 * to open.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.global.JBossInterface;
import com.zalvalor.common.global.UserTrackAnalysis;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.mobileapp.R;
import com.zalvalor.mobileapp.service.MsgNotifyService;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

public class WelcomeActivity extends Activity {

	private static final int VERIFY_GESTURE_FLAG = 1;
	private PersonDAO m_person_dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PreferenceUtility.getLongData(this, "Guided") != 1L) {
			/* 标志位设置已经启动过，即第一次启动 */
			PreferenceUtility.saveData(this, "Guided", 1L);
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finish();
		} else {
			startService(new Intent(WelcomeActivity.this, MsgNotifyService.class));
			setContentView(R.layout.activity_welcome);

			m_person_dao = new PersonDAO(this);
			initApp();

			UserTrackAnalysis.click(this, "AppLaunch");

			// The wait runs on its own thread so the welcome layout stays shown meanwhile; a
			// stored lock_key in the "lock" preferences makes the lock screen come first.
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(2000);
						SharedPreferences sp = getSharedPreferences("lock",	MODE_PRIVATE);
						String pwd = sp.getString("lock_key", null);
						if (pwd != null) {
							Intent intent = new Intent();
							intent.setClass(WelcomeActivity.this, StartPwdLockActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, VERIFY_GESTURE_FLAG);
						} else {
							startApp();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	private void initApp() {
		getWebAuthority();
		getSubscribeInfo();
	}

	private void getWebAuthority() {
		// The address saved by an earlier run is applied at once, with the current value as the
		// default, before the task asks for a fresh one; WebViewActivity checks page URLs against
		// this value.
		GlobalConfig.WEB_AUTHORITY = PreferenceUtility.getStringData(this, "WebAuthority", GlobalConfig.WEB_AUTHORITY);
		JBossInterface.GetWebAuthority task = new JBossInterface.GetWebAuthority(this);
		task.execute();
	}

	private void getSubscribeInfo() {
		PersonDAO.PersonInfo info = m_person_dao.getMaster();
		JBossInterface.getUserBaseInfo(this, info);
	}

	public void startApp() {
		startActivity(new Intent().setClass(WelcomeActivity.this, TabsMainActivity.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case VERIFY_GESTURE_FLAG:
				if(data != null && data.hasExtra("Result")) {
					int result =  data.getIntExtra("Result", -1);
					// Any other result, or no data, leaves the user on the welcome screen.
					if (result == 1) {
						startApp();
					}
				}
				break;
			default:
				break;
		}
	}
}
