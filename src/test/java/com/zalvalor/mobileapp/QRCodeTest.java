/*
 * Drives the QR scanner screens under Robolectric by feeding hand-drawn camera frames into the
 * shadow camera's preview callback and waiting for the dialog the activity raises. frame draws a
 * text as a QR code into a frame buffer. camera reads the activity's private camera and detect
 * handler by reflection. scan chains the two and remembers the dialog that was latest before the
 * frame, so only a newly shown one counts. The tests cover plain text going to the clipboard,
 * AutoLogin commands that pick an account by platform and send it, and surviving pause and
 * recreation. A last test has the barcode scanner decode a frame directly.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalvalor.mobileapp.activity.QRCodeActivity;
import com.zalvalor.mobileapp.activity.QRCodePreActivity;
import com.zalvalor.mobileapp.sqlite.PersonDAO;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class QRCodeTest extends AppTestCase {
	/**
	 * An AutoLogin command for platform 2 with code abc. The extra a=1 lets the auto-login test
	 * check that unrelated query parameters are not forwarded.
	 */
	private static final String LOGIN = "http://other.host/login?a=1&command=AutoLogin&platform=2&code=abc";

	/** A grey frame of the camera's preview size (640x480 NV21 by default), the code drawn in the middle. */
	private static byte[] frame(String text, int width, int height, int length) throws Exception {
		// length may exceed width*height. For the default NV21 frame it is 640*480*3/2 = 460800:
		// the first 307200 bytes are luminance and the rest chroma, which the 128 fill leaves
		// neutral.
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) 128);
		// Only the luminance plane is set to white. For a Y800 frame length equals width*height,
		// so this overwrites the whole 128 fill.
		Arrays.fill(data, 0, width * height, (byte) 255);
		// A null text leaves a blank white frame, which lets a test check that nothing is
		// detected.
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			// The code is encoded at 200x200 pixels, so width and height must be at least 200 or
			// the offsets go negative. Dark modules become 0 in a centred square: for 640x480 the
			// offsets are 220 and 140, so module (0,0) lands at 140*640+220 = 89820.
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					if (code.get(x, y))
						data[(y + (height - 200) / 2) * width + x + (width - 200) / 2] = 0;
		}
		return data;
	}

	private static byte[] frame(String text) throws Exception {
		return frame(text, 640, 480, 640 * 480 * 3 / 2);
	}

	/** The camera the activity opened, once its detect thread is ready for frames. */
	private static ShadowCamera camera(QRCodeActivity activity) throws InterruptedException {
		// The wait ensures the detect handler exists before a frame is handed over. Both field
		// names must match the activity's private fields or ReflectionHelpers fails.
		waitFor(() -> ReflectionHelpers.getField(activity, "m_thread_handler") != null);
		return shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera"));
	}

	/** Shows the frame to a new scanner screen and returns the dialog it opens. */
	private AlertDialog scan(String text) throws Exception {
		QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		return scan(activity, text);
	}

	private static AlertDialog scan(QRCodeActivity activity, String text) throws Exception {
		// Remembering the latest dialog lets the wait below ignore one left from an earlier scan
		// in the same test.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		camera(activity).invokePreviewCallback(frame(text));
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click queued there, so the caller's assertions
		// see its effects.
		shadowOf(dialog.getContext().getMainLooper()).idle();
	}

	@Test
	public void plainTextIsCopiedToClipboard() throws Exception {
		ActivityController<QRCodePreActivity> pre = Robolectric.buildActivity(QRCodePreActivity.class).setup();
		// The pre-screen finishes straight away and hands off to the scanner; its intent is reused
		// to build the scanner activity.
		assertTrue(pre.get().isFinishing());
		Intent intent = nextStartedActivity();
		assertEquals(QRCodeActivity.class.getName(), intent.getComponent().getClassName());

		QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
		ShadowCamera camera = camera(activity);
		assertTrue(camera.isPreviewing());
		// One child in the preview frame means the activity attached a single camera view.
		assertEquals(1, ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildCount());

		// a frame with no code changes nothing
		camera.invokePreviewCallback(frame(null));
		// The latch is posted onto the detect handler, behind the empty frame's work, so its
		// countdown means that work was handled. Idling the main looper then flushes anything it
		// posted.
		CountDownLatch scanned = new CountDownLatch(1);
		((Handler) ReflectionHelpers.getField(activity, "m_thread_handler")).post(scanned::countDown);
		assertTrue(scanned.await(10, TimeUnit.SECONDS));
		shadowOf(activity.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(camera.isPreviewing());

		// the next frame is scanned: its text is offered for the clipboard
		AlertDialog prompt = scan(activity, "hello from a poster");
		// The preview stays stopped while the dialog offers the decoded text.
		assertFalse(camera.isPreviewing());
		assertEquals("hello from a poster", shadowOf(prompt).getMessage().toString());
		confirm(prompt);
		ClipboardManager clipboard = (ClipboardManager) m_app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello from a poster", clipboard.getText().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void autoLoginSendsChosenAccountAndShowsAnswer() throws Exception {
		// The chooser for platform 2 lists two entries: qfplayer and the stale account inserted
		// straight into the database. yyplayer of platform 1 is left out.
		PersonDAO.PersonInfo player = bindAccount("qfplayer", 2);
		PersonDAO.PersonInfo stale = new PersonDAO.PersonInfo(200000002L, "qfstale");
		stale.m_st = "ST-stale";
		stale.m_user_name_base64 = "c3RhbGU=";
		new PersonDAO(m_app).insert(stale);
		bindAccount("yyplayer", 1);

		// the first account of platform 2 is preselected
		AlertDialog chooser = scan(LOGIN);
		ListView list = chooser.getListView();
		assertEquals(2, list.getCount());
		assertEquals(0, list.getCheckedItemPosition());
		confirm(chooser);
		waitFor(() -> m_app.getString(R.string.autologin_success).equals(ShadowToast.getTextOfLatestToast()));
		// The recorded request shows what is sent. platform and code come from the scanned text,
		// a=1 is dropped, and userName and ST come from the preselected account.
		Map<String, String> sent = m_stand_ins.m_data.m_auto_logins.get(0);
		assertEquals("2", sent.get("platform"));
		assertEquals("abc", sent.get("code"));
		assertNull(sent.get("a"));
		assertEquals(player.m_user_name_base64, sent.get("userName"));
		assertEquals(player.m_st, sent.get("ST"));

		// another account whose ticket the server refuses: its message is shown and logged
		chooser = scan(LOGIN);
		// Position 1 picks the second account, whose ticket ST-stale the server rejects.
		chooser.getListView().performItemClick(null, 1, 1);
		confirm(chooser);
		waitFor(() -> "service ticket expired".equals(ShadowToast.getTextOfLatestToast()));
		// The refused request adds no second entry to the recorded auto-logins, and exactly one
		// error log is expected.
		assertEquals(1, m_stand_ins.m_data.m_auto_logins.size());
		waitFor(() -> m_stand_ins.m_data.m_error_logs.size() == 1);
	}

	@Test
	public void platformOfTheCommandPicksAccounts() throws Exception {
		bindAccount("qfplayer", 2);
		bindAccount("yyplayer", 1);

		// no account of the platform: the sign-in prompt, and the screen closes
		assertTrue(scan("command=AutoLogin&platform=3").getOwnerActivity().isFinishing());
		assertEquals(m_app.getString(R.string.please_sign_account), ShadowToast.getTextOfLatestToast());

		// A text without a host still parses as a command; platform 1 leaves only yyplayer.
		assertEquals(1, scan("command=AutoLogin&platform=1").getListView().getCount());
		// no platform, or not a number: every account is offered
		assertEquals(2, scan("command=AutoLogin&code=abc").getListView().getCount());
		assertEquals(2, scan("command=AutoLogin&platform=two").getListView().getCount());
	}

	private static AlertDialog chooser(Activity activity) {
		// The chooser lives in a DialogFragment under this tag, so it can be found again after
		// recreation; null means none has been added.
		DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ChooseAccountDialog");
		return chooser == null ? null : (AlertDialog) chooser.getDialog();
	}

	@Test
	public void scannerLeftPausedOrTurnedKeepsItsWork() throws Exception {
		bindAccount("qfplayer", 2);
		bindAccount("yyplayer", 1);
		ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).setup();
		// left without a code: its detect thread ends
		camera(controller.get());
		// The thread comes from the handler's looper so the test can wait for it to end.
		Thread detect = ((Handler) ReflectionHelpers.getField(controller.get(), "m_thread_handler")).getLooper().getThread();
		controller.recreate();
		// join gives up after 10 s, and the assertion after it requires the thread to have ended
		// by then.
		detect.join(10000);
		assertFalse(detect.isAlive());

		// a code decoded just before a pause is still handled
		QRCodeActivity activity = controller.get();
		ShadowCamera camera = camera(activity);
		detect = ((Handler) ReflectionHelpers.getField(activity, "m_thread_handler")).getLooper().getThread();
		camera.invokePreviewCallback(frame("command=AutoLogin&platform=1"));
		// join waits up to 10 s for the detect thread to end, which lets the decoded result be
		// posted before the pause arrives.
		detect.join(10000);
		controller.pause();
		waitFor(() -> chooser(activity) != null && chooser(activity).isShowing());
		controller.resume();

		// turned while the chooser shows: it is made again, for the same platform
		controller.recreate();
		waitFor(() -> chooser(controller.get()) != null && chooser(controller.get()).isShowing());
		// One entry shows that the recreated chooser still filters by platform 1.
		assertEquals(1, chooser(controller.get()).getListView().getCount());
	}

	@Test
	public void zbarStandInDecodesGreyFrame() throws Exception {
		ImageScanner scanner = new ImageScanner();
		// Y800 is a luminance-only format, so the buffer is exactly 320*240 bytes with no chroma
		// part.
		Image image = new Image(320, 240, "Y800");
		image.setData(frame("zbar frame", 320, 240, 320 * 240));
		// scanImage returns the number of symbols found: one for the code, zero for the blank
		// frame. After the blank frame the results are empty.
		assertEquals(1, scanner.scanImage(image));
		assertEquals("zbar frame", scanner.getResults().iterator().next().getData());
		image.setData(frame(null, 320, 240, 320 * 240));
		assertEquals(0, scanner.scanImage(image));
		assertFalse(scanner.getResults().iterator().hasNext());
	}
}
