/*
 * Lists the route types a user can pick when routes are built on request: Fastest, Shortest and
 * Hiking, in that order. getItem returns the RouteType at a position, which RouteDialogFragment
 * turns into a new Route.
 */
package sollerix.lib.routing;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RouteTypeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Route.RouteType[] types;

    public RouteTypeAdapter(Context context) { 
        inflater = LayoutInflater.from(context);
        // The array order fixes the list order and the positions getItem maps back.
        types = new Route.RouteType[3];
        types[0] = Route.RouteType.Fastest;
        types[1] = Route.RouteType.Shortest;
        types[2] = Route.RouteType.Hiking;
    }
    
    public int getCount() {
    	return types.length;
    }

    public Object getItem(int position) {
        return types[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	Route.RouteType type = types[position];
    	RouteTypeHolder holder = null;
    	
    	// A recycled row is reused only when its tag holder was made for this position; otherwise
    	// a new row is inflated.
    	if (convertView != null) {
    		holder = (RouteTypeHolder) convertView.getTag();
    		if (holder == null || holder.position != position)
    			convertView = null;
    	}
    	
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_route_simple, null);
            holder = new RouteTypeHolder();
            holder.position = position;
            holder.typeIcon = (ImageView)convertView.findViewById(R.id.imgType);
            holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
        }
        
        // Icon, title and colour all come from the RouteType itself.
        holder.typeIcon.setBackgroundResource(type.getIconRes());
        holder.nameView.setText(type.getTitleRes());
        holder.nameView.setTextColor(type.getColor());
        
        return convertView;
    }
    
    private class RouteTypeHolder { 
        int position;
    	ImageView typeIcon;
        TextView nameView;
    }
}
