/*
 * Shows one popup view above a map marker by adding a full-size container to the map view's parent
 * and shifting it with margins. showForItem() finds the marker's screen point, first centering the
 * map when that point is not near zero, and showAt() binds the item, attaches the container and
 * positions it. A static list shared by every bubble records which are visible, so opening one
 * hides the rest. Subclasses supply bindItem() to fill the view and onHidden() to react to
 * closing.
 */
package sollerix.lib.maps.providers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;

public abstract class MarkerBubble {
    private MapView mapView;
    protected View view;

    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout container;
    private boolean visible;
    /**
     * Shared by all bubbles; a bubble is added 250 ms after showAt() and removed in hide().
     */
    private static ArrayList< MarkerBubble > visibleBubbles = new ArrayList<>();

    /**
     * The layout is inflated against the map's parent for its layout params but not attached; the
     * container stays hidden and detached until showAt().
     */
    public MarkerBubble(int layoutId, MapView mapView) {
        this.mapView = mapView;
        ViewGroup parent = (ViewGroup)mapView.getParent();
        Context context = mapView.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(layoutId, parent, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        container = new RelativeLayout(context);
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container.setLayoutParams(params);

        // The same params object is kept and changed in place by applyOffset().
        layoutParams = params;

        view.setDrawingCacheEnabled(true);

        container.setDrawingCacheEnabled(true);
        container.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
        container.setAlwaysDrawnWithCacheEnabled(true);
        container.setWillNotDraw(true);

        container.addView(view);

        visible = false;
        container.setVisibility(View.GONE);
    }

    /**
     * Moves the bottom-centered container: the left and right margins shift it sideways, and the
     * bottom margin puts the bubble's bottom edge at the map's vertical middle plus the offset.
     * With map height 800 and top 20, bottomMargin is 420, raising the bubble 20 px above the
     * middle.
     */
    private void applyOffset(int left, int top) {
        RelativeLayout.LayoutParams params = layoutParams;
        params.leftMargin = left;
        params.rightMargin = -left;
        params.topMargin = -top;
        params.bottomMargin = top + mapView.getHeight() / 2;
        container.setLayoutParams(params);
        container.requestLayout();
    }

    private void showAt(final MapMarkerItem item, int px, int py) {
        // Closes every open bubble, this one included, so only one is shown at a time.
        hideAll();
        bindItem(item);
        hide();
        // A view can have only one parent, so the container is detached before being added again.
        if (container.getParent() != null)
            ((ViewGroup) container.getParent()).removeView(container);
        view.buildDrawingCache();

        container.setVisibility(View.VISIBLE);
        ViewGroup parent = (ViewGroup) mapView.getParent();
        parent.addView(container);

        // The y sign is flipped: a pixel y of -20 becomes top 20 and lifts the bubble 20 px.
        applyOffset(px, -py);

        // For 250 ms after appearing the bubble is not marked visible, so hide() and hideAll()
        // leave it alone during that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                visible = true;
                visibleBubbles.add(MarkerBubble.this);
            }
        }, 250);
    }

    /**
     * Returns whether any bubble was registered as visible; the size is read before hiding because
     * hide() shrinks the list.
     */
    static public boolean hideAll() {
        int length = visibleBubbles.size();
        // hide() removes the bubble from the list, so iterate over a copy
        for (MarkerBubble bubble : new ArrayList<>(visibleBubbles)) {
            bubble.hide();
        }
        visibleBubbles.clear();
        return length > 0;
    }

    /**
     * Gives the hotspot within a w by h image, with x rightwards and y negative upwards from the
     * lower left corner; null means BOTTOM_CENTER. For w=40, h=60, TOP_CENTER is (20, -60) and
     * CENTER is (20, -30).
     */
    public Point computeOffset(MarkerSymbol.HotspotPlace place, int w, int h) {
        Point pt = new Point();

        if (place == null)
            place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;

        switch (place) {
            case NONE:
            case LOWER_LEFT_CORNER:
                pt.set(0, 0);
                break;
            case BOTTOM_CENTER:
                pt.set(w / 2, 0);
                break;
            case LOWER_RIGHT_CORNER:
                pt.set(w, 0);
                break;
            case TOP_CENTER:
                pt.set(w / 2, -h);
                break;
            case UPPER_RIGHT_CORNER:
                pt.set(w, -h);
                break;
            case UPPER_LEFT_CORNER:
                pt.set(0, -h);
                break;
            case CENTER:
                pt.set(w / 2, -h / 2);
                break;
            case LEFT_CENTER:
                pt.set(0, -h / 2);
                break;
            case RIGHT_CENTER:
                pt.set(w, -h / 2);
                break;
        }
        return pt;
    }

    public abstract void onHidden();

    public abstract void bindItem(MapMarkerItem item);

    /**
     * Does nothing without an image or a geo point.
     */
    public void showForItem(final MapMarkerItem item, Drawable image) {
        if (image == null)
            return;

        final org.oscim.core.GeoPoint geoPoint = item.getPoint();
        if (geoPoint == null)
            return;

        int w = image.getIntrinsicWidth(), h = image.getIntrinsicHeight();
        final Point hsBubble = computeOffset(MarkerSymbol.HotspotPlace.TOP_CENTER, w, h);
        final Point hsImage = computeOffset(MarkerSymbol.HotspotPlace.CENTER, w, h);
        hsImage.offset(-hsBubble.x, -hsBubble.y);

        final org.oscim.map.Map map = mapView.map();
        final org.oscim.core.Point pixel = new org.oscim.core.Point();

        map.viewport().toScreenPoint(geoPoint, pixel);

        // Coordinates both within 10 px of zero are shown at once; otherwise the map animates to
        // the item over 500 ms and the pixel is recomputed after 600 ms, which outlasts the
        // animation.
        if (Math.abs(pixel.x) < 10 && Math.abs(pixel.y) < 10) {
            showAt(item, (int)pixel.x, (int)pixel.y);
        } else {
            final org.oscim.core.MapPosition mapPosition = map.getMapPosition();
            mapPosition.setPosition(item.getPoint());
            map.animator().animateTo(500L, mapPosition);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    map.viewport().toScreenPoint(geoPoint, pixel);
                    showAt(item, (int)pixel.x, (int)pixel.y);
                }
            }, 600);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Acts only on a bubble marked visible. Removal errors, such as a container with no parent,
     * are ignored; then onHidden() runs and the bubble leaves the shared list.
     */
    public void hide() {
        if (!visible)
            return;

        visible = false;

        try {
            ViewGroup parent = (ViewGroup) container.getParent();
            parent.removeView(container);
        }
        catch (Exception ignored) {
        }

        onHidden();

        visibleBubbles.remove(this);
    }
}
