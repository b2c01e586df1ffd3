/*
 * Runs the dialog that asks for a captcha before an app's APK is sent for analysis. onStart finds
 * the app, registers a broadcast receiver, fills the views, wires the buttons and requests a
 * captcha. The receiver stores the arriving captcha id and image, or resyncs the device profile
 * when none arrives. The upload button sends the captcha solution off the UI thread. The server's
 * answer is then checked on the main thread, and either the token is handed to ApkUploadService or
 * the dialog stays open for another try. captchaId, uploadToken and retries are fields shared
 * between these callbacks.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.service.ApkUploadService;
import de.dorlaza.androlyzer.client.util.CaptchaManager;
import de.dorlaza.androlyzer.client.util.ServerBinding;
import de.dorlaza.androlyzer.client.util.Util;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDialog extends DialogFragment {

    private static final Logger LOGGER = Logger.getLogger(UploadDialog.class);
    /**
     * Bound to the main looper so the background request thread can post its result back to the
     * thread that owns the views.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    public static final String CAPTCHA_ID_KEY = "captcha_id";
    public static final String CAPTCHA_SOLUTION_KEY = "captcha_solution";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String ANDROLYZER_ENGINE_VERSION = "engine_version";
    public static final String ANDROLYZER_VERSION_CODE_KEY = "androlyzer_version_code";
    public static final String ANDROLYZER_VERSION_KEY = "androlyzer_version";
    public static final String APK_INFO_KEY = "apk_info";
    public static final String APP_PACKAGE_KEY = "packagename";
    public static final String APP_VERSION_CODE_KEY = "versioncode";
    public static final String APP_CHECKSUM_KEY = "checksum";
    public static final String APP_SIZE_KEY = "size";
    private static final String TOKEN_KEY = "token";
    /**
     * Each of these strings is compared with the server's "reason" field in isCaptchaValid to pick
     * the message shown.
     */
    private final String ERROR_BAD_DEVICE_ID = "bad_device_id";
    private final String ERROR_SCAN_SERVER_UNAVAILABLE = "scan_service_unavailable";
    public final String ERROR_WRONG_ENGINE_VERSION = "wrong_engine_version";
    private static final String ERROR_OUTDATED_SERVER = "outdated_server_retry_later";
    private static final String ERROR_OUTDATED_CLIENT = "outdated_client_please_update";

    /**
     * Set to null on cancel and on a successful upload start, so a later onStart with no arguments
     * dismisses instead of reopening.
     */
    private AppEntry appEntry;
    private Context ctx;
    private TextView appText;
    public ImageView captchaImage;
    private ImageButton refreshCaptchaButton;
    private EditText captchaField;
    private ProgressBar captchaProgressBar;
    private double appSize;
    private ServerBinding serverBinding;
    /**
     * Guards registerReceivers and unregisterReceivers so the receiver is never registered twice
     * or unregistered when absent.
     */
    private boolean receiverRegistered;
    /**
     * Written by isCaptchaValid and read right after by the posted runnable, which passes it to
     * the upload service.
     */
    private String uploadToken;
    /**
     * Id of the captcha currently shown, set by the broadcast receiver and sent with the solution
     * so the server can match them.
     */
    public String captchaId;
    /**
     * Counts captcha broadcasts in a row without an image; it is reset on success and after the
     * fifth failure.
     */
    public int retries;


    /**
     * Stores the live entry and also its package name and version code in the arguments, because
     * only the arguments survive when the system recreates the fragment.
     */
    public static UploadDialog getNewDialog(AppEntry appEntry){
        UploadDialog dialog = new UploadDialog();
        dialog.appEntry = appEntry;
        Bundle args = new Bundle();
        args.putString(APP_PACKAGE_KEY, appEntry.getPackageName());
        args.putInt(APP_VERSION_CODE_KEY, appEntry.getVersionCode());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog places the view in its own container.
        View view = inflater.inflate(R.layout.dialog_apk_upload, null);
        builder.setView(view)
                .setPositiveButton(R.string.apk_upload_upload_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced in addActionListenerToButtons() so the dialog stays open on a wrong captcha
                    }
                })
                .setNegativeButton(R.string.apk_upload_cancle_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced in addActionListenerToButtons()
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog recreated by the system finds its app again through the arguments.
        if(appEntry == null && getArguments() != null)
            appEntry = AppEntry.getAppEntry(getActivity(), getArguments().getString(APP_PACKAGE_KEY), getArguments().getInt(APP_VERSION_CODE_KEY));
        if(appEntry == null) {
            dismiss();
            return;
        }

        // The receiver is registered in onStart and removed in onStop. The flag stops a second
        // registration of the same receiver.
        if(!receiverRegistered)
            registerReceivers();
        // The application context outlives the activity and is used by the background thread and
        // the toasts.
        ctx = getActivity().getApplicationContext();
        serverBinding = new ServerBinding(ctx);


        // Must run after super.onStart, which shows the dialog; before that the inflated views and
        // the AlertDialog buttons can't be looked up.
        findViews();

        setContent();

        addActionListenerToButtons();
        // The captcha comes back as a broadcast to mReceiver, so the receiver has to be registered
        // before this request.
        refreshCaptcha();
    }

    private void findViews() {
        AlertDialog dialogFragment = (AlertDialog)getDialog();
        appText = (TextView) dialogFragment.findViewById(R.id.upload_apk_appname);
        captchaImage = (ImageView) dialogFragment.findViewById(R.id.upload_apk_captcha_img);
        refreshCaptchaButton = (ImageButton) dialogFragment.findViewById(R.id.upload_apk_refresh_captcha_button);
        captchaField = (EditText) dialogFragment.findViewById(R.id.upload_apk_captcha_text);
        captchaProgressBar = (ProgressBar) dialogFragment.findViewById(R.id.captchaProgressBar);
    }

    private void setContent() {
        // Converts bytes to MiB and rounds to one decimal. For example, 1,300,000 bytes is 1.2398
        // MiB, times 10 is 12.398, which rounds to 12, giving 1.2.
        double appSizeInMB = appEntry.getAppSize() / 1024.0 / 1024.0;
        appSize = Math.round(appSizeInMB*10)/10.0;
        appText.setText(String.format(ctx.getString(R.string.upload_dialog_app_with_mib), appEntry.getTitle(), appSize));
    }

    public void onDialogPositiveClick(final DialogFragment dialog) {
        // User touched the dialog's positive button
        // Check if a captcha is written
        if(captchaField.getText() != null && captchaField.getText().toString().length() != 0) {
            // Only send the request if the payload holds all of its fields
            final JSONObject json = createRequestPayload();
            // A complete payload has seven top-level keys. A null captchaId leaves that key out of
            // the JSONObject, and a JSONException stops the filling early, so either case leaves
            // six or fewer keys and nothing is sent.
            if(json.length() > 6) {
                // The request waits for the server's answer, so it is sent off the UI thread. The
                // answer is checked back on the UI thread, while the dialog is still there.
                new Thread(){
                    @Override
                    public void run(){
                        // A null answer is handled by isCaptchaValid as the server being
                        // unavailable.
                        final JsonObject jsonServerAnswer = serverBinding.requestApkUpload(json);
                        MAIN_THREAD.post(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded skips everything if the dialog was dismissed while the
                                // request was running, so no toast or service start comes from a
                                // closed dialog.
                                if(isAdded() && isCaptchaValid(jsonServerAnswer)) {
                                    Intent startUploadServiceIntent = new Intent(ctx, ApkUploadService.class);
                                    startUploadServiceIntent.setAction("upload_apk");
                                    startUploadServiceIntent.putExtra("apkPath", appEntry.getAPKPath());
                                    startUploadServiceIntent.putExtra("package_name", appEntry.getPackageName());
                                    startUploadServiceIntent.putExtra("request_token", uploadToken);
                                    ctx.startService(startUploadServiceIntent);
                                    // Cleared before dismissing so a restart of this fragment does
                                    // not offer the same upload again.
                                    appEntry = null;
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Checks the server's answer to the upload request with the entered captcha.
     * @return true if the server accepted the request and returned an upload token
     */
    private boolean isCaptchaValid(JsonObject jsonServerAnswer) {
        boolean result = true;
        // The method returns true only for an answer with a token. A null answer, or any
        // rejection, shows a message or starts a recovery step and then falls through to return
        // false.
        LOGGER.debug("server response for upload request: " + jsonServerAnswer);
        if(jsonServerAnswer == null){
            LOGGER.debug("Server unavailable");
            Toast.makeText(ctx,
                            "Server is currently unavailable.",
                            Toast.LENGTH_SHORT).show();
        }
        else if(jsonServerAnswer.has(TOKEN_KEY)){
            // Stored for the caller's runnable, which reads it on the same main-thread pass to
            // start the upload service.
            uploadToken = jsonServerAnswer.get(TOKEN_KEY).getAsString();
            return result;
        }
        // Check why the request was rejected
        else if(jsonServerAnswer.has("reason")){
            String reason = jsonServerAnswer.get("reason").getAsString();
            // A prefix match, so every reason starting with "report_already" leads here.
            if(reason.startsWith("report_already")){
                LOGGER.debug("Report already exists, start sync");
                Toast.makeText(ctx,
                                "Report already exists",
                                Toast.LENGTH_SHORT).show();
            }
            else if(reason.equals(ERROR_BAD_DEVICE_ID)){
                LOGGER.debug("Device ID unknown");
                // An unknown device id is recovered from by resyncing the profile, and a new
                // captcha is requested once the resync succeeds.
                reSyncDeviceProfileAndSetCaptcha();
            }
            else if(reason.equals(ERROR_SCAN_SERVER_UNAVAILABLE)){
                LOGGER.debug("Server unavailable");
                Toast.makeText(ctx,
                                "Server is currently unavailable.",
                                Toast.LENGTH_SHORT).show();
            }
            else if(reason.equals(ERROR_WRONG_ENGINE_VERSION)){
                LOGGER.debug("Server version is older than client.");
                Toast.makeText(ctx,
                        "Your Androlyzer version is newer than the Servers version. Server will be updated soon.",
                        Toast.LENGTH_LONG).show();
            }
            else if(reason.equals(ERROR_OUTDATED_SERVER)){
                LOGGER.debug("Server version is older than client.");
                Toast.makeText(ctx,
                        "Your Androlyzer version is newer than the Servers version. Server will be updated soon.",
                        Toast.LENGTH_LONG).show();
            }
            else if(reason.equals(ERROR_OUTDATED_CLIENT)){
                LOGGER.debug("Client version is older than server.");
                Toast.makeText(ctx,
                        "Your Androlyzer version is outdated. Please update.",
                        Toast.LENGTH_LONG).show();
            }
            else { // Any other reason means the captcha was wrong
                // Any reason not matched above falls into the wrong-captcha case.
                wrongCaptcha();
            }
        }
        // Reached by every outcome except a returned token: server unavailable or a rejection
        // reason. The dialog stays open in all of these.
        result = false;

        return result;
    }

    /**
     * Reaction on wrong captcha.
     */
    private void wrongCaptcha(){
        Toast.makeText(ctx,
                        "Wrong captcha, please re-enter.",
                        Toast.LENGTH_LONG).show();
        // The field is emptied and tinted red, and a fresh captcha is requested, so the next try
        // uses the new image and id.
        captchaField.setText("");
        captchaField.setBackgroundColor(Color.parseColor("#ffdfdf"));
        refreshCaptcha();
    }

    /**
     * Create payload for API request
     *
     * @return JSONObject with all information needed for uploading an APK
     */
    @NonNull
    private JSONObject createRequestPayload() {
        // Holds device and captcha data at the top level, with the APK details nested under
        // APK_INFO_KEY.
        JSONObject json = new JSONObject();
        try {
            JSONObject apk = new JSONObject();
            apk.put(APP_PACKAGE_KEY, appEntry.getPackageName());
            apk.put(APP_VERSION_CODE_KEY, appEntry.getVersionCode());
            apk.put(APP_CHECKSUM_KEY, appEntry.getChecksum());
            apk.put(APP_SIZE_KEY, appEntry.getAppSize());

            json.put(DEVICE_ID_KEY, serverBinding.getPhoneID());
            json.put(CAPTCHA_ID_KEY, captchaId);
            json.put(CAPTCHA_SOLUTION_KEY, captchaField.getText().toString());
            json.put(ANDROLYZER_ENGINE_VERSION, 20);
            json.put(ANDROLYZER_VERSION_CODE_KEY, Util.getAndrolyzerVersionCode(ctx));
            json.put(ANDROLYZER_VERSION_KEY, Util.getAndrolyzerVersion(ctx));
            json.put(APK_INFO_KEY, apk);
        } catch (JSONException e) {
            // The object is still returned with the keys added so far, and the caller's key count
            // then stops the request.
            LOGGER.error("Error while creating JSON", e);
        }
        return json;
    }

    /**
     * Sync Device profile and only after that get a captcha.
     */

    public void reSyncDeviceProfileAndSetCaptcha(){

        // The profile sync is a network call, so it runs on its own thread. The new captcha again
        // arrives through the SET_CAPTCHA broadcast.
        new Thread(){
            @Override
            public void run(){
                boolean resyncSuccess = serverBinding.syncDeviceProfileOnly();
                // if resync was successful, get fresh Captcha
                if(resyncSuccess){
                    // Requested only after a successful sync, because a captcha asked for under an
                    // unknown device id would fail again.
                    CaptchaManager.getCaptcha(ctx);
                    LOGGER.debug("Resync device profile successful. sending broadcast to get captcha.");
                }
                else{
                    LOGGER.error("Resync'ing device profile failed.");
                }
            }
        }.start();
    }

    private void addActionListenerToButtons(){
        AlertDialog dialogFragment = (AlertDialog)getDialog();
        Button pos = dialogFragment.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the listener on the Button view replaces the AlertDialog's click handling, which
        // would otherwise close the dialog. It now closes only through the explicit dismiss calls.
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogPositiveClick(UploadDialog.this);
            }
        });
        Button neg = dialogFragment.getButton(DialogInterface.BUTTON_NEGATIVE);
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogNegativeClick(UploadDialog.this);
            }
        });
        refreshCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }

    /**
     * Clearing appEntry before dismissing keeps a later onStart from reopening this upload.
     */
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
        appEntry = null;
        dialog.dismiss();
    }


    private void refreshCaptcha() {
        // The result is not returned here; CaptchaManager answers with a broadcast that mReceiver
        // handles.
        CaptchaManager.getCaptcha(getActivity().getApplicationContext());
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so the receiver is never left registered while
        // the dialog is not visible.
        if(receiverRegistered)
            unregisterReceivers();
        super.onStop();
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver( ){
        private Intent currentIntent;

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LOGGER.debug("onReceive()");

            if(intent != null && intent.getAction() != null) {
                // Kept in a field so handleCaptcha can read the extras without taking the intent
                // as a parameter.
                currentIntent = intent;
                if (intent.getAction().equals("de.dorlaza.androlyzer.client.SET_CAPTCHA_BROADCAST")) {
                    handleCaptcha();
                }
            }
        }

        private void handleCaptcha() {
            // Defaults to -1 when the extra is absent, which counts as a failure below.
            int captchaStatus = currentIntent.getIntExtra("captcha_status", -1);
            LOGGER.debug("Received BROADCAST_SET_CAPTCHA broadcast. With HTTP status code = " + captchaStatus);
            if(captchaStatus == 200 &&
                    currentIntent.hasExtra("captcha_img")){
                captchaId = currentIntent.getStringExtra("captcha_id");
                // Writes the received bitmap to a parcel and reads it back to build a new Bitmap,
                // which the image view then shows.
                final Parcel p = Parcel.obtain();
                Bitmap bitmap = currentIntent.getParcelableExtra("captcha_img");
                bitmap.writeToParcel(p, 1);
                p.setDataPosition(0);
                Bitmap b = Bitmap.CREATOR.createFromParcel(p);
                p.recycle();

                captchaImage.setImageBitmap(b);
                // The progress bar is hidden and the image shown only once a captcha has actually
                // arrived.
                captchaProgressBar.setVisibility(View.GONE);
                captchaImage.setVisibility(View.VISIBLE);
                retries = 0;
            }
            else {
                LOGGER.debug("resync'ing device profile.");
                // no connection to server or device_id is invalid
                retries++;
                // Counted up before the check, so failures one to four each start a resync, and
                // the fifth stops and resets the counter to zero.
                if( retries < 5) {
                    reSyncDeviceProfileAndSetCaptcha();
                }
                else {
                    LOGGER.debug("Server does not respond to getCaptcha. aborting request.");
                    retries = 0;
                }
            }
        }
    };

    private void registerReceivers(){
        Context ctx = getActivity().getApplicationContext();
        if(ctx!=null && !receiverRegistered) {
            LOGGER.debug("Register receivers");
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("de.dorlaza.androlyzer.client.SET_CAPTCHA_BROADCAST");
            // Only senders holding the given permission can deliver this broadcast to the
            // receiver.
            ctx.registerReceiver(mReceiver,broadcastFilter,"de.dorlaza.androlyzer.client.BROADCAST_PROGRESS",null);
            receiverRegistered = true;
        }
    }

    private void unregisterReceivers(){
        Context ctx = getActivity().getApplicationContext();
        if(ctx!=null && receiverRegistered){
            LOGGER.debug("Unregister receivers");
            ctx.unregisterReceiver(mReceiver);
            receiverRegistered = false;

        }
    }
}
