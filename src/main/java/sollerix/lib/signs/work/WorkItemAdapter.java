/*
 * Backs a list of work items in which each row shows the item's icon, kind label and parent size,
 * with add, remove and delete buttons. Add and remove change the parent size and store it with
 * insert. Delete asks for confirmation, then removes the row from the workitems table and from the
 * in-memory list. A tap on a row reports its position to the optional Listener. The adapter
 * changes the WorkItemList it was given in place, so getItems reflects deletions.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkItemAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private WorkItemList items;
	private Listener listener;

	public interface Listener {
		void onItemAction(int index);
	}

	/**
	 * Row taps are ignored until setListener is called.
	 */
	private void notifyListener(int index) {
		if (listener == null)
			return;
		listener.onItemAction(index);
	}

	public WorkItemAdapter(Context context, WorkItemList items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	private void confirmDelete(final WorkItem item) {
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
				context.getString(R.string.app_name));
		// Only the Yes button deletes; No just closes the confirmation.
		new AlertDialog.Builder(context).setMessage("\n" + context.getString(R.string.delete_selected) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteItem(item);
					}
				}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
	}

	private void deleteItem(WorkItem item) {
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		// Without a database nothing is deleted, and the item stays in the list.
		if (db == null)
			return;
		db.execSql("delete from workitems where _id = " + item.getId());
		db.close();
		// The list is trimmed only after the database delete, and then the view is refreshed.
		items.remove(item);
		super.notifyDataSetChanged();
	}

	public WorkItemList getItems() {
		return items;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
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
		// Ids are positions, so they shift after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		final WorkItem item = items.get(position);

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view is reused only for the position it was built for. Any other view is
			// dropped and a new one inflated, so each row keeps its own holder.
			if (holder.position != position)
				convertView = null;
		} else
			holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_workitem_child, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.image = (ImageView) convertView.findViewById(R.id.img);
			holder.addButton = (ImageView) convertView.findViewById(R.id.imgAdd);
			holder.removeButton = (ImageView) convertView.findViewById(R.id.imgRemove);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.imgDelete);
			holder.image = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.txt);
			holder.countText = (TextView) convertView.findViewById(R.id.txtCount);
			convertView.setTag(holder);
		}

		// Content and click handlers are bound again on every call, because the item at a position
		// changes after deletions.
		holder.image.setImageBitmap(SvgBitmap.loadBitmap(item.getPath(), SvgBitmap.ViewType.Medium));
		holder.title.setText(item.getKind());
		holder.countText.setText(Integer.toString(item.getParentSize()));

		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setParentSize(item.getParentSize() + 1);
				item.insert();
				notifyDataSetChanged();
			}
		});
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = item.getParentSize();
				// Parent size never drops below 1: at size 1 the tap does nothing, and at size 3
				// it becomes 2.
				if (size < 2)
					return;
				--size;
				item.setParentSize(size);
				item.insert();
				notifyDataSetChanged();
			}
		});
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(item);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener receives the adapter position, not an item id.
				notifyListener(position);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		int position;
		TextView title;
		TextView countText;
		ImageView image;
		ImageView addButton;
		ImageView removeButton;
		ImageView deleteButton;
	}

}
