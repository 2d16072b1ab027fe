/*
 * Runs a data export behind a progress dialog that cannot be cancelled, then reports the outcome.
 * The caller sets the export options with configure before the fragment builds its dialog, because
 * onCreateDialog reads those fields and starts an ExportTask with them. The task loads waypoints
 * and tracks from the secondary database on a worker thread and reports each phase through
 * onProgress. It then hands the resulting file name to onExportFinished on the UI thread. The
 * screen orientation is locked in onCreateDialog and unlocked in onExportFinished.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class ExportDialog extends DialogFragment
{
	/**
	 * Export options set by configure and read once in onCreateDialog when the task is created, so
	 * changing them afterwards does not reach a running export.
	 */
	private ExchangeFile fileType;
	private String exportName;
	private boolean includeTracks, includePoints, share;
	private Activity activity;

	private TextView statusText;
	private ProgressBar progressBar;

	/**
	 * Returns quietly while the views are still null; they are assigned only in onCreateDialog.
	 */
	private void setStatusText(int resId)
	{
		if (statusText == null)
			return;

		statusText.setText(resId);
	}

	/**
	 * Receives the path returned by ExchangeFormat.export. A null or empty path counts as failure:
	 * sharing is skipped and the result dialog shows the error text. The result alert is shown
	 * before this progress dialog is dismissed.
	 */
	private void onExportFinished(String fileName)
	{
		Shared.unlockOrientation(activity);

		if (share && fileName != null && fileName.length() != 0)
		{
			// Offers the written file to other apps through a chooser, passing it as a stream URI
			// built by FileUtils.getUriForFile.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(activity, new File(fileName)));
			intent.setType("application/vnd.google-earth.kml+xml");
			startActivity(Intent.createChooser(intent, getString(R.string.label_share_choose)));
		}

		showResultDialog(fileName);
		super.dismiss();
	}

	/**
	 * values holds three slots published by the task: a status string resource (0 keeps the
	 * current text), a progress maximum (-1 keeps it) and a progress value (-1 keeps it). For
	 * example, (0, 5, -1) only sets the maximum to 5.
	 */
	private void onProgress(Integer[] values)
	{
		if (values[0] != 0)
			setStatusText(values[0]);
		if (values[1] > -1)
			setProgressMax(values[1]);
		if (values[2] > -1)
			setProgressValue(values[2]);
	}

	private void setProgressValue(int value)
	{
		if (progressBar == null)
			return;

		progressBar.setProgress(value);
	}

	private void showResultDialog(String fileName)
	{
		String msg =
			(fileName == null || fileName.length() == 0) ?
			activity.getString(R.string.action_data_export_results_error) :
			activity.getString(R.string.action_data_export_results_ok, fileName);

		View titleView =
			DialogTitles.createTitleView(activity.getLayoutInflater(),
			R.drawable.ic_launcher, getString(R.string.app_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(titleView);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setCancelable(false);
		// Returns true when the back key is released, consuming it so that only OK closes the
		// result dialog.
		builder.setOnKeyListener(new Dialog.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
			{
				return (keyCode == KeyEvent.KEYCODE_BACK && (keyEvent.getAction() == KeyEvent.ACTION_UP));
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * A maximum of 0 switches the bar to indeterminate mode; the task publishes 0 for the write
	 * phase, whose length it does not report.
	 */
	private void setProgressMax(int max)
	{
		if (progressBar == null)
			return;

		if (max == 0)
		{
			progressBar.setIndeterminate(true);
		}
		else
		{
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
	}

	/**
	 * Holds its own copy of the options and a reference back to the dialog, captured at
	 * construction, so it does not read the outer fields while running.
	 */
	private class ExportTask extends AsyncTask<Void, Integer, String>
	{
		private ExchangeFile fileType;
		private ExportDialog dialog;
		private String fileName;
		private boolean includeTracks, includePoints;

		public ExportTask(ExportDialog dialog, ExchangeFile fileType, String fileName, boolean includeTracks, boolean includePoints)
		{
			this.fileType = fileType;
			this.dialog = dialog;
			this.fileName = fileName;
			this.includeTracks = includeTracks;
			this.includePoints = includePoints;
		}

		/**
		 * Runs on the AsyncTask worker thread, publishing the status text before each phase. With
		 * tracks included, it publishes the track count as the maximum and then the number loaded
		 * after each track's points are read. With 5 tracks, for example, the bar's maximum
		 * becomes 5 and it advances 1 through 5. Any part that is left out is replaced by an empty
		 * list, so the export always receives both lists.
		 */
		protected String exportInBackground(Void... params)
		{
			super.publishProgress(R.string.action_data_export_init, -1, -1);

			final RetryingDatabase database = DatabaseManager.getAppSecondary();
			WayPointList points;
			TrackList tracks;

			if (includePoints)
			{
				super.publishProgress(R.string.action_data_export_points, -1, -1);
				points = WayPointList.loadChecked(database);
			}
			else
			{
				points = WayPointList.createEmpty();
			}

			if (includeTracks)
			{
				super.publishProgress(R.string.action_data_export_tracks, -1, -1);
				tracks = TrackList.loadClosedTracks(database);
				super.publishProgress(0, tracks.size(), -1);

				int counter = 0;
				for (Track track : tracks)
				{
					track.loadPoints(database);
					counter++;
					super.publishProgress(0, -1, counter);
				}
			}
			else
			{
				tracks = TrackList.createEmpty();
			}

			// Switches the bar to indeterminate while the file is written; the returned path
			// becomes the task result.
			super.publishProgress(R.string.action_data_export_write, 0, -1);
			return ExchangeFormat.export(fileType, ExchangeFormat.getFile(fileType), tracks, points, fileName);
		}

		protected void handleResult(String result)
		{
			dialog.onExportFinished(result);
		}

		protected void handleProgress(Integer... values)
		{
			dialog.onProgress(values);
		}

		/**
		 * These AsyncTask callbacks only forward to the helpers above; onPostExecute and
		 * onProgressUpdate run on the UI thread, which lets the helpers touch the views.
		 */
		@Override protected String doInBackground(Void... params) { return exportInBackground(params); }
		@Override protected void onPostExecute(String result) { handleResult(result); }
		@Override protected void onProgressUpdate(Integer... values) { handleProgress(values); }
	}

	/**
	 * Must be called before the dialog is created, since onCreateDialog starts the export from
	 * these values.
	 */
	public void configure(ExchangeFile fileType, String exportName, boolean includeTracks, boolean includePoints, boolean share)
	{
		this.fileType = fileType;
		this.exportName = exportName;
		this.includeTracks = includeTracks;
		this.includePoints = includePoints;
		this.share = share;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		// Paired with Shared.unlockOrientation in onExportFinished.
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_export, null);
		statusText = (TextView)view.findViewById(R.id.txtStatus);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater,
			R.drawable.ic_launcher, getString(R.string.action_data_exporting)));

		AlertDialog dialog = builder.create();
		// Not cancelable, so the dialog closes only through onExportFinished once the task has
		// delivered its result.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The export starts as soon as the dialog is built, before it is returned for display.
		new ExportTask(this, fileType, exportName, includeTracks, includePoints).execute();
		return dialog;
	}
}
