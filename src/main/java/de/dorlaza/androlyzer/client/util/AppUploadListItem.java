package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.dorlaza.androlyzer.client.database.DatabaseAdapter;

import org.apache.log4j.Logger;

public class AppUploadListItem {
    private static final Logger LOGGER = Logger.getLogger(AppUploadListItem.class);
    /** token received by the server to identify the upload process. */
    public String token;
    /** icon of the app to be displayed at the upload overview. */
    public Drawable appIcon;
    /** progress of the upload. */
    public int progress;
    /** package name of the app. */
    public String appPackageName;
    /** title of the app to display at the upload overview. */
    public String appName;
    /** ROW_ID of the app entry in the app-profile table. */
    public int appRowId;
    public String status;

    /**
     * Utility class for the upload-list.
     *
     * @param uploadsCursor
     *            cursor positioned on an upload entry.
     * @param ctx
     *            activity creating this object.
     */
    public AppUploadListItem(Cursor uploadsCursor, Context ctx) {
        this.appPackageName = uploadsCursor.getString(uploadsCursor.getColumnIndex("packagename"));

        // get app label (title)
        this.appName = getTitle(ctx.getPackageManager());
        this.status = uploadsCursor.getString(uploadsCursor.getColumnIndex("upload_status"));
        this.appRowId = uploadsCursor.getInt(0);
        this.appIcon = loadApkIcon(appPackageName, ctx);
        this.token = uploadsCursor.getString(uploadsCursor.getColumnIndex("upload_token"));
    }

    /**
     * Try to get the title, aka label, of the app/package.
     * If there is no label return the package name.
     *
     * @param pm
     *          package manager
     * @return
     *          Title or package name if title not available.
     */
    private String getTitle(PackageManager pm) {
        String title = "";
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            if (ai != null) {
                title = pm.getApplicationLabel(ai).toString();
                if (title == null || title.trim().equals(""))
                    title = appPackageName;
            }
            else
                title = appPackageName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.warn("Cannot get label for app: " + appPackageName, e);
            title = appPackageName;
        }

        return title;
    }

    /**
     * Loads the app icon.
     *
     * @param apkPackageName
     *            packagename of the app to load the icon of.
     * @param ctx
     *            context reference to resolve the resources.
     * @return the icon of the app.
     */
    private Drawable loadApkIcon(String apkPackageName, Context ctx) {
        AppListAdapter appListAdapter = AppListAdapter.getInstance(ctx);
        return appListAdapter.getAppIcon(apkPackageName);
    }

    /**
     * two app-upload list items are considered equal if they have the same
     * {@link #appRowId}
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof AppUploadListItem && this.appRowId == ((AppUploadListItem) o).appRowId);
    }

    /**
     * Updates the upload status of this item from the database.
     */
    public void updateStatus() {
        DatabaseAdapter dba = DatabaseAdapter.getInstance(null);
        status = dba.getUploadStatus(appRowId);
    }

    public void setProgress(int p) {
        this.progress = p;
    }
}
