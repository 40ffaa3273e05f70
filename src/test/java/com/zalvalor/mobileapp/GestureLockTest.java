/*
 * Robolectric tests for the gesture lock: LockPatternView's pattern strings and touch tracking;
 * creating, checking, changing and deleting the saved pattern through the setup, modify and info
 * screens; hiding the drawn path; the lock screen that gates WelcomeActivity; the forgot-pattern
 * reset; and the screen-on broadcast. Each test drives the app's own activities. It draws on the
 * pad with synthetic touch events, reads tips and toasts, and reads the saved pattern from the
 * "lock" shared preferences under "lock_key". Each activity is built separately, so when one
 * screen returns to another, passResult hands the called activity's result to the caller by hand.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalvalor.common.ui.LockPatternView;
import com.zalvalor.common.ui.SwitchButton;
import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.activity.StartPwdLockActivity;
import com.zalvalor.mobileapp.activity.StartPwdLockSetupActivity;
import com.zalvalor.mobileapp.activity.StartPwdModifyActivity;
import com.zalvalor.mobileapp.activity.StartPwdUpdateInfoActivity;
import com.zalvalor.mobileapp.activity.TabsMainActivity;
import com.zalvalor.mobileapp.activity.WelcomeActivity;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The gesture lock, and the lock gate at start. */
public class GestureLockTest extends AppTestCase {
	/**
	 * The saved form of the pattern drawn as cells 0, 3, 6, 7. The create test shows that drawing
	 * those cells stores exactly this string, and the other tests draw the same cells to pass the
	 * check.
	 */
	private static final String LOCK = "0367";

	@Test
	public void patternStringRoundTripAndDrawnPatternDetected() throws Exception {
		// Cells are the digits row * 3 + column, so the first digit 8 is row 2, column 2, which
		// the element 0 assertion checks. All nine digits give nine cells and convert back to the
		// same string.
		List<LockPatternView.Cell> all = LockPatternView.stringToPattern("840371526");
		assertEquals(9, all.size());
		assertEquals("840371526", LockPatternView.patternToString(all));
		assertEquals(new LockPatternView.Cell(2, 2), all.get(0));

		// A bare activity hosts the pad so that it gets laid out and receives touches; touch waits
		// until the pad's width is above zero.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LockPatternView pad = new LockPatternView(activity);
		activity.setContentView(pad);
		final List<String> calls = new ArrayList<String>();
		pad.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() { calls.add("start"); }
			public void onPatternCleared() { calls.add("cleared"); }
			public void onPatternCellAdded(List<LockPatternView.Cell> p) { calls.add("+" + LockPatternView.patternToString(p)); }
			public void onPatternDetected(List<LockPatternView.Cell> p) { calls.add("=" + LockPatternView.patternToString(p)); }
		});
		// 0 -> 2 and 2 -> 8 skip over 1 and 5, which are added on the way; 4 is crossed twice
		draw(pad, 0, 2, 8, 4, 4);
		// Each added cell reports the whole pattern so far, and lifting reports it once more as
		// detected. The repeated move to 4 adds nothing because 4 is already in the pattern.
		assertEquals("[start, +0, +01, +012, +0125, +01258, +012584, =012584]", calls.toString());

		calls.clear();
		// Once input is disabled, the same kind of drag must not reach the listener at all.
		pad.disableInput();
		draw(pad, 0, 1, 2, 5);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void createRefusesShortAndMismatchedPassesThenSaves() throws Exception {
		StartPwdUpdateInfoActivity info = Robolectric.buildActivity(StartPwdUpdateInfoActivity.class).setup().get();
		// Without a saved lock, the info screen has no modify entry, only the create button.
		assertNull(info.findViewById(R.id.gesture_modify));
		info.findViewById(R.id.create_button).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(StartPwdLockSetupActivity.class.getName(), intent.getComponent().getClassName());

		StartPwdLockSetupActivity setup = Robolectric.buildActivity(StartPwdLockSetupActivity.class, intent).setup().get();
		LockPatternView pad = (LockPatternView) setup.findViewById(R.id.lock_pattern);
		TextView tip = (TextView) setup.findViewById(R.id.tip_text);
		// Three cells are refused with a toast and the tip stays at the first prompt, so four
		// cells is the shortest pattern accepted here.
		draw(pad, 0, 3, 6);
		assertEquals(text(R.string.lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.gesture_startpasswd_input_passwd), tip.getText().toString());

		// A valid first pass moves the screen to the confirm stage.
		draw(pad, 0, 3, 6, 7);
		assertEquals(text(R.string.gesture_startpasswd_input_passwd_stage2), tip.getText().toString());
		// the same cells in another order do not match; nothing is saved
		draw(pad, 7, 6, 3, 0);
		assertEquals(text(R.string.gesture_startpasswd_passwd_not_match), tip.getText().toString());
		// A mismatch saves nothing and keeps the setup screen open for another try.
		assertNull(lock().getString("lock_key", null));
		assertFalse(setup.isFinishing());

		// the first pass is kept, so drawing it again saves it
		draw(pad, 0, 3, 6, 7);
		assertEquals(text(R.string.gesture_startpasswd_passwd_match), tip.getText().toString());
		assertEquals(LOCK, lock().getString("lock_key", null));
		// The test polls for finishing rather than asserting it right away.
		waitFor(setup::isFinishing);
	}

	@Test
	public void modifyAndDeleteCheckTheOldPatternFirst() throws Exception {
		// With a lock set, the info screen offers modify and clear but no create button.
		setLock();
		StartPwdUpdateInfoActivity info = Robolectric.buildActivity(StartPwdUpdateInfoActivity.class).setup().get();
		assertNull(info.findViewById(R.id.create_button));

		// Modify first opens a check screen; a wrong pattern there keeps it open and shows the
		// wrong-pattern tip.
		info.findViewById(R.id.gesture_modify).performClick();
		Intent check = nextStartedActivity();
		StartPwdModifyActivity modify = Robolectric.buildActivity(StartPwdModifyActivity.class, check).setup().get();
		LockPatternView pad = (LockPatternView) modify.findViewById(R.id.lock_pattern);
		draw(pad, 0, 1, 2, 5);
		assertEquals(text(R.string.gesture_startpasswd_passwd_wrong),
				((TextView) modify.findViewById(R.id.tip_text)).getText().toString());
		assertFalse(modify.isFinishing());
		draw(pad, 0, 3, 6, 7);
		// The correct pattern finishes the check screen with Result 1. Once the info screen
		// receives that result it opens the setup screen, and the old pattern stays saved until a
		// new one is confirmed.
		passResult(info, check, modify);
		assertEquals(StartPwdLockSetupActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals(LOCK, lock().getString("lock_key", null));

		// Clear goes through the same check. After a passed check the lock is removed, a toast
		// confirms it, and no further screen is started.
		info.findViewById(R.id.gesture_clear).performClick();
		check = nextStartedActivity();
		modify = Robolectric.buildActivity(StartPwdModifyActivity.class, check).setup().get();
		draw((LockPatternView) modify.findViewById(R.id.lock_pattern), 0, 3, 6, 7);
		passResult(info, check, modify);
		assertNull(lock().getString("lock_key", null));
		assertEquals(text(R.string.gesture_startpasswd_havedel), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m_app).getNextStartedActivity());
	}

	@Test
	public void visibilitySwitchHidesThePathOnTheLockScreen() throws Exception {
		setLock();
		// With a lock and default settings, the lock screen draws the path.
		assertTrue(lockScreenShowsPath());

		StartPwdUpdateInfoActivity info = Robolectric.buildActivity(StartPwdUpdateInfoActivity.class).setup().get();
		SwitchButton visible = (SwitchButton) info.findViewById(R.id.check_start_pwd);
		// Visibility is on by default. One click turns it off and stores false under
		// "gesture_visible" in the same preferences file as the lock.
		assertTrue(visible.isChecked());
		visible.performClick();
		assertFalse(lock().getBoolean("gesture_visible", true));
		assertFalse(lockScreenShowsPath());
	}

	@Test
	public void laterStartWithLockGoesThroughTheLockScreen() throws Exception {
		// With "Guided" stored and a lock set, WelcomeActivity's next screen is the lock screen
		// rather than the tabs.
		PreferenceUtility.saveData(m_app, "Guided", 1L);
		setLock();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent gate = nextStartedActivity();
		assertEquals(StartPwdLockActivity.class.getName(), gate.getComponent().getClassName());

		StartPwdLockActivity lock = Robolectric.buildActivity(StartPwdLockActivity.class, gate).setup().get();
		// Back is sent as a down and up pair before drawing. The screen is still open after the
		// wrong pattern below, so neither the back key nor that pattern finished it.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		LockPatternView pad = (LockPatternView) lock.findViewById(R.id.lock_pattern);
		draw(pad, 6, 3, 0, 1);
		assertEquals(text(R.string.gesture_startpasswd_passwd_wrong),
				((TextView) lock.findViewById(R.id.tip_text)).getText().toString());
		assertFalse(lock.isFinishing());

		draw(pad, 0, 3, 6, 7);
		// The right pattern finishes the lock screen with Result 1; once WelcomeActivity receives
		// it, the app goes on to TabsMainActivity.
		passResult(welcome, gate, lock);
		assertEquals(TabsMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgottenGestureResetClearsLockAndAccounts() throws Exception {
		setLock();
		// Two bound accounts are checked after the reset to be gone, along with the lock.
		bindAccount("yyplayer", 1);
		bindAccount("qfplayer", 2);
		StartPwdLockActivity lock = Robolectric.buildActivity(StartPwdLockActivity.class).setup().get();
		lock.findViewById(R.id.forget_password).performClick();
		// The forget link opens a confirm dialog; its positive button runs the reset and finishes
		// the lock screen.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(lock::isFinishing);

		assertNull(lock().getString("lock_key", null));
		assertEquals(0, new PersonDAO(m_app).getCount());
		// The lock screen reports RESULT_OK with Result 1, the same extra that a passed pattern
		// gives.
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertEquals(1, shadowOf(lock).getResultIntent().getIntExtra("Result", -1));
	}

	@Test
	public void screenOnOpensTheLockScreenOnlyWithALock() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity may start other screens while it sets up. They are drained here so the
		// later assertions see only what the broadcast starts.
		while (shadowOf(m_app).getNextStartedActivity() != null)
			;
		m_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// An always-true condition makes waitFor idle the main looper once, which delivers the
		// broadcast; with no lock, nothing is started.
		waitFor(() -> true);
		assertNull(shadowOf(m_app).getNextStartedActivity());

		// Once a lock is saved, the same broadcast opens the lock screen.
		setLock();
		m_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(StartPwdLockActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	/** Touches the lock screen's pad down on the first cell and moves to the others, not lifting. */
	private boolean lockScreenShowsPath() throws Exception {
		StartPwdLockActivity lock = Robolectric.buildActivity(StartPwdLockActivity.class).setup().get();
		LockPatternView pad = (LockPatternView) lock.findViewById(R.id.lock_pattern);
		// Lift is false, so the path from 0 to 3 is still in progress when the pad is drawn to an
		// offscreen bitmap of its own size.
		touch(pad, false, 0, 3);
		Canvas canvas = new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888));
		pad.draw(canvas);
		// the nine rings are always drawn; a shown path adds a dot on each touched cell
		return shadowOf(canvas).getCirclePaintHistoryCount() > 9;
	}

	/**
	 * Checks that the called screen finished with Result 1, then delivers its result code and
	 * intent to the caller as the answer to request, which runs the caller's result handling.
	 */
	private void passResult(Activity caller, Intent request, Activity called) {
		assertTrue(called.isFinishing());
		assertEquals(1, shadowOf(called).getResultIntent().getIntExtra("Result", -1));
		shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
	}

	private static void draw(LockPatternView pad, int... cells) throws Exception {
		// Lifts at the end, so the pad treats the touch as a finished pattern.
		touch(pad, true, cells);
	}

	/** One touch over the cells (row * 3 + column): down on the first, a move to each next, then up. */
	private static void touch(LockPatternView pad, boolean lift, int... cells) throws Exception {
		// Cells are located from the pad's size, so the touch waits until the pad has been laid
		// out.
		waitFor(() -> pad.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// With lift set, one extra step sends ACTION_UP, and the index min(i, length - 1) keeps
		// that step on the last cell. For cells 0, 3 with lift the events are down at 0, move to
		// 3, up at 3.
		for (int i = 0; i < cells.length + (lift ? 1 : 0); i++) {
			float[] c = centre(pad, cells[Math.min(i, cells.length - 1)]);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share the down time t and are 20 ms apart; each one is recycled after
			// dispatch.
			MotionEvent ev = MotionEvent.obtain(t, t + i * 20, action, c[0], c[1], 0);
			pad.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	/** A cell's centre as the pad draws it: a square of 3 x 3 cells centred in the view. */
	private static float[] centre(LockPatternView pad, int cell) {
		// Worked example for a 300 x 400 pad: size is 100, so cell 5 (row 1, column 2) centres at
		// x = 0 + 100 * 2.5 = 250 and y = 50 + 100 * 1.5 = 200.
		float size = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		return new float[] { (pad.getWidth() - 3 * size) / 2 + size * (cell % 3 + 0.5f),
				(pad.getHeight() - 3 * size) / 2 + size * (cell / 3 + 0.5f) };
	}

	private SharedPreferences lock() {
		// The preferences file where the app keeps the lock, opened with mode 0, which is
		// MODE_PRIVATE.
		return m_app.getSharedPreferences("lock", 0);
	}

	private void setLock() {
		// commit writes synchronously, so screens built right after this already see the lock.
		lock().edit().putString("lock_key", LOCK).commit();
	}

	private String text(int id) {
		return m_app.getString(id);
	}
}
