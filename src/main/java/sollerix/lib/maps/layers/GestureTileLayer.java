package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

public class GestureTileLayer extends org.oscim.layers.tile.a.a implements org.oscim.event.d {
    private GestureListener listener;

    /**
     * Create a new tile layer.
     *
     * @param mapView the Map.
     * @param tileSource the tile source for this layer.
     */
    public GestureTileLayer(org.oscim.map.c mapView, org.oscim.tiling.f tileSource, int z) {
        super(mapView, tileSource);
        super.a(z);
    }

    private Point toGeoPoint(org.oscim.event.e event) {
        final org.oscim.core.c pos = c_3.k().b(event.b(), event.c());
        // The Point is built from (pos.b(), pos.a()). The listeners receive getY() then getX(),
        // which means pos.a() arrives first.
        Point p = new Point(pos.b(), pos.a());
        return p;
    }

    private boolean onTap(org.oscim.event.e event) {
        // With no listener every gesture returns false, so it is never consumed here.
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onTap(p.getY(), p.getX(), event);
    }

    private boolean onLongPress(org.oscim.event.e event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onLongPress(p.getY(), p.getX(), event);
    }

    private boolean onDoubleTap(org.oscim.event.e event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onDoubleTap(p.getY(), p.getX(), event);
    }

    private boolean onPress(org.oscim.event.e event) {
        if (listener == null)
            return false;
        Point p = toGeoPoint(event);
        return listener.onPress(p.getY(), p.getX(), event);
    }

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean a(Gesture gesture, org.oscim.event.e event) {
        // Only these four gesture types are handled. Any other returns false.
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
    public void e_() {
        // The listener is dropped before the base teardown, so later gestures return false.
        listener = null;
        super.e_();
    }
}
