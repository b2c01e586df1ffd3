package de.dorlaza.androlyzer.client.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Iterates all scan results and extracts allowed and suspicious api calls (=
 * sources).
 */
public class SourceListLoader
		extends AsyncTaskLoader<Map<String, List<Integer>>>
{

	private static final Logger log = Logger.getLogger(SourceListLoader.class);

	public static final String KEY_THREAT_ANALYZER = "de.dorlaza.androlyzer.client.analyzer.ThreatAnalyzer";
	public static final String KEY_REPORT = "report";
	public static final String KEY_SOURCES = "confidential_sources";
	public static final String KEY_SUSPICIOUS = "suspicious_functions";
	/**
	 * This order defines the rows of the source list and must match KEY_NEW_SOURCE_NAMES and the
	 * icon switch in SourceListAdapter.
	 */
	public static final String KEY_ALL_SOURCES[] = new String[] {
			// compatible with source names
			"Location", "Camera_hardware", "Calendar", "SMS", "IMEI",
			"Start_Media_Recorder", "SIM_ID", "Incoming_NFC", "Contacts",
			"Telephone_number", "Call_logs", "Local_images", };

	final PackageManager mPm;

	public SourceListLoader(Context context)
	{
		super(context);
		mPm = getContext().getPackageManager();
	}

	/**
	 * Returns sourceAlarmCodes, a {@link LinkedHashMap} mapping each source to
	 * a list of all severity codes which occurred for each app report.
	 */
	@Override
	public LinkedHashMap<String, List<Integer>> loadInBackground()
	{
		// Every source is present even when no app has a report, so the adapter always gets all 12
		// keys.
		LinkedHashMap<String, List<Integer>> sourceAlarmCodes = new LinkedHashMap<String, List<Integer>>();
		for (String source : KEY_ALL_SOURCES)
			sourceAlarmCodes.put(source, new ArrayList<Integer>());
		// iterate installed packages
		List<PackageInfo> pis = new ArrayList<PackageInfo>();
		ApplicationIterator ait = new ApplicationIterator(getContext());
		while (ait.hasNext())
		{
			// next() advances the iterator and getPackageInfo reads the current app. A null result
			// (only filtered apps were left) skips that app.
			PackageInfo pi = ait.next() != null ? ait.getPackageInfo() : null;
			if (pi != null)
				pis.add(pi);
		}
		// get entries
		List<AppEntry> e = Arrays.asList(AppEntry.getAppEntries(getContext(), pis));
		// iterate entries
		for (AppEntry ae : e)
		{
			// if there are reports...
			if (ae.hasReport() || ae.hasLocalReport())
			{
				JSONObject report;
				try
				{
					// ... parse reports
					report = new JSONObject(ae.getReport());
					JSONObject threatReport = report.getJSONObject(
							"analyzers").getJSONObject(
							KEY_THREAT_ANALYZER).getJSONObject(KEY_REPORT);
					JSONArray sources = threatReport
							.getJSONArray(KEY_SOURCES);
					JSONArray suspicious = threatReport
							.getJSONArray(KEY_SUSPICIOUS);
					for (int i = 0; i < suspicious.length(); i++)
						sources.put(suspicious.get(i));

					// The app's overall alarm code is added once for every matching source entry
					// in its report. Names not in KEY_ALL_SOURCES are ignored.
					int alarmcode = ae.getReportMeta().alarmCode;
					// add source info to the array list
					for (int i = 0; i < sources.length(); i++)
					{
						String source = sources.getString(i);
						if (sourceAlarmCodes.containsKey(source))
							sourceAlarmCodes
									.get(source)
									.add(alarmcode);
					}
				}
				catch (JSONException e1)
				{
					// Only this app's report is skipped. Codes it already added before the
					// exception stay in the result.
					log.error("Report processing for source list failed.", e1);
				}
			}
		}

		return sourceAlarmCodes;
	}

	@Override
	protected void onStartLoading()
	{
		// The load is forced on every start, so results are never cached and all reports are
		// parsed again.
		forceLoad();
		super.onStartLoading();
	}

}
