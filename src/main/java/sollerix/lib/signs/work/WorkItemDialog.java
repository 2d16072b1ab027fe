/*
 * Hosts a WorkItemEditor in a dialog fragment that cannot be cancelled, and acts as the editor's
 * host by supplying the context, root view, item and a GPS point built from the item's
 * coordinates. init must be called before the dialog is shown, because onCreateDialog reads the
 * item. OK calls the editor's save, and the editor reports back through onSaved, which notifies
 * the Listener and dismisses. Cancel dismisses at once, or after a confirmation when the editor
 * reports changes. Screen orientation is locked while the dialog exists and unlocked on dismiss.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class WorkItemDialog extends DialogFragment implements WorkItemEditor.WorkItemEditorHost {

	public interface Listener {
		void onSaved(WorkItem item);
	}

	private View rootView;
	private Activity activity;
	private WorkItemEditor presenter;
	private WorkItem workItem;
	private Listener listener;

	private void save() {
		presenter.save();
	}

	private void confirmClose() {
		// With unsaved changes the user must confirm: Yes dismisses without saving, and No keeps
		// the dialog open.
		if (presenter.isChanged()) {
			View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(activity).setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
		} else
			super.dismiss();
	}

	public void init(Listener listener, WorkItem workItem) {
		this.listener = listener;
		this.workItem = workItem;
	}

	@Override
	public void openItem(WorkItem item) {
	}

	@Override
	public void onPhotoSelected(ImageView imageView) {
	}

	@Override
	public void onSaved(WorkItem item) {
		// The listener is optional; the dialog closes either way.
		if (listener != null)
			listener.onSaved(item);
		super.dismiss();
	}

	@Override
	public Context getHostContext() {
		return activity;
	}

	@Override
	public View getRootView() {
		return rootView;
	}

	@Override
	public WorkItem getItem() {
		return workItem;
	}

	@Override
	public TrackPoint getGpsPoint() {
		// Built fresh from the item's stored latitude, longitude and altitude on each call.
		TrackPoint tp = new TrackPoint(workItem.getLatitude(), workItem.getLongitude());
		tp.setAltitude(workItem.getAltitude());
		return tp;
	}

	@Override
	public TrackPoint getMapPoint() {
		return null;
	}

	@Override
	public void onAddClicked() {
	}

	@Override
	public boolean hasPhotoSupport() {
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		activity = super.getActivity();
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		rootView = inflater.inflate(R.layout.activity_workitem, null);

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setView(rootView);

		b.setCancelable(false);
		// The positive button gets a null listener here; its real handler is attached in onShow.
		b.setPositiveButton(R.string.label_ok, null);
		b.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmClose();
			}
		});
		b.setCustomTitle(DialogTitles.createBitmapTitleView(inflater,
				SvgBitmap.loadBitmap(workItem.getPath(), SvgBitmap.ViewType.Small), super.getString(workItem.getKind())));

		AlertDialog dlg = b.create();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		// Listeners set on the button views in onShow replace the dialog's own click handling,
		// which would otherwise dismiss after any button press. The dialog therefore stays open
		// until onSaved or confirmClose dismisses it.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog dlg = (AlertDialog) dialog;
				dlg.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});
				dlg.getButton(AlertDialog.BUTTON2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmClose();
					}
				});
			}
		});

		// Created after activity and rootView are assigned, because the editor is given this host.
		presenter = new WorkItemEditor(this);

		// Existing items (id above 0) open with the keyboard hidden; new items open with it shown.
		if (workItem.getId() > 0)
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		else
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Pairs with lockOrientation in onCreateDialog.
		Shared.unlockOrientation(activity);
		super.onDismiss(dialog);
	}

}
