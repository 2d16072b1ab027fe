// Grid of the work item kinds; reports the type code of the kind picked.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemGridAdapter;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Shows the kinds that WorkItemGridAdapter lists in a three-column grid. A tap reports the tapped
 * WorkItem's type id and then closes the dialog. Call configure before the dialog is created,
 * because the adapter reads both flags only once, in onCreateDialog.
 */
public class PointPickerDialog extends DialogFragment {

	public interface Listener {
		void onPointPicked(int pointId);
	}

	/**
	 * Both flags are false unless configure sets them, which leaves the adapter's narrowest
	 * listing.
	 */
	private boolean allowRestricted;
	private boolean lightsOnly;
	private Listener listener;

	/**
	 * allowRestricted also lists the kinds that hold child items; lightsOnly lists only the extra kinds.
	 */
	public void configure(boolean allowRestricted, boolean lightsOnly) {
		this.allowRestricted = allowRestricted;
		this.lightsOnly = lightsOnly;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Forwards to show; the flags and listener must already be set by then.
	 */
	public void showPicker(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final WorkItemGridAdapter adapter = new WorkItemGridAdapter(getActivity(), allowRestricted, lightsOnly);
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no listener the tap is dropped, but the dialog still closes on the next
				// line.
				if (listener != null)
					listener.onPointPicked(((WorkItem) adapter.getItem(position)).getTypeId());
				dismiss();
			}
		});
		// Cancel has no handler, so cancelling reports nothing to the listener.
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name)))
				.setView(grid)
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}
}
