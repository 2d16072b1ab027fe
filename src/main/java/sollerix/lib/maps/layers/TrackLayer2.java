/*
 * A marker layer that shows one target symbol for a chosen track point and reports taps and long
 * presses on it to a TrackListener. setTrackPoint replaces the item list with a single new
 * TrackPointLocation and repopulates; clear empties the list and forgets the point. onGesture maps
 * Tap and LongPress to an ActiveItem. dispatchHit then finds the touched item and runs that
 * ActiveItem on its index. When the delegate accepts, the marker renderer and the map are
 * refreshed. While TrackRecorder reports a modification, no gesture is handled.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.TrackPointLocation;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackLayer2<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
    static final Logger log = LoggerFactory.getLogger(TrackLayer2.class);
    /**
     * Runs after dispatchHit has chosen an index. A missing listener yields false so the gesture
     * stays unconsumed.
     */
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            if (listener == null)
                return false;
            org.oscim.layers.marker.MarkerItem item = items.get(index);
            if (item instanceof TrackPointLocation) {
                if (onItemTap(index, (Item) item))
                    ;
                // The listener's answer is ignored for a TrackPointLocation and the tap is always
                // consumed.
                return true;
            }
            return onItemTap(index, (Item) item);
        }
    };
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            if (listener == null)
                return false;
            // onItemLongPress casts the item to TrackPointLocation before it reaches the listener.
            return onItemLongPress(index, items.get(index));
        }
    };
    /**
     * Caps size(). It stays at Integer.MAX_VALUE here, so size() equals the number of items.
     */
    private int maxItems = Integer.MAX_VALUE;
    /**
     * Scratch point reused for every item projected in dispatchHit.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    private List<Item> items;
    private final MarkerSymbol markerSymbol;
    private TrackListener<PoiMarker> listener;
    /**
     * The point last passed to setTrackPoint; it becomes null after clear.
     */
    private TrackPoint trackPoint;

    public TrackLayer2(final MapView mapView, TrackListener<PoiMarker> listener) {
        // No default symbol is given; each item carries its own marker through setMarker.
        super(mapView.map(), (MarkerSymbol) null);
        this.items = new ArrayList<>();
        this.listener = listener;
        // The target symbol is built once and shared by every item this layer creates.
        markerSymbol = new MarkerSymbol(SvgBitmap.symbolFor("pois/target", SvgBitmap.ViewType.Big), MarkerSymbol.HotspotPlace.CENTER);
    }

    public interface TrackListener<T> {
        boolean onTap(int index, TrackPointLocation item);
        boolean onLongPress(int index, TrackPointLocation item);
    }

    protected Item getItem(int index) {
        return items.get(index);
    }

    public void setTrackPoint(TrackPoint tp) {
        this.trackPoint = tp;
        // Clearing first keeps the list at a single item, so size() and createItem(0) both refer
        // to the new marker.
        items.clear();
        TrackPointLocation tap = new TrackPointLocation(tp);
        tap.setMarker(markerSymbol);
        items.add((Item) tap);
        // populate makes the base layer read size() and createItem again.
        super.populate();
    }

    protected boolean onItemTap(int index, Item item) {
        // Items that are not TrackPointLocation are never reported as tapped.
        if (item instanceof TrackPointLocation)
            return listener.onTap(index, (TrackPointLocation) item);
        return false;
    }

    protected boolean onItemLongPress(int index, Item item) {
        return listener.onLongPress(index, (TrackPointLocation) item);
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent event) {
        org.oscim.layers.marker.ItemizedLayer.ActiveItem what;
        // Only Tap and LongPress are handled; other gestures return false.
        if (g instanceof Gesture.Tap) {
            what = tapListener;
        } else if (g instanceof Gesture.LongPress) {
            what = longPressListener;
        } else
            return false;

        return dispatchHit(event, what);
    }

    /**
     * Do not override this unless you know what you are doing.
     * @param event
     * @param delegate
     * @return
     */
    protected boolean dispatchHit(org.oscim.event.MotionEvent event, org.oscim.layers.marker.ItemizedLayer.ActiveItem delegate) {
        // While the recorder reports a modification, markers are not hit-tested at all.
        if (TrackRecorder.isModified())
            return false;

        final int size = items.size();
        // Nothing to do if there are no items
        if (size == 0)
            return false;

        // A potential hit is any item whose marker contains the point of contact.  If more than one item
        // is found to match the one with the largest screen y is taken.
        final int x = (int) event.getX() - mMap.getWidth() / 2;
        // The touch position is made relative to the screen centre, the same origin toScreenPoint
        // uses. Example: height 1920 and a touch at y 960 give y = 0.
        final int y = (int) event.getY() - mMap.getHeight() / 2;
        // Holds a squared pixel distance, so 2500 means 50 pixels. Example: an item 30 right and
        // 40 below the touch gives 900 + 1600 = 2500, which is not greater and so is still
        // accepted.
        double minDist = 2500;
        int hit = -1;
        int potentialHit = -1;
        // Items outside this box are skipped before being projected to the screen.
        final org.oscim.core.BoundingBox boundingBox = mMap.getBoundingBox(128);
        double slot = -Double.MAX_VALUE;
        final org.oscim.map.Viewport mapPosition = mMap.viewport();

        for (int i = 0; i < size; i++) {
            final org.oscim.layers.marker.MarkerItem layerItem = items.get(i);
            if (!(layerItem instanceof TrackPointLocation))
                continue;
            // Skip if the item is not inside the bounding box
            if (!boundingBox.contains(layerItem.geoPoint))
                continue;

            mapPosition.toScreenPoint(layerItem.getPoint(), tmpPoint);
            // The difference gives the item's offset from the touch point, which isInside and the
            // distance test both use.
            final float itemX = (float) (tmpPoint.x - x);
            final float itemY = (float) (tmpPoint.y - y);
            // Save the maximum anchor which contains the point
            if (layerItem.getMarker().isInside(itemX, itemY)) {
                // Among containing items the larger tmpPoint.y wins. Ties keep the earlier index.
                if (tmpPoint.y > slot) {
                    slot = tmpPoint.y;
                    potentialHit = i;
                }
            }
            // The nearest-item fallback is only updated until the first containing marker is
            // found.
            if (potentialHit < 0) {
                double dx = (itemX * itemX) + (itemY * itemY);
                if (dx > minDist)
                    continue;
                minDist = dx;
                hit = i;
            }
        }

        // If there was no contained item use the closest to the point of contact.
        if (potentialHit >= 0)
            hit = potentialHit;
        // When no item was hit, or the delegate declines, nothing is redrawn and the gesture
        // passes on.
        if ((hit >= 0) && (delegate.run(hit))) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int i) {
        return getItem(i);
    }

    public synchronized void clear() {
        // The point, the items and the base layer's populated state are all reset together.
        trackPoint = null;
        items.clear();
        super.populate();
    }

    public TrackPoint getTrackPoint() {
        return trackPoint;
    }

    @Override
    public int size() {
        // The item count is limited by maxItems.
        int sz = items.size();
        return Math.min(sz, maxItems);
    }

}
