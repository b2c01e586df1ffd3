/*
 * Screens an Android app without data-flow analysis and decides a yes/no result from easily
 * available data. The constructor turns the APK metadata into sets of feature and permission
 * names. run() then walks every dex file from the DexIterator and collects the API methods and
 * fields that match the source/sink patterns, together with their declaring classes.
 * computeResult() hands all four sets to the shared Classifier. getPreScanResult() calls run() on
 * first use, but getPreReport() never does, so calling it first reports empty API lists and a
 * false result.
 */
package de.dorlaza.androlyzer.core.prescan;

import de.dorlaza.androlyzer.core.analyzer.DexIterator;
import de.dorlaza.androlyzer.core.util.ApkUtil;
import de.dorlaza.androlyzer.dfg.ApiProvider;
import de.dorlaza.androlyzer.dfg.SourceSinkProvider;
import de.dorlaza.androlyzer.util.CoreUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.ApkMeta;
import net.dongliu.apk.parser.bean.UseFeature;

import org.apache.log4j.Logger;
import org.jf.dexlib.DexFile;
import org.jf.dexlib.FieldIdItem;
import org.jf.dexlib.MethodIdItem;
import org.jf.dexlib.util.ExceptionWithContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppPreScan provides a pre-screening of apps that gathers easily available information without
 * data flow analysis.
 */
public class AppPreScan {

	private static final Logger LOGGER = Logger.getLogger(AppPreScan.class);

	public static final String FEATURES = "features";
	public static final String PERMISSIONS = "permissions";
	public static final String VERSION_NAME = "versionName";
	public static final String VERSION_CODE = "versionCode";

	private static final String API_MEMBERS = "api_methods";
	private static final String API_CLASSES = "api_classes";

	private static final String CLASSIFIER_RESULT = "prescan_result";

	/**
	 * Names from the metadata's uses-feature entries; built once in prepareFeaturesAndPermissions,
	 * so a repeated name is stored once.
	 */
	private HashSet<String> features;
	private HashSet<String> permissions;
	private final SourceSinkProvider ssp = SourceSinkProvider.getInstance();
	/**
	 * Stays false until computeResult() runs, and that is the value getPreReport() writes.
	 */
	private boolean preScanResult = false;
	private DexIterator di;

	private ApkMeta apkMeta;

	private final ApiProvider api = ApiProvider.getInstance();
	/**
	 * Filled across every dex file the iterator yields. Members hold the full dexlib method or
	 * field string; classes hold raw type descriptors such as "Landroid/net/Uri;". Classifier
	 * rules must name keys in exactly these forms because it tests exact set membership.
	 */
	private final HashSet<String> usedAPIMembers = new HashSet<String>();
	private final HashSet<String> usedAPIClasses = new HashSet<String>();

	/**
	 * Set only at the end of a run() that did not throw, so getPreScanResult() retries after a
	 * failed run.
	 */
	private boolean done;

	/**
	 * Constructor for AppPreScan.
	 * 
	 * @param apkFilePath
	 *            the path to the APK file
	 * @param apkMeta
	 *            An ApkMeta instance, may be null. If it is null the APK is parsed; if that
	 *            fails an empty APK meta is used.
	 */
	public AppPreScan(String apkFilePath, ApkMeta apkMeta) {
		// Dex files are always read from the path, even when the caller supplies the metadata.
		this.di = new DexIterator(apkFilePath);

		ApkMeta meta;

		if (apkMeta != null) {
			meta = apkMeta;
		} else {
			try {
				LOGGER.debug("No fallback apk meta supplied, creating our own");
				ApkParser ap = new ApkParser(new File(apkFilePath));
				try {
					ap.setPreferredLocale(new Locale("\0\0", "\0\0"));
					meta = ap.getApkMeta();
				} finally {
					// Closing in finally releases the parser even when getApkMeta throws; that
					// exception then reaches the outer catch and the empty-meta fallback.
					ap.close();
				}
			} catch (Exception e) {
				LOGGER.error("Could not parse apk: " + apkFilePath);
				LOGGER.debug("Creating an empty apk meta.");
				// Lets construction finish on an unparsable APK: features and permissions come out
				// of the empty meta while dex scanning still proceeds from the path.
				meta = ApkUtil.getEmptyApkMeta();
			}
		}

		this.apkMeta = meta;
		this.done = false;

		prepareFeaturesAndPermissions();
	}

	/**
	 * 
	 * Another Constructor for AppPreScan. That one does not need an APK file.
	 * 
	 * @param apkMeta
	 *            An ApkMeta instance
	 */
	public AppPreScan(ApkMeta apkMeta) {
		// With no iterator, run() skips dex scanning, so the classifier sees empty API sets and
		// only features and permissions can decide.
		this.di = null;
		this.apkMeta = apkMeta;
		this.done = false;

		prepareFeaturesAndPermissions();
	}

	private void prepareFeaturesAndPermissions() {
		// prepare (small) lists of features and permissions
		this.features = new HashSet<>();
		for (UseFeature f : this.apkMeta.getUsesFeatures()) {
			this.features.add(f.getName());
		}

		this.permissions = new HashSet<>();
		for (String p : this.apkMeta.getUsesPermissions()) {
			this.permissions.add(p);
		}
	}

	/**
	 * Starts the analysis.
	 * 
	 * @throws ExceptionWithContext
	 *             if a dex file could not be read
	 */
	public void run() throws ExceptionWithContext {
		DexFile dex;

		if (di != null) {
			// A single unreadable dex aborts the whole scan. The collected API sets and the
			// iterator are reset, so a later call starts clean, and done stays false.
			while (di.hasNext()) {
				dex = di.next();
				if (dex == null) {
					this.di.reset();
					this.usedAPIMembers.clear();
					this.usedAPIClasses.clear();
					throw new ExceptionWithContext("DexFile could not be read.");
				}

				this.analyzeDex(dex);
			}
		}

		// Reached only after every dex file has been read, so the classifier sees the union of all
		// of them.
		this.computeResult();

		this.done = true;
	}

	/**
	 * Analyse the dex file
	 * 
	 * @param dexFile
	 *            the dexlib representation of the class.dex
	 */
	public void analyzeDex(DexFile dexFile) {
		// A null file is ignored here, unlike in run(), where a null dex throws.
		if (dexFile == null) {
			return;
		}

		try {
			for ( MethodIdItem method : dexFile.MethodIdsSection.getItems() ) {
				// dexlib method strings begin with the declaring type's descriptor, so a leading
				// "[" marks a method on an array type (for example an array's clone). These are
				// excluded; the field loop has no such check.
				boolean isArrayCopy = method.getMethodString().startsWith("[");

				try {
					// The package derived from the class descriptor is looked up in the API
					// classpath list; descriptors for which the lookup throws
					// IllegalArgumentException are skipped by the catch below.
					String inClass = CoreUtil.getJavaPackage(method.getContainingClass()
							.getTypeDescriptor());

					boolean isAPI = this.api.getClasspathList().contains(inClass);

					// A member is kept only if its class is in the API classpath list and its full
					// string matches a source/sink pattern; its class is recorded in the same
					// step, so each class listed has at least one matched member.
					if (!isArrayCopy && isAPI
							&& this.ssp.matchesAnyPattern(method.getMethodString()) ) {
						this.usedAPIMembers.add(method.getMethodString());
						this.usedAPIClasses.add(method.getContainingClass().getTypeDescriptor());
					}
				} catch (IllegalArgumentException e) {
					// skip types whose package cannot be determined
				}
			}

			for (FieldIdItem field : dexFile.FieldIdsSection.getItems()) {
				try {
					String inClass = CoreUtil.getJavaPackage(field.getContainingClass()
							.getTypeDescriptor());

					boolean isAPI = this.api.getClasspathList().contains(inClass);

					if (isAPI && this.ssp.matchesAnyPattern(field.getFieldString()) ) {
						this.usedAPIMembers.add(field.getFieldString());
						this.usedAPIClasses.add(field.getContainingClass().getTypeDescriptor());
					}
				} catch (IllegalArgumentException e) {
					// skip types whose package cannot be determined
				}
			}
		} catch (DexFile.NoClassesDexException e) {
			// Whatever was collected before this exception stays in the sets, and scanning goes on
			// with the next dex file.
			LOGGER.fatal("No classes found in " + this.apkMeta.getPackageName());
		}
	}

	/**
	 * Computes the pre scan result
	 */
	public void computeResult() {
		// Can throw IllegalStateException when no rule in the model matches, in which case the
		// previous result is kept.
		this.preScanResult = wekaGeneratedRule();
	}

	private boolean hasSinks() {
		boolean hasSMSSink = this.hasSMSSink();
		boolean hasNetworkSink = this.hasNetworkSink();

		return hasSMSSink || hasNetworkSink;
	}

	private boolean hasSMSSink() {
		return this.isInCollection(getSignature("android/telephony/SmsManager", "sendTextMessage"),
				this.usedAPIMembers);
	}

	private boolean hasNetworkSink() {
		boolean httpMatched, aNetMatched, jNetMatched;

		httpMatched = isInCollection(getSignature("org/apache/http/"), this.usedAPIClasses);
		aNetMatched = isInCollection(getSignature("android/net/"), this.usedAPIClasses);
		jNetMatched = isInCollection(getSignature("java/net/"), this.usedAPIClasses);

		return httpMatched || aNetMatched || jNetMatched;
	}

	private int numberOfSources() {
		int sources = 0;

		// Telephony sources
		String[] telephonySources = {
				getSignature("android/telephony/TelephonyManager", "getLine"),
				getSignature("android/telephony/TelephonyManager", "getDeviceId"),
				getSignature("android/telephony/TelephonyManager", "getSubscriber"),
				getSignature("android/telephony/TelephonyManager", "getSimSerial") };

		// microphone, camera, provider and location sources
		String[] deviceSources = { getSignature("android/media/MediaRecorder", "start"),
				getSignature("android/hardware/Camera"),
				getSignature("android/provider/Calendar"),
				getSignature("android/provider/CallLog"),
				getSignature("android/provider/ContactsContract$Profile"),
				getSignature("android/provider/ContactsContract$Contacts"),
				getSignature("android/provider/Telephony"),
				getSignature("android/provider/MediaStore$Images"),
				getSignature("android/location/Location")

		};

		for (String s : telephonySources) {
			if (this.isInCollection(s, this.usedAPIMembers)) {
				sources++;
			}
		}

		for (String s : deviceSources) {
			if (this.isInCollection(s, this.usedAPIMembers)) {
				sources++;
			}
		}

		return sources;
	}

	private boolean wekaGeneratedRule() {
		Classifier classifier = Classifier.getInstance();
		// Rules are checked in file order and the first whose listed keys all have the required
		// presence or absence decides. A rule without a condition acts as the default.
		return classifier.apply(usedAPIClasses, usedAPIMembers, features, permissions);
	}
	
	private boolean wekaGeneratedRuleOld() {
		// reflection comes first
		boolean fset = !this.usedAPIMembers.contains(getSignature(
				"java/lang/reflect/Field",
				"set(Ljava/lang/Object;Ljava/lang/Object;)V"));
		boolean fget = !this.usedAPIMembers.contains(getSignature(
				"java/lang/Class",
				"getDeclaredFields()[Ljava/lang/reflect/Field;"));

		if (fset && fget) {
			return false;
		}

		// location
		boolean llat = !this.usedAPIMembers.contains(getSignature("android/location/Location",
				"getLatitude()D"));

		// video
		boolean vthumb = !this.usedAPIMembers.contains(getSignature(
				"android/provider/MediaStore$Video$Thumbnails",
				"getThumbnail(Landroid/content/ContentResolver;JILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"));

		// line number
		boolean gline = !this.usedAPIMembers.contains(getSignature("android/telephony/TelephonyManager",
				"getLine1Number()Ljava/lang/String;"));

		return (llat && vthumb && gline) == false;
	}

	private boolean isInCollection(String match, Collection<String> collection) {
		for (String s : collection) {
			if (s.startsWith(match)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * @return the scan result
	 * 
	 * @throws ExceptionWithContext
	 *             if a dex file could not be read
	 */
	public boolean getPreScanResult() throws ExceptionWithContext {
		// run if it hasn't been run
		if (!this.done) {
			// Any exception from run() propagates and leaves done false, so the next call runs the
			// scan again.
			this.run();
		}

		return this.preScanResult;
	}

	/**
	 * 
	 * @return a JSONObject containing all data
	 */
	public JSONObject getPreReport() {
		// Reads the current state without running the scan: before run() the API arrays are empty
		// and prescan_result is false.
		try {
			JSONObject result = new JSONObject();

			// JSONArray copies the set contents, so later changes to the sets do not alter a
			// report already built.
			result.put(FEATURES, new JSONArray(this.features));
			result.put(PERMISSIONS, new JSONArray(this.permissions));
			result.put(VERSION_NAME, apkMeta.getVersionName());
			result.put(VERSION_CODE, apkMeta.getVersionCode());

			result.put(API_MEMBERS, new JSONArray(this.usedAPIMembers));
			result.put(API_CLASSES, new JSONArray(this.usedAPIClasses));

			result.put(CLASSIFIER_RESULT, this.preScanResult);

			return result;
		} catch (JSONException e) {
			LOGGER.error("Creating the pre scan report failed. Returning an empty JSONObject.", e);
		} catch (NoSuchMethodError e) {
			// A NoSuchMethodError thrown by the JSON library at runtime is handled like a
			// JSONException, and callers get an empty object instead of an error.
			LOGGER.error("Creating the pre scan report failed. Returning an empty JSONObject.", e);
		}
		return new JSONObject();
	}

	private static String getSignature(String clazz) {
		return "L" + clazz;
	}

	private static String getSignature(String clazz, String method) {
		return getSignature(clazz) + ";->" + method;
	}
}
