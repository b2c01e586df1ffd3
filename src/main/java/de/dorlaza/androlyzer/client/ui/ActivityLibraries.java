/*
 * Hosts a fragment from the AboutLibraries library that lists the app's third-party libraries with
 * their licenses and the app's version. onCreate builds the fragment and swaps it into the
 * layout's container. The up arrow leaves the screen with a reverse transition from API 21 and by
 * parent navigation below it.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsFragment;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

public class ActivityLibraries extends BaseActivity {

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_libraries);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //create the fragment with the libraries shown
        LibsFragment fragment = new LibsBuilder()
                .withFields(R.string.class.getFields())
                .withLicenseShown(true)
                .withLicenseDialog(true)
                .withAboutVersionShown(true)
                .fragment();

        //add the fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add removes any fragment already in the container, for example one
        // restored after a rotation, so only one list is shown.
        transaction.replace(R.id.libsfragment_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterTransition needs API 21, so older devices navigate up to the parent
                // activity instead.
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
