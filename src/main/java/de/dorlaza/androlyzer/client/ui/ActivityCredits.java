/*
 * Shows the credits layout together with the app's version name, read from the PackageManager, and
 * leaves through the up arrow.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

import org.apache.log4j.Logger;

/**
 * Shows some credits to the developers.
 *
 */
public class ActivityCredits extends BaseActivity {
	// logging
	private static final Logger LOGGER = Logger
			.getLogger(ActivityCredits.class);

	@Override
	@SuppressLint("MissingSuperCall")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_credits);
		// The action bar is assumed to be present here; ActivityBugReport checks it for null
		// first.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		String versionCode = "n/a";
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			// Concatenating with "" turns a null versionName into the text "null"; if the package
			// lookup fails, the label keeps "n/a".
			versionCode = "" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		TextView tv = (TextView) findViewById(R.id.credits_version_text);
		tv.setText("Version: " + versionCode);
	}

	/**
	 * Reacts on item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Below Lollipop the activity navigates up to its parent; from Lollipop on it finishes
			// with the exit transition, as moveBack does in ActivityBugReport.
			if(Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
				NavUtils.navigateUpFromSameTask(this);
			} else {
				finishAfterTransition();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}
		return handled;

	}
}
