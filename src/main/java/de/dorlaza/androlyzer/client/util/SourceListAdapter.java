package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import de.dorlaza.androlyzer.client.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SourceListAdapter extends BaseAdapter
{

	/**
	 * The 6 bar item colors in the following order: </br> 
	 * 1. black, 2. red, 3. orange, 4. yellow, 5. green, 6. grey
	 */
	public static final int[] BAR_COLORS = new int[] { Util.COLOR_BLACK, Util.COLOR_RED, Util.COLOR_ORANGE, Util.COLOR_YELLOW, Util.COLOR_GREEN, Util.COLOR_GREY };

	/**
	 * These are the source names which are actually displayed in the
	 * source list, in the same order as {@link SourceListLoader#KEY_ALL_SOURCES}.
	 */
	public static final String[] KEY_NEW_SOURCE_NAMES = { "Location", "Camera", "Calendar", "SMS", "IMEI", "Video", "SIM ID", "NFC", "Contacts", "Tel number", "Call history", "Local images" };

	/**
	 * Single shared instance: the first context passed is kept for the inflater and the app list
	 * adapter, and contexts in later calls are ignored.
	 */
	private static SourceListAdapter instance;

	private final Context ctx;
	private final LayoutInflater inflater;
	private final AppListAdapter appListAdapter;

	/**
	 * Keys are inserted in KEY_ALL_SOURCES order by the constructor, so position n always maps to
	 * the same source, name and icon. setData must not add other keys, or getCount would exceed
	 * the 12 names in KEY_NEW_SOURCE_NAMES.
	 */
	private LinkedHashMap<String, List<Integer>> sourceAlarmCodes;

	public static SourceListAdapter getInstance(Context context)
	{
		if (instance == null)
			instance = new SourceListAdapter(context);
		return instance;
	}

	private SourceListAdapter(Context context)
	{
		this.ctx = context;
		this.inflater = LayoutInflater.from(ctx);
		this.appListAdapter = AppListAdapter.getInstance(ctx);
		// contains loader results, to be displayed in the stacked bar chart
		this.sourceAlarmCodes = new LinkedHashMap<String, List<Integer>>();
		for (String source : SourceListLoader.KEY_ALL_SOURCES)
			sourceAlarmCodes.put(source, new ArrayList<Integer>());
	}

	@Override
	public int getCount()
	{
		return sourceAlarmCodes.keySet().size();
	}

	@Override
	public String getItem(int pos)
	{
		// Position lookup relies on the LinkedHashMap's insertion order. The key set is copied to
		// an array on every call.
		return (String) (sourceAlarmCodes.keySet().toArray())[pos];
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{

		SourceListViewHolder holder;

		// create new view if convertView is null
		if (convertView == null)
		{
			// read xml view description of the list item
			convertView = inflater.inflate(R.layout.source_list_item, parent, false);

			// The holder is stored in the view's tag so a recycled row skips the findViewById
			// lookups.
			holder = createNewHolder(convertView);

			// set holder instance as tag of this view for easy re-usage of
			// convertViews in the future
			convertView.setTag(holder);
		}
		// no need to create a new view, all items are the same, just use old
		// ones and reset them
		else
		{
			// retrieve the holder from the previously used view
			holder = (SourceListViewHolder) convertView.getTag();
		}

		// key of the source at this position
		String source = (String) (sourceAlarmCodes.keySet().toArray())[pos];

		// set text of the relevant list item
		holder.sourceName.setText(KEY_NEW_SOURCE_NAMES[pos]);

		// set icon of the relevant list item
		holder.sourceIcon.setImageResource(getSourceIconID(pos));

		// set bar chart of the relevant list item
		setBarChart(holder, source);

		// return the new view
		return convertView;
	}

	/**
	 * Positions follow KEY_ALL_SOURCES order. Any position outside 0 to 11 gets the inactive info
	 * icon.
	 */
	public int getSourceIconID(int pos)
	{
		int resID = R.drawable.ic_info_inactive;
		switch (pos)
		{
			case 0:
				resID = R.drawable.ic_location;
				break;
			case 1:
				resID = R.drawable.ic_camera;
				break;
			case 2:
				resID = R.drawable.ic_calendar;
				break;
			case 3:
				resID = R.drawable.ic_sms;
				break;
			case 4:
				resID = R.drawable.ic_imei;
				break;
			case 5:
				resID = R.drawable.ic_video;
				break;
			case 6:
				resID = R.drawable.ic_sim;
				break;
			case 7:
				resID = R.drawable.ic_nfc;
				break;
			case 8:
				resID = R.drawable.ic_contacts;
				break;
			case 9:
				resID = R.drawable.ic_tel_number;
				break;
			case 10:
				resID = R.drawable.ic_call_history;
				break;
			case 11:
				resID = R.drawable.ic_images;
				break;
			default:
				resID = R.drawable.ic_info_inactive;
				break;
		}
		return resID;
	}

	/**
	 * @param convertView
	 *            the view to init a holder for
	 * @return new {@link SourceListViewHolder} instance
	 */
	private SourceListViewHolder createNewHolder(View convertView)
	{

		SourceListViewHolder holder = new SourceListViewHolder();
		holder.listItem = (RelativeLayout) convertView.findViewById(R.id.source_list_item_layout);
		holder.sourceIcon = (ImageView) convertView.findViewById(R.id.source_list_item_icon);
		holder.sourceName = (TextView) convertView.findViewById(R.id.source_list_item_primarytext);
		holder.stackedBarChart = (HorizontalBarChart) convertView.findViewById(R.id.source_list_chart);

		return holder;
	}

	/**
	 * @param holder
	 *            the holder to set the chart with
	 * @param source
	 *            the source to display the chart for
	 */
	private void setBarChart(SourceListViewHolder holder, String source)
	{
		// horizontal bar chart for source performance display
		HorizontalBarChart hBarChart = holder.stackedBarChart;
		List<Integer> alarmCodes = sourceAlarmCodes.get(source);

		int appAmount = appListAdapter.getCount();
		// Grey counts apps with no code for this source. For example, 20 apps with 5 codes gives
		// grey = 15.
		int black = 0, red = 0, orange = 0, yellow = 0, green = 0, grey = appAmount - alarmCodes.size();

		// count the alarm codes: 0 green, 1 yellow, 2 orange, 3 red, 4 black
		for (Integer code : alarmCodes)
		{
			// Codes outside 0 to 4 are dropped, so they count toward no segment and still reduce
			// grey.
			switch (code)
			{
				case 3:
					red++;
					break;
				case 2:
					orange++;
					break;
				case 1:
					yellow++;
					break;
				case 0:
					green++;
					break;
				case 4:
					black++;
					break;
				default:
					break;
			}
		}

		ArrayList<BarEntry> entryList = new ArrayList<BarEntry>();
		// One stacked bar at x index 0. The segment order must match BAR_COLORS, or segments get
		// the wrong colours.
		BarEntry barEntry = new BarEntry(new float[] { black, red, orange, yellow, green, grey }, 0);
		entryList.add(barEntry);

		BarDataSet barDataSet = new BarDataSet(entryList, "");
		barDataSet.setColors(BAR_COLORS);
		barDataSet.setDrawValues(false);

		BarData barData = new BarData();
		barData.setDrawValues(false);
		barData.addDataSet(barDataSet);

		// set size of bars
		hBarChart.fitScreen();
		// fitScreen resets the previous zoom first, so a recycled chart does not compound the 1.1
		// zoom on every rebind.
		hBarChart.zoom(1.1f, 1f, 0f, 0f);

		// disable xAxis and yAxis
		hBarChart.getXAxis().setEnabled(false);
		hBarChart.getAxisLeft().setEnabled(false);
		hBarChart.getAxisRight().setEnabled(false);

		// disable axis and chart effects
		hBarChart.setDrawValueAboveBar(false);
		hBarChart.setDrawBarShadow(false);
		hBarChart.getLegend().setEnabled(false);
		hBarChart.setDescription("");

		// must be set to false, otherwise listView has no clicks
		hBarChart.setTouchEnabled(false);

		hBarChart.setBackgroundColor(Util.COLOR_WHITE);

		// Set on every bind because the chart may belong to a recycled row that still shows
		// another source.
		hBarChart.setData(barData);

		// refresh after manipulating data
		hBarChart.notifyDataSetChanged();
		hBarChart.invalidate();
	}

	/**
	 * putAll replaces the list of each key given. Sources missing from the argument keep their old
	 * lists.
	 */
	public void setData(Map<String, List<Integer>> sourceAlarmCodes)
	{
		this.sourceAlarmCodes.putAll(sourceAlarmCodes);
		notifyDataSetChanged();
	}

	/**
	 * This is the adapter's live map, not a copy.
	 */
	public Map<String, List<Integer>> getData()
	{
		return sourceAlarmCodes;
	}
	
	/**
	 * Keys stay in place, so the row count and order are unchanged. Only the lists are emptied.
	 * setValue is not a structural change, so it is allowed while iterating.
	 */
	public void resetData()
	{
		for (Map.Entry<String, List<Integer>> scanResult : sourceAlarmCodes.entrySet())
			scanResult.setValue(new ArrayList<Integer>());
		notifyDataSetChanged();
	}

}
