package de.dorlaza.androlyzer.client.util;

/**
 * The result of a scan: hands every call to ZXing's
 * {@link com.google.zxing.integration.android.IntentResult}.
 */
public class IntentResult {

	private final com.google.zxing.integration.android.IntentResult result;

	IntentResult(com.google.zxing.integration.android.IntentResult result) {
		this.result = result;
	}

	/** @return the scanned contents, null if the scan was cancelled */
	public String getContents() {
		return result.getContents();
	}

	public String getFormatName() {
		return result.getFormatName();
	}
}
