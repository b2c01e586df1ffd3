package de.dorlaza.androlyzer.client.util;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;

/**
 * A subclass grouping the references to the view for performance reasons. This
 * is the helper class for tracking each item of our {@link SourceListAdapter}
 */
public class SourceListViewHolder
{
	/**
	 * Filled once per inflated row by createNewHolder and reused while the view is recycled.
	 */
	RelativeLayout listItem;
	ImageView sourceIcon;
	TextView sourceName;
	HorizontalBarChart stackedBarChart;
}
