/*
 * Collects a bug report from the user and sends it as JSON through ServerBinding, then uploads the
 * picked screenshots one at a time. The report holds free text, an optional email, an optional
 * installed app chosen in a spinner, a captcha answer and the screenshots. Server replies arrive
 * as broadcasts. A captcha broadcast fills in the captcha image and id. A screenshots broadcast
 * either reports an error or carries an upload token and the index of the next screenshot, and the
 * chain advances one screenshot per broadcast until the index runs past the list, which closes the
 * activity. The receiver is registered in onStart and unregistered only in onDestroy, while views
 * and listeners are rebuilt on every onResume.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.AppEntry;
import de.dorlaza.androlyzer.client.util.AppItem;
import de.dorlaza.androlyzer.client.util.AppListAdapter;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.CaptchaManager;
import de.dorlaza.androlyzer.client.util.Screenshot;
import de.dorlaza.androlyzer.client.util.ServerBinding;
import de.dorlaza.androlyzer.client.util.Util;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to submit bug reports.
 *
 */
public class ActivityBugReport extends BaseActivity implements
        RemoveScreenshotDialog.RemoveScreenshotDialogNotification {

    // JSON fields
    public static final String ANDROLYZER_VERSION_KEY = "androlyzer_version";
    public static final String ANDROLYZER_VERSION_CODE_KEY = "androlyzer_version_code";
    public static final String APP_PACKAGE_KEY = "packagename";
    public static final String APP_VERSION_KEY = "version";
    public static final String APP_VERSION_CODE_KEY = "versioncode";
    public static final String APP_CHECKSUM_KEY = "checksum";
    public static final String APP_TITLE_KEY = "title";
    public static final String CAPTCHA_ID_KEY = "captcha_id";
    public static final String CAPTCHA_SOLUTION_KEY = "captcha_solution";
    public static final String BUG_INFO_KEY = "bug_info";
    public static final String EMAIL_KEY = "email";
    public static final String APP_CAUSING_BUG_KEY = "app_causing_bug";
    public static final String DEVICE_PROFILE_KEY = "device_id";
    public static final String SIZE_KEY = "size";
    public static final String CHECKSUM_KEY = "checksum";
    public static final String SCREENSHOT_KEY = "screenshots";
    /**
     * Extra in the screenshots broadcast naming the screenshot to upload next; a missing value
     * reads as -1, which ends the upload chain.
     */
    public static final String NEXT_SCREENSHOT_INDEX = "next_screenshot_index";
    /**
     * Extra carrying the upload token; sendScreenshotOrHandleError stores it in the token field,
     * and later screenshot uploads reuse it.
     */
    public static final String TOKEN = "token";
    /**
     * Extra holding the HTTP status of a screenshots broadcast; a missing value reads as -1 and is
     * handled as a server failure.
     */
    public static final String SCREENSHOT_STATUS_KEY = "screenshots_get_status";
    /**
     * Extra whose presence marks a failed report; its value is compared against the three error
     * names below.
     */
    public static final String ERROR_REASON_KEY = "reason";
    public static final String ERROR_BAD_DEVICE_ID = "bad_device_id";
    public static final String ERROR_BAD_CAPTCHA = "bad_captcha";
    public static final String ERROR_BAD_INPUT = "bad_input";
    // placeholder entry meaning "no app selected"
    public static final String NONE_KEY = "NONE";

    // request code for picking a screenshot
    private static final int SELECT_PICTURE = 1;

    // logging
    private static final Logger LOGGER = Logger
            .getLogger(ActivityBugReport.class);
    private Context ctx;
    private ServerBinding serverBinding;
    private ImageButton screenshotBtn;
    private LinearLayout screenshotsLayout;
    private ImageButton refreshCaptchaButton;

    // captcha
    private ImageView captchaImage;
    /**
     * Id of the captcha currently shown, set by handleCaptcha; while it is still null, the report
     * is built without captcha id and solution.
     */
    private String captchaId;
    private ProgressBar progressBar;
    /**
     * Created by the first screenshot upload and reused for the following ones; it is dismissed
     * when the chain finishes or a non-200 status arrives.
     */
    ProgressDialog progressDialog;
    /**
     * The thumbnail whose click opened the remove dialog; the dialog callback hides this view.
     */
    View triggeredView;

    // some EditTexts
    private EditText emailEditText;
    private EditText captchaField;
    private EditText additionalInfoEditText;

    // apps
    private Spinner appSelectionSpinner;

    // buttons
    private Button cancelBtn;
    private Button sendBtn;

    //logic
    private JSONObject jsonBugReport;
    /**
     * Null until the first image is picked; list order is upload order, and indexes sent by the
     * server refer to positions in it.
     */
    private ArrayList<Screenshot> screenshots;
    /**
     * Set by the spinner listener; it is a field so the choice survives the adapter rebuilt in
     * onResume.
     */
    private AppItem selectedApp;

    // actions
    public static final String BROADCAST_SEND_SCREENSHOTS = "de.dorlaza.androlyzer.client.SEND_SCREENSHOTS_BROADCAST";
    /**
     * Upload token from the most recent reply that carried one; replies without a token leave it
     * unchanged.
     */
    private String token;

    /**
     * Guards against registering twice, since onStart runs on every return to the foreground, and
     * against unregistering a receiver that is not registered, which throws.
     */
    private boolean receiverRegistered = false;

    // retries:
    private int retries = 0;

    /**
     * Method to initialize the activity.
     *
     * @param savedInstanceState
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity's overload taking the layout id stands in for super.onCreate(Bundle), hence
        // the suppressed lint check.
        super.onCreate(savedInstanceState, R.layout.activity_bug_report);
        ctx = getApplicationContext();
        serverBinding = new ServerBinding(ctx);
        // The request is asynchronous; the image and id arrive later through the SET_CAPTCHA
        // broadcast handled by handleCaptcha.
        refreshCaptcha();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceivers() in onDestroy. Upload responses that arrive while the
        // activity is stopped are still delivered, so the screenshot chain driven by them
        // continues.
        registerReceivers();
    }

    /**
     * Checks if the bug info and captcha fields are filled and highlights
     * the empty ones.
     *
     * @return true if bug report is logically filled, false otherwise
     */
    private boolean isBugReportFilled() {
        // Both fields are checked even when the first one is empty, so every empty field is
        // highlighted at once and two toasts may be queued.
        boolean isFilled = true;

        // check bug info
        if (additionalInfoEditText.getText().length() == 0) {
            showToast("Please enter some additional info about the bug.");

            // Light red marks an empty field; the fully transparent colour in the else branch
            // clears a mark left by an earlier failed attempt.
            int color = Color.parseColor("#ffdfdf");
            additionalInfoEditText.setBackgroundColor(color);
            isFilled = false;
        } else {
            int color = Color.parseColor("#00000000");
            additionalInfoEditText.setBackgroundColor(color);
        }

        // check captcha
        if (captchaField.getText().length() == 0) {
            showToast("Please enter captcha.");

            int color = Color.parseColor("#ffdfdf");
            captchaField.setBackgroundColor(color);
            isFilled = false;
        } else {
            int color = Color.parseColor("#00000000");
            captchaField.setBackgroundColor(color);
        }

        return isFilled;
    }

    /**
     * Shows a to(a)st from the given text.
     *
     * @param toastText The text to be shown.
     */
    private void showToast(String toastText) {
        Toast.makeText(ctx, toastText, Toast.LENGTH_LONG).show();

    }

    /**
     * Sends the next screenshot to the server.
     *
     * @param index The index of the next screenshot.
     */
    private void sendNextScreenshot(int index) {
        // Proceeds only for a real position in a non-null list. For example, with 2 screenshots,
        // index 1 uploads "picture 2 of 2", while index 2 or -1 falls through to the finishing
        // branch.
        if (screenshots != null && index < screenshots.size() && index != -1) {
            LOGGER.debug("Sending screenshot (" + screenshots.get(index).getName() + ") "
                    + (index + 1) + " of " + screenshots.size());
            // Created on demand, so the dialog is reused across the whole chain instead of
            // stacking new ones.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle("Uploading Screenshots");
            progressDialog.setMessage("Sending picture " + (index + 1) + " of " + screenshots.size());
            progressDialog.show();
            try {
                // The upload only starts the request; the chain continues when a screenshots
                // broadcast later supplies the next index.
                serverBinding.sendScreenshot(token, index, screenshots.get(index));
            } catch (FileNotFoundException e) {
                LOGGER.error("Screenshot file not found.");
                // An unreadable file is skipped by recursing with index + 1 right away; if it was
                // the last one, that call reaches the finishing branch.
                sendNextScreenshot(index + 1);
            }
        } else {
            // Also reached when no screenshots were picked, because screenshots is then null, so a
            // successful report with no images closes the activity here.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showToast("Thank you for sending us your bug report!");
            moveBack();
        }
    }

    /**
     * Moves actual activity back to the stack and shows the previous one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void moveBack() {
        // Below Lollipop the activity navigates up to its parent; from Lollipop on it finishes
        // with the exit transition, an API 21 call that @TargetApi allows.
        if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            finishAfterTransition();
        }
    }

    /**
     * Registers the broadcast receivers.
     */
    private void registerReceivers() {
        if (ctx != null && !receiverRegistered) {
            LOGGER.debug("register receivers");
            IntentFilter inFi = new IntentFilter();
            inFi.addAction("de.dorlaza.androlyzer.client.SET_CAPTCHA_BROADCAST");
            inFi.addAction(BROADCAST_SEND_SCREENSHOTS);
            receiverRegistered = true;
            // Only senders holding the BROADCAST_PROGRESS permission can deliver to this receiver;
            // one receiver serves both actions.
            ctx.registerReceiver(mMessageReceiver, inFi, "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here rather than in onStop keeps upload replies flowing while another
        // activity, such as the image picker, is in front.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Unregisters the broadcast receivers.
     */
    private void unregisterReceivers() {
        // The flag is cleared before the call, so a second onDestroy path cannot reach
        // unregisterReceiver again.
        if (ctx != null && receiverRegistered) {
            LOGGER.debug("unregister receivers");
            receiverRegistered = false;
            ctx.unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Sets up the views and listeners and checks whether server communication is allowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Views, adapter and listeners are rebuilt on every resume. The new adapter keeps the app
        // chosen before, e.g. before a screenshot was picked, selected.
        findViews();
        enableUpAction();
        initializeAppSelectionSpinner();
        addActionListenerToButtons();

        // Without permission to talk to the server, the activity closes right after being shown;
        // the Wi-Fi check only warns and lets the user continue.
        if (!Util.isCommunicationAllowed(ctx)) {
            showToast("Enable server communication in settings to submit bug reports.");
            moveBack();
        } else if (!Util.isSyncAllowed(ctx)) {
            showToast("You are not connected via WiFi. If you submit screenshots with your bug report it " +
                    "might consume some of your bandwidth.");
        }

    }

    /**
     * Finds views in xml.
     */
    private void findViews() {
        // get dynamic UI parts
        refreshCaptchaButton = (ImageButton) findViewById(R.id.bug_report_refresh_captcha_button);
        captchaImage = (ImageView) findViewById(R.id.bug_report_captcha_img);
        progressBar = (ProgressBar) findViewById(R.id.bug_report_captcha_progress);
        appSelectionSpinner = (Spinner) findViewById(R.id.bug_report_app_selector_spinner);

        // get buttons
        cancelBtn = (Button) findViewById(R.id.bug_report_cancel_button);
        sendBtn = (Button) findViewById(R.id.bug_report_send_button);
        screenshotBtn = (ImageButton) findViewById(R.id.bug_report_screenshot_img_button);
        screenshotsLayout = (LinearLayout) findViewById(R.id.bug_report_screenshots_linear_layout);

        // get EditTexts
        captchaField = (EditText) findViewById(R.id.bug_report_captcha_text);
        additionalInfoEditText = (EditText) findViewById(R.id.bug_report_additional_info_text);
        // Keeps the text field from taking focus when the screen is rebuilt on resume.
        additionalInfoEditText.clearFocus();
        emailEditText = (EditText) findViewById(R.id.bug_report_email);
    }

    /**
     * Sets necessary actions if captcha is wrong.
     */
    private void wrongCaptcha() {
        showToast("Wrong captcha, please re-enter.");
        // The typed answer is cleared and the field marked, and a fresh captcha image and id are
        // requested so the next send uses the new pair.
        captchaField.setText("");
        int color = Color.parseColor("#ffdfdf");
        captchaField.setBackgroundColor(color);
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        // The answer comes back through the SET_CAPTCHA broadcast, which updates captchaId and the
        // image.
        CaptchaManager.getCaptcha(ctx);
    }

    /**
     * Enables the "UP" action.
     */
    private void enableUpAction() {
        // Activities without a support action bar skip the up arrow instead of failing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Initializes the app selection spinner.
     */
    private void initializeAppSelectionSpinner() {
        ArrayList<AppItem> list = new ArrayList<>();
        AppItem emptyItem = new AppItem();
        emptyItem.appName = NONE_KEY;
        // The app list is copied and sorted, and only then is the NONE placeholder put at position
        // 0, so it always stays first.
        list.addAll(AppListAdapter.getInstance(ctx).getAppList());
        Collections.sort(list);
        list.add(0, emptyItem);
        ArrayAdapter<AppItem> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appSelectionSpinner.setAdapter(dataAdapter);
        // The search starts at 1 to skip the placeholder and matches by package name; with no
        // earlier choice the spinner keeps its default position.
        if (selectedApp != null && selectedApp.appEntry != null) {
            for (int i = 1; i < list.size(); i++) {
                if (list.get(i).getPackageName().equals(selectedApp.getPackageName())) {
                    appSelectionSpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Adds necessary action listener to all buttons.
     */
    private void addActionListenerToButtons() {
        addCaptchaRefreshListener();
        addCancelListener();
        addAppSelectionSpinnerListener();
        addSendListener();
        addScreenshotListener();
    }

    /**
     * Adds action listener to refresh captcha button.
     */
    private void addCaptchaRefreshListener() {
        refreshCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }

    /**
     * Adds action listener to cancel button.
     */
    private void addCancelListener() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveBack();
            }
        });
    }

    /**
     * Adds action listener to app selection spinner.
     */
    private void addAppSelectionSpinnerListener() {
        appSelectionSpinner.setOnItemSelectedListener(appSpinnerListener);
    }

    /**
     * Adds action listener to send button.
     */
    private void addSendListener() {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while a required field is empty; isBugReportFilled has already
                // shown the reason.
                if (isBugReportFilled()) {
                    generateAndSendBugReport();
                }
            }
        });
    }

    /**
     * Adds action listener to add screenshot button.
     */
    private void addScreenshotListener() {
        screenshotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreenshotSelection();
            }
        });
    }

    /**
     * Generates and sends a bug report.
     */
    private void generateAndSendBugReport() {
        // The report is rebuilt from the current inputs on every press, so a resend after a wrong
        // captcha carries the new answer.
        generateReport();
        submit();
    }

    /**
     * Generates a JSON bug report from user input.
     */
    private void generateReport() {
        jsonBugReport = new JSONObject();
        // A JSONException stops the remaining add steps, and submit() still sends whatever keys
        // were put before it.
        try {
            addDeviceAndAndrolyzerProfileToReport();
            addCaptchaInfoToReport();
            addAppInfoToReport();
            addAdditionalInfoToReport();
            addEmailInfoReport();
            addScreenshotInfoToReport();
        } catch (JSONException e) {
            LOGGER.error("Error while creating bug report JSON.");
        }
    }

    /**
     * Adds basic device information to report.
     *
     * @throws JSONException
     */
    private void addDeviceAndAndrolyzerProfileToReport() throws JSONException {
        // Identifies the device and the client build; the server can answer with bad_device_id,
        // which triggers a profile resync.
        jsonBugReport.put(DEVICE_PROFILE_KEY, serverBinding.getPhoneID());
        jsonBugReport.put(ANDROLYZER_VERSION_KEY, Util.getAndrolyzerVersion(ctx));
        jsonBugReport.put(ANDROLYZER_VERSION_CODE_KEY, Util.getAndrolyzerVersionCode(ctx));
    }

    /**
     * Adds captcha information to report.
     *
     * @throws JSONException
     */
    private void addCaptchaInfoToReport() throws JSONException {
        // The id and solution are sent together, or neither is sent.
        if (captchaId != null) {
            jsonBugReport.put(CAPTCHA_ID_KEY, captchaId);
            jsonBugReport.put(CAPTCHA_SOLUTION_KEY, getCaptchaAnswer());
        } else {
            LOGGER.error("No captcha received from server!");
        }
    }

    /**
     * Gets captcha answer typed by user.
     *
     * @return the answer
     */
    private String getCaptchaAnswer() {
        return captchaField.getText().toString();
    }

    private void addAppInfoToReport() throws JSONException {
        // The NONE placeholder sends an explicit JSON null under app_causing_bug instead of
        // leaving the key out.
        if (selectedApp.appName.equals(NONE_KEY)) {
            jsonBugReport.put(APP_CAUSING_BUG_KEY, JSONObject.NULL);
        } else {
            JSONObject appCausingBug = new JSONObject();
            appCausingBug.put(APP_PACKAGE_KEY, selectedApp.getPackageName());
            appCausingBug.put(APP_VERSION_KEY, selectedApp.getVersion());
            appCausingBug.put(APP_VERSION_CODE_KEY, selectedApp
                    .getVersionCode());
            // The listed entry predates checksums computed since the list loaded, so the stored one is read.
            appCausingBug.put(APP_CHECKSUM_KEY, AppEntry.getAppEntry(ctx, selectedApp.getPackageName(),
                    selectedApp.getVersionCode()).getChecksum());
            // The app's display name travels alongside the package name, version, version code and
            // stored checksum in one nested object.
            appCausingBug.put(APP_TITLE_KEY, selectedApp.appName);
            jsonBugReport.put(APP_CAUSING_BUG_KEY, appCausingBug);
        }
    }

    /**
     * Adds text from additional info field to bug report.
     *
     * @throws JSONException
     */
    private void addAdditionalInfoToReport() throws JSONException {
        jsonBugReport.put(BUG_INFO_KEY, additionalInfoEditText.getText()
                .toString());
    }

    /**
     * Adds text from email editText to bug report.
     *
     * @throws JSONException
     */
    private void addEmailInfoReport() throws JSONException {
        jsonBugReport.put(EMAIL_KEY, emailEditText.getText().toString());
    }

    /**
     * Adds information about screenshots to bug report.
     *
     * @throws JSONException
     */
    private void addScreenshotInfoToReport() throws JSONException {
        // Screenshot names become JSON keys, so names must be unique or later entries would
        // overwrite earlier ones; renameScreenshotIfExist keeps them unique.
        JSONObject screenshotsJson = new JSONObject();
        if (screenshots != null) {
            for (Screenshot screenshot : screenshots) {
                JSONObject screenshotInfo = new JSONObject();
                screenshotInfo.put(CHECKSUM_KEY, screenshot.getChecksum());
                screenshotInfo.put(SIZE_KEY, screenshot.getSize());
                screenshotsJson.put(screenshot.getName(), screenshotInfo);
            }
        }

        // The key is always present, with an empty object when no screenshots were picked.
        jsonBugReport.put(SCREENSHOT_KEY, screenshotsJson);
    }

    /**
     * Submits a bug report to the server.
     */
    private void submit() {
        // The server's reply returns as a screenshots broadcast, handled by handleScreenshots in
        // the receiver below.
        serverBinding.sendBugReport(jsonBugReport);
    }

    /**
     * Opens the selection of the screenshots.
     */
    private void openScreenshotSelection() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picker's result comes back in onActivityResult under the SELECT_PICTURE request
        // code.
        startActivityForResult(i, SELECT_PICTURE);
    }

    /**
     * Uses data of activity to add data of result.
     *
     * @param requestCode An integer specifying the requesting activity.
     * @param resultCode  Return code of successfully call.
     * @param data        contains the uri of the selected image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored; the list is created on the first successful result.
        if (resultCode == RESULT_OK) {
            if (screenshots == null) {
                screenshots = new ArrayList<>();
            }

            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                // The new screenshot is renamed before it is added, because once it is in the list
                // it would match its own name and the renaming would never end.
                Screenshot s = new Screenshot(ctx, selectedImageUri);
                renameScreenshotIfExist(s);
                screenshots.add(s);
                ImageView iv = new ImageView(ctx);
                iv.setImageBitmap(s.getThumbnail());
                // Eight pixels of right padding separate the thumbnails; each thumbnail gets
                // weight 1 in the horizontal layout.
                iv.setPadding(0, 0, 8, 0);
                // Clicking a thumbnail opens a dialog offering to remove that screenshot,
                // identified by its checksum.
                iv.setOnClickListener(new ScreenshotOnClickListener(s, getFragmentManager()));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                screenshotsLayout.addView(iv, params);
            }
        }
    }

    /**
     * Appends "-1" to the screenshot's name while another screenshot has the same name.
     */
    private void renameScreenshotIfExist(Screenshot s) {
        // Names must contain a '.': everything from the last dot on is replaced by "-1.jpg". For
        // example, "img.png" clashing becomes "img-1.jpg", and if that clashes too it becomes
        // "img-1-1.jpg". The recursion repeats until the name is unique.
        for (Screenshot screen : screenshots) {
            if (screen.getName().equals(s.getName())) {
                String temp = s.getName().substring(0,
                        s.getName().lastIndexOf('.'));
                s.setName(temp + "-1.jpg");
                renameScreenshotIfExist(s);
                // The recursive call has already checked the new name against the whole list, so
                // scanning stops here.
                break;
            }
        }
    }

    /**
     * Reacts on item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, by leaving through moveBack; other items go to the
        // superclass.
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                moveBack();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    private AdapterView.OnItemSelectedListener appSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 yields the NONE placeholder, which addAppInfoToReport turns into a JSON
            // null.
            selectedApp = (AppItem) parent.getItemAtPosition(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onPositiveRemoveScreenshotButtonClicked(String screenshotChecksum) {
        // remove screenshot from screenshots list and hide ImageView
        for (int i = 0; i < screenshots.size(); i++) {
            // Only the first screenshot with a matching checksum is removed.
            if (screenshots.get(i).getChecksum().equals(screenshotChecksum)) {
                screenshots.remove(i);
                break;
            }
        }
        // The thumbnail is hidden rather than removed from the layout.
        triggeredView.setVisibility(View.GONE);
    }

    private class ScreenshotOnClickListener implements View.OnClickListener {
        Screenshot screenshot;
        android.app.FragmentManager fragmentManager;

        public ScreenshotOnClickListener(Screenshot screenshot, FragmentManager fragmentManager) {
            this.screenshot = screenshot;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onClick(View v) {
            // Recorded before the dialog opens, so the positive-button callback knows which
            // thumbnail to hide.
            triggeredView = v;
            DialogViewer viewer = new DialogViewer(fragmentManager);
            viewer.showRemoveScreenshotDialog(screenshot.getChecksum());
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // The intent being handled, stored so the helper methods can read its extras without
        // taking parameters.
        private Intent currentIntent;

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LOGGER.debug("onReceive()");

            if (intent != null && intent.getAction() != null) {
                currentIntent = intent;

                // Dispatches on the action; intents with any other action are ignored.
                if (intent.getAction().equals("de.dorlaza.androlyzer.client.SET_CAPTCHA_BROADCAST")) {
                    handleCaptcha();
                } else if (intent.getAction().equals(BROADCAST_SEND_SCREENSHOTS)) {
                    handleScreenshots();
                }
            }
        }

        private void handleCaptcha() {
            // A missing status reads as -1 and takes the failure branch.
            int httpStatusCode = currentIntent.getIntExtra(
                    "captcha_status", -1);
            LOGGER.debug("Received BROADCAST_SET_CAPTCHA broadcast. With HTTP status code = " + httpStatusCode);
            if (httpStatusCode == 200 && currentIntent.hasExtra("captcha_img")) {
                captchaId = currentIntent.getStringExtra("captcha_id");

                // The bitmap is written into a Parcel and read back from position 0, giving a new
                // Bitmap object for the ImageView; the Parcel is recycled afterwards.
                Parcel pc = Parcel.obtain();
                currentIntent.getParcelableExtra("captcha_img").writeToParcel(pc, 1);
                pc.setDataPosition(0);

                captchaImage.setImageBitmap(Bitmap.CREATOR.createFromParcel(pc));
                pc.recycle();
                progressBar.setVisibility(View.GONE);
                captchaImage.setVisibility(View.VISIBLE);
                // A success resets the failure count, so the limit below applies only to
                // consecutive failures.
                retries = 0;
            } else {
                LOGGER.debug("resync'ing device profile.");
                retries++;
                // Failures 1 to 4 each trigger a resync and a new captcha request; the fifth stops
                // retrying and resets the count, leaving the progress bar showing.
                if(retries < 5) {
                    CaptchaManager.reSyncDeviceProfileAndSetCaptcha(ctx);
                } else {
                    LOGGER.debug("Server does not respond to getCaptcha. aborting request.");
                    retries = 0;
                }
            }
        }

        private void handleScreenshots() {
            // screenshot has been send
            LOGGER.debug("Received BROADCAST_SEND_SCREENSHOTS broadcast.");
            int httpStatusCode = currentIntent.getIntExtra(
                    SCREENSHOT_STATUS_KEY, -1);
            if (httpStatusCode == 200) {
                sendScreenshotOrHandleError();
            } else if (httpStatusCode == 403 || httpStatusCode == 400) {
                LOGGER.debug("resync'ing device profile.");
                CaptchaManager.reSyncDeviceProfileAndSetCaptcha(ctx);
                wrongCaptcha();
                showToast("Please try again.");
            } else {
                // Any other status, including a missing one, stops the upload and dismisses the
                // progress dialog without closing the activity.
                LOGGER.error("Bug report could not be uploaded. HTTP error code: " + httpStatusCode);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showToast("Server does not respond. Please try again later.");
            }
        }

        private void sendScreenshotOrHandleError() {
            // A 200 reply that names a reason is a rejected report, so no screenshot is uploaded.
            if (currentIntent.hasExtra(ERROR_REASON_KEY)) {
                String errorName = currentIntent
                        .getStringExtra(ERROR_REASON_KEY);
                if (errorName != null) {
                    // Reasons other than the three known names are ignored silently.
                    switch (errorName) {
                        case ERROR_BAD_DEVICE_ID:
                            LOGGER.debug("resync'ing device profile.");
                            CaptchaManager.reSyncDeviceProfileAndSetCaptcha(ctx);
                            break;
                        case ERROR_BAD_INPUT:
                            LOGGER.error("Bug report has wrong format");
                            wrongCaptcha();
                            break;
                        case ERROR_BAD_CAPTCHA:
                            LOGGER.debug("Captcha wrong, refreshing.");
                            wrongCaptcha();
                            break;
                    }
                }
            } else if (currentIntent.hasExtra(TOKEN)) {
                // A token marks the reply to the report itself; it is stored for the screenshot
                // uploads that follow.
                token = currentIntent.getStringExtra(TOKEN);
                int nextScreenshotIndex = currentIntent.getIntExtra(
                        NEXT_SCREENSHOT_INDEX, -1);
                sendNextScreenshot(nextScreenshotIndex);
            } else {
                // Replies to screenshot uploads carry no token, so the stored one from the first
                // reply is reused.
                int nextScreenshotIndex = currentIntent.getIntExtra(
                        NEXT_SCREENSHOT_INDEX, -1);
                sendNextScreenshot(nextScreenshotIndex);
            }
        }

    };

}
