/*
 * Asks for a file name and exports the signs behind the selected containers to a DBK exchange
 * file. OK runs startExport, which picks the target file. LoadTask then collects adventures,
 * tracks and root signs with their children into the dialog's fields, and on success ExportTask
 * passes them together with exportFile to ExchangeWriter. Both tasks report through
 * updateProgress, and finish scans the written file and notifies the listener before dismissing.
 * setCallbacks must be called before OK is pressed, because without containers startExport only
 * closes the dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SignExportDialog extends DialogFragment {

	interface ExportListener {

		void onCancel();

		void onExportFinished(boolean success, String errorLog);

	}

	private Activity activity;
	private EditText nameInput;
	private LinearLayout controlsFrame;
	private LinearLayout waitFrame;
	private ProgressBar progressBar;
	private TextView statusLabel;

	private File exportFile;
	private Shared.ExchangeFile exchangeFormat;

	private String indeterminateText;
	private ContainerExpandableAdapter containers;
	private ExportListener callback;
	private AdventureList adventures;
	private TrackList tracks;
	private SignList signs;

	private void startExport() {
		if (containers == null) {
			super.dismiss();
			return;
		}

		View focusedView = getDialog().getCurrentFocus();

		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(focusedView)) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		String fileName = nameInput.getText().toString().trim();
		// An empty entry falls back to the hint, which is a timestamp in yyyy_MM_dd_HH_mm form
		// plus the format's extension.
		if (fileName.length() == 0) fileName = nameInput.getHint().toString();

		if (fileName.length() == 0) return;

		fileName = exchangeFormat.toSafeFileName(fileName);

		// Exports go to a TML folder under the storage root, which is created when missing.
		File appDir = new File(StorageDirs.getRootDir(), "TML");
		if (!appDir.exists()) {
			appDir.mkdirs();
			appDir.mkdir();
		}

		File output = new File(appDir, exchangeFormat.toSafeFileName(fileName));
		// An existing file with the same name is deleted first, so the export replaces it.
		if (output.exists()) output.delete();

		exportFile = output;

		startExportTask();
	}

	private void cancel() {
		if (callback != null) callback.onCancel();
		super.dismiss();
	}
	
	private void setIndeterminateText(int textRes) {
		indeterminateText = super.getString(textRes);
	}

	private void setData(AdventureList adventures, TrackList tracks, SignList signs) {
		this.adventures = adventures;
		this.tracks = tracks;
		this.signs = signs;
	}

	// a total of zero switches the bar to indeterminate mode and shows the status text
	private void updateProgress(int total, int current) {
		if (total == 0) {
			progressBar.setIndeterminate(true);
			statusLabel.setText(indeterminateText);
		}
		else {
			// Example: a total of 5 with current 2 shows a determinate bar at 2 of 5.
			progressBar.setIndeterminate(false);
			progressBar.setMax(total);
			progressBar.setProgress(current);
		}
	}

	private void onLoadFinished(boolean success) {
		// A failed load closes the dialog without calling the listener.
		if (!success) {
			super.dismiss();
			return;
		}
		
		statusLabel.setText(R.string.label_exporting_signs);
		new ExportTask(this).execute();
	}
	
	private void finish(boolean success, String errorLog) {
		// The media scan runs only on success, so only a written file is registered.
		if (success) FileUtils.scanFile(exportFile);
		if (callback != null) callback.onExportFinished(success, errorLog);
		super.dismiss();
	}
	
	private void startExportTask() {
		waitFrame.setVisibility(View.VISIBLE);
		controlsFrame.setVisibility(View.INVISIBLE);

		new LoadTask(this).execute(containers);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		exchangeFormat = Shared.ExchangeFile.DBK;

		AlertDialog.Builder build = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_signs_export, null);

		nameInput = (EditText) view.findViewById(R.id.txtName);
		controlsFrame = (LinearLayout) view.findViewById(R.id.frameControls);
		waitFrame = (LinearLayout) view.findViewById(R.id.frameWait);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		statusLabel = (TextView) view.findViewById(R.id.lblStatus);

		waitFrame.setVisibility(View.GONE);

		DateTime dateTime = new DateTime();
		// Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale, so the hint
		// stays usable as a file name.
		String safeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH).format(dateTime.getTimeInMillis());

		nameInput.setHint(safeStamp + exchangeFormat.getExtension());

		build.setView(view);

		// real handler is attached in onStart so the dialog stays open while exporting
		build.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		build.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});

		build.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the back key release keeps the dialog open, so it closes only through
				// its buttons.
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
			}
		});

		// Both the builder and the created dialog are made non-cancelable, so neither the back key
		// nor a touch outside interrupts a running export.
		build.setCancelable(false);
		build.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));

		AlertDialog dlg = build.create();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);

		return dlg;
	}
	
	public void setCallbacks(ContainerExpandableAdapter containers, ExportListener callback) {
		this.containers = containers;
		this.callback = callback;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog dlg = (AlertDialog) super.getDialog();
		if (dlg == null) return;

		// getButton returns the buttons only once the dialog has been shown, which is why the OK
		// handler is attached here.
		final Button okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
		final Button cancelButton = dlg.getButton(Dialog.BUTTON_NEGATIVE);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled from then on, which blocks a second export or a
				// cancel while one is running.
				okButton.setEnabled(false);
				cancelButton.setEnabled(false);

				startExport();
			}
		});

	}

	/**
	 * total is passed with each publishProgress, so onProgressUpdate on the UI thread gets the
	 * total of the phase that published it.
	 */
	private class LoadTask extends AsyncTask<ContainerExpandableAdapter, Integer, Boolean> {

		private SignExportDialog dialog;
		private int total;

		LoadTask(SignExportDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		protected Boolean doInBackground(ContainerExpandableAdapter... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected Boolean loadInBackground(ContainerExpandableAdapter... params) {
			dialog.setIndeterminateText(R.string.label_loading);
			// total is still 0 at this point, so the bar starts out indeterminate with the loading
			// text.
			publishProgress(total, 0);
			
			ContainerExpandableAdapter data = params[0];

			AdventureList adventures = AdventureList.createEmpty();
			TrackList tracks = TrackList.createEmpty();
			// The root list starts from SignList.loadRoots, and the queries below add to it.
			SignList signs = SignList.loadRoots();

			RetryingDatabase appDb = DatabaseManager.getAppPrimary();
			RetryingDatabase db = DatabaseManager.getCurrentPrimary();

			total = data.getContainers().size();

			boolean hasDetachedSigns = false;
			Cursor cursor;
			int i;
			
			int current = 0;
			for (SignContainer container: data.getContainers()) {
				for (SignProperties sign: container.getSigns()) {
					// Entries that are not fixed only advance the counter; nothing is loaded for
					// them.
					if (!sign.isFixed()) {
						current++;
						publishProgress(total, current);
						continue;
					}
					
					SignContainer.ContainerType type = container.getType();
					
					// Adventure and Track entries carry the id of an adventure or a track, which
					// is loaded from the app database. Any other type only marks that unbound
					// signs must be added.
					if (type == SignContainer.ContainerType.Adventure) {
						Adventure adventure = new Adventure(appDb, sign.getId());
						adventure.loadInfo(false);
						
						adventures.add(adventure);
					}
					else if (type == SignContainer.ContainerType.Track) {
						Track track = new Track();
						track.loadPointsById(appDb, sign.getId());
						
						tracks.add(track);
					}
					else hasDetachedSigns = true;
					
					current++;
					publishProgress(total, current);
				}
			}
			
			dialog.setIndeterminateText(R.string.label_loading_adventures);
			total = adventures.size();
			publishProgress(total, 0);
			
			i = 0;
			for (Adventure adv: adventures) {
				// Only root signs (parent 0) are read here; their children come in the final pass.
				// addUnique keeps a sign that matches both an adventure and a track from being
				// listed twice.
				cursor = db.rawQuery("select * from signs where adv_id = " + adv.getId() + " and parent = 0", null);
				while (cursor.moveToNext()) signs.addUnique(new Sign(cursor));
				cursor.close();
				
				i++;
				publishProgress(total, i);
			}
			
			dialog.setIndeterminateText(R.string.label_loading_tracks);
			total = tracks.size();
			publishProgress(total, 0);

			i = 0;
			for (Track track: tracks) {
				cursor = db.rawQuery("select * from signs where track_id = " + track.getId() + " and parent = 0", null);
				while (cursor.moveToNext()) signs.addUnique(new Sign(cursor));
				cursor.close();
				
				i++;
				publishProgress(total, i);
			}
			
			dialog.setIndeterminateText(R.string.label_loading_signs);
			
			// signs bound neither to an adventure nor to a track
			if (hasDetachedSigns) {
				publishProgress(total, 0);
				// Selects root signs bound to neither an adventure nor a track, such as those
				// behind Alone containers. Once they are read, the bar shows 1 against the row
				// count.
				cursor = db.rawQuery("select * from signs where " + "adv_id" + " = 0 and " + "track_id" + " = 0" + " and parent = 0", null);
				total = cursor.getCount();
				while (cursor.moveToNext()) signs.addUnique(new Sign(cursor));
				cursor.close();
				
				publishProgress(total, 1);
			}
			
			total = signs.size();
			publishProgress(total, 0);

			i = 0;
			// Each root gets its children and items loaded. Any track a sign refers to that is not
			// yet in tracks is loaded too, so the export includes it.
			for (Sign sign: signs) {
				sign.loadChildren(db);
				
				if (sign.getTrackId() > 0 && !tracks.containsId(sign.getTrackId())) {
					Track track = new Track();
					track.loadPointsById(appDb, sign.getTrackId());
					
					tracks.add(track);
				}
				
				i++;
				publishProgress(total, i);
			}

			appDb.close();
			db.close();
			
			// Results are handed to the dialog before returning, so onLoadFinished can start
			// ExportTask with them.
			dialog.setData(adventures, tracks, signs);
			return true;
		}

		protected void updateProgress(Integer... values) {
			dialog.updateProgress(values[0], values[1]);
		}

		protected void onResult(Boolean result) {
			dialog.onLoadFinished(result);
		}
	}

	private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements ExchangeWriter.ProgressListener {

		private SignExportDialog dialog;
		private int total;
		private String errorLog;

		ExportTask(SignExportDialog dialog) {
			this.dialog = dialog;
			// errorLog starts as the target path and is replaced by the writer's log only when the
			// export fails.
			errorLog = dialog.exportFile.getAbsolutePath();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return exportInBackground();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
		protected Boolean exportInBackground() {
			ExchangeWriter writer = new ExchangeWriter(dialog.exchangeFormat);
			writer.setListener(this);
			boolean exported = writer.exportSignpost(dialog.exportFile, dialog.adventures, dialog.tracks, dialog.signs);

			if (!exported) errorLog = writer.getLog();

			return exported;
		}
		
		protected void onResult(Boolean result) {
			dialog.finish(result, errorLog);
		}

		protected void updateProgress(Integer... values) {
			dialog.updateProgress(values[0], values[1]);
		}
		
		@Override
		public void onStatus(int statusRes) {
			dialog.setIndeterminateText(statusRes);

			// A status change resets total to 0, which turns the bar indeterminate and shows the
			// new text.
			total = 0;
			publishProgress(0, 0);
		}
		
		@Override
		public void onProgress(int total, int current) {
			// The total is kept so that onError can republish against the same range.
			this.total = total;
			publishProgress(total, current);
		}

		@Override
		public void onError() {
			// Sets the ready text and republishes at 0; the text is shown only when the stored
			// total is 0.
			dialog.setIndeterminateText(R.string.label_exporting_ready);
			publishProgress(total, 0);
		}
		
	}
	
}
