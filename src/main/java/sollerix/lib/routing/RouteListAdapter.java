/*
 * Feeds candidate routes to a ListView, one row per route showing type icon, type title and
 * colour, length and duration. RouteDialogFragment reads the tapped Route back through getItem.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteListAdapter extends BaseAdapter {
	
    private LayoutInflater inflater;
    private RouteList routes;
    private String ascentFormat;

    public RouteListAdapter(Context context, RouteList routes) { 
        inflater = LayoutInflater.from(context);
        this.routes = routes;
        ascentFormat = context.getString(R.string.label_ascent_time);
    }
    
    /**
     * Splits a count of seconds into minutes and seconds for the label format; minutes are not
     * capped at 60, so 3725 gives 62 and 5.
     */
    private String formatAscentTime(long ascentTime) {
    	int seconds = (int)(ascentTime % 60);
    	int minutes = (int)(ascentTime / 60);
    	return String.format(ascentFormat, minutes, seconds);
    }
    
    public int getCount() {
    	return routes.size();
    }

    public Object getItem(int position) {
        return routes.get(position);
    }

    /**
     * The position doubles as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	Route route = routes.get(position);
    	RouteListHolder holder = null;
    	
    	// A recycled row is kept only if its tag holds a holder made for this same position; any
    	// other row is dropped and a new one inflated.
    	if (convertView != null) {
    		holder = (RouteListHolder) convertView.getTag();
    		if (holder == null || holder.position != position)
    			convertView = null;
    	}
    	
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_route, null);
            holder = new RouteListHolder();
            holder.position = position;
            holder.typeIcon = (ImageView)convertView.findViewById(R.id.imgType);
            holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
            holder.lengthView = (TextView)convertView.findViewById(R.id.txtLength);
            holder.timeView = (TextView)convertView.findViewById(R.id.txtTime);
        }
        
        holder.typeIcon.setBackgroundResource(route.getType().getIconRes());
        // The row shows the route type's title, not the route's own name.
        holder.nameView.setText(route.getType().getTitleRes());
        holder.nameView.setTextColor(route.getType().getColor());
        holder.lengthView.setText(TrackingData.formatDistanceLines(route.getLength()));
        holder.timeView.setText(formatAscentTime(route.getDuration()));
        
        return convertView;
    }
    
    private class RouteListHolder { 
        int position;
    	ImageView typeIcon;
        TextView nameView;
        TextView lengthView;
        TextView timeView;
    }
}
