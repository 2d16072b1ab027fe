package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteBubble;
import sollerix.lib.sites.SiteIconCache;
import sollerix.lib.sites.SiteList;
import sollerix.lib.sites.SiteMarker;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker layer that shows the visible sites as markers. It loads them only when the app type is
 * Sites, and passes taps and long presses to the SiteListener.
 */
public class SiteMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {
    static final Logger log = LoggerFactory.getLogger(SiteMarkerLayer.class);
    private int maxItems = Integer.MAX_VALUE;
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            // With no listener the hit is not claimed, so the gesture goes on to other layers.
            if (listener == null)
                return false;

            org.oscim.layers.marker.MarkerItem item = items.get(index);
            if (item instanceof SiteMarker) {
                // The listener gets the first chance. If it claims the tap, no bubble is shown.
                if (onItemTap(index, (Item) item))
                    return true;

                SiteMarker markerItem = (SiteMarker) item;
                // Display site data only if the site actually has data
                if ((markerItem.getSnippet() == null || markerItem.getSnippet().length() == 0) && (markerItem.getTitle() == null || markerItem.getTitle().length() == 0))
                    return true;

                // A site marker tap is always consumed, whether or not a bubble is shown.
                markerItem.showInBubble(mapProvider, mapView);
                return true;
            }
            // Items that are not SiteMarker fall through to onItemTap, which returns false for
            // them.
            return onItemTap(index, (Item) item);
        }
    };
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            if (listener == null)
                return false;

            return onItemLongPress(index, items.get(index));
        }
    };

    private MapView mapView;
    private List<Item> items;
    private MarkerBubble mapProvider;
    private SiteListener<SiteMarker> listener;
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    public SiteMarkerLayer(final MapView mapView, SiteListener<SiteMarker> listener) {
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        this.items = new ArrayList<>();
        this.listener = listener;
        mapProvider = new SiteBubble(mapView);
        reload();
    }

    public interface SiteListener<T> {
        boolean onTap(int index, SiteMarker item);
        boolean onLongPress(int index, SiteMarker item);
    }

    /**
     * Items are cleared before the load starts, so the layer stays empty until the loader adds the
     * sites again.
     */
    public void clear() {
        items.clear();
        populate();
    }

    public void reload() {
        items.clear();
        populate();
        // For any other app type the layer stays empty.
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites)
            return;
        // Loading runs on a single-thread executor instead of the calling thread.
        new SiteLoader(this).start();
    }

    private static class SiteLoader implements Runnable {
        private ExecutorService executor;
        /**
         * Static field, so each new SiteLoader replaces the layer that the shared handler
         * notifies.
         */
        private static SiteMarkerLayer layer;
        /**
         * The no-argument Handler binds to the looper of the thread that first initialises
         * SiteLoader, so layer.populate() runs there rather than on the loader thread.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 != generation)
                    return;
                layer.items.addAll((List) msg.obj);
                layer.populate();
            }
        };
        private static int generation;
        private final int id;

        SiteLoader(SiteMarkerLayer layer) {
            SiteLoader.layer = layer;
            id = ++generation;
        }

        private void start() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            // Any exception ends the load and is logged. No markers are added, and the handler
            // is not sent its message.
            try {
                // The icon cache is emptied before loading and again after all markers are built.
                SiteIconCache.clearAll();
                SiteList sites = SiteList.loadVisible();
                List<SiteMarker> markers = new ArrayList<>();
                for (Site site : sites)
                    markers.add(createMarker(site));

                // The handler ignores the -1 code. For the latest load only, it adds the markers
                // and triggers layer.populate().
                Message msg = handler.obtainMessage(-1, id, 0, markers);
                handler.sendMessage(msg);
                SiteIconCache.clearAll();
            } catch (Exception e) {
                log.error("Loading visible sites failed", e);
            }
            // The executor is shut down after every run, and start() creates a fresh one for each
            // reload.
            executor.shutdown();
            executor = null;
        }

    }

    protected Item getItem(int index) {
        return items.get(index);
    }

    private static SiteMarker createMarker(Site site) {
        SiteMarker marker = new SiteMarker(site);
        // The icon is sized for the default zoom and centred on the site position.
        MarkerSymbol symbol = new MarkerSymbol(site.getIcon(AppBase.getInstance().getDefaultZoom()), MarkerSymbol.HotspotPlace.CENTER);
        marker.setMarker(symbol);
        marker.setTitle(site.getName());
        return marker;
    }

    protected boolean onItemTap(int index, Item item) {
        if (item instanceof SiteMarker)
            return listener.onTap(index, (SiteMarker) item);
        return false;
    }

    /**
     * The cast is unconditional, so only SiteMarker items may reach this method.
     */
    protected boolean onItemLongPress(int index, Item item) {
        return listener.onLongPress(index, (SiteMarker) item);
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent event) {
        org.oscim.layers.marker.ItemizedLayer.ActiveItem what;
        if (g instanceof Gesture.Tap) {
            what = tapListener;
        } else if (g instanceof Gesture.LongPress) {
            what = longPressListener;
        } else
            return false;

        return dispatchHit(event, what);
    }

    /**
     * Do not override this unless you know what you are doing.
     * @param event
     * @param delegate
     * @return
     */
    protected boolean dispatchHit(org.oscim.event.MotionEvent event, org.oscim.layers.marker.ItemizedLayer.ActiveItem delegate) {
        // While the track recorder reports a modification, marker hits are ignored.
        if (TrackRecorder.isModified())
            return false;

        final int size = items.size();
        // Nothing to do if there are no items
        if (size == 0)
            return false;

        // A potential hit is any item whose marker contains the point of contact.  If more than one item
        // is found to match the one with the largest screen y is taken.
        final int x = (int) event.getX() - mMap.getWidth() / 2;
        // The touch point is shifted by half of mMap.getWidth() and mMap.getHeight(). For example, a value of 1080
        // and a touch at x 540 give x = 0.
        final int y = (int) event.getY() - mMap.getHeight() / 2;
        // This is a squared distance. The fallback only picks items within 50 units of the touch
        // (50 × 50 = 2500).
        double minDist = 2500;
        int hit = -1;
        int potentialHit = -1;
        final org.oscim.core.BoundingBox boundingBox = mMap.getBoundingBox(128);
        // Starts below any real value, so the first containing item always sets potentialHit.
        double slot = -Double.MAX_VALUE;
        final org.oscim.map.Viewport mapPosition = mMap.viewport();

        for (int i = 0; i < size; i++) {
            final org.oscim.layers.marker.MarkerItem layerItem = items.get(i);
            if (!(layerItem instanceof SiteMarker))
                continue;
            // Skip if the item is not inside the bounding box
            if (!boundingBox.contains(layerItem.geoPoint))
                continue;

            mapPosition.toScreenPoint(layerItem.getPoint(), tmpPoint);
            final float itemX = (float) (tmpPoint.x - x);
            final float itemY = (float) (tmpPoint.y - y);
            // Save the maximum anchor which contains the point
            if (layerItem.getMarker().isInside(itemX, itemY)) {
                // Among containing items the larger tmpPoint.y wins. On equal values the earlier
                // index is kept.
                if (tmpPoint.y > slot) {
                    slot = tmpPoint.y;
                    potentialHit = i;
                }
            }
            // Once an item contains the point, distance tracking stops, because potentialHit
            // overrides hit anyway.
            if (potentialHit < 0) {
                double dx = (itemX * itemX) + (itemY * itemY);
                // At equal distance the later item replaces the earlier one.
                if (dx > minDist)
                    continue;
                minDist = dx;
                hit = i;
            }
        }

        // If there was no contained item use the closest to the point of contact.
        if (potentialHit >= 0)
            hit = potentialHit;
        // If the delegate returns false, the gesture is not consumed.
        if ((hit >= 0) && (delegate.run(hit))) {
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

    @Override
    public int size() {
        int sz = items.size();
        // maxItems is never changed, so this is always the item count.
        return Math.min(sz, maxItems);
    }

}
