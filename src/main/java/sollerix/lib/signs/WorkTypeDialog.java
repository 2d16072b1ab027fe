// Asks which path work controls a tracking session shows (the Ask path type).
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WorkTypeDialog extends DialogFragment {

	/**
	 * Called only when the user picks a row; Cancel dismisses the dialog without calling it.
	 */
	public interface Listener {
		void onWorkTypeSelected(PathWorks.PathType selectedType);
	}

	// the choices, in the order of the labels below
	private static final PathWorks.PathType[] TYPES = { PathWorks.PathType.Normal, PathWorks.PathType.Lqt, PathWorks.PathType.Both };

	/**
	 * Set through setListener before the dialog is shown; while it is null, a pick is dropped.
	 */
	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The labels must stay in the same order as TYPES, since the tapped row's index selects
		// the type.
		String[] labels = { getString(R.string.path_type_normal), getString(R.string.path_type_lqt), getString(R.string.path_type_both) };
		// The title view uses the launcher icon and the app name, and the Cancel button has no
		// handler of its own, so it only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position, 0 to 2; for example, which 1 gives
						// PathType.Lqt.
						if (listener != null) listener.onWorkTypeSelected(TYPES[which]);
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
