/*
 * Fills a fragment's report screen from an analysis report given as a JSON object. generate is the
 * entry point: it stores the app entry, sets the toolbar's uninstall item, then createSimpleReport
 * runs the signature, threat and title steps in that order over the report's "analyzers" object.
 * These steps share analysisResultCount, which is reset first and read last to decide whether the
 * "clean" panel shows. List rows and headers are built at runtime as TextViews and added to layout
 * containers found in the fragment's view.
 */
package de.dorlaza.androlyzer.client.util;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleReportViewGenerator implements IReportViewGenerator {
	public static final String SIGNATURES = "Known malware";

	private static final Logger LOGGER = Logger.getLogger(SimpleReportViewGenerator.class);
	private final String NA = "n/a";

	private View mView;
	private Context mCtx;
	private CheckBox mAutoAnalyzeCheckbox;
	private LayoutInflater mLayoutInflater;
	private TextView mTitle;
	private PackageManager mPackMan;
	
	/**
	 * Findings counted by the current generate call: one for a non-empty signature list, however
	 * many names it holds, plus one for every entry in each displayed threat category.
	 */
	private int analysisResultCount;

	private SharedPreferences settings;
	private AppEntry appEntry;
	private Fragment fragment;

	/**
	 * The fragment's view must already exist here, because its context, package manager and
	 * preferences are all taken from it.
	 */
	public SimpleReportViewGenerator(final Fragment fragment) {
		this.fragment = fragment;
		mView = fragment.getView();
		mCtx = mView.getContext();
		mPackMan = mCtx.getPackageManager();
		settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
	}

	@Override
	public void refresh(String packagename, int versioncode) {
		AppEntry app = loadApp(packagename, versioncode);
		refresh(app);
	}

	public void refresh(final AppEntry entry) {

	}

	@Override
	public boolean generate(AppEntry entry, JSONObject report) {
		// Assigned before the null check, because handleManifestAnalyzer later reads the title
		// from this field.
		appEntry = entry;
		boolean success = false;
		if (entry != null) {
			refresh(entry);
			showOrHideUninstallOption(entry);
			if (report != null) {
				JSONObject reports;
				try {
					reports = report.getJSONObject("analyzers");
					success = createSimpleReport(reports);
				} catch (JSONException e) {
					LOGGER.error("Error while parsing app report.\n" + e.getMessage(), e);
				}
			} else {
				LOGGER.error("report is null!");
			}

		} else {
			LOGGER.error("AppEntry is null!");
		}
		return success;
	}

	/**
	 * The counter is reset before the handlers run so findings from an earlier report don't hide
	 * the clean panel. A missing analyzer section throws out of here, and the clean panel's
	 * visibility is then left as it was.
	 */
	private boolean createSimpleReport(final JSONObject reports) throws JSONException {
		analysisResultCount = 0;
		handleSignatures(reports);
		handleThreats(reports);
		handleManifestAnalyzer(reports);
		if(analysisResultCount == 0){
			mView.findViewById(R.id.app_detail_report_simple_clean).setVisibility(View.VISIBLE);
		}
		else{
			mView.findViewById(R.id.app_detail_report_simple_clean).setVisibility(View.GONE);
		}
		return true;
	}

	private void handleSignatures(final JSONObject reports) throws JSONException {
		// Each analyzer's section is keyed by its legacy name and must hold a "report" object and
		// an int "format"; if either is absent, a JSONException is thrown.
		JSONObject report = reports.getJSONObject(AbstractAnalyzer.getLegacyName(SignatureAnalyzer.class)).getJSONObject("report");
		int format = reports.getJSONObject(AbstractAnalyzer.getLegacyName(SignatureAnalyzer.class)).getInt("format");
		handleSignatureAnalyzer(report, format);
	}

	private void handleThreats(final JSONObject reports) throws JSONException {
		JSONObject report = reports.getJSONObject(AbstractAnalyzer.getLegacyName(ThreatAnalyzer.class)).getJSONObject("report");
		int format = reports.getJSONObject(AbstractAnalyzer.getLegacyName(ThreatAnalyzer.class)).getInt("format");
		handleThreatAnalyzer(report, format);
	}


	/**
	 * Looks for the toolbar in the view's grandparent first and, failing that, one level higher.
	 * The uninstall item is hidden for whitelisted packages and shown for all others.
	 */
	private void showOrHideUninstallOption(AppEntry entry) {
		if (mView == null && fragment != null) {
			mView = fragment.getView();
		}

		if (mView != null && mView.getParent() != null) {
			ViewParent parentView = mView.getParent().getParent();
			Toolbar tb = (Toolbar) ((View) parentView).findViewById(R.id.toolbar);
			if (tb == null) {
				tb = (Toolbar) ((View) parentView.getParent()).findViewById(R.id.toolbar);
			}
			MenuItem mUninstallButton = tb.getMenu().findItem(R.id.menu_uninstall);

			if (mUninstallButton != null) {
				if (ApplicationIterator.isInWhitelist(entry.getPackageName())) {
					mUninstallButton.setVisible(false);
				} else {
					mUninstallButton.setVisible(true);
				}
			}
		}
	}

	/**
	 * The container is cleared before the format check, so a format of 0 empties it while leaving
	 * the section's visibility unchanged. Names are shown with underscores turned into spaces,
	 * e.g. "Foo_Bar" becomes "Foo Bar"; entries for which optString returns null are skipped.
	 */
	private void handleSignatureAnalyzer(final JSONObject report, final int format) {
		final LinearLayout ll = (LinearLayout) mView.findViewById(R.id.app_detail_report_simple_malware_content);
		if (ll != null) {
			ll.removeAllViews();
			if (format != 0) {
				JSONArray signatureNames = report.optJSONArray("name");
				if (signatureNames != null && signatureNames.length() > 0) {
					analysisResultCount ++;
					final TextView header = createSubsectionHeader(SIGNATURES, R.color.app_detail_info_on_black);
					ll.addView(header);
					for (int i = 0; i < signatureNames.length(); i++) {
						String sig = signatureNames.optString(i, null);
						if (sig != null) {
							TextView tv = createListElement(sig.replaceAll("_", " "));
							tv.setTextColor(mCtx.getResources().getColor(R.color.app_detail_info_on_black));
							ll.addView(tv);
						}
					}
					mView.findViewById(R.id.app_detail_report_simple_malware).setVisibility(View.VISIBLE);
				} else {
					mView.findViewById(R.id.app_detail_report_simple_malware).setVisibility(View.GONE);
				}
			}
		}
	}

	private void handleThreatAnalyzer(final JSONObject report, final int format) {

		// Only these categories are read, in this order; any other key in the threat report is
		// ignored.
		final String[] displayableCategories = {
				"malicious_activities",
				"privacy_leaks",
				"confidential_sources",
				"suspicious_functions"};

		String MALICIOUS_CODE = Util.capitalize("malicious_activities".replaceAll("_", " "));

		final LinearLayout malwareAndPrivacyContent = (LinearLayout) mView.findViewById(R.id.app_detail_report_simple_malicious_and_privacy_content);
		malwareAndPrivacyContent.removeAllViews();
		final LinearLayout suspiciousAndConfedentialContent = (LinearLayout) mView.findViewById(R.id.app_detail_report_simple_suspicious_and_confidential_content);
		suspiciousAndConfedentialContent.removeAllViews();

		int redCount = 0;
		int yellowCount = 0;
		for (String category : displayableCategories) {
			JSONArray entries = report.optJSONArray(category);
			if (entries != null && entries.length() > 0) {
				LOGGER.debug("found threat category: " + category);
				// Every entry counts toward the total, including ones skipped or not shown below.
				analysisResultCount += entries.length();
				String readableName = Util.capitalize(category.replaceAll("_", " "));
				// Malicious activities get the fixed header "Malicious Code", and a category whose
				// readable name is exactly "Privacy Leaks" goes through translateLeak; both go
				// into the red panel. Every other category goes into the yellow panel.
				if (readableName.equals(MALICIOUS_CODE)) {
					final TextView header = createSubsectionHeader("Malicious Code", R.color.app_detail_text_on_red);
					malwareAndPrivacyContent.addView(header);
					for (int i = 0; i < entries.length(); i++) {
						// Incremented before the null check, so the red panel shows even when no
						// row was added.
						redCount++;
						String leak = entries.optString(i, null);
						if (leak != null) {
							TextView tv = createListElement(leak.replaceAll("_", " "));
							tv.setTextColor(mCtx.getResources().getColor(R.color.app_detail_text_on_red));
							malwareAndPrivacyContent.addView(tv);
						}
					}
				} else if (readableName.equals("Privacy Leaks")) {
					final TextView header = createSubsectionHeader(readableName, R.color.app_detail_text_on_red);
					malwareAndPrivacyContent.addView(header);
					for (int i = 0; i < entries.length(); i++) {
						redCount++;
						String leak = entries.optString(i, null);
						if (leak != null) {
							TextView tv = createListElement(Util.translateLeak(leak));
							tv.setTextColor(mCtx.getResources().getColor(R.color.app_detail_text_on_red));
							malwareAndPrivacyContent.addView(tv);
						}
					}
				} else {
					suspiciousAndConfedentialContent.addView(createSubsectionHeader(readableName, R.color.app_detail_text_on_yellow));
					for (int i = 0; i < entries.length(); i++) {
						// Counted before the skip below, so a list of only "Call_USSD" or
						// "Call_number" still shows the yellow panel with just its header.
						yellowCount++;

						String s = entries.optString(i, null);
						if (s != null) {
							if (s.equals("Media_recorder_to_network")) {
								// Keeps the first 14 characters, "Media_recorder", before
								// translation.
								s = s.substring(0, 14);
							} else if (s.equals("Call_USSD") || s.equals("Call_number")) {
								continue;
							}
							TextView element = createListElement(Util.translate(s));
							element.setTextColor(mCtx.getResources().getColor(R.color.app_detail_text_on_yellow));
							suspiciousAndConfedentialContent.addView(element);
						}
					}
				}
			}
		}
		final RelativeLayout malwareAndPrivacy = (RelativeLayout) mView.findViewById(R.id.app_detail_report_simple_red_reports);
		final RelativeLayout suspiciousAndConfedential = (RelativeLayout) mView.findViewById(R.id.app_detail_report_simple_yellow_reports);

		// Each panel is visible only when its counter is non-zero.
		if (redCount == 0) {
			malwareAndPrivacy.setVisibility(View.GONE);
		} else {
			malwareAndPrivacy.setVisibility(View.VISIBLE);
		}

		if (yellowCount == 0) {
			suspiciousAndConfedential.setVisibility(View.GONE);
		} else {
			suspiciousAndConfedential.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only sets the title from the stored app entry; the report argument is not read.
	 */
	private void handleManifestAnalyzer(final JSONObject report) {
		// The title view is looked up once and then reused.
		if (mTitle == null) {
			mTitle = (TextView) mView.findViewById(R.id.app_detail_report_appname);
		}
		mTitle.setText(appEntry.getTitle());
	}

	private TextView createSubsectionHeader(final String text, final int color)
	{
		// Calls the three-argument overload directly, so headers get no bullet and use a size of
		// 20.
		final TextView tv = createListElement(text, false, 20);
		tv.setTextColor(mCtx.getResources().getColor(color));
		tv.setTypeface(FontCenter.getInstance(mCtx).getBoldFont());
		// The cast holds because createListElement always sets LinearLayout.LayoutParams; the
		// margins here are in pixels.
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
		
		lp.topMargin = 6;
		lp.bottomMargin = 4;
		tv.setLayoutParams(lp);
		
		return tv;
	}

	private TextView createListElement(final String text)
	{
		return createListElement(text, false);
	}
	
	private TextView createListElement(final String text, boolean monospace)
	{
		// Non-monospace text gets a bullet and a space, e.g. "Foo" becomes "• Foo"; monospace text
		// gets the bullet with no space.
		return createListElement(
				"\u2022" + (monospace ? "" : " ") + text,
				monospace,
				14);
	}
	
	
	private TextView createListElement(final String text, boolean monospace, int textSize)
	{
		final TextView tv = new TextView(mCtx);
		LinearLayout.LayoutParams params
			= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setText(text);
		// Monospace rows are 4 smaller than requested, e.g. 14 becomes 10; other rows use the
		// mid-weight font at the given size.
		if (monospace) {
			tv.setTypeface(Typeface.MONOSPACE);
			tv.setTextSize(textSize - 4);
		} else {
			tv.setTypeface(FontCenter.getInstance(mCtx).getMidFont());
			tv.setTextSize(textSize);
		}

		return tv;
	}
	
	
	/**
	 * Shows a dialog with the analysis help text; its OK button only dismisses it.
	 */
	private View.OnClickListener appInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
			ab.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			ab.setTitle("App information");
			ab.setMessage(R.string.analysis_result_help);
			ab.create().show();
		}
	};

	private AppEntry loadApp(String packagename, int versioncode) {
		// Uses the application context rather than the fragment's view context.
		return AppEntry.getAppEntry(mCtx.getApplicationContext(), packagename, versioncode);
	}
}
