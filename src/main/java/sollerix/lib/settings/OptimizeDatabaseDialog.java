/*
 * Runs a vacuum over up to three databases on a background AsyncTask while a dialog that cannot be
 * cancelled shows step progress, then dismisses itself. onCreateDialog locks orientation, inflates
 * the bar and text, and starts the task. The task publishes step numbers 0 to 3, and
 * updateProgress turns each one into a bar position and a "step n of total" line. onPostExecute
 * dismisses the dialog, and onDismiss unlocks orientation. progressBar and infoText are assigned
 * before the task starts, so they exist when the first progress update reaches the main thread.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.AppDatabase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.TempDatabaseHelper;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog to optimize (vacuum) database
 */
public class OptimizeDatabaseDialog extends DialogFragment
{
    private Activity activity;

    private ProgressBar progressBar;
    private TextView infoText;

    /**
     * Number of vacuum steps. It is both the bar maximum and the final step value that clears the
     * text.
     */
    private final int stepCount = 3;

    public OptimizeDatabaseDialog()
    {
        super();
    }

    private void dismissDialog()
    {
        super.dismiss();
    }

    /**
     * Runs on the main thread through onProgressUpdate. The text shows a one-based step. For
     * example, step 1 puts the bar at 1 of 3 with text built from "2" and "3", and step 3 reaches
     * the maximum and blanks the text.
     */
    private void updateProgress(int step)
    {
        // Switches the bar to determinate mode so that setProgress is drawn as a fill against
        // stepCount.
        progressBar.setIndeterminate(false);
        progressBar.setMax(stepCount);
        progressBar.setProgress(step);

        if(step >= stepCount)
        {
            infoText.setText("");
        }
        else
        {
            infoText.setText(super.getString(R.string.prefs_database_optimize_step, Integer.toString(step + 1), Integer.toString(stepCount)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        // Paired with unlockOrientation in onDismiss, so every path that closes the dialog
        // releases the lock.
        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View dialogView = inflater.inflate(R.layout.dialog_optimize_database, null);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress);
        infoText = (TextView)dialogView.findViewById(R.id.txtInfo);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setCustomTitle(
                DialogTitles.createTitleView(
                        inflater,
                        R.drawable.ic_launcher,
                        activity.getString(R.string.prefs_database_optimize)));

        AlertDialog dialog = builder.create();
        // Cancelling is turned off on both the builder and the dialog, and outside touches are
        // ignored, so the task's dismissal is the normal way this dialog closes.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes the back key release. Other keys and the back key press return false
                // and get default handling.
                if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
                    return true;

                return false;
            }
        });

        // A new task starts on each onCreateDialog call. It keeps a reference to this fragment to
        // report progress and dismiss it.
        OptimizeTask task = new OptimizeTask(this);
        task.execute();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }

    private class OptimizeTask extends AsyncTask<Void, Integer, Void>
    {
        private OptimizeDatabaseDialog dialog;

        public OptimizeTask(OptimizeDatabaseDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * Runs on the worker thread. If an accessor returns null, that vacuum is skipped but its
         * step is still published, so the bar passes through 0, 1, 2 and 3 whichever databases
         * exist.
         */
        protected Void runOptimizations(Void... params)
        {
            super.publishProgress(0);
            AppDatabase appDb = DatabaseManager.getAppDb();
            if(appDb != null)
            {
                appDb.vacuum();
            }

            super.publishProgress(1);
            VersionedDatabase currentDb = DatabaseManager.getCurrent();
            if(currentDb != null)
            {
                currentDb.vacuum();
            }

            super.publishProgress(2);
            TempDatabaseHelper tempDb = DatabaseManager.getSecondaryDb();
            if(tempDb != null)
            {
                tempDb.vacuum();
            }

            // Publishing 3 equals stepCount, which fills the bar and clears the text before the
            // dialog closes.
            super.publishProgress(3);
            return null;
        }

        protected void onOptimizeFinished(Void result)
        {
            dialog.dismissDialog();
        }

        protected void reportProgress(Integer... values)
        {
            dialog.updateProgress(values[0]);
        }

        /**
         * These three framework overrides only delegate. doInBackground runs on the worker thread,
         * and the other two run on the main thread.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            return runOptimizations(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onOptimizeFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            reportProgress(values);
        }
    }
}
