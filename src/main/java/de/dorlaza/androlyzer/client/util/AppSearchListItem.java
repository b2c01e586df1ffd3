/*
 * Holds the name, report and icon URLs, alarm code and four alarm counts of one app for the search
 * result list. One constructor reads a server JSON object; the other copies a local app entry and
 * its report metadata, setting both URLs to LOCAL_REPORT so the adapter can tell the two apart.
 */
package de.dorlaza.androlyzer.client.util;

import android.graphics.drawable.Drawable;

import de.dorlaza.androlyzer.client.database.AppEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience container class for a queried app. Stores app data and status for
 * use in search result list. Reads app data entries from JSON from server.
 * 
 * 
 */
public class AppSearchListItem {
	/**
	 * Appended to every report URL read from JSON: a URL R becomes R?embedded=true.
	 */
	private static final String HIDE_WEBSITE_HEADER = "?embedded=true";
	public static final String APP_NAME_KEY = "title";
	public static final String APP_URL_KEY = "reporturl";
	public static final String APP_ICON_URL_KEY = "imgurl";
	public static final String ALARM_CODE_KEY = "alarm_code";
	public static final String MALICIOUS_COUNT_KEY = "malicious_activities";
	public static final String PRIVACY_LEAK_COUNT_KEY = "privacy_leaks";
	public static final String CONFIDENTIAL_COUNT_KEY = "confidential_sources";
	public static final String SUSPICIOUS_COUNT_KEY = "suspicious";
	public static final String HASH_KEY = "hash";
	public static final String VERSION_CODE_KEY = "versioncode";
	public static final String PACKAGE_NAME_KEY = "packagename";
	public static final String LOCAL_REPORT = "Local";

	public String appName;
	public String appPackageName;
	public int appVersionCode;
	public String appVersion;
	public String appUrl;
	public String appIconUrl;
	public Drawable appIcon;

	public int alarmCode;
	public int maAlarmCount;
	public int prAlarmCount;
	public int coAlarmCount;
	public int suAlarmCount;

	/**
	 * getString and getInt throw JSONException when a key is missing or its value cannot be read
	 * as the requested type, so a partial server object yields no item. Package name and version
	 * fields stay unset here.
	 */
	public AppSearchListItem(JSONObject json) throws JSONException {
		this.appName = json.getString(APP_NAME_KEY);
		this.appUrl = json.getString(APP_URL_KEY) + HIDE_WEBSITE_HEADER;
		this.appIconUrl = json.getString(APP_ICON_URL_KEY);
		this.alarmCode = json.getInt(ALARM_CODE_KEY);
		this.maAlarmCount = json.getInt(MALICIOUS_COUNT_KEY);
		this.prAlarmCount = json.getInt(PRIVACY_LEAK_COUNT_KEY);
		this.coAlarmCount = json.getInt(CONFIDENTIAL_COUNT_KEY);
		this.suAlarmCount = json.getInt(SUSPICIOUS_COUNT_KEY);
	}

	public AppSearchListItem(AppEntry appEntry) {
		this.appName = appEntry.getTitle();
		// The report metadata must be present; it is dereferenced below without a check.
		AppEntry.ReportMeta reportMeta = appEntry.getReportMeta();
		this.appUrl = LOCAL_REPORT;
		this.appIconUrl = LOCAL_REPORT;
		this.appPackageName = appEntry.getPackageName();
		this.appVersionCode = appEntry.getVersionCode();
		this.appVersion = appEntry.getVersionName();
		this.alarmCode = reportMeta.alarmCode;
		// Signature hits count as malicious: 2 malicious activities and 1 signature give a badge
		// of 3.
		this.maAlarmCount = reportMeta.maliciousCount
				+ reportMeta.signatureCount;
		this.prAlarmCount = reportMeta.leaksCount;
		this.coAlarmCount = reportMeta.sourceCount;
		this.suAlarmCount = reportMeta.suspiciousCount;
	}

}
