/*
 * Shows short-lived point-of-interest markers and photo items on the map and routes taps to a
 * PoiListener or to an info bubble. addPoi wraps a Poi in a PoiMarker with its own centered
 * symbol, adds it, and schedules its removal 30 seconds later through a Handler. populate makes
 * the base marker layer rebuild its markers from size and createItem. Gestures go through
 * handleTap, which picks an index among PoiMarker and AdventurePhotoItem entries and hands it to
 * the tap or long-press ActiveItem.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiBubble;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;

import android.content.res.Resources;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
    static final Logger LOG = LoggerFactory.getLogger(PoiLayer.class);

    private List<Item> items;
    private PoiListener<PoiMarker> listener;
    /**
     * Bubble provider used when a tapped PoiMarker has text and the listener does not consume the
     * tap.
     */
    private MarkerBubble provider;

    private int maxItems = Integer.MAX_VALUE;

    private MapView mapView;

    public PoiLayer(MapView mapView, PoiListener<PoiMarker> listener) {
        // No default symbol is passed, so every item must carry its own symbol: handleTap calls
        // item.getMarker() with no null fallback.
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        items = new ArrayList<>();
        this.listener = listener;
        this.provider = new PoiBubble(mapView);
    }

    /**
     * Synchronized because it also runs from the delayed removal. If the marker is already gone,
     * the list stays unchanged but the layer is still repopulated.
     */
    private synchronized void removeItem(final PoiMarker marker) {
        this.items.remove(marker);
        super.populate();
    }

    /**
     * The position comes from the base layer through createItem and must be below size().
     */
    protected Item getItem(int position) {
            return this.items.get(position);
    }

    public void addPoi(final Poi poi) {
        Resources resources = AppBase.getContext().getResources();

        final PoiMarker marker = new PoiMarker(poi);
        // The symbol is built from the Poi's drawable resource with its hotspot at the center, so
        // the POI point lies under the middle of the image.
        MarkerSymbol symbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(resources.getDrawable(poi.getImage())),
                MarkerSymbol.HotspotPlace.CENTER);
        marker.setMarker(symbol);
        marker.setTitle(poi.getName());
        this.items.add((Item) marker);
        super.populate();

        // A Handler created here uses the calling thread's Looper, so addPoi must run on a thread
        // that has one. After 30000 ms the marker is removed whether or not it was tapped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeItem(marker);
            }
        }, 30000);
    }

    protected boolean notifyTap(int index, Item item) {
        // Items that are not PoiMarker never reach the listener and report the tap as unhandled.
        if (item instanceof PoiMarker) {
            return this.listener.onTap(index, (PoiMarker) item);
        } else
            return false;
    }

    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            PoiLayer<Item> layer = PoiLayer.this;
            if (PoiLayer.this.listener == null)
                return false;

            org.oscim.layers.marker.MarkerItem marker = layer.items.get(index);
            if (marker instanceof PoiMarker) {
                // When the listener consumes the tap, no bubble is shown.
                if (PoiLayer.this.notifyTap(index, (Item) marker))
                    return true;

                // A bubble opens only when there is a title or description to show. The tap counts
                // as handled either way.
                if ((marker.description!= null && marker.description.length() != 0) || (marker.title != null && marker.title.length() != 0)) {
                    ((PoiMarker) marker).showInBubble(provider, mapView);
                }
                return true;
            } else
                return PoiLayer.this.notifyTap(index, (Item) marker);
        }
    };

    @Override
    public boolean onGesture(Gesture e, org.oscim.event.MotionEvent event) {
        org.oscim.layers.marker.ItemizedLayer.ActiveItem action = null;

        if (e instanceof Gesture.Tap) {
            action = this.tapListener;
        } else if (e instanceof Gesture.LongPress) {
            action = this.longPressListener;
        } else {
            return false;
        }

        return handleTap(event, action);
    }

    /**
     * Touched markers win over near ones. Among touched markers, the one with the largest
     * tmpPoint.y is picked. Until a touch is found, the nearest marker is tracked.
     */
    protected boolean handleTap(org.oscim.event.MotionEvent event, org.oscim.layers.marker.ItemizedLayer.ActiveItem action) {
        // While TrackRecorder.isModified() is true, taps on POIs are ignored.
        if (TrackRecorder.isModified()) {
            return false;
        }

        final int size = items.size();

        if (size == 0)
            return false;

        // The event is shifted by half of mMap.getWidth() and mMap.getHeight(). For example, (540, 960) with 1080 x
        // 1920 becomes (0, 0).
        int eventX = (int) event.getX() - mMap.getWidth() / 2;
        int eventY = (int) event.getY() - mMap.getHeight() / 2;

        int i = 0, inext = -1;
        int index = -1;

        // squared screen distance: only markers within 50 px are picked
        double minDist = 2500;
        double minY = -Double.MAX_VALUE;

        float markerX, markerY;

        org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);
        org.oscim.map.Viewport map = mMap.viewport();

        // check if 'event' is inside item bounding box
        for (; i < size; i++) {
            org.oscim.layers.marker.MarkerItem item = items.get(i);
            // Only POI markers and photo items can be picked. Any other item is skipped.
            if (!(item instanceof AdventurePhotoItem) && !(item instanceof PoiMarker))
                continue;

            if (!bbox.contains(item.geoPoint)) {
                continue;
            }

            map.toScreenPoint(item.getPoint(), tmpPoint);
            markerX = (float) (tmpPoint.x - eventX);
            markerY = (float) (tmpPoint.y - eventY);
            if (item.getMarker().isInside(markerX, markerY)) {
                if (tmpPoint.y > minY) {
                    minY = tmpPoint.y;
                    inext = i;
                }
            }

            // After the first touched item is found, the nearest-item search stops. Ties in
            // distance go to the later item; for example, an offset of (30, 40) gives exactly 2500
            // and still qualifies.
            if (inext < 0) {
                double dist = markerX * markerX + markerY * markerY;

                if (!(dist > minDist)) {
                    minDist = dist;
                    index = i;
                }
            }
        }

        if (inext >= 0)
            index = inext;

        // Markers and the map are redrawn only when the action reports the gesture as handled.
        if (index >= 0 && action.run(index)) {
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

    /**
     * Rebuilds the markers from the item list after outside changes to the items.
     */
    public void update() {
        super.populate();
    }

    public void clear(boolean update) {
        this.items.clear();
        if (update)
            super.populate();
    }

    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            PoiLayer<Item> layer = PoiLayer.this;
            if (PoiLayer.this.listener == null) {
                return false;
            }
            // Long presses reach the listener for any picked item, and notifyLongPress casts the
            // item to PoiMarker.
            Item item = layer.items.get(index);

            return PoiLayer.this.notifyLongPress(index, item);
        }
    };

    protected boolean notifyLongPress(int index, Item item) {
        return this.listener.onLongPress(index, (PoiMarker) item);
    }

    public void clearAll() {
        this.clear(true);
    }

    @Override
    public int size() {
        // maxItems never changes in this class, so this yields the item count.
        return Math.min(items.size(), maxItems);
    }

    public interface PoiListener<T> {
        boolean onTap(int i, PoiMarker markerItem);

        boolean onLongPress(int i, PoiMarker markerItem);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

}
