package de.dorlaza.androlyzer.client.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;

import de.dorlaza.androlyzer.client.service.ChecksumTask;
import de.dorlaza.androlyzer.client.service.QueueManager;
import de.dorlaza.androlyzer.core.analyzer.DexIterator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * App entry holding metadata about an app that is usable throughout Androlyzer. <br>
 * This class should be used rather than {@link PackageInfo} to benefit from scan
 * related properties such as checksums and PreScan results. 
 */
public final class AppEntry {

	private static final Logger LOGGER = Logger.getLogger(AppEntry.class);
	
	private String packageName;
	private int versionCode;
	private String checksum;
	
	private String apkPath;
	private String title;
	
	private boolean autoAnalyze;
	private long created;
	private long updated;

	private boolean dirty;
	private boolean installed;
	private Context ctx;
	private long id;
	private DatabaseAdapter db;
	private PackageManager pm;
	private long appSize;
	private Boolean preScanDangerous = null;
	private boolean preScanReadFromDB = false;
	private long appClassesDexSize;
	private ReportMeta reportMeta = null;
	private Boolean hasLocalReport = null;
	private Boolean hasReport;
	private boolean unscannable;
	private int preScanVersion;
	private boolean preScanFailed;
	private int preScanFailedWithAndrolyzerVersionCode;
	
	/**
	 * Base constructor of AppEntry.
	 * @param ctx					App context for database and PackageManager access.
	 * @param db					The database manager.
	 * @param packageName			Package name of the entry.
	 * @param versionCode			Android package versionCode.
	 * @param checksum				Checksum of the APK file. May be set asynchronously.
	 * @param autoAnalyze			Whether the app should be analyzed automatically.
	 * @param apkPath				Absolute path to the APK file.
	 * @param installed				Boolean value indicating the installation status of this app.
	 */
	private AppEntry(Context ctx, DatabaseAdapter db, String packageName, int versionCode,
			String checksum, boolean autoAnalyze, String apkPath, boolean installed) {
		this.db = db;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.checksum = checksum;

		this.apkPath = apkPath;
		this.autoAnalyze = autoAnalyze;
		this.created = System.currentTimeMillis();
		this.updated = System.currentTimeMillis();
		this.ctx = ctx;
		this.installed = installed;
		// -1 marks an entry that has no database row yet. store() replaces it with the id returned
		// by the insert.
		this.id = -1;
		this.preScanVersion = -1;
		
		// An entry is unscannable when the APK path is null or the file is missing or unreadable.
		// Its checksum is then dropped.
		if(apkPath != null) {
			final File f = new File(apkPath);
			unscannable = !f.exists() || !f.canRead();
			if(unscannable) {
				this.checksum = null;
				LOGGER.warn("Unscannable APK found: " + apkPath);
			}
		} else {
			unscannable = true;
			this.checksum = null;
			LOGGER.warn("Unscannable app with NULL-APK: " + packageName);
		}
		// New entries start dirty so the first store() writes them.
		this.dirty = true;
		preScanFailed = false;
		preScanFailedWithAndrolyzerVersionCode = 0;
	}
	
	
	/**
	 * App entry factory that either creates (and stores to DB) a new
	 * AppEntry object from {@link PackageManager} or fetches the
	 * corresponding AppEntry from database.
	 * 
	 * @param ctx			application context in which this method is called
	 * @param packageName	unique name of the app's package
	 * @param versionCode	version code of the app that is queried
	 * @return				an AppEntry object representing the specified app
	 * 						and fulfilling the given version code.
	 */
	public static AppEntry getAppEntry(final Context ctx, final String packageName, final int versionCode) {
		AppEntry app = getFromDB(ctx, packageName, versionCode);
		if(app == null) {
			app = getFromPackageManager(ctx, packageName, true);
			// PackageManager only knows the installed version, so a different requested version
			// yields null. The installed version has already been stored to DB by then.
			if(app != null && app.versionCode != versionCode) {
				app = null;
			}
		}
		return app;
	}
	
	
	/**
	 * App entry factory that either creates (and optionally stores to DB) a new
	 * AppEntry object from {@link PackageManager} or fetches the
	 * corresponding AppEntry from database.
	 * 
	 * @param ctx			application context in which this method is called
	 * @param packageName	unique name of the app's package
	 * @param store			Whether to create a DB-entry when not found in database or not.
	 * @return				an AppEntry object representing the specified app.
	 * 						Or <code>null</code> if the app is found neither in DB nor in PackageManager.
	 */
	public static AppEntry getAppEntry(final Context ctx, final String packageName, final boolean store) {
		AppEntry app = getFromDB(ctx, packageName, -1);
		if(app == null) {
			app = getFromPackageManager(ctx, packageName, store);
		}
		return app;
	}
	
	
	
	/**
	 * Reads an app entry by its database ID.
	 * @param ctx		Context, cannot be <tt>NULL</tt>.
	 * @param appId		The app's database ID.
	 * @return			The AppEntry that corresponds to the given database ID.
	 * @throws AppNotFoundException Thrown when the app with the given ID does not exist.
	 */
	public static AppEntry getAppEntry(Context ctx, long appId) throws AppNotFoundException{
		AppEntry app = getFromDB(ctx, appId);
		if(app == null) {
			throw new AppNotFoundException("App with id " + appId + " could not be read or found in DB.");
		}
		return app;
	}
	
	
	private static AppEntry getFromDB(Context ctx, long appId) {
		DatabaseAdapter db = DatabaseAdapter.getInstance(ctx);
		AppEntry app = null;
		
		Cursor cur = null;
		try {
			cur = db.getAppById(appId);
			final HashMap<String,AppEntry> result = createFromCursor(ctx, db, cur);
			// When the cursor has no rows, toArray fills the one-slot array's first element with
			// null, so this yields null and the caller throws AppNotFoundException.
			app = result.values().toArray( new AppEntry[1] ) [ 0 ];
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return app;
	}
	
	
	private static AppEntry getFromDB(Context ctx, String packageName, int versionCode) {
		DatabaseAdapter db = DatabaseAdapter.getInstance(ctx);
		AppEntry app = null;
		
		Cursor cur = null;
		try {
			// -1 means any version, matching the value the boolean overload passes.
			if(versionCode != -1) {
				cur = db.getAppsByPackageAndVersion(packageName, versionCode);
			} else {
				cur = db.getAppByName(packageName);
			}
			final HashMap<String,AppEntry> result = createFromCursor(ctx, db, cur);
			// Rows are keyed by package name and later rows overwrite earlier ones, so when
			// several versions share a name only the last row read is returned.
			app = result.get(packageName);
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return app;
	}
	
	
	private static HashMap<String, AppEntry> createFromCursor(Context ctx,
			DatabaseAdapter db, Cursor cur) {
		
		final HashMap<String,AppEntry> entries = new HashMap<String,AppEntry>(cur.getCount());
		
		if(cur.getCount() > 0) {
			// Rewinds to before the first row so the loop's first moveToNext reads row 0 instead
			// of skipping it.
			if(cur.isFirst()) {
				cur.moveToPosition(-1);
			}
			
			while(cur.moveToNext()) {
				final String appName = cur.getString( cur.getColumnIndex("packagename") );
				final int version = cur.getInt( cur.getColumnIndex("versioncode") );
				final String hash = cur.getString( cur.getColumnIndex("checksum") );
				final boolean auto = cur.getInt( cur.getColumnIndex("auto_analyze") ) == 1;
				final boolean installed = cur.getInt( cur.getColumnIndex("installed") ) == 1;
				final String apkPath = cur.getString( cur.getColumnIndex("apk_path") );
				final Boolean preScanResult = cur.isNull(cur.getColumnIndex("prescan_result")) ?
						null : (cur.getInt( cur.getColumnIndex("prescan_result") ) != 0);
				int preScanVersion = cur.getInt( cur.getColumnIndex("prescan_version") );
						
						
				// Zero or negative stored versions are normalised to -1, the constructor's value
				// for no PreScan version.
				if(preScanVersion <= 0) {
					preScanVersion = -1;
				}
				AppEntry app = new AppEntry(ctx, db, appName, version, hash, auto, apkPath, installed);
				
				final long tsInst = cur.getLong( cur.getColumnIndex("ts_created") );
				final long tsUpd = cur.getLong( cur.getColumnIndex("ts_updated") );
				app.setInstallationTime(tsInst);
				app.setUpdatedTime(tsUpd);
				app.setAppClassesDexSize( cur.getLong( cur.getColumnIndex("classes_dex_size") ) );
				app.setAppSize( cur.getLong( cur.getColumnIndex("app_size") ) );
				app.setPreScanDangerous(preScanResult);
				// Marks the PreScan as already read so isPreScanDangerous does not query again
				// until invalidate(), even when the stored result is null.
				app.setPreScanReadFromDB(true);
				app.setPreScanVersion(preScanVersion);
				app.setPreScanFailed( cur.getInt( cur.getColumnIndex("prescan_failed") ) == 1);
				app.setPreScanFailedWithAndrolyzerVersionCode( cur.getInt( cur.getColumnIndex("androlyzer_version") ) );
				entries.put(appName, app);
				
				// The constructor leaves the id at -1; only non-negative ids from the row replace
				// it.
				final long id = cur.getLong( cur.getColumnIndex("app_id") );
				if(id >= 0) {
					app.id = id;
				}
				// The setters above all mark the entry dirty. Clearing it here, after them,
				// records that the object matches its row.
				app.dirty = false;
				// May correct the APK path and store it. If the package is no longer installed,
				// the row is deleted, but the entry is still returned in the map.
				app.getVerifiedAPKPath();
			}
		}
		
		// The cursor is closed here even though callers also close it in their finally blocks.
		cur.close();
		return entries;
	}

	
	/**
	 * Queries an app's metadata directly from {@link PackageManager}.
	 * @param ctx			Context to access {@link PackageManager} and app database. Cannot be <tt>NULL</tt>.
	 * @param packageName	Package name of the app to be queried.
	 * @param storeToDB		Whether to store the created object to database.
	 * @return				An {@link AppEntry} object representing the given app or <tt>NULL</tt>.
	 */
	public static AppEntry getFromPackageManager(Context ctx, String packageName, boolean storeToDB) {
		AppEntry app = null;
		
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
			int versionCode = pi.versionCode;
			
			// Entries created from PackageManager start without a checksum and with auto-analysis
			// off. store() queues the checksum computation.
			app = new AppEntry(ctx, DatabaseAdapter.getInstance(ctx),
					packageName, versionCode, null, false, ai.sourceDir, true);
			
			// The size is taken from publicSourceDir, while the APK path comes from sourceDir.
			final File file = new File(pm.getApplicationInfo(packageName, 0).publicSourceDir);
			app.setAppSize( file.length() );
			app.setInstallationTime(pi.firstInstallTime);
			app.setUpdatedTime(pi.lastUpdateTime);
			if(storeToDB) {
				app.store();
			}
		} catch (NameNotFoundException e) {
			LOGGER.error("App package name could not be found.", e);
			app = null;
		}
		
		
		return app;
	}

	
	/**
	 * Reads all available app entries from the DB.
	 */
	public static AppEntry[] getAppEntriesFromDB(Context context) {
		final DatabaseAdapter db = DatabaseAdapter.getInstance(context);
		AppEntry[] result;
		Cursor cur = null;
		try {
			cur = db.getAllApps();
			final HashMap<String, AppEntry> apps = createFromCursor(context, db, cur);
			result = apps.values().toArray(new AppEntry[apps.size()]);
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return result;
	}
	
	
	/**
	 * App entry factory that retrieves a list of packages and either loads this
	 * package's metadata from {@link PackageManager} or from database (if the app is already
	 * known).
	 * 
	 * @param context	Context to access {@link PackageManager} and app database. Cannot be <tt>NULL</tt>.
	 * @param pis		List of {@link PackageInfo} objects representing the apps to be queried.
	 * @return			A list of AppEntry objects.
	 */
	public static AppEntry[] getAppEntries(Context context, List<PackageInfo> pis) {
		final DatabaseAdapter db = DatabaseAdapter.getInstance(context);
		Cursor cur = db.getApps(pis);
		
		HashMap<String, AppEntry> apps = createFromCursor(context, db, cur);
		if(apps.size() < pis.size()) {
			for(PackageInfo pi : pis) {
				if(!apps.containsKey(pi.packageName)) {
					apps.put(pi.packageName, getFromPackageManager(context, pi.packageName, true));
				}
			}
		}
		
		return apps.values().toArray(new AppEntry[apps.size()]);
	}
	
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	
	/**
	 * @return the appSize
	 */
	public long getAppSize() {
		// 0 means unknown. A failed lookup leaves it at 0, so the lookup is retried on every call.
		if(appSize == 0) {
			try {
				final ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
				final File file = new File(ai.publicSourceDir);
				setAppSize( file.length() );
			} catch (NameNotFoundException e) {
				LOGGER.warn("PackageName not found in PackageManager. Setting app size to 0", e);
			}
		}
		return appSize;
	}

	
	/**
	 * @param appSize the appSize to set
	 */
	public void setAppSize(long appSize) {
		this.appSize = appSize;
		this.dirty = true;
	}
	
	
	/**
	 * @param preScanDangerous the preScanDangerous to set
	 */
	public void setPreScanDangerous(Boolean preScanDangerous) {
		this.preScanDangerous = preScanDangerous;
		dirty = true;
	}

	
	/**
	 * @return Returns whether the app was considered dangerous by the PreScan.
	 * 			Returns NULL if no PreScan result is known.
	 */
	public Boolean isPreScanDangerous() {
		// Queries the database at most once per entry until invalidate(), and never for
		// unscannable apps. If no row or a NULL result is found, this returns null.
		if(preScanDangerous == null && !isUnscannable() && !preScanReadFromDB) {
			final Cursor cur = db.hasPreScan(this);
			if(cur.getCount() > 0) {
				cur.moveToFirst();
				final int i = cur.getColumnIndex("prescan_result");
				if(!cur.isNull( i )) {
					preScanDangerous = cur.getInt(i) != 0;
				}
			}
			cur.close();
			preScanReadFromDB = true;
		}
		return preScanDangerous;
	}
	
	
	/**
	 * @param apkPath The path to an APK file.
	 * @return The size of the app's classes.dex or 0 if no such object is found.
	 */
	public static long getDexSize(String apkPath) {
		long result = 0;
		ZipFile apkFile = null;
		try {
			apkFile = new ZipFile(apkPath);
			final ZipEntry classesDex = apkFile.getEntry("classes.dex");
			if(classesDex != null) {
				// Only the classes.dex entry counts. ZipEntry.getSize returns -1 when the size is
				// not recorded, and that value is returned as is.
				result = classesDex.getSize();
			}
		} catch (IOException e) {
			LOGGER.warn("classes.dex from " + apkPath + " not found. Setting size to 0.", e);
		} finally {
			if(apkFile != null) {
				try {
					apkFile.close();
				} catch (IOException e) {
					LOGGER.error("Could not close APK file.", e);
				}
			}
		}
		return result;
	}

	
	/**
	 * @return the appClassesDexSize
	 */
	public long getAppClassesDexSize() {
		// 0 is treated as not computed. The size from DexIterator is assigned directly, so this
		// does not mark the entry dirty.
		if(appClassesDexSize == 0) {
			DexIterator di = new DexIterator(apkPath);
			appClassesDexSize = di.getTotalDexSize();
		}
		return appClassesDexSize;
	}

	
	/**
	 * @param appClassesDexSize the appClassesDexSize to set
	 */
	public void setAppClassesDexSize(long appClassesDexSize) {
		this.appClassesDexSize = appClassesDexSize;
		this.dirty = true;
	}

	public boolean hasLocalReport() {
		// Computed once per object and cached.
		if(hasLocalReport == null) {
			hasLocalReport = db.hasLocalReport(this);
		}
		return hasLocalReport;
	}


	public boolean hasReport() {
		// Cached until invalidate() resets it.
		if(hasReport == null) {
			hasReport = db.hasReport(this);
		}
		return hasReport;
	}


	public String getReport() {
		return db.getReport(this);
	}


	/**
	 * @return the versionCode
	 */
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	
	/**
	 * @param newChecksum a new checksum to be set for this app.
	 */
	public void setChecksum(final String newChecksum) {
		this.checksum = newChecksum;
		dirty = true;
	}
	
	/**
	 * @return the created
	 */
	public long getInstallationTime() {
		return created;
	}

	
	/**
	 * @param time the new installation time.
	 */
	public void setInstallationTime(long time) {
		created = time;
	}
	
	
	/**
	 * @return the updated
	 */
	public long getUpdatedTime() {
		return updated;
	}

	
	/**
	 * @param time the new app update time.
	 */
	public void setUpdatedTime(long time) {
		updated = time;
	}
	
	/**
	 * @return the autoAnalyze
	 */
	public boolean getAutoAnalyze() {
		return autoAnalyze;
	}

	/**
	 * @param autoAnalyze the autoAnalyze to set
	 */
	public void setAutoAnalyze(boolean autoAnalyze) {
		this.autoAnalyze = autoAnalyze;
		dirty = true;
	}

	/**
	 * @return the last known apk path. Does not guarantee that the path
	 * is still correct. Please call {@link #getVerifiedAPKPath()} instead.
	 */
	public String getAPKPath() {
		return apkPath;
	}
	
	
	
	/**
	 * @return The verified APK path. May be <tt>NULL</tt>
	 */
	public String getVerifiedAPKPath() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// A changed path triggers verifyChecksum, which also stores the entry with the new
			// path.
			if(!ai.sourceDir.equals(apkPath)) {
				LOGGER.warn("AppEntry's APK path corrupted for "
						+ packageName + ", fixing it.");
				apkPath = ai.sourceDir;
				LOGGER.debug("Probing APK for " + packageName + ", resides in " + ai.sourceDir);
				verifyChecksum();
			}
		} catch (NameNotFoundException e) {
			// A package unknown to PackageManager is marked unscannable and uninstalled, and its
			// row is deleted by package and version. The old path is still returned.
			LOGGER.warn("App not found: " + this, e);
			setUnscannable(true);
			setUninstalled();
			remove();
		}
		return apkPath;
	}
	
	
	public void verifyChecksum() {
		File f = new File(apkPath);
		// Returns without storing when the APK cannot be read, leaving the unscannable flag
		// unchanged.
		if(!f.exists() || !f.canRead()) {
			return;
		}
		setUnscannable(false);
		if(checksum == null) {
			// Forces store() to write even when nothing else changed.
			this.dirty = true;
			QueueManager.enqueue(ctx, new ChecksumTask(id));
		}
		this.store();
	}


	private PackageManager getPackageManager() {
		if(pm == null) {
			pm = ctx.getPackageManager();
		}
		return pm;
	}
	
	
	public long store() {
		if(dirty) {
			final long appId = db.insertOrUpdateApp(this);
			// -1 means the write failed. The entry stays dirty so a later store() retries it.
			if(appId != -1) {
				if(appId != id) {
					this.id = appId;
				}
				dirty = false;
				// The checksum task is queued only after a successful write, so it receives the
				// stored id.
				if(getChecksum() == null && !unscannable && installed) {
					QueueManager.enqueue(ctx, new ChecksumTask(id));
				}
			}
		}
		// Stays -1 if the entry was never written successfully.
		return id;
	}
	
	
	public void remove() {
		db.deleteApp(packageName, versionCode);
	}
	
	
	public boolean isUnscannable() {
		return unscannable;
	}
	
	
	public boolean isVerifiedUnscannable() {
		// Rechecks the file on every call and marks the entry dirty, but does not store it.
		File f = new File(apkPath);
		this.unscannable = !f.exists() || !f.canRead();
		this.dirty = true;
		return unscannable;
	}
	
	
	public void setUnscannable(boolean unscannable) {
		LOGGER.debug("setting " + packageName + " to " + (unscannable ? "UNSCANNABLE" : "SCANNABLE"));
		this.unscannable = unscannable;
		this.dirty = true;
	}
	
	
	public boolean isInstalled() {
		return installed;
	}
	
	
	public void setUninstalled() {
		this.installed = false;
		this.dirty = true;
	}
	
	
	@Override
	public String toString() {
		return getPackageName() + ":" + getVersionCode() + ":" + getChecksum();
	}
	
	
	public DatabaseAdapter getDatabaseAdapter() {
		return db;
	}
	
	
	public ReportMeta getReportMeta() {
		// A found report is cached until invalidate(). When no report exists, a fresh default
		// ReportMeta with alarmCode -1 is returned each time and nothing is cached.
		if(reportMeta == null && hasReport()) {
			final Cursor cur = db.getReportMeta(this);
			if(cur != null && cur.getCount() > 0) {
				try {
					final ReportMeta rm = new ReportMeta();
					
					rm.alarmCode = cur.getInt( cur.getColumnIndex("alarm_code") );
					rm.leaksCount = cur.getInt( cur.getColumnIndex("leak_count") );
					rm.sourceCount = cur.getInt( cur.getColumnIndex("confidential_source_count") );
					rm.suspiciousCount = cur.getInt( cur.getColumnIndex("suspicious_function_count") );
					rm.maliciousCount = cur.getInt( cur.getColumnIndex("malicious_activities") );
					rm.signatureCount = cur.getInt( cur.getColumnIndex("signature_count") );
					// Must run after alarmCode and signatureCount are read, otherwise the read
					// would overwrite the override.
					setAlarmCodeBlackIfNeeded(rm);
					rm.engineVersion = (int) getDBEntry(cur, "engine_version");
					rm.scanTimestamp = getDBEntry(cur, "ts_created");
					rm.scanDuration = getDBEntry(cur, "scan_duration");
					// report origin 0 marks a locally created report
					rm.local = getDBEntry(cur, "report_origin") == 0;
					reportMeta = rm;
				} finally {
					cur.close();
				}
			} else if(cur != null) {
				cur.close();
			}
		}
		return reportMeta != null ? reportMeta : new ReportMeta();
	}


	/**
	 * The signature count overwrites all other alarm-code states.
	 * Whenever signatureCount is larger than zero, we set the
	 * alarm-code to BLACK.  
	 * @param rm the report metadata whose alarm code may be changed
	 */
	private void setAlarmCodeBlackIfNeeded(ReportMeta rm) {
		if (rm.signatureCount > 0) {
			LOGGER.debug("signature count: " + rm.signatureCount + "\nsetting alarm code "
					+ "for " + packageName + " to BLACK");
			rm.alarmCode = 4;
		}
	}


	/**
	 * A column missing from the cursor yields 0. A missing report_origin therefore marks the
	 * report as local.
	 */
	private long getDBEntry(final Cursor cur, String dataBaseColumnKey) {
		long engineVersionTemp = 0;
		final int i = cur.getColumnIndex(dataBaseColumnKey);
		if(i >= 0) {
			engineVersionTemp = cur.getLong( i );
		}
		return engineVersionTemp;
	}
	
	
	public static class ReportMeta {
		public int alarmCode = -1;
		public int leaksCount = 0;
		public int sourceCount = 0;
		public int suspiciousCount = 0;
		public int maliciousCount = 0;
		public int signatureCount = 0;
		public int engineVersion = 0;
		public boolean local = false;
		public long scanDuration = 0;
		public long scanTimestamp = 0;
	}
	
	
	public static class AppNotFoundException extends Exception {
		
		private static final long serialVersionUID = 8766609061471780979L;

		public AppNotFoundException(String message) {
			super(message);
		}
	}


	public int getPreScanVersion() {
		return preScanVersion;
	}


	public void setPreScanVersion(int preScanVersion) {
		this.preScanVersion = preScanVersion;
	}


	public void setPreScanReadFromDB(boolean preScanReadFromDB) {
		this.preScanReadFromDB = preScanReadFromDB;
	}

	
	public String getTitle() {
		if(title == null) {
			try {
				title = getReadableAppTitle();
			} catch(NameNotFoundException ex) {
				LOGGER.warn("Cannot get label for app: " + packageName, ex);
				// Falls back to the package name when no label is found. Either way the entry is
				// marked dirty.
				title = packageName;
			}
			dirty = true;
		}
		return title;
	}
	

	private String getReadableAppTitle() throws NameNotFoundException {
		final ApplicationInfo info = getPackageManager().getApplicationInfo(
				packageName, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new NameNotFoundException("App info is null.");
		}
		final CharSequence label = getPackageManager().getApplicationLabel(
				info);
		if (label == null || "".equals(label.toString().trim())) {
			throw new NameNotFoundException("Label seems empty.");
		}
		return label.toString();
	}

	
	/**
	 * @return The app's version name if it exists or its version code as string otherwise.
	 */
	public String getVersionName() {
		// Falls back to the version code as text, e.g. 42 gives "42". The name is read from the
		// installed package, which can differ from this entry's version.
		String result = Integer.toString( versionCode );
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			if(info != null) {
				String label = info.versionName;
				if(label != null) {
					result = label;
				}
			}
		} catch (NameNotFoundException e) {
			LOGGER.warn(e.getMessage(), e);
		}
		return result;
	}
	
	
	/**
	 * Resets the cached report metadata, report status, title and prescan result of the AppEntry.
	 */
	public void invalidate() {
	    this.hasLocalReport = null;
	    this.reportMeta = null;
	    this.hasReport = null;
	    this.title = null;
	    this.preScanDangerous = null;
	    this.preScanReadFromDB = false;
	}
	
	
	public long getEstimatedScanTime() {
		long scanDuration;
		if(hasLocalReport() && getReportMeta() != null) {
			scanDuration = getReportMeta().scanDuration;
		} else {
			double avgScanV = db.getAverageScanVelocity();
			// A non-positive average, e.g. before any scan is recorded, gives an estimate of 0
			// instead of dividing by it.
			if(avgScanV > 0) {
				// Uses the field, not the getter, so an uncomputed dex size gives 0. For example,
				// 2,000,000 / 40,000.0 gives 50.
				scanDuration = (long) (appClassesDexSize / avgScanV);
			} else {
				scanDuration = 0;
			}
		}
		return scanDuration;
	}


	/**
	 * @param preScanFailed whether the PreScan of this app failed
	 */
	public void setPreScanFailed(boolean preScanFailed) {
		this.preScanFailed = preScanFailed;
		this.dirty = true;
	}

	
	/**
	 * 
	 * @return true if the PreScan of this app failed
	 */
	public boolean isPreScanFailed() {
		return preScanFailed;
	}

	/**
	 * @param AndrolyzerVersionCode VersionCode of AndroLyzer the PreScan tried to execute
	 * 		when it failed the last time
	 */
	public void setPreScanFailedWithAndrolyzerVersionCode(
			int AndrolyzerVersionCode) {
		this.preScanFailedWithAndrolyzerVersionCode = AndrolyzerVersionCode;
		this.dirty = true;
	}


	/**
	 * 
	 * @return VersionCode of AndroLyzer the PreScan tried to execute
	 * 		when it failed the last time
	 */
	public int getPreScanFailedWithAndrolyzerVersionCode() {
		return preScanFailedWithAndrolyzerVersionCode;
	}
	
}
