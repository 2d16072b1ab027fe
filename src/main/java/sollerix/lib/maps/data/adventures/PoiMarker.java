/*
 * Places a point of interest on the map and fills whichever bubble type shows it.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;

public class PoiMarker extends MapMarkerItem {
    private Poi poi;

    public PoiMarker(Poi poi) {
        super(poi.getName(), "", new org.oscim.core.GeoPoint(poi.getLatitude(), poi.getLongitude()));
        this.poi = poi;

        // Uses the POI's own photo first, then its image resource; a resource id of 0 leaves the
        // marker without an image.
        Drawable img = poi.getPhotoBitmap();
        if (img == null) {
            int res = poi.getImage();
            if (res == 0) return ;
            img = AppBase.getContext().getResources().getDrawable(res);
        }

        super.setImage(img);
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return super.getPoint();
    }

    @Override
    public void showInBubble(MarkerBubble bubble, MapView mapView) {
        // A PoiBubble gets an HtmlPoi link built from the coordinates and getTnId, and an
        // AdventureBubble gets the POI itself. Any other bubble gets neither before showForItem.
        if(bubble instanceof PoiBubble)
        		((PoiBubble)bubble).setLink(new HtmlPoi(poi.getLatitude(), poi.getLongitude(), poi.getTnId()));
        else if(bubble instanceof AdventureBubble)
        		((AdventureBubble)bubble).setPoi(poi);
        bubble.showForItem(this, super.getImage());
    }

    public Poi getPoi() {
        return poi;
    }
}
