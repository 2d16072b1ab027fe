/*
 * Shows a dialog listing importable files and reports the chosen one as a content URI.
 * onCreateDialog locks the screen orientation, builds the layout and starts a LoadFilesTask for an
 * import type, either directly or from a type spinner. The task builds an ImportFileAdapter off
 * the main thread, and showFiles installs it on the list. A tap on an item goes through
 * onFileClicked to the listener, onDismiss releases the orientation lock, and setSelectionListener
 * must be called before the dialog is created because onCreateDialog reads the import types.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportFileDialog extends DialogFragment {

    /**
     * doInBackground builds and fills the adapter on a worker thread; onPostExecute then runs on
     * the main thread, where the list views may be touched.
     */
    private class LoadFilesTask extends AsyncTask {

        private ImportFileDialog owner;

        LoadFilesTask(ImportFileDialog owner) {
            this.owner = owner;
        }

        /**
         * Only the first import type is loaded; loadFiles always passes exactly one.
         */
        protected ImportFileAdapter buildAdapter(ImportFileAdapter.ImportType... importTypes) {
            if (importTypes == null || importTypes.length == 0) {
                return null;
            }

            ImportFileAdapter adapter = new ImportFileAdapter(this.owner.activity);
            adapter.loadFiles(importTypes[0]);

            return adapter;
        }

        protected void deliverAdapter(ImportFileAdapter importFileAdapter) {
            owner.showFiles(importFileAdapter);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return buildAdapter((ImportFileAdapter.ImportType[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverAdapter((ImportFileAdapter) result);
        }

    }

    public interface FileSelectListener {
        void onFileSelected(Uri uri);
    }

    private Activity activity;
    private ImportFileAdapter.ImportType[] importTypes;

    private ImportFileAdapter fileAdapter;
    private ListView fileList;
    private TextView informText;
    private FileSelectListener listener;

    /**
     * The item at the position is taken as a File and turned into a URI through FileUtils before
     * it reaches the listener. A null item returns without dismissing, so the dialog stays open.
     * Otherwise the dialog closes, even when no adapter or listener is set.
     */
    private void onFileClicked(int position) {
        if (fileAdapter != null && listener != null) {
            File folder = (File) fileAdapter.getItem(position);
            if (folder == null) {
                return;
            }
            listener.onFileSelected(FileUtils.getUriForFile(activity, folder));
        }
        super.dismiss();
    }

    private void loadFiles(ImportFileAdapter.ImportType importType) {
        (new LoadFilesTask(this)).execute(new ImportFileAdapter.ImportType[]{importType});
    }

    /**
     * Shows the adapter's scan log above the list and keeps the adapter so that later clicks can
     * look up their files.
     */
    public void showFiles(ImportFileAdapter importFileAdapter) {
        informText.setText(importFileAdapter.getScanLog());
        fileAdapter = importFileAdapter;
        fileList.setAdapter(importFileAdapter);
    }

    public void setSelectionListener(FileSelectListener listener, ImportFileAdapter.ImportType[] importTypes) {
        this.listener = listener;
        this.importTypes = importTypes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();

        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.dialog_import_data, null);

        // With no types given, every ImportType is offered.
        if (importTypes == null) {
            importTypes = ImportFileAdapter.ImportType.values();
        }
        // A single type needs no choice, so the spinner frame is hidden and its files load at
        // once. With several types, each spinner selection starts a new load for the type at that
        // position; this works because the labels are built in the same order as the types.
        if (importTypes.length < 2) {
            view.findViewById(R.id.frameTop).setVisibility(View.GONE);
            loadFiles(importTypes[0]);
        } else {
            List<String> labels = new ArrayList<>();
            for (ImportFileAdapter.ImportType importType: importTypes) {
                labels.add(activity.getString(importType.getLabelRes()));
            }
            final ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, labels);
            spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner importType = (Spinner) view.findViewById(R.id.spinImportType);
            importType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    loadFiles(importTypes[pos]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            importType.setAdapter(spinAdapter);
        }

        fileList = ((ListView)view.findViewById(R.id.list));
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClicked(position);
            }
        });
        informText = ((TextView) view.findViewById(R.id.txtInformDirs));
        informText.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.setView(view);
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                super.getString(R.string.action_import_data)));

        return builder.create();
    }

    /**
     * Pairs with the lockOrientation call in onCreateDialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }

}
