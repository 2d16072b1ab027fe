/*
 * Shows a wait dialog while a background task zips the database files listed by
 * DatabaseManager.getDbNames into a target file, then reports success and a log to a listener.
 * configure must be called before the dialog is shown, because onCreateDialog starts the task with
 * archiveFile straight away. Orientation is locked at creation and unlocked on dismiss.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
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

public class ArchiveProgressDialog extends DialogFragment
{
    /**
     * Called on the main thread when the task ends. The log holds the zip log on failure and is
     * empty on success.
     */
    public interface ArchiveListener
    {
        public void onArchiveResult(boolean success, String log);
    }

    private File archiveFile;

    private Activity activity;

    private ArchiveListener listener;

    /**
     * Values are held in plain fields rather than fragment arguments, so a fragment the system
     * recreates starts with both null.
     */
    public void configure(File archiveFile, ArchiveListener listener)
    {
        this.archiveFile = archiveFile;
        this.listener = listener;
    }

    private void notifyListenerAndDismiss(boolean success, String log)
    {
        if(listener != null)
            listener.onArchiveResult(success, log);

        // dismissAllowingStateLoss still closes the dialog if the activity has already saved its
        // state, for example when the zip finishes while the app is in the background.
        super.dismissAllowingStateLoss();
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
                        super.getString(R.string.prefs_herrco_database_archive)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        ArchiveTask task = new ArchiveTask(this);
        task.execute(archiveFile);

        return dialog;
    }

    private class ArchiveTask extends AsyncTask<File, Void, Boolean>
    {
        private ArchiveProgressDialog dlg;

        /**
         * Starts empty and is set only when zipping fails.
         */
        private String errorMessage;

        ArchiveTask(ArchiveProgressDialog dlg)
        {
            super();

            this.dlg = dlg;
            errorMessage = "";
        }

        protected Boolean archiveInBackground(File... params)
        {
            File archiveFile = params[0];

            // Any existing file at the target path is removed first so the archive is written
            // fresh. The result of the delete is not checked.
            if(archiveFile.exists())
                archiveFile.delete();

            ZipUtils zipUtils = new ZipUtils();
            // On failure, the ZipUtils log is kept as the message sent to the listener.
            boolean success = zipUtils.zipFiles(DatabaseManager.getDbNames(), archiveFile.getAbsolutePath());
            if(!success)
                errorMessage = zipUtils.getLog();

            return success;
        }

        protected void onArchiveDone(Boolean success)
        {
            dlg.notifyListenerAndDismiss(success, errorMessage);
        }

        @Override
        protected Boolean doInBackground(File... params)
        {
            return archiveInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            onArchiveDone(success);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }
}
