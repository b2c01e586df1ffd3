/*
 * Manages the local SQLite database "androlyzer", which holds analysed apps, one scan report per
 * app and one upload record per app. onCreate builds the full current schema. onUpgrade brings
 * older databases forward by running a chain of migration steps that add columns and backfill them
 * from stored report JSON, from APK files on disk or from the package manager. Old versions
 * outside 12 to 20 are instead dropped and rebuilt from scratch.
 */
package de.dorlaza.androlyzer.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

class DatabaseHelper extends SQLiteOpenHelper {
	private static final Logger LOGGER = Logger.getLogger(DatabaseHelper.class);

	/**
	 * Kept so the timestamp migration can reach the package manager.
	 */
	private Context ctx;

	public DatabaseHelper(Context context) {
		// Database name and schema version 21. onUpgrade migrates old versions 12 to 20 step by
		// step, so raising this number without a case for the previous value sends such databases
		// to the drop-and-rebuild branch.
		super(context, "androlyzer", null, 21);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sdb) {
		// UNIQUE with ON CONFLICT REPLACE means inserting an existing packagename and versioncode
		// pair deletes the old row and inserts the new one, and AUTOINCREMENT gives it a fresh
		// app_id.
		sdb.execSQL("CREATE TABLE apps (app_id INTEGER PRIMARY KEY AUTOINCREMENT, packagename TEXT NOT NULL, versioncode INTEGER NOT NULL, checksum TEXT, auto_analyze BOOLEAN, unscannable BOOLEAN, installed BOOLEAN, prescan_result BOOLEAN, prescan_version INTEGER, prescan_failed BOOLEAN, androlyzer_version INTEGER, apk_path TEXT, classes_dex_size INTEGER, app_size INTEGER, ts_created TIMESTAMP, ts_updated TIMESTAMP, UNIQUE(packagename, versioncode) ON CONFLICT REPLACE);");
		sdb.execSQL("CREATE INDEX packagename_idx ON apps(packagename);");
		sdb.execSQL("CREATE INDEX packagename_version_idx ON apps(packagename, versioncode);");
		// UNIQUE(app_id) with REPLACE keeps at most one report per app; a later insert for the
		// same app replaces the earlier report.
		sdb.execSQL("CREATE TABLE reports (report_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, report_origin INTEGER, alarm_code INTEGER, confidential_source_count INTEGER, leak_count INTEGER, suspicious_function_count INTEGER, malicious_activities INTEGER, signature_count INTEGER, engine_version INTEGER, report BLOB NOT NULL, ts_created TIMESTAMP, scan_duration INTEGER, FOREIGN KEY (app_id) REFERENCES apps(app_id) ON DELETE CASCADE, UNIQUE(app_id) ON CONFLICT REPLACE);");
		sdb.execSQL("CREATE INDEX APPIDINDEX ON reports(app_id);");
		// Same one-row-per-app rule as reports, applied here to upload tokens and their status.
		sdb.execSQL("CREATE TABLE uploads (upload_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, packagename TEXT NOT NULL, upload_token TEXT NOT NULL, upload_status TEXT NOT NULL, FOREIGN KEY (app_id) REFERENCES apps(app_id) ON DELETE CASCADE, UNIQUE(app_id) ON CONFLICT REPLACE);");
		sdb.execSQL("CREATE INDEX UPLOADIDINDEX ON uploads(upload_id);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.info("Upgrading database from version " + oldVersion + " to " + newVersion);
		// The cases have no breaks, so every migration from the old version onward runs in order.
		// For example, oldVersion 17 runs addPreScanVersion, addSignatureCount, addPreScanFailed
		// and addUploadTokenTable, then stops at the break.
		switch (oldVersion) {
		case 12:
			addEngineVersion(db);
		case 13:
			addScanDuration(db);
			addInstallTimestamps(db);
		case 14:
			addAppSize(db);
		case 15:
			addPreScanResult(db);
		case 16:
			addMaliciousCount(db);
		case 17:
			addPreScanVersion(db);
		case 18:
			addSignatureCount(db);
		case 19:
			addPreScanFailed(db);
		case 20:
			addUploadTokenTable(db);
			break;
		// Any other old version gets no migration: existing tables are dropped and the current
		// schema is created afresh.
		default:
			dropAll(db);
			onCreate(db);
			break;
		}
	}

	private void addUploadTokenTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE uploads (upload_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, packagename TEXT NOT NULL, upload_token TEXT NOT NULL, upload_status TEXT NOT NULL, FOREIGN KEY (app_id) REFERENCES apps(app_id) ON DELETE CASCADE, UNIQUE(app_id) ON CONFLICT REPLACE);");
		db.execSQL("CREATE INDEX UPLOADIDINDEX ON uploads(upload_id);");
	}

	private void addPreScanFailed(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE apps ADD COLUMN prescan_failed BOOLEAN");
		db.execSQL("ALTER TABLE apps ADD COLUMN androlyzer_version INTEGER");
	}

	private void addSignatureCount(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE reports ADD COLUMN signature_count INTEGER");
	}

	private void addPreScanVersion(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE apps ADD COLUMN prescan_version INTEGER");
	}

	private void addMaliciousCount(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE reports ADD COLUMN malicious_activities INTEGER");
	}

	private void addPreScanResult(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE apps ADD COLUMN prescan_result BOOLEAN");
	}

	private void addAppSize(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE apps ADD COLUMN app_size INTEGER");
		db.execSQL("ALTER TABLE apps ADD COLUMN classes_dex_size INTEGER");
		// Backfills both new columns for existing rows from the APK on disk; app_size is the file
		// length, which File.length reports as 0 for a missing file.
		Cursor c = db.query("apps", new String[] { "app_id", "packagename", "apk_path" }, null, null, null, null, null);
		while (c.moveToNext()) {
			long appId = c.getLong(c.getColumnIndex("app_id"));
			String apkPath = c.getString(c.getColumnIndex("apk_path"));
			File apk = new File(apkPath);
			long dexSize = AppEntry.getDexSize(apkPath);
			ContentValues cv = new ContentValues();
			cv.put("app_size", apk.length());
			cv.put("classes_dex_size", dexSize);
			db.update("apps", cv, "app_id= ?", new String[] { Long.toString(appId) });
			LOGGER.debug("Updated file size for " + apkPath);
		}
		c.close();
	}

	private void addScanDuration(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE reports ADD COLUMN scan_duration INTEGER");
		// Only reports with report_origin 0 are backfilled; rows of other origins keep a null
		// scan_duration.
		Cursor c = db.query("reports", new String[] { "report_id", "report" }, "report_origin= ?",
				new String[] { Integer.toString(0) }, null, null, null);
		int total = c.getCount();
		try {
			int cur = 0;
			try {
				while (c.moveToNext()) {
					// A missing ts_start or ts_end counts as 0. For ts_start 1000 and ts_end 4500,
					// the row gets scan_duration 3500 and ts_created 4500.
					JSONObject report = new JSONObject(c.getString(c.getColumnIndex("report")));
					long start = report.optLong("ts_start", 0);
					long end = report.optLong("ts_end", 0);
					int reportId = c.getInt(c.getColumnIndex("report_id"));
					ContentValues cv = new ContentValues();
					cv.put("scan_duration", end - start);
					cv.put("ts_created", end);
					db.update("reports", cv, "report_id= ?", new String[] { Integer.toString(reportId) });
					cur++;
					LOGGER.debug("Updated report #" + cur + "/" + total + " with scan_duration = " + (end - start));
				}
			} catch (JSONException e) {
				// The catch sits outside the loop, so the first unparsable report ends the
				// backfill. Rows updated before it keep their values, and the finally block still
				// closes the cursor.
				LOGGER.error(e.getMessage(), e);
			}
		} finally {
			c.close();
		}
	}

	private void dropAll(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS apps;");
		db.execSQL("DROP INDEX IF EXISTS packagename_idx;");
		db.execSQL("DROP INDEX IF EXISTS packagename_version_idx;");
		db.execSQL("DROP TABLE IF EXISTS reports;");
	}

	/**
	 * Copies first install and last update times from the package manager into ts_created and
	 * ts_updated for stored apps.
	 */
	private void addInstallTimestamps(SQLiteDatabase db) {
		Cursor c = db.query("apps", new String[] { "app_id", "packagename" }, null, null, null, null, null);
		String pName = "";
		try {
			while (c.moveToNext()) {
				long appId = c.getLong(c.getColumnIndex("app_id"));
				pName = c.getString(c.getColumnIndex("packagename"));
				ContentValues cv = new ContentValues();
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi;
				try {
					pi = pm.getPackageInfo(pName, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					// An app the package manager cannot find keeps null timestamps, and the loop
					// moves on to the next row.
					LOGGER.warn("Could not retrieve installation timestamps for " + pName, e);
					continue;
				}
				cv.put("ts_created", pi.firstInstallTime);
				cv.put("ts_updated", pi.lastUpdateTime);
				db.update("apps", cv, "app_id= ?", new String[] { Long.toString(appId) });
				LOGGER.debug("Updated install timestamps for " + pName);
			}
		} finally {
			c.close();
		}
	}

	private void addEngineVersion(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE reports ADD COLUMN engine_version INTEGER");
		Cursor c = db.query("reports", new String[] { "report_id", "report" }, null, null, null, null, null);
		int total = c.getCount();
		try {
			int cur = 0;
			try {
				while (c.moveToNext()) {
					JSONObject report = new JSONObject(c.getString(c.getColumnIndex("report")));
					// A report without an engine_version key gets 0. As in addScanDuration, a JSON
					// parse error stops the loop for all remaining rows.
					int engineVersion = report.optInt("engine_version", 0);
					int reportId = c.getInt(c.getColumnIndex("report_id"));
					ContentValues cv = new ContentValues();
					cv.put("engine_version", engineVersion);
					db.update("reports", cv, "report_id= ?", new String[] { Integer.toString(reportId) });
					cur++;
					LOGGER.debug("Updated report #" + cur + "/" + total + " with engine_version==" + engineVersion);
				}
			} catch (JSONException e) {
				LOGGER.error(e.getMessage(), e);
			}
		} finally {
			c.close();
		}
	}

}
