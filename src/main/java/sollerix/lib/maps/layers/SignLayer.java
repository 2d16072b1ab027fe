/*
 * Shows sign markers for the current project on the map and reports taps and long presses to a
 * SignListener. loadSigns rebuilds the item list from SignList.loadRoots and gives every item the
 * one shared sign symbol. populate then lets the base layer read the items through size and
 * createItem. Gestures go through handleTap, which picks one SignItem index and passes it to the
 * tap or long-press ActiveItem.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.Work;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignLayer<Item extends org.oscim.layers.marker.MarkerItem> extends org.oscim.layers.marker.MarkerLayer implements org.oscim.event.GestureListener {

    static final Logger LOG = LoggerFactory.getLogger(SignLayer.class);

    private MarkerSymbol symbol;
    private List<Item> items;
    private SignListener<SignItem> listener;

    private int maxItems = Integer.MAX_VALUE;


    public SignLayer(MapView mapView, SignListener<SignItem> listener) {
        super(mapView.map(), (MarkerSymbol) null);

        // One symbol, anchored at the bottom center, is shared by every item, so each sign's point
        // sits at the base of the image.
        symbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(mapView.getContext().getResources().getDrawable(R.drawable.ic_sign)),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        this.items = new ArrayList<>();

        this.listener = listener;

        // Loading here means the signs are on the map as soon as the layer is built.
        loadSigns();
    }

    protected Item getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Only SignItem entries reach onSignTap. Other items report the tap as unhandled.
     */
    protected boolean notifyTap(int index, Item item) {
        if (item instanceof SignItem) {
            return this.listener.onSignTap(index, (SignItem) item);
        } else
            return false;
    }

    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem tapListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            SignLayer<Item> layer = SignLayer.this;
            if (SignLayer.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return SignLayer.this.notifyTap(index, item);
        }
    };

    @Override
    public boolean onGesture(Gesture e, org.oscim.event.MotionEvent event) {
        org.oscim.layers.marker.ItemizedLayer.ActiveItem action = null;

        if (e instanceof Gesture.Tap) {
            action = this.tapListener;
        } else if (e instanceof Gesture.LongPress) {
            action = this.longPressListener;
        } else {
            return false;
        }

        return handleTap(event, action);
    }

    /**
     * A touched sign always beats a merely nearby one. Without a touch, the nearest sign within 50
     * px is chosen. Picking runs whenever the list is not empty.
     */
    protected boolean handleTap(org.oscim.event.MotionEvent event, org.oscim.layers.marker.ItemizedLayer.ActiveItem action) {
        final int size = items.size();

        if (size == 0)
            return false;

        // The touch is shifted by half the map size, so it is measured from the screen center like
        // the projected points.
        int eventX = (int) event.getX() - mMap.getWidth() / 2;
        int eventY = (int) event.getY() - mMap.getHeight() / 2;

        int i = 0, inext = -1;
        int index = -1;

        // squared screen distance: only markers within 50 px are picked
        double minDist = 2500;
        double minY = -Double.MAX_VALUE;

        float markerX, markerY;

        org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);

        // check if 'event' is inside item bounding box
        for (; i < size; i++) {
            org.oscim.layers.marker.MarkerItem item = items.get(i);

            if (!(item instanceof SignItem))
                continue;

            if (!bbox.contains(item.geoPoint)) {
                continue;
            }

            mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);
            markerX = (float) (tmpPoint.x - eventX);
            markerY = (float) (tmpPoint.y - eventY);
            // A touched sign with the largest tmpPoint.y wins over any merely nearby one.
            if (item.getMarker().isInside(markerX, markerY)) {
                if (tmpPoint.y > minY) {
                    minY = tmpPoint.y;
                    inext = i;
                }
            }

            // After the first touched sign is found, the distance search stops. Ties go to the
            // later sign; for example, an offset of (30, 40) gives exactly 2500 and still
            // qualifies.
            if (inext < 0) {
                double dist = markerX * markerX + markerY * markerY;

                if (!(dist > minDist)) {
                    minDist = dist;
                    index = i;
                }
            }
        }

        if (inext >= 0)
            index = inext;

        // Markers and the map are redrawn only when the action reports the gesture as handled.
        if (index >= 0 && action.run(index)) {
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

    public void loadSigns() {
        // Clearing first means a reload replaces the signs instead of duplicating them.
        this.items.clear();

        long projectId = Work.getCurrentId();

        for (Sign sign : SignList.loadRoots()) {
            // A current id of 0 turns the project filter off. Otherwise only signs of that project
            // are kept.
            if (projectId != 0 && projectId != sign.getProjectId())
                continue;

            if (!sign.isVisible())
                continue;

            SignItem item = new SignItem(sign);

            item.setMarker(this.symbol);
            item.setTitle(sign.getNameNat());

            this.items.add((Item) item);
        }

        // A single populate after the loop rebuilds all markers at once.
        super.populate();
    }

    private final org.oscim.layers.marker.ItemizedLayer.ActiveItem longPressListener = new org.oscim.layers.marker.ItemizedLayer.ActiveItem() {
        @Override
        public boolean run(int index) {
            SignLayer<Item> layer = SignLayer.this;
            if (SignLayer.this.listener == null) {
                return false;
            }
            Item item = layer.items.get(index);

            return SignLayer.this.notifyLongPress(index, item);
        }
    };

    /**
     * Long presses cast the item to SignItem, so every item must be one.
     */
    protected boolean notifyLongPress(int index, Item item) {
        return this.listener.onSignLongPress(index, (SignItem) item);
    }

    @Override
    public int size() {
        // maxItems never changes in this class, so this yields the item count.
        return Math.min(items.size(), maxItems);
    }

    public interface SignListener<T> {
        boolean onSignTap(int i, SignItem markerItem);
        boolean onSignLongPress(int i, SignItem markerItem);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
}
