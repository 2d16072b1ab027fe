// First-start dialog that lets the user choose the folder for the maps among the device's storage volumes.
package sollerix.lib.activities;

import sollerix.lib.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Offers a "maps" folder on each storage volume the app can write to. The chosen path ends with a
 * separator, as the map path must; cancelling reports null.
 */
public class PathPickerDialog extends DialogFragment {

	public interface PathPickerListener {
		void onPathChosen(String path);
	}

	private PathPickerListener listener;

	public void setListener(PathPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<String> paths = new ArrayList<>();
		for (File dir : getActivity().getExternalFilesDirs(null)) {
			if (dir != null) {
				paths.add(new File(dir, "maps").getAbsolutePath() + File.separator);
			}
		}
		if (paths.isEmpty()) {
			paths.add(new File(getActivity().getFilesDir(), "maps").getAbsolutePath() + File.separator);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.prefs_map_maps_folder_desc)
				.setItems(paths.toArray(new String[paths.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new File(paths.get(which)).mkdirs();
						choose(paths.get(which));
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choose(null);
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		choose(null);
	}

	private void choose(String path) {
		if (listener != null) {
			listener.onPathChosen(path);
		}
	}
}
