/*
 * Backs spinners with a list of (id, text) options: OptionList builds the entries in insertion
 * order, and the adapter shows each entry's text in a large single-line row. Row position and
 * option id are separate, so callers map between them with indexOfId and get(position).getId();
 * getItemId returns the position, not the option id.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OptionListAdapter extends BaseAdapter {
	public static class OptionList extends ArrayList<OptionItem> {
		private OptionList() {
			super();
		}

		public static OptionList create() {
			return new OptionList();
		}

		/**
		 * Returns the new entry so a caller can keep it; duplicate ids are accepted, and indexOfId
		 * then finds the first one.
		 */
		public OptionItem add(int id, String text) {
			OptionItem item = new OptionItem(id, text);
			super.add(item);
			return item;
		}
	}

	public static class OptionItem {
		private int id;
		private String text;

		OptionItem(int id, String text) {
			this.id = id;
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public String getText() {
			return text;
		}
	}

	private LayoutInflater inflater;
	private OptionList options;

	private class OptionViewHolder {
		int position;
		TextView label;
	}

	public OptionListAdapter(Context context, OptionList options) {
		inflater = LayoutInflater.from(context);
		this.options = options;
	}

	/**
	 * Linear scan; returns -1 when no option carries the id, e.g. ids {1, 2, 3} searched for 5.
	 */
	public int indexOfId(int id) {
		for(int i = 0; i < options.size(); i++)
			if (options.get(i).getId() == id) return i;
		return -1;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused only if its holder was created for this same position;
		// otherwise a fresh row is inflated, so a row is never rebound to a different position.
		OptionViewHolder holder = null;
		if (view != null) {
			holder = (OptionViewHolder) view.getTag();
			if (holder.position != position)
				view = null;
		}

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_simple_big, null);
			holder = new OptionViewHolder();
			holder.position = position;
			holder.label = (TextView) view.findViewById(R.id.txtValue);
			view.setTag(holder);
		}

		// Guards against a position past the end, leaving the label unchanged.
		if(position < options.size())
			holder.label.setText(options.get(position).getText());
		return view;
	}
}
