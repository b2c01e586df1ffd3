/*
 * Shows the app's settings by placing a FragmentPreference into the layout, and offers an up arrow
 * that leaves the screen. The preference fragment goes through the framework fragment manager,
 * while the action bar comes from the support library.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

public class ActivityPreference extends BaseActivity {

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_preference);
        // replace drops a fragment the system restored into the container, so a recreated activity
        // still shows one preference list.
        getFragmentManager().beginTransaction()
                .replace(R.id.preference_fragment, new FragmentPreference())
                .commit();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Below API 21 there is no finishAfterTransition, so the screen navigates up to
                // its parent instead.
                if (Util.isSDKBelow(21)) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    finishAfterTransition();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
