/*
 * Shows a dialog with map, photo and track checkboxes and reports all three states to a listener
 * when OK is pressed. setListener has to be called before the dialog is shown, because
 * onCreateDialog reads trackAvailable to hide or show the track box. Building the dialog also
 * locks the activity's screen orientation through Shared. Cancel, Back and touches outside only
 * close the dialog and never reach the listener.
 */
package sollerix.lib.exchange.location;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class DialogShareOptions extends DialogFragment {
    // fields
    private Activity activity;

    private ShareOptionsListener listener;
    private CheckBox mapCheck;
    private CheckBox photoCheck;
    private CheckBox trackCheck;
    /**
     * Set only through setListener; false by default, so the track box stays hidden unless the
     * caller passes true.
     */
    private boolean trackAvailable;

    /**
     * Reads the boxes at the moment OK is pressed; a hidden track box is still read and passed on
     * as it stands.
     */
    private void notifyListener() {
        if (listener != null)
            listener.onOptionsChosen(mapCheck.isChecked(), photoCheck.isChecked(), trackCheck.isChecked());
    }

    private void dismissDialog() {
        DialogShareOptions.super.dismiss();
    }

    // override
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = DialogShareOptions.super.getActivity();
        Shared.lockOrientation(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View body = inflater.inflate(R.layout.dialog_share_location,null);
        mapCheck = (CheckBox) body.findViewById(R.id.chkMap);
        photoCheck = (CheckBox) body.findViewById(R.id.chkPhoto);
        trackCheck = (CheckBox) body.findViewById(R.id.chkTrack);
        // GONE removes the box from the layout entirely rather than leaving an empty gap.
        trackCheck.setVisibility(trackAvailable ? View.VISIBLE : View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(body);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                notifyListener();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dismissDialog();
            }
        });

        alertDialogBuilder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, DialogShareOptions.super.getString(R.string.app_name)));

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // These flags are set on the created dialog after the builder's setCancelable(false), so
        // they are the ones in force: Back and outside touches close the dialog without calling
        // the listener.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }

    // methods
    public void setListener(ShareOptionsListener listener, boolean trackAvailable) {
        this.listener = listener;
        this.trackAvailable = trackAvailable;
    }

    // classes
    public interface ShareOptionsListener {
        void onOptionsChosen(boolean withMap, boolean withPhoto, boolean withTrack);
    }

}
