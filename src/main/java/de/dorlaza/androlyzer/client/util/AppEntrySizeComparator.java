/*
 * Orders app entries by app size, largest first, with every scannable entry ahead of every
 * unscannable one; within each group only size decides and equal sizes compare as 0.
 */
package de.dorlaza.androlyzer.client.util;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sort function for sorting apps by filesize.
 * 
 */
class AppEntrySizeComparator implements Comparator<AppEntry>, Serializable {
	private static final long serialVersionUID = 8385949370449158099L;

	@Override
	public int compare(AppEntry appEntry, AppEntry anotherAppEntry) {
		long appEntrySize = appEntry.getAppSize();
		long anotherAppEntrySize = anotherAppEntry.getAppSize();

		return appEntry.isUnscannable() && anotherAppEntry.isUnscannable() ? 
				compareSize(appEntrySize, anotherAppEntrySize) : !appEntry.isUnscannable() && anotherAppEntry.isUnscannable() ? 
						-1 : appEntry.isUnscannable() ? 1 : compareSize(appEntrySize, anotherAppEntrySize);
	}

	private int compareSize(long size, long anotherSize) {
		// Example: sizes 5000 and 3000 give -1, so the 5000 entry comes first.
		return size == anotherSize ? 0 : size > anotherSize ? -1 : 1;
	}
}
