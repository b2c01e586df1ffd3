package de.dorlaza.androlyzer.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.dorlaza.androlyzer.client.R;

import org.apache.log4j.Logger;

/**
 * Confirmation dialog whose yes button hands screenshotChecksum back to the host activity. No is a
 * plain dismiss.
 */
public class RemoveScreenshotDialog extends DialogFragment {

	private static final Logger LOGGER = Logger.getLogger(RemoveScreenshotDialog.class);

	private static final String ARG_SCREENSHOT_CHECKSUM = "screenshotChecksum";

	// Use this instance of the interface to deliver action events
	private RemoveScreenshotDialogNotification activityDialogInterface;

	private String screenshotChecksum;

	/**
	 * Generates a new dialog which asks the user for confirmation before removing a screenshot. Confirming this dialog
	 * will notify the current activity via the RemoveScreenshotDialogNotification interface.
	 * 
	 */
	public static RemoveScreenshotDialog getNewDialog(String screenshotChecksum) {
		RemoveScreenshotDialog dialog = new RemoveScreenshotDialog();
		dialog.setScreenshotChecksum(screenshotChecksum);
		Bundle args = new Bundle();
		args.putString(ARG_SCREENSHOT_CHECKSUM, screenshotChecksum);
		dialog.setArguments(args);
		return dialog;
	}

	public void setScreenshotChecksum(String screenshotChecksum) {
		this.screenshotChecksum = screenshotChecksum;
	}

	@Override
	public void onAttach(Activity activity) {

		// Verify that the current activity implements the RemoveScreenshotDialogNotification interface
		try {
			// If the activity does not implement the interface, the error is only logged and the
			// field stays null. The yes button then just closes the dialog.
			this.activityDialogInterface = (RemoveScreenshotDialogNotification) getActivity();
		} catch (ClassCastException e) {
			LOGGER.error("The activity " + getActivity().getClass().getSimpleName()
					+ " does not implement the DialogNotification interface");
		}

		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (screenshotChecksum == null && getArguments() != null) {
			screenshotChecksum = getArguments().getString(ARG_SCREENSHOT_CHECKSUM);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Remove Screenshot?");
		// The listener captures the interface as it is now. It was set in onAttach, which runs
		// before onCreateDialog.
		builder.setPositiveButton(R.string.yes_button, new OnRemoveScreenshotClickedListener(activityDialogInterface));
		builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	// define the listener which is called once the dialog's positive button is clicked
	private final class OnRemoveScreenshotClickedListener implements DialogInterface.OnClickListener {

		RemoveScreenshotDialogNotification dialogInterface;

		public OnRemoveScreenshotClickedListener(RemoveScreenshotDialogNotification dialogInterface) {
			this.dialogInterface = dialogInterface;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (this.dialogInterface != null) {
				// The checksum is whatever getNewDialog or setScreenshotChecksum set. It is null
				// if neither ran.
				this.dialogInterface.onPositiveRemoveScreenshotButtonClicked(screenshotChecksum);
			}
			getDialog().dismiss();
		}
	}

	// The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks.
	interface RemoveScreenshotDialogNotification {

		public void onPositiveRemoveScreenshotButtonClicked(String screenshotChecksum);

	}

}
