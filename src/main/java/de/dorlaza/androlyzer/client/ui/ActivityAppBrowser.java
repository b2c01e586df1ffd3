package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

/**
 * This activity is used to present different Fragments of {@link FragmentAppBrowser} 
 * which show apps which are sorted by specific categories. 
 */
public class ActivityAppBrowser extends BaseActivity {
	
	/** constant used as a key identifier used in intent extras, to get a title for this list*/
	public final static String TITLE = "title";

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// DO NOT CALL SUPER => loading layout and initalizing app in BaseActivity
		super.onCreate(savedInstanceState, R.layout.activity_app_browser);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		
		// After recreation the FragmentManager restores the fragment itself. Adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			//Initialize Fragment and set it's arguments which are made of intent extras
			FragmentAppBrowser appBrowser = new FragmentAppBrowser();
			// All intent extras, including TITLE, reach the fragment as its arguments.
			appBrowser.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.fragment_app_browser_container, appBrowser).commit();
			
		}
		getSupportActionBar().setTitle(getIntent().getCharSequenceExtra(TITLE));
	}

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
	
	
	

}
