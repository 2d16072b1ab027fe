// Vector tile layer that passes its taps and presses to a GestureListener, as GestureTileLayer does for raster maps.
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.GestureListener;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * Vector tile layer that also receives map gestures as an oscim GestureListener and reports taps
 * and presses to the app's own listener in latitude and longitude.
 */
public class MapLayerUpdater extends VectorTileLayer implements org.oscim.event.GestureListener {
    private GestureListener listener;

    public MapLayerUpdater(Map map, TileSource tileSource) {
        super(map, tileSource);
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onGesture(Gesture gesture, MotionEvent event) {
        // Without a listener no gesture is consumed.
        if (listener == null)
            return false;

        // The event's screen pixel is turned into a geographic point through the current viewport
        // once, and every branch below passes that same point on.
        GeoPoint p = mMap.viewport().fromScreenPoint(event.getX(), event.getY());

        // Each branch returns the listener's answer, so the listener decides whether the gesture
        // is consumed.
        if (gesture instanceof Gesture.Tap)
            return listener.onTap(p.getLatitude(), p.getLongitude(), event);
        else if (gesture instanceof Gesture.LongPress)
            return listener.onLongPress(p.getLatitude(), p.getLongitude(), event);
        else if (gesture instanceof Gesture.DoubleTap)
            return listener.onDoubleTap(p.getLatitude(), p.getLongitude(), event);
        else if (gesture instanceof Gesture.Press)
            return listener.onPress(p.getLatitude(), p.getLongitude(), event);
        // Any other gesture kind is never consumed.
        return false;
    }

    @Override
    public void onDetach() {
        // Dropping the listener before the layer detaches means a later gesture returns false
        // instead of calling an outdated listener.
        listener = null;
        super.onDetach();
    }
}
