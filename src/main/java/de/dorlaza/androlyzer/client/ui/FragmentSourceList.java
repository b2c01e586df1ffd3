/*
 * Shows the list of sources in a ListFragment fed by a SourceListLoader, whose result maps source
 * names to lists of integers. Once the activity exists, onActivityCreated gets the adapter, starts
 * the loader and binds the adapter to the list. onLoadFinished hides the progress bar and hands
 * the map to the adapter, and onLoaderReset clears it. Item clicks are passed by position to the
 * host activity, which must implement OnCallbackListener.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.SourceListAdapter;
import de.dorlaza.androlyzer.client.util.SourceListLoader;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FragmentSourceList extends ListFragment implements LoaderManager.LoaderCallbacks<Map<String, List<Integer>>> {

	private static final Logger LOGGER = Logger.getLogger(FragmentSourceList.class);

	/**
	 * Both initLoader and restartLoader use this ID, so both calls address the same loader.
	 */
	public static final int SOURCE_LOADER = 1;

	private Context ctx;
	private SourceListAdapter sourceListAdapter;
	private ProgressBar progress;
	private OnCallbackListener callback;
	private View view;

	/**
	 * Creates the fragment lazily and keeps it in a static field, so every later call returns that
	 * same object.
	 */
	public static FragmentSourceList getInstance() {
		if (instance == null) {
			instance = new FragmentSourceList();
		}
		return instance;
	}

	private static FragmentSourceList instance;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGGER.debug("onActivityCreated");
		setHasOptionsMenu(true);
		// retrieve context
		ctx = getActivity().getApplicationContext();
		// set listener
		callback = (OnCallbackListener) getActivity();
		// create list adapter
		sourceListAdapter = SourceListAdapter.getInstance(ctx);
		// load sources
		getLoaderManager().initLoader(SOURCE_LOADER, null, this);
		// bind adapter to list
		setListAdapter(sourceListAdapter);
	}

	/**
	 * Restarting here drops any earlier result each time the view is rebuilt, so the sources are
	 * loaded again instead of reusing old data.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// restart to drop old data and reload
		getLoaderManager().restartLoader(SOURCE_LOADER, null, this);
		// inflate fragment layout
		return inflater.inflate(R.layout.fragment_source_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progress = (ProgressBar) view.findViewById(R.id.source_list_progress);
		this.view = view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// callback is assigned in onActivityCreated, so clicks depend on that having run.
		callback.onSourceSelected(position, v);
	}

	@Override
	public void onLoaderReset(Loader<Map<String, List<Integer>>> loader) {
		LOGGER.trace("onLoaderReset");
		sourceListAdapter.resetData();
	}

	@Override
	public Loader<Map<String, List<Integer>>> onCreateLoader(int loaderID, Bundle bundle) {
		LOGGER.trace("onCreateLoader");
		return new SourceListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Map<String, List<Integer>>> loader, Map<String, List<Integer>> data) {
		// progress is found in onViewCreated, and the bar stays visible until the first result
		// arrives.
		progress.setVisibility(View.GONE);
		sourceListAdapter.setData(data);
	}

	/**
	 * The host activity implements this. onActivityCreated casts the activity to this type, so an
	 * activity that lacks it fails there with a ClassCastException.
	 */
	interface OnCallbackListener {

		public void onSourceSelected(int position, View view);

	}

}
