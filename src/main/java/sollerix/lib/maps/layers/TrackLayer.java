/*
 * Draws a track that grows point by point. Each accepted point is appended to a shared list, and
 * rebuild replaces all line drawables with ones made from the whole list by TrackLayerFactory in
 * the current color. While suspended, points are still collected but nothing is redrawn; clearing
 * suspension rebuilds with every point gathered.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import android.graphics.Color;

public class TrackLayer extends org.oscim.layers.vector.VectorLayer
{
    /**
     * Synchronized on while adding and clearing.
     */
    private TrackPointList points;
    private int color;
    private boolean suspended;
    /**
     * Drawables currently on the layer, or null when nothing is drawn.
     */
    private org.oscim.layers.vector.geometries.LineDrawable[] layers;

    public TrackLayer(org.oscim.map.Map map) {
        super(map);
        this.color = Color.parseColor("#005CE6");
        this.points = new TrackPointList();
    }
    private void clearLayers() {
        if (this.layers == null)
            return;
        for (org.oscim.layers.vector.geometries.LineDrawable layer : this.layers)
            super.remove(layer);
        super.update();
        this.layers = null;
    }

    /**
     * Always rebuilds from scratch; with fewer than two points the old line is removed and nothing
     * is drawn.
     */
    private void rebuild() {
        if (this.suspended)
            return;
        clearLayers();
        if (points.size() < 2)
            return;

        RouteSource vectors = TrackLayerFactory.createRouteSource(new Track(points, this.color));
        if (! vectors.hasLayers())
            return;
        this.layers = vectors.getLayers();
        for (org.oscim.layers.vector.geometries.LineDrawable layer : this.layers)
            super.add(layer);
        super.update();
    }

    /**
     * Rebuilds so the new color applies to the whole track at once.
     */
    public void setColor(int color) {
      this.color = color;
      rebuild();
    }

    public void addPoint(TrackPoint point)
    {
        // Null or invalid points are dropped without changing the drawing.
        if (point == null || ! point.isValid())
            return;

        try {
            synchronized (points) {
              points.add(point);
            }
            // A suspended layer keeps the point; it is drawn on the rebuild when suspension ends.
            if (suspended)
                return;
            rebuild();
        }
        catch (Exception ex) {
            AppBase.getInstance().getLogger().logError(ex, TrackLayer.class);
        }

    }
    /**
     * Drawables are removed even when the point list is already empty.
     */
    public void clearPoints() {
        clearLayers();
        if (points.isEmpty())
            return;
        synchronized (this.points) {
            this.points.clear();
        }
    }

    /**
     * Setting true leaves the current drawables in place, since rebuild returns at once.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        rebuild();
    }
}
