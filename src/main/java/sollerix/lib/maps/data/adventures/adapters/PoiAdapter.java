/*
 * Feeds a list view with an adventure's points of interest, leaving out those marked as signs, and
 * draws each row with a type icon, a name, a bearing arrow and a distance. The constructor
 * flattens the points of all activities into one Pois list. setLocation recomputes each point's
 * bearing, re-sorts the list by distance and refreshes the view. setOrientation only changes the
 * heading that is subtracted from each bearing. Until a location arrives, rows show no distance
 * and an unrotated arrow.
 */
package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PoiAdapter extends BaseAdapter {

    private Pois pois;
    private LayoutInflater inflater;
    /**
     * Heading subtracted from each bearing so the arrow points relative to the device; it starts
     * at 0.
     */
    private float orientation;
    /**
     * Stays null until setLocation receives a non-null point; getView treats null as meaning no
     * distance is known.
     */
    private TrackPoint location;

    public PoiAdapter(Context context, Adventure adv) {
        this.inflater = LayoutInflater.from(context);
        this.pois = new Pois();
        for (PoiActivity activity: adv.getActivities()) {
            for (Poi poi: activity.getPois()) {
                if (!poi.isSign()) pois.add(poi);
            }
        }
    }

    public void setOrientation(float orientation) {
        this.orientation = orientation;
        super.notifyDataSetChanged();
    }

    public void setLocation(TrackPoint location) {
        // A null location is ignored, which keeps the previous location, bearings and order.
        if (location == null) return;
        this.location = location;
        for (Poi poi: pois) poi.initBearing(location);
        // Sorting moves points to new positions, so after each location update getItem and
        // getItemId (which is just the position) refer to different points.
        pois.sortBy(Pois.SortOrder.Distance);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int pos) {
        return pois.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View reuse, ViewGroup parent) {
        ViewHolder holder = null;
        Poi poi = pois.get(pos);
        if (reuse != null) holder = (ViewHolder) reuse.getTag();
        // A recycled row is reused only if its holder was built for the same point id; otherwise a
        // fresh row is inflated and tagged.
        if (holder == null || holder.poiId != poi.getId()) reuse = null;
        if (reuse == null) {
            reuse = inflater.inflate(R.layout.list_item_poi_short, null);
            holder = new ViewHolder();
            holder.poiId = poi.getId();
            holder.typeView = (ImageView) reuse.findViewById(R.id.imgType);
            holder.nameView = (TextView) reuse.findViewById(R.id.txtName);
            holder.bearingView = (ImageView) reuse.findViewById(R.id.imgBearing);
            holder.distanceView = (TextView) reuse.findViewById(R.id.txtDistance);
            reuse.setTag(holder);
        }
        holder.typeView.setImageResource(poi.getImage());
        holder.nameView.setText(poi.getName());
        if (location == null) {
            holder.distanceView.setText("");
            holder.bearingView.setRotation(0);
        }
        else {
            float distance = poi.getDistance();
            // The arrow image is picked by distance band: above 100000 the plain arrow, above
            // 50000 green, above 1000 blue, otherwise red; for example 750 gives red.
            if (distance > 100000) {
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow);
            }
            else if (distance > 50000) {
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_green);
            }
            else if (distance > 1000) {
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_blue);
            }
            else {
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_red);
            }
            // Values below 500 go through the altitude formatter and the rest through the
            // multi-line distance formatter, so 750 takes the distance formatter.
            if (distance < 500) {
                holder.distanceView.setText(TrackingData.formatAltitude(distance));
            }
            else {
                holder.distanceView.setText(TrackingData.formatDistanceLines(distance));
            }
            // The rotation in degrees is bearing minus heading: a bearing of 90 with orientation
            // 30 turns the arrow by 60.
            holder.bearingView.setRotation(poi.getBearing() - this.orientation);
        }
        return reuse;
    }

    private class ViewHolder {
        public long poiId;
        public ImageView typeView;
        public TextView nameView;
        public ImageView bearingView;
        public TextView distanceView;
    }
}
