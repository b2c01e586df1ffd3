/*
 * Checks that the build fits together under Robolectric: it looks up the app's own package for its
 * version name, reads its app name string and asks for its launch intent.
 */
package de.dorlaza.androlyzer.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's parts meet: Robolectric reads the manifest and the resources aapt compiled. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Test
	public void manifestAndResourcesAreLoaded() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageManager pm = ctx.getPackageManager();
		// The version name comes from the merged manifest; a failed read would throw here rather
		// than give a wrong value.
		PackageInfo pi = pm.getPackageInfo("de.dorlaza.androlyzer.client", 0);
		assertEquals("2.0", pi.versionName);
		assertEquals("Androlyzer", ctx.getString(R.string.app_name));
		// The launcher must open the home activity, which Host's start method also relies on.
		Intent launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals("de.dorlaza.androlyzer.client.ui.ActivityHome", launch.getComponent().getClassName());
	}
}
