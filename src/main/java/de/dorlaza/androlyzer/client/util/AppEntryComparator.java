/*
 * Orders app entries for display: scannable entries before unscannable ones, entries with report
 * metadata before those without, and pairs with metadata by five report fields, higher values
 * first. Unscannable pairs, ties, and pairs with no metadata fall back to a case-insensitive title
 * order in the default locale.
 */
package de.dorlaza.androlyzer.client.util;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * More complex data estimator for sorting Apps together with their corresponding results.
 * 
 */
class AppEntryComparator implements Comparator<AppEntry>, Serializable {
	private static final long serialVersionUID = 2276810761679500251L;

	@Override
	public int compare(AppEntry appEntry, AppEntry anotherAppEntry) {
		int result = 0;
		// Two unscannable entries are ordered by title only; lowercasing plus SECONDARY strength
		// ignores case but still tells accents apart.
		if (appEntry.isUnscannable() && anotherAppEntry.isUnscannable()) {
			String appEntryTitle = appEntry.getTitle().toLowerCase(
					Locale.getDefault());
			String anotherAppEntryTitle = anotherAppEntry.getTitle()
					.toLowerCase(Locale.getDefault());
			Collator collator = Collator.getInstance(Locale.getDefault());
			collator.setStrength(Collator.SECONDARY);
			result = collator.compare(appEntryTitle, anotherAppEntryTitle);
		} else {
			if (!appEntry.isUnscannable() && anotherAppEntry.isUnscannable()) {
				result = -1;
			} else {
				// The both-unscannable and second-only-unscannable cases are already handled, so
				// an unscannable first entry here faces a scannable second and sorts after it.
				if (appEntry.isUnscannable()) {
					result = 1;
				} else {
					// Both entries are scannable here; metadata on only one of them decides the
					// order on its own.
					result = partialResults(appEntry, anotherAppEntry);
					if (result == 0 && bothHaveResults(appEntry, anotherAppEntry)) {
						AppEntry.ReportMeta appEntryReportMeta = appEntry.getReportMeta();
						AppEntry.ReportMeta anotherAppEntryReportMeta = anotherAppEntry.getReportMeta();
						// The weights 10000, 1000, 100, 10 and 1 make the first differing field
						// decide, since each weight exceeds the sum of all weights below it.
						// Example: a higher alarm code (-10000) with fewer malicious activities
						// (+1000) sums to -9000, so the first entry still comes first.
						result = result + compareAlarmCode(appEntryReportMeta, anotherAppEntryReportMeta);
						result = result + compareMaliciousCount(appEntryReportMeta, anotherAppEntryReportMeta);
						result = result + compareLeaks(appEntryReportMeta, anotherAppEntryReportMeta);
						result = result + compareSourceCount(appEntryReportMeta, anotherAppEntryReportMeta);
						result = result + compareSuspiciousCount(appEntryReportMeta, anotherAppEntryReportMeta);
					}

					// as fallback: sort by name
					if (result == 0) {
						String appEntryTitle = appEntry.getTitle()
								.toLowerCase(Locale.getDefault());
						String anotherAppEntryTitle = anotherAppEntry

								.getTitle().toLowerCase(Locale.getDefault());
						Collator collator = Collator.getInstance(Locale
								.getDefault());
						collator.setStrength(Collator.SECONDARY);
						result = collator.compare(appEntryTitle,
								anotherAppEntryTitle);
					}
				}
			}
		}
		return result;
	}

	private int compareSuspiciousCount(AppEntry.ReportMeta appEntryReportMeta,
			AppEntry.ReportMeta anotherAppEntryReportMeta) {
		// A larger count returns the negative weight, so higher values sort first; the other four
		// helpers follow the same shape with their own weight.
		return appEntryReportMeta.suspiciousCount > anotherAppEntryReportMeta.suspiciousCount ? -1 : appEntryReportMeta.suspiciousCount < anotherAppEntryReportMeta.suspiciousCount ? 1 : 0;
	}

	private int compareSourceCount(AppEntry.ReportMeta appEntryReportMeta,
			AppEntry.ReportMeta anotherAppEntryReportMeta) {
		return appEntryReportMeta.sourceCount > anotherAppEntryReportMeta.sourceCount ? -10 : appEntryReportMeta.sourceCount < anotherAppEntryReportMeta.sourceCount ? 10 : 0;
	}

	private int compareLeaks(AppEntry.ReportMeta appEntryReportMeta,
			AppEntry.ReportMeta anotherAppEntryReportMeta) {
		return appEntryReportMeta.leaksCount > anotherAppEntryReportMeta.leaksCount ? -100 : appEntryReportMeta.leaksCount < anotherAppEntryReportMeta.leaksCount ? 100 : 0;
	}

	private int compareMaliciousCount(AppEntry.ReportMeta appEntryReportMeta,
			AppEntry.ReportMeta anotherAppEntryReportMeta) {
		return appEntryReportMeta.maliciousCount > anotherAppEntryReportMeta.maliciousCount ? -1000 : appEntryReportMeta.maliciousCount < anotherAppEntryReportMeta.maliciousCount ? 1000 : 0;
	}

	private int compareAlarmCode(AppEntry.ReportMeta appEntryReportMeta,
			AppEntry.ReportMeta anotherAppEntryReportMeta) {
		return appEntryReportMeta.alarmCode > anotherAppEntryReportMeta.alarmCode ? -10000 : appEntryReportMeta.alarmCode < anotherAppEntryReportMeta.alarmCode ? 10000 : 0;
	}

	/**
	 * -1 when only the first entry has metadata, 1 when only the second does, 0 when both or
	 * neither do.
	 */
	private int partialResults(AppEntry appEntry, AppEntry anotherAppEntry) {
		return appEntry.getReportMeta() != null
				&& anotherAppEntry.getReportMeta() == null ? -1 :
				appEntry.getReportMeta() == null
						&& anotherAppEntry.getReportMeta() != null ? 1 : 0;
	}

	/**
	 * Needed because a 0 from partialResults also covers the case where neither entry has
	 * metadata.
	 */
	private boolean bothHaveResults(AppEntry appEntry, AppEntry anotherAppEntry) {
		return appEntry.getReportMeta() != null
				&& anotherAppEntry.getReportMeta() != null;
	}
}
