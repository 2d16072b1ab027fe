/*
 * Lists the kinds of update a VersionChecker reports as pending (book, data, map, help) and lets
 * the user untick them. On Yes, the choices are written into the checker's update flags and the
 * checker is handed to the listener. A single pending item is shown as plain text with its size,
 * and several are shown in a list whose rows toggle a checkbox on click.
 */
package sollerix.lib.download;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class UpdateDialog extends android.support.v4.app.DialogFragment {

	private VersionChecker updates;
	private UpdateItemList items;
	private UpdateListener listener;
	
	public interface UpdateListener {
		void onConfirm(VersionChecker updates);
		void onCancel();
	}
	
	/**
	 * Selections reach the checker only when a listener exists; the dialog is dismissed either
	 * way.
	 */
	private void confirm() {
		if (listener != null) {
			items.applySelections(updates);
			listener.onConfirm(updates);
		}
		
		super.dismiss();
	}
	
	private void cancel() {
		if (listener != null) {
			listener.onCancel();
		}
		
		super.dismiss();
	}
	
	/**
	 * Type is 1 book, 2 data, 3 map or 4 help, matching applySelections, and every item starts
	 * checked.
	 */
	private class UpdateItem {
		
		private int type;
		private int titleRes;
		private String sizeText;
		private boolean checked = true;
		
		UpdateItem(int type, int titleRes, int size) {
			this.type = type;
			this.titleRes = titleRes;
			
			// Size 0 shows no text. Otherwise the size is divided by 1024 and labelled MB, then
			// divided again and labelled GB if that exceeds 1024, with at most one decimal in the
			// default locale. Example: 2048 gives "2 MB" and 1572864 gives "1.5 GB".
			if (size == 0) {
				sizeText = "";
			} else {
				float mb = size / 1024f;
				
				String unitText = " MB";
				
				if (mb > 1024f) {
					mb = mb / 1024f;
					unitText = " GB";
				}
				
				NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(0);
				sizeText = nf.format(mb) + unitText;
			}
		}
		
	}
	
	
	private class UpdateItemList extends ArrayList<UpdateItem> {
		
		/**
		 * Adds items only for kinds reported as pending, leaving out data and map while their
		 * service is already running. Only the map item carries a size.
		 */
		private UpdateItemList(VersionChecker updates) {
			if (updates.bookNeedsUpdate()) {
				super.add(new UpdateItem(
					1,
					R.string.label_updates_found_1,
					0));
			}
			
			if (updates.dataNeedsUpdate() && ! AdventureService.isRunning()) {
				super.add(new UpdateItem(
					2,
					R.string.label_updates_found_2,
					0));
			}
			
			if (updates.mapNeedsUpdate() && ! TileDownloadService.isRunning()) {
				super.add(new UpdateItem(
					3,
					R.string.label_updates_found_3,
					updates.getRemote().getMapSize()));
			}
			
			if (updates.helpNeedsUpdate()) {
				super.add(new UpdateItem(
					4,
					R.string.label_updates_found_4,
					0));
			}
		}
		
		/**
		 * All four flags are cleared first, so a kind missing from the list stays off and each
		 * listed kind takes its checked state.
		 */
		private void applySelections(VersionChecker updates) {
			VersionChecker.UpdateFlags flags = updates.getFlags();
			
			flags.setMapUpdate(false);
			flags.setBookUpdate(false);
			flags.setDataUpdate(false);
			flags.setHelpUpdate(false);
			
			for (UpdateItem item : this) {
				switch (item.type) {
				case 3:
					flags.setMapUpdate(item.checked);
					break;
						
				case 1:
					flags.setBookUpdate(item.checked);
					break;
						
				case 2:
					flags.setDataUpdate(item.checked);
					break;
						
				case 4:
					flags.setHelpUpdate(item.checked);
					break;
				}
			}
		}
	}
	
	private class UpdateAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private UpdateItemList items;
		
		private UpdateAdapter(Context context, UpdateItemList items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convView, ViewGroup arg2) {
	        final UpdateItem item = items.get(position);
        	
			ViewHolder holder = null;
			
			// A recycled row is reused only if it was built for this same position; otherwise a
			// fresh row is inflated.
			if (convView != null) {
		        holder = (ViewHolder) convView.getTag();
		        if (holder.position != position) convView = null;
			}
			
			if (convView == null) {
				convView = inflater.inflate(R.layout.list_item_update, null);
				holder = new ViewHolder();
				holder.position = position;
				holder.checkBox = (CheckBox) convView.findViewById(R.id.chk);
				holder.titleView = (TextView) convView.findViewById(R.id.txt);
				holder.sizeView = (TextView) convView.findViewById(R.id.size);
		        convView.setTag(holder);
			}
			
			holder.titleView.setText(item.titleRes);
			holder.checkBox.setChecked(item.checked);
			holder.sizeView.setText(item.sizeText);
			
			final CheckBox checkBox = holder.checkBox;
			
			/*
			 * Toggle the item's selection when the row is clicked
			 */
			convView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Flips the flag that applySelections reads and mirrors it on the checkbox.
					boolean checked = ! item.checked;
					item.checked = checked;
					checkBox.setChecked(checked);
				}
			});
			
			return convView;
		}
	}
	
	private class ViewHolder {
		int position;
		TextView titleView;
		TextView sizeView;
		CheckBox checkBox;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system restores was never configured, so it closes instead of showing.
		if (updates == null) {
			super.setShowsDialog(false);
			super.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = (Activity) super.getActivity();
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_update, null);
		items = new UpdateItemList(updates);
		
		// With one item no checkboxes are shown, so it stays checked and Yes applies it.
		if (items.size() == 1) {
			view.findViewById(R.id.info).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.txtItem)).setText(items.get(0).titleRes);
			((TextView) view.findViewById(R.id.txtSize)).setText(items.get(0).sizeText);
		} else {
			ListView lv = (ListView) view.findViewById(R.id.list);
			lv.setVisibility(View.VISIBLE);
			lv.setAdapter(new UpdateAdapter(activity, items));
		}
		
		String titleText = activity.getString(R.string.label_updates);
		View customTitle = DialogTitles.createDefaultTitleView(inflater, titleText);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		
		builder.setPositiveButton(R.string.label_yes, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				confirm();
			}
		});
		
		builder.setNegativeButton(R.string.label_no, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancel();
			}
		});
		
		builder.setCustomTitle(customTitle);
		builder.setTitle(null);
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	/**
	 * Must be called before the dialog is created: onCreateDialog() builds the item list from updates. Without
	 * a listener, confirming applies no selections.
	 */
	public void configure(VersionChecker updates, UpdateListener listener) {
		this.updates = updates;
		this.listener = listener;
	}

}
