/*
 * Copies an app entry's title, package name, version code, version name and APK path into public
 * fields once, at construction; the icon stays null unless the two-argument constructor supplies
 * it.
 */
package de.dorlaza.androlyzer.client.util;

import android.graphics.drawable.Drawable;

import de.dorlaza.androlyzer.client.database.AppEntry;

/**
 * Maps an app entry to a list item.
 * 
 */
public class AppListItem {

	public String appName;
	public String packageName;
	public int versionCode;
	public String version;
	public String apkDir;
	public Drawable appIcon;

	public AppListItem(AppEntry appEntry) {
		this.appName = appEntry.getTitle();
		this.packageName = appEntry.getPackageName();
		this.versionCode = appEntry.getVersionCode();
		this.version = appEntry.getVersionName();
		this.apkDir = appEntry.getAPKPath();
	}

	public AppListItem(AppEntry app, Drawable icon) {
		this(app);
		this.appIcon = icon;
	}

}
