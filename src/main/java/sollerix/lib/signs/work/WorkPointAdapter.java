/*
 * Lists sign types in four groups as a flat sequence of header rows, each followed by its sign
 * rows. A nonzero project id turns on full mode, in which each sign row shows how many points of
 * its type that project holds. CountLoader loads those counts off the UI thread, writes them into
 * the shared SignPoint objects and then refreshes the list. Until a count arrives, its row keeps
 * showing a progress bar.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkPointAdapter extends BaseAdapter {

	private class Row {

		int type;
		boolean isHeader;
		String title;
		SignPoint sign;

		Row(PointGroup group) {
			this.isHeader = true;
			this.title = group.getHeader();
		}

		Row(SignPoint sign) {
			this.type = sign.getType();
			this.sign = sign;
			this.title = sign.getTitle();
		}

	}

	private class RowList extends ArrayList<Row> {
	}

	private LayoutInflater inflater;
	private RowList rows;
	private long projectId;
	private boolean fullMode;

	public WorkPointAdapter(Context context, long projectId) {
		this.projectId = projectId;
		// Project 0 hides the count column, though the counts are still loaded.
		this.fullMode = projectId != 0;
		inflater = LayoutInflater.from(context);
		rows = new RowList();
		// Group i (1 to 4) is built with slugArr[i - 1] as its second argument.
		int[] slugArr = { 5, 6, 3, 8 };
		for (int i = 1; i < 5; i++) {
			PointGroup group = new PointGroup(context.getResources(), i, slugArr[i - 1]);
			rows.add(new Row(group));
			for (SignPoint item : group)
				rows.add(new Row(item));
		}
		// All rows are built before the loader starts, and it works on the same list the adapter
		// displays.
		new CountLoader(this).execute(rows);
	}

	private class CountLoader extends AsyncTask<RowList, Integer, RowList> {

		private WorkPointAdapter adapter;

		CountLoader(WorkPointAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected RowList doInBackground(RowList... params) {
			RowList list = params[0];
			RetryingDatabase db = DatabaseManager.getCurrentPrimary();
			// With no database the counts stay at -1 and the rows keep showing progress.
			if (db == null)
				return list;
			for (Row row : list) {
				// Header rows have no sign and are skipped.
				if (!row.isHeader)
					row.sign.countItems(db, adapter.projectId);
			}
			db.close();
			return list;
		}

		@Override
		protected void onPostExecute(RowList result) {
			// Runs on the UI thread once all counts are set, and redraws the rows with their
			// values.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for header rows.
		return rows.get(position).sign;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Row row = rows.get(position);
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// Views are reused only for their own position, so a header view is never bound as a
			// sign row or the other way round.
			if (holder.position != position) {
				convertView = null;
				holder = null;
			}
		} else
			holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			holder.position = position;
			if (row.isHeader)
				convertView = inflater.inflate(R.layout.list_item_header, null);
			else {
				convertView = inflater.inflate(fullMode ? R.layout.list_item_lqt_point_full : R.layout.list_item_lqt_point, null);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.imgType);
				if (fullMode) {
					holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
					holder.value = (TextView) convertView.findViewById(R.id.value);
				}
			}
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			convertView.setTag(holder);
		}

		holder.name.setText(row.title);

		if (!row.isHeader) {
			holder.typeIcon.setImageDrawable(row.sign.getDrawable());
			if (fullMode) {
				int value = row.sign.getCount();
				// A count of -1 means it has not loaded yet, and the progress bar stays visible
				// until a real value arrives.
				if (value >= 0) {
					holder.value.setText(Integer.toString(value));
					holder.progress.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be selected; this pairs with areAllItemsEnabled returning false.
		return !rows.get(position).isHeader;
	}

	private class ViewHolder {
		int position;
		ImageView typeIcon;
		TextView name;
		TextView value;
		ProgressBar progress;
	}

}
