// Quick choice among the selected projects, with a way on to the list of all projects.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Lists the names of the works that WorkList.loadSelected returns. A tap reports the Work at that
 * index, and the neutral button hands over to onSelectProject without passing a work. Cancel
 * reports nothing.
 */
public class ProjectPickerDialog extends DialogFragment {

	public interface ProjectPickListener {
		void onProjectPicked(Work work);
		/**
		 * The user asked for the list of all projects.
		 */
		void onSelectProject();
	}

	private ProjectPickListener listener;

	public void setListener(ProjectPickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list is reloaded each time the dialog is created, and it is final so the click
		// handler can use it. Names are filled in list order, so the index a tap gives matches
		// works.get directly, as in works[2] for the third row.
		final WorkList works = WorkList.loadSelected();
		String[] names = new String[works.size()];
		for (int i = 0; i < names.length; i++) names[i] = works.get(i).getName();
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.msg_select_project)))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null listener makes the tap do nothing beyond closing the list.
						if (listener != null) listener.onProjectPicked(works.get(which));
					}
				})
				.setNeutralButton(R.string.menu_projects, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onSelectProject();
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
