/*
 * Shows sign work items as map markers and handles taps on them. A background SignLoadTask reads
 * the work item list, keeps visible items of the current project, and adds each one to the layer
 * while its task is still the latest load. It then posts the layer to a handler that runs populate
 * after 250 ms. Locking on the layer ties loadSigns, addSign, refreshSign, removeSign and the
 * task's add step together, while the copy-on-write list lets hitTest and the gesture actions read
 * items during a load. Taps pick one marker and go to the SignTapListener, which can decline and
 * let the layer open a bubble.
 */
package sollerix.lib.maps.layers;

import android.os.Handler;
import android.os.Message;

import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.AdventurePoiBubble;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.signs.work.WorkItemOverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.LoggerFactory;

/**
 * Sign Item Marker Layer
 * <p>
 *    Layer to manage sign markers for a map view.
 *
 * @param <Item>
 */
public class SignMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer
    implements org.oscim.event.GestureListener
{
    static final org.slf4j.Logger log = LoggerFactory.getLogger(SignMarkerLayer.class);
    private MapView mapView;

    /**
     * Create a SignMarkerLayer.
     *
     * @param mapView Parent map view.
     */
    public SignMarkerLayer(MapView mapView, SignTapListener<WorkItemOverlayItem> listener)
    {
        // No default symbol is given; every item gets its own marker from addSign, which hitTest
        // relies on.
        super(mapView.map(), (MarkerSymbol)null);
        this.mapView = mapView;
        items = new CopyOnWriteArrayList<>();
        this.listener = listener;
        provider = new AdventurePoiBubble(mapView);
        // The first load starts from the constructor, so the listener and provider must already be
        // set before this call.
        loadSigns();
    }

    /**
     * Load signs in the background.
     */
    public synchronized void loadSigns()
    {
        // The list is cleared and currentLoad replaced under the layer's lock, the same lock the
        // task holds when it checks currentLoad and adds, so an older task cannot add a sign after
        // the clear.
        items.clear();
        SignLoadTask task = new SignLoadTask(this);
        currentLoad = task;
        task.start();
    }

    /**
     * The most recently started load; only this task adds signs.
     */
    private SignLoadTask currentLoad;

    /**
     * Update the layer after a short delay.
     */
    private void scheduleUpdate()
    {
        // A no-argument Handler posts to the calling thread's looper, here the load handler's
        // thread; the 250 ms delay defers the populate that hands the new items to the renderer.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                populate();
            }
        };
        h.postDelayed(r, 250);
    }

    /**
     * Runnable to load signs.
     */
    private static class SignLoadTask implements Runnable
    {
        // Fields -----------------------------------

        private ExecutorService executor;
        /**
         * The layer this task loads signs into; the handler calls back the layer carried in the
         * message.
         */
        private SignMarkerLayer owner;
        /**
         * Static and shared by all tasks; the layer is taken from each message, not from a task
         * field.
         */
        private static Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Schedule the update.
                ((SignMarkerLayer) msg.obj).scheduleUpdate();
            }
        };

        // Constructor ------------------------------
        SignLoadTask(SignMarkerLayer owner)
        {
            this.owner = owner;
        }

        // Public methods ---------------------------

        /**
         * Start the task.
         */
        private void start()
        {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run()
        {
            try
            {
                // A current id of 0 keeps signs from every project; otherwise an item from another
                // project is skipped, e.g. with id 5 an item of project 7 is left out.
                long id = Work.getCurrentId();
                WorkItemList items = new WorkItemList();
                for (WorkItem item: items)
                {
                    if (id != 0 && id != item.getProjectId())
                    {
                        continue;
                    }
                    if (!item.getVisible())
                    {
                        continue;
                    }
                    synchronized (owner)
                    {
                        // Once a newer load has started, this task stops adding, but the update
                        // message is still sent.
                        if (owner.currentLoad != this)
                        {
                            break;
                        }
                        owner.addSign(item);
                    }
                }
                // The message carries the layer whose update is scheduled.
                Message message = handler.obtainMessage(-1, owner);
                handler.sendMessage(message);
            }
            catch (Exception ex)
            {
                // A failure is only logged: no update is scheduled, and signs already added stay
                // in the list.
                log.error("Failed to load signs", ex);
            }
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Only WorkItemOverlayItem instances are added, which the casts in refreshSign, removeSign and
     * dispatchLongPress depend on.
     */
    private List<Item> items;

    protected Item getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Refresh a sign bitmap.
     *
     * @param signId Id of sign to refresh.
     */
    public synchronized void refreshSign(long signId)
    {
        org.oscim.layers.marker.MarkerItem existing = null;

        // The loop does not stop at a match, so when ids repeat, the last matching item is the one
        // replaced.
        for (Item item: items)
        {
            WorkItemOverlayItem woi = (WorkItemOverlayItem)item;
            if (woi.getWorkItem().getId() == signId)
            {
                existing = item;
            }
        }
        if (existing != null)
        {
            removeItem((Item)existing);
        }
        // The sign is reloaded by id and added even when no old marker was found; addSign ignores
        // a null result, so a sign that no longer loads simply disappears.
        addSign(WorkItem.loadById(signId));
        super.populate();
    }

    /**
     * Remove the sign with the given id.
     *
     * @param id Id of sign to be removed.
     */
    public synchronized void removeSign(long id)
    {
        org.oscim.layers.marker.MarkerItem existing = null;

        for (Item item: items)
        {
            WorkItemOverlayItem woi = (WorkItemOverlayItem)item;
            if (woi.getWorkItem().getId() == id)
            {
                existing = item;
            }
        }
        // Nothing is repopulated when no item has the id.
        if (existing != null)
        {
            removeItem((Item)existing);
            super.populate();
        }
    }

    /**
     * Interface for tap listeners on sign markers.
     *
     * @param <T> Item type.
     */
    public interface SignTapListener<T>
    {
        boolean onTap(int index, WorkItemOverlayItem item);
        boolean onLongPress(int index, WorkItemOverlayItem item);
    }
    private SignTapListener<WorkItemOverlayItem> listener;

    /**
     * Callers check listener for null first; items of any other type return false.
     */
    protected boolean dispatchTap(int index, Item item)
    {
        if (item instanceof WorkItemOverlayItem)
        {
            WorkItemOverlayItem wi = (WorkItemOverlayItem)item;
            return listener.onTap(index, wi);
        }
        return false;
    }

    protected boolean dispatchLongPress(int index, Item item)
    {
        // Casts without a type check, relying on every item being a WorkItemOverlayItem.
        WorkItemOverlayItem wi = (WorkItemOverlayItem)item;
        return  listener.onLongPress(index, wi);
    }

    /**
     * Bubble used for any sign whose listener declines the tap.
     */
    private MarkerBubble provider;

    /**
     * A declined tap opens the bubble only if the sign has a non-empty title or snippet, but the
     * tap counts as handled either way.
     */
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem()
    {
        @Override
        public boolean run(int index)
        {
            if (listener == null)
            {
                return false;
            }
            Item item = items.get(index);
            if (item instanceof WorkItemOverlayItem)
            {
                WorkItemOverlayItem wi = (WorkItemOverlayItem)item;
                if (dispatchTap(index, item))
                {
                    return true;
                }
                if ((wi.getSnippet() != null && wi.getSnippet().length() != 0) ||
                        (wi.getTitle() != null && wi.getTitle().length() != 0))
                {
                    wi.showInBubble(provider, mapView);
                }
                return true;
            }
            else
            {
                return dispatchTap(index, item);
            }
        }
    };

    /**
     * Long presses reach only the listener and never open a bubble.
     */
    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem()
    {
        @Override
        public boolean run(int index)
        {
            if (listener == null)
            {
                return false;
            }
            Item item = items.get(index);
            return dispatchLongPress(index, item);
        }
    };

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    /**
     * Handler used to determine if tap has been handled.
     *
     * @param e click event.
     * @param action Action to run on the selected item.
     *
     * @return true if tap has been handled.
     */
    protected boolean hitTest(org.oscim.event.MotionEvent e, org.oscim.layers.marker.ItemizedLayer.ActiveItem action)
    {
        if (TrackRecorder.isModified())
        {
            // No intercepting taps while tracking.
            return false;
        }
        int num = items.size();

        if (num == 0)
        {
            return false;
        }

        // Offsets the event by half of mMap.getWidth() and mMap.getHeight() so it is compared in the same frame as
        // tmpPoint.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        int current = -1;
        int index = -1;
        MarkerSymbol it;

        // Largest squared pixel distance for picking the nearest marker.
        double distance = 2500.0;
        // Among markers whose symbol contains the touch, the one with the largest screen y wins.
        // Only while none contains it is the nearest marker tracked: an offset of (30, 40) px
        // gives 2500 and is kept, while (30, 41) gives 2581 and is not.
        double centerY = -Double.MAX_VALUE;
        org.oscim.core.BoundingBox boundingBox = mMap
                .getBoundingBox(128);
        org.oscim.map.Viewport mapPosition = mMap.viewport();

        // find matching marker item
        for (int i = 0; i < num; i++)
        {
            org.oscim.layers.marker.MarkerItem item = items.get(i);
            if (!(item instanceof WorkItemOverlayItem))
            {
                continue;
            }
            // Markers outside the map bounding box, taken with an argument of 128, are skipped
            // before projection.
            if (!boundingBox.contains(item.geoPoint))
            {
                continue;
            }

            mapPosition.toScreenPoint(item.getPoint(), tmpPoint);
            float x = (float) (tmpPoint.x - eventX);
            float y = (float) (tmpPoint.y - eventY);
            it = item.getMarker();
            if (it.isInside(x, y))
            {
                if (tmpPoint.y > centerY)
                {
                    centerY = tmpPoint.y;
                    index = i;
                }
            }

            if (index < 0)
            {
                double d = (x * x + y * y);
                if (d > distance)
                {
                    continue;
                }
                distance = d;
                current = i;
            }
        }
        // A symbol hit always overrides the nearest-marker choice.
        if (index >= 0)
        {
            current = index;
        }
        // Markers are refreshed and the map redrawn only when the action reports the gesture
        // handled.
        if ((current >= 0) && action.run(current))
        {
            // Refresh the markers and redraw the map.
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    /**
     * Never reassigned, so size() equals the item count.
     */
    private int maxItems = Integer.MAX_VALUE;

    /**
     * Taps and long presses share hitTest and differ only in the action run on the chosen index.
     */
    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e)
    {
        if (g instanceof Gesture.Tap)
        {
            return hitTest(e, tapListener);
        }
        else if (g instanceof Gesture.LongPress)
        {
            return hitTest(e, longPressListener);
        }
        return false;
    }

    /**
     * Remove item.
     *
     * @param item Item.
     *
     * @return true if this list contained the specified element.
     */
    public boolean removeItem(Item item)
    {
        // populate runs even when nothing was removed.
        boolean result = items.remove(item);
        populate();
        return result;
    }

    /**
     * Add a sign to the layer.
     */
    private synchronized void addSign(WorkItem sign)
    {
        // A null sign is ignored; the marker is centred on the sign's bitmap, and the title is set
        // to the sign name, which the tap handler checks before opening a bubble.
        if (sign == null)
        {
            return;
        }
        WorkItemOverlayItem item = new WorkItemOverlayItem(sign);
        item.setMarker(new MarkerSymbol(sign.getBitmap(SvgBitmap.ViewType.RoundMap),
                MarkerSymbol.HotspotPlace.CENTER));
        item.setTitle(sign.getName());
        items.add((Item) item);
    }

    /**
     * The base layer's renderer reads items by index through this method, for indices below
     * size().
     */
    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int position)
    {
        return this.getItem(position);
    }

    @Override
    public int size()
    {
        return Math.min(items.size(), this.maxItems);
    }
}
