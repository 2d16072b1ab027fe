/*
 * Marker item that keeps its own title, description and image, so they can change after creation
 * and be shown in a MarkerBubble.
 */
package sollerix.lib.maps.providers;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;

public class MapMarkerItem extends org.oscim.layers.marker.MarkerItem {
    private String title;
    private String description;
    private String subDescription;
    private Drawable image;
    private Object tag;

    /**
     * The superclass gets the initial title and description; later setters change only the copies
     * here, which getTitle() and the bubble read.
     */
    public MapMarkerItem(String title, String description, org.oscim.core.GeoPoint geoPoint) {
        super(title, description, geoPoint);
        this.title = title;
        this.description = description;
        this.subDescription = null;
        this.image = null;
        this.tag = null;
    }

    /**
     * Hands over its own image; MarkerBubble.showForItem() does nothing when it is null, so an
     * item needs an image to get a bubble.
     */
    public void showInBubble(MarkerBubble bubble, MapView mapView) {
        bubble.showForItem(this, image);
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubDescription() {
        return subDescription;
    }

    public Drawable getImage() {
        return image;
    }
}
