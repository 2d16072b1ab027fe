// List of all projects; reports the one tapped.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Works like ProjectPickerDialog, but lists every work from WorkList.loadAll and has no button
 * leading to another list.
 */
public class ProjectSelectDialog extends DialogFragment {

	public interface ProjectSelectListener {
		void onProjectSelected(Work work);
	}

	private ProjectSelectListener listener;

	public void setListener(ProjectSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Names are filled in the order of works, so the tapped index maps straight back to its
		// Work. An empty list leaves only the cancel button.
		final WorkList works = WorkList.loadAll();
		String[] names = new String[works.size()];
		for (int i = 0; i < names.length; i++) names[i] = works.get(i).getName();
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.msg_select_project)))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, a tap only closes the dialog.
						if (listener != null) listener.onProjectSelected(works.get(which));
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
