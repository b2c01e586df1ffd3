/*
 * Shows a swipeable walkthrough of FragmentHowTo pages in a ViewPager, with a circle indicator
 * tracking the current page. Each page fragment calls back into the activity to move to the next
 * page or to close the walkthrough. When the activity is paused, it records that the first start
 * is over, so ActivityHome's onResume, which opens this activity while first_start_key is true,
 * stops opening it.
 */
package de.dorlaza.androlyzer.client.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.CirclePageIndicator;

import de.dorlaza.androlyzer.client.R;

public class ActivityHowTo extends ActionBarActivity implements
        FragmentHowTo.OnFragmentInteractionListener {

    private ViewPager howToPager;
    private HowToPagerAdapter howToPagerAdapter;
    private CirclePageIndicator springIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
        howToPager = (ViewPager)findViewById(R.id.howto_pager);
        howToPagerAdapter = new HowToPagerAdapter(getSupportFragmentManager());
        springIndicator = (CirclePageIndicator) findViewById(R.id.howto_pager_indicator);

        howToPager.setAdapter(howToPagerAdapter);
        springIndicator.setViewPager(howToPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this activity shows no options menu.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, not only on finish, so leaving the walkthrough halfway still
        // counts as seen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.first_start_key), false);
        editor.putBoolean(getString(R.string.skip_qr_scan_dialog_key), false);
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNextHowToPage() {
        int cur = howToPager.getCurrentItem();
        // The pager only advances while a next page exists: on the last page, index HOWTO_COUNT -
        // 1, cur + 1 equals HOWTO_COUNT and nothing happens.
        if (cur + 1 < FragmentHowTo.HOWTO_COUNT)
            howToPager.setCurrentItem(cur + 1, true);
    }

    @Override
    public void onFinishHowTo() {
        finish();
    }

    private static class HowToPagerAdapter extends FragmentPagerAdapter {

        public HowToPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment yet for the position.
            return FragmentHowTo.newInstance(position);
        }

        @Override
        public int getCount() {
            return FragmentHowTo.HOWTO_COUNT;
        }

        @Override
        public String getPageTitle(int position) {
            // Titles count from 1, so page 0 is titled "1".
            return Integer.toString(position + 1);
        }
    }
}
