/*
 * Feeds a spinner with the track render type names from a string array resource, using each name's
 * position as its item ID. Rows are inflated once and recycled as given, with only the text
 * replaced.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class RenderTypeAdapter extends BaseAdapter implements
		SpinnerAdapter {

	private LayoutInflater inflater;
	private String[] renderTypes;

	public RenderTypeAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		renderTypes = ctx.getResources().getStringArray(R.array.trackRenderTypes);
	}

	@Override
	public int getCount() {
		return renderTypes.length;
	}

	@Override
	public Object getItem(int position) {
		return renderTypes[position];
	}

	@Override
	public long getItemId(int position) {
		return (long)position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		// A recycled view is reused without checks, because every row shares one layout.
		if(view==null) {
			view = inflater.inflate(R.layout.list_item_track_color, null);
		}

		TextView txt = (TextView)view.findViewById(R.id.txtValue);
		txt.setText(renderTypes[position]);


		return view;
	}
}
