package com.galderia.sellbase;

/**
 * The outcome of a scan: the scanned text, or null when the scan gave none.
 */
public final class IntentResult {
	private final String mContents;

	IntentResult(String contents) {
		mContents = contents;
	}

	public String getContents() {
		return mContents;
	}
}
