package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.mobileapp.activity.FeedBackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

public class UsageStatisticsTest extends AppTestCase {
	private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");

	/**
	 * FeedBackActivity counts a click; the first of a new day uploads the stored day with the device
	 * info and starts the count again; the same day only counts. A server error code sends a crash log.
	 */
	@Test
	public void clicksCountedPerDayAndErrorsLogged() throws Exception {
		bindAccount("yyplayer", 1);
		shadowOf((TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		m_stand_ins.m_data.account("yyplayer", 1).m_sts.clear();	// the app's ticket has expired
		PreferenceUtility.saveData(m_app, "UserTrackDate", 86400L);
		PreferenceUtility.saveData(m_app, "UserTrackData", "{\"Device\":\"ANDROID\",\"DayTime\":86400,\"FeedBack\":3,\"Login\":1}");

		Robolectric.buildActivity(FeedBackActivity.class).setup();
		waitFor(() -> m_stand_ins.m_data.m_statistics.size() == 1);
		JSONObject sent = new JSONObject(m_stand_ins.m_data.m_statistics.get(0));
		assertEquals(86400, sent.getLong("DayTime"));
		assertEquals(3, sent.getInt("FeedBack"));
		assertEquals(1, sent.getInt("Login"));
		assertEquals("1.0", sent.getJSONObject("DeviceInfo").getString("ClientVersion"));
		assertTrue(sent.getString("DeviceToken").matches("[0-9a-f]{32}"));
		// without the phone's id the other identifiers still make the token, not the digest of nothing
		assertNotEquals("d41d8cd98f00b204e9800998ecf8427e", sent.getString("DeviceToken"));
		// the day begins at midnight in Shanghai
		long today = PreferenceUtility.getLongData(m_app, "UserTrackDate");
		assertEquals(LocalDate.now(SHANGHAI).atStartOfDay(SHANGHAI).toEpochSecond(), today);

		// the same day: counted, nothing sent
		Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		JSONObject counted = new JSONObject(PreferenceUtility.getStringData(m_app, "UserTrackData"));
		assertEquals(today, counted.getLong("DayTime"));
		assertEquals(2, counted.getInt("FeedBack"));
		assertFalse(counted.has("Login"));

		((EditText) feedback.findViewById(R.id.feedback_content)).setText("hello");
		actionButton(feedback, R.string.send).performClick();
		waitFor(() -> m_stand_ins.m_data.m_error_logs.size() == 1);
		Map<String, String> log = m_stand_ins.m_data.m_error_logs.get(0);
		assertEquals("500000001", log.get("id"));
		assertEquals("1", log.get("platform"));
		assertEquals("{\"action\":\"FeedBack\",\"error_code\": 1102}", log.get("content"));
		assertEquals(1, m_stand_ins.m_data.m_statistics.size());
	}
}
