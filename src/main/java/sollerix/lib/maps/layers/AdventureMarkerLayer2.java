package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.track.TrackRecorder;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adventure markers. While the layer is disabled, getItem returns null, d_ returns 0 and taps are
 * ignored.
 */
public class AdventureMarkerLayer2<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger LOG = LoggerFactory.getLogger(AdventureMarkerLayer2.class);

    private final MarkerSymbol symbol;
    private final List<Item> items;
    private ItemListener<AdventureMarker> listener;

    private int maxItems = Integer.MAX_VALUE;


    public AdventureMarkerLayer2(org.oscim.map.c map, MarkerSymbol defaultMarker, ItemListener<AdventureMarker> listener) {
        this(map, new ArrayList<Item>(), defaultMarker, listener);
    }

    /**
     * The caller's list is used and modified directly, not copied.
     */
    public AdventureMarkerLayer2(org.oscim.map.c map, List<Item> markerItemList,
                                 MarkerSymbol marker, ItemListener<AdventureMarker> listener) {
        super(map, marker);
        this.symbol = marker;
        this.items = markerItemList;
        this.listener = listener;
        d();
    }

    protected Item getItem(int position) {
        if (!super.h()) {
            return null;
        }
        return this.items.get(position);
    }

    /**
     * Replaces the marker whose adventure id matches; if several match, only the last is removed.
     * An invisible adventure ends up with no marker at all.
     */
    public synchronized void updateItem(final AdventureMarker marker) {
        Item markerRemove = null;

        for (Item item : items) {
            AdventureMarker ai = (AdventureMarker) item;

            if (ai.getAdventure().getId() == marker.getAdventure().getId()) {
                markerRemove = item;
            }
        }

        if (markerRemove != null)
            removeItem(markerRemove);

        if (!marker.getAdventure().isVisible())
            return;

        this.addItem((Item) marker);
    }

    @Override
    public void a(boolean enabled) {
        // Runs d() and c_3.e() even when the state does not change.
        super.a(enabled);
        super.d();
        c_3.e();
    }

    protected boolean notifyTap(int index, Item item) {
        return this.listener.onLongPress(index, (AdventureMarker) item);
    }

    public boolean addItem(Item item) {
        // Items whose d is null are refused and the list is left unchanged.
        if (item.d == null)
            return false;

        boolean rc = this.items.add(item);
        d();
        return rc;
    }

    public boolean addAll(List<Item> list) {
        // No null check on d here, unlike addItem.
        boolean rc = this.items.addAll(list);
        d();
        return rc;
    }

    @Override
    protected org.oscim.layers.marker.b b(int i) {
        return getItem(i);
    }

    public void refresh() {
        this.clear(true);
    }

    public void clear(boolean update) {
        this.items.clear();
        if (update)
            d();
    }

    public boolean removeItem(Item item) {
        boolean rc = this.items.remove(item);
        d();
        return rc;
    }

    public interface ItemListener<T> {
        boolean onTap(int i, T markerItem);
        boolean onLongPress(int i, T markerItem);
    }

    public interface ItemTapListener {
        boolean onIndex(int index);
    }

    private final ItemTapListener tapListener = new ItemTapListener() {
        @Override
        public boolean onIndex(int index) {
            AdventureMarkerLayer2<Item> layer = AdventureMarkerLayer2.this;
            if (AdventureMarkerLayer2.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return AdventureMarkerLayer2.this.notifyTap(index, item);
        }
    };

    private final ItemTapListener longPressListener = new ItemTapListener() {
        @Override
        public boolean onIndex(int index) {
            AdventureMarkerLayer2<Item> layer = AdventureMarkerLayer2.this;
            if (AdventureMarkerLayer2.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return AdventureMarkerLayer2.this.notifyLongPress(index, item);
        }
    };

    @Override
    public boolean a(Gesture e, org.oscim.event.e event) {
        ItemTapListener action = null;

        if (e instanceof Gesture.Tap) {
            action = this.tapListener;
        } else if (e instanceof Gesture.LongPress) {
            action = this.longPressListener;
        } else {
            return false;
        }

        return handleTap(event, action);
    }

    protected boolean handleTap(org.oscim.event.e event, ItemTapListener action) {
        // Ignored while a track is being modified or the layer is disabled.
        if (TrackRecorder.isModified()) {
            return false;
        }

        if (!super.h()) {
            return false;
        }

        final int size = items.size();

        if (size == 0)
            return false;

        // Offset by half of c_3.a() and c_3.b(). For example, (540, 960) on 1080 x 1920 becomes
        // (0, 0).
        int eventX = (int) event.b() - c_3.a() / 2;
        int eventY = (int) event.c() - c_3.b() / 2;

        int i = 0, inext = -1;
        int index = -1;

        // squared screen distance: only markers within 50 px are picked
        double minDist = 2500;
        double minY = -Double.MAX_VALUE;

        float markerX, markerY;

        org.oscim.core.a bbox = c_3.a(128);

        // check if 'event' is inside item bounding box
        for (; i < size; i++) {
            org.oscim.layers.marker.c item = items.get(i);

            if (!bbox.a(item.d)) {
                continue;
            }

            c_3.k().a(item.a(), tmpPoint);

            markerX = (float) (tmpPoint.a - eventX);
            markerY = (float) (tmpPoint.b - eventY);
            MarkerSymbol symbol = item.h();
            // Items without their own symbol are hit-tested with the layer's default symbol.
            if (symbol == null)
                symbol = this.symbol;

            // A touched marker with the largest tmpPoint.b wins over any merely nearby one.
            if (symbol.a(markerX, markerY)) {
                if (tmpPoint.b > minY) {
                    minY = tmpPoint.b;
                    inext = i;
                }
            }

            if (inext < 0) {
                double dist = markerX * markerX + markerY * markerY;

                // Ties go to the later index. An offset of (30, 40) gives 2500 and still counts.
                if (!(dist > minDist)) {
                    minDist = dist;
                    index = i;
                }
            }
        }

        if (inext >= 0)
            index = inext;

        if (index >= 0 && action.onIndex(index)) {
            b_4.a();
            c_3.e();
            return true;
        }
        return false;
    }

    protected boolean notifyLongPress(int index, Item item) {
        return this.listener.onTap(index, (AdventureMarker) item);
    }

    @Override
    public int d_() {
        if (!super.h()) {
            return 0;
        }
        return Math.min(items.size(), maxItems);
    }

    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();
}
