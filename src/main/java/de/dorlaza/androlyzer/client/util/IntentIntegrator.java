package de.dorlaza.androlyzer.client.util;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;

import java.util.Collection;

/**
 * Scans a code with the Barcode Scanner app: hands every call to ZXing's
 * {@link com.google.zxing.integration.android.IntentIntegrator}.
 */
public class IntentIntegrator {

	public static final Collection<String> QR_CODE_TYPES =
			com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES;

	private final com.google.zxing.integration.android.IntentIntegrator integrator;

	public IntentIntegrator(Fragment fragment) {
		integrator = new com.google.zxing.integration.android.IntentIntegrator(fragment);
	}

	/** Starts the scan, or returns the dialog offering to install a scanner if there is none. */
	public AlertDialog initiateScan(Collection<String> desiredBarcodeFormats) {
		return integrator.initiateScan(desiredBarcodeFormats);
	}

	/** @return the scan's result, null if the activity result is not one of a scan */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		com.google.zxing.integration.android.IntentResult result =
				com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		return result == null ? null : new IntentResult(result);
	}
}
