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

/**
 * Markers for root signs, all sharing one icon anchored at its bottom centre. Unlike the other
 * marker layers, taps are not blocked by TrackRecorder.
 */
public class SignLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {

    static final Logger LOG = LoggerFactory.getLogger(SignLayer.class);

    private MarkerSymbol symbol;
    private List<Item> items;
    private SignListener<SignItem> listener;

    private int maxItems = Integer.MAX_VALUE;


    public SignLayer(MapView mapView, SignListener<SignItem> listener) {
        super(mapView.a(), (MarkerSymbol) null);

        symbol = new MarkerSymbol(AndroidGraphics.a(mapView.getContext().getResources().getDrawable(R.drawable.ic_sign)),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        this.items = new ArrayList<>();

        this.listener = listener;

        // Signs are loaded at construction, so SignList must be readable by then.
        loadSigns();
    }

    protected Item getItem(int position) {
        return this.items.get(position);
    }

    protected boolean notifyTap(int index, Item item) {
        if (item instanceof SignItem) {
            return this.listener.onSignTap(index, (SignItem) item);
        } else
            return false;
    }

    private final org.oscim.layers.marker.d.a tapListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int index) {
            SignLayer<Item> layer = SignLayer.this;
            if (SignLayer.this.listener == null)
                return false;

            Item item = layer.items.get(index);
            return SignLayer.this.notifyTap(index, item);
        }
    };

    @Override
    public boolean a(Gesture e, org.oscim.event.e event) {
        org.oscim.layers.marker.d.a action = null;

        if (e instanceof Gesture.Tap) {
            action = this.tapListener;
        } else if (e instanceof Gesture.LongPress) {
            action = this.longPressListener;
        } else {
            return false;
        }

        return handleTap(event, action);
    }

    protected boolean handleTap(org.oscim.event.e event, org.oscim.layers.marker.d.a action) {
        final int size = items.size();

        if (size == 0)
            return false;

        // For example, (540, 960) on 1080 x 1920 becomes (0, 0).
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

            // Only SignItem instances can be picked.
            if (!(item instanceof SignItem))
                continue;

            if (!bbox.a(item.d)) {
                continue;
            }

            c_3.k().a(item.a(), tmpPoint);
            markerX = (float) (tmpPoint.a - eventX);
            markerY = (float) (tmpPoint.b - eventY);
            // A touched sign with the largest tmpPoint.b wins over any merely nearby one.
            if (item.h().a(markerX, markerY)) {
                if (tmpPoint.b > minY) {
                    minY = tmpPoint.b;
                    inext = i;
                }
            }

            if (inext < 0) {
                double dist = markerX * markerX + markerY * markerY;

                // Ties go to the later index. A distance of exactly 2500 still counts.
                if (!(dist > minDist)) {
                    minDist = dist;
                    index = i;
                }
            }
        }

        if (inext >= 0)
            index = inext;

        if (index >= 0 && action.a(index)) {
            b_4.a();
            c_3.e();
            return true;
        }
        return false;
    }

    @Override
    protected org.oscim.layers.marker.b b(int i) {
        return getItem(i);
    }

    /**
     * Rebuilds the list from scratch. A project id of 0 shows the roots of every project, and
     * hidden signs are skipped.
     */
    public void loadSigns() {
        this.items.clear();

        long projectId = Work.getCurrentId();

        for (Sign sign : SignList.loadRoots()) {
            if (projectId != 0 && projectId != sign.getProjectId())
                continue;

            if (!sign.isVisible())
                continue;

            SignItem item = new SignItem(sign);

            item.a(this.symbol);
            item.a(sign.getNameNat());

            this.items.add((Item) item);
        }

        super.d();
    }

    private final org.oscim.layers.marker.d.a longPressListener = new org.oscim.layers.marker.d.a() {
        @Override
        public boolean a(int index) {
            SignLayer<Item> layer = SignLayer.this;
            if (SignLayer.this.listener == null) {
                return false;
            }
            Item item = layer.items.get(index);

            return SignLayer.this.notifyLongPress(index, item);
        }
    };

    protected boolean notifyLongPress(int index, Item item) {
        return this.listener.onSignLongPress(index, (SignItem) item);
    }

    @Override
    public int d_() {
        // maxItems is never changed here, so this equals items.size().
        return Math.min(items.size(), maxItems);
    }

    public interface SignListener<T> {
        boolean onSignTap(int i, SignItem markerItem);
        boolean onSignLongPress(int i, SignItem markerItem);
    }

    private final org.oscim.core.f tmpPoint = new org.oscim.core.f();
}
