/*
 * Saves a finished track in the background while a progress dialog shows each phase. saveTrack
 * filters and closes the track and writes it and its points to the secondary app database. It then
 * gives the callback a fresh database handle, runs maintenance on the current database and may
 * show the track on the map. onPostExecute dismisses the dialog and calls onFinished.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DownloadProgressDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.VersionedDatabase;

import android.content.Context;
import android.os.AsyncTask;

public class TrackSaveTask extends AsyncTask<Track, Integer, Long> {
	private int progressMessageId = 0;
	private Context context;
	
	private TrackSaveListener callback;
	private DownloadProgressDialog dialog;
	private boolean openMap;

	public interface TrackSaveListener {
		void onSaved(RetryingDatabase db);
		void onFinished();
	}

	public TrackSaveTask(Context ctx, TrackSaveListener callback, DownloadProgressDialog dlg, boolean openMap) {
		this.context = ctx;
		this.callback = callback;
		this.dialog = dlg;
		this.openMap = openMap;
	}
	
	private int pointCount;

	@Override
	protected Long doInBackground(Track... params) {
		return saveTrack(params);
	}

	
	@Override
	protected void onPostExecute(Long result) {
		finishSave(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}


	protected Long saveTrack(Track... params) {
		Track track = params[0]; 

		RetryingDatabase db = DatabaseManager.getAppSecondary();
		long trackId;
		int progress;

		TrackPointList points = track.getPoints();

		// An empty track is not saved and onSaved is not called, but onPostExecute still dismisses
		// the dialog.
		if(points.size()==0) {
			db.close();
			return 0l;
		}

		progressMessageId = R.string.progress_track_generalize;
		// A negative first value marks a phase change that carries a message ID and a maximum;
		// pointCount is still 0 at this point.
		publishProgress(-1, progressMessageId, pointCount);
		track.applyFilter();
		track.setClosed(true);
		pointCount = points.size();

		progress = 0;
		progressMessageId = R.string.progress_track_save;
		publishProgress(-1, progressMessageId, pointCount);
		trackId = track.save(db);

		// Points are written only when the track row got a positive ID, and each write reports the
		// running count.
		if(trackId>0) {     			

			for(TrackPoint point : track.getPoints()) {
				point.save(db, trackId);
				publishProgress(++progress);
			}
		}

		progressMessageId = R.string.progress_memory_clean;
		publishProgress(-1, progressMessageId, pointCount);

		// The save handle is closed before the callback's database is opened.
		db.close();
		

		RetryingDatabase secondaryDb = DatabaseManager.getSecondarySecondary();
		callback.onSaved(secondaryDb);
		secondaryDb.close();

		VersionedDatabase mainDb = DatabaseManager.getCurrent();
		if(mainDb != null)
			mainDb.onMaintenance(trackId);

		if(openMap) {
			try {
				ActivityMap map = ActivityMap.getInstance();
				if(map!=null)
					map.showTrack(track);
			} catch(Exception e) {               			
				// Hm, nothing to do
			}
		}

		return trackId;

	}

	private void finishSave(Long result) {
		dialog.dismiss();
		callback.onFinished();
	}

	private void updateProgress(final Integer... values) {
		super.onProgressUpdate(values);
		int progress = values[0];
		if(progress<0) {
			dialog.setDescriptionAndMax(context.getString(values[1]), values[2]);
		}
		else
			dialog.setProgress(progress);
	}
}
