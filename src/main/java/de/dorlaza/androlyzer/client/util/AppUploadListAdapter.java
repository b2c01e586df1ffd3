package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;
import de.dorlaza.androlyzer.client.ui.ActivityApkUpload;

import java.util.ArrayList;

/**
 * Keeps track of the uploaded or pending applications to be uploaded and manages the
 * appearance of these apps in the apk upload activity ({@link de.dorlaza.androlyzer.client.ui.ActivityApkUpload}).
 * 
 */
public class AppUploadListAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater inflater;

    private ActivityApkUpload activity;

    /**
     * The constructor replaces this list with the caller's list. Removals in the click handler
     * therefore change the caller's list too.
     */
    ArrayList<AppUploadListItem> items = new ArrayList<>();

    public AppUploadListAdapter(ActivityApkUpload activity,
                                ArrayList<AppUploadListItem> list) {
        this.activity = activity;
        // Inflation and database access use the application context. The activity is kept only for
        // runOnUiThread.
        this.ctx = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(ctx);
        this.items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppUploadListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppUploadListItem app = items.get(position);
        UploadViewHolder holder;

        // create a view holder and fill it
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apk_upload_list_item,
                    parent, false);
            // getViewsForHolder stores the holder as the view's tag, which the recycling branch
            // below reads back.
            holder = getViewsForHolder(convertView);

        } else {
            holder = (UploadViewHolder) convertView.getTag();
        }
        // Every bind rewrites all views and replaces the remove listener. Otherwise a recycled row
        // would keep the previous item's listener.
        setHolderElements(holder, app);

        // 100 matches the bar maximum set in getViewsForHolder. A row read from the database
        // after its upload has ended ("scanning", "done", ...) has no progress of its own.
        // INVISIBLE hides the finished bar but keeps its layout space.
        if (app.progress == 100 || !app.status.equals("uploading")) {
            holder.progressBar.setVisibility(View.INVISIBLE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(app.progress);
        }
        return convertView;
    }

    private void setHolderElements(UploadViewHolder holder, final AppUploadListItem app) {
        holder.appName.setText(app.appName);
        holder.appIcon.setImageDrawable(app.appIcon);
        String status = app.status;
        setStatusAndColor(status, holder.status);
        holder.remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The database row is deleted first. The list change and notifyDataSetChanged are
                // then posted to the UI thread, where adapter updates must happen.
                DatabaseAdapter dba = DatabaseAdapter.getInstance(ctx);
                dba.removeUploadWithId(app.appRowId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.remove(app); // This would alter the underlying
                        // Adapter
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @NonNull
    private UploadViewHolder getViewsForHolder(View convertView) {
        UploadViewHolder holder;
        holder = new UploadViewHolder();
        holder.appName = (TextView) convertView
                .findViewById(R.id.apk_list_item_app_name);
        holder.appIcon = (ImageView) convertView
                .findViewById(R.id.apk_list_item_icon);
        holder.status = (TextView) convertView
                .findViewById(R.id.apk_list_item_statustext);
        holder.remove = (ImageView) convertView
                .findViewById(R.id.apk_list_item_remove);
        holder.progressBar = (ProgressBar) convertView
                .findViewById(R.id.apk_list_item_upload_progressBar);
        // Progress values are expected in 0..100; 100 or an ended upload hides the bar.
        holder.progressBar.setMax(100);
        convertView.setTag(holder);
        return holder;
    }

    private void setStatusAndColor(String status, TextView statusTextView) {
        statusTextView.setText(status);
        // A null status throws here. Any status not listed below is shown in red without
        // animation.
        if (status.equals("done")) {
            statusTextView.setTextColor(Util.COLOR_GREEN);
            // Clearing matters because a recycled view may still be running the fade started for
            // an earlier uploading or scanning item.
            statusTextView.clearAnimation();
        } else if (status.equals("uploading")) {
            statusTextView.setTextColor(Util.COLOR_CYAN);
            Animation fadeAnimation = AnimationUtils.loadAnimation(ctx,
                    R.anim.tween);
            statusTextView.startAnimation(fadeAnimation);
        } else if (status.equals("scanning")) {
            statusTextView.setTextColor(Util.COLOR_GREEN);
            Animation fadeAnimation = AnimationUtils.loadAnimation(ctx,
                    R.anim.tween);
            statusTextView.startAnimation(fadeAnimation);
        } else if (status.equals("unknown")) {
            statusTextView.setTextColor(Util.COLOR_GREY);
            statusTextView.clearAnimation();
        } else {
            statusTextView.setTextColor(Util.COLOR_RED);
            statusTextView.clearAnimation();
        }
    }

    /**
     * Updates only the first item with a matching token and does not redraw. The caller must call
     * notifyDataSetChanged afterwards.
     */
    public void updateProgress(String token, int progress) {
        for (AppUploadListItem listItem : items) {
            if (listItem.token.equals(token)) {
                listItem.setProgress(progress);
                break;
            }
        }
    }

    /**
     * Update the status information of every upload list item. This method does
     * not call notifyDataSetChanged() it just prepares the list items so that
     * they are drawn correctly the next time they are displayed.
     */
    public void updatesListItemsStatus() {

        for (AppUploadListItem listItem : items) {
            listItem.updateStatus();
        }

    }

    private class UploadViewHolder {
        public TextView appName;
        public ImageView appIcon;
        public TextView status;
        public ImageView remove;
        public ProgressBar progressBar;
    }
}
