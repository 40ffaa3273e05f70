package com.zalvalor.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalvalor.mobileapp.sqlite.PersonDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInData;
import standin.StandIns;

/** Base of the app's tests: the stand-ins run on their default ports for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StandIns m_stand_ins;
	protected Application m_app;

	@Before
	public void startStandIns() throws Exception {
		m_stand_ins = StandIns.startAll();
		m_app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStandIns() {
		m_stand_ins.stop();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		assertTrue("condition not met in 10 s", condition.getAsBoolean());
	}

	/** The next activity the app started, waiting for it up to 10 s. */
	protected Intent nextStartedActivity() throws InterruptedException {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(m_app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The shown action bar button with this text; the action bar's menu comes with a frame. */
	protected static View actionButton(Activity activity, int text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** Binds a stand-in account as the app's master, with a service ticket the stand-ins accept. */
	protected PersonDAO.PersonInfo bindAccount(String name, int platform) {
		StandInData.Account account = m_stand_ins.m_data.account(name, platform);
		account.m_sts.add("ST-" + name);
		PersonDAO.PersonInfo p = new PersonDAO.PersonInfo(account.m_id, account.m_name, 1);
		p.m_st = "ST-" + name;
		p.m_user_name_base64 = account.nameBase64();
		new PersonDAO(m_app).insert(p);
		return p;
	}
}
