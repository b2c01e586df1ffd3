/*
 * Collects the results of one APK scan (package metadata, timing, memory and size figures, plus
 * one AnalyzerReport per analyzer) and turns them into JSON on demand. Code in this package fills
 * the record through package-private setters and add. getPayload then builds a fresh JSONObject
 * from the current fields on every call. The count and alarm getters keep no state of their own:
 * each rebuilds the payload, walks a slash-separated path to the threat or signature analyzer's
 * report, and reads one key from it.
 */
package de.dorlaza.androlyzer.core.scan;

import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.core.analyzer.AnalyzerReport;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppReport {

    public static final String TIMESTAMP_START_JSON_KEY = "ts_start";
    public static final String TIMESTAMP_END_JSON_KEY = "ts_end";
    public static final String FREE_MEMORY_JSON_KEY = "free_memory";
    public static final String TOTAL_MEMORY_JSON_KEY = "total_memory";
    public static final String PACKAGENAME_JSON_KEY = "packagename";
    public static final String VERSIONCODE_JSON_KEY = "versioncode";
    public static final String HASH_JSON_KEY = "hash";
    /**
     * getThreatReport and getSignatureReport build their lookup paths from this key and
     * ANALYZER_REPORT_JSON_KEY, so changing either one moves where those lookups search.
     */
    public static final String ANALYZERS_JSON_KEY = "analyzers";
    public static final String ANALYZER_REPORT_JSON_KEY = "report";
    public static final String ANALYZER_VERSION_JSON_KEY = "version";
    public static final String ANALYZER_FORMAT_JSON_KEY = "format";


    public static final String GLOBAL_ENGINE_VERSION_JSON_KEY = "engine_version";
    /**
     * Written as engine_version only when isFullScan holds; otherwise
     * GLOBAL_ANALYZER_VERSION_IF_INCOMPLETE is written.
     */
    public static final int GLOBAL_ANALYZER_VERSION = 20;

    private static final int GLOBAL_ANALYZER_VERSION_IF_INCOMPLETE = -1;


    public static final String CLASSES_DEX_FILE_SIZE = "dexfile_size";

    public static final String CLASSES_DEX_DATA_SIZE = "dexfile_data_section_size";

    public static final String APP_SIZE = "app_size";
    

    private static final Logger LOGGER = Logger.getLogger(AppReport.class);

    /**
     * Keeps reports in the order add received them, duplicates included; isFullScan counts each
     * class once.
     */
    ArrayList<AnalyzerReport> analyzerReports = new ArrayList<>();

    private String apkHash;

    private String packageName;
    private int versionCode;
    private long timestampStart;
    private long timestampEnd;
    private long totalMemory;
    private long freeMemory;
    private long classesDexFileSize = 0;
    private long classesDexDataSize = 0;

    private int appSize;
    

    public int getAppSize() {
        return appSize;
	}

	public void setAppSize(int appSize) {
		this.appSize = appSize;
	}
	
	public long getClassesDexFileSize() {
        return classesDexFileSize;
    }

    public void setClassesDexFileSize(long classesDexSize) {
        this.classesDexFileSize = classesDexSize;
    }

    public long getClassesDexDataSize() {
        return classesDexDataSize;
    }

    public void setClassesDexDataSize(long classesDexSize) {
        this.classesDexDataSize = classesDexSize;
    }

    public AppReport() {
    }

    public String getPackageName() {
        return packageName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkHash() {
        return apkHash;
    }

    void setApkHash(final String hash) {
        this.apkHash = hash;
    }

    public int getVersionCode() {
        return versionCode;
    }

    void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    void setTimestampStart(long timestampStart) {
        this.timestampStart = timestampStart;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    void setTimestampEnd(long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    /**
     * Builds a new object on each call, so reports added later appear in the next call. Each
     * analyzer report becomes an entry under analyzers, keyed by AbstractAnalyzer.getLegacyName
     * and holding that analyzer's payload, version and format. Because org.json's put replaces an
     * existing key, two reports that map to the same name leave only the last.
     */
    public JSONObject getPayload() throws JSONException {
        JSONObject result = new JSONObject();

        // Example: if all ten default analyzers produced reports, engine_version is 20; if one is
        // missing, or an extra non-default analyzer reported, it is -1.
        if (isFullScan())
            result.put(GLOBAL_ENGINE_VERSION_JSON_KEY, GLOBAL_ANALYZER_VERSION);
        else
            result.put(GLOBAL_ENGINE_VERSION_JSON_KEY, GLOBAL_ANALYZER_VERSION_IF_INCOMPLETE);


        result.put(PACKAGENAME_JSON_KEY, packageName);
        result.put(HASH_JSON_KEY, apkHash);
        result.put(VERSIONCODE_JSON_KEY, versionCode);
        result.put(TIMESTAMP_START_JSON_KEY, timestampStart);
        result.put(TIMESTAMP_END_JSON_KEY, timestampEnd);
        result.put(FREE_MEMORY_JSON_KEY, freeMemory);
        result.put(TOTAL_MEMORY_JSON_KEY, totalMemory);
        result.put(CLASSES_DEX_FILE_SIZE, classesDexFileSize);
        result.put(CLASSES_DEX_DATA_SIZE, classesDexDataSize);
        result.put(APP_SIZE, appSize);
        
        JSONObject analyzerReportsJson = new JSONObject();

        for (AnalyzerReport analyzerReport : analyzerReports) {
            String analyzerName = AbstractAnalyzer.getLegacyName(analyzerReport.getAnalyzerClass());
            JSONObject rep = new JSONObject();
            rep.put(ANALYZER_REPORT_JSON_KEY, analyzerReport.getPayload());
            rep.put(ANALYZER_VERSION_JSON_KEY, analyzerReport.getVersion());
            rep.put(ANALYZER_FORMAT_JSON_KEY,analyzerReport.getFormat());
            analyzerReportsJson.put(analyzerName, rep);
        }
        result.put(ANALYZERS_JSON_KEY, analyzerReportsJson);

        return result;
    }
    
    
    /**
     * Set.equals makes the scan full only when the reported classes match the default set exactly,
     * so neither a subset nor a superset qualifies.
     */
    private boolean isFullScan(){
        // full = enabled == default
        Set<Class<? extends Analyzer>> fullAnalyzerSet = AppScanBuilder.getDefaultAnalyzers();

        // current = isScanned
        Set<Class<? extends Analyzer>> analyzersUsed = new HashSet<>();

        for (AnalyzerReport analyzerReport : analyzerReports) {
            analyzersUsed.add(analyzerReport.getAnalyzerClass());
        }

        return fullAnalyzerSet.equals(analyzersUsed);
    }

    /**
     * Returns the payload as a compact JSON string; a JSONException from getPayload propagates
     * unchanged and unchecked instead of being wrapped.
     */
    public String getReportData() {
        try {
            return getPayload().toString();
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    void add(AnalyzerReport analyzerReport) {
        analyzerReports.add(analyzerReport);
    }

    /**
     * Returns -1 when the threat report is absent from the payload, or when alarm_code is missing
     * or not an int. The failure is logged with the report pretty-printed at indent 4; if that
     * printing itself fails, only the original exception is logged.
     */
    public int getAlarmCode() {
        JSONObject succeededThreatReport = getThreatReport();
        if(succeededThreatReport != null) {
            try {
                return succeededThreatReport.getInt("alarm_code");
            } catch (final JSONException ex) {
                try {
                    LOGGER.error("Key \"alarm_code\" not found in:\n" + succeededThreatReport.toString(4), ex);
                } catch (JSONException jsonException) {
                    LOGGER.error(ex);
                }
            }
        }
        return -1;
    }

    /**
     * Like the other count getters, this rebuilds and walks the whole payload on every call.
     */
    public int getLeakCount() {
        return getArraySizeForKey("privacy_leaks");
    }

    public int getSuspiciousFunctionCount() {
        return getArraySizeForKey("suspicious_functions");
    }

    public int getMaliciousFunctionCount() {
        return getArraySizeForKey("malicious_activities");
    }

    public int getConfidentialSourceCount() {
        return getArraySizeForKey("confidential_sources");
    }

    private int getArraySizeForKey(final String key) {
        JSONObject succeededThreatReport = getThreatReport();
        return getArraySizeForKey(key, succeededThreatReport);
    }

    /**
     * Yields 0 when the report is null, the key is absent or JSON null, or the value is not an
     * array; otherwise it yields the array length, e.g. a three-element privacy_leaks array gives
     * 3.
     */
    private int getArraySizeForKey(String key, final JSONObject report) {
        int res = 0;
        if (report != null && !report.isNull(key)) {
            JSONArray arr = report.optJSONArray(key);
            if(arr != null) {
                res = arr.length();
            }
        }
        return res;
    }

    /**
     * The path resolves only if getLegacyName produced the key made of this fixed prefix plus
     * ThreatAnalyzer's simple name. Whatever JsonUtil.getObjectByPath returns is passed straight
     * through, and both callers treat null as no report.
     */
    private JSONObject getThreatReport() {
        try {
            String jsonPath = ANALYZERS_JSON_KEY + "/" +
                                    "de.dorlaza.androlyzer.client.analyzer." + ThreatAnalyzer.class.getSimpleName()
                                    + "/"+ ANALYZER_REPORT_JSON_KEY;
            return JsonUtil.getObjectByPath(getPayload(), jsonPath);
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    private JSONObject getSignatureReport() {
        try {
            String jsonPath = ANALYZERS_JSON_KEY + "/" +
                                    "de.dorlaza.androlyzer.client.analyzer." + SignatureAnalyzer.class.getSimpleName()
                                    + "/"+ ANALYZER_REPORT_JSON_KEY;
            return JsonUtil.getObjectByPath(getPayload(), jsonPath);
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    /**
     * Counts the entries of the array under name in the signature report, with the same result of
     * 0 for a missing report or key.
     */
    public int getSignatureCount() {
        JSONObject succeededSignatureReport = getSignatureReport();
        return getArraySizeForKey("name", succeededSignatureReport);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The type parameter is inferred as RuntimeException at each call site and the cast is
        // erased, so the original throwable propagates unchanged. The method never returns; its
        // return type only lets callers write throw to end the branch.
        throw (T) thrown;
    }
}
