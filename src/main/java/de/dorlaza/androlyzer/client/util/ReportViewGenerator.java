/*
 * Fills a fragment's app detail view from a JSON analysis report, one section per analyzer.
 * generate first checks the app entry and report, refreshes the alarm color and auto-scan
 * checkbox, and shows or hides the uninstall menu item. It then walks the report's "analyzers"
 * object and hands each entry's "report" and "format" to a section handler, and each handler
 * clears and refills its own layout. Layout lookups are cached lazily in fields, and the
 * known-library table is parsed once from the tpp.json asset into a static object shared by every
 * instance.
 */
package de.dorlaza.androlyzer.client.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.ptree.PackageView;
import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ManifestAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.PackageTreeAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThirdPartyAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UriAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UsedPkgsAnalyzer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the app detail view with the results of the analyzer reports.
 */
public class ReportViewGenerator implements IReportViewGenerator{
	
	private static final Logger LOGGER = Logger.getLogger(ReportViewGenerator.class);

	/**
	 * Static section titles, overwritten from string resources by each construction and read later
	 * by the signature and URI handlers.
	 */
	public static String SIGNATURES;
	public static String SUSPICIOUS_URIS_TEXT;
	public static String REGULAR_URIS_TEXT;

    /**
     * Text color for subsection headers built by createSubsectionHeader.
     */
    private static final int headerColor;
    static{
    	headerColor = Color.parseColor("#176780");
    }
    
	/**
	 * Known-library table keyed by package name, shared across instances; it stays null until
	 * loadKnownLibs parses the asset, and a failed load leaves it null so the next call retries.
	 */
	private static JSONObject knownLibs = null;

	/**
	 * Activity used only to start the browser for library links; view creation, resources and the
	 * package manager go through mCtx.
	 */
	private final Activity activity;

	private Context mCtx;

	/**
	 * Created on the first library list item, not in the constructor.
	 */
	private LayoutInflater mLayoutInflater;

	private View mView;

	private TextView mTitle;

	/**
	 * Selects the display-width sizing path in handlePTreeAnalyzer.
	 */
	private boolean isPhone;

	/**
	 * Looked up together with the separator on the first refresh with a non-null app, then reused.
	 */
	private CheckBox mAutoAnalyzeCheckbox;

	private View mAutoAnalyzeSeparator;

	private PackageManager mPackMan;

	private SharedPreferences settings;

    /**
     * These section layouts are looked up on first use by their handlers and cached, so the view
     * passed in at construction must stay the same.
     */
    private LinearLayout mLeftLayout;

    private LinearLayout mRightLayout;

    private LinearLayout mPTreeLayout;

    private LinearLayout mLibsLayout;

    private LinearLayout mPackagesLayout;

    private LinearLayout mApisLayout;

	/**
	 * Placeholder shown when a string key is missing from the report or library description.
	 */
	private final String NA = "n/a";
	/**
	 * Reset to 0 by handleAnalyzers before every handler; handlers add to it, and
	 * handleThreatAnalyzer reads it to decide whether to show the clean-app message.
	 */
	private int analysisResultCount;

	/**
	 * The fragment must already have its view and be attached to its activity, because getView,
	 * getActivity and its context are used immediately and styleHeaders searches the view.
	 */
	public ReportViewGenerator(
			Fragment fragment, 
			    boolean isPhone ) 
	{
		this.mView = fragment.getView();
		this.activity = fragment.getActivity();
		this.mCtx = fragment.getActivity().getApplicationContext();
		this.isPhone = isPhone;
		this.mPackMan = mCtx.getPackageManager();
		settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		
		// Must run before any handler, since the static titles are read during report display.
		initStrings();
		styleHeaders();
	}

	private void initStrings() {
	    SIGNATURES = mCtx.getString( R.string.known_malware );
	    SUSPICIOUS_URIS_TEXT = mCtx.getString( R.string.suspicious_urls );
	    REGULAR_URIS_TEXT    = mCtx.getString( R.string.regular_urls );
	}

	private void styleHeaders() {
		int [] headers = new int[]  {
			R.id.app_detail_result_header,
			R.id.app_detail_libs_header,
			R.id.app_detail_report_source_structure_header,
			R.id.app_detail_permissions_header,
			R.id.app_detail_feature_header,
			R.id.app_detail_other_packages_header,
			R.id.app_detail_used_api_header
		};
		// The null check lets a layout that lacks some of these header ids still be styled without
		// failing.
		for( int i : headers ) {
			TextView tmp = (TextView) mView.findViewById( i );
			if ( tmp != null ) { tmp.setTypeface( FontCenter.getInstance(mCtx).getMidFont() ); }
		}
	}
	/**
	 * Create a view for a subsection header.
	 * @param text text of the header
	 * @return a {@link TextView} containing the formated text
	 */
	private TextView createSubsectionHeader( String text ){
		// Size 20 with no bullet; the cast below works because the three-argument
		// createListElement always installs LinearLayout.LayoutParams. The margins are in pixels.
		TextView tv = createListElement(text, false, 20);
		tv.setTextColor(headerColor);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		lp.topMargin = 6;
		lp.bottomMargin = 4;
		tv.setLayoutParams(lp);
		return tv;
	}

	/**
	 * Create a list view element based on the input String
	 * @param text text in the element started with a bullet point
	 * @return a {@link TextView} containing the formated text
	 */
	private TextView createListElement(String text) {
		return createListElement(text, false);
	}
	
	/**
	 * Create a list view element based on the input String
	 * @param text text in the element started with a bullet point
	 * @param monospace set element font to monospace font if true
	 * @return a {@link TextView} containing the formated text
	 */
	private TextView createListElement(String text, boolean monospace) {
		// Prefixes a bullet, with a space only for proportional text: "foo" becomes "• foo" at 14,
		// or "•foo" in monospace at 10 because monospace subtracts 4.
		return createListElement( "\u2022" + (monospace ? "": " ") + text, monospace, 14);
	}

	/**
	 * Create a list item describing a known library.
	 * @param pname package name of the library
	 * @param lib library description from the known libraries list
	 * @return the inflated list item
	 */
	private ViewGroup createLibListElement(String pname, JSONObject lib) {
		if( mLayoutInflater == null ) {
			mLayoutInflater = LayoutInflater.from(mCtx.getApplicationContext());
		}
		
		// Inflated without a parent, so layout params are set explicitly at the end.
		ViewGroup item = (ViewGroup)mLayoutInflater.inflate(R.layout.lib_list_item, null);
		
		// With a "url" the title is underlined, colored and opens the link on click; without one
		// it is plain text. Either way a missing "title" shows "n/a".
		final String url = lib.optString("url", null);
		if( url != null ) {
			String html = "<u>"+lib.optString("title", NA) + "</u>";
			
			TextView t = (TextView)item.findViewById(R.id.lib_list_item_title);

			t.setText(Html.fromHtml(html));
        
			t.setTextColor(Util.COLOR_CYAN);
			t.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// The extra passes this app's package name to the browser as the calling
						// application id.
						intent.putExtra("com.android.browser.application_id", mCtx.getPackageName());
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LOGGER.error("Could not start Activity", e);
					}
				}
			});
		} else {
			((TextView)item.findViewById(R.id.lib_list_item_title)).setText(lib.optString("title", NA));
		}
		
		TextView descriptionView = (TextView)item.findViewById(R.id.lib_list_item_description);
		descriptionView.setText(lib.optString("description", NA));
		descriptionView.setTextColor(Util.COLOR_BLACK);
		
		TextView packageNameView = (TextView)item.findViewById(R.id.lib_list_item_packagename);
		packageNameView.setText(pname);
		packageNameView.setTextColor(Util.COLOR_BLACK);
		
		LinearLayout tagsLayout = (LinearLayout)item.findViewById(R.id.lib_list_item_tags);
		// Cleared so that only the tags added below remain in the row.
		tagsLayout.removeAllViews();
		
		// Each "lib_type" entry becomes a small tag with translated text and a type-dependent
		// background. A missing "lib_type" key throws, which is logged, and the item is still
		// returned without tags.
		try {
			JSONArray tags = lib.getJSONArray("lib_type");
			
			TextView tag = null;
			LinearLayout.LayoutParams p = null;
			for(int i = 0; i < tags.length(); i++) {
				tag = new TextView(mCtx);
				tag.setText(Util.translate(tags.getString(i)));
				tag.setBackgroundColor(Util.getColor(tags.getString(i)));
				tag.setTextColor(Color.parseColor("#fffffe"));
				
				p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tag.setTextSize(12);
				tag.setLayoutParams(p);
				tag.setPadding(2, 2, 2, 2);
				tagsLayout.addView(tag);
			}
		} catch (JSONException e) {
			LOGGER.error(e.getMessage(), e);
		}
		
		// The row spans the parent's full width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		item.setLayoutParams(params);
		
		return item;
	}

	/**
	 * Create a list view element based on the input String
	 * @param text text in the element started with a bullet point
	 * @param monospace set element font to monospace font if true
	 * @param sizeDp set the font size to size
	 * @return a {@link TextView} containing the formated text
	 */
	private TextView createListElement(String text, boolean monospace, int sizeDp) {
		// Base builder used by all list and header helpers. Sizes go through setTextSize's default
		// unit (scaled pixels), and monospace text is drawn 4 units smaller than requested.
		TextView tv = new TextView(mCtx);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		
		tv.setText(text);
	    tv.setTextColor(Util.COLOR_BLACK);
	    if( monospace ) {
	    	tv.setTypeface(Typeface.MONOSPACE);
	    	tv.setTextSize(sizeDp-4);
	    } else {
	    	tv.setTextSize(sizeDp);
	    }
    	return tv;
	}

	/**
	 * Reloads the stored entry for this package and version, then applies its alarm color and
	 * auto-scan state.
	 */
	@Override
	public void refresh(String packagename, int versioncode) {
		AppEntry app = loadApp(packagename, versioncode);
		refresh(app);
	}
	
	/**
	 * The alarm color is set even for a null app, which is passed to UiUtil as is; the checkbox is
	 * updated only for a non-null app.
	 */
	private void refresh(AppEntry app) {
		// Auto scan is treated as disabled when the preference was never set (as in the settings).
		boolean globalAutoScan = settings.getBoolean("auto_scan_option", false);
		
	    View alarm = mView.findViewById(R.id.app_detail_alarm_fill);
		alarm.setBackgroundColor(UiUtil.getAlarmColor(mCtx, app));

		if( app != null ) {
			if( mAutoAnalyzeCheckbox == null ) {
				mAutoAnalyzeCheckbox   = (CheckBox)mView.findViewById(R.id.app_detail_autoscan);
				mAutoAnalyzeSeparator = mView.findViewById(R.id.app_detail_autoscan_separator);
			}
			// The per-app checkbox only makes sense when global auto scan is off, so it shows the
			// app's own flag then and is hidden together with its separator otherwise.
			if( !globalAutoScan ) {
				mAutoAnalyzeCheckbox.setChecked(app.getAutoAnalyze());
				mAutoAnalyzeCheckbox.setVisibility(View.VISIBLE);
				if( mAutoAnalyzeSeparator != null ) {
					mAutoAnalyzeSeparator.setVisibility(View.VISIBLE);
				}
			} else {
				mAutoAnalyzeCheckbox.setVisibility(View.GONE);
				if( mAutoAnalyzeSeparator != null ) {
					mAutoAnalyzeSeparator.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean generate(AppEntry app, JSONObject report) {
		boolean success;
		if ( app != null ) {
			refresh(app);
			showOrHideUninstallOption(app);
			if (report != null) {
				try {
					// A report without an "analyzers" object throws here and generate returns
					// false.
					JSONObject reports = report.getJSONObject("analyzers");
					success = createAdvancedReport(reports);
				} catch (JSONException e) {
					LOGGER.error(e.getMessage(), e);
					success = false;
				}
			} else {
				LOGGER.error("report is null!");
				success = false;
			}
		} else {
			LOGGER.error("AppEntry is null!");
			success = false;
		}
		return success;
	}

	/**
	 * Each entry must hold a "report" object and an int "format". A malformed entry is logged and
	 * makes the result false, but the loop goes on with the others. Section order follows the JSON
	 * key iteration order.
	 */
	private boolean createAdvancedReport(JSONObject reports) {
		boolean success = true;
		boolean signatureAnalyzerReport = false;

		for (Iterator<String> it = reports.keys(); it.hasNext();) {
			String key = it.next();
			// Remembered so the signature section can be cleared afterward if no signature report
			// was present.
			if( key.equals(AbstractAnalyzer.getLegacyName(SignatureAnalyzer.class))) {
				signatureAnalyzerReport = true;
			}
			
			try {
				JSONObject payload = reports.getJSONObject(key)
						.getJSONObject("report");
				int format = reports.getJSONObject(key).getInt("format");
				handleAnalyzers(key, payload, format);

			} catch (JSONException e) {
				LOGGER.error(e.getClass().getCanonicalName(), e);
				success = false;
			}
		}
		
		if( !signatureAnalyzerReport ) {
			handleSignatureAnalyzer(new JSONObject(), 0); // clear the signature section when no signature report exists
		}
		
		return success;
	}

	/**
	 * Does nothing while the view is detached. The toolbar is searched in the grandparent of the
	 * view first, then one level higher.
	 */
	private void showOrHideUninstallOption(AppEntry app) {
		if (mView != null && mView.getParent() != null) {
			ViewParent parentView = mView.getParent().getParent();
			Toolbar tb = (Toolbar) ((View)parentView).findViewById(R.id.toolbar);
			if( tb == null) {
				tb = (Toolbar) ((View)parentView.getParent()).findViewById(R.id.toolbar);
			}
			// A toolbar must be found in one of those two ancestors, since tb is dereferenced
			// here.
			MenuItem mUninstallButton = tb.getMenu().findItem( R.id.menu_uninstall );
			if (mUninstallButton != null) {
				if (ApplicationIterator.isInWhitelist(app.getPackageName())) {
					// whitelist applications must not be uninstalled
					mUninstallButton.setVisible( false );
				} else {
					mUninstallButton.setVisible( true );
				}
			}
		}
	}

	/**
	 * distributes all analyzers to their handlers based on name
	 * @param name
	 * @param report
	 * @param format
	 */
	private void handleAnalyzers(String name, JSONObject report, int format) {
		// The count restarts for each analyzer, so a handler sees only the results it adds itself.
		analysisResultCount = 0;
		// Matched against each analyzer's legacy name; keys matching none of them are ignored.
		if(name.equals(AbstractAnalyzer.getLegacyName(ThreatAnalyzer.class))) {
			handleThreatAnalyzer(report, format);
		} else if( name.equals(AbstractAnalyzer.getLegacyName(ManifestAnalyzer.class))) {
			handleManifestAnalyzer(report, format);
		} else if ( name.equals(AbstractAnalyzer.getLegacyName(SignatureAnalyzer.class))) {
			handleSignatureAnalyzer(report, format);
		} else if ( name.equals(AbstractAnalyzer.getLegacyName(UriAnalyzer.class))) {
			handleUriAnalyzer(report, format);
		} else if ( name.equals(AbstractAnalyzer.getLegacyName(PackageTreeAnalyzer.class))) {
			handlePTreeAnalyzer(report, format);
		} else if ( name.equals(AbstractAnalyzer.getLegacyName(ThirdPartyAnalyzer.class))) {
			handleLibAnalyzer(report, format);
		} else if ( name.equals(AbstractAnalyzer.getLegacyName(UsedPkgsAnalyzer.class))) {
			handleApiAnalyzer(report, format);
		}	
	}
	
	/**
	 * Only format 1 fills the section; any other format leaves it empty after clearing.
	 */
	private void handleApiAnalyzer(JSONObject report, int format) {
		if( mApisLayout == null ) {
			mApisLayout = (LinearLayout)mView.findViewById(R.id.app_detail_report_apis);
		}
		
		mApisLayout.removeAllViews();
		
		if( format == 1 ) {
			JSONArray apis = report.optJSONArray("android_packages_used_by_the_application");
			if( apis != null && apis.length() > 0 ) {
				for( int i = 0; i < apis.length(); i++ ) {
					// Null entries are skipped.
					String api = apis.optString(i, null);
					if( api != null ) {
						TextView tv = createListElement(api, true);
						// Colored by prefix: "org." orange, "java." cyan, "javax." red, everything
						// else such as "android.app" green. "javax.crypto" does not match "java."
						// because the fifth character is "x", not ".".
						if( api.startsWith("org.") ) {
							tv.setTextColor(Util.COLOR_ORANGE );
						} else if( api.startsWith("java.") ) {
							tv.setTextColor(Util.COLOR_CYAN );
						} else if( api.startsWith("javax.") ) {
							tv.setTextColor(Util.COLOR_RED );
						} else {
							tv.setTextColor(Util.COLOR_GREEN );
						}
						mApisLayout.addView(tv);
					}
				}
			} else {
				mApisLayout.addView(createListElement(mCtx.getString( R.string.no_apis_used )));
			}
		}
	}
	
	/**
	 * Reads the whole asset into memory, decodes it with the platform default charset and parses
	 * it as one JSON object. IO and parse errors are logged and leave knownLibs null.
	 */
	private void loadKnownLibs() {
		if( knownLibs == null ) {
		  AssetManager assets = mCtx.getResources().getAssets();
		  
		  try {
			InputStream is = assets.open("tpp.json");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			try {
				Util.copy(is, os);
			} finally {
				is.close();
			}
			
			String source = new String(os.toByteArray());
			knownLibs = new JSONObject(source);
		
		  } catch (IOException e) {
			  LOGGER.error(e.getMessage(), e);
		  } catch (JSONException e) {
			  LOGGER.error(e.getMessage(), e);
		  }
		}
	}
	
	/**
	 * Expects knownLibs to be loaded. If several keys are package prefixes of libname, the result follows
	 * the key iteration order. Returns null when none match.
	 */
	private String getKeyMatch(String libname) {
		Iterator<String> i = knownLibs.keys();
		String s;
		while( i.hasNext() ) {
			s = i.next();
			// Example: key "com.foo" matches "com.foo" and "com.foo.Bar", but not "com.foobar".
			if( libname.equals(s) || libname.startsWith(s + ".") ) {
				return s; 
			}
		}
		return null;
	}
	
	/**
	 * Splits the reported packages into known libraries and other packages, each in its own
	 * section; both are cleared first, and only format 1 refills them.
	 */
	private void handleLibAnalyzer(JSONObject report, int format) {
		if( mPackagesLayout == null ) {
			mPackagesLayout = (LinearLayout) mView
				.findViewById(R.id.app_detail_report_other_packages);
		}
		
		mPackagesLayout.removeAllViews();
		
		if( mLibsLayout == null ) {
			mLibsLayout = (LinearLayout)mView.findViewById(R.id.app_detail_report_libs);
		}
		mLibsLayout.removeAllViews();
		
		if( format == 1 ) {
			JSONArray tpp = report.optJSONArray("third_party_packages");
				// Must run before getKeyMatch, which iterates knownLibs directly.
				loadKnownLibs();
				// display detected libs
			Set<String> detected = new HashSet<String>();
				// display not detected libs (for white listing)
			Set<String> unknown = new HashSet<String>();
			
			if( tpp != null && tpp.length() > 0 ) {
				for( int i = 0; i < tpp.length(); i++) {
					// Missing entries become "n/a" and are then matched like any other name.
					String classpath = tpp.optString(i, "n/a");
					// Names in JVM type descriptor form, starting with "L" and ending with ";",
					// are left out of both sections.
					if (classpath.startsWith("L") && classpath.endsWith(";") ) {
						continue; // ignore
					}
					// The first known-library key that is a package prefix of the class path wins.
					// "com.foo" claims "com.foo.Bar" but not "com.foobar.X".
					String key = getKeyMatch(classpath);
					// The sets merge duplicates, so many classes of one library produce a single
					// entry under its key.
					if( key != null ) { // detected lib
						detected.add(key);
					} else {
						unknown.add(classpath);
					}
				}
				
				// show detected libs
				String [] d = detected.toArray(new String[detected.size()]);
				// Sorting gives an alphabetical display independent of set order.
				Arrays.sort(d);
				// show unknown / other packages
				String [] u = unknown.toArray(new String[unknown.size()]);
				Arrays.sort(u);
				
				if( d.length > 0 ) {
                    for (String s : d) {
                        try {
                            // A key whose value is not a JSON object throws; that library is
                            // logged and skipped.
                            mLibsLayout.addView(createLibListElement(s, knownLibs.getJSONObject(s)));
                        } catch (JSONException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
				} else {
					mLibsLayout.addView( createListElement(mCtx.getString( R.string.no_libraries_found )));
				}	
				
				if( u.length > 0 ) {
                    for (String s : u) {
                        // Blank names are not displayed.
                        if (!s.trim().equals("")) {
                            mPackagesLayout.addView(createListElement(s, true));
                        }
                    }
				} else {
					mPackagesLayout.addView( createListElement(mCtx.getString( R.string.no_libraries_found )));
				}	
			} else {
				// With no "third_party_packages" array, or an empty one, both sections show the
				// no-libraries message.
				mLibsLayout.addView( createListElement(mCtx.getString( R.string.no_libraries_found )));
				mPackagesLayout.addView( createListElement(mCtx.getString( R.string.no_libraries_found )));
			}
		
		}
	}
	/**
	 * PackageView builds a square tree view from the report; only its size depends on the path
	 * taken. The phone path is used when the right column exists, and the other path sizes the
	 * tree from the container's current width.
	 */
	private void handlePTreeAnalyzer(JSONObject report, int format) {
		
		PackageView pView = new PackageView( format );
		View treeView = null;
		
		if( mPTreeLayout == null ) {
			mPTreeLayout = (LinearLayout)mView.findViewById(R.id.app_detail_report_packagetree);
		}
		
		if( mRightLayout == null ) {
			mRightLayout = (LinearLayout)mView.findViewById(R.id.app_detail_report_column_right);
		}
		
		if( mLeftLayout == null ) {
			mLeftLayout = (LinearLayout)mView.findViewById(R.id.app_detail_report_column_left);
		}
		
		LinearLayout.LayoutParams params;

		if( isPhone && mRightLayout != null ) {
			// size the tree to the display width
			mPTreeLayout.removeAllViews();
			
			WindowManager wm = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point displaySize = new Point();
			display.getSize(displaySize);
			int width = displaySize.x;
			
			// Used only in the debug log below.
			int fullWeight = (int)(mLeftLayout.getWeightSum() + mRightLayout.getWeightSum());
			
			LOGGER.debug("handlePTreeAnalyzer: right column layout weight: "+mRightLayout.getWeightSum()+", parent total weight: "+fullWeight);
			
			// Example: a 1080-pixel-wide display with 16 pixels of padding on each side of the
			// right column gives a 1048 by 1048 tree, while its layout params stay 1080 by 1080.
			int treeViewSize = width - (mRightLayout.getPaddingLeft()+mRightLayout.getPaddingRight());
			treeView = pView.getView(report,
					mCtx,
					treeViewSize,
					treeViewSize,
					isPhone
					);
			params = new LinearLayout.LayoutParams(width, width);
		} else {
			mPTreeLayout.removeAllViews();
			
			// getWidth reports the width from the last layout pass, and is 0 before the first one.
			int pTreeWidth = mPTreeLayout.getWidth();

			treeView = pView.getView(report,
					mCtx,
					pTreeWidth,
					pTreeWidth,
					isPhone
					);
			

			params = new LinearLayout.LayoutParams(pTreeWidth, pTreeWidth);
		}

		treeView.setLayoutParams(params);
		mPTreeLayout.addView(treeView);

	}

	/**
	 * Fills title, package name and version from the report, then replaces the title with the
	 * installed label and sets the icon. If the package is not installed, the lookup failure is
	 * logged and the report's title stays. A missing "packagename" falls back to this app's own
	 * package for the icon lookup.
	 */
	private void handleManifestAnalyzer(JSONObject report, int format) {
		
		if( mTitle == null ) {
			mTitle = (TextView)mView.findViewById(R.id.app_detail_report_appname);
		}
		
		mTitle.setText(report.optString("title", NA));
		mTitle.setTypeface(FontCenter.getInstance(mCtx).getMidFont());
		
		((TextView)mView.findViewById(R.id.app_detail_report_packagename))
			.setText(report.optString("packagename", NA));
		
		String version = report.optString("version", NA);
		String versionCode = report.optString("versioncode", NA);
		((TextView)mView.findViewById(R.id.app_detail_report_version))
			.setText("Version: "+version+" ("+versionCode+")");
		
		ImageView iv = (ImageView)mView.findViewById(R.id.app_detail_report_icon);
		try {
			Drawable appIcon = mPackMan.getApplicationIcon(report.optString("packagename", mCtx.getPackageName()));
			ApplicationInfo appInfo = mPackMan.getApplicationInfo(report.optString("packagename", mCtx.getPackageName()), PackageManager.GET_META_DATA);
			mTitle.setText(mPackMan.getApplicationLabel(appInfo));
			iv.setImageDrawable(appIcon);
			
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.error("could not find our own app icon", e);
		}
		
		LinearLayout permissionsLayout = (LinearLayout)mView
				.findViewById(R.id.app_detail_report_permissions);
		permissionsLayout.removeAllViews();
	    JSONArray permissions = report.optJSONArray("permissions");

	    // Each permission is resolved on this device. Resolved ones are listed by label in report
	    // order, and unresolved ones are appended at the end in monospace.
	    if( permissions != null && permissions.length() > 0 ){
		    List<String> unknownPermissions = new ArrayList<String>();
	    	for ( int i = 0; i < permissions.length(); i++) {
	    		String permName = permissions.optString(i, "n/a");
	    		try {
					PermissionInfo pi = mPackMan.getPermissionInfo(permName, PackageManager.GET_META_DATA);
					// The description is loaded first, so it can serve as the fallback when the
					// label lookup fails.
					String desc = (String)pi.loadDescription(mPackMan);
					try {
						// The label is resolved through the declaring package's resources. If it cannot be
						// resolved, the description is used instead. If there is no description
						// either, the permission is listed as unknown.
						String s = mPackMan.getResourcesForApplication( pi.packageName ).getString( pi.labelRes );
						// Only the first character is uppercased, e.g. "read your contacts"
						// becomes "Read your contacts"; an empty label adds no row.
						char [] chars = s.toCharArray();
						if( chars.length != 0 ) {
							chars[0] = Character.toUpperCase(chars[0]);
							permissionsLayout.addView( createListElement(new String(chars)) );
						}
					} catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
						if ( desc != null ) {
				    		permissionsLayout.addView( createListElement(desc) );
						} else {
				    		LOGGER.warn( "Permission label not found for " + pi.name );
				    		unknownPermissions.add(pi.name);
						}
					}
		    	} catch (PackageManager.NameNotFoundException e) {
		    		// Permissions not declared by any package on this device end up in the unknown
		    		// list.
		    		LOGGER.warn( "Permission info not found for " + permName );
		    		unknownPermissions.add(permName);
		    	}
	    	}
	    	for(String p : unknownPermissions){
	    		permissionsLayout.addView(createListElement( p, true ));
	    	}
	    }else{
	    	permissionsLayout.addView( createListElement( mCtx.getString( R.string.no_permissions_required ) ) );
	    }
	       
		LinearLayout featuresLayout = (LinearLayout)mView
				.findViewById(R.id.app_detail_report_features);
		featuresLayout.removeAllViews();
		
		JSONArray features = report.optJSONArray("features");
		if( features != null && features.length() > 0 ) {
			
    		for (int i = 0; i < features.length(); i++) {
    			String temp = features.optString(i, "n/a");
    			// Entries whose text is "null" are shown as "n/a".
    			if (temp.equals("null")) {
    				featuresLayout.addView( createListElement("n/a", true ) );
    			} else {
    				featuresLayout.addView( createListElement(temp, true) );
    			}
    		}
		} else {
			featuresLayout.addView(createListElement(mCtx.getString( R.string.no_features_required )));
		}
	}

	/**
	 * Format 0 shows the no-URIs message. Otherwise suspicious URIs are listed first in red under
	 * their header, then regular URIs, with a heading for the regular list only when suspicious
	 * ones precede it. If both lists are empty, the no-URIs message is shown.
	 */
	private void handleUriAnalyzer(JSONObject report, int format) {
		LinearLayout ll = (LinearLayout)mView.findViewById(R.id.app_detail_report_uris);	
		if( ll != null ) {
			ll.removeAllViews();

			if (format == 0) {
				ll.addView( createListElement( mCtx.getString( R.string.no_uris_found ) ) );
			} else {
				JSONArray suspUris = report.optJSONArray("suspicious_uris_used_in_application");
				JSONArray uris = report.optJSONArray("uris_used_in_application");
	
				boolean suspUrisAvailable = suspUris != null && suspUris.length() > 0;
				boolean urisAvailable = uris != null && uris.length() > 0;
	
				if (suspUrisAvailable) {
					for (int i = 0; i < suspUris.length(); i++) {
						String currentSuspUri = suspUris.optString(i, null);
						if ( currentSuspUri != null ) {
							// The header is added together with the first entry, so a header only
							// appears when that entry is non-null.
							if( i == 0 ){
								TextView header = new TextView( mCtx );
								header.setTextColor( Util.COLOR_RED);
								header.setTypeface(null, Typeface.BOLD);
								header.setText(SUSPICIOUS_URIS_TEXT);
								header.setPadding(0, 0, 0, 8);
								ll.addView( header );
							}
							TextView tv = createListElement( currentSuspUri, true );
							// Each URI stays on one line and is ellipsized at the end instead of
							// wrapping.
							tv.setHorizontallyScrolling(true);
							tv.setTextColor(Util.COLOR_RED);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							// The bottom padding on the last suspicious URI separates the list
							// from the regular-URI heading.
							if( (i+1) == suspUris.length() )
								tv.setPadding(0, 0, 0, 8);
							ll.addView( tv );
						}
					}
				}
				if (urisAvailable) {
					if( suspUrisAvailable ){
						TextView header = new TextView( mCtx );
						header.setTypeface(null, Typeface.BOLD);
						header.setText( REGULAR_URIS_TEXT );
						header.setTextColor( Util.COLOR_BLACK );
						header.setVisibility( View.VISIBLE );
						header.setPadding(0, 0, 0, 8);
						ll.addView( header );
					}
					for (int i = 0; i < uris.length(); i++) {
						String currentUri = uris.optString(i, null);
						if (currentUri != null) {
							TextView tv = createListElement( currentUri, true );
							tv.setHorizontallyScrolling(true);
							tv.setTextColor(Util.COLOR_BLACK);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setVisibility( View.VISIBLE );
							ll.addView( tv );
						}
					}
				}
				if( !suspUrisAvailable && !urisAvailable ){
					ll.addView( createListElement( mCtx.getString(R.string.no_uris_found) ) );
				}
				ll.refreshDrawableState();
			}
		}
	}

	/**
	 * Format 0, or a report without a non-empty "name" array, leaves the section empty. This is
	 * also how createAdvancedReport clears it when no signature report exists.
	 */
	private void handleSignatureAnalyzer(JSONObject report, int format) {
		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.app_detail_report_signature);	
		if( ll != null ) {
			ll.removeAllViews();
			if ( format != 0 ){
				JSONArray signatureNames = report.optJSONArray("name");

				if (signatureNames != null && signatureNames.length() > 0) {
					analysisResultCount += 1;
					TextView header = createSubsectionHeader(SIGNATURES);
					ll.addView(header);
					for (int i = 0; i < signatureNames.length(); i++) {
						final String sig = signatureNames.optString(i, null);
						if (sig != null) {
							// Underscores become spaces, so "A_B" is shown as "A B".
							TextView tv = createListElement( sig.replaceAll("_", " ") );
							tv.setTextColor(Util.COLOR_RED);
							tv.setTypeface(null, Typeface.BOLD);
							ll.addView(tv);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only formats 1 to 4 are displayed, with the four categories in the fixed order below.
	 * Privacy leaks always get their own header and leak translation; malicious activities get
	 * theirs only from format 3 on, and below that they fall through to the generic branch.
	 */
	private void handleThreatAnalyzer(JSONObject report, int format) {
		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.app_detail_report_threat);
		ll.removeAllViews();
		
		if( format >= 1 && format <= 4) {
    		String[] displayableCategories = new String[] {
    				"malicious_activities",
    				"privacy_leaks",
    				"confidential_sources",
    				"suspicious_functions"
    		};
    		// Built with the same capitalize-and-replace steps as readableName, so the comparison
    		// below matches the first category.
    		final String MALICIOUS_CODE = Util.capitalize("malicious_activities".replaceAll("_", " "));
    		for(String category : displayableCategories){
    			if( category != null && !category.equals("alarm_code") ){
    				LOGGER.trace("found threat category: "+category);
    				JSONArray entries = report.optJSONArray(category);
    				if (entries != null && entries.length() > 0){

    			  		// Counts every entry, including ones later skipped from display.
    			  		analysisResultCount += entries.length();
    					String readableName = Util.capitalize(category.replaceAll("_", " ") );
    						// privacy leaks have special treatment
			    			if( readableName.equals("Privacy Leaks") ){
			    				TextView header = createSubsectionHeader(mCtx.getString(R.string.header_privacy_leak) );
	    						header.setTextColor( Util.COLOR_RED );
			    				ll.addView( header );
			    				for( int i = 0; i < entries.length(); ++i ){
			    					String leak = entries.optString(i, null);
			    					if( leak != null ){
			    						TextView tv = createListElement( 
			    								Util.translateLeak(leak) );
			    						tv.setTextColor(Util.COLOR_RED);
			    						ll.addView( tv );
			    					}
			    				}
			    			}else if ( format >= 3 && readableName.equals(MALICIOUS_CODE) ){ // malicious behavior has special treatment
			    				TextView header = createSubsectionHeader(mCtx.getString(R.string.header_maliciouse_code) );
			    				header.setTextColor( Util.COLOR_RED);
			    				ll.addView( header );
			    				for( int i = 0; i < entries.length(); ++i ){
			    					String leak = entries.optString(i, null);
			    					if( leak != null ){
				    					TextView tv = createListElement( leak.replaceAll("_", " ") );
			    						tv.setTextColor( Util.COLOR_RED );
			    						ll.addView( tv );
			    					}
			    				}
			    			} else {
			    				ll.addView( createSubsectionHeader( readableName ) );
			    				for( int i = 0; i < entries.length(); ++i ){
			    					String s = entries.optString(i, null);
			    					if( s != null ){
			    						// exceptions:
			    						if(s.equals( "Media_recorder_to_network" ) ) {
			    							s = mCtx.getString(R.string.source_media_recorder); 
			    						} else if(s.equals("Call_USSD") || s.equals("Call_number") ) {
			    							continue;
			    						}
			    						ll.addView( createListElement( Util.translate( s ) ) );
			    					}
			    				}
			    			}
		    		}
    			}
    		}
    	}
		// Because handleAnalyzers resets the counter just before this handler, only threat entries
		// count. An empty report or a format outside 1 to 4 therefore shows the clean-app message.
		if( analysisResultCount == 0 ) {
			ll.addView( createListElement(mCtx.getString( R.string.this_app_seams_clean )) );
		}
	}

	private AppEntry loadApp(String packagename, int versioncode) {
	    // Looks the entry up by package name and version code through the application context.
	    return AppEntry.getAppEntry( mCtx.getApplicationContext(), packagename, versioncode );
	}
}
