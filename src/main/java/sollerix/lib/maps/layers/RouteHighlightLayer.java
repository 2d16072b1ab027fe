/*
 * Draws a route's boundary as a yellow polygon with a translucent fill on a vector layer, and
 * clears it 30 seconds after it is set. setRoute replaces any shown polygon and restarts the
 * timer, and clearRoute removes the polygon. The delayed clear runs through a Handler created on
 * the thread that called setRoute, and cancelTimer drops a pending one.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.BoundaryParser;

import android.graphics.Color;

public class RouteHighlightLayer extends org.oscim.layers.vector.VectorLayer {
    private BoundaryParser route;
    private org.oscim.layers.vector.geometries.PolygonDrawable routeLayer;
    private org.oscim.layers.vector.geometries.Style lineStyle;
    private android.os.Handler handler;
    private Runnable clearTask;

    public RouteHighlightLayer(org.oscim.map.Map map) {
        this(map, null);
    }

    /**
     * Create the RouteHighlightLayer with an initial route
     *
     * @param map the map reference
     * @param route the route to highlight, may be null
     */
    public RouteHighlightLayer(org.oscim.map.Map map, BoundaryParser route) {
        super(map);

        // Fill and stroke share one color. The 0.2 fill alpha keeps the map under the polygon
        // visible, while the stroke of width 4 marks the edge.
        int color = Color.parseColor("#FFDD00");
        org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
        builder.fillColor(color);
        builder.fillAlpha(0.2f);
        builder.strokeColor(color);
        builder.strokeWidth(4f);
        lineStyle = builder.build();
        setRoute(route);
    }

    private void cancelTimer() {
        if(handler == null) {
            return;
        }
        handler.removeCallbacks(clearTask);
        handler = null;
        clearTask = null;
    }

    /**
     * Clear the boundaries
     */
    public void clearRoute() {
        // With no route set there is nothing to remove or redraw.
        if(route == null) {
            return;
        }
        route = null;
        if(routeLayer != null) {
            super.remove(routeLayer);
        }
        routeLayer = null;
        super.update();
    }

    /**
     * Set the boundaries
     *
     * @param route the route to highlight, null clears it
     */
    public void setRoute(BoundaryParser route) {
        if(route == null) {
            clearRoute();
        } else {
            this.route = route;
            // The old timer is cancelled first so that an earlier delayed clear cannot remove this
            // new route before its own 30 seconds pass.
            cancelTimer();
            if(routeLayer != null) {
                super.remove(routeLayer);
            }
            routeLayer = new org.oscim.layers.vector.geometries.PolygonDrawable(this.route.getPoints().toLatLongs());
            routeLayer.setStyle(lineStyle);
            super.add(routeLayer);
            super.update();

            // remove after 30 seconds
            handler = new android.os.Handler();
            clearTask = new Runnable() {
                @Override
                public void run() {
                    clearRoute();
                }
            };
            handler.postDelayed(clearTask, 30 * 1000);
        }
    }
}
