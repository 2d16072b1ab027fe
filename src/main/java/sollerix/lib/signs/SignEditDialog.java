// Edits one side of a complex sign: the side signs of that child sign, titled with the side's letter.
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class SignEditDialog extends SignItemsDialog {

	public interface EditListener {
		void onSaved(Sign sign);
	}

	private int letterIcon;

	/**
	 * sign is the side's child sign; isNew tells a child made for this call from a stored one.
	 */
	public void setData(Sign sign, boolean isNew, int letterEnd) {
		super.setSign(sign, sign.getDirection().getDegrees());
		letterIcon = letterEnd;
	}

	public void setListener(final EditListener listener) {
		super.setListener(new SignItemsListener() {
			@Override
			public void onSignItemsApplied(Sign sign, Sign.Direction direction) {
				listener.onSaved(sign);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
		// sides between the four lettered ones have no letter and keep the direction icon
		if (letterIcon != 0)
			dialog.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), letterIcon, getString(R.string.sign_items)));
		return dialog;
	}
}
