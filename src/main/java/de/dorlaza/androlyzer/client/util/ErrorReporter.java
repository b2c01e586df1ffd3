package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.content.pm.PackageManager;

import de.dorlaza.androlyzer.client.database.AppEntry;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * custom exception report object to be send to the server. Use this class if
 * very important exceptions need to be send to server.
 * <p>
 * To build the JSON object use method chaining:
 *  1) new ErrorReporter(this, getClass().getSimpleName())
 *  2) setException(e).setExceptionMessage("General Exception").setAppName("My App Name").setAppPackage("com.foo.bar.example.package").setAppVersion("1.0")
 *  3) send()
 */
public class ErrorReporter {
    /** logger instance to log error. yes it is ironic to log errors from an
     * class that supposed to communicate errors to a server backend.
     */
    private static final Logger LOGGER = Logger.getLogger(ErrorReporter.class);

    /** API path to post report data on */
    private static final String API_PATH = "api/error/";

    /** Json objects keys */
    private final static String EXCEPTION_MESSAGE = "exception";
    private final static String EXCEPTION_STACK_TRACE = "exception_stack_trace";
    private final static String CLASS_NAME = "class_name";
    private final static String APP_PACKAGE_NAME = "app_package_name";
    private final static String APP_VERSION = "app_version";
    private final static String APP_VERSION_CODE = "app_version_code";
    private final static String APP_NAME = "app_name";
    private final static String APP_CHECKSUM = "app_checksum";

    /**
     * key to transmit the androlyzer device version code.
     */
    private final static String ANDROLYZER_VERSION_CODE = "androlyzer_version_code";

    /** context reference used to access package-manager and get package info. */
    private Context ctx;

    /** variables to build HTTP POST body */
    private String exceptionMessage;
    private JSONArray stackTrace;
    private String className;
    private String appPackage;
    private String appVersion;
    private int appVersionCode;
    private String appName;
    private String appChecksum;

    /**
     * Version code of the androlyzer client, -1 if unknown.
     */
    private int androlyzerVersionCode = -1;

    /**
     * creates empty error report JSONObject and takes context as well as the
     * name of the activity, fragment, service, or manager which creates this
     * ErrorReport.
     *
     * @param ctx
     *            context reference is required to transmit the report via REST.
     * @param simpleClassName
     *            the name of the class which this error occurred in. e.g.
     *            different activity, fragment, manager, service, provider, ...
     */
    public ErrorReporter(Context ctx, String simpleClassName) {
        this.className = simpleClassName;
        this.ctx = ctx.getApplicationContext();
        try {
            androlyzerVersionCode =
                    this.ctx.getPackageManager()
                            .getPackageInfo(this.ctx.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            LOGGER.error("Androlyzer could not be found in package manager.");
        }

    }

    /**
     * Initializes the error reporter with some basic information of the app the
     * exception occurred at.
     *
     * @param ctx
     *            context reference is required to transmit the report via REST.
     *
     * @param simpleClassName
     *            the name of the class which this error occurred in. e.g.
     *            different activity, fragment, manager, service, provider, ...
     * @param appEntry
     *            database entry of the app which causes this error. Must not be
     *            null.
     */
    public ErrorReporter(Context ctx, String simpleClassName, AppEntry appEntry) {
        this(ctx, simpleClassName);
        this.setAppName(appEntry.getTitle())
                .setAppPackage(appEntry.getPackageName())
                .setAppVersion(appEntry.getVersionName())
                .setAppVersionCode(appEntry.getVersionCode());

        String checksum = appEntry.getChecksum();
        if (checksum == null)
            checksum = "";
        this.setAppChecksum(checksum);
    }

    /**
     * Stores the stack trace of the exception and of all its causes.
     *
     * @param e
     *            the caught exception.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setException(Exception e) {
        setStackTrace(e.getStackTrace());
        if (e.getCause() != null) {
            Throwable cause = e.getCause();
            do {
                setStackTrace(cause.getStackTrace());
                cause = cause.getCause();
            }
            while (cause != null);
        }
        return this;
    }

    /**
     * appends stackTrace to JSON object array.
     * @param myStackTrace
     *            stack traces of the exception as stored in a
     *            {@link Throwable} object.
     * @return current ErrorReporter instance.
     */
    public ErrorReporter setStackTrace(StackTraceElement[] myStackTrace) {
        if (stackTrace == null) {
            stackTrace = new JSONArray();
        }
        else {
            stackTrace.put("Caused by:");
        }
        for (StackTraceElement ste : myStackTrace) {
            stackTrace.put(ste.getClassName() + "."
                    + ste.getMethodName() + "("
                    + ste.getFileName() + ":"
                    + ste.getLineNumber() + ")");
        }
        return this;
    }

    /**
     * Exception message that describes the Exception that you like to send.
     * This message is send in as a separate key "exception" in the JSON POST
     * request.
     *
     * @param exception
     *            message that describes the exception.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setExceptionMessage(String exception) {
        if (exception != null)
            this.exceptionMessage = exception;
        else
            this.exceptionMessage = "Not available";

        return this;
    }

    /**
     * App Name for simple representation in error log.
     *
     * @param appName
     *            title of the app at
     *            {@link de.dorlaza.androlyzer.client.database.AppEntry}.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /**
     * APK checksum of the app. This has to be set if an APK checksum is
     * available, for the server to identify the app.
     *
     * @param checksum
     *            of the app. empty if no checksum is available.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setAppChecksum(String checksum) {
        this.appChecksum = checksum;
        return this;
    }

    /**
     * Set the package identifier, thus AndroidManifests package-name of the app
     * the exception was thrown in.
     *
     * @param appIdentifier
     *            package identifier of the app.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setAppPackage(String appIdentifier) {
        this.appPackage = appIdentifier;
        return this;
    }

    /**
     * Set the version of the app the exception was thrown in.
     *
     * @param version
     *            version of the app the exception was thrown in.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setAppVersion(String version) {
        this.appVersion = version;
        return this;
    }

    /**
     * Set the version code of the app the exception was thrown in.
     *
     * @param versionCode
     *            version code of the app the exception was thrown in.
     * @return this ErrorReporter object (can be used for chaining).
     */
    public ErrorReporter setAppVersionCode(int versionCode) {
        this.appVersionCode = versionCode;
        return this;
    }

    /**
     * Creates a JSON object from the provided information for this exception.
     * This object can be send to the server via POST request to see the errors
     * which occur on some clients.
     *
     * @return a JSON object consisting of the information given by the other
     *         methods of this class, empty if required information is missing.
     */
    public JSONObject createErrorJSON() throws IllegalStateException {
        JSONObject result = new JSONObject();

        if (exceptionMessage == null) {
            LOGGER.error("ExceptionMessage to be send is not set.");
        }
        else
            if (appPackage == null) {
                LOGGER.error("App name for exception not set. Error might turn out worthless.");
            }
            else {
                try {

                    result.put(ANDROLYZER_VERSION_CODE, androlyzerVersionCode);
                    result.put(CLASS_NAME, className);

                    if (appChecksum == null || appChecksum.equals(""))
                        result.put(APP_CHECKSUM, JSONObject.NULL);
                    else
                        result.put(APP_CHECKSUM, appChecksum);
                    result.putOpt(APP_NAME, appName);
                    result.put(APP_PACKAGE_NAME, appPackage);
                    result.put(EXCEPTION_MESSAGE, exceptionMessage);
                    result.putOpt(EXCEPTION_STACK_TRACE, stackTrace);
                    result.putOpt(APP_VERSION, appVersion);
                    result.putOpt(APP_VERSION_CODE, appVersionCode);
                }
                catch (JSONException e) {
                    LOGGER.error("ErrorJSON could not be created.");
                }
            }

        return result;
    }

    /**
     * Sends this error object to the server.
     */
    public void send() {
        if (!Util.isCommunicationAllowed(ctx)) {
            LOGGER.warn("Server communication has been disabled in settings.");
        }
        else
            if (!Util.isSyncAllowed(ctx)) {
                LOGGER.warn("Not connected to WiFi thus abort error report.");
            }
            else {
                ServerBinding sb = new ServerBinding(ctx);
                JSONObject result = createErrorJSON();
                if (result.length() != 0) {
                    sb.postErrorReport(API_PATH, result);
                }
            }
    }
}
