/*
 * Settings screen for database upkeep: optimizing the database, archiving it to a backup file and
 * restoring from one. A background loader lists the .zip files in the database directory into
 * backupFiles and enables the restore entry once at least one exists. Optimize, archive and
 * restore each show only a message while tracking is active. Restore first offers to archive; the
 * restoreRequested flag carries that choice through the name and archive dialogs. When it is set,
 * the restore chooser opens on its own once the reloaded list arrives.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.backup.ArchiveProgressDialog;
import sollerix.lib.settings.backup.BackupFileAdapter;
import sollerix.lib.settings.backup.ChooserDialog;
import sollerix.lib.settings.backup.NameDialog;
import sollerix.lib.settings.backup.RestoreDialog;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.storage.StorageDirs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FileFilter;

public class PreferenceDatabase extends PreferencesFragment {

    private Preference archivePref;
    private Preference restorePref;
    /**
     * Latest result of the backup loader and the list the restore chooser shows; it can be null
     * when the directory cannot be listed.
     */
    private File[] backupFiles;
    /**
     * True when the archive was started from the restore flow; loadBackupFiles reads it to decide
     * whether to open the chooser after archiving.
     */
    private boolean restoreRequested;


    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_database;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void setupPreferences() {
        findPreference("db_optimize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showOptimizeDialog();
                return true;
            }
        });

        archivePref = findPreference("pref_herrco_database_archive");

        archivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startArchive();
                return true;
            }
        });

        restorePref = findPreference("pref_herrco_database_restore");

        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRestoreDialog();
                return true;
            }
        });

        // Loads the backup list in the background; until it returns at least one file, the restore
        // entry keeps the summary and enabled state from the XML.
        new BackupFileLoader(this).execute();
    }


    private void showOptimizeDialog() {
        // While tracking is active only an OK message is shown; otherwise the optimize dialog
        // fragment takes over.
        if (Tracker.isTrackingActive()) {
            Activity activity = getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();

            View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(activity)
                    .setMessage("\n" + getString(R.string.msg_wait_db_tracking) + "\n")
                    .setPositiveButton(R.string.label_ok, null)
                    .setCustomTitle(view)
                    .show();
        } else {
            OptimizeDatabaseDialog dialog = new OptimizeDatabaseDialog();

            dialog.show(getActivity().getFragmentManager(), "OptimizeDb");
        }
    }

    private void showRestoreDialog() {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));
        AlertDialog.Builder builder;

        // Tracking blocks restore with a message. Otherwise Yes archives first and then reopens
        // the chooser, while No goes straight to the chooser with the list that is already loaded.
        if (Tracker.isTrackingActive()) {
            builder = new AlertDialog.Builder(activity)
                    .setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
                    .setPositiveButton(R.string.label_ok, null);
        } else {
            builder = new AlertDialog.Builder(activity)
                    .setMessage("\n" + getString(R.string.msg_ask_for_archive) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startArchiveWithRestore();
                        }
                    })
                    .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showRestoreChooser(activity);
                        }
                    });
        }

        builder.setCustomTitle(view).show();
    }

    private void showRestoreChooser(Activity activity) {
        // Clears the flag so that a later plain archive does not reopen the chooser.
        restoreRequested = false;

        ChooserDialog chooser = new ChooserDialog();
        // Captures the array so the index the chooser returns points into the same list the
        // adapter shows, even if a reload later replaces backupFiles.
        final File[] files = backupFiles;
        BackupFileAdapter adapter = new BackupFileAdapter(activity, files);

        chooser.configure(adapter, new ChooserDialog.ItemChooserListener() {
            @Override
            public void onItemChosen(int itemIndex) {
                // itemIndex indexes files, the same array handed to the adapter above.
                restoreBackup(files[itemIndex]);
            }
        });

        chooser.show(activity.getFragmentManager(), "Restore");
    }

    private void restoreBackup(File file) {
        // A file deleted since the list was loaded is skipped with no message.
        if (!file.exists()) return;

        Activity activity = getActivity();
        RestoreDialog dialog = new RestoreDialog();

        dialog.configure(file, new RestoreDialog.RestoreListener() {
            @Override
            public void onRestoreResult(boolean okay, String message) {
                // A failure message is shown only on failure, but the map is told to refresh after
                // success and failure alike.
                if (!okay) {
                    showMessage(message);
                }

                ActivityMap.refreshAfterDataChange();
            }
        });

        dialog.show(activity.getFragmentManager(), "RestoreWait");
    }

    private void showMessage(String message) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

        new AlertDialog.Builder(activity)
                .setMessage("\n" + message + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(view)
                .show();
    }

    /**
     * Both archive entry points share the name dialog; only this flag decides whether the chooser
     * follows.
     */
    private void startArchiveWithRestore() {
        restoreRequested = true;

        showBackupNameDialog();
    }

    private void startArchive() {
        restoreRequested = false;

        showBackupNameDialog();
    }

    private void showBackupNameDialog() {
        // Archiving is blocked during tracking with the same message that restore uses.
        if (Tracker.isTrackingActive()) {
            Activity activity = getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();

            View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(activity)
                    .setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
                    .setPositiveButton(R.string.label_ok, null)
                    .setCustomTitle(view)
                    .show();
        } else {
            NameDialog nameDialog = new NameDialog();

            nameDialog.setListener(new NameDialog.NameListener() {
                @Override
                public void onNameChosen(File file) {
                    createBackup(file);
                }
            });

            nameDialog.show(getFragmentManager(), "BackupName");
        }
    }

    /**
     * On success the backup list is reloaded, which picks up the new file and may open the restore
     * chooser; on failure the message is shown.
     */
    private void createBackup(File file) {
        ArchiveProgressDialog dlg = new ArchiveProgressDialog();

        dlg.configure(file, new ArchiveProgressDialog.ArchiveListener() {
            @Override
            public void onArchiveResult(boolean okay, String message) {
                if (okay) {
                    loadBackupFiles();
                } else {
                    showMessage(message);
                }
            }
        });

        dlg.show(getFragmentManager(), "Backup");
    }


    private void loadBackupFiles() {
        // The flag is copied before the task starts, so the decision reflects the state when
        // archiving finished, not any later change.
        final boolean openChooser = restoreRequested;

        // The anonymous subclass keeps the normal result handling through super, then opens the
        // chooser only in the restore flow, using the fragment's current activity.
        new BackupFileLoader(this) {
            @Override
            protected void applyResult(File[] files) {
                super.applyResult(files);

                if (!openChooser) return;

                Activity activity = getActivity();

                showRestoreChooser(activity);
            }
        }.execute();
    }

    /**
     * The list is stored even when it is null or empty, but only a non-empty list sets the restore
     * summary and enables the entry; an empty result does not disable it again.
     */
    private void onBackupFilesLoaded(File[] files) {
        backupFiles = files;

        if (backupFiles == null || backupFiles.length == 0) return;

        restorePref.setSummary(R.string.prefs_herrco_database_restore_desc);
        restorePref.setEnabled(true);
    }


    // Background task for loading backup files.
    private class BackupFileLoader extends AsyncTask<Void, Void, File[]> {

        /**
         * Receives the result in applyResult, which runs from onPostExecute on the main thread and
         * so may update preferences.
         */
        private PreferenceDatabase owner;

        BackupFileLoader(PreferenceDatabase owner) {
            this.owner = owner;
        }

        @Override
        protected File[] doInBackground(Void... args) {
            return findBackupFiles();
        }

        @Override
        protected void onPostExecute(final File[] result) {
            applyResult(result);
        }


        /**
         * Keeps only names whose text from the last dot on is exactly ".zip": backup.zip passes,
         * backup.ZIP and data.zip.old fail, and names without a dot are dropped. listFiles returns
         * null if the path is not a listable directory.
         */
        protected File[] findBackupFiles(Void... args) {
            File path = new File(StorageDirs.getDatabaseDirectory());

            return path.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    int result = name.lastIndexOf(".");

                    if (result < 0) return false;

                    return name.substring(result).equals(".zip");
                }
            });
        }

        protected void applyResult(File[] files) {
            owner.onBackupFilesLoaded(files);
        }
    }
}
