/*
 * Client side of a remote analysis API: it describes the installed apps and the device as JSON,
 * sends them to the server, and fetches, uploads and forwards results. Profile, report, sync and
 * error-report calls run synchronously through a new Apache HttpClient per request via
 * genericRequest. APK uploads, scan status, bug reports, screenshots, search and icons run
 * asynchronously through Ion, whose callbacks pass outcomes on as Intents to ApkUploadService or
 * as broadcasts guarded by a permission. Default SharedPreferences hold the shared state: a random
 * device ID, the proof-of-work challenge and zero count, and the cached response token with its
 * computing time. Within this class the challenge is stored only while handling the reply to
 * syncDeviceProfile; until one is stored, report and error uploads carry no token.
 */
package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.ApkUploadService;
import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ManifestAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.PackageTreeAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.PreScanAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThirdPartyAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UsedPkgsAnalyzer;
import de.dorlaza.androlyzer.core.util.ChecksumUtil;
import de.dorlaza.androlyzer.util.Stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance binds to one Context and reads the server URL once at construction, so a changed
 * 'server_url' preference only takes effect for instances created afterwards.
 */
public class ServerBinding {
    /**
     * JSON keys of the proof-of-work exchange: the server's reply carries the challenge and
     * required zero count, and outgoing payloads carry the computed response and its computing
     * time in milliseconds.
     */
    private static final String API_CHALLENGE_KEY = "androlyzer:api_challenge";
    private static final String API_ZEROES_KEY = "androlyzer:api_pow_zeroes";
    private static final String API_RESPONSE_KEY = "androlyzer:api_response";
    private static final String API_RESPONSE_OVERHEAD_KEY = "androlyzer:api_response_overhead_ms";

    /**
     * Preference keys for the same values; extractAPIChallenge writes the challenge and zero
     * count, and getFreshAPIResponseToken writes the response and the overhead.
     */
    private static final  String PREF_API_CHALLENGE = "api_challenge";
    private static final  String PREF_API_ZEROES = "api_zeroes";
    private static final  String PREF_API_RESPONSE = "api_response";
    private static final  String PREF_API_RESPONSE_OVERHEAD = "api_response_overhead_ms";
    /**
     * Keys shared by the per-app query entries of buildAppListQuery and the report object
     * assembled in getReport.
     */
    private static final String HAS_REPORT_JSON_KEY = "has_report";
    private static final String HAS_LOCAL_REPORT_JSON_KEY = "has_local_report";
    private static final String VERSIONCODE_JSON_KEY = "versioncode";
    private static final String CHECKSUM_JSON_KEY = "hash";
    private static final String PACKAGENAME_JSON_KEY = "packagename";
    /**
     * Relative API paths appended to the base URL; each ends with '/' so that package names,
     * tokens or device IDs can be appended directly.
     */
    private static final String API_PATH_APK_UPLOAD = "api/scan/apk/";
    private static final String API_PATH_APK_UPLOAD_REQUEST = "api/scan/";
    private static final String API_PATH_DEVICE = "api/device/";
    private static final String API_PATH_REPORT = "api/report/";
    private static final String API_PATH_SYNC = "api/sync/";

    // Credentials
    private static final  String PREF_SERVICE_AUTH = "service_auth";
    /**
     * Preference keys read by genericRequest; only when the boolean auth flag is true are the user
     * name and password attached as HTTP credentials.
     */
    private static final  String PREF_SERVICE_USER = "service_user";
    private static final  String PREF_SERVICE_PASSWD = "service_passwd";


    /**
     * The constructor picks one of these by the app's version name unless a 'server_url'
     * preference overrides it; both end with '/', which the path concatenation in this class
     * relies on.
     */
    private static final String PRODUCTION_SERVER_URL = "https://api.example/";
    private static final String TESTING_SERVER_URL = "http://beta.api.example/";
    private static final String BUG_REPORT_URI = "api/bugreport/";
    /**
     * Header name and value used by requestGet to ask for gzip and to detect a gzip-encoded reply.
     */
    private static final String HTTP_ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private static final String COMPRESSION = "gzip";
    private static final String HTTP_CONTENT_ENCODING_HEADER = "Content-Encoding";
    /**
     * Ends in the query parameter, so sendSearchRequest only has to append the URL-encoded search
     * text.
     */
    private static final String API_PATH_SEARCH = "api/search?q=";

    /**
     * Base URL string as a prefix for getAbsoluteURL; it is either the build-type default or the
     * stored override.
     */
    private String defaultServerUrl;

    /**
     * One SHA-1 instance shared by all instances, created in the static initializer and left null
     * if the algorithm is unavailable; doesResponseMatch resets it before every use.
     */
    private static MessageDigest digest = null;
    private Context ctx;

    // User and device tokens
    private static final String PREF_ID = "phone_random_id";
    private static final String API_DEVICE_PROFILE = "device_profile";
    /**
     * Default shared preferences of the app; they hold the device ID, proof-of-work state and
     * credential settings.
     */
    private SharedPreferences sp;
    private static final Logger LOGGER = Logger.getLogger(ServerBinding.class);
    private PackageManager pm;
    /**
     * Parsed form of defaultServerUrl; the synchronous helpers and the Ion upload and status calls
     * concatenate its string form, and genericRequest takes host and port from it for the
     * credential scope.
     */
    private URL serviceURL;

    static {
        try {
            // The proof-of-work check hashes with SHA-1, so the server and this client must agree
            // on this algorithm.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.fatal(e.getMessage(), e);
        }
    }

    /**
     * Chooses the server: a version name containing 'SNAPSHOT' selects the testing URL, any other
     * the production URL, and a failed package lookup also falls back to testing. A stored
     * 'server_url' preference then replaces whichever was chosen.
     */
    public ServerBinding(Context ctx) {
        this.ctx = ctx;
        this.pm = ctx.getPackageManager();
        this.sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // flip between testing and production servers, depending on build type of app
        try {
            // Looks up this package by a fixed name; if the app is installed under another name
            // this throws NameNotFoundException and the testing server is used.
            PackageInfo pi = pm.getPackageInfo("de.dorlaza.androlyzer.client", 0);
            if (pi.versionName.contains("SNAPSHOT")) {
                defaultServerUrl = TESTING_SERVER_URL;
            }
            else {
                defaultServerUrl = PRODUCTION_SERVER_URL;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            defaultServerUrl = TESTING_SERVER_URL;
            LOGGER.error(e.getMessage(), e);
        }
        // The preference wins over the build-type choice; the chosen default only applies when no
        // 'server_url' is stored.
        defaultServerUrl = sp.getString("server_url", defaultServerUrl);

        try {
            // A malformed URL is only logged; serviceURL then stays null while defaultServerUrl
            // keeps the raw string.
            this.serviceURL = new URL(defaultServerUrl);
        } catch (MalformedURLException e) {
            LOGGER.warn("Malformed URL", e);
        }
    }

    /**
     * Converts a collection of AppEntry's into a {@link org.json.JSONArray JSONArray}
     */
    public static JSONArray buildAppListQuery(Collection<AppEntry> apps) {
        // One JSON object per app, in the collection's iteration order; an empty collection yields
        // an empty array.
        JSONArray query = new JSONArray();

        // Convert all AppEntry's to JSON
        for (AppEntry app : apps) {
            // create new app entry for JSON
            JSONObject jo = new JSONObject();

            // all data from AppEntry for query
            try {
                // Each entry identifies one app build by package name, version code and checksum,
                // adds the fixed engine version 20, and says whether a server report and a local
                // report exist.
                jo.put(PACKAGENAME_JSON_KEY, app.getPackageName());
                jo.put(VERSIONCODE_JSON_KEY, app.getVersionCode());
                jo.put(CHECKSUM_JSON_KEY, app.getChecksum());
                jo.put("engine_version", 20);
                jo.put(HAS_REPORT_JSON_KEY, app.hasReport());
                jo.put(HAS_LOCAL_REPORT_JSON_KEY, app.hasLocalReport());

                query.put(jo);
            } catch (JSONException jex) {
                // An entry whose put fails is logged and skipped, since query.put is never
                // reached, so the array can be shorter than the collection.
                LOGGER.error("Could not build app entry in JSON", jex);
            }
        }

        return query;
    }

    /**
     * Checks the generated response token by hashing the challenge and response. The
     * resulting hex string matches if it contains at least the given number of '0' digits.
     */
    private static boolean doesResponseMatch(String challenge, String response, int zeroes) {
        // Reset discards any input left in the shared digest by an earlier, interrupted use.
        digest.reset();
        String cat = challenge + response; // concatenate the two strings
        // getBytes uses the platform default charset, so challenge and response are hashed as
        // their encoded bytes.
        byte[] bytes = digest.digest(cat.getBytes()); // hashing input
        int foundZeroes = 0;
        String res = ChecksumUtil.bytesToHex(bytes);

        // Counts '0' characters anywhere in the hex string, not only leading ones, and returns
        // true as soon as the count reaches zeroes. Example: with zeroes 3, hex starting 'a0b00c'
        // matches at its fifth character. With zeroes of 0 or less the count never equals it and
        // the result is false; the only caller checks for a positive value first.
        for (int i = 0; i < res.length(); i++) {
            if (res.charAt(i) == '0') {
                foundZeroes++;
                if (foundZeroes == zeroes) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Generates a random, alphanumeric response token, as long as the challenge string, by
     * iteratively hashing and checking the string.
     */
    private static String computeNewResponseToken(String challenge, int zeroes) {
        String response;
        int iteration = 0;
        LOGGER.debug("Computing proof-of-work for " + challenge);
        long start = System.nanoTime();
        // Loops without an upper bound until a candidate matches, so the expected number of tries
        // grows with the number of zeroes required.
        while (true) {
            iteration++;
            // Each pass draws a fresh random alphanumeric string of the challenge's length rather
            // than stepping through candidates.
            response = RandomStringUtils.randomAlphanumeric(challenge.length());

            if (doesResponseMatch(challenge, response, zeroes)) {
                LOGGER.debug("Calculating proof-of-work has taken " +
                        Stats.smartTimeFormat(System.nanoTime() - start));
                break;
            }
            else if (iteration % 1000 == 0) {
                LOGGER.debug("Computing proof-of-work, iteration #" + iteration);
                LOGGER.debug(response);
            }
        }
        return response;
    }

    /**
     * Joins the base URL and a relative path, dropping one leading slash so a base ending in '/'
     * plus '/api/report/' gives base + 'api/report/' with no double slash. Only one slash is
     * removed, and a path without one is appended unchanged.
     */
    public String getAbsoluteURL(String relativeUri) {
        String uri = relativeUri;
        if (relativeUri.startsWith("/")) {
            uri = relativeUri.substring(1);
        }
        return defaultServerUrl + uri;
    }

    /**
     * Returns true only if the app has a report and the PUT returned a body; false when there is
     * no report or any step fails.
     */
    public boolean putReport(AppEntry appEntry) {
        boolean result = false;

        if (appEntry.hasReport()) {
            // Path is report/package/versioncode/checksum/deviceID; getPhoneID creates and stores
            // an ID here if none exists yet.
            String relativeUri = API_PATH_REPORT +
                    appEntry.getPackageName() + "/" + appEntry.getVersionCode() + "/" +
                    appEntry.getChecksum() + "/" + getPhoneID();

            try {
                // The stored report must be a JSON object string; it gains the proof-of-work
                // response, which is null when no challenge is stored so org.json's put leaves
                // that key out, and the computing time or -1.
                JSONObject payload = new JSONObject(appEntry.getReport());
                payload.put(API_RESPONSE_KEY, getFreshAPIResponseToken());
                payload.put(API_RESPONSE_OVERHEAD_KEY, getAPIResponseOverhead());

                String response = requestPut(relativeUri, payload.toString());

                // if any error stopped us from receiving a response, something went wrong
                if (response != null) {
                    result = true; // return true if something was uploaded
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (JSONException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (VerifyError e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Returns null when the request yields no body or the body is not a JSON object; otherwise a
     * report object holding the analyzer results plus the app's identifying fields and timing.
     */
    public JSONObject getReport(AppEntry appEntry) {
        JSONObject result = null;
        // Unlike putReport, the last path segment here is the engine version 20, not the device
        // ID.
        String relativeUri = API_PATH_REPORT +
                appEntry.getPackageName() + "/" + appEntry.getVersionCode() + "/" +
                appEntry.getChecksum() + "/" +
                20;

        try {
            // ts_start and ts_end bracket the download plus JSON parsing, both in epoch
            // milliseconds, so their difference is the time this step took.
            long start = System.currentTimeMillis(); // measure download and process time, crude benchmark
            String response = requestGet(relativeUri);
            if (response != null) {
                // response contains analyzer results
                JSONObject analyzers = new JSONObject(response);

                // build a report JSONObject from it
                result = new JSONObject();
                result.put(PACKAGENAME_JSON_KEY, appEntry.getPackageName());
                result.put(CHECKSUM_JSON_KEY, appEntry.getChecksum());
                result.put(VERSIONCODE_JSON_KEY, appEntry.getVersionCode());
                result.put("analyzers", analyzers);
                result.put("engine_version", 20);
                result.put("ts_start", start);
                result.put("ts_end", System.currentTimeMillis());
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Syncs the device profile and then links this device to the browser session.
     * @param secToken the security token given by the frontend app from the server
     */
    public boolean syncToBrowser(String secToken) {
        // get all apps from AndroLyzer's DB
        List<AppEntry> apps = Arrays.asList(AppEntry.getAppEntriesFromDB(ctx));

        // The profile upload comes first; a null response skips the linking step and the method
        // returns false.
        JSONObject appListResponse = this.syncDeviceProfile(buildAppListQuery(apps));
        if (appListResponse != null) { // Inform web app
            // The linking request posts the device ID together with the token handed over from the
            // browser side.
            JSONObject jsonRequest = new JSONObject();

            try {
                jsonRequest.put("device_id", getPhoneID());
                jsonRequest.put("sec_token", secToken);

                String payload = jsonRequest.toString();
                String response = requestPost(API_PATH_SYNC, payload);
                if (response != null) {
                    JSONObject responseJSON = new JSONObject(response);
                    // optString returns an empty string when 'status' is missing, which counts as
                    // failure like any value other than 'ok'.
                    String status = responseJSON.optString("status");
                    // The server acknowledged the request
                    if (status.equals("ok")) {
                        return true;
                    }
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (JSONException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        return false; // something went wrong during the last steps
    }

    /**
     * Same profile upload as the first step of syncToBrowser, reporting only whether any response
     * came back.
     */
    public boolean syncDeviceProfileOnly() {
        // get all apps from AndroLyzer's DB
        List<AppEntry> apps = Arrays.asList(AppEntry.getAppEntriesFromDB(ctx));
        JSONObject response = this.syncDeviceProfile(buildAppListQuery(apps));
        return response != null;
    }
    /**
     * Uploads the device profile together with the list of installed apps and returns the
     * server's response without the proof-of-work challenge.
     * @param appList a list of locally installed {@link de.dorlaza.androlyzer.client.database.AppEntry AppEntry}'s
     * @return the server's response, or null on failure
     */
    public JSONObject syncDeviceProfile(JSONArray appList) {
        JSONObject results = null;
        try {
            // PUT to device/<device ID>; the same ID is repeated in the body.
            String relativeUri = API_PATH_DEVICE + getPhoneID();

            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("device_id", getPhoneID());
            jsonRequest.put("app_list", appList);
            try {
                // The app's own version name and code; if the lookup fails both are left out and
                // the upload goes ahead.
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
                jsonRequest.put("androlyzer_version", info.versionName);
                jsonRequest.put("androlyzer_versioncode", info.versionCode);
            }
            catch (PackageManager.NameNotFoundException e) {
                LOGGER.warn("Could not retrieve Package Name", e);
            }

            JSONObject analyzerVersionJSON = new JSONObject();
            // Fixed version numbers per analyzer, keyed by each analyzer class's legacy name;
            // raising an analyzer's version means changing its number here.
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(ManifestAnalyzer.class), 3);
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(PackageTreeAnalyzer.class), 2);
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(ThirdPartyAnalyzer.class), 2);
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(ThreatAnalyzer.class), 8);
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(UsedPkgsAnalyzer.class), 1);
            analyzerVersionJSON.put(AbstractAnalyzer.getLegacyName(PreScanAnalyzer.class), 3);

            jsonRequest.put("androlyzer_analyzer_versions", analyzerVersionJSON);
            jsonRequest.put("engine_version", 20);

            // device info
            JSONObject deviceInfoJSON = new JSONObject();
            // Build constants copied from the running system image; some may be empty strings on
            // some devices, and they are sent as they are.
            deviceInfoJSON.put("android_version", Build.VERSION.RELEASE);
            deviceInfoJSON.put("api_level", Build.VERSION.SDK_INT);
            deviceInfoJSON.put("board_name", Build.BOARD);
            deviceInfoJSON.put("brand_name", Build.BRAND);
            deviceInfoJSON.put("device_name", Build.DEVICE);
            deviceInfoJSON.put("display_id", Build.DISPLAY);
            deviceInfoJSON.put("hardware_name", Build.HARDWARE);
            deviceInfoJSON.put("android_build_id", Build.ID);
            deviceInfoJSON.put("manufacturer_name", Build.MANUFACTURER);
            deviceInfoJSON.put("model_name", Build.MODEL);
            deviceInfoJSON.put("product_name", Build.PRODUCT);
            deviceInfoJSON.put("build_tags", Build.TAGS);
            deviceInfoJSON.put("build_type", Build.TYPE);

            JSONObject deviceScreenJSON = new JSONObject();
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            // Fills the metrics from the default display; width and height are in pixels.
            wm.getDefaultDisplay().getMetrics(metrics);
            deviceScreenJSON.put("screen_dimensions", metrics.widthPixels + "x" + metrics.heightPixels + "px");
            deviceScreenJSON.put("density", metrics.densityDpi);
            String screenSize;
            // Size buckets by pixel size: 1280x720 is xlarge, 800x480 large, 480x320 normal. Each
            // lower bucket needs both sides under the next bucket's thresholds, so a 1080x600
            // display or a portrait one such as 720x1280 matches none and is 'unknown'.
            if (metrics.widthPixels >= 960 && metrics.heightPixels >= 720) {
                screenSize = "xlarge";
            }
            else if (metrics.widthPixels < 960 && metrics.heightPixels < 720 &&
                    metrics.widthPixels >= 640 && metrics.heightPixels >= 480) {
                screenSize = "large";
            }
            else if (metrics.widthPixels < 640 && metrics.heightPixels < 480 &&
                    metrics.widthPixels >= 470 && metrics.heightPixels >= 320) {
                screenSize = "normal";
            }
            else if (metrics.widthPixels < 470 && metrics.heightPixels < 320 &&
                    metrics.widthPixels >= 426 && metrics.heightPixels >= 320) {
                screenSize = "small";
            }
            else {
                screenSize = "unknown";
            }
            String screenDensity;

            // Screen density:
            //                     Screen Density               |    DPI ranges
            //      ldpi (low)                0.75                 120 dpi, range (120-160)
            //      mdpi (medium)             1.0                  160 dpi, range (160-240)
            //      hdpi (high)               1.5                  240 dpi, range (240-320)
            //      xhdpi (extra high)        2.0                  320 dpi, range (320-infinity)
            if (metrics.densityDpi < 120) {
                screenDensity = "ldpi";
            }
            else if (metrics.densityDpi >= 120 && metrics.densityDpi < 160) {
                int diff = 160 - metrics.densityDpi; // get lowest difference to characteristic DPIs
                if (diff < 20)
                    screenDensity = "mdpi";
                else
                    screenDensity = "ldpi";
            }
            else if (metrics.densityDpi >= 160 && metrics.densityDpi < 240) {
                int diff = 240 - metrics.densityDpi; // get lowest difference to characteristic DPIs
                if (diff < 40)
                    screenDensity = "hdpi";
                else
                    screenDensity = "mdpi";
            }
            else if (metrics.densityDpi >= 240 && metrics.densityDpi < 320) {
                int diff = 320 - metrics.densityDpi; // get lowest difference to characteristic DPIs
                if (diff < 40)
                    screenDensity = "xhdpi";
                else
                    screenDensity = "hdpi";
            }
            else {
                screenDensity = "xhdpi";
            }
            // Resource modifiers
            JSONArray screenArray = new JSONArray();
            screenArray.put(screenDensity);
            screenArray.put(screenSize);
            deviceScreenJSON.put("resource_modifiers", screenArray);

            // device_info : display_metric
            deviceInfoJSON.put("display_metric", deviceScreenJSON);

            jsonRequest.put("device_info", deviceInfoJSON);

            String payload = jsonRequest.toString();

            // Sent as a JSON PUT; the reply passes through extractAPIChallenge, which stores any
            // new challenge before the caller sees the rest.
            String response = requestPut(relativeUri, payload);

            if (response != null) { // We got what we wanted
                results = extractAPIChallenge(response);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return results;
    }

    /**
     * Extracts the challenge value and the proof-of-work parameter from the response JSON object,
     * stores them in SharedPreferences and returns the remaining response.
     */
    private JSONObject extractAPIChallenge(String responseEntityString) throws JSONException {
        // Throws JSONException when the body is not a JSON object, which syncDeviceProfile
        // catches, leaving its result null.
        JSONObject results;

        results = new JSONObject(responseEntityString);
        // Missing keys default to an empty challenge and a zero count, which leaves the stored
        // values alone.
        String apiChallenge = results.optString(API_CHALLENGE_KEY, "");
        int apiZeroes = results.optInt(API_ZEROES_KEY, 0);

        // Both keys are removed, so callers only see the remaining payload whether or not a
        // challenge was present.
        results.remove(API_CHALLENGE_KEY);
        results.remove(API_ZEROES_KEY);

        // Proof-of-work if challenge and proof-of-work is given
        if (!apiChallenge.equals("") && apiZeroes > 0) {
            SharedPreferences.Editor e = sp.edit();

            e.putString(PREF_API_CHALLENGE, apiChallenge);
            e.putInt(PREF_API_ZEROES, apiZeroes);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads in this process already see the new challenge.
            e.apply();
        }

        return results;
    }

    /**
     * Creates a random UUID as the device ID and stores it; apply makes it visible to getPhoneID
     * immediately, so later calls reuse it.
     */
    private String generatePhoneID() {
        SharedPreferences.Editor e = this.sp.edit();
        String phoneID = UUID.randomUUID().toString();
        e.putString(PREF_ID, phoneID);
        e.apply();
        return phoneID;
    }

    /**
     * Returns null when no usable challenge is stored; otherwise the cached response if it still
     * satisfies the challenge, else a newly computed one that is saved along with its computing
     * time.
     */
    private String getFreshAPIResponseToken() {
        String newResponseToken;
        String challenge = sp.getString(PREF_API_CHALLENGE, "");
        int zeroes = sp.getInt(PREF_API_ZEROES, 0);

        if (challenge.equals("") || zeroes <= 0) {
            newResponseToken = null;
        } else {
            // The cached token is checked again because a new challenge may have been stored since
            // it was computed.
            newResponseToken = sp.getString(PREF_API_RESPONSE, "");
            if (!doesResponseMatch(challenge, newResponseToken, zeroes)) {
                // Only compute new token, if the current token is wrong!
                Stats.enableCallStats(true);
                Stats.start();
                newResponseToken = computeNewResponseToken(challenge, zeroes);
                Stats.finish();

                SharedPreferences.Editor e = sp.edit();
                e.putString(PREF_API_RESPONSE, newResponseToken);

                // API overhead is always in miliseconds, convert nanoseconds to miliseconds
                for (Long nanotime : Stats.getTiming().values()) {
                    e.putLong(PREF_API_RESPONSE_OVERHEAD, nanotime / 1000000);
                }

                // need a commit, apply() writes the data in the background
                e.commit();
            }
        }

        return newResponseToken;
    }

    /**
     * Returns the time in miliseconds it has taken to calculate a fresh API Token.
     * @return the time in miliseconds it has taken to calculate a fresh API Token or -1 if there is no information.
     */
    private long getAPIResponseOverhead() {
        return sp.getLong(PREF_API_RESPONSE_OVERHEAD, -1);
    }

    /**
     * Runs one request on a new HttpClient and returns the response for statuses below 400. Other
     * statuses give null, or a VerifyError when the reason phrase mentions proof-of-work, and any
     * IOException is logged and gives null.
     */
    private HttpResponse genericRequest(HttpUriRequest req) throws VerifyError {
        HttpResponse resp = null;
        try {
            // This local preferences instance hides the field but reads the same default
            // preferences.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            ConnectionKeepAliveStrategy strategy = new ConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    return 2000; // close connection after 2 seconds
                }
            };
            httpClient.setKeepAliveStrategy(strategy);
            // circumvent keep-alive state in the HttpClient
            httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
            // Allow relative and circular redirects
            httpClient.getParams().setBooleanParameter("http.protocol.reject-relative-redirect", false);
            httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);

            if (sp.getBoolean(PREF_SERVICE_AUTH, false)) { // Is authentication supposed to be used?
                // Set credentials
                String username = sp.getString(PREF_SERVICE_USER, "user");
                String password = sp.getString(PREF_SERVICE_PASSWD, "secret");

                // Credentials are scoped to the service host and port; when the URL has no
                // explicit port the scheme's default is used, 443 for https and 80 for http.
                AuthScope authScope = new AuthScope(serviceURL.getHost(),
                        serviceURL.getPort() == -1 ? serviceURL.getDefaultPort() : serviceURL.getPort());
                UsernamePasswordCredentials creds =
                        new UsernamePasswordCredentials(username, password);
                httpClient.getCredentialsProvider().setCredentials(authScope, creds);
            }
            // Now really execute the request
            resp = httpClient.execute(req);

            // check if response is ok
            int statusCode = resp.getStatusLine().getStatusCode();
            LOGGER.debug("Server responded with: " + statusCode + " " + resp.getStatusLine().getReasonPhrase());
            // On an error status the body is drained and the client shut down before deciding what
            // to return; callers then only see null and cannot tell an HTTP error from a network
            // failure.
            if (statusCode >= 400) { // bad code
                HttpEntity errorEntity = resp.getEntity();
                if (errorEntity != null) {
                    errorEntity.consumeContent();
                }
                httpClient.getConnectionManager().shutdown();
                // The check is a substring match on the status line's reason phrase, not on the
                // status code or body.
                if (resp.getStatusLine().getReasonPhrase().contains("proof-of-work")) {
                    throw new VerifyError("proof of work token not accepted, please recalculate.");
                }
                // Otherwise let requester handle things
                LOGGER.warn("Not handling: " + statusCode + " " + resp.getStatusLine().getReasonPhrase());
                resp = null;
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            resp = null;
        }
        return resp;
    }

    /**
     * Returns the stored device ID, generating and storing a new one if the key is missing or its
     * value is null; the ID then stays the same for as long as the preferences are kept.
     */
    public String getPhoneID() {
        String phoneID;
        if (!sp.contains(PREF_ID)) {
            phoneID = generatePhoneID();
        }
        else {
            phoneID = sp.getString(PREF_ID, null);
            if (phoneID == null)
                phoneID = generatePhoneID();
        }

        return phoneID;
    }

    /**
     * Sends the report asynchronously as a Gson body; the callback passes index 0, so a successful
     * reply's broadcast names the first screenshot as the next to send.
     */
    public void sendBugReport(JSONObject bugReportJson) {
        JsonObject reportGson = convertToGson(bugReportJson);
        LOGGER.debug("report in GSON: " + reportGson);
        String uri = getAbsoluteURL(BUG_REPORT_URI);
        Ion.with(ctx)
                .load(uri)
                .setJsonObjectBody(reportGson)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                    @Override
                    public void onCompleted(@Nullable Exception e,
                                            com.koushikdutta.ion.Response<JsonObject> result) {
                        sendScreenshotBroadcast(e, result, 0);
                    }
                });
    }

    /**
     * Round-trips through the JSON text because Ion's body setter takes a Gson JsonObject; the
     * text of a JSONObject always parses as an object.
     */
    private JsonObject convertToGson(JSONObject bugReportJson) {
        JsonParser parser = new JsonParser();
        return parser.parse(bugReportJson.toString()).getAsJsonObject();
    }

    /**
     * Synchronous GET returning the body as text; null when genericRequest returned null or there
     * is no entity.
     */
    private String requestGet(String relativeUri) throws IOException {
        HttpGet req = new HttpGet(serviceURL + relativeUri);

        // define accepted encoding as gzip compressed json
        req.addHeader(HTTP_ACCEPT_ENCODING_HEADER, COMPRESSION);
        HttpResponse resp = genericRequest(req);
        if (resp != null) {
            HttpEntity response = resp.getEntity();

            StringBuilder result = new StringBuilder();
            Boolean isGzip = false;
            // check for compression
            HeaderIterator headerIt = resp.headerIterator(HTTP_CONTENT_ENCODING_HEADER);
            // Any Content-Encoding header whose value is exactly 'gzip' turns on decompression;
            // other encodings are read as plain text.
            while(headerIt.hasNext()) {
                Header h = headerIt.nextHeader();
                if (h.getValue().equals(COMPRESSION)) {
                    isGzip = true;
                }
            }
            if (response != null) {
                if (isGzip) {
                    GZIPInputStream zipInputStream = new GZIPInputStream(response.getContent());
                    BufferedReader bufferedReader = new BufferedReader(new
                            InputStreamReader(zipInputStream));
                    String line;
                    // readLine strips line breaks, so the lines are joined without them; JSON text
                    // is unaffected since raw line breaks can only sit between tokens.
                    while((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    bufferedReader.close();
                    zipInputStream.close();
                    return result.toString();
                } else {
                    // Plain bodies are decoded by EntityUtils using the charset given in the
                    // response's Content-Type.
                    return EntityUtils.toString(response);
                }
            }
        }

        return null;
    }

    /**
     * Synchronous JSON PUT returning the response body text, or null when genericRequest returned
     * null or there is no entity; VerifyError from genericRequest passes through.
     */
    private String requestPut(String relativeUri, String payload) throws IOException {
        HttpPut req = new HttpPut(serviceURL + relativeUri);

        req.setHeader("Content-Type", "application/json");
        HttpEntity entity = new StringEntity(payload);
        req.setEntity(entity);

        HttpResponse resp = genericRequest(req);
        if (resp != null) {
            HttpEntity response = resp.getEntity();

            if (response != null) {
                return EntityUtils.toString(response);
            }
        }

        // if any error stopped us from receiving a response, something went wrong
        return null;
    }

    /**
     * Same as requestPut but as POST; VerifyError from genericRequest is declared and passes
     * through to the caller.
     */
    private String requestPost(String relativeUri, String payload) throws IOException, VerifyError {
        HttpPost req = new HttpPost(serviceURL + relativeUri);

        req.setHeader("Content-Type", "application/json");
        HttpEntity entity = new StringEntity(payload);
        req.setEntity(entity);

        HttpResponse resp = genericRequest(req);
        if (resp != null) {
            HttpEntity response = resp.getEntity();

            if (response != null) {
                return EntityUtils.toString(response);
            }
        }
        // if any error stopped us from receiving a response, something went wrong
        return null;
    }

    /**
     * Sends the {@link JSONObject} payload of an APK request to the server and waits for a reply in
     * the form of a {@link JsonObject}. A token for the upload, as well as other parameters will be
     * returned in the reply's JSON body.
     *
     * @param requestPayload The {@link JSONObject} to send to the server as request
     * @return A {@link JsonObject} with information about the request sent
     */
    public JsonObject requestApkUpload(JSONObject requestPayload) {
        // get() blocks the calling thread until Ion finishes; interruption or a failed request is
        // logged and gives null.
        JsonObject response = null;
        String uploadUri = getAbsoluteURL(API_PATH_APK_UPLOAD_REQUEST);

        try {
            response = Ion.with(ctx)
                            .load("POST", uploadUri)
                            .setJsonObjectBody(convertToGson(requestPayload))
                    .asJsonObject().get();
        } catch (InterruptedException ie) {
            LOGGER.error("Got interrupted while requesting upload", ie);
        } catch (ExecutionException ee) {
            LOGGER.error("Error while requesting upload", ee);
        }

        return response;
    }

    /**
     * Requests the status of a given token from the server. This status will be passed on to
     * the {@link ApkUploadService}.
     *
     * @param token "request_token"
     */
    public void checkScanStatus(final String token) {
        // The token is appended to the APK scan path; the callback forwards the status as a
        // 'scan_status' intent to ApkUploadService together with the token.
        String statusURL = serviceURL + API_PATH_APK_UPLOAD + token;

        Ion.with(ctx)
                .load("GET", statusURL)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(@Nullable Exception e,
                                            com.koushikdutta.ion.Response<String> result) {
                        // A null result is only logged, so the service receives no intent in that
                        // case.
                        if (result == null) {
                            if (e != null) {
                                LOGGER.error("result from server is null", e);
                            } else {
                                LOGGER.error("result from server is null");
                            }
                        } else {
                            // If the body is not JSON with a 'status' field, the intent is still
                            // sent with an empty status string.
                            String status = "";
                            try {
                                status = new JSONObject(result.getResult()).getString("status");
                            } catch (JSONException je) {
                                LOGGER.error("Wrong JSON format", je);
                            }

                            Intent progressStatusIntent = new Intent(ctx, ApkUploadService.class);
                            progressStatusIntent.setAction("scan_status");
                            progressStatusIntent.putExtra("status", status);
                            progressStatusIntent.putExtra("request_token", token);
                            ctx.startService(progressStatusIntent);
                        }
                    }
            });
    }

    /**
     * Uploads the file apk to the server by providing an unique ID. Upload progress is broadcast
     * and the result is passed on to the {@link ApkUploadService}.
     *
     * @param apk The {@link File} instance to be uploaded
     * @param token The unique ID the APK will be identified by
     */
    public void uploadAPK(File apk, final String token) {
        // PUTs the raw file to the APK scan path plus token; progress updates are broadcast with
        // the token, and only receivers holding the named permission get them.
        String uploadURL = serviceURL + API_PATH_APK_UPLOAD + token;

        Ion.with(ctx)
                .load("PUT", uploadURL)
                .uploadProgress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {
                                        LOGGER.debug("progress: " + downloaded + " of total " + total);
                                        Intent progressBroadcast = new Intent();
                                        progressBroadcast.setAction("action_update_progress");
                                        progressBroadcast.putExtra("extra_progress_token", token);
                                        // Percentage of bytes sent, truncated by the int cast: 512
                                        // of 2048 gives 25 and 2047 of 2048 gives 99. With total 0
                                        // and nothing sent, 0/0 is NaN and the cast gives 0.
                                        int amount = (int) (((double) downloaded / (double) total) * 100d);
                                        progressBroadcast.putExtra("extra_progress_amount",
                                                amount);
                                        ctx.sendBroadcast(progressBroadcast, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
                                    }
                                })
                .setFileBody(apk)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(@Nullable Exception e,
                                            com.koushikdutta.ion.Response<String> result) {
                        // The token is passed along so the service can match the result to the APK
                        // it started.
                        sendUploadFinishedBroadcast(e, result, token);
                    }
                });
    }

    /**
     * Sends the final result of an upload of an APK to the {@link ApkUploadService}
     *
     * @param e An {@link Exception} that might have occured (null if no exception occured)
     * @param result A {@link com.koushikdutta.ion.Response Response} instance to get the result
     *               of the upload from
     * @param token The unique ID of the APK
     */
    private void sendUploadFinishedBroadcast(Exception e,
                                             com.koushikdutta.ion.Response<String> result, String token) {
        // Both an exception passed in and one carried by the response are only logged, so
        // ApkUploadService gets no 'upload_finished' intent for a failed upload; a success passes
        // the raw body as 'status_json'.
        if (e != null) {
            LOGGER.error("Upload failed!", e);
        } else if (result.getException() != null) {
            LOGGER.error("Upload failed!", result.getException());
        } else {
            Intent uploadFinishedIntent = new Intent(ctx, ApkUploadService.class);
            uploadFinishedIntent.setAction("upload_finished");
            uploadFinishedIntent.putExtra("status_json", result.getResult());
            uploadFinishedIntent.putExtra("request_token", token);
            ctx.startService(uploadFinishedIntent);
        }
    }

    /**
     * Sends the given JSONObject to the server.
     * @param apiPath which api sub-path is used
     * @param errorJSON JSONObject with values to send to server
     */
    public void postErrorReport(String apiPath, JSONObject errorJSON) {

        // Adds the device ID, the proof-of-work response and its overhead before posting to the
        // given path; every failure is logged and nothing is returned.
        try {
            errorJSON.put(API_DEVICE_PROFILE, getPhoneID());
            // attach latest challenge response, if available
            errorJSON.putOpt(API_RESPONSE_KEY, getFreshAPIResponseToken());
            errorJSON.put(API_RESPONSE_OVERHEAD_KEY, getAPIResponseOverhead());

            // Logs the payload indented by one space per level.
            LOGGER.debug(errorJSON.toString(1));
            String response = requestPost(apiPath, errorJSON.toString());
            LOGGER.debug("Response message from server: " + response);
        } catch (JSONException e) {
            LOGGER.error("Error while putting entries into JSON", e);
        } catch (IOException e) {
            LOGGER.error("Unable to request POST to server", e);
        } catch (VerifyError e) {
            // The rejection is only logged; a later call to getFreshAPIResponseToken recomputes
            // the token only if the cached one no longer matches the stored challenge.
            LOGGER.debug("Recalculate proof of work.", e);
        }
    }

    /**
     * Fetches an app icon from the server and puts it into the {@link ImageView} given
     * @param imageView the view for the app icon to fetch
     * @param relativeUrl the URL to load app icon from
     */
    public void fetchAppIcon(ImageView imageView, String relativeUrl) {
        // The relative URL is resolved against the base URL; Ion loads the image into the view
        // asynchronously and shows the placeholder until then.
        String uri = getAbsoluteURL(relativeUrl);

        Ion.with(imageView) // Ion will manage caching as well
                .placeholder(R.drawable.ic_launcher) // Use placeholder for not yet downloaded images
                .load(uri);
    }

    public void sendSearchRequest(final String appName) throws JSONException {
        // The builder is final so the callback can use it; it only ever holds the one array's
        // text.
        final StringBuilder sb = new StringBuilder();
        // The app name is URL-encoded before being appended, so spaces and '&' cannot break the
        // query.
        String uri = this.getAbsoluteURL(API_PATH_SEARCH + Uri.encode(appName));
        Ion.with(ctx)
                .load(uri)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray jsonElements) {
                        // On error or an empty result nothing is broadcast, and the exception is
                        // not logged.
                        if (jsonElements != null && !jsonElements.isJsonNull()) {
                            sb.append(jsonElements.toString());
                            Intent i = new Intent("de.dorlaza.androlyzer.BROADCAST_SET_LIST_ENTRIES");
                            i.putExtra("listEntries", sb.toString());
                            LOGGER.debug("Sending broadcast to set list entries.\n" +
                                    "Entries received from server: " + sb.toString());
                            // The raw JSON array text is sent as 'listEntries', only to receivers
                            // holding the named permission.
                            ctx.sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
                        }
                    }
                });
    }

    /**
     * PUTs one screenshot's bytes under the bug-report token and the screenshot's name; the
     * callback reports screenshotIndex + 1, so each reply names the screenshot that follows.
     */
    public void sendScreenshot(final String token, final int screenshotIndex, Screenshot
            screenshot) throws FileNotFoundException {
        String screenshotUri = BUG_REPORT_URI + "screenshot/" + token + "/" + screenshot.getName();
        String uploadURL = this.getAbsoluteURL(screenshotUri);
        Ion.with(ctx)
                .load("PUT", uploadURL)
                .setByteArrayBody(screenshot.getBitmapByteData())
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                    @Override
                    public void onCompleted(@Nullable Exception e,
                                            com.koushikdutta.ion.Response<JsonObject> result) {
                        sendScreenshotBroadcast(e, result, screenshotIndex + 1);
                    }
                });
    }

    /**
     * Notify that new screenshots can be send to the server now or error messages have been sent.
     * @param e optionally has an exception if an error during ion request occurred.
     * @param result has server responses and HTTP status code.
     * @param value next index of screenshot to be send.
     */
    private void sendScreenshotBroadcast(@Nullable Exception e,
                                         com.koushikdutta.ion.Response<JsonObject> result, int value) {
        // The broadcast goes out only when a response exists, whatever its status; its extras tell
        // the receiver whether to send a next screenshot or stop.
        Intent i = new Intent("de.dorlaza.androlyzer.client.SEND_SCREENSHOTS_BROADCAST");
        if (result != null) {
            // The HTTP status code is always attached, so receivers can tell failures apart even
            // when no other extra is set.
            int httpStatusCode = result.getHeaders().code();
            i.putExtra("screenshots_get_status", httpStatusCode);
            // On 200: a 'token' field carries the token and next index, a 'reason' field carries
            // the failure reason, and a body with neither carries only the next index.
            if (httpStatusCode == 200 && result.getResult() != null) {
                JsonObject resultJson = result.getResult();
                if (resultJson.has("token")) {
                    LOGGER.debug("Successfully posted bug report. now sending screenshots if any.");
                    i.putExtra("token", resultJson.get("token").getAsString());
                    i.putExtra("next_screenshot_index", value);
                } else if (resultJson.has("reason")) {
                    String reason = resultJson.get("reason").getAsString();
                    LOGGER.error("Error while posting bug report. reason: " + reason);
                    i.putExtra("reason", reason);
                } else {
                    // for sending further screenshots if no error occurred
                    i.putExtra("next_screenshot_index", value);
                }
            } else if (httpStatusCode >= 400) {
                LOGGER.error("Error while posting bug report. " +
                        "HTTP code: " + httpStatusCode + ", and message: " +
                        result.getHeaders().message());
            }
            ctx.sendBroadcast(i, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS");
        } else if (e != null) {
            LOGGER.error("Response from server is null. Error message: "+ e.getMessage());
        } else {
            LOGGER.error("Response from server is null.");
        }
    }
}
