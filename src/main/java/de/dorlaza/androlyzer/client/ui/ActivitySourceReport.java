/*
 * Shows the report for a single source on small layouts, locked to portrait. It reads the list
 * position that ActivitySourceList put into the intent and hands it to the FragmentSourceReport
 * already present in its layout. The action bar gets an up arrow and a fixed title.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

public class ActivitySourceReport extends BaseActivity {

    public static final String SOURCE_POSITION = "source_position";
    private static final String SOURCE_REPORT_PAGE_TITLE = "Source Report";

    @Override
    @SuppressLint("MissingSuperCall")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_source_report);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(SOURCE_REPORT_PAGE_TITLE);
        }

        // Nothing here adds the fragment, so the layout itself has to place a FragmentSourceReport
        // in container_source_report; the cast and the loadReport call rely on that.
        FragmentSourceReport mSourceReport = (FragmentSourceReport) getFragmentManager().findFragmentById(R.id.container_source_report);
        // A missing extra falls back to position 0, the first source in the list.
        mSourceReport.loadReport(getIntent().getIntExtra(SOURCE_POSITION, 0));

        // animation pending
        if (!Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
            // The enter transition is held back; Android runs it only after
            // startPostponedEnterTransition is called for this activity.
            postponeEnterTransition();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterTransition exists only from API 21, so older devices navigate up to
                // the parent activity.
                if (Util.isSDKBelow(21)) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    finishAfterTransition();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
