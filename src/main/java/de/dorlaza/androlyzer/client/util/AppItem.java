/*
 * Pairs a display name with an app entry: the name gives its text form and its order, while the
 * getters read through to the entry, which must be set before they are called.
 */
package de.dorlaza.androlyzer.client.util;

import de.dorlaza.androlyzer.client.database.AppEntry;

/**
 * Convenience class for holding data related to an application.
 * 
 */
public class AppItem implements Comparable<AppItem> {

	public String appName;
	public AppEntry appEntry;
	
	@Override
	public String toString() {
		return appName;
	}

	public String getPackageName() {
		return appEntry.getPackageName();
	}

	public String getVersion() {
		return appEntry.getVersionName();
	}

	public String getChecksum() {
		return appEntry.getChecksum();
	}

	public int getVersionCode() {
		return appEntry.getVersionCode();
	}

	@Override
	public int compareTo(AppItem another) {
		// Plain String order, so case counts here.
		return this.appName.compareTo(another.appName);
	}
	
	
}
