package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.FlaggedLocation;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteEditLayer<Item extends org.oscim.layers.marker.c>
        extends org.oscim.layers.marker.d implements org.oscim.event.d {
    final static Logger LOG = LoggerFactory.getLogger(RouteEditLayer.class);

    private RouteEditListener<FlaggedLocation> listener;
    private int maxCount = Integer.MAX_VALUE;

    /**
     * markers is derived data. rebuildMarkers lists all vertices first and then all midpoints, so
     * a marker index is not a vertex index.
     */
    private List<Item> markers;

    /*
     * Points and midpoints
     */
    private List<FlaggedLocation> vertices;
    private List<FlaggedLocation> midpoints;

    /*
     * Helper for gesture processing
     */
    private final org.oscim.core.f scratchPoint = new org.oscim.core.f();

    /**
     * Both symbols use the same image, at 18.0 and 10.0. The centre hotspot means hit offsets are
     * measured from the point itself.
     */
    private final MarkerSymbol vertexSymbol = new MarkerSymbol(SvgBitmap.getBitmap("user/user_edit_point", 18.0F), MarkerSymbol.HotspotPlace.CENTER);
    private final MarkerSymbol midpointSymbol = new MarkerSymbol(SvgBitmap.getBitmap("user/user_edit_point", 10.0F), MarkerSymbol.HotspotPlace.CENTER);

    /**
     * Create a RouteEditLayer.
     *
     * @param mapView       the map reference
     */
    public RouteEditLayer(MapView mapView) {
        // There is no default symbol; createPoint gives every point its own symbol.
        super(mapView.a(), (MarkerSymbol) null);
        this.vertices = new ArrayList<>();
        this.midpoints = new ArrayList<>();
        this.markers = new ArrayList<>();
    }

    /**
     * Retrieve the item which was setup for a specific
     * position the current item-set.
     *
     * @param position the item position
     * @return the item
     */
    protected Item getItem(int position) {
        return markers.get(position);
    }

    private int indexOf(FlaggedLocation point) {
        // midpoints are flagged, vertices are not
        List<FlaggedLocation> list = point.isFlagged() ? midpoints : vertices;
        org.oscim.core.c tmp = point.d;
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).d.equals(tmp)) {
                return i;
            }
        }
        return -1;
    }

    private FlaggedLocation createPoint(org.oscim.core.c location, boolean flagged) {
        FlaggedLocation p = new FlaggedLocation(location, flagged);
        p.a(flagged ? midpointSymbol : vertexSymbol);
        return p;
    }

    private void addMidpoint(org.oscim.core.c p1, org.oscim.core.c p2) {
        // With no vertex there is nothing to pair with, so no midpoint is made.
        if(vertices.size() == 0) {
            return;
        }
        // The midpoint is the average of each coordinate, not a geodesic midpoint. For example,
        // (10, 20) and (12, 24) give (11, 22).
        org.oscim.core.c n = new org.oscim.core.c((p1.a() + p2.a()) / 2, (p1.b() + p2.b()) / 2);
        midpoints.add(createPoint(n, true));
    }

    private void addMidpointTo(org.oscim.core.c point) {
        if(vertices.size() == 0) {
            return;
        }
        // This pairs the point with the current last vertex, so appendVertex must call it before
        // adding the new vertex.
        addMidpoint(vertices.get(vertices.size()-1).d, point);
    }

    public void insertVertex(int index, FlaggedLocation p) {
        // Only vertices change here; the midpoint list is left as it is.
        vertices.add(index, p);
        rebuildMarkers();
    }

    public void moveVertex(int index, org.oscim.core.c position) {
        // The moved vertex becomes a new unflagged point. All midpoints are then recomputed from
        // consecutive vertex pairs, so n vertices give n-1 midpoints.
        vertices.set(index, createPoint(position, false));
        midpoints.clear();
        for(int i = 1; i < vertices.size(); i++) {
            addMidpoint(vertices.get(i-1).d, vertices.get(i).d);
        }
        rebuildMarkers();
    }

    /**
     * Edit events
     * @param listener the listener for edit events
     */
    public void setListener(RouteEditListener<FlaggedLocation> listener) {
        this.listener = listener;
    }

    public void appendVertex(org.oscim.core.c location) {
        // add a midpoint between the last vertex and the new one
        addMidpointTo(location);
        vertices.add(createPoint(location, false));
        rebuildMarkers();
    }

    /**
     * A midpoint is turned into a vertex before the listener is told
     * @param index the marker index
     * @param item the point
     * @return true if the event was handled
     */
    protected boolean onItemTap(int index, Item item) {
        FlaggedLocation p = (FlaggedLocation) item;
        int i = indexOf(p);
        if(i < 0) {
            return false;
        }
        // Its a midpoint when it is flagged
        if(p.isFlagged()) {
            p.a(vertexSymbol);
            p.setFlagged(false);
            // Midpoint i lies between vertices i and i+1, so the new vertex is inserted at i+1.
            // For example, midpoint 0 becomes vertex 1.
            i++;
            insertVertex(i, p);
            // p is now unflagged, so this finds its index among the vertices.
            i = indexOf(p);
            listener.onMidpointInserted(i, p);
        }

        return listener.onVertexLongPress(i, p);
    }

    /**
     * The Default implementation only dispatches the onItemTap and onItemLongPress
     * callbacks.
     */
    @Override
    public boolean a(Gesture g, org.oscim.event.e e) {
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
    protected org.oscim.layers.marker.b b(int id) {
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
    protected boolean dispatchHit(org.oscim.event.e event, ItemMarkerLayer2.IndexAction action) {
        int anyMatch = -1;
        int nClosest = -1;
        int size = markers.size();
        if (size == 0)
            return false;

        // TouchX and touchY are relative to the middle of the screen
        int touchX = (int) event.b();
        int touchY = (int) event.c();

		/*
		 * map to view coords, as all our markers are
		 * calculated from MapView position
		 */
        touchX -= c_3.a() / 2;
        touchY -= c_3.b() / 2;

        org.oscim.core.a box = c_3.a(128);
        org.oscim.map.e mapPosition = c_3.k();

        // The fallback radius is 50, kept squared. An offset of (30, 40) gives 2500 and still
        // counts.
        double closestDistance = 50 * 50;
        double maxY = -Double.MAX_VALUE;
        float dx,dy;
        for (int i = 0; i < size; i++) {
            Item item = markers.get(i);
            if (!(item instanceof FlaggedLocation)) {
                continue;
            }
            if (!box.a(item.d))
                continue;
            mapPosition.a(item.a(), scratchPoint);
            dx = (float) (scratchPoint.a - touchX);
            dy = (float) (scratchPoint.b - touchY);

            // Found a match, then select (only) this one,
            // if it lies lower on screen than the previously found ones.
            if (item.h().a(dx, dy) && scratchPoint.b > maxY) {
                anyMatch = i;
                maxY = scratchPoint.b;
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
            b_4.a();
            c_3.e();
            return true;
        }

        return false;
    }

    /**
     * Remove all vertices and midpoints.
     */
    public synchronized void reset() {
        // The vertex and midpoint lists are emptied; rebuildMarkers then empties markers.
        this.vertices.clear();
        this.midpoints.clear();

        rebuildMarkers();
    }

    protected boolean onItemLongPress(int index, Item item) {
        if(item instanceof FlaggedLocation) {
            return listener.onVertexTap(index, (FlaggedLocation)item);
        } else {
            return false;
        }
    }

    /**
     * Every change to vertices or midpoints has to end here, or markers and the indexes used in
     * hit testing go stale.
     */
    public void rebuildMarkers() {
        markers.clear();
        for(FlaggedLocation p : vertices) {
            markers.add((Item) p);
        }
        for(FlaggedLocation p : midpoints) {
            markers.add((Item) p);
        }
        super.d();
    }

    @Override
    public int d_() {
        // maxCount is never changed in this class, so the count is the list size.
        return Math.min(markers.size(), maxCount);
    }

    public interface RouteEditListener<T> {
        boolean onVertexTap(int index, FlaggedLocation item);
        boolean onVertexLongPress(int index, FlaggedLocation item);
        boolean onMidpointInserted(int index, FlaggedLocation item);
    }

    private final ItemMarkerLayer2.IndexAction tapHandler = new ItemMarkerLayer2.IndexAction() {
        @Override
        public boolean onIndex(int index) {
            if(listener == null) {
                return false;
            } else {
                Item item = getItem(index);
                if(item instanceof FlaggedLocation) {
                    // a tap on a point is always consumed
                    onItemLongPress(index, getItem(index));
                    return true;
                }
                return onItemLongPress(index, getItem(index));
            }
        }
    };

    private final ItemMarkerLayer2.IndexAction longPressHandler = new ItemMarkerLayer2.IndexAction() {
        @Override
        public boolean onIndex(int index) {
            return (listener == null) ? false
                    : onItemTap(index, getItem(index));
        }
    };


}
