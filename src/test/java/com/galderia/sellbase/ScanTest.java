/*
 * Drives the Add menu's scan choices end to end: the scan intent is resolved to the app's
 * CaptureActivity, which is built, given a code or a Back press, and its result handed back to
 * DatabaseActivity. One test mixes a typed code with a single scan; the other checks that
 * multi-scan keeps asking until a scan is cancelled.
 */
package com.galderia.sellbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureFragment;
import com.zenverex.ss24.SS24Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(application = ScanTest.CameraPhone.class)
public class ScanTest extends AppTestBase {

	/** The app on a device with a rear camera. */
	public static class CameraPhone extends SS24Application {
		/**
		 * The camera feature is set before super.onCreate, so the application's own start-up
		 * already sees a device with a camera.
		 */
		@Override
		public void onCreate() {
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			super.onCreate();
		}
	}

	/** Answers the scan request with CaptureActivity, whose camera reads the code or Back cancels. */
	private static void answerScan(DatabaseActivity activity, String code) {
		// If no scan was started for a result this line throws, so each call also proves that a
		// scan was requested.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(),
				activity.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup().get();
		if (code != null) {
			((CaptureFragment) capture.getSupportFragmentManager().findFragmentById(R.id.capture)).handleDecode(code);
		} else {
			capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// Either way the capture screen must finish, and its result code and intent are what the
		// list receives; a null code takes the cancel path.
		assertTrue(capture.isFinishing());
		shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/** Menu Add, then one of the add dialog's buttons. */
	private static void choose(DatabaseActivity activity, int button) {
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		// Dialogs from earlier menu clicks stay in the shown list, so the dialog is taken as the
		// first shown one that holds the wanted button.
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(button) != null).findFirst().get();
		dialog.findViewById(button).performClick();
	}

	@Test
	public void aScannedCodeIsAddedAfterATypedOne() {
		DatabaseActivity activity = launch();
		choose(activity, R.id.edit_number_button);
		Dialog typing = ShadowDialog.getLatestDialog();
		((TextView) typing.findViewById(R.id.DialogCode)).setText("0306406152");
		typing.findViewById(R.id.DialogSendButton).performClick();

		choose(activity, R.id.add_button);
		// No dialog may still be showing once the scan button is tapped.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
		answerScan(activity, "4006381333931");

		waitFor("the offers", () -> "3.70€".equals(total(activity)));
		assertEquals("4006381333931", ((SellApplication) activity.getApplication()).getItemStore().get(1).getEan());
		// A single scan starts no further scan after its result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void multiScanGoesOnUntilAScanIsCancelled() {
		DatabaseActivity activity = launch();
		choose(activity, R.id.add_multi_button);
		// Each answerScan needs a newly started scan, so the second and third calls pass only if
		// multi-scan restarted the scanner after each code; the cancelled third scan ends it and
		// adds no item.
		answerScan(activity, "0306406152");
		answerScan(activity, "9783161484100");
		answerScan(activity, null);

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, ((SellApplication) activity.getApplication()).getItemStore().size());
	}
}
