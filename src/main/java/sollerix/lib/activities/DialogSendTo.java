/*
 * Offers two ways to send: the mail row reports Share and the SMS row reports Sms to the listener
 * set through setSendToListener. Each choice closes the dialog first and only then notifies the
 * listener, so it closes even when none is set. The dialog cannot be closed with back or an
 * outside tap, only with a choice or Cancel, and orientation stays locked from creation until
 * onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.DialogSendTo.SendToInterface.SendToType;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogSendTo extends DialogFragment {
	private SendToInterface sendToListener;
	private Activity activity;

	public interface SendToInterface {
		public enum SendToType {
			Sms,
			Share
		}

		public void onSendToSelected(SendToType type);
	}

	private void dismissDialog() {
		super.dismiss();		
	}

	/**
	 * Dismisses before the null check, so a choice always closes the dialog; with no listener it
	 * does nothing more.
	 */
	private void sendTo(SendToType type) {
		dismissDialog();
		if (sendToListener == null)
			return;

		sendToListener.onSendToSelected(type);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Unlocked again in onDismiss, which every way of closing reaches.
		Shared.lockOrientation(activity);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_send_with, null);
		((TextView)view.findViewById(R.id.txtMail)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTo(SendToType.Share);
			}
		});
		((TextView)view.findViewById(R.id.txtSms)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTo(SendToType.Sms);
			}
		});
		builder.setView(view);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dismissDialog();
			}
		});
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_share_msg)));
		AlertDialog alertDialog = builder.create();
		// Back and outside taps are ignored, so the dialog closes only through a choice or Cancel.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		// Keeps the soft keyboard hidden when the dialog opens.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return alertDialog;
	}
	
	public void setSendToListener(SendToInterface listener) {
		this.sendToListener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Shared.unlockOrientation(activity);
	    super.onDismiss(dialog);
	}
}
