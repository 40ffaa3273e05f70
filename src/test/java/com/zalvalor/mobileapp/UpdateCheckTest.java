/*
 * Tests the app's version check against the answer held in m_stand_ins.m_data.m_version_info. One
 * test follows a "newer version" answer from the dialog through the download request and the
 * completed-download broadcast to the installer intent. The other records, for each kind of
 * answer, the dialog messages shown first by the start-up check and then by the more tab's update
 * button. setVersions rewrites that answer, so it must run before the activity whose check should
 * see it is built.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.RadioGroup;

import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.mobileapp.activity.TabsMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateCheckTest extends AppTestCase {

	/**
	 * DownloadManager.Request as the platform treats an app of this target SDK (legacy storage): any folder
	 * will do. Robolectric applies the Android 10 rule (standard folders only) to every app.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * Keeps the platform's public-directory lookup but skips the standard-folder check,
		 * passing the resolved folder and the file name to setDestinationFromBase.
		 */
		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dir, String name) {
			setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dir), name);
			return null;
		}
	}

	@Before
	public void skipBetaTip() {
		PreferenceUtility.saveData(m_app, "ShowBetaTip", 1L);
	}

	/**
	 * With latest 2 and minimum 1, the start-up check offers an optional update. Clicking the
	 * negative button queues one download, and its completion broadcast leads to an ACTION_VIEW
	 * intent for the downloaded apk.
	 */
	@Test
	@Config(shadows = LegacyStorageRequest.class)
	public void updateDownloadedAndInstalled() throws Exception {
		// The app reports version 1: with the default answer the start-up check shows nothing, so
		// 2 over 1 makes it below latest but not below minimum.
		setVersions(2, 1);
		Robolectric.buildActivity(TabsMainActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m_app.getString(R.string.current_version_is_not_least), shadowOf(dialog).getMessage().toString());
		// In this dialog the negative button is the one that starts the download.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		DownloadManager dm = (DownloadManager) m_app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is queued asynchronously, so the test waits until the DownloadManager holds
		// exactly one.
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		// This id is the one the completion broadcast must carry for the app to pick its own
		// download.
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		assertEquals(m_stand_ins.m_platform.getWebBase() + "download/mobileapp.apk",
				shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

		m_app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Intent installer = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file:///sdcard/7fgameApp/apk/mobileapp.apk", installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	/**
	 * Each answer of the version check gives the dialogs the code picks: first those of TabsMainActivity's
	 * check (more=false), then, after the waiting dialog, those of the more tab's update button (more=true).
	 */
	@Test
	public void dialogsPerAnswerAndCaller() throws Exception {
		String least = m_app.getString(R.string.current_version_is_least);
		String need = m_app.getString(R.string.current_version_is_not_least);
		String force = m_app.getString(R.string.current_version_is_below_min);
		String bad = m_app.getString(R.string.something_wrong_with_version_info);
		String waiting = m_app.getString(R.string.getting_version_info);
		assertEquals(List.of(waiting, least), checkDialogs());		// 1 = latest = minimum
		setVersions(2, 1);
		// At 1 = 1 the start-up check stays silent, so only the button's waiting dialog and answer
		// appear. An optional update (2, 1) or a forced one (2, 2) shows the same message from
		// both callers.
		assertEquals(List.of(need, waiting, need), checkDialogs());
		setVersions(2, 2);
		assertEquals(List.of(force, waiting, force), checkDialogs());
		setVersions(1, 1);
		m_stand_ins.m_data.m_version_code = 5;		// error code: versions still compared
		// Start-up stays silent here, and the button shows "least" before the error message, so
		// the error code does not stop the version comparison.
		assertEquals(List.of(waiting, least, bad), checkDialogs());
		m_stand_ins.m_data.m_version_info = null;	// 404
		assertEquals(List.of(waiting, m_app.getString(R.string.network_is_unavailable)), checkDialogs());
		String url = GlobalConfig.jboss_check_version;
		GlobalConfig.jboss_check_version = m_stand_ins.m_platform.getWebBase() + "version.html";	// not JSON
		try {
			assertEquals(List.of(bad, waiting, bad), checkDialogs());
		} finally {
			GlobalConfig.jboss_check_version = url;
		}
		// no download was started, so no receiver is left waiting for one
		for (ShadowApplication.Wrapper receiver : shadowOf(m_app).getRegisteredReceivers())
			assertFalse(receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/** Messages of the dialogs shown as TabsMainActivity starts and its update button is tapped. */
	private List<String> checkDialogs() throws Exception {
		// Shown dialogs accumulate over the whole test, so only those after this index belong to
		// this call.
		int before = ShadowDialog.getShownDialogs().size();
		TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
		((RadioGroup) tabs.findViewById(R.id.tab_buttons_group)).check(R.id.more_radio_button);
		waitFor(() -> tabs.findViewById(R.id.more_update_button) != null);
		tabs.findViewById(R.id.more_update_button).performClick();
		String waiting = m_app.getString(R.string.getting_version_info);
		List<String> messages = new ArrayList<String>();
		// AsyncTasks run one after another, so the first check is over once the second one ends
		waitFor(() -> {
			// The list is rebuilt on each poll, so it is cleared first.
			messages.clear();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (Dialog d : shown.subList(before, shown.size()))
				messages.add(shadowOf((AlertDialog) d).getMessage().toString());
			// Done once the waiting dialog has been followed by another. For example, [need,
			// waiting] keeps waiting, while [need, waiting, need] ends the wait.
			return messages.contains(waiting) && !messages.get(messages.size() - 1).equals(waiting);
		});
		return messages;
	}

	/**
	 * Builds a new JSONObject from the current answer, keeping its other fields and overwriting
	 * only the two versions. m_version_info must not be null at this point.
	 */
	private void setVersions(int latest, int minimum) throws Exception {
		m_stand_ins.m_data.m_version_info = new JSONObject(m_stand_ins.m_data.m_version_info.toString())
				.put("LATEST_VERSION", latest).put("MINIMUM_VERSION", minimum);
	}
}
