// Asks before deleting the downloaded tiles (cache folder) of one map, then tells the listener.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import java.io.File;

/**
 * Call init before the dialog is shown, because onCreateDialog reads the title of tileSource
 * straight away and a click on Delete uses tileSource and the listener.
 */
public class DeleteMapDialog extends DialogFragment {

	public interface MapDeleteListener {
		void onMapDeleted();
	}

	private MapTileSource tileSource;
	private MapDeleteListener listener;

	public void init(MapTileSource tileSource, MapDeleteListener listener) {
		this.tileSource = tileSource;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createDefaultTitleView(inflater, tileSource.getTitle()))
				.setMessage("\n" + getString(R.string.map_delete_cache) + "\n")
				.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCache();
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.create();
	}

	/**
	 * Removes the whole folder named by getMapFile and then recomputes the stored size of the
	 * source. Both happen before the listener runs, so a listener that redraws the map list
	 * already sees the new, smaller size.
	 */
	private void deleteCache() {
		FileUtils.deleteRecursively(new File(tileSource.getMapFile()));
		tileSource.updateFileSize();

		// The listener is optional; without one, the tiles are still deleted.
		if (listener != null)
			listener.onMapDeleted();
	}
}
