/*
 * Shows a progress popup that cannot be cancelled and has a title, a description and a progress
 * bar. The setters store their values in fields. They update the views only once onCreateDialog
 * has created them, and onCreateDialog then applies the stored values, so progress may be set
 * before or after the dialog is built. The orientation the activity requested is read before the
 * lock in onCreateDialog and restored in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Displays a popup with a progress for the running download process.
 * 
 * 
 */
public class DownloadProgressDialog extends DialogFragment
{
	private Activity activity;
	private String title;
	private String description;
	private int progress;
	private int maxProgress;
	private TextView descriptionText;
	private ProgressBar progressBar;
	private View dialogView;
	private int previousOrientation;

	/**
	 * Stored even before the dialog exists so onCreateDialog can apply it; the bar itself is only
	 * touched once it has been inflated.
	 */
	public void setProgress(int value)
	{
		progress = value;
		if (progressBar != null) progressBar.setProgress(value);
	}

	/**
	 * Only read in onCreateDialog, so a title set after the dialog is built does not change the
	 * one shown.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setDescriptionAndMax(String description, int maxProgress)
	{
		this.description = description;
		this.maxProgress = maxProgress;

		if (descriptionText != null) descriptionText.setText(description);
		if (progressBar != null)
		{
			// A maximum of 0 means the total is unknown, so the bar animates with no position;
			// with maxProgress 500 and progress 250 it shows half full.
			if (maxProgress == 0)
				progressBar.setIndeterminate(true);
			else
			{
				progressBar.setIndeterminate(false);
				progressBar.setMax(maxProgress);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		// Read before lockOrientation runs so that onDismiss can restore the value held before the
		// lock.
		previousOrientation = activity.getRequestedOrientation();
		Shared.lockOrientation(activity); // lock the orientation of the screen
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		LayoutInflater inflater = LayoutInflater.from(activity);

		dialogView = inflater.inflate(R.layout.dialog_download, null);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar); // remember
																				// the
																				// progress
																				// bar
																				// view

		if (maxProgress == 0)
			progressBar.setIndeterminate(true);
		else
		{
			progressBar.setIndeterminate(false);
			progressBar.setMax(maxProgress);
		}
		// Applies any progress set before the dialog existed, so earlier setProgress calls are not
		// lost.
		progressBar.setProgress(progress);

		descriptionText = (TextView) dialogView
				.findViewById(R.id.txtDescription);
		descriptionText.setText(description);

		View v = DialogTitles.createDefaultTitleView(inflater, title);

		builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.setCustomTitle(v);
		builder.setTitle(null);

		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// release the orientation lock taken when the dialog was created
		if (activity != null) activity.setRequestedOrientation(previousOrientation);
	}
}
