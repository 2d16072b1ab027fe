/*
 * Draws at most one route as a styled line on a vector layer. setRoute replaces the current line
 * with one built from the route's points, color and width. reset clears the line and starts a
 * RouteLoader, which asks Route for the visible route on a worker thread. When that route differs
 * from the current one, the loader posts it to a static Handler, which calls setRoute on the
 * handler's thread.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.routing.Route;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

public class RouteLayer extends org.oscim.layers.vector.VectorLayer {

    private Route route;
    private org.oscim.layers.vector.geometries.LineDrawable routeLine;

    public RouteLayer(org.oscim.map.Map map) {
        super(map);
    }

    private void startLoader() {
        new RouteLoader(this).execute();
    }

    /**
     * After clearLine, getRoute returns null, so the loader posts the visible route whenever one
     * exists.
     */
    public void reset() {
        clearLine();
        startLoader();
    }

    /**
     * Clearing first keeps at most one line drawn. A null route leaves the layer empty.
     */
    public void setRoute(Route _route) {
        clearLine();
        if (_route == null)
            return;

        route = _route;
        route.loadPoints();

        org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
        builder.strokeColor(route.getColor());
        // The stroke is half the route width; a width of 8 gives a stroke of 4.
        builder.strokeWidth((float)(route.getWidth() / 2));
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);

        ArrayList<org.oscim.core.GeoPoint> routePoints = route.getPoints().toGeoPoints();

        // With no points the route is marked invisible and no line is drawn. It still stays the
        // current route returned by getRoute.
        if (routePoints.size() == 0) {
            route.setVisible(false);
        }
        else {
            routeLine = new org.oscim.layers.vector.geometries.LineDrawable(routePoints);
            routeLine.setStyle(builder.build());
            super.add(routeLine);
            super.update();
        }
    }

    public Route getRoute() {
        return this.route;
    }

    public void clearLine() {
        if (this.routeLine != null) {
            super.remove(this.routeLine);
            super.update();
            this.routeLine = null;
        }
        if (this.route != null)
            this.route = null;
    }

    private static class RouteLoader implements Runnable {

        private RouteLayer layer;
        /**
         * Each loader has its own one-thread pool, which is shut down on every exit path of run.
         */
        private ExecutorService executor;

        RouteLoader(RouteLayer layer) {
            this.layer = layer;
        }

        private void execute() {
            this.executor = Executors.newFixedThreadPool(1);
            this.executor.execute(this);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            Route route = Route.getVisibleRoute();
            if (route == null) {
                this.executor.shutdown();
                this.executor = null;
                return;
            }

            Route currentRoute = layer.getRoute();
            // The same id and color mean the drawn line is current. A change of color alone forces
            // a redraw.
            boolean isEqual = (currentRoute != null && currentRoute.getId() == route.getId() && currentRoute.getColor() == route.getColor());
            if (!isEqual) {
                Message message = this.handler.obtainMessage(-1, new Object[] { layer, route });
                this.handler.sendMessage(message);
            }

            this.executor.shutdown();
            this.executor = null;
        }

        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // obj carries the layer and the route in the order run packed them.
                Object[] args = (Object[])message.obj;
                ((RouteLayer)args[0]).setRoute((Route)args[1]);
            }
        };
    }
}
