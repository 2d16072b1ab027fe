/*
 * Adapts the TrackType items, including separators that can't be selected, for views and
 * drop-downs, and maps between list positions and type IDs. The ArrayAdapter base is given no
 * data; the count and the items come from the types list.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackTypeAdapter extends ArrayAdapter{
	
	private LayoutInflater inflater;
	private TrackType.ItemList types;

	public TrackTypeAdapter(Context ctx) {
		super(ctx, 0, 0);
		inflater = LayoutInflater.from(ctx);
		this.types = TrackType.getItems();
	}

	/**
	 * Returning false makes list views consult isEnabled, which disables separator rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public TrackType.Item getType(int position) {
		return types.get(position);
	}
	
	/**
	 * A typeId of 0 means the default type; -1 is returned when no item has the ID.
	 */
	public int indexOfType(int typeId) {
		if(typeId == 0)
			typeId = TrackType.getDefaultTypeId();
		
		for(int i = 0; i<types.size(); i++) {
			if(types.get(i).typeId == typeId)
				return i;
		}
		return -1;
	}
	
	public int typeIdAt(int pos) {
		return types.get(pos).typeId;
	}
	
	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		return bindView(view, position);
	}

	@Override
	public Object getItem(int position) {
		return getType(position);
	}

	@Override
	public long getItemId(int position) {
		return types.get(position).typeId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return bindView(view, position);
	}

	@Override
	public boolean isEnabled(int position) {
		return !types.get(position).separator;
	}
	
	/**
	 * typeId holds the row position the view was built for, not a type ID.
	 */
	private class TypeViewHolder {
		int typeId;
		ImageView icon;
		TextView label;
	}
	
	private View bindView(View view, int typeIndex) {
		TrackType.Item item = types.get(typeIndex);
		TypeViewHolder viewHolder = null;
		
		// A recycled view is kept only when it was built for the same position, because separator
		// rows and type rows use different layouts.
		if(view!=null) {
			viewHolder = (TypeViewHolder)view.getTag();
			if(viewHolder.typeId!=typeIndex) {
				viewHolder = null;
				view = null;
			}
		}
		if(view==null)
		{
			viewHolder = new TypeViewHolder();
			viewHolder.typeId = typeIndex;
			if(item.separator) {
				view = inflater.inflate(R.layout.list_item_separator, null);
			}
			else {
				view = inflater.inflate(R.layout.list_item_track_type, null);
				viewHolder.icon = (ImageView)view.findViewById(R.id.img);
				viewHolder.label = (TextView)view.findViewById(R.id.txt);
			}
			view.setTag(viewHolder);
		}
		
		// Separator rows have no icon or label to fill.
		if(!item.separator) {
			TrackType.TrackTypeEnum type = item.type;
			viewHolder.icon.setImageResource(type.getIconRes());
			viewHolder.label.setText(type.getNameRes());
		}
		
		return view;
	}

}
