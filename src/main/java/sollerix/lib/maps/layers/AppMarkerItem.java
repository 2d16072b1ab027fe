/*
 * Wraps an App as a map marker item that takes its title, description, position and image from the
 * app. When shown, it hands the app to an AppBubble so that a click can open it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.App;
import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import org.oscim.android.MapView;

public class AppMarkerItem extends MapMarkerItem {

    private App app;

    public AppMarkerItem(App app) {
        super(app.getName(), app.getDescription(), new org.oscim.core.GeoPoint(app.getLatitude(), app.getLongitude()));
        this.app = app;
        super.setImage(app.getDrawable());
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return super.getPoint();
    }

    @Override
    public void showInBubble(MarkerBubble bubble, MapView mMapView) {
        // Other bubble types show the item with no app to open.
        if(bubble instanceof AppBubble) {
            ((AppBubble)bubble).setApp(app);
        }
        bubble.showForItem(this, super.getImage());
    }
}
