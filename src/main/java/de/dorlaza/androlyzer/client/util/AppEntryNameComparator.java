/*
 * Orders app entries by title alone, lowercasing both titles in the default locale and comparing
 * them with a SECONDARY-strength collator, so case is ignored but accents still separate titles.
 */
package de.dorlaza.androlyzer.client.util;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Simple comparator for Application names.
 * 
 */
class AppEntryNameComparator implements Comparator<AppEntry>, Serializable {
	private static final long serialVersionUID = -6947673115385304539L;

	@Override
	public int compare(AppEntry appEntry, AppEntry anotherAppEntry) {
		String appEntryTitle = appEntry.getTitle().toLowerCase(
				Locale.getDefault());
		String anotherAppEntryTitle = anotherAppEntry.getTitle().toLowerCase(
				Locale.getDefault());
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);

		return collator.compare(appEntryTitle, anotherAppEntryTitle);
	}
}
