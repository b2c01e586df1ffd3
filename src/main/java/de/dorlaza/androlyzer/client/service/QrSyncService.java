/*
 * Handles a browser-sync intent on IntentService's worker thread: a non-empty sec_token extra is
 * passed to ServerBinding.syncToBrowser, and a false result shows a short toast and logs a
 * warning.
 */
package de.dorlaza.androlyzer.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.util.ServerBinding;

import org.apache.log4j.Logger;

public class QrSyncService extends IntentService {

	private static final Logger log = Logger.getLogger(QrSyncService.class);
	public final static String SEC_TOKEN_KEY = "sec_token";

	public QrSyncService() {
		super("QrSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		log.trace("Received intent: " + intent);

		String secToken = intent.getStringExtra(SEC_TOKEN_KEY);

		// A missing or empty token ends the intent without contacting the server.
		if (secToken != null && !secToken.equals("")) {
			ServerBinding srv = new ServerBinding(getApplicationContext());
			boolean response = srv.syncToBrowser(secToken);
			if (!response) {
				Toast.makeText(getApplicationContext(),
						"Sync failed, check network settings", Toast.LENGTH_SHORT)
						.show();
				log.warn("QR sync failed");
			} else {
				log.info("QR sync successful");
			}
		}
	}

}
