/*
 * Hosts the barcode-scanning fragment and hands its outcome back to the caller as an activity
 * result. Each resume asks the fragment laid out as R.id.capture to start a scan with this
 * activity as the callback. scanDone then returns RESULT_OK with the text under the "SCAN_RESULT"
 * extra and closes. Back returns RESULT_CANCELED instead.
 */
package com.galderia.sellbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureFragment;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ScanResultInt;

public class CaptureActivity extends FragmentActivity implements ScanResultInt {

	private InactivityTimer inactivityTimer;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity);

		// Keeps the display awake for the whole scan, so the screen does not time out while the
		// camera is aimed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		CaptureFragment frag = (CaptureFragment) this
				.getSupportFragmentManager().findFragmentById(R.id.capture);
		frag.scan("com.newnetsoft.scan.SCAN", "", null, null, this);

	}

	@Override
	public void scanDone(String result) {
		setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
		finish();
	}
}
