// Plain dialog for a map POI that has no linked page: shows its image and name.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class PoiDialogFragment extends DialogFragment {

	private int imageRes;
	private String name;

	public void setContent(int imageRes, String name) {
		this.imageRes = imageRes;
		this.name = name;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), imageRes, name))
				.setPositiveButton(R.string.label_ok, null)
				.create();
	}
}
