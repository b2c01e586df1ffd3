/*
 * Adapter that shows AppSearchListItem rows in a search result list, holding the caller's list by
 * reference. getView inflates a row once, caches its child views in a SearchViewHolder stored as
 * the view tag, and reuses that holder when the view is recycled. Each row gets the app name, up
 * to four count badges, a strip colored by alarm code, and an icon whose source depends on whether
 * the item came from a local report or from the server.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;

import java.util.ArrayList;

/**
 * Map the retrieved JSON meta data from the server to a graphical list item which can be presented in a search result listing.
 * 
 */
public class AppSearchListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mCtx;
    /**
     * Replaced by the constructor's list, which is kept by reference, not copied; items are read
     * from it on every call, so changes show once the list view is refreshed.
     */
    ArrayList<AppSearchListItem> items = new ArrayList<AppSearchListItem>();

    public AppSearchListAdapter(Context context,
                                ArrayList<AppSearchListItem> list) {
        mCtx = context;
        inflater = LayoutInflater.from(context);
        items = list;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppSearchListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SearchViewHolder holder;
        // A null convertView means there is no row to recycle: inflate with attachToRoot false so
        // the parent list adds it itself, then look up the child views once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_search_list_item,
                    parent, false);
            holder = new SearchViewHolder();
            holder.appName = (TextView) convertView
                    .findViewById(R.id.app_search_list_item_primarytext);
            holder.alarmCode = convertView
                    .findViewById(R.id.app_search_list_item_alarm_fill);
            holder.maCount = (TextView) convertView
                    .findViewById(R.id.app_search_list_item_ma_alarm);
            holder.prCount = (TextView) convertView
                    .findViewById(R.id.app_search_list_item_pr_alarm);
            holder.coCount = (TextView) convertView
                    .findViewById(R.id.app_search_list_item_co_alarm);
            holder.suCount = (TextView) convertView
                    .findViewById(R.id.app_search_list_item_su_alarm);
            holder.appIcon = (ImageView) convertView
                    .findViewById(R.id.app_search_list_item_icon);
            holder.sourceIcon = (ImageView) convertView
                    .findViewById(R.id.app_search_list_item_source_icon);

            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        AppSearchListItem app = items.get(position);
        holder.appName.setText(app.appName);

        // Badges for the malicious, privacy-leak, confidential-source and suspicious counts; each
        // is hidden when its count is 0.
        setFlag(holder.maCount, app.maAlarmCount, Util.COLOR_BROWN);
        setFlag(holder.prCount, app.prAlarmCount, Util.COLOR_RED);
        setFlag(holder.coCount, app.coAlarmCount, Util.COLOR_ORANGE);
        setFlag(holder.suCount, app.suAlarmCount, Util.getColor("private_rpc"));
        // Alarm codes 0 to 4 map to green, yellow, orange, red and black; any other code leaves
        // the strip's current background unchanged.
        switch (app.alarmCode) {
            case 0:
                holder.alarmCode.setBackgroundColor(Util.COLOR_GREEN);
                break;
            case 1:
                holder.alarmCode.setBackgroundColor(Util.COLOR_YELLOW);
                break;
            case 2:
                holder.alarmCode.setBackgroundColor(Util.COLOR_ORANGE);
                break;
            case 3:
                holder.alarmCode.setBackgroundColor(Util.COLOR_RED);
                break;
            case 4:
                holder.alarmCode.setBackgroundColor(Util.COLOR_BLACK);
                break;
            default:

        }
        // LOCAL_REPORT marks an item built from a local entry, whose in-memory drawable is shown.
        // Any other value is treated as an icon URL, and a new ServerBinding fetches it into the
        // row's image view.
        if (app.appIconUrl.equals(AppSearchListItem.LOCAL_REPORT)) {
            holder.appIcon.setImageDrawable(app.appIcon);
            holder.sourceIcon
                    .setImageResource(R.drawable.ic_scanstatus_finalize);
        } else {
            ServerBinding sb = new ServerBinding(mCtx);
            sb.fetchAppIcon(holder.appIcon, app.appIconUrl);
            holder.sourceIcon.setImageResource(R.drawable.ic_scanstatus_fetch);
        }
        return convertView;
    }

    private void setFlag(TextView alarmFlag, int alarmCount, int color) {
        // GONE rather than INVISIBLE, so a hidden badge takes no space in the row.
        if (alarmCount != 0) {
            alarmFlag.setVisibility(View.VISIBLE);
            alarmFlag.setText(String.valueOf(alarmCount));
            alarmFlag.setBackgroundColor(color);
        } else {
            alarmFlag.setVisibility(View.GONE);
        }
    }

    private class SearchViewHolder {
        public TextView appName;
        public View alarmCode;
        public TextView maCount;
        public TextView prCount;
        public TextView coCount;
        public TextView suCount;
        public ImageView appIcon;
        public ImageView sourceIcon;
    }
}
