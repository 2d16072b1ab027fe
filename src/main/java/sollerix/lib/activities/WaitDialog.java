/*
 * Shows a modal wait dialog whose title carries a string resource and which the user cannot close
 * by back key, outside touch or cancel. onCreateDialog locks the screen orientation through Shared
 * and onDismiss unlocks it, so the two calls pair up over the dialog's life. setMessageResId must
 * be called before the dialog is created, because the title reads that resource at creation.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

/**
 * a non-cancelable wait dialog - the title shows the given message
 */
public class WaitDialog extends DialogFragment {

    private int messageResId;
    private Activity activity;

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = super.getActivity();
        Shared.lockOrientation(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_wait, null);

        builder.setView(v);
        builder.setCancelable(false);
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(messageResId)));
        // Consumes the back key on release so it does not close the dialog; every other key event
        // is left to default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }

                return false;
            }

        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Uses the activity captured in onCreateDialog, undoing the lock taken there.
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }
}
