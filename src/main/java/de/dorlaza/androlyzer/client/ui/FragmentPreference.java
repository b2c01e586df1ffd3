/*
 * Shows the settings screen loaded from the preferences XML resource and keeps some summaries in
 * step with stored values. The automatic uninstall entry gets a summary chosen from its stored
 * level and, when tapped, opens the home activity with a request to set up automatic uninstall.
 * While resumed, the fragment listens for shared-preference changes, logs changes to the listed
 * options and redraws the summaries of both battery threshold lists.
 */
package de.dorlaza.androlyzer.client.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.dorlaza.androlyzer.client.R;

import org.apache.log4j.Logger;

public class FragmentPreference extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOGGER = Logger.getLogger(FragmentPreference.class);

    /**
     * Request code passed with startActivityForResult when the uninstall setup is opened.
     */
    public static final int AUTO_UNINSTALL_REQUEST = 42;

    /**
     * findPreference and the change listener look entries up by these strings, so they must match
     * the keys used in the preferences XML.
     */
    public static final String SCAN_ON_POWER_OPTION = "auto_scan_on_power_supply_option";
    public static final String COMMUNICATION_OPTION = "communication_option";
    public static final String WIFI_SYNC_OPTION = "wifi_sync_option";
    public static final String AUTO_SCAN_OPTION = "auto_scan_option";
    public static final String AUTO_STOP_SCAN_OPTION = "auto_stop_scan_option";
    public static final String PRE_SCAN_OPTION = "pre_scan_option";
    public static final String SCAN_START_THRESHOLD_OPTION = "start_scan_threshold_option";
    public static final String SCAN_STOP_THRESHOLD_OPTION = "scan_stop_threshold_option";
    public static final String AUTOMATIC_UNINSTALL_INTENT = "automatic_uninstall_intent";
    public static final String AUTO_UNINSTALL_OPTION = "automatic_uninstall_level_option";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, since the findPreference calls below look up entries this resource
        // defines.
        addPreferencesFromResource(R.xml.preferences);

        final Preference pref = getPreferenceManager().findPreference(AUTO_UNINSTALL_OPTION);
        pref.setOnPreferenceClickListener(listener);
        // The level is stored as a string and must parse as an integer; a missing key gives "4",
        // which falls to the default summary, while e.g. "2" shows the orange text.
        final int uninstallColor = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(AUTO_UNINSTALL_OPTION, "4"));

        switch(uninstallColor) {
            case  0: pref.setSummary(R.string.green_alarm_text); break;
            case  1: pref.setSummary(R.string.yellow_alarm_text); break;
            case  2: pref.setSummary(R.string.orange_alarm_text); break;
            case  3: pref.setSummary(R.string.red_alarm_text); break;
            default: pref.setSummary(R.string.automatic_uninstall_negativ_button);break;
        }

        ListPreference batteryThreshold = (ListPreference) getPreferenceManager().findPreference(SCAN_START_THRESHOLD_OPTION);
        // Clearing the summary first makes the next setSummary a real change, so the preference is
        // notified and redraws its summary.
        batteryThreshold.setSummary("");
        batteryThreshold.setSummary(getString(R.string.pref_batteryThreshold_summary));

        ListPreference stopScanThreshold = (ListPreference) getPreferenceManager().findPreference(SCAN_STOP_THRESHOLD_OPTION);
        stopScanThreshold.setSummary("");
        stopScanThreshold.setSummary(getString(R.string.pref_scanStopThreshold_summary));
    }

    /**
     * Opens the home activity to set up automatic uninstall instead of letting the preference show
     * its own choice dialog.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference pref) {
            Intent intent = new Intent(getActivity(), ActivityHome.class);
            String k = getString(R.string.first_start_key);
            // Writes false under the first-start key through this preference's editor; apply saves
            // in the background.
            pref.getEditor().putBoolean(k, false).apply();
            intent.putExtra(AUTOMATIC_UNINSTALL_INTENT, true);
            // These flags bring an existing ActivityHome to the top and close activities above it
            // instead of starting another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, AUTO_UNINSTALL_REQUEST);
            // Returning true marks the click as handled.
            return true;
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The boolean options are only logged; the default true matters only for the logged text
        // when the key is absent.
        if (key.equals(COMMUNICATION_OPTION)) {
            LOGGER.debug("\"Communication with server\" is activated: " + sharedPreferences.getBoolean(key, true));
        } else if (key.equals(WIFI_SYNC_OPTION)) {
            LOGGER.debug("\"WiFi sync only\" activated: " + sharedPreferences.getBoolean(key, true));
        } else if (key.equals(SCAN_ON_POWER_OPTION)) {
            LOGGER.debug("Battery Threshold option activated: " + sharedPreferences.getBoolean(key, true));
        } else if (key.equals(AUTO_STOP_SCAN_OPTION)) {
            LOGGER.debug("Auto stop scan option activated: " + sharedPreferences.getBoolean(key, true));
        } else if (key.equals(SCAN_START_THRESHOLD_OPTION)) {
            // The summary of the changed threshold list is redrawn the same way as in onCreate,
            // clearing it first.
            ListPreference batteryThreshold = (ListPreference) getPreferenceManager().findPreference(SCAN_START_THRESHOLD_OPTION);
            batteryThreshold.setSummary("");
            batteryThreshold.setSummary(getString(R.string.pref_batteryThreshold_summary));
            LOGGER.debug("Start Scan Threshold set to: " + sharedPreferences.getString(key, "-1"));
        } else if (key.equals(SCAN_STOP_THRESHOLD_OPTION)) {
            ListPreference batteryThreshold = (ListPreference) getPreferenceManager().findPreference(SCAN_STOP_THRESHOLD_OPTION);
            batteryThreshold.setSummary("");
            batteryThreshold.setSummary(getString(R.string.pref_scanStopThreshold_summary));
            LOGGER.debug("Stop Scan threshold set to: " + sharedPreferences.getString(key, "-1"));
        }
    }
}
