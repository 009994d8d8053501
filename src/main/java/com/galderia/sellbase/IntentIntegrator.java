package com.galderia.sellbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a bar code scan through the SCAN intent and reads its answer back in onActivityResult.
 */
public final class IntentIntegrator {
	public static final int REQUEST_CODE = 0x0ba7;
	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

	private IntentIntegrator() {
	}

	public static void initiateScan(Activity activity) {
		initiateScan(activity, R.string.download_title, R.string.download_body, R.string.yes, R.string.no);
	}

	/**
	 * When nothing answers the scan intent, a dialog made of the given strings offers the scanner
	 * app.
	 */
	public static void initiateScan(final Activity activity, int titleRes, int bodyRes, int yesRes, int noRes) {
		try {
			activity.startActivityForResult(new Intent(SCAN_ACTION), REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
					.setTitle(titleRes)
					.setMessage(bodyRes)
					.setPositiveButton(yesRes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
						}
					})
					.setNegativeButton(noRes, null)
					.show();
		}
	}

	/**
	 * Answers only the scan's own request code: the scanned text on RESULT_OK, no contents
	 * otherwise. Any other request gives null.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK && intent != null) {
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
		}
		return new IntentResult(null);
	}
}
