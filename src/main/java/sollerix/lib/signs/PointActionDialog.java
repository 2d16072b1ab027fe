// Asks what to add at the current position: a way point, a sign post, a work item or one of the extra work kinds.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Reports 0 for a way point, 1 for a sign post, 2 for a work item and 3 for an extra work kind.
 * The last choice is listed only when an extra kind is available; its label names those kinds.
 */
public class PointActionDialog extends DialogFragment {

	public interface OnActionSelectedListener {
		void onActionSelected(int which);
	}

	private OnActionSelectedListener listener;

	public void setOnActionSelectedListener(OnActionSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayList<String> labels = new ArrayList<String>();
		labels.add(getString(R.string.label_data_points));
		labels.add(getString(R.string.label_sign_post));
		labels.add(getString(R.string.label_data_works));
		StringBuilder extra = new StringBuilder();
		for (WorkItem item : WorkItem.listExtraAvailable()) {
			if (extra.length() > 0) extra.append(", ");
			extra.append(getString(item.getKind()));
		}
		if (extra.length() > 0) labels.add(extra.toString());
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onActionSelected(which);
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
