/*
 * Keeps the app's local SQLite store of scanned apps, their scan reports and pending report
 * uploads, and mirrors each report body as a gzip-compressed JSON file named after the package in
 * the app's private files directory. Callers get the single instance through getInstance, which
 * opens the writable database, turns on foreign keys and then runs sanitize, so duplicate app
 * versions and stray report files are cleaned up before any other call. Reports reach the store
 * either from a local scan (AppReport) or from a remote service (JSONObject); both write the file
 * first and store only metadata counts in the reports table. Reads go through getReport, which
 * prefers the file and falls back to the reports table, rewriting the file when it finds data
 * there. A cached average scan velocity is recomputed only after a local report insert or an app
 * delete marks it dirty.
 */
package de.dorlaza.androlyzer.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.util.Pair;

import de.dorlaza.androlyzer.client.util.ProgressManager;
import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.scan.AppReport;
import de.dorlaza.androlyzer.util.ScanPhase;
import de.dorlaza.androlyzer.util.Stats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class DatabaseAdapter {

	/**
	 * Log4j logger shared by all instances; used for lock retries, file errors and the per-scan
	 * performance line.
	 */
	private static final Logger LOGGER = Logger.getLogger(DatabaseAdapter.class);

	static final String REPORT_DATABASE_TABLE = "reports";
	static final String APP_DATABASE_TABLE = "apps";
	static final String UPLOAD_DATABASE_TABLE = "uploads";

	static final String DATABASE_NAME = "androlyzer";
	static final int DATABASE_VERSION = 21;

	public static final String JSON_GZ_FILE_EXTENSION =  ".json.gz";

	/**
	 * Key-constraint used by database adapter to update rows.
	 */
	static final String KEY_APP_ID = "app_id";
	/**
	 * Apps and reports use the same column name for the app id, so the velocity query can join
	 * them as a.app_id == r.app_id and the upload table's foreign key names the same column on
	 * both sides.
	 */
	static final String KEY_APP_ROWID = KEY_APP_ID;
	static final String KEY_REPORT_ROWID = "report_id";
	static final String KEY_UPLOAD_ROWID = "upload_id";
	public static final String KEY_UPLOAD_TOKEN = "upload_token";
	public static final String KEY_UPLOAD_STATUS = "upload_status";
	public static final String KEY_APP_NAME = "packagename";
	static final String KEY_APP_HASH = "checksum";
	static final String KEY_APP_VERSION = "versioncode";
	static final String KEY_AUTO_ANALYZE = "auto_analyze";
	static final String KEY_APP_PATH = "apk_path";
	static final String KEY_APP_UNSCANNABLE = "unscannable";
	static final String KEY_APP_INSTALLED = "installed";
	static final String KEY_APP_SIZE = "app_size";
	static final String KEY_APP_CLASSES_DEX_SIZE = "classes_dex_size";
	static final String KEY_CREATED = "ts_created";
	static final String KEY_UPDATED = "ts_updated";

	static final String KEY_APP_PRESCAN_VERSION = "prescan_version";
	static final String KEY_APP_PRESCAN_ALARM = "prescan_result";
	static final String KEY_APP_PRESCAN_FAILED = "prescan_failed";
	static final String KEY_APP_PRESCAN_FAILED_WITH_ANDROLYZER_VERSION = "androlyzer_version";

	static final String KEY_REPORT = "report";
	static final String KEY_REPORT_ORIGIN = "report_origin";
	static final String KEY_SCAN_DURATION = "scan_duration";
	static final String KEY_ENGINE_VERSION = "engine_version";
	static final String KEY_ALARM_CODE = "alarm_code";
	static final String KEY_SUSPICIOUS_FUNCTION_COUNT = "suspicious_function_count";
	static final String KEY_MALICIOUS_FUNCTION_COUNT = "malicious_activities";
	static final String KEY_SIGNATURE_COUNT = "signature_count";
	static final String KEY_LEAK_COUNT = "leak_count";
	static final String KEY_CONFIDENTIAL_SOURCE_COUNT = "confidential_source_count";

	/**
	 * Column order of every app cursor built from this array; the app id is column 0, so callers
	 * reading by position depend on this order staying fixed.
	 */
	private static final String[] APP_FIELDS = new String[] {
        KEY_APP_ROWID,          // col: 0
		KEY_APP_NAME,
		KEY_APP_VERSION,
		KEY_APP_HASH,
		KEY_APP_PATH,
		KEY_AUTO_ANALYZE,
		KEY_APP_UNSCANNABLE,
		KEY_APP_INSTALLED,
		KEY_APP_PRESCAN_ALARM,
		KEY_APP_PRESCAN_VERSION,
		KEY_APP_PRESCAN_FAILED,
		KEY_APP_PRESCAN_FAILED_WITH_ANDROLYZER_VERSION,
		KEY_APP_SIZE,
		KEY_APP_CLASSES_DEX_SIZE,
		KEY_CREATED,
		KEY_UPDATED
	};

	/**
	 * Reusable selection-argument arrays; each method fills the slots it needs immediately before
	 * its query, so any stored value only lasts until the next call that uses the same array.
	 */
	private static final String[] LOCAL_REPORT_SELECTION_ARGUMENTS = new String[2];
	private static final String[] PRE_SCAN_SELECTION_ARGUMENTS = new String[1];
	private static final String[] APP_ID_SELECTION = new String[1];
	private static final String[] PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS = new String[2];
	private static final String[] PACKAGE_NAME_SELECTION_ARGUMENT = new String[1];
	private static final String[] TOKEN_SELECTION_ARGUMENT = new String[1];
	private static final String[] ENTRY_ID_SELECTION_ARGUMENT = new String[1];
	private static final String[] ROW_ID_SELECTION_ARGUMENT = new String[1];
	private static final String[] APP_NAME_AND_VERSION_SELECTION_ARGUMENTS = new String[2];
	private static final String[] APP_NAME_SELECTION_ARGUMENT = new String[1];
	/**
	 * A single "*" projection, used where every column of the reports or uploads table is needed,
	 * for example when rebuilding missing report files.
	 */
	private static final String[] ALL_COLUMN_SELECTION = new String[]{"*"};
	private static final String[] COLUMN_REPORT_ROW_ID = new String[] { KEY_REPORT_ROWID };
	private static final String[] COLUMN_APP_ID = new String[] { KEY_APP_ROWID };
	private static final String[] COLUMNS_APP_ID_AND_PRE_SCAN_ALARM = new String[] { KEY_APP_ROWID, KEY_APP_PRESCAN_ALARM };
	private static final String[] COLUMN_REPORT_ROW = new String[] { KEY_REPORT };
	private static final String[] COLUMN_UPLOAD_STATUS = new String[]{ KEY_UPLOAD_STATUS };
	/**
	 * Each (package name, version code) pair is unique and a clashing insert replaces the old row,
	 * so inserting a known pair without an id still leaves one row for that pair.
	 */
	static final String APP_TABLE_CREATE =
		"CREATE TABLE " + APP_DATABASE_TABLE + " (" +
			KEY_APP_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			KEY_APP_NAME + " TEXT NOT NULL, " + KEY_APP_VERSION + " INTEGER NOT NULL, " +
			KEY_APP_HASH + " TEXT, " + KEY_AUTO_ANALYZE + " BOOLEAN, " + KEY_APP_UNSCANNABLE + " BOOLEAN, " + KEY_APP_INSTALLED + " BOOLEAN, " + KEY_APP_PRESCAN_ALARM + " BOOLEAN, " + KEY_APP_PRESCAN_VERSION + " INTEGER, " + KEY_APP_PRESCAN_FAILED + " BOOLEAN, " + KEY_APP_PRESCAN_FAILED_WITH_ANDROLYZER_VERSION + " INTEGER, " +
			KEY_APP_PATH + " TEXT, " + KEY_APP_CLASSES_DEX_SIZE + " INTEGER, " + KEY_APP_SIZE + " INTEGER, " +
			KEY_CREATED + " TIMESTAMP, " + KEY_UPDATED + " TIMESTAMP" + ", UNIQUE(" + KEY_APP_NAME + ", " + KEY_APP_VERSION + ") ON CONFLICT REPLACE" +
			");";


	/**
	 * Reports are unique per app_id.
	 *
	 * REPORT_ORIGIN_LOCAL   => report was created locally (using local engine) / user scanned app
	 * REPORT_ORIGIN_REMOTE  => report was uploaded to remote service and scanned there
	 */
	static final int REPORT_ORIGIN_LOCAL = 0;

 	/**
 	 * Stored in report_origin; getAverageScanVelocity and hasLocalReport filter on the local
 	 * value, so remote reports never count toward scan speed.
 	 */
 	static final int REPORT_ORIGIN_REMOTE = 1;
	/**
	 * UNIQUE(app_id) with ON CONFLICT REPLACE keeps at most one report per app, and ON DELETE
	 * CASCADE drops the report when its app row is deleted, which only works because open()
	 * enables foreign keys.
	 */
	static final String REPORT_TABLE_CREATE =
		"CREATE TABLE " + REPORT_DATABASE_TABLE + " (" +
			KEY_REPORT_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			KEY_APP_ID + " INTEGER" +
			", " + KEY_REPORT_ORIGIN + " INTEGER" +
			", " + KEY_ALARM_CODE + " INTEGER" +
			", " + KEY_CONFIDENTIAL_SOURCE_COUNT + " INTEGER" +
			", " + KEY_LEAK_COUNT + " INTEGER" +
			", " + KEY_SUSPICIOUS_FUNCTION_COUNT + " INTEGER" +
			", " + KEY_MALICIOUS_FUNCTION_COUNT + " INTEGER" +
			", " + KEY_SIGNATURE_COUNT + " INTEGER" +
			", " + KEY_ENGINE_VERSION + " INTEGER" +
			", " + KEY_REPORT + " BLOB NOT NULL" +
			", " + KEY_CREATED + " TIMESTAMP" +
			", " + KEY_SCAN_DURATION + " INTEGER" +
			", " + "FOREIGN KEY (" + KEY_APP_ID + ")" + " REFERENCES " + APP_DATABASE_TABLE + "(" + KEY_APP_ROWID + ")" + " ON DELETE CASCADE" +
			", " + "UNIQUE("+ KEY_APP_ID + ") ON CONFLICT REPLACE" +
			");";


	/**
	 * Metadata projection for getReportMeta; it excludes the report column itself, so the cursor
	 * carries counts and timestamps only.
	 */
	private static final String[] COLUMNS_REPORT_META =
			new String[] {
					KEY_REPORT_ROWID,
					KEY_APP_ID,
					KEY_ALARM_CODE,
					KEY_LEAK_COUNT,
					KEY_CONFIDENTIAL_SOURCE_COUNT,
					KEY_SUSPICIOUS_FUNCTION_COUNT,
					KEY_MALICIOUS_FUNCTION_COUNT,
					KEY_SIGNATURE_COUNT,
					KEY_CREATED,
					KEY_ENGINE_VERSION,
					KEY_SCAN_DURATION,
					KEY_REPORT_ORIGIN};

	/**
	 * indexes description
	 */
	static final String KEY_APP_NAME_INDEX = "packagename_idx";
	/**
	 * Speeds up the package-name lookups in getAppByName, getAppId and sanitize's GROUP BY.
	 */
	static final String APP_TABLE_NAME_INDEX = "CREATE INDEX " + KEY_APP_NAME_INDEX + " ON " + APP_DATABASE_TABLE + "(" + KEY_APP_NAME + ");";
	static final String KEY_APP_NAME_VERSION_INDEX = "packagename_version_idx";
	/**
	 * Matches the name-and-version filters used by deleteApp, getAppsByPackageAndVersion and
	 * getApps.
	 */
	static final String APP_TABLE_NAME_VERSION_INDEX = "CREATE INDEX " + KEY_APP_NAME_VERSION_INDEX + " ON " + APP_DATABASE_TABLE + "(" + KEY_APP_NAME + ", " + KEY_APP_VERSION + ");";

	static final String REPORT_TABLE_CREATE_INDEX = "CREATE INDEX APPIDINDEX ON " + REPORT_DATABASE_TABLE + "(" + KEY_APP_ID + ");";
	static final String UPLOAD_TOKEN_TABLE_CREATE_INDEX = "CREATE INDEX UPLOADIDINDEX ON " + UPLOAD_DATABASE_TABLE + "(" + KEY_UPLOAD_ROWID + ");";

	/**
	 * Like reports, uploads are unique per app id and are removed with their app through the
	 * cascading foreign key.
	 */
	static final String UPLOAD_TOKEN_TABLE_CREATE =
			"CREATE TABLE " + UPLOAD_DATABASE_TABLE + " (" +
			KEY_UPLOAD_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " INTEGER" + ", " +
			KEY_APP_NAME + " TEXT NOT NULL" + ", " + KEY_UPLOAD_TOKEN + " TEXT NOT NULL" + ", " + KEY_UPLOAD_STATUS + " TEXT NOT NULL" + ", " +
			"FOREIGN KEY (" + KEY_APP_ID + ")" + " REFERENCES " + APP_DATABASE_TABLE + "(" + KEY_APP_ROWID + ")" + " ON DELETE CASCADE" +
			", " + "UNIQUE("+ KEY_APP_ID + ") ON CONFLICT REPLACE" +
			");";

	/** Alias of the app count column in COUNT_APPS_BY_ALARM_CODE */
	public static final String KEY_APP_COUNT = "app_count";
	/**
	 * Per package name, selects the highest version code; together with the HAVING clause in
	 * sanitize this yields only names stored in more than one version.
	 */
	private static final String[] SANITIZE_COLUMNS = new String[]{KEY_APP_NAME, "MAX("+ KEY_APP_VERSION +")"};

	/**
	 * The LEFT OUTER JOIN keeps apps that have no report, and they all fall into one group whose
	 * alarm code is NULL; countAppsByAlarmCode puts that group's count into slot 0.
	 */
	static final  String COUNT_APPS_BY_ALARM_CODE =
		  "SELECT COUNT(*) AS '" +KEY_APP_COUNT+ "', "
		+ REPORT_DATABASE_TABLE + "." + KEY_ALARM_CODE
		+ " FROM " + APP_DATABASE_TABLE
		+ " LEFT OUTER JOIN " +REPORT_DATABASE_TABLE
		+ " ON " +APP_DATABASE_TABLE+ "." +KEY_APP_ID
		+ "=" + REPORT_DATABASE_TABLE + "." + KEY_APP_ID
		+ " GROUP BY " + REPORT_DATABASE_TABLE + "." + KEY_ALARM_CODE;

	/**
	 * The one shared adapter; created lazily and reset to null while the database is locked, so
	 * the next attempt builds a fresh one.
	 */
	private static DatabaseAdapter instance;
	private SQLiteDatabase db;
	/**
	 * Starts true so the first call to getAverageScanVelocity runs the query;
	 * insertReport(AppReport) and deleteApp set it again.
	 */
	private boolean isScanVelocityDirty = true;
	/**
	 * Cached result of the last velocity query; only valid while isScanVelocityDirty is false.
	 */
	private double averageScanVelocity = 0;
	private final ProgressManager progress;
	private Context context;
	private DatabaseHelper databaseHelper;


	/**
	 * Keeps the application context rather than the caller's context, so the singleton does not
	 * hold on to a short-lived component such as an activity.
	 */
	private DatabaseAdapter(final Context ctx) {
		this.context = ctx.getApplicationContext();
		this.databaseHelper = new DatabaseHelper(ctx);
		this.progress = ProgressManager.getInstance(ctx);
	}

	/**
	 * New instance of the database adapter. 
	 * Ensures to only have one open instance at a time.
	 * 
	 * @param ctx ApplicationContext.
	 * @return Instance of DatabaseAdapter.
	 */
    public synchronized static DatabaseAdapter getInstance(final Context ctx) {
		// On a SQLiteDatabaseLockedException the half-built instance is discarded, the thread
		// waits 100 ms and the method calls itself again, so it keeps retrying until open()
		// succeeds or a different error escapes.
		try {
			if(instance == null) {
				LOGGER.info("DB getInstance() called by: "+ Stats.getCaller());
				instance = new DatabaseAdapter(ctx);
				instance.open();
			}
		}catch (SQLiteDatabaseLockedException e) {
			instance = null;
			try {
				LOGGER.error("Database locked. waiting for 100ms.", e);
				Thread.sleep(100);
			} catch (InterruptedException iE) { LOGGER.error("Error in Thread.sleep() | " + iE.getMessage(), iE); }

			return getInstance(ctx);
		}
        return instance;
    }
    
	/**
	 * Open database with a writable reference.
	 * 
	 * @throws SQLException if the database could be neither opened or created.
	 */
    private synchronized DatabaseAdapter open() throws SQLException {
        // Opening happens only once per adapter; later calls return the same handle.
        if(db == null) {
			db = databaseHelper.getWritableDatabase();
			db.execSQL("PRAGMA foreign_keys = ON;");
			// Cleaning up runs right after opening, so duplicate versions are gone and report
			// files match the table before any caller sees the adapter.
			sanitize();
		}
        return this;
    }

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Close the database.
	 */
	private void close() {
        databaseHelper.close();
    }

    /**
     *  Inserts a new app entry or updates the existing one with the same id.
     *  
	 * @param app App entry.
	 * @return rowId or -1 on failure.
	 */
	public synchronized long insertOrUpdateApp(final AppEntry app) {
		// Every column except the row id is written, so an update overwrites all stored fields
		// with the entry's current values.
		final ContentValues values = new ContentValues();
		values.put(KEY_APP_NAME, app.getPackageName());
		values.put(KEY_APP_VERSION, app.getVersionCode());
		values.put(KEY_APP_HASH, app.getChecksum());
		values.put(KEY_AUTO_ANALYZE, app.getAutoAnalyze());
		values.put(KEY_APP_UNSCANNABLE, app.isUnscannable());
		values.put(KEY_APP_INSTALLED, app.isInstalled());
		values.put(KEY_APP_PATH, app.getAPKPath());
		values.put(KEY_APP_SIZE, app.getAppSize());
		values.put(KEY_APP_CLASSES_DEX_SIZE, app.getAppClassesDexSize());
		values.put(KEY_CREATED, app.getInstallationTime());
		values.put(KEY_UPDATED, app.getUpdatedTime());

		// PreScan Meta
		values.put(KEY_APP_PRESCAN_ALARM, app.isPreScanDangerous());
		values.put(KEY_APP_PRESCAN_VERSION, app.getPreScanVersion());
		values.put(KEY_APP_PRESCAN_FAILED, app.isPreScanFailed());
		values.put(KEY_APP_PRESCAN_FAILED_WITH_ANDROLYZER_VERSION, app.getPreScanFailedWithAndrolyzerVersionCode());

		// An id of -1 marks an entry not yet stored; insert returns the new row id, or -1 if it
		// fails.
		if(app.getId() == -1) {
			return db.insert(APP_DATABASE_TABLE, null, values);
		}

		APP_ID_SELECTION[0] = Long.toString(app.getId());
		// The update must touch exactly one row to count as success; if no row has that id the
		// method returns -1 and the entry keeps its stale id.
		if(db.update(APP_DATABASE_TABLE, values, KEY_APP_ROWID + "= ?", APP_ID_SELECTION) == 1){
			return app.getId();
		}
		return -1;
	}

	public synchronized long insertReport(AppReport report, AppEntry appEntry) {
		// The report body goes to the file before the row is written; a failed write is only
		// logged, so the row can exist without a file, and hasReport then returns false.
		writeReportToFile(report.getReportData(), appEntry);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_APP_ID, appEntry.getId());
		// The report column is NOT NULL, so an empty string is stored while the real content lives
		// in the file.
		initialValues.put(KEY_REPORT, ""); /* legacy */

		// scan duration
		initialValues.put(KEY_SCAN_DURATION, report.getTimestampEnd() - report.getTimestampStart());

		// metadata
		initialValues.put(KEY_REPORT_ORIGIN, REPORT_ORIGIN_LOCAL);
		initialValues.put(KEY_ALARM_CODE, report.getAlarmCode());
		initialValues.put(KEY_SUSPICIOUS_FUNCTION_COUNT, report.getSuspiciousFunctionCount());
		initialValues.put(KEY_MALICIOUS_FUNCTION_COUNT, report.getMaliciousFunctionCount());
		initialValues.put(KEY_SIGNATURE_COUNT, report.getSignatureCount());
		initialValues.put(KEY_LEAK_COUNT, report.getLeakCount());
		initialValues.put(KEY_CREATED, System.currentTimeMillis());
		initialValues.put(KEY_CONFIDENTIAL_SOURCE_COUNT, report.getConfidentialSourceCount());
		// engine version of the local scanner
		initialValues.put(KEY_ENGINE_VERSION, 20);

		// CONFLICT_REPLACE together with UNIQUE(app_id) swaps out any earlier report for the same
		// app, so a rescan leaves one row per app.
		final long id = db.insertWithOnConflict(REPORT_DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);


		// mark the cached scan velocity for recalculation
		isScanVelocityDirty = true;

		// Tells progress listeners that this package's scan is finished, only after the row is
		// stored.
		progress.notifyProgress(report.getPackageName(), ScanPhase.DONE, null);
		LOGGER.info(getPerformanceString(report));
		return id;
	}

	private void writeReportToFile(String report, AppEntry appEntry){
		writeReportToFile(report, appEntry.getPackageName());
	}

	private synchronized void writeReportToFile(String report, String packageName) {
		// One file per package name, with no version in the name, so every version of a package
		// shares the same report file.
		final String fileName =  packageName + JSON_GZ_FILE_EXTENSION;
		// Any existing file is deleted first so the new content never mixes with an old one.
		if (context.deleteFile(fileName))
			LOGGER.debug("File " + fileName + " removed for update.");

		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzipOutputStream, "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
			bufferedWriter.write(report);
			// Closing the outermost writer flushes the buffer and finishes the gzip trailer;
			// without a close the file would be truncated and unreadable.
			bufferedWriter.close();
			outputStreamWriter.close();
			gzipOutputStream.close();
			fileOutputStream.close();
			LOGGER.debug("Report saved to file: " + fileName);
		} catch (IOException e) {
			LOGGER.error("Report json file could not be saved. reason: " + e.getMessage(), e);
		}
	}

	private String readReportFromFile(AppEntry app) {
		// Stays empty when the file is missing and the app has no report, or when reading fails,
		// which is what getReport checks to fall back to the database.
		String json = "";
		final String file = app.getPackageName() + JSON_GZ_FILE_EXTENSION;
		
		try {
			if(reportFileExistsFor(app)){
				FileInputStream fileInputStream = context.openFileInput(file);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
				GZIPInputStream gzipInputStream = new GZIPInputStream(bufferedInputStream);
				InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				// readLine drops line separators, so a multi-line report comes back joined into
				// one line.
				while((line = bufferedReader.readLine()) != null){
					stringBuilder.append(line);
				}
				bufferedReader.close();
				inputStreamReader.close();
				gzipInputStream.close();
				bufferedInputStream.close();
				fileInputStream.close();
				json = stringBuilder.toString();
			}else{
				LOGGER.debug("Report file (" + file + ") does not exist. Extract from DB and write to file");
				// Only when the entry claims a report is the database read and the file rebuilt;
				// the rebuilt content is the stored report column.
				if(app.hasLocalReport() || app.hasReport()){
					String reportFromDB = extractAndReturnReportFromDB(app);
					writeReportToFile(reportFromDB, app);
					json = reportFromDB;
				}
			}
		}catch (FileNotFoundException e){
			LOGGER.error("Report could not be read from file: " + file);
		}catch(IOException e){
			LOGGER.error("Error while reading file input stream. " + e.getMessage());
		}

		return json;
	}

	private boolean reportFileExistsFor(AppEntry app){
		String fileName = app.getPackageName() + JSON_GZ_FILE_EXTENSION;
		// Checks the same private files directory that openFileOutput and openFileInput use, so
		// existence here matches what the read would find.
		File file = new File(context.getFilesDir(), fileName);
		return file.exists();
	}

	private static String getPerformanceString(AppReport report) {
		String performance = "";
		try{
			JSONObject reportData = report.getPayload();
			// ts_start and total_memory must both be in the payload; if either is missing the
			// JSONException is logged and an empty string is returned.
			long start = reportData.getLong("ts_start");
			long stop = System.currentTimeMillis();
			// Measured from scan start to now in seconds, so it includes the time spent storing;
			// for example a start 2500 ms ago gives 2.50.
			double duration = (stop - start) / 1000.0;
			long mem = reportData.getLong("total_memory");
			int leaks = report.getLeakCount();
			// Output is the duration, memory divided by 1024 and the leak count, tab separated;
			// total_memory 4096 with 3 leaks prints 4 and 3 after the duration.
			performance = String.format(Locale.getDefault(), "PERFORMANCE: %.2f\t%d\t" + "%d", duration, mem / 1024, leaks);
		}catch(JSONException e){
			LOGGER.error("Json malformed.", e);
		}
		return performance;
	}

	public synchronized long insertReport(JSONObject json, AppEntry app) {

		long id;

		try{
			// Both analyzer sections are looked up by their legacy names; a missing analyzer,
			// report or array throws JSONException and the method returns -1.
			JSONObject threatAnalyzerReport = json.getJSONObject("analyzers")
                    .getJSONObject(AbstractAnalyzer.getLegacyName(ThreatAnalyzer.class))
                    .getJSONObject("report");

			JSONObject sigAnalyzerReport = json.getJSONObject("analyzers")
					.getJSONObject(AbstractAnalyzer.getLegacyName(SignatureAnalyzer.class))
					.getJSONObject("report");

			json.optJSONArray("name");

			// metadata
			int alarmCode = threatAnalyzerReport.getInt("alarm_code");
			// Counts are the lengths of the arrays, not their contents; an empty array yields 0.
			int suspiciousFunctions = threatAnalyzerReport.getJSONArray("suspicious_functions").length();
			int maliciousFunctions = threatAnalyzerReport.getJSONArray("malicious_activities").length();
			int privacyLeaks = threatAnalyzerReport.getJSONArray("privacy_leaks").length();
			int confidentialSources = threatAnalyzerReport.getJSONArray("confidential_sources").length();
			int engineVersion = json.getInt("engine_version");
			int signatureCount = sigAnalyzerReport.getJSONArray("name").length();

			// The file is written only after every field above has parsed, so a malformed remote
			// report leaves no file behind.
			writeReportToFile(json.toString(), app);

			// create entry
			final ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_APP_ID, app.getId());
			initialValues.put(KEY_REPORT, "");
			// metadata
			initialValues.put(KEY_CREATED, System.currentTimeMillis());
			// Marks the row as remote, which keeps it out of the scan velocity average; no scan
			// duration is stored for it.
			initialValues.put(KEY_REPORT_ORIGIN, REPORT_ORIGIN_REMOTE);
			initialValues.put(KEY_ALARM_CODE, alarmCode);
			initialValues.put(KEY_SUSPICIOUS_FUNCTION_COUNT, suspiciousFunctions);
			initialValues.put(KEY_MALICIOUS_FUNCTION_COUNT, maliciousFunctions);
			initialValues.put(KEY_SIGNATURE_COUNT, signatureCount);
			initialValues.put(KEY_LEAK_COUNT, privacyLeaks);
			initialValues.put(KEY_CONFIDENTIAL_SOURCE_COUNT, confidentialSources);
			initialValues.put(KEY_ENGINE_VERSION, engineVersion);

			// A plain insert still replaces an earlier report for this app, since the table's
			// UNIQUE(app_id) constraint carries ON CONFLICT REPLACE.
			id = db.insert(REPORT_DATABASE_TABLE, null, initialValues);
			// Clears the entry's cached state so its report flags are read again from the store.
			app.invalidate(); // => compute new
			progress.notifyProgress(app.getPackageName(), ScanPhase.DONE, null);
		}catch(JSONException e){
			id = -1;
			LOGGER.error("Could not write remote report to database for app " + app.getPackageName(), e);
		}
		return id;
	}


	/**
     * Erase app-entry and its related report from the DB.
	 * Cascades automatically to report entries.
	 * 
	 * @param name Package name of the app. 
	 * @param version App version.
	 * @return {@code true} if app and report have been deleted. 
	 */
	public synchronized boolean deleteApp(final String name, final int version) {
		// The file name has no version, so deleting one version removes the report file that all
		// versions of the package share.
		final String file = name + JSON_GZ_FILE_EXTENSION;
		if(!context.deleteFile(file)){
			LOGGER.error("File " + file + " can not be deleted.");
		}

		// mark the cached scan velocity for recalculation
		isScanVelocityDirty = true;

		// Only the exact name and version row is deleted; its report and upload rows follow
		// through the cascading foreign keys.
		PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS[0] = name;
		PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS[1] = String.valueOf(version);
		return db.delete(APP_DATABASE_TABLE, KEY_APP_NAME + "= ? AND " + KEY_APP_VERSION + "=?", PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS) > 0;
	}

	/**
	 * Get cursor for all installed apps.
	 *
	 * @return Cursor with all apps.
	 */
	public synchronized Cursor getAllApps() {
		// Returns every app row with APP_FIELDS columns; the cursor is not positioned, so callers
		// must move to the first row themselves.
		return db.query(APP_DATABASE_TABLE, APP_FIELDS, null, null, null, null, null);
	}

	/**
	 * Sanitize database - delete old versions of apps stored in several versions.
	 * Actually:
	 * DELETE * app_name=name AND app_version <> version
	 */
	public synchronized void sanitize(){

		/* identify duplicates */
		final Cursor q = db.query(APP_DATABASE_TABLE, SANITIZE_COLUMNS, null, null, KEY_APP_NAME, "COUNT("+KEY_APP_NAME+") > 1", null);
		Pair<String, Integer> pair;
		ArrayList<Pair<String, Integer>> remove = new ArrayList<>();
		while (q.moveToNext()) {
			// Column 0 is the package name and column 1 is MAX(version code), following
			// SANITIZE_COLUMNS.
			pair = new Pair<>(q.getString(0), q.getInt(1));
			remove.add(pair);
		}
		// The duplicates are collected and the cursor is closed before any delete, so the table is
		// not changed while the query is still being read.
		q.close();

		/* delete all but the newest version */
		for (Pair<String, Integer> rm : remove) {
			LOGGER.debug("Deleting obsolete versions of " + rm.first);
			APP_NAME_AND_VERSION_SELECTION_ARGUMENTS[0] = rm.first;
			APP_NAME_AND_VERSION_SELECTION_ARGUMENTS[1] = String.valueOf(rm.second);
			// Deletes every other version of the package; for versions 3 and 5 of one name, 5 is
			// kept and 3 goes, together with its report through the cascade.
			db.delete(APP_DATABASE_TABLE,KEY_APP_NAME + " = ? AND " + KEY_APP_VERSION + " <> ?",APP_NAME_AND_VERSION_SELECTION_ARGUMENTS);
		}
		synchronizeReportFilesWithDB();
	}

	private synchronized void synchronizeReportFilesWithDB() {
		final String[] mIdFiles = context.fileList();
		int mIdCountFiles = 0;
		// Only .json.gz files count, so other files in the directory don't affect the comparison
		// with the report rows.
		for (String mIdFile : mIdFiles) if (mIdFile.endsWith(JSON_GZ_FILE_EXTENSION)) mIdCountFiles++;

		Cursor allReportsCursor = getAllReportsCursor();
		// Nothing happens when there are no reports or when the row count equals the file count;
		// equal counts are taken as in sync without comparing names.
		if(allReportsCursor != null && allReportsCursor.getCount() > 0 && allReportsCursor.getCount() != mIdCountFiles) {
			Set<String> names = new HashSet<>();
			do {
				// With more rows than files, each row is checked and any missing file is rebuilt
				// from the table; with fewer rows, the expected file names are gathered instead
				// for pruning.
				if(allReportsCursor.getCount() > mIdCountFiles) {
					extractMissingReportsFromDBToFile(allReportsCursor);
				}else{
					names.add(getPackageNameFromReportCursor(allReportsCursor) + JSON_GZ_FILE_EXTENSION);
				}
			} while (allReportsCursor.moveToNext());
			// Removes report files whose package has no report row; for example three files and
			// two rows leave the one unmatched file deleted.
			if (!names.isEmpty()) findDeprecatedReportFilesAndRemove(names);
		}
		if(allReportsCursor != null) allReportsCursor.close();
	}

	private synchronized Cursor getAllReportsCursor(){
		// The cursor is already on the first row, which lets synchronizeReportFilesWithDB read it
		// in a do-while loop.
		final Cursor mCursor = db.query(true, REPORT_DATABASE_TABLE, ALL_COLUMN_SELECTION, null, null, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	private synchronized void findDeprecatedReportFilesAndRemove(Set<String> names) {
		final String[] mIdFiles = context.fileList();
		for (String file : mIdFiles) {
			if (file.endsWith(JSON_GZ_FILE_EXTENSION) && !names.contains(file)) {
				if (context.deleteFile(file)) {
					LOGGER.debug("File " + file + " has been deleted because the app does not exist anymore.");
				}
			}
		}
	}

	private synchronized void extractMissingReportsFromDBToFile(Cursor reportsCursor) {
		String packageName = getPackageNameFromReportCursor(reportsCursor);
		FileInputStream fileInputStream;
		try {
			// Opening the file only tests whether it exists; a FileNotFoundException is the signal
			// to rebuild it.
			fileInputStream = context.openFileInput(packageName + JSON_GZ_FILE_EXTENSION);
			fileInputStream.close();
		} catch (FileNotFoundException e) {
			LOGGER.debug("Report.json for " + packageName + " does not exist. => create from DB." ,e);
			int reportColumnIndex = reportsCursor.getColumnIndex(KEY_REPORT);
			// The rebuilt file holds whatever the report column contains, which is the empty
			// string for rows written by either insertReport method.
			final String report = reportsCursor.getString(reportColumnIndex);
			writeReportToFile(report, packageName);
		} catch (IOException e) {
			LOGGER.error("Could not close fileInputStream.", e);
		}
	}

	private String getPackageNameFromReportCursor(Cursor allReportsCursor) {
		final int columnIndex = allReportsCursor.getColumnIndex(KEY_APP_ID);
		int appId = allReportsCursor.getInt(columnIndex);
		// getAppById returns a cursor already on its single row, so the package name can be read
		// directly.
		final Cursor cursor2 = getAppById(appId);
		final int columnIndex2 = cursor2.getColumnIndex(KEY_APP_NAME);
		String packageName = cursor2.getString(columnIndex2);
		cursor2.close();
		return packageName;
	}

	public Cursor getApps(List<PackageInfo> pis) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> args = new ArrayList<>(pis.size() * 2 + 1);
		// The leading "0 OR " lets every package add the same "(...) OR " fragment; with an empty
		// list the trimmed clause is "WHERE 0" and the query matches no rows.
		sb.append("SELECT * FROM ").append(APP_DATABASE_TABLE).append(" WHERE 0 OR ");
		for (PackageInfo p : pis) {
			sb.append("(" + KEY_APP_NAME + " = ? AND " + KEY_APP_VERSION + " = ?) OR ");
			args.add(p.packageName);
			args.add(String.valueOf(p.versionCode));
		}
		// Strips the trailing " OR " (four characters) left by the loop. With two packages the
		// clause becomes "0 OR (packagename = ? AND versioncode = ?) OR (packagename = ? AND
		// versioncode = ?)", and args holds name, version, name, version in placeholder order.
		sb.reverse().delete(0, 4).reverse().append(";"); // remove last OR ( 4 chars)
		return db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Query DB-app table for application.
	 * 
	 * @param name Package name.
	 * @return Cursor with application fields.
	 */	
	public Cursor getAppByName(final String name) {
		// Names are trimmed before matching; newest version first, so the cursor's first row is
		// the highest version.
		APP_NAME_SELECTION_ARGUMENT[0] = name.trim();
		final Cursor mCursor = db.query(true, APP_DATABASE_TABLE, APP_FIELDS, KEY_APP_NAME + "= ?", APP_NAME_SELECTION_ARGUMENT, null, null, KEY_APP_VERSION+" DESC", null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * Query DB-app table for application.
	 * 
	 * @param id rowId (app_id) of identifier.
	 * @return Cursor with application fields.
	 */	
	public synchronized Cursor getAppById(final long id) {
		APP_ID_SELECTION[0] = Long.toString(id);
		// Limited to one row, since app_id is the primary key; the cursor is empty if no app has
		// that id.
		final Cursor mCursor = db.query(true, APP_DATABASE_TABLE, APP_FIELDS, KEY_APP_ROWID + "= ?", APP_ID_SELECTION, null, null, null, "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Query DB-app table for application based on unique name+version pair.
	 * 
	 * @param name Package name.
	 * @param version Application version.
	 * @return Cursor with application fields.
	 */	
    public synchronized Cursor getAppsByPackageAndVersion(final String name, final int version) {
		PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS[0] = name;
		// The version is passed as a string argument; SQLite compares it against the integer
		// column through type affinity.
		PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS[1] = String.valueOf(version).trim();
        final Cursor mCursor = db.query(true, APP_DATABASE_TABLE, APP_FIELDS, KEY_APP_NAME + "= ?" +" AND " +KEY_APP_VERSION+ " =?", PACKAGE_NAME_AND_VERSION_SELECTION_ARGUMENTS, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * @return Number of apps per alarm group: [0] without report, [1] alarm code 0,
     *         [2] alarm codes 1 and 2, [3] alarm code 3, [4] alarm code 4.
     */
	public int[] countAppsByAlarmCode(){
		// Slot 0 counts apps without a report; slots 1 to 4 group alarm codes as described above.
		int[] counts = new int[]{0,0,0,0,0}; 

		final Cursor mCursor = db.rawQuery(COUNT_APPS_BY_ALARM_CODE, new String[0]);
		
		if (mCursor != null && mCursor.moveToFirst()) {
			do{
				/* 
				/  NULL: no finished scan so far
				/  Note: this can happen also for interrupted scans.
				*/
				if(mCursor.isNull(mCursor.getColumnIndex(KEY_ALARM_CODE))){
					counts[0] = mCursor.getInt(mCursor.getColumnIndex(KEY_APP_COUNT));
					// In a do-while, continue jumps to the moveToNext condition, so the loop goes
					// on to the next group.
					continue;
				}
				final int alarmCode = mCursor.getInt(mCursor.getColumnIndex(KEY_ALARM_CODE));
				final int count = mCursor.getInt(mCursor.getColumnIndex(KEY_APP_COUNT));
				switch (alarmCode) {
					case 0:   counts[1] += count; break;
					case 1:
					case 2:   counts[2] += count; break;
					case 3:   counts[3] += count; break;
					case 4:   counts[4] += count; break;
					// Codes outside 0 to 4 are counted nowhere, so the slots may sum to less than
					// the number of apps.
					default:  break;
				}
			} while (mCursor.moveToNext());
		}
		if (mCursor != null) mCursor.close(); // close cursor
		return counts;
	}
		
	/**
	 * Check for report existence for a given application.
	 * 
	 * @param app Id given by its rowId (app_id) in app table.
	 * @return {@code true} if report exists; {@code false} otherwise.
	 */
	public synchronized boolean hasReport(AppEntry app) {
		APP_ID_SELECTION[0] = String.valueOf(app.getId()).trim();
		final Cursor mCursor = db.query(true, REPORT_DATABASE_TABLE, COLUMN_REPORT_ROW_ID, KEY_APP_ID + "= ?", APP_ID_SELECTION, null, null, null, null);
		boolean hasReport = false;
		if(mCursor != null) {
			mCursor.moveToFirst();
            hasReport = (mCursor.getCount() > 0);
			mCursor.close();
		}

		// Both conditions are required: a report row alone is not enough if its file is missing.
		hasReport = hasReport & reportFileExistsFor(app);

		return hasReport;
	}

    /**
     * Query the pre-scan result for a given application.
     * 
     * @param app app entry.
     * @return Cursor with app id and pre-scan alarm.
     */
    public Cursor hasPreScan(AppEntry app) {
		PRE_SCAN_SELECTION_ARGUMENTS[0] = String.valueOf(app.getId()).trim();
		// The cursor holds the app id and the stored pre-scan alarm flag, and is empty when no app
		// has this id.
		final Cursor mCursor = db.query(true, APP_DATABASE_TABLE, COLUMNS_APP_ID_AND_PRE_SCAN_ALARM, KEY_APP_ROWID + "= ?", PRE_SCAN_SELECTION_ARGUMENTS, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
	 * Check for (local) report existence for a given application.
	 * 
	 * @param app app entry.
	 * @return {@code true} if report exists; {@code false} otherwise.
	 */
	public boolean hasLocalReport(AppEntry app) {
		LOCAL_REPORT_SELECTION_ARGUMENTS[0] = String.valueOf(app.getId()).trim();
		LOCAL_REPORT_SELECTION_ARGUMENTS[1] = String.valueOf(REPORT_ORIGIN_LOCAL);
		// Only reports made on this device match; a remote report for the same app gives false
		// here but true in hasReport.
		final Cursor mCursor = db.query(true, REPORT_DATABASE_TABLE, COLUMN_REPORT_ROW_ID, KEY_APP_ID + "= ? AND " +KEY_REPORT_ORIGIN+ "= ?", LOCAL_REPORT_SELECTION_ARGUMENTS, null, null, null, null);
		boolean hasReport = false;

		if(mCursor != null) {
			mCursor.moveToFirst();
            hasReport = (mCursor.getCount() > 0);
			mCursor.close();
		}

		// Again the file must exist as well as the row.
		hasReport = hasReport & reportFileExistsFor(app);

		return hasReport;
	}

	/**
	 * Get report as string. When the requested report is not in a file
	 * but available in the DB a report.json.gz will be written to file.
	 * @param app is the app for that the report is requested
	 * @return the report as json object string
	 */
	public String getReport(AppEntry app) {
		String json = readReportFromFile(app);
		// An empty result means no file and no report, or an unreadable file; the table is then
		// tried directly.
		if (json.isEmpty()) { // no file
			String reportFromDB = extractAndReturnReportFromDB(app);
			if(!reportFromDB.isEmpty()) {
				LOGGER.debug("Report exists in DB -> extracting and write to file.");
				writeReportToFile(reportFromDB, app);
			}
			json = reportFromDB;
		}
		return json;
	}

	/** Warning: non-sync extraction from DB - MIGHT be empty */
	private String extractAndReturnReportFromDB(AppEntry app){
		String appId = String.valueOf(app.getId()).trim();
		return extractAndReturnReportFromDB(appId);
	}

	/** Warning: non-sync extraction from DB - MIGHT be empty */
	private synchronized String extractAndReturnReportFromDB(String appId){
		String report = "";
		APP_ID_SELECTION[0] = String.valueOf(appId);
		// At most one row exists per app; the result is the stored report column, or empty when
		// the app has no report.
		final Cursor mCursor = db.query(true, REPORT_DATABASE_TABLE, COLUMN_REPORT_ROW, KEY_APP_ID + "= ?", APP_ID_SELECTION, null, null, null, "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
			try{
				if(mCursor.getCount() > 0){
					final int columnIndex = mCursor.getColumnIndex(KEY_REPORT);
					report = mCursor.getString(columnIndex);
				}
			}finally {
				mCursor.close();
			}
		}
		return report;
	}

	/**
	 * Query report meta fields by application.
	 * 
	 * @param app app entry.
	 * @return Cursor with report meta fields.
	 */	
	public synchronized Cursor getReportMeta(AppEntry app) {
		APP_ID_SELECTION[0] = String.valueOf(app.getId()).trim();
		// Returns the metadata row on its first position, or an empty cursor when the app has no
		// report.
		final Cursor mCursor = db.query(true, REPORT_DATABASE_TABLE, COLUMNS_REPORT_META, KEY_APP_ID + "= ?", APP_ID_SELECTION, null, null, null, "1");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Get app id by application name (package).
	 * 
	 * @param packageName Package name of application
	 * @return Id given by its rowId (app_id) in app table, or -1 if nothing is found.
	 */
    public long getAppId(final String packageName) {
        long rowId = -1;
		PACKAGE_NAME_SELECTION_ARGUMENT[0] = packageName.trim();
		// With several versions stored, the highest version's id wins; -1 is returned when the
		// name is unknown.
		final Cursor mCursor = db.query(true, APP_DATABASE_TABLE, COLUMN_APP_ID, KEY_APP_NAME + "= ?", PACKAGE_NAME_SELECTION_ARGUMENT, null, null, KEY_APP_VERSION+" DESC", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				rowId = mCursor.getLong(mCursor.getColumnIndex(KEY_APP_ID));
			}
			mCursor.close();
		}
		return rowId;
	}
	
	/**
	 *  Mean processing velocity (classes.dex size per scan duration) of local scans.
	 *  The value is cached until an app is scanned or deleted.
	 */
	public double getAverageScanVelocity() {
		if (isScanVelocityDirty) {

			// The cast to REAL avoids integer division; for example dex sizes 2000000 and 1000000
			// over durations 4000 and 1000 give (500 + 1000) / 2 = 750.
			final String query = "SELECT AVG( CAST (a." + KEY_APP_CLASSES_DEX_SIZE +
					" AS REAL) / r." + KEY_SCAN_DURATION + " )" +
					" FROM " +
					APP_DATABASE_TABLE + " AS a, " +
					REPORT_DATABASE_TABLE + " AS r" +
					" WHERE a." + KEY_APP_ROWID + "==r." + KEY_APP_ROWID +
					" AND " + "r." + KEY_REPORT_ORIGIN + "==" + REPORT_ORIGIN_LOCAL;

			final Cursor cursor = db.rawQuery(query, null);

			if(cursor == null) {
				averageScanVelocity = 0.0;
			}else{
				// sanity check
				if(cursor.getCount() != 1) {
					cursor.close();
					averageScanVelocity = 0.0;
				}else {
					cursor.moveToFirst();
					averageScanVelocity = cursor.getDouble(0);
					cursor.close();
				}
			}

			// The value is cached until the next local report insert or app delete sets the flag
			// again.
			isScanVelocityDirty = false;
		}
		return averageScanVelocity;
	}

	public Cursor getUploadsCursor() {
		final Cursor mCursor = db.query(true, UPLOAD_DATABASE_TABLE, ALL_COLUMN_SELECTION, null, null, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	public long insertUpload(String packageName, String uploadToken) {
		// Uses the newest version's id; an unknown name gives -1, getAppById then returns an empty
		// cursor and the method returns -1 without inserting.
		long appId = getAppId(packageName);
		final Cursor cursor = getAppById(appId);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return -1;
		}
		int appNameColumnIndex = cursor.getColumnIndex(KEY_APP_NAME);
		final String appName = cursor.getString(appNameColumnIndex);
		cursor.close();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_APP_ID, appId);
		initialValues.put(KEY_APP_NAME, appName);
		initialValues.put(KEY_UPLOAD_TOKEN, uploadToken);
		initialValues.put(KEY_UPLOAD_STATUS, "uploading");
		// One upload row per app: a second upload for the same app replaces the earlier row and
		// its token.
		return db.insertWithOnConflict(UPLOAD_DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateUploadStatus(String token, String statusUpdate) {
		TOKEN_SELECTION_ARGUMENT[0] = token;
		final Cursor mCursor = db.query(true, UPLOAD_DATABASE_TABLE, ALL_COLUMN_SELECTION, KEY_UPLOAD_TOKEN + "= ?", TOKEN_SELECTION_ARGUMENT, null, null, null, "1");
		boolean hasEntry = mCursor.moveToFirst();

		if(hasEntry) {
			// Column 0 of a "*" query on the uploads table is upload_id, the first column in its
			// definition.
			final int columnIndex = 0;
			int uploadId = mCursor.getInt(columnIndex);
			final int appNameColumnIndex = mCursor.getColumnIndex(KEY_APP_NAME);
			final String appName = mCursor.getString(appNameColumnIndex);
			ContentValues values = new ContentValues();
			values.put(KEY_APP_NAME, appName);
			values.put(KEY_UPLOAD_TOKEN, token);
			values.put(KEY_UPLOAD_STATUS, statusUpdate);
			ENTRY_ID_SELECTION_ARGUMENT[0] = String.valueOf(uploadId);
			// Rewrites name, token and status on the row found by token, matched by its upload id.
			db.updateWithOnConflict(UPLOAD_DATABASE_TABLE, values, KEY_UPLOAD_ROWID + "= ?", ENTRY_ID_SELECTION_ARGUMENT, SQLiteDatabase.CONFLICT_REPLACE);
		}
		mCursor.close();
	}

	public String getUploadStatus(int uploadId) {
		String status = "";
		ROW_ID_SELECTION_ARGUMENT[0] = String.valueOf(uploadId);
		Cursor statusCursor = db.query(true, UPLOAD_DATABASE_TABLE, COLUMN_UPLOAD_STATUS, KEY_UPLOAD_ROWID + "= ?", ROW_ID_SELECTION_ARGUMENT, null, null, null, "1");
		// Returns the empty string when no upload has that id.
		if(statusCursor.moveToFirst()){
			status = statusCursor.getString(0);
		}
		statusCursor.close();
		return status;
	}

	public ArrayList<String> getAllUnfinishedUploadTokens(){
		ArrayList<String> tokens = new ArrayList<>();
		Cursor uploadCursor = getUploadsCursor();
		boolean cursorHasNext = uploadCursor.moveToFirst();
		while (cursorHasNext){
			// Any status other than "done", including "uploading", counts as unfinished.
			if(!uploadCursor.getString(uploadCursor.getColumnIndex(KEY_UPLOAD_STATUS)).equals("done")){
				tokens.add(uploadCursor.getString(uploadCursor.getColumnIndex(KEY_UPLOAD_TOKEN)));
			}
			cursorHasNext = uploadCursor.moveToNext();
		}
		uploadCursor.close();
		return tokens;
	}

	public boolean removeUploadWithId(int uploadId) {
		ROW_ID_SELECTION_ARGUMENT[0] = String.valueOf(uploadId);
		// True only if a row with that id existed and was removed.
		return db.delete(UPLOAD_DATABASE_TABLE, KEY_UPLOAD_ROWID + "= ?", ROW_ID_SELECTION_ARGUMENT) > 0;
	}

	public boolean removeUploadWithToken(String token) {
		TOKEN_SELECTION_ARGUMENT[0] = token;
		// True if at least one row carried the token.
		return db.delete(UPLOAD_DATABASE_TABLE, KEY_UPLOAD_TOKEN + "= ?", TOKEN_SELECTION_ARGUMENT) > 0;
	}

}
