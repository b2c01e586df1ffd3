package de.dorlaza.androlyzer.client.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A simple view holder for an app list item.
 * 
 */
public class AppListViewHolder {
	
	/**
	 * Package-private so adapters in this package can fill the fields directly.
	 */
	View alarm;
	TextView appName;
	ImageView appIcon;
	ImageView phaseIcon;
	ProgressBar progress;
	TextView sInfo;
	TextView tInfo;
	RelativeLayout listItem;
	
}
