/*
 * Callback that receives the decoded text when a scan finishes.
 */
package com.google.zxing.client.android;

public interface ScanResultInt {
	public void scanDone(String result);
}
