/*
 * Builds a per-source report that lists which apps use a given confidential source, sorted into
 * four groups. loadReport takes a position in the source adapter, shows that source's name and
 * icon, and starts an AsyncTask. The task reads each app's threat-analyzer JSON report off the
 * main thread and groups the titles and icons of the matching apps. onPostExecute stores that map
 * in results, and setContent rebuilds the four lists from it and wires the info icon to a
 * description dialog. The views found in onViewCreated and the adapter from onCreate must already
 * exist before loadReport is called.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.SourceListAdapter;
import de.dorlaza.androlyzer.client.util.UiUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSourceReport extends Fragment {

	// mapping of analyzer names
	public static final String KEY_THREAT_ANALYZER = "de.dorlaza.androlyzer.client.analyzer.ThreatAnalyzer";
	/**
	 * Key of the report object, which is nested under analyzers and then KEY_THREAT_ANALYZER in
	 * each app's JSON.
	 */
	public static final String KEY_REPORT = "report";
	// report data
	public static final String KEY_PRIVACY_LEAKS = "privacy_leaks";
	/**
	 * These keys name both the JSON arrays read from a report and the groups of the results map.
	 * known_malware is only ever used as a group key and is never read from the JSON.
	 */
	public static final String KEY_KNOWN_MALWARE = "known_malware";
	public static final String KEY_MALICIOUS_ACTIVITIES = "malicious_activities";
	public static final String KEY_CONFIDENTIAL_SOURCES = "confidential_sources";
	// descriptions
	public static final String INFO_PREFIX = "info_";

	private static final Logger LOGGER = Logger.getLogger(FragmentSourceReport.class);

	private ProgressBar progress;
	/**
	 * Got through the same getInstance call the list fragment uses; loadReport reads the clicked
	 * position from it.
	 */
	private SourceListAdapter mAdapter;
	private Context mCtx;
	/**
	 * Set by loadReport and read later by onPreExecute and by the info dialog, so it always names
	 * the most recently requested source.
	 */
	private String sourceName;
	private ImageView sourceIcon;
	private TextView sourceText;
	private ImageView blank;
	private LinearLayout malwareLayout, leaksLayout, maliciousLayout, confidentialLayout;
	private LinearLayout sourceReport;
	/**
	 * Maps each group key to app titles and their icons. It is replaced on each finished load and
	 * read by setContent.
	 */
	private Map<String, Map<String, Drawable>> results;
	private ImageView infoIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = getActivity().getApplicationContext();
		mAdapter = SourceListAdapter.getInstance(mCtx);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_source_report, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViews(view);
	}

	private void findViews(View v) {
		blank = (ImageView) v.findViewById(R.id.source_report_blank);
		infoIcon = (ImageView) v.findViewById(R.id.source_report_info);
		progress = (ProgressBar) v.findViewById(R.id.source_report_progress);
		sourceReport = (LinearLayout) v.findViewById(R.id.source_report);
		sourceIcon = (ImageView) v.findViewById(R.id.source_report_icon);
		sourceText = (TextView) v.findViewById(R.id.source_report_text);
		malwareLayout = (LinearLayout) v.findViewById(R.id.source_report_malware_list);
		leaksLayout = (LinearLayout) v.findViewById(R.id.source_report_leaks_list);
		maliciousLayout = (LinearLayout) v.findViewById(R.id.source_report_malicious_list);
		confidentialLayout = (LinearLayout) v.findViewById(R.id.source_report_confidential_list);
	}

	/**
	 * Must run after onViewCreated, because it writes to sourceIcon and the task's onPreExecute
	 * uses the other views.
	 */
	public void loadReport(int position) {
		sourceName = mAdapter.getItem(position);
		sourceIcon.setImageResource(mAdapter.getSourceIconID(position));
		// params[1] must be the Context. doInBackground reads the source name from params[0], not
		// from the field.
		new SourceReportLoadTask().execute(sourceName, mCtx);
	}

	/**
	 * Clears all four lists, so a new load replaces the previous source's entries instead of
	 * adding to them.
	 */
	private void resetLayoutViews() {
		malwareLayout.removeAllViews();
		leaksLayout.removeAllViews();
		maliciousLayout.removeAllViews();
		confidentialLayout.removeAllViews();
	}

	/**
	 * The parameters are the source name and a Context. The result maps each group key to the apps
	 * placed in that group.
	 */
	private class SourceReportLoadTask extends AsyncTask<Object, Void, Map<String, Map<String, Drawable>>> {

		@Override
		protected void onPreExecute() {
			blank.setVisibility(View.GONE);
			// Underscores become spaces for display, so a name A_B is shown as A B.
			sourceText.setText(sourceName.replaceAll("_", " "));
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Map<String, Map<String, Drawable>> doInBackground(Object... params) {
			// This local copy hides the field, so a later loadReport that changes the field cannot
			// alter the matching in this run.
			String sourceName = (String) params[0];
			// retrieve packagemanager
			PackageManager pm = mCtx.getPackageManager();
			// prepare result structure
			Map<String, Map<String, Drawable>> results = new HashMap<>();
			// All four groups are created up front, so setContent can iterate over each one even
			// when no app matched.
			results.put(KEY_CONFIDENTIAL_SOURCES, new HashMap<String, Drawable>());
			results.put(KEY_KNOWN_MALWARE, new HashMap<String, Drawable>());
			results.put(KEY_MALICIOUS_ACTIVITIES, new HashMap<String, Drawable>());
			results.put(KEY_PRIVACY_LEAKS, new HashMap<String, Drawable>());
			// load app list
			AppEntry[] appEntries = AppListAdapter.getInstance((Context) params[1]).getAppEntries();
			// iterate over the result list
			for (AppEntry ae : appEntries) {
				// A JSONException skips only this app. One is thrown for a report lacking the
				// analyzers/KEY_THREAT_ANALYZER/report path or one of the three arrays.
				try {
					// skip if no report file is found at all
					if (!ae.hasReport() && !ae.hasLocalReport()) {
						continue;
					}
					// retrieve report
					JSONObject jsob = new JSONObject(ae.getReport());
					// extract report
					jsob = jsob.getJSONObject("analyzers").getJSONObject(KEY_THREAT_ANALYZER).getJSONObject(KEY_REPORT);
					JSONArray leaks = jsob.getJSONArray(KEY_PRIVACY_LEAKS);
					JSONArray sources = jsob.getJSONArray(KEY_CONFIDENTIAL_SOURCES);
					JSONArray malicious = jsob.getJSONArray(KEY_MALICIOUS_ACTIVITIES);
					int alarmcode = ae.getReportMeta().alarmCode;
					String title = ae.getTitle();
					boolean sourceMatchesCurrentReport = false;
					// The loop keeps going after a hit. One equal entry, compared
					// case-sensitively, is enough to include the app.
					for (int i = 0; i < sources.length(); i++) {
						String source = sources.getString(i);
						if (source.equals(sourceName)) {
							sourceMatchesCurrentReport = true;
						}
					}
					if (sourceMatchesCurrentReport) {
						Drawable ic = null;
						try {
							// If the package is not found, ic stays null and the app is still
							// listed; buildEntry then shows it without an icon.
							ic = pm.getApplicationIcon(ae.getPackageName());
						} catch (PackageManager.NameNotFoundException e) {
							LOGGER.error("Cannot retrieve App icon.");
						}
						// store results in collections
						if (alarmcode == 4) {
							results.get(KEY_KNOWN_MALWARE).put(title, ic);
						} else {
							if (leaks.length() >= 1) {
								results.get(KEY_PRIVACY_LEAKS).put(title, ic);
							} else if (malicious.length() >= 1) {
								results.get(KEY_MALICIOUS_ACTIVITIES).put(title, ic);
							} else {
								results.get(KEY_CONFIDENTIAL_SOURCES).put(title, ic);
							}
						}
					}
				} catch (JSONException e) {
					LOGGER.error("Report processing for source list failed.", e);
				}
			}
			return results;
		}

		@Override
		protected void onPostExecute(Map<String, Map<String, Drawable>> result) {
			progress.setVisibility(View.GONE);
			sourceReport.setVisibility(View.VISIBLE);
			// The result is stored in the field so that setContent reads it on the main thread.
			FragmentSourceReport.this.results = result;
			setContent();
		}

	}

	private void setContent() {
		resetLayoutViews();
		// iterate through map and add views
		for (Map.Entry<String, Drawable> entry : results.get(KEY_KNOWN_MALWARE).entrySet()) {
			malwareLayout.addView(buildEntry(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, Drawable> entry : results.get(KEY_PRIVACY_LEAKS).entrySet()) {
			leaksLayout.addView(buildEntry(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, Drawable> entry : results.get(KEY_MALICIOUS_ACTIVITIES).entrySet()) {
			maliciousLayout.addView(buildEntry(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, Drawable> entry : results.get(KEY_CONFIDENTIAL_SOURCES).entrySet()) {
			confidentialLayout.addView(buildEntry(entry.getKey(), entry.getValue()));
		}
		// add description for source
		infoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createInformationDialog();
			}

			private void createInformationDialog() {
				// Looks up a string resource named INFO_PREFIX plus the lowercased source name, so
				// a source Contacts gives info_contacts. sourceName is read when the icon is
				// tapped, so the dialog follows the latest loadReport.
				int resID = getResources().getIdentifier(INFO_PREFIX + sourceName.toLowerCase(), "string", mCtx.getPackageName());
				// create dialog
				AlertDialog infoDialog = new AlertDialog.Builder(getActivity()).create();
				// configure
				infoDialog.setTitle("Information about: " + sourceName.replaceAll("_", " "));
				infoDialog.setMessage(getString(resID));
				infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// display the dialog to user
				infoDialog.show();
			}
		});
	}

	private View buildEntry(String appName, Drawable icon) {
		LinearLayout ll = new LinearLayout(mCtx);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// add icon
		if (icon != null) {
			ImageView iv = new ImageView(mCtx);
			iv.setImageDrawable(icon);
			// Icons are 20dp square, with 8dp of right padding between the icon and the title.
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(UiUtil.dpToPixel(mCtx, 20), UiUtil.dpToPixel(mCtx, 20));
			iv.setLayoutParams(params);
			iv.setPadding(0, 0, UiUtil.dpToPixel(mCtx, 8), 0);
			ll.addView(iv);
		}
		// add text
		TextView tv = new TextView(mCtx);
		tv.append(appName);
		ll.addView(tv);
		return ll;
	}
}
