// First-start dialog that says why each missing permission is needed and then asks for them.
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.permissions.Permission;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The host activity is the listener. OK asks the host to request the missing permissions (or, if
 * none is missing, closes with false); cancel closes with true, and the host then ends.
 */
public class PermissionRequestDialog extends DialogFragment {

	public interface PermissionRequestListener {
		void onPermissionDialogClosed(boolean cancelled);
		void requestMissingPermissions();
	}

	private PermissionList permissionList;

	public void setPermissionList(PermissionList permissionList) {
		this.permissionList = permissionList;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StringBuilder text = new StringBuilder();
		for (Permission permission : permissionList) {
			if (!permission.isGranted()) {
				text.append("\n").append(getString(permission.getRequestCode())).append("\n");
			}
		}
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogTitles.createTitleView(getActivity().getLayoutInflater(), 0, getString(R.string.app_name)))
				.setMessage(text.toString())
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionRequestListener listener = (PermissionRequestListener) getActivity();
						if (permissionList.getNotGranted().length == 0) {
							listener.onPermissionDialogClosed(false);
						} else {
							permissionList.saveRequested();
							listener.requestMissingPermissions();
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PermissionRequestListener) getActivity()).onPermissionDialogClosed(true);
					}
				})
				.create();
	}
}
