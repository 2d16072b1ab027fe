/*
 * Shows a wait dialog while a background task unzips a chosen backup file into
 * StorageDirs.getDataDir, then reports success and an error message to a listener and dismisses.
 * configure must run before the dialog is shown, because onCreateDialog starts the task with
 * backupFile. Orientation is locked on creation and unlocked in onDismiss.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.ZipUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;

import java.io.File;

public class RestoreDialog extends DialogFragment
{
    public interface RestoreListener
    {
        public void onRestoreResult(boolean success, String log);
    }

    private File backupFile;

    private Activity activity;

    private RestoreListener listener;

    /**
     * Values are held in plain fields rather than fragment arguments, so a fragment the system
     * recreates starts with both null.
     */
    public void configure(File backupFile, RestoreListener listener)
    {
        this.backupFile = backupFile;
        this.listener = listener;
    }

    /**
     * Runs on the main thread after the task ends. The listener is notified before the dialog is
     * dismissed with a plain dismiss.
     */
    private void notifyResult(boolean success, String log)
    {
        if(listener != null)
        {
            listener.onRestoreResult(success, log);
        }

        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        Shared.lockOrientation(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        builder.setView(inflater.inflate(R.layout.dialog_wait, null));
        builder.setCancelable(false);
        builder.setCustomTitle(
                DialogTitles.createTitleView(
                        inflater,
                        R.drawable.ic_launcher,
                        super.getString(R.string.prefs_herrco_database_restore)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        RestoreTask task = new RestoreTask(this);
        task.execute(backupFile);

        return dialog;
    }

    private class RestoreTask extends AsyncTask<File, Void, Boolean>
    {
        private RestoreDialog dialog;

        /**
         * Starts empty and is replaced only when unzipping throws.
         */
        private String errorMessage;

        RestoreTask(RestoreDialog dialog)
        {
            super();

            this.dialog = dialog;
            this.errorMessage = "";
        }

        protected Boolean restoreInBackground(File... params)
        {
            File backupFile = params[0];

            // Any exception from unzipping is caught, its message becomes the log and the method
            // returns false. An exception's message can be null, so the listener may receive a
            // null log.
            try
            {
                ZipUtils zipUtils = new ZipUtils();
                zipUtils.unzip(backupFile.getAbsolutePath(), StorageDirs.getDataDir());
                return true;
            }
            catch(Exception e)
            {
                errorMessage = e.getMessage();
            }

            return false;
        }

        protected void onRestoreDone(Boolean success)
        {
            dialog.notifyResult(success, errorMessage);
        }

        @Override
        protected Boolean doInBackground(File... params)
        {
            return restoreInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            onRestoreDone(success);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }
}
