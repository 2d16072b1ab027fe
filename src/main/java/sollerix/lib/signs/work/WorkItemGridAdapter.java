/*
 * Supplies a grid of work items, each drawn as a medium icon rendered from the item's SVG path
 * with the item's kind as its label. The list is chosen once in the constructor and not reloaded
 * afterwards. The night flag is passed only to listAvailable and is unused when lightsOnly is set.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid of items from WorkItem.listExtraAvailable() when lightsOnly is set, otherwise from
 * listAvailable(night).
 */
public class WorkItemGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<WorkItem> items;
	private Context context;

	private class WorkItemViewHolder {
		int position;
		ImageView image;
		TextView label;
	}

	public WorkItemGridAdapter(Context context, boolean night, boolean lightsOnly) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = lightsOnly ? WorkItem.listExtraAvailable() : WorkItem.listAvailable(night);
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
	public View getView(int position, View view, ViewGroup parent) {
		WorkItem item = items.get(position);

		WorkItemViewHolder holder = null;
		// A recycled view is reused only if its holder belongs to this position; otherwise a new
		// row is inflated.
		if (view != null) {
			holder = (WorkItemViewHolder) view.getTag();
			if (holder.position != position)
				view = null;
		}

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_workitem, null);
			holder = new WorkItemViewHolder();
			holder.position = position;
			holder.image = (ImageView) view.findViewById(R.id.img);
			holder.label = (TextView) view.findViewById(R.id.txt);
			view.setTag(holder);
		}

		// The bitmap is loaded through SvgBitmap on every bind, whether or not the view was
		// recycled.
		holder.image.setImageBitmap(SvgBitmap.loadBitmap(item.getPath(), SvgBitmap.ViewType.Medium));

		holder.label.setText(item.getKind());

		return view;
	}
}
