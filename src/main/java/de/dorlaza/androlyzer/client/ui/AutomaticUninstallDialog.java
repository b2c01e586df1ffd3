/*
 * Asks the user to pick an automatic-uninstall alarm level or turn the feature off, and stores the
 * choice in the default shared preferences under "automatic_uninstall_level_option". onAttach
 * captures the hosting activity as the callback interface. onCreateDialog then inflates the
 * layout, adds the negative button and a back-key handler, and wires the three level rows. A row
 * click saves the row's tag as the level and calls Util.checkPolicy, while the negative button
 * saves the fixed value 4. Both paths dismiss the dialog and call onNegativeButtonClicked when the
 * host implements the interface.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.Util;

import org.apache.log4j.Logger;

public class AutomaticUninstallDialog extends DialogFragment {

    private static final org.apache.log4j.Logger log = Logger.getLogger(AutomaticUninstallDialog.class);
    /**
     * Stays null when the host activity does not implement the interface; both listeners check for
     * null before calling it.
     */
    private AutomaticUninstallDialogNotification activityDialogInterface;

    public static AutomaticUninstallDialog getNewDialog() {
        return new AutomaticUninstallDialog();

    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The cast is caught, so a host without the interface only logs an error instead of
            // failing when the dialog attaches.
            this.activityDialogInterface = (AutomaticUninstallDialogNotification) getActivity();
        } catch (ClassCastException exception) {
            log.error("The activity " + getActivity().getClass().getSimpleName() + " does not implement the DialogNotification interface");
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = inflateView();
        builder.setView(view);
        builder.setTitle(R.string.automatic_uninstall_dialog_title);
        // setButton reads activityDialogInterface, which onAttach sets before the dialog is
        // created.
        setButton(builder);
        // The listeners go on the same inflated view that was passed to setView, so the rows shown
        // in the dialog react to clicks.
        setListener(view);

        return builder.create();
    }

    private void setListener(View view) {
        RelativeLayout layoutYellow = (RelativeLayout) view.findViewById(R.id.app_list_relative_layout_yellow_alarm);
        RelativeLayout layoutOrange = (RelativeLayout) view.findViewById(R.id.app_list_relative_layout_orange_alarm);
        RelativeLayout layoutRed = (RelativeLayout) view.findViewById(R.id.app_list_relative_layout_red_alarm);

        // Each row gets its own listener instance; the level that gets written comes from the
        // clicked view's tag, not from the listener.
        layoutYellow.setOnClickListener(new OnListItemClickedListener(activityDialogInterface));
        layoutOrange.setOnClickListener(new OnListItemClickedListener(activityDialogInterface));
        layoutRed.setOnClickListener(new OnListItemClickedListener(activityDialogInterface));
    }

    private void setButton(AlertDialog.Builder builder) {
        builder.setNegativeButton(R.string.automatic_uninstall_negativ_button, new NegativeButtonListener(activityDialogInterface));

        //dismiss the dialog on back button press
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean retVal = false;
                // Any other key returns false and keeps its normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    retVal = true;
                }
                return retVal;
            }
        });
    }

    private View inflateView() {
        // A null root is passed because the AlertDialog places the view itself, so no parent is
        // known at inflation time.
        return getActivity().getLayoutInflater().inflate(R.layout.automatic_uninstall_dialog, null);
    }

    private final class OnListItemClickedListener implements View.OnClickListener {
        AutomaticUninstallDialogNotification dialogInterface;

        private OnListItemClickedListener(AutomaticUninstallDialogNotification dialogInterface) {
            this.dialogInterface = dialogInterface;
        }

        @Override
        public void onClick(View view) {
            // The row's tag must be a String holding an integer; a missing or non-numeric tag
            // throws here, before anything is saved.
            int radioId = Integer.parseInt((String) view.getTag());
            writeAlarmLevelToPreferences(radioId);
            // apply() changes the in-memory preferences at once and writes to disk in the
            // background, so the new level is already stored when checkPolicy runs.
            Util.checkPolicy(getActivity().getApplicationContext());
            if (dialogInterface != null) {
                dialogInterface.onNegativeButtonClicked();
            }
            getDialog().dismiss();
        }

        private void writeAlarmLevelToPreferences(int radioId) {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefsEditor = sharedPreference.edit();
            // The level is saved as a string, e.g. radioId 2 becomes "2", in the same form the
            // negative button uses for the same key.
            prefsEditor.putString("automatic_uninstall_level_option", "" + radioId);
            prefsEditor.apply();
        }
    }

    private final class NegativeButtonListener implements DialogInterface.OnClickListener {


        AutomaticUninstallDialogNotification dialogInterface;
        /**
         * Written as "4" under the same key as the row levels when the user declines.
         */
        private static final int NO_AUTOMATIC_UNINSTALLATION_THRESHOLD = 4;

        private NegativeButtonListener(AutomaticUninstallDialogNotification dialogInterface) {
            this.dialogInterface = dialogInterface;
        }

        public void onClick(DialogInterface dialog, int which) {
            removeUninstallPreference();
            // This dismisses the enclosing fragment, while the row listener dismisses the dialog
            // returned by getDialog().
            dismiss();
            if (dialogInterface != null) {
                dialogInterface.onNegativeButtonClicked();
            }
        }

        private void removeUninstallPreference() {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putString("automatic_uninstall_level_option", "" + NO_AUTOMATIC_UNINSTALLATION_THRESHOLD);
            editor.apply();
        }
    }

    /**
     * Interface with the callback methods from this dialog
     */
    interface AutomaticUninstallDialogNotification {

        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
