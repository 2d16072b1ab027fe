/*
 * Adds gesture handling to a bitmap tile layer. It turns the touched screen position into
 * geographic coordinates and passes tap, long-press, double-tap and press events to one optional
 * listener. onGesture picks the private handler by the gesture's class. Each handler returns false
 * when no listener is set; otherwise it builds a Point through toGeoPoint and returns the
 * listener's answer, so the listener decides whether the gesture is consumed. The listener is
 * dropped on detach, so gestures that arrive after detaching are not consumed by this layer.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

public class GestureTileLayer extends org.oscim.layers.tile.bitmap.BitmapTileLayer implements org.oscim.event.GestureListener {
    private GestureListener listener;

    /**
     * Create a new tile layer.
     *
     * @param mapView the Map.
     * @param tileSource the tile source for this layer.
     */
    public GestureTileLayer(org.oscim.map.Map mapView, org.oscim.tiling.TileSource tileSource, int z) {
        super(mapView, tileSource);
        // The third constructor argument becomes the base layer's loader count, set only after the
        // base constructor has run.
        super.setNumLoaders(z);
    }

    private Point toGeoPoint(org.oscim.event.MotionEvent event) {
        // The pixel position of the event is converted through the map's current viewport, so the
        // result depends on the pan and zoom at the moment of the gesture.
        final org.oscim.core.GeoPoint pos = mMap.viewport().fromScreenPoint(event.getX(), event.getY());
        // The Point is built from (pos.getLongitude(), pos.getLatitude()). The listeners receive getY() then getX(),
        // which means pos.getLatitude() arrives first.
        return new Point(pos.getLongitude(), pos.getLatitude());
    }

    private boolean onTap(org.oscim.event.MotionEvent event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onTap(p.getY(), p.getX(), event);
    }

    private boolean onLongPress(org.oscim.event.MotionEvent event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onLongPress(p.getY(), p.getX(), event);
    }

    private boolean onDoubleTap(org.oscim.event.MotionEvent event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onDoubleTap(p.getY(), p.getX(), event);
    }

    private boolean onPress(org.oscim.event.MotionEvent event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onPress(p.getY(), p.getX(), event);
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent event) {
        // Only four gesture classes are routed, and any other gesture returns false so this layer
        // does not consume it.
        if (gesture instanceof Gesture.Tap)
            return onTap(event);
        else if (gesture instanceof Gesture.LongPress)
            return onLongPress(event);
        else if (gesture instanceof Gesture.DoubleTap)
            return onDoubleTap(event);
        else if (gesture instanceof Gesture.Press)
            return onPress(event);
        else
            return false;
    }

    @Override
    public void onDetach() {
        // The listener is cleared before the base detach runs, so every handler returns false from
        // then on.
        listener = null;
        super.onDetach();
    }
}
