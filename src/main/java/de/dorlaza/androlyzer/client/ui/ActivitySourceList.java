/*
 * Lists sources and, on a wide layout, shows the selected source's report beside the list; on a
 * small layout it opens ActivitySourceReport instead. onCreate picks the mode by checking whether
 * the layout has a report container and keeps both fragments in fields. FragmentSourceList calls
 * back onSourceSelected with the clicked position, which serves as an index into the shared
 * SourceListAdapter and is passed on to the report.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.SourceListAdapter;
import de.dorlaza.androlyzer.client.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

public class ActivitySourceList extends BaseActivity implements FragmentSourceList.OnCallbackListener {

    private final static Logger LOGGER = Logger.getLogger(ActivitySourceList.class);

    private FragmentSourceList mSourceList;
    private FragmentSourceReport mSourceReport;
    /**
     * True only when the report container exists; onSourceSelected then calls mSourceReport, which
     * is created in the same branch.
     */
    private boolean mTwoPane = false;

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_source_list);
        // With false as the last argument, defaults from the preferences XML are applied only
        // once, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mSourceList = FragmentSourceList.getInstance();

        getFragmentManager().beginTransaction()
                .replace(R.id.container_source_list, mSourceList)
                .commit();

        mTwoPane = false;

        // small layout does not contain the report container, this will be null
        if (findViewById(R.id.container_source_report) != null) {
            mSourceReport = new FragmentSourceReport();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_source_report, mSourceReport)
                    .commit();
            mTwoPane = true;
        }
    }

    @Override
    public void onSourceSelected(int position, View v) {
        final SourceListAdapter sla = SourceListAdapter.getInstance(getApplicationContext());
        final String source = sla.getItem(position);

        // A source with no entry in the adapter's data map, or whose entry is an empty list, has
        // nothing to report, so the click is ignored; e.g. if "x" maps to an empty list, clicking
        // "x" returns here.
        if (!sla.getData().containsKey(source) || ((List) sla.getData().get(source)).isEmpty()) {
            return;
        }

        if (mTwoPane) {
            // In two-pane mode the report beside the list is reloaded in place, and no new
            // activity is started.
            mSourceReport.loadReport(position);
        } else {
            Intent i = new Intent(this, ActivitySourceReport.class);
            // The position travels as an int extra, which ActivitySourceReport reads with 0 as its
            // default.
            i.putExtra(ActivitySourceReport.SOURCE_POSITION, position);

            if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
                startActivity(i);
            } else {
                startActivity(i);
            }
        }
    }
}
