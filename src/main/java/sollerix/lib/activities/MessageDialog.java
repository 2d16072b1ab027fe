// A message with one button and an optional "show again" check box; reports the button, the box and a cancel.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Set up before show. The box reports each change at once; the dialog offers no negative button,
 * so onNegative is not called by it.
 */
public class MessageDialog extends DialogFragment {

	public interface Listener {
		void onPositive();

		void onCheckChanged(boolean isChecked);

		void onNegative();

		void onCancel();
	}

	private String message;
	private int positiveResId = R.string.label_ok;
	private boolean checkBoxVisible;
	private boolean checked;
	private Listener listener;

	public void setMessage(String message, int positiveResId) {
		this.message = message;
		this.positiveResId = positiveResId;
	}

	public void setCheckBox(boolean visible, boolean checked) {
		this.checkBoxVisible = visible;
		this.checked = checked;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setMessage("\n" + message + "\n")
				.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onPositive();
					}
				});
		if (checkBoxVisible) {
			CheckBox box = new CheckBox(getActivity());
			box.setText(R.string.label_show_again);
			box.setChecked(checked);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					checked = isChecked;
					if (listener != null) listener.onCheckChanged(isChecked);
				}
			});
			builder.setView(box);
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) listener.onCancel();
	}
}
