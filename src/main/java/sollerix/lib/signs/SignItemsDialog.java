/*
 * Shows a modal list of one sign's side items for a single direction and lets the user add, edit
 * and delete them before confirming. setSign must run before the dialog is created, because
 * onCreateDialog builds the adapter from the sign's items filtered by that direction. Adding and
 * editing both open a child SignItemDialog, whose callbacks update the adapter, the sign and the
 * empty-state views. Pressing OK hands the sign and direction to the listener and closes the
 * dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class SignItemsDialog extends DialogFragment implements SignListAdapter.DeleteListener, SignItemDialog.Listener{
	
	private Sign sign;
	private Sign.Direction direction;
	private SignListAdapter itemAdapter;
	
	private TextView noItemsText;
	private ListView itemList;
	
	private Activity activity;

	private SignItemsListener listener;
	
	/**
	 * Switches between the placeholder text and the list. INVISIBLE keeps the hidden view's space
	 * in the layout. It must run after every change to the adapter's contents.
	 */
	private void updateEmptyState(){
		if (itemAdapter.getCount() == 0){
			noItemsText.setVisibility(View.VISIBLE);
			itemList.setVisibility(View.INVISIBLE);
		} else{
			noItemsText.setVisibility(View.INVISIBLE);
			itemList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The adapter holds SideSign items, so the cast matches what onItemAdded puts in.
	 */
	private void editItemAt(int index){
		SideSign selected = (SideSign) itemAdapter.getItem(index);
		showItemEditor(selected);
	}

	private void addNewItem(){
		showItemEditor(null);
	}
	
	/**
	 * A null item opens the editor for a new item, and the current direction's degrees are passed
	 * along with it. The editor is shown through the child fragment manager, so it is hosted
	 * inside this dialog fragment, and this class receives its Listener callbacks.
	 */
	private void showItemEditor(SideSign item){
		SignItemDialog editDialog = new SignItemDialog();
		editDialog.setItem(item, direction.getDegrees());
		editDialog.setListener(this);
		editDialog.show(super.getChildFragmentManager(), "SignItem");
	}
	
	/**
	 * The listener is optional; the dialog is dismissed whether or not one is set.
	 */
	private void applyChanges(){
		if (listener != null)
			listener.onSignItemsApplied(sign, direction);
		super.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		
		Shared.lockOrientation(activity);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);

		View layout = inflater.inflate(R.layout.dialog_sign_items, null);
		
		// The adapter only sees items for this direction, so additions must also be written to the
		// sign itself (see onItemAdded).
		itemAdapter = new SignListAdapter(activity, sign.getItems().filterByDirection(direction));
		itemAdapter.setDeleteListener(this);
		
		noItemsText = (TextView) layout.findViewById(R.id.txtNoItems);
		// In Simple sign mode the empty-state text is replaced with a message for that mode.
		if (Shared.AppConfig.getSignType() == Sign.Type.Simple)
			noItemsText.setText(R.string.sign_items_no_simple);
		
		itemList = (ListView)layout.findViewById(R.id.list);
		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editItemAt(position);
			}
		});
		updateEmptyState();
		
		builder.setView(layout);
		
		builder.setPositiveButton(R.string.label_ok,  
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyChanges();
			}});

		// This handler does nothing; the real add action is attached in onStart, once the dialog's
		// buttons exist.
		builder.setNeutralButton(R.string.label_add, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, 
				direction.getIcon(), super.getString(R.string.sign_items)));
		
		AlertDialog dialog = builder.create();
		// Back presses and outside taps don't close the dialog, so leaving it goes through OK.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
	}

	/**
	 * side is given in degrees and converted to a Direction. Call this before the dialog is shown.
	 */
	public void setSign(Sign value, int side){
		sign = value;
		direction = Sign.Direction.fromDegrees(side);
	}
	
	public void setListener(SignItemsListener value){
		listener = value;
	}
	
	/**
	 * The item is added to the adapter's filtered list and to the sign's full item list. This
	 * makes it appear now and keeps it for when the changes are applied.
	 */
	@Override
	public void onItemAdded(SideSign sideSign) {
		itemAdapter.addSign(sideSign);
		sign.getItems().add(sideSign);
		updateEmptyState();
	}

	@Override
	public void onItemChanged(SideSign sideSign) {
		itemAdapter.notifyDataSetChanged();
		updateEmptyState();
	}

	/**
	 * Removes the deleted item from the sign's full item list, then refreshes the empty-state
	 * views.
	 */
	@Override
	public void onSignRemoved(SideSign sideSign) {
		sign.removeItem(sideSign);
		updateEmptyState();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		AlertDialog dialog = (AlertDialog)getDialog();
		// getDialog can be null when the fragment has no dialog, and then there is no button to
		// rewire.
		if (dialog == null)
			return;

		// override onClick for neutral button so the dialog stays open
		dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	addNewItem();
            }
        });
	}
	
	public interface SignItemsListener{
		void onSignItemsApplied(Sign sign, Sign.Direction direction);
	}
}
