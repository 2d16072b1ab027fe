package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.App;
import sollerix.lib.maps.data.adventures.AppList;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem>
        extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
    final static Logger LOG = LoggerFactory.getLogger(AppMarkerLayer.class);

    private AppTapListener<AppMarkerItem> listener;
    private int maxCount = Integer.MAX_VALUE;

    private List<Item> items;

    /*
     * Helper for gesture processing
     */
    private final org.oscim.core.Point scratchPoint = new org.oscim.core.Point();

    private MapView mapView;
    private MarkerBubble bubble;

    /**
     * Create an AppMarkerLayer.
     *
     * @param mapView       the map reference
     * @param listener      the tap/long-press listener
     */
    public AppMarkerLayer(MapView mapView, AppTapListener<AppMarkerItem> listener) {
        // There is no default symbol, so every item needs its own symbol; dispatchHit calls
        // item.getMarker() with no fallback. reload() fills the layer straight away.
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        this.items = new ArrayList<Item>();
        this.listener = listener;
        // A single bubble is created here and reused for every app tap.
        this.bubble = new AppBubble(mapView);

        // load the apps
        reload();
    }

    /**
     * Retrieve the item which was setup for a specific
     * position the current item-set.
     *
     * @param position the item position
     * @return the item
     */
    protected Item getItem(int position) {
        return items.get(position);
    }

    public void addApp(App app) {
        AppBase.getContext().getResources();

        AppMarkerItem item = new AppMarkerItem(app);
        // The layer has no default symbol, so each item gets the app's marker symbol. Title and
        // description repeat what the AppMarkerItem constructor already set.
        item.setMarker(app.getMarker());
        item.setTitle(app.getName());
        item.setDescription(app.getDescription());
        items.add((Item)item);
        super.populate();
    }

    protected boolean onItemTap(int index, Item item) {
        // Items that are not apps are reported as unhandled, and the listener is not called.
        if(item instanceof AppMarkerItem) {
            return listener.onAppTap(index, (AppMarkerItem)item);
        } else {
            return false;
        }
    }

    /**
     * The Default implementation only dispatches the onItemTap and onItemLongPress
     * callbacks.
     */
    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        ItemMarkerLayer2.IndexAction task;
        if (g instanceof Gesture.Tap)
            task = tapHandler;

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
    protected boolean dispatchHit(org.oscim.event.MotionEvent event, ItemMarkerLayer2.IndexAction action) {
        // While a track is being recorded, this layer handles no tap or long press and returns
        // false.
        if (TrackRecorder.isRecording()) {
            return false;
        }
        int anyMatch = -1;
        int nClosest = -1;
        int size = items.size();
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
        touchY -= mMap.getHeight() / 2;

        org.oscim.core.BoundingBox box = mMap.getBoundingBox(128);
        org.oscim.map.Viewport mapPosition = mMap.viewport();

        // The fallback radius is 50, kept squared. An offset of (30, 40) gives 2500 and still
        // counts.
        double closestDistance = 50 * 50;
        double maxY = -Double.MAX_VALUE;
        float dx,dy;
        for (int i = 0; i < size; i++) {
            Item item = items.get(i);
            if (!(item instanceof AppMarkerItem) && !(item instanceof AppMarkerItem)) {
                continue;
            }
            if (!box.contains(item.geoPoint))
                continue;
            mapPosition.toScreenPoint(item.getPoint(), scratchPoint);
            dx = (float) (scratchPoint.x - touchX);
            dy = (float) (scratchPoint.y - touchY);

            // Found a match, then select (only) this one,
            // if it lies lower on screen than the previously found ones.
            if (item.getMarker().isInside(dx, dy) && scratchPoint.y > maxY) {
                // The hit test and the lower-on-screen test are combined here, but the outcome
                // matches two nested checks.
                anyMatch = i;
                maxY = scratchPoint.y;
            }

            // Just collect the closest if there is not
            // one that matches just now.
            if (anyMatch < 0) {
                double distSquare = dx * dx + dy * dy;
                if (distSquare > closestDistance)
                    continue;
                closestDistance = distSquare;
                nClosest = i;
            }
        }

        // A direct hit always beats a nearby marker. An index of -1 means nothing qualified.
        int index = anyMatch >= 0 ? anyMatch : nClosest;
        if (index >= 0 && action.onIndex(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Reload all apps and redraw the markers.
     */
    public synchronized void reload() {
        // The list is cleared before loading, so if AppList.load returns an empty list, the layer
        // ends up empty.
        this.items.clear();
        List<App> apps = AppList.load();
        for(App app : apps) {
            addApp(app);
        }
        super.populate();
    }

    protected boolean onItemLongPress(int index, Item item) {
        return listener.onAppLongPress(index, (AppMarkerItem) item);
    }

    /**
     * Remove all items from this layer.
     */
    public void clear() {
        items.clear();
        super.populate();
    }

    @Override
    public int size() {
        // maxCount is never changed in this class, so the count is the list size.
        return Math.min(items.size(), maxCount);
    }

    public interface AppTapListener<T> {
        boolean onAppTap(int index, AppMarkerItem item);
        boolean onAppLongPress(int index, AppMarkerItem item);
    }

    private final ItemMarkerLayer2.IndexAction tapHandler = new ItemMarkerLayer2.IndexAction() {
        @Override
        public boolean onIndex(int index) {
            // A tap on an app is always consumed. If the listener declines it, the item is shown
            // in the shared bubble instead.
            if(listener == null) {
                return false;
            } else {
                Item item = getItem(index);
                if(item instanceof AppMarkerItem) {
                    // show the bubble unless the listener handled the tap
                    if(onItemTap(index, getItem(index))) {
                       return true;
                    } else {
                        ((AppMarkerItem)item).showInBubble(bubble, mapView);
                    }
                    return true;
                } else {
                    // For items that are not apps, onItemTap returns false, so the tap is never
                    // consumed.
                    return onItemTap(index, getItem(index));
                }
            }
        }
    };

    private final ItemMarkerLayer2.IndexAction longPressHandler = new ItemMarkerLayer2.IndexAction() {
        @Override
        public boolean onIndex(int index) {
            return (listener == null) ? false
                    : onItemLongPress(index, getItem(index));
        }
    };

}
