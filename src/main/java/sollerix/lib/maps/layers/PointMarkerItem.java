/*
 * A marker item for a route point, with a caller-given icon and name and an empty description,
 * shown in a bubble with that icon.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;

public class PointMarkerItem extends MapMarkerItem {

    private Point point;

    public PointMarkerItem(Point point, Drawable icon, String name) {
        super(name, "", point.getPoint());
        this.point = point;
        super.setImage(icon);
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        // The position is read from the wrapped point on every call, not from the one stored at
        // construction.
        return this.point.getPoint();
    }

    @Override
    public void showInBubble(MarkerBubble bubble, MapView mMapView) {
        bubble.showForItem(this, super.getImage());
    }
}
