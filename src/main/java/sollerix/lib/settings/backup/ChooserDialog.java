/*
 * Shows the rows from a supplied backup file adapter in a dialog and passes the tapped row's
 * position to a listener, then dismisses. configure must run before the dialog is shown, because
 * onCreateDialog attaches the adapter. The Cancel button dismisses without any callback.
 * Orientation is locked on creation and unlocked on dismiss.
 */
package sollerix.lib.settings.backup;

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
import android.widget.AdapterView;
import android.widget.ListView;

public class ChooserDialog extends DialogFragment
{
    public interface ItemChooserListener
    {
        public void onItemChosen(int index);
    }

    private Activity activity;

    private BackupFileAdapter adapter;

    private ItemChooserListener listener;

    public void configure(BackupFileAdapter adapter, ItemChooserListener listener)
    {
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * The listener runs before dismiss. The index is the ListView position, which matches the
     * position in the adapter's file array.
     */
    private void notifyItemChosen(int index)
    {
        if(listener != null)
            listener.onItemChosen(index);

        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View dialogView = inflater.inflate(R.layout.dialog_list, null);

        ListView listView = (ListView)dialogView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                notifyItemChosen(i);
            }
        });

        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);
        // Cancel closes the dialog without notifying the listener, so the caller gets no callback
        // in that case.
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dismiss();
            }
        });

        builder.setCancelable(false);
        builder.setCustomTitle(
                DialogTitles.createTitleView(
                        inflater,
                        R.drawable.ic_launcher,
                        super.getString(R.string.prefs_herrco_database_restore)));

        AlertDialog dialog = builder.create();
        // With cancelling and outside touches disabled, only a row tap or Cancel closes the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }
}
