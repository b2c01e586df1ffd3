/*
 * Shows the app's dialog fragments through one fragment manager under the shared tag "dialog".
 * Each show method builds its dialog with that dialog's factory and hands it to showDialog. In a
 * single transaction, showDialog removes any fragment already carrying the tag and adds the new
 * one, so the new dialog replaces the old.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import de.dorlaza.androlyzer.client.database.AppEntry;

public class DialogViewer {

    private static final String DIALOG_INDICATOR = "dialog";
    FragmentManager fragmentManager;

    public DialogViewer(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void showAutomaticUninstallDialog() {
        AutomaticUninstallDialog dialog = AutomaticUninstallDialog.getNewDialog();
        // A non-cancelable dialog does not close on outside touches or the back key by default;
        // AutomaticUninstallDialog handles the back key itself.
        dialog.setCancelable(false);
        showDialog(dialog);
    }

    public void showRemoveScreenshotDialog(String screenshotChecksum) {
        RemoveScreenshotDialog dialog = RemoveScreenshotDialog.getNewDialog(screenshotChecksum);
        showDialog(dialog);
    }

    public void showUploadApkDialog(AppEntry appEntry) {
        UploadDialog dialog = UploadDialog.getNewDialog(appEntry);
        showDialog(dialog);
    }

    private void showDialog(DialogFragment dialogToShow) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The removal and the add share one transaction, so the old and new dialog are never shown
        // together under the same tag.
        removePreviousDialog(fragmentTransaction);

        fragmentTransaction.add(dialogToShow, DIALOG_INDICATOR);
        // This allows the dialog to be shown even after the activity saved its state, at the cost
        // that the change may be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void removePreviousDialog(FragmentTransaction fragmentTransaction) {
        Fragment prev = fragmentManager.findFragmentByTag(DIALOG_INDICATOR);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
    }
}
