package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.track.TrackRecorder;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A marker layer which draws {@link Item}s and handles tap / long-press
 * events.
 * <p/>
 * Items without a marker symbol of their own are drawn with the default symbol.
 */
public class ItemMarkerLayer2<Item extends org.oscim.layers.marker.MarkerItem>
        extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
    final static Logger LOG = LoggerFactory.getLogger(ItemMarkerLayer2.class);

    /*
     * Helper for Gesture processing
     */
    private final org.oscim.core.Point scratchPoint = new org.oscim.core.Point();
    private final MarkerSymbol defaultSymbol;
    // List of item to display
    private final List<Item> items;
    private ItemTapListener<AdventureMarker> listener;
    private int maxCount = Integer.MAX_VALUE;

    /**
     * Create an ItemMarkerLayer2.
     *
     * @param map     the map reference
     * @param itemList initial content
     * @param defaultMarker the default marker
     * @param listener   the tap/long press listener
     */
    public ItemMarkerLayer2(org.oscim.map.Map map, List<Item> itemList, MarkerSymbol defaultMarker, ItemTapListener<AdventureMarker> listener) {
        super(map, defaultMarker);
        this.defaultSymbol = defaultMarker;
        // The caller's list is kept as is, not copied, so addItem, removeItem and clear also
        // change that list, and the caller's later edits show up here.
        this.items = itemList;
        this.listener = listener;
        // Force draw
        populate();
    }

    /**
     * Create an ItemMarkerLayer2.
     *  @param map the map reference
     * @param defaultMarker the default marker
     * @param listener   the tap/long-press listener
     */
    public ItemMarkerLayer2(org.oscim.map.Map map, MarkerSymbol defaultMarker, ItemTapListener<AdventureMarker> listener) {
        // This form starts from an empty list that only this layer holds.
        this(map, new ArrayList<Item>(), defaultMarker, listener);
    }

    /**
     * Retrieve the item which was setup for a specific
     * position the current item-set.
     *
     * @param position the item position
     * @return the item (null if the layer is disabled)
     */
    protected Item getItem(int position) {
        // When this check fails, getItem returns null for every index, and createItem(id) passes that null
        // on.
        if (!super.isEnabled())
            return null;
        return items.get(position);
    }

    /**
     * Call this to refresh the specified adventure
     */
    public synchronized void refreshItem(AdventureMarker marker) {
        Item copy = null;
        for(Item i : this.items) {
            Item im = i;
            // Items are matched by adventure id, not by object identity, so a new marker object
            // for the same adventure replaces the old one. Every item must be an AdventureMarker,
            // or this cast throws. If several items share the id, only the last one found is
            // removed.
            if(((AdventureMarker)im).getAdventure().getId() == marker.getAdventure().getId()) {
                copy = i;
            }
        }
        if(copy != null) {
            // remove the old copy of the adventure
            removeItem(copy);
        }

        // An invisible adventure is only removed and never added back.
        if(!marker.getAdventure().isVisible()) {
            return;
        }
        // The marker must also be of type Item. It is appended, so its index moves to the end of
        // the list.
        addItem((Item) marker);

    }

    @Override
    public void setEnabled(boolean vis) {
        super.setEnabled(vis);
        super.populate();
        mMap.render();
    }

    /**
     * The listener is not null-checked here; tapHandler and longPressHandler check it before
     * calling in.
     */
    protected boolean onItemTap(int index, Item item) {
        return listener.onTap(index, (AdventureMarker) item);
    }

    public boolean addAll(List<Item> items) {
        boolean result = this.items.addAll(items);
        populate();
        return result;
    }

    /**
     * The Default implementation only dispatches the onItemTap and onItemLongPress
     * callbacks.
     */
    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        IndexAction task;
        if (g instanceof Gesture.Tap)
            task = this.tapHandler;

        else if (g instanceof Gesture.LongPress)
            task = longPressHandler;

        else
            return false;

        return dispatchHit(e, task);
    }

    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int id) {
        return getItem(id);
    }

    public interface IndexAction {
        boolean onIndex(int index);
    }

    /**
     * Extract an index from the GestureEventArgs and dispatch
     * the specific action if a valid index was found.
     * <p/>
     * The default implementation is used by the internal callbacks
     * that handle onItemTap / onItemLongPress and only used
     * by subclasses in rare cases.
     * <p/>
     * Sub-classes possibly want the specific tap location to decide
     * which one of overlapping markers to activate or extract some
     * other information for passing to the handled callback.
     * <p/>
     * Per default, the marker with its hotspot closest to the tap location is selected.
     * If the tap point is inside more than one marker,
     * then the one with the highest y (on screen) is selected (to be more consistent
     * with overlapping markers).
     *
     * @return true if the event was handled.
     */
    protected boolean dispatchHit(org.oscim.event.MotionEvent event, IndexAction action) {
        // While a track is being recorded, this layer handles no tap or long press and returns
        // false.
        if (TrackRecorder.isRecording()) {
            return false;
        }

        if(!super.isEnabled()) {
            return false;
        }
        int anyMatch = -1;
        int nClosest = -1;
        int size = this.items.size();
        if (size == 0)
            return false;

        // TouchX and touchY are relative to the middle of the screen
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

		/*
		 * map to view coords, as all our markers are
		 * calculated from MapView position
		 */
        touchX -= mMap.getWidth() / 2;
        // Example: on a 1080x1920 view, a touch at (540, 960) becomes (0, 0), which is the frame
        // of the projected marker points.
        touchY -= mMap.getHeight() / 2;

        org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);

        // The fallback radius is 50, kept squared so it can be compared with dx*dx + dy*dy without
        // a square root. An offset of (30, 40) gives 2500 and still counts; an offset of (40, 40)
        // gives 3200 and does not.
        double closestDistance = 50 * 50;
        double maxY = -Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            Item item = items.get(i);

            if (!box.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), scratchPoint);
            float dx = (float) (scratchPoint.x - touchX);
            float dy = (float) (scratchPoint.y - touchY);

            MarkerSymbol m = item.getMarker();
            // Items without a symbol of their own are hit-tested against the layer's default
            // symbol.
            if (m == null)
                m = defaultSymbol;

            if (m.isInside(dx, dy)) {
                // Found a match, then select (only) this one,
                // if it lies lower on screen than the previously found ones.
                if (scratchPoint.y > maxY) {
                    anyMatch = i;
                    maxY = scratchPoint.y;
                }
            }

            // Just collect the closest if there is not
            // one that matches just now.
            if (anyMatch < 0) {
                // Distance tracking stops once any symbol has been hit. At equal distance the
                // later item wins, because only larger distances are skipped.
                double distSquare = dx * dx + dy * dy;
                if (distSquare > closestDistance)
                    continue;
                closestDistance = distSquare;
                nClosest = i;
            }
        }

        // A direct hit always beats a nearby marker. An index of -1 means nothing was hit and
        // nothing lay within the radius.
        int index = anyMatch >= 0 ? anyMatch : nClosest;
        if (index >= 0 && action.onIndex(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Add an item to this layer.
     *
     * @param item the item to add
     * @return if adding succeeded (the item has been set up correctly)
     */
    public boolean addItem(Item item) {
        // An item whose d is null is refused, and the list is left unchanged.
        if (item.geoPoint == null)
            return false;

        boolean result = items.add(item);
        // Force draw
        populate();
        return result;
    }

    /**
     * Remove an item from this layer.
     *
     * @param item the item to remove
     * @return true if successfully removed
     */
    public boolean removeItem(Item item) {
        boolean result = items.remove(item);
        // Force draw
        populate();
        return result;
    }

    /**
     * Trigger a redraw of the markers (after a change).
     * <p/>
     * <b>Note</b>: Only needed if an Item has changed, e.g. the
     * associated drawable, its visibility, position, anchor or another
     * default from its MarkerSymbol. {@link #addItem(Item)}
     * and {@link #removeItem(Item)} already take care of the refresh.
     */
    public void refresh() {
        super.populate();
    }

    /**
     * Remove all items from this layer.
     */
    public void clear() {
        items.clear();
        populate();
    }

    @Override
    public int size() {
        if (!super.isEnabled())
            return 0;
        // maxCount is never changed in this class, so the count is the list size, or 0 when the
        // isEnabled() check fails.
        return Math.min(items.size(), maxCount);
    }

    public interface ItemTapListener<T> {
        boolean onLongPress(int index, T item);
        boolean onTap(int index, T item);
    }

    private final IndexAction tapHandler = new IndexAction() {
        @Override
        public boolean onIndex(int index) {
            // With no listener, taps are reported as unhandled instead of reaching onItemTap.
            return (listener == null) ? false
                    : onItemTap(index, items.get(index));
        }
    };

    private final IndexAction longPressHandler = new IndexAction() {
        @Override
        public boolean onIndex(int index) {
            return (listener == null) ? false
                    : onItemLongPress(index, items.get(index));
        }
    };

    protected boolean onItemLongPress(int index, Item item) {
        return listener.onLongPress(index, (AdventureMarker) item);
    }
}
