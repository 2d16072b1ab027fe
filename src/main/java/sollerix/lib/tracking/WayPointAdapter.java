/*
 * Feeds the waypoint icon set from WayPointIcons to a list or spinner, one row per icon with its
 * image and label. Item ids are the icon ids, and positionOf maps a stored symbol number back to a
 * row position.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class WayPointAdapter extends BaseAdapter implements SpinnerAdapter {
	private WayPointIcons	icons;
	private LayoutInflater	inflater;

	public WayPointAdapter(Context context, boolean includeCommon) {
		inflater = LayoutInflater.from(context);
		icons = new WayPointIcons(context, includeCommon);
	}

	/**
	 * Symbol 0 (unset) is shown as 1; indexOfId clamps further and falls back to position 0 when
	 * no icon has the id.
	 */
	public int positionOf(int symbol) {
		if (symbol == 0) symbol = 1;
		return icons.indexOfId(symbol);
	}

	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return icons.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		WayPointIcon wptIcon = icons.get(position);

		ViewHolder holder = null;

		// A recycled row is dropped and a fresh one inflated when its holder's id differs from the
		// icon's id.
		if (view != null) {
			holder = (ViewHolder) view.getTag();
			if (holder.id != wptIcon.getId()) {
				view = null;
			}
		}
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_point_ico, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.imgType);
			holder.nameView = (TextView) view.findViewById(R.id.txtName);
			view.setTag(holder);
		}
		// Image and label are set on every call, for reused and new rows alike.
		holder.icon.setImageResource(wptIcon.getImageRes());
		holder.nameView.setText(wptIcon.getLabel());
		return view;
	}

	private class ViewHolder {
		public long id;
		public ImageView icon;
		public TextView nameView;
	}
}
