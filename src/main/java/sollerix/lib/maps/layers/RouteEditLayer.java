package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.FlaggedLocation;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteEditLayer<Item extends org.oscim.layers.marker.MarkerItem>
        extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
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
    private final org.oscim.core.Point scratchPoint = new org.oscim.core.Point();

    /**
     * Both symbols use the same image, at 18.0 and 10.0. The centre hotspot means hit offsets are
     * measured from the point itself.
     */
    private final MarkerSymbol vertexSymbol = new MarkerSymbol(SvgBitmap.symbolFor("user/user_edit_point", 18.0F), MarkerSymbol.HotspotPlace.CENTER);
    private final MarkerSymbol midpointSymbol = new MarkerSymbol(SvgBitmap.symbolFor("user/user_edit_point", 10.0F), MarkerSymbol.HotspotPlace.CENTER);

    /**
     * Create a RouteEditLayer.
     *
     * @param mapView       the map reference
     */
    public RouteEditLayer(MapView mapView) {
        // There is no default symbol; createPoint gives every point its own symbol.
        super(mapView.map(), (MarkerSymbol) null);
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
        org.oscim.core.GeoPoint tmp = point.geoPoint;
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).geoPoint.equals(tmp)) {
                return i;
            }
        }
        return -1;
    }

    private FlaggedLocation createPoint(org.oscim.core.GeoPoint location, boolean flagged) {
        FlaggedLocation p = new FlaggedLocation(location, flagged);
        p.setMarker(flagged ? midpointSymbol : vertexSymbol);
        return p;
    }

    private void addMidpoint(org.oscim.core.GeoPoint p1, org.oscim.core.GeoPoint p2) {
        // With no vertex there is nothing to pair with, so no midpoint is made.
        if(vertices.size() == 0) {
            return;
        }
        // The midpoint is the average of each coordinate, not a geodesic midpoint. For example,
        // (10, 20) and (12, 24) give (11, 22).
        org.oscim.core.GeoPoint n = new org.oscim.core.GeoPoint((p1.getLatitude() + p2.getLatitude()) / 2, (p1.getLongitude() + p2.getLongitude()) / 2);
        midpoints.add(createPoint(n, true));
    }

    private void addMidpointTo(org.oscim.core.GeoPoint point) {
        if(vertices.size() == 0) {
            return;
        }
        // This pairs the point with the current last vertex, so appendVertex must call it before
        // adding the new vertex.
        addMidpoint(vertices.get(vertices.size()-1).geoPoint, point);
    }

    public void insertVertex(int index, FlaggedLocation p) {
        // The vertex is added, then all midpoints are recomputed from consecutive vertex pairs.
        vertices.add(index, p);
        rebuildMidpoints();
    }

    public void moveVertex(int index, org.oscim.core.GeoPoint position) {
        // The moved vertex becomes a new unflagged point. All midpoints are then recomputed from
        // consecutive vertex pairs, so n vertices give n-1 midpoints.
        vertices.set(index, createPoint(position, false));
        rebuildMidpoints();
    }

    private void rebuildMidpoints() {
        midpoints.clear();
        for(int i = 1; i < vertices.size(); i++) {
            addMidpoint(vertices.get(i-1).geoPoint, vertices.get(i).geoPoint);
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

    public void appendVertex(org.oscim.core.GeoPoint location) {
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
            p.setMarker(vertexSymbol);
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
        int anyMatch = -1;
        int nClosest = -1;
        int size = markers.size();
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
            Item item = markers.get(i);
            if (!(item instanceof FlaggedLocation)) {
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
     * Remove all vertices and midpoints.
     */
    public synchronized void reset() {
        // The vertex and midpoint lists are emptied; rebuildMarkers then empties markers.
        this.vertices.clear();
        this.midpoints.clear();

        rebuildMarkers();
    }

    protected boolean onItemLongPress(int index, Item item) {
        if(item instanceof FlaggedLocation && !((FlaggedLocation)item).isFlagged()) {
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
        super.populate();
    }

    @Override
    public int size() {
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
