package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

/**
 * This activity is used to present different Fragments of {@link FragmentAppDetail} which show app details
 */
public class ActivityAppDetail extends BaseActivity {

    private static final String DETAIL_PAGE_TITLE = "App Report";
    /** key identifier used in intent extra to determine if we're on phone or not */
    public static final String IS_PHONE = "isPhone";
    /** constant used as a key identifier used in intent extras, to get a package name of an app */
    public final static String APP_PACKAGE_NAME = "APP_PACKAGE_NAME";

    /** constant used as a key identifier used in intent extras, to get the version of an app */
    public final static String VERSION = "version";

    /** constant used as a key identifier used in intent extras, to get the version code of an app*/
    public final static String VERSIONCODE = "versioncode";

    /** constant used as a key identifier used in intent extras, to get a title for this list */
    public final static String TITLE = "title";

    /**
     * Being static and only ever set to true, the flag carries over to later instances in the same
     * process.
     */
    private static boolean isPhone = false; // Default false because we assume we run on tablet


    FragmentAppDetail mAppDetail;


    // DO NOT CALL SUPER => loading layout and initalizing app in BaseActivity
    @SuppressLint("MissingSuperCall")
    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_app_detail);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get boolean from Intent that knows if we're on phone or not
        if (getIntent().getExtras().getBoolean(IS_PHONE, false)) {
            isPhone = true;
        }

        mAppDetail = new FragmentAppDetail();
        Bundle args = new Bundle();
        args.putString(APP_PACKAGE_NAME, getIntent().getStringExtra(APP_PACKAGE_NAME));
        args.putString(VERSION, getIntent().getStringExtra(VERSION));
        // The VERSIONCODE default of 1 matches the one in onStart, so the fragment arguments and
        // showReport agree.
        args.putInt(VERSIONCODE, getIntent().getIntExtra(VERSIONCODE, 1));
        args.putString(TITLE, getIntent().getStringExtra(TITLE));
        args.putBoolean(IS_PHONE, isPhone);
        mAppDetail.setArguments(args);

        // Put whatever Fragment has to be added here to this transaction
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.container_app_detail, mAppDetail);
        transaction.commit();
        getSupportActionBar().setTitle(DETAIL_PAGE_TITLE);

        // The entry transition stays postponed until startPostponedEnterTransition is called, so
        // something must call it or the transition waits.
        if(!Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP))
            postponeEnterTransition();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAppDetail.showReport(getIntent().getStringExtra(APP_PACKAGE_NAME),
                getIntent().getIntExtra(VERSIONCODE, 1),
                getIntent().getStringExtra(VERSION),
                isPhone);
    }

    @TargetApi(21)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)){
                    NavUtils.navigateUpFromSameTask(this);
                }else{
                    finishAfterTransition();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the work happens in the fragment.
     */
    public void onAutoAnalyzeClicked(View v) {
        mAppDetail.onAutoAnalyzeClicked(v);
    }
}
