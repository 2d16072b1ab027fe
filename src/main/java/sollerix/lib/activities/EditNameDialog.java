// Asks for a new name, starting from the current one, and hands a non-empty name to its listener.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Call setup before show; onCreateDialog fills the input with the current name, and the click
 * handler added in onStart reads it back.
 */
public class EditNameDialog extends DialogFragment {

	public interface NameListener {
		void onNameEntered(String name);
	}

	private String name;
	private NameListener listener;
	private EditText nameInput;

	public void setup(String name, NameListener listener) {
		this.name = name;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_name, null);
		nameInput = (EditText) view.findViewById(R.id.txtName);
		nameInput.setText(name);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// Set again in onStart, so that OK with an empty name leaves the dialog open.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
				getString(R.string.app_name)));
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog exists only once onCreateDialog has run; without one there is no button to
		// hook, so the method returns early.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog == null)
			return;
		// This listener replaces the one AlertDialog puts on the positive button, so the dialog no
		// longer closes by itself; it closes only through the dismiss call below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty, so OK leaves the dialog
				// open; "  Home " is passed on as "Home".
				String entered = nameInput.getText().toString().trim();
				if (entered.length() == 0)
					return;
				// The dialog closes before the trimmed name goes to the listener, and the input is
				// not read again after this.
				dismiss();
				if (listener != null)
					listener.onNameEntered(entered);
			}
		});
	}
}
