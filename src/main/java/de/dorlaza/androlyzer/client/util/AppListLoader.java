package de.dorlaza.androlyzer.client.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageInfo;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loads one {@link AppEntry} per installed app that {@link ApplicationIterator} lets through,
 * with its database state. The result is kept and handed out again on the next start; a restart
 * of the loader loads anew.
 */
public class AppListLoader extends AsyncTaskLoader<AppEntry[]> {

	private static final Logger LOGGER = Logger.getLogger(AppListLoader.class);

	private AppEntry[] apps;

	public AppListLoader(Context context) {
		super(context);
	}

	@Override
	public AppEntry[] loadInBackground() {
		List<PackageInfo> pis = new ArrayList<PackageInfo>();
		ApplicationIterator ait = new ApplicationIterator(getContext());
		while (ait.hasNext()) {
			// next() gives null if only filtered apps were left
			if (ait.next() != null) {
				PackageInfo pi = ait.getPackageInfo();
				if (pi != null)
					pis.add(pi);
			}
		}
		LOGGER.debug("Loading " + pis.size() + " apps");
		return AppEntry.getAppEntries(getContext(), pis);
	}

	@Override
	public void deliverResult(AppEntry[] data) {
		apps = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (apps != null)
			deliverResult(apps);
		if (apps == null || takeContentChanged())
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		apps = null;
	}
}
