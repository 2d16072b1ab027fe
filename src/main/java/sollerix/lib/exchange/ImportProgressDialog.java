/*
 * Imports a file's tracks and waypoints into the database while showing a progress dialog that
 * cannot be cancelled. onCreateDialog locks orientation, builds the views and starts an ImportTask
 * with the intent given to setImportParams. The task parses the intent's URI through
 * ExchangeFormat, saves each track and waypoint under the current work id, and publishes
 * ProgressUpdate objects that updateProgress applies to two progress bars on the main thread. When
 * the task ends, notifyFinished hands the result and the widened bounding box to the callback,
 * unlocks orientation and closes the dialog.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.DialogTitles;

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

public class ImportProgressDialog extends DialogFragment {

    /**
     * A labelResId of 0 keeps the current status text, a negative max leaves the primary bar
     * untouched, and a secondaryMax of 0 hides the secondary bar.
     */
    private class ProgressUpdate {

        int labelResId;
        int max;
        int progress;
        int secondaryMax;
        int secondaryProgress;

        ProgressUpdate(int labelResId) {
            this.labelResId = labelResId;
            this.max = 0;
            this.progress = 0;
            this.secondaryMax = 0;
            this.secondaryProgress = 0;
        }

        ProgressUpdate(int labelResId, int max, int progress) {
            this.labelResId = labelResId;
            this.max = max;
            this.progress = progress;
            this.secondaryMax = 0;
            this.secondaryProgress = 0;
        }

        ProgressUpdate(int labelResId, int max, int progress, int secondaryMax, int secondaryProgress) {
            this.labelResId = labelResId;
            this.max = max;
            this.progress = progress;
            this.secondaryMax = secondaryMax;
            this.secondaryProgress = secondaryProgress;
        }

    }

    public interface ImportCallback {
        void onFinished(boolean successful, BoundingBox boundingBox);
    }

    private class ImportTask extends AsyncTask implements Route.SaveProgressListener, Track.ProgressListener {

        private ImportProgressDialog owner;

        private BoundingBox resultData;
        /**
         * Chooses which bar shows per-point save progress: the primary bar for a one-track file,
         * and the secondary bar otherwise.
         */
        private boolean singleTrack;

        public ImportTask(ImportProgressDialog owner) {
            this.owner = owner;
        }

        /**
         * Returns false without an intent, or when the parse gives no tracks or waypoints.
         * resultData stays null when the combined bounds are missing or invalid, so the callback
         * can receive true together with a null box.
         */
        protected Boolean doImport(Intent... args) {
            if (args == null || args.length == 0) {
                return false;
            }

            final Intent intent = args[0];
            if (intent == null) {
                return false;
            }

            super.publishProgress(new ProgressUpdate[]{new ProgressUpdate(R.string.label_importing_data)});

            ExchangeFormat.ParseResult parsed = ExchangeFormat.parseUri(intent.getData(),
                    owner.activity);
            if (parsed == null || !parsed.hasData()) {
                return false;
            }

            BoundingBox mapBounds = parsed.combine();
            if (mapBounds != null && mapBounds.isValid()) {
                this.resultData = mapBounds.widen();
            }

            RetryingDatabase database = DatabaseManager.getAppSecondary();

            final int totalTracks = parsed.getTracks().size();
            super.publishProgress(new ProgressUpdate[]{new ProgressUpdate(R.string.label_importing_tracks, totalTracks, 0)});
            // For three tracks the primary bar goes 0/3, 1/3, 2/3, 3/3, while onSaveProgress fills
            // the secondary bar for the track being saved. For a single track the per-track count
            // is skipped and the primary bar shows its points instead.
            singleTrack = totalTracks == 1;
            int processedTracks = 0;
            long currentWork = Work.getCurrentId();
            for (Track track : parsed.getTracks()) {
                // Tracks without points are not saved, but they are still counted.
                if (track.getPointsCount() > 0) {
                    track.setProjectId(currentWork);
                    track.saveWithPoints(database, true, this);
                }
                if (!singleTrack) {
                    super.publishProgress(new ProgressUpdate[]{new ProgressUpdate(0, totalTracks, ++processedTracks)});
                }
            }

            final int totalPois = parsed.getPois().size();
            super.publishProgress(new ProgressUpdate[]{new ProgressUpdate(R.string.label_importing_pois, totalPois, 0)});
            int processedPois = 0;
            for (WayPoint poi : parsed.getPois()) {
                poi.setProjectId(currentWork);
                poi.save(database);
                super.publishProgress(new ProgressUpdate[]{new ProgressUpdate(0, totalPois, ++processedPois)});
            }
            // Closed only after both loops, since tracks and waypoints share the one database
            // handle.
            database.close();

            return true;
        }

        /**
         * Called from saveWithPoints on the worker thread; publishProgress forwards the update to
         * onProgressUpdate on the main thread. The -1 max keeps the track count on the primary bar
         * when several tracks are imported.
         */
        @Override
        public void onSaveProgress(int max, int progress) {
            super.publishProgress(singleTrack
                    ? new ProgressUpdate[]{new ProgressUpdate(0, max, progress)}
                    : new ProgressUpdate[]{new ProgressUpdate(0, -1, 0, max, progress)});
        }

        protected void deliverResult(Boolean success) {
            this.owner.notifyFinished(success, this.resultData);
        }

        /**
         * Only the first update is used; each publishProgress call in this task passes a
         * single-element array.
         */
        protected void deliverProgress(ProgressUpdate... progressUpdates) {
            this.owner.updateProgress(progressUpdates[0]);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return doImport((Intent[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progressUpdates) {
            deliverProgress((ProgressUpdate[]) progressUpdates);
        }

    }

    private Activity activity;

    private ProgressBar progressBar;
    private ProgressBar secondProgressBar;
    private TextView statusText;

    private Intent importIntent;
    private ImportCallback listener;

    /**
     * A new label also switches the primary bar to indeterminate, and a following max of 0 or more
     * switches it back with the given range.
     */
    private void updateProgress(ProgressUpdate progressUpdate) {
        if (statusText != null && progressUpdate.labelResId != 0) {
            statusText.setText(progressUpdate.labelResId);
            progressBar.setIndeterminate(true);
        }
        if (progressUpdate.max >= 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(progressUpdate.max);
            progressBar.setProgress(progressUpdate.progress);
        }
        if (progressUpdate.secondaryMax == 0) {
            secondProgressBar.setVisibility(View.INVISIBLE);
        } else {
            secondProgressBar.setVisibility(View.VISIBLE);
            secondProgressBar.setMax(progressUpdate.secondaryMax);
            secondProgressBar.setProgress(progressUpdate.secondaryProgress);
        }
    }

    public void setImportParams(Intent importIntent, ImportCallback listener) {
        this.importIntent = importIntent;
        this.listener = listener;
    }

    /**
     * The callback runs before the orientation lock is released and the dialog is closed.
     */
    public void notifyFinished(Boolean successful, BoundingBox boundingBox) {
        if (listener != null) {
            listener.onFinished(successful, boundingBox);
        }
        Shared.unlockOrientation(activity);
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();

        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.dialog_export, null);
        statusText = (TextView) view.findViewById(R.id.txtStatus);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        secondProgressBar = (ProgressBar) view.findViewById(R.id.progressBar2);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // Consumes the release of the back key, so back does not close the dialog while the import
        // runs.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                super.getString(R.string.action_import_data)));

        AlertDialog alert = builder.create();
        // Together with the key listener, this keeps taps outside and the back key from closing
        // the dialog before the task calls notifyFinished.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden. The import task is started right after this, with
        // whatever intent setImportParams stored, and a null intent makes it finish with false.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        (new ImportTask(this)).execute(new Intent[]{importIntent});

        return alert;
    }

}
