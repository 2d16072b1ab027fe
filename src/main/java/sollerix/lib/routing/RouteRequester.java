/*
 * Requests routes from a web service and reports the results through a RouteCallback.
 * requestLength asks for the length and duration of each route type between two points and
 * delivers the usable ones as a list. requestRoute fetches the full route for one Route and hands
 * the response body to a background RouteTask. That task parses and stores the route through
 * export, forwards percentages to onProgress and calls onRouteReady on the main thread. Each
 * callback call is skipped when no callback was given.
 */
package sollerix.lib.routing;

import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.routing.Route.RouteSource;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleDefaults;

import android.os.AsyncTask;

import java.text.NumberFormat;
import java.util.Locale;

public class RouteRequester {
    private RouteCallback callback;
    private NumberFormat formatter;

    public RouteRequester() {
        configureFormatter();
    }

    public RouteRequester(RouteCallback callback) {
        this.callback = callback;
        configureFormatter();
    }

    /**
     * Uses the US locale with exactly five decimals, so coordinates always use a dot, e.g. 23.7
     * becomes "23.70000".
     */
    private void configureFormatter() {
        this.formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(5);
        formatter.setMinimumFractionDigits(5);
    }

    /**
     * A failed status reports a null route. On success the route is marked visible and parsed in
     * the background, and onFinished fires right after the task starts, before the route is ready.
     */
    private void onRouteResponse(final Route route, final WebResponse response) {
        if(response.getStatus() != WebResponse.StatusCodeType.OK) {
            if (this.callback != null) {
                this.callback.onRouteReady((Route)null);
            }
            return;
        }
        route.setVisible(true);
        new RouteTask(this, route).execute(new String[]{response.getBody()});
        if (this.callback == null) {
            return;
        }
        this.callback.onFinished();
    }

    // the response body holds one "<length>-<duration>" entry per route type, comma separated
    private void onLengthResponse(final TrackPoint from, final TrackPoint to, final int maxHeight, final boolean noTolls, final WebResponse response) {
        if (response.getStatus() != WebResponse.StatusCodeType.OK) {
            if (this.callback != null) {
                this.callback.onRoutesLoaded(null);
            }
            return;
        }
        // Position i is used as the route type code, so "1520-900,1800-1000" yields Fastest and
        // then Shortest. Unusable entries are dropped, so the delivered list can be empty.
        String[] dimensions = response.getBody().split(",");
        if (dimensions.length == 0) {
            return;
        }
        RouteList result = new RouteList();
        for(int i = 0; i < dimensions.length; i++) {
            Route route = new Route(i, from, to, dimensions[i]);
            if(!route.isUsable()) {
                continue;
            }
            route.setSource(RouteSource.SolleRix);
            route.setEleLimit(maxHeight);
            route.setAvoidTolls(noTolls);
            result.add(route);
        }
        if (this.callback == null) {
            return;
        }
        this.callback.onRoutesLoaded(result);
    }

    private void finishRoute(Route route) {
        // Reached from onPostExecute, so the callback runs on the main thread.
        Route.noOp(route, true);
        if(this.callback == null) {
            return;
        }
        this.callback.onRouteReady(route);
    }

    private String formatCoordinate(double value) {
        // Appends six fixed digits after the five formatted decimals: 23.7 gives "23.70000000001".
        return this.formatter.format(value) + "000001";
    }

    public void onProgress(int progress) {
        if (this.callback == null) {
            return;
        }
        this.callback.onProgress(progress);
    }

    /**
     * The request address comes from the route itself through toFileString, and onRouteResponse
     * handles the answer.
     */
    public void requestRoute(final Route route) {
        String path = route.toFileString();
        WebClient client = new WebClient(true);
        client.setCallback(new WebClient.ResponseCallback() {
            @Override
            public void onResponse(WebResponse response) {
                onRouteResponse(route, response);
            }
        });
        client.get(path, 300);
    }

    public void requestLength(final TrackPoint from, final TrackPoint to, final int height, final boolean noTolls) {
        // Missing endpoints end the request with no callback at all.
        if(from == null || to == null) {
            return;
        }

        // Height is zero-padded to four digits (500 becomes "0500") and the toll flag is sent as 1
        // or 0.
        String path = String.format(
                LocaleDefaults.getDefaultLocale(),
                "http://203.0.113.10/navtest/nav_length.php?height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s",
                Route.zeroPad(height), (noTolls ? "1" : "0"), formatCoordinate(from.getLongitude()), formatCoordinate(from.getLatitude()),
                formatCoordinate(to.getLongitude()), formatCoordinate(to.getLatitude())
        );
        WebClient getter = new WebClient();
        getter.setCallback(new WebClient.ResponseCallback() {
            @Override
            public void onResponse(final WebResponse response) {
                onLengthResponse(from, to, height, noTolls, response);
            }
        });
        getter.get(path);
    }

    @Override
    protected void finalize() throws Throwable {
        this.callback = null;
        super.finalize();
    }

    public interface RouteCallback {
        void onFinished();
        void onProgress(int progress);
        void onRouteReady(Route route);
        void onRoutesLoaded(RouteList routes);
    }

    /**
     * A raw AsyncTask whose typed helpers are reached through casts in the overridden methods. It
     * is also export's progress listener, so percentages go through publishProgress and arrive at
     * onProgressUpdate on the main thread.
     */
    private class RouteTask extends AsyncTask implements Route.ExportProgressListener {
        private RouteRequester owner;
        private Route route;

        public RouteTask(RouteRequester owner, Route route) {
            this.owner = owner;
            this.route = route;
        }

        /**
         * Runs on the worker thread and returns the same Route passed to requestRoute, even when
         * export stored nothing.
         */
        protected Route parseRoute(String... params) {
            this.route.export(params[0], this);
            return this.route;
        }

        @Override
        public void onExportProgress(int progress) {
            super.publishProgress(new Integer[]{progress});
        }

        protected void deliverRoute(Route result) {
            this.owner.finishRoute(result);
        }

        protected void updateProgress(Integer... progress) {
            this.owner.onProgress(progress[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return parseRoute((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverRoute((Route)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[])values);
        }
    }
}
