/*
 * Shows one adventure on the map as tappable markers: milestone dots, start and end symbols,
 * point-of-interest icons and photo thumbnails. loadAdventure builds the milestone dot and starts
 * a background task that loads the adventure's info and then its photos, posting a message after
 * each step. The handler rebuilds the item list with loadItems and then appends photos with
 * addPhotos, dropping results for any adventure other than the one last requested. Taps and long
 * presses go through hitTest, which picks one marker and runs tapListener or longPressListener on
 * its index; these either call the AdventureTapListener or open a bubble from one of three bubble
 * providers.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiBubble;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.PointSeries;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.LoggerFactory;

/**
 * Items live in this class's own list and the base layer sees them only through size() and
 * createItem(), so every change to the list needs a populate() call to reach the renderer.
 */
public class AdventureMarkerLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer
    implements org.oscim.event.GestureListener
{
    /**
     * A return of true marks the event as handled, and for a tap it also stops the layer from
     * opening its own bubble.
     */
    public interface AdventureTapListener<T>
    {
        public boolean onTap(int index, AdventurePhotoItem item);
        public boolean onTap(int index, PoiMarker item);
        public boolean onLongPress(int index, AdventurePhotoItem item);
        public boolean onLongPress(int index, PoiMarker item);
    }

    static final org.slf4j.Logger log = LoggerFactory.getLogger(AdventureMarkerLayer.class);
    private MapView mapView;
    private final MarkerSymbol startSymbol;
    private final MarkerSymbol endSymbol;
    /**
     * Milestone dot, rebuilt in the adventure's preview colour by every loadAdventure call;
     * milestone items use it, and hitTest falls back to it for items without a marker.
     */
    private MarkerSymbol previewSymbol;
    /**
     * Drawable form of the same dot, set as a side effect of createDot and handed to each
     * milestone item.
     */
    private Drawable previewDrawable;
    /**
     * The adventure last requested; the load handler compares incoming results against it by
     * reference.
     */
    private Adventure currentAdventure;
    private AdventureTapListener<AdventurePhotoItem> listener;

    public AdventureMarkerLayer(
            MapView mapView,
            MarkerSymbol start,
            MarkerSymbol end,
            AdventureTapListener<AdventurePhotoItem> listener)
    {
        // The start symbol is also passed to the base layer as its default marker symbol.
        super(mapView.map(), start);
        this.mapView = mapView;
        startSymbol = start;
        endSymbol = end;
        items = new ArrayList<Item>();
        this.listener = listener;
        photoProvider = new AdventureBubble(mapView);
        placeholderProvider = new PoiBubble(mapView);
        poiProvider = new MilestoneBubble(mapView);
    }

    private void refreshLayer(Adventure a)
    {
        // Re-reads the item list into the renderer and requests a redraw once loadItems has
        // replaced the list.
        super.populate();
        mMap.render();
    }

    /**
     * Draws a 23 px dot centred at (11, 11) by integer division: a grey disc of radius 11, the
     * given colour at radius 9 (leaving a 2 px grey rim), and a white centre of radius 5.
     */
    private MarkerSymbol createDot(int color)
    {
        int dia = 23; // in px.
        Bitmap bitmap = Bitmap.createBitmap(dia, dia, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(dia / 2, dia / 2, dia / 2, createPaint(Color.GRAY));
        canvas.drawCircle(dia / 2, dia / 2, dia / 2 - 2, createPaint(color));
        canvas.drawCircle(dia / 2, dia / 2, 5, createPaint(Color.WHITE));
        // The drawable copy is what milestone items receive, so createDot must run before
        // loadItems.
        previewDrawable = new BitmapDrawable(bitmap);
        return new MarkerSymbol(new org.oscim.android.canvas.AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Appends one centred thumbnail marker per photo without clearing the list, so it has to
     * follow loadItems, which replaces the list; the load task's message order provides that.
     */
    private void addPhotos(Adventure adventure)
    {
        for (AdventurePhoto photo: adventure.getPhotos())
        {
            // A photo with either coordinate exactly 0.0 gets no marker.
            if (photo.getX() == 0.0 || photo.getY() == 0.0)
            {
                continue;
            }
            BitmapDrawable d = adventure.getPhoto(photo, true);
            // No marker is made when the photo's bitmap cannot be obtained.
            if (d != null)
            {
                AdventurePhotoItem item = new AdventurePhotoItem(adventure, photo);
                item.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(d),
                        MarkerSymbol.HotspotPlace.CENTER));
                this.items.add((Item) item);
            }
        }
        super.populate();
        mMap.render();
    }

    /**
     * Fill-and-stroke with a 1 px stroke, so each circle in createDot is filled and its edge drawn
     * in the same colour, anti-aliased and dithered.
     */
    protected Paint createPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    /**
     * The dot and currentAdventure are set before the task starts so that loadItems finds the
     * symbol and the handler accepts this adventure's messages; a later call makes any earlier
     * task's messages be ignored.
     */
    public void loadAdventure(Adventure adventure)
    {
        this.previewSymbol = createDot(adventure.getPreviewColor());
        this.currentAdventure = adventure;
        AdventureLoadTask task = new AdventureLoadTask(this, adventure);
        task.start();
    }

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
        // A disabled layer reports every gesture as not handled.
        if (!super.isEnabled())
        {
            return false;
        }
        int num = items.size();

        if (num == 0)
        {
            return false;
        }

        // Shifts the touch by half the map size into the same centre-relative frame as the points
        // from toScreenPoint, so x and y below are the marker's offset from the touch.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // index is the marker whose symbol contains the touch; current is the nearest marker
        // within range, which is tracked only while no symbol has been hit.
        int current = -1;
        int index = -1;

        // Largest squared pixel distance for picking the nearest marker.
        double distance = 2500.0;
        // Among markers whose symbol contains the touch, the one with the largest screen y wins,
        // which is the one lowest on screen.
        double centerY = -Double.MAX_VALUE;
        org.oscim.core.BoundingBox boundingBox = mMap
                .getBoundingBox(128);

        // find matching marker item
        for (int i = 0; i < num; i++)
        {
            org.oscim.layers.marker.MarkerItem item = items.get(i);
            // Only photo, point-of-interest and milestone items can be picked; start and end
            // markers are never chosen.
            if (!(item instanceof AdventurePhotoItem) &&
                    !(item instanceof PoiMarker) && !(item instanceof PointMarkerItem))
            {
                continue;
            }
            // Items outside the map bounding box, taken with an argument of 128, are skipped
            // before they are projected to the screen.
            if (!boundingBox.contains(item.geoPoint))
            {
                continue;
            }

            mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);
            float x = (float) (tmpPoint.x - eventX);
            float y = (float) (tmpPoint.y - eventY);
            MarkerSymbol it = item.getMarker();
            if (it == null)
            {
                // Items without their own marker are tested against the milestone dot.
                it = previewSymbol;
            }
            if (it.isInside(x, y))
            {
                if (tmpPoint.y > centerY)
                {
                    centerY = tmpPoint.y;
                    index = i;
                }
            }

            // A marker 30 px right and 40 px below the touch gives 900 + 1600 = 2500, which is not
            // above the limit and is kept; at 30 and 41 px it gives 2581 and is skipped. Each
            // accepted marker lowers the limit, so the nearest one wins.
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
        // A symbol hit overrides any nearest-marker choice.
        if (index >= 0)
        {
            current = index;
        }
        // The action decides whether the gesture counts as handled; markers are refreshed and true
        // returned only in that case.
        if ((current >= 0) && action.run(current))
        {
            // Refresh the markers and redraw the map.
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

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
     * With no listener set, nothing is handled, not even bubbles. Photos and points of interest go
     * to the listener first and open a bubble only when it declines; milestones always open a
     * bubble through the milestone provider.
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
            if (item instanceof AdventurePhotoItem)
            {
                if (dispatchTap(index, item))
                {
                    return true;
                }
                AdventurePhotoItem wi = (AdventurePhotoItem) item;
                wi.showInBubble(photoProvider, mapView);
                return true;
            }
            if (item instanceof PointMarkerItem)
            {
                PointMarkerItem wi = (PointMarkerItem) item;
                wi.showInBubble(poiProvider, mapView);
                return true;
            }
            if (item instanceof PoiMarker)
            {
                if (dispatchTap(index, item))
                {
                    return true;
                }
                PoiMarker wi = (PoiMarker) item;
                File f = wi.getPoi().getPhotoFile();
                MarkerBubble provider = null;
                // A point of interest whose photo file exists on disk uses the photo bubble;
                // otherwise the placeholder bubble is shown.
                if (f != null && f.exists())
                {
                    provider = photoProvider;
                }
                else
                {
                    provider = placeholderProvider;
                }
                wi.showInBubble(provider, mapView);
                return true;
            }
            else
            {
                return dispatchTap(index, item);
            }
        }
    };

    /**
     * Long presses reach only the listener and never open a bubble; items other than photos and
     * points of interest are reported as not handled.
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

    /**
     * The base layer's renderer reads items by index through this method, for indices below
     * size().
     */
    @Override
    public org.oscim.layers.marker.MarkerInterface createItem(int position)
    {
        return this.getItem(position);
    }

    /**
     * Callers check listener for null first; item types other than photo and point of interest
     * return false.
     */
    protected boolean dispatchTap(int index, Item item)
    {
        if (item instanceof AdventurePhotoItem)
        {
            AdventurePhotoItem wi = (AdventurePhotoItem) item;
            return listener.onTap(index, wi);
        }
        if (item instanceof PoiMarker)
        {
            PoiMarker marker = (PoiMarker) item;
            return listener.onTap(index, marker);
        }
        return false;
    }

    protected boolean dispatchLongPress(int index, Item item)
    {
        if (item instanceof AdventurePhotoItem)
        {
            AdventurePhotoItem wi = (AdventurePhotoItem) item;
            return listener.onLongPress(index, wi);
        }
        if (item instanceof PoiMarker)
        {
            PoiMarker marker = (PoiMarker) item;
            return listener.onLongPress(index, marker);
        }
        return false;
    }

    /**
     * Builds a new list in this order: milestones, start marker, optional end marker, then
     * point-of-interest icons. The old list, including any photos, is dropped, and addPhotos later
     * appends to the new one.
     */
    public void loadItems(Adventure adventure)
    {
        this.items = new ArrayList<>();
        String milestoneLabel = this.mapView.getContext().getString(R.string.label_milestone);

        // Add milestone and start/end points.
        PointSeries p = adventure.getMilleStones();
        if (p.size() > 0)
        {
            // The first and last milestones are skipped: with 5 milestones, items are made for
            // indices 1 to 3, each labelled with its index followed directly by the milestone
            // label text.
            for (int loop = 1; loop < p.size() - 1; loop++)
            {
                Point point = p.get(loop);
                PointMarkerItem item = new PointMarkerItem(point,
                        this.previewDrawable, (loop) + milestoneLabel);
                item.setMarker(this.previewSymbol);
                this.items.add((Item) item);
            }
        }
        p = adventure.getPoints();
        if (p.size() > 0)
        {
            // Point y is used as latitude and x as longitude; the start marker always sits on the
            // first route point.
            Point point = p.get(0);
            org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(
                    "", "",
                    new org.oscim.core.GeoPoint(point.getY(), point.getX()));
            item.setMarker(this.startSymbol);
            this.items.add((Item) item);
            // Only one-way adventures get an end marker, placed on the last point.
            if (adventure.getLoop() == Adventure.LoopType.OneWay)
            {
                point = p.get(p.size() - 1);
                item = new org.oscim.layers.marker.MarkerItem(
                        "", "",
                        new org.oscim.core.GeoPoint(point.getY(), point.getX()));
                item.setMarker(this.endSymbol);
                this.items.add((Item) item);
            }
        }
        // Add POI markers.
        Resources resources = AppBase.getContext().getResources();
        for (PoiActivity activity: adventure.getActivities())
        {
            for (Poi poi: activity.getPois())
            {
                PoiMarker marker = new PoiMarker(poi);
                    // Each icon comes from the drawable resource id the POI reports, turned into a
                    // centred bitmap symbol.
                    marker.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(
                            resources.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER));
                this.items.add((Item) marker);
            }
        }
        refreshLayer(adventure);
    }

    protected Item getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Empties the list in place and repopulates, without requesting a redraw.
     */
    public void removeAllItems()
    {
        items.clear();
        super.populate();
    }

    /**
     * Read by hitTest, the gesture actions and the load handler; loadItems replaces the list
     * object rather than clearing it.
     */
    private List<Item> items;

    /**
     * maxItems is never reassigned in this class, so this equals the item count.
     */
    @Override
    public int size()
    {
        return Math.min(items.size(), this.maxItems);
    }

    private int maxItems = Integer.MAX_VALUE;

    /**
     * photoProvider serves photos and POIs that have a photo file, placeholderProvider serves POIs
     * without one, and poiProvider serves milestones.
     */
    private MarkerBubble photoProvider;
    private MarkerBubble placeholderProvider;
    private MarkerBubble poiProvider;

    /**
     * Each task gets its own single-thread executor, so separate loads can overlap; stale results
     * are filtered by the handler's currentAdventure check.
     */
    private static class AdventureLoadTask implements Runnable
    {
        private Adventure adventure;
        private ExecutorService executor;
        /**
         * Static, so every task and the shared handler use the layer passed to the most recent
         * constructor.
         */
        private static AdventureMarkerLayer owner;
        /**
         * A no-argument Handler delivers on the looper of the thread that first initialises this
         * class. A what of -1 means info loaded; any other value means photos loaded.
         */
        private static Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Results for an adventure other than the one last requested are ignored.
                if (msg.obj != owner.currentAdventure)
                {
                    return;
                }
                if (msg.what == -1)
                {
                    // Points and POIs loaded.
                    owner.loadItems((Adventure)msg.obj);
                }
                else
                {
                    // Photos loaded.
                    owner.addPhotos((Adventure)msg.obj);
                }
            }
        };

        AdventureLoadTask(AdventureMarkerLayer owner, Adventure adventure)
        {
            AdventureLoadTask.owner = owner;
            this.adventure = adventure;
        }

        /**
         * The executor field is set before execute so that run can shut it down afterwards.
         */
        private void start()
        {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run()
        {
            // Both messages go to the same handler in order, so loadItems runs before addPhotos
            // for a given adventure; if a step throws, the messages after it are not sent and the
            // error is only logged.
            try
            {
                // Load points and POIs
                adventure.loadInfo(false);
                Adventure a = adventure;
                Message message = handler.obtainMessage(-1, a);
                handler.sendMessage(message);

                // Now load the photos.
                adventure.loadPhotos();
                message = handler.obtainMessage(1, a);
                handler.sendMessage(message);
            }
            catch (Exception ex)
            {
                log.error("Failed to load adventure", ex);
            }
            // Runs whether loading succeeded or failed, so the executor's single thread ends once
            // run returns.
            executor.shutdown();
            executor = null;
        }
    }
}
