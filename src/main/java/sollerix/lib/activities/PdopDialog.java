// Warns that the gps precision (PDOP) is poor, or too poor to track; reports when it closes.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The map keeps one instance and reopens it when the critical state changes. onDismissed reports
 * the user closing it (OK or back), not a dismiss() by the map, which clears its own reference.
 */
public class PdopDialog extends DialogFragment {

	public interface Listener {
		void onDismissed();
	}

	private boolean critical;
	private Listener listener;

	public void setup(boolean critical, Listener listener) {
		this.critical = critical;
		this.listener = listener;
	}

	public boolean isCritical() {
		return critical;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setMessage("\n" + getString(critical ? R.string.msg_pdop_critical : R.string.msg_pdop_low) + "\n")
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onDismissed();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) listener.onDismissed();
	}
}
