package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Asks for a backup name and defaults to a timestamp. It hands the listener a ".zip" File in the
 * backup directory.
 */
public class NameDialog extends DialogFragment
{
    public interface NameListener
    {
        public void onNameChosen(File fileName);
    }

    private Activity activity;

    private NameListener listener;

    private EditText nameInput;

    private String chosenName;

    private void submitName()
    {
        // The soft keyboard is hidden before the dialog closes.
        View currentFocus = getDialog().getCurrentFocus();
        if(currentFocus != null)
        {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm.isActive(currentFocus))
            {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        // Blank input falls back to the hint, the timestamp plus ".zip". The extension is cut off
        // below and added back.
        String name = nameInput.getText().toString().trim();
        if(name.length() == 0)
            name = nameInput.getHint().toString();

        if(name.length() == 0)
            return;

        // Everything from the first dot on is dropped, but only when the dot is not the first
        // character. "a.b.zip" becomes "a", while ".x" stays ".x" and becomes ".x.zip".
        int index = name.indexOf(".");
        if(index > 0)
            name = name.substring(0, index);

        chosenName = name;

        name += ".zip";

        File backupFile = new File(StorageDirs.getBackupDir(), name);
        if(!backupFile.exists())
        {
            backupFile.mkdirs();
            backupFile.mkdir();
        }

        if(backupFile.exists()) backupFile.delete();

        notifyListener(backupFile);

        super.dismiss();
    }

    private void notifyListener(File fileName)
    {
        if(listener != null)
            listener.onNameChosen(fileName);
    }

    public void setListener(NameListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        Shared.lockOrientation(activity);

        final LayoutInflater inflater = LayoutInflater.from(activity);

        View dialogView = inflater.inflate(R.layout.dialog_name, null);
        nameInput = (EditText)dialogView.findViewById(R.id.txtName);

        DateTime now = new DateTime();
        // The pattern gives year, month, day, hour and minute joined by underscores.
        // Locale.ENGLISH keeps the file name in ASCII digits whatever the device locale.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
        String nowFormatted = simpleDate.format(now.getTimeInMillis());

        nameInput.setHint(nowFormatted + ".zip");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);

        // No listener is set here. A builder-set button always dismisses the dialog, so the real
        // handler is attached in onStart.
        builder.setPositiveButton(R.string.label_ok, null);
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
                        super.getString(R.string.prefs_herrco_database_archive)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getButton only returns the buttons once the dialog has been shown, which is why this is
        // done in onStart.
        final AlertDialog dialog = (AlertDialog)super.getDialog();
        if(dialog == null) return;

        final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both buttons are disabled first, so a second tap cannot submit again or cancel
                // midway.
                positive.setEnabled(false);
                negative.setEnabled(false);

                submitName();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }
}
