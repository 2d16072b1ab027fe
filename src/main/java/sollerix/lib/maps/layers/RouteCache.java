// Keeps the line layers built for saved tracks, by track id, until the tracks layer drops its entries.
package sollerix.lib.maps.layers;

import java.util.HashMap;

public class RouteCache {

    private static final HashMap<Long, RouteSource> sources = new HashMap<>();

    public static synchronized RouteSource get(long trackId) {
        return sources.get(trackId);
    }

    public static synchronized void put(long trackId, RouteSource source) {
        sources.put(trackId, source);
    }

    public static synchronized void clear() {
        sources.clear();
    }
}
