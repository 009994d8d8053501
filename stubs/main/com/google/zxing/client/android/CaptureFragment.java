/*
 * Stand-in for zxing's CaptureFragment, which no registry serves. The camera is a device, so its
 * preview is a plain black view, and a decoded code reaches the receiver through handleDecode, as
 * the camera's decoder would hand it.
 */
package com.google.zxing.client.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CaptureFragment extends Fragment {
	private ScanResultInt mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View preview = new View(getActivity());
		preview.setBackgroundColor(Color.BLACK);
		return preview;
	}

	public void scan(String action, String scanMode, String formats, String characterSet, ScanResultInt receiver) {
		mReceiver = receiver;
	}

	public void handleDecode(String text) {
		mReceiver.scanDone(text);
	}
}
