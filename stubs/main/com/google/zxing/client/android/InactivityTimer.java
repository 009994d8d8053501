/*
 * Stand-in for zxing's InactivityTimer, which no registry serves: finishes the scanning activity
 * after five minutes.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	public InactivityTimer(final Activity activity) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		}, INACTIVITY_DELAY_MS);
	}
}
