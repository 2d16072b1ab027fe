/*
 * Shows adventure markers on the map and turns taps and long presses into callbacks on an
 * ItemListener. Items live in a list held by the layer, and every add, remove or clear calls
 * populate so the base marker layer rebuilds its markers through size and createItem. While the
 * layer is disabled, size reports zero and getItem returns null, so nothing is drawn or hit. A
 * gesture runs handleTap, which picks one item index and passes it to the matching
 * ItemTapListener. That listener looks the item up and forwards it, cast to AdventureMarker, to
 * the listener.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.track.TrackRecorder;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureMarkerLayer2<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {

    static final Logger LOG = LoggerFactory.getLogger(AdventureMarkerLayer2.class);

    private final MarkerSymbol symbol;
    /**
     * Items are cast to AdventureMarker in updateItem and in the listener calls, so every item
     * must be one.
     */
    private final List<Item> items;
    private ItemListener<AdventureMarker> listener;

    private int maxItems = Integer.MAX_VALUE;


    public AdventureMarkerLayer2(org.oscim.map.Map map, MarkerSymbol defaultMarker, ItemListener<AdventureMarker> listener) {
        this(map, new ArrayList<Item>(), defaultMarker, listener);
    }

    /**
     * The given list becomes the backing list as is, so later add, remove and clear calls change
     * it. The populate at the end lets the base layer build markers for items already in it.
     */
    public AdventureMarkerLayer2(org.oscim.map.Map map, List<Item> markerItemList,
                                 MarkerSymbol marker, ItemListener<AdventureMarker> listener) {
        super(map, marker);
        this.symbol = marker;
        this.items = markerItemList;
        this.listener = listener;
        populate();
    }

    protected Item getItem(int position) {
        if (!super.isEnabled()) {
            return null;
        }
        return this.items.get(position);
    }

    /**
     * Replaces the entry for the same adventure id. Example: if the items hold markers for ids 3
     * and 7 and marker is for id 7, the id-7 item is removed and marker is added. If that
     * adventure is now invisible, the old marker is only removed. When several items match, only
     * the last one found is removed.
     */
    public synchronized void updateItem(final AdventureMarker marker) {
        Item markerRemove = null;

        for (Item item : items) {
            AdventureMarker adventureMarker = (AdventureMarker) item;

            if (adventureMarker.getAdventure().getId() == marker.getAdventure().getId()) {
                markerRemove = item;
            }
        }

        if (markerRemove != null)
            removeItem(markerRemove);

        if (!marker.getAdventure().isVisible())
            return;

        // addItem refuses the marker when its geoPoint is null, which leaves the adventure with no
        // marker.
        this.addItem((Item) marker);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Runs populate() and mMap.render() even when the state does not change.
        super.setEnabled(enabled);
        super.populate();
        // Forces a redraw so the markers appear or vanish at once.
        mMap.render();
    }

    protected boolean notifyTap(int index, Item item) {
        return this.listener.onTap(index, (AdventureMarker) item);
    }

    public boolean addItem(Item item) {
        // Items whose geoPoint is null are refused and the list is left unchanged.
        if (item.geoPoint == null)
            return false;

        boolean rc = this.items.add(item);
        populate();
        return rc;
    }

    public boolean addAll(List<Item> list) {
        // No null check on geoPoint here, unlike addItem.
        boolean rc = this.items.addAll(list);
        populate();
        return rc;
    }

    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int i) {
        return getItem(i);
    }

    /**
     * Empties the layer rather than reloading anything.
     */
    public void refresh() {
        this.clear(true);
    }

    public void clear(boolean update) {
        this.items.clear();
        if (update)
            populate();
    }

    public boolean removeItem(Item item) {
        boolean rc = this.items.remove(item);
        populate();
        return rc;
    }

    public interface ItemListener<T> {
        boolean onTap(int i, T markerItem);
        boolean onLongPress(int i, T markerItem);
    }

    public interface ItemTapListener {
        boolean onIndex(int index);
    }

    private final ItemTapListener tapListener = new ItemTapListener() {
        @Override
        public boolean onIndex(int index) {
            AdventureMarkerLayer2<Item> layer = AdventureMarkerLayer2.this;
            // A null listener means the tap is not consumed, so handleTap returns false.
            if (AdventureMarkerLayer2.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return AdventureMarkerLayer2.this.notifyTap(index, item);
        }
    };

    private final ItemTapListener longPressListener = new ItemTapListener() {
        @Override
        public boolean onIndex(int index) {
            AdventureMarkerLayer2<Item> layer = AdventureMarkerLayer2.this;
            if (AdventureMarkerLayer2.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return AdventureMarkerLayer2.this.notifyLongPress(index, item);
        }
    };

    @Override
    public boolean onGesture(Gesture e, org.oscim.event.MotionEvent event) {
        ItemTapListener action = null;

        if (e instanceof Gesture.Tap) {
            action = this.tapListener;
        } else if (e instanceof Gesture.LongPress) {
            action = this.longPressListener;
        } else {
            return false;
        }

        return handleTap(event, action);
    }

    protected boolean handleTap(org.oscim.event.MotionEvent event, ItemTapListener action) {
        // While TrackRecorder.isModified() is true, marker taps are ignored and the gesture is
        // left to other layers.
        if (TrackRecorder.isModified()) {
            return false;
        }

        if (!super.isEnabled()) {
            return false;
        }

        final int size = items.size();

        if (size == 0)
            return false;

        // Offset by half of mMap.getWidth() and mMap.getHeight(). For example, (540, 960) on 1080 x 1920 becomes
        // (0, 0).
        int eventX = (int) event.getX() - mMap.getWidth() / 2;
        int eventY = (int) event.getY() - mMap.getHeight() / 2;

        int i = 0, inext = -1;
        int index = -1;

        // squared screen distance: only markers within 50 px are picked
        double minDist = 2500;
        double minY = -Double.MAX_VALUE;

        float markerX, markerY;

        // Items outside this box are skipped before any screen projection is done.
        org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);

        // check if 'event' is inside item bounding box
        for (; i < size; i++) {
            org.oscim.layers.marker.MarkerItem item = items.get(i);

            if (!bbox.contains(item.geoPoint)) {
                continue;
            }

            mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);

            // The marker's position relative to the touch, in the same centered screen space, is
            // what symbol.isInside tests.
            markerX = (float) (tmpPoint.x - eventX);
            markerY = (float) (tmpPoint.y - eventY);
            MarkerSymbol symbol = item.getMarker();
            if (symbol == null)
                symbol = this.symbol;

            // A touched marker with the largest tmpPoint.y wins over any merely nearby one.
            if (symbol.isInside(markerX, markerY)) {
                if (tmpPoint.y > minY) {
                    minY = tmpPoint.y;
                    inext = i;
                }
            }

            // Once a touched marker is found, the distance search stops for the rest of the loop.
            // Any nearest item found earlier is then overridden by inext.
            if (inext < 0) {
                double dist = markerX * markerX + markerY * markerY;

                // Ties go to the later item. Example: a marker 30 px right of and 40 px below the
                // touch gives 900 + 1600 = 2500. That is not greater than 2500, so the marker is
                // picked when nothing is touched.
                if (!(dist > minDist)) {
                    minDist = dist;
                    index = i;
                }
            }
        }

        if (inext >= 0)
            index = inext;

        // Markers and the map are redrawn only when the action consumes the gesture.
        if (index >= 0 && action.onIndex(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    protected boolean notifyLongPress(int index, Item item) {
        return this.listener.onLongPress(index, (AdventureMarker) item);
    }

    @Override
    public int size() {
        if (!super.isEnabled()) {
            return 0;
        }
        // maxItems never changes in this class, so this yields the item count.
        return Math.min(items.size(), maxItems);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
}
