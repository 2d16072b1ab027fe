/*
 * Loads an adventure's route and milestones on a worker thread and shows them as drawables on this
 * vector layer. setAdventure, loadAdventure and the adventure's change callback each start a
 * LoadTask. The task styles a line for the route and a point for each milestone, then posts them
 * in a PendingLoad to a Handler. applyLoaded runs on that handler's thread: it removes the
 * previous drawables, takes over the new ones and redraws, so the layer's drawable fields are
 * changed only there and in clearAdventure.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

public class AdventureLayer extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener
{
    public enum ContainsType
    {
        None, Line, Photo, Node
    }
    /**
     * The route drawable currently added to the layer, or null; it is set together with
     * pointLayers, so clearAdventure uses it to tell whether anything is attached.
     */
    private org.oscim.layers.vector.geometries.LineDrawable routeLayer;

    private ArrayList<org.oscim.layers.vector.geometries.PointDrawable> pointLayers = new ArrayList<>();

    /**
     * Route points of the last applied load; assigned only in applyLoaded.
     */
    private ArrayList<org.oscim.core.GeoPoint> geoPoints;

    private Adventure adventure;

    private boolean visible;
    public AdventureLayer(org.oscim.map.Map map)
    {
        super(map);
    }

    /**
     * The argument is ignored; the stored adventure is reloaded, and the result reaches the map
     * through the handler whatever thread calls this.
     */
    @Override
    public void onAdventureChanged(Adventure adventure)
    {
        loadAdventure();
    }
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void clear () {
        clearAdventure();
    }
    /**
     * The field is set at once, but the earlier drawables stay until applyLoaded replaces them; if
     * the new adventure has no route points nothing is posted and they stay.
     */
    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        LoadTask task = new LoadTask(this, adventure);
        task.start();
    }

    /**
     * With a null adventure the task's run does nothing.
     */
    public void loadAdventure() {
        LoadTask task = new LoadTask(this, this.adventure);
        task.start();
    }

    /**
     * Removes the drawables and resets the fields, so a later load starts from an empty layer.
     */
    public void clearAdventure() {
        if (this.routeLayer != null) {
            super.remove(this.routeLayer);
            for (org.oscim.layers.vector.geometries.PointDrawable pointLayer : this.pointLayers)
                super.remove(pointLayer);
            super.update();
        }
        this.pointLayers.clear();
        this.routeLayer = null;
        if (this.adventure == null) {
            return;
        }
        this.adventure = null;
    }

    /**
     * One task per load; each start gets its own single-thread executor, which run shuts down when
     * it ends.
     */
    private static class LoadTask implements Runnable
    {
        private Adventure adventure;

        /**
         * The layer this task loads for; each posted result carries it to the handler.
         */
        private AdventureLayer layer;
        private ExecutorService executor;

        LoadTask(AdventureLayer layer, Adventure adventure) {
            this.layer = layer;
            this.adventure = adventure;
        }

        private void start() {
            this.executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run()
        {
            try {
                if (this.adventure != null) {
                    // Registers the layer as listener, so later adventure changes call
                    // onAdventureChanged and reload.
                    this.adventure.setAdventureListener(this.layer);
                    this.adventure.loadInfo(true);
                    int color = this.adventure.getPreviewColor();
                    org.oscim.layers.vector.geometries.Style.Builder style = org.oscim.layers.vector.geometries.Style.builder();
                    // Keeps the preview color's RGB with alpha 150 of 255; e.g. preview 0xFF3366CC
                    // gives 0x963366CC.
                    style.strokeColor(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                    style.strokeWidth(4.0f);
                    style.cap(Paint.Cap.ROUND);
                    style.generalization(4);
                    ArrayList<org.oscim.core.GeoPoint> points =  this.adventure.getGeoPoints();
                    // An adventure without route points is marked not visible and no message is
                    // posted.
                    if (points.size() == 0) {
                        this.adventure.setVisible(false);
                    } else {
                        final org.oscim.layers.vector.geometries.LineDrawable routeLayer = new org.oscim.layers.vector.geometries.LineDrawable(points);
                        routeLayer.setStyle(style.build());
                        // Everything the handler needs travels in this holder, so the worker never
                        // touches the layer's own fields.
                        PendingLoad pending = new PendingLoad(this.adventure, points);
                        pending.layer = this.layer;
                        pending.routeLayer = routeLayer;
                        org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
                        builder.fillColor(Color.WHITE);
                        builder.buffer(15.0d);

                        org.oscim.layers.vector.geometries.Style style2 = builder.build();
                        // One point drawable per milestone, all sharing the white-filled style
                        // with buffer 15.
                        for (Point point : this.adventure.getMilleStones()) {
                            org.oscim.layers.vector.geometries.PointDrawable pointLayer = new org.oscim.layers.vector.geometries.PointDrawable(point.getPoint());
                            pointLayer.setStyle(style2);
                            pending.pointLayers.add(pointLayer);
                        }

                        // what is -1 and obj is the PendingLoad the handler unwraps.
                        Message msg = handler.obtainMessage(-1, pending);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex)
            {
            }
            // Reached after the catch as well, so even a failed load shuts the executor down and
            // its thread ends.
            this.executor.shutdown();
            this.executor = null;
        }

        // Applies the loaded layers on the thread that owns the handler
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // run is the only sender to this private handler, so obj is always a PendingLoad.
                PendingLoad pending = (PendingLoad)msg.obj;
                pending.layer.applyLoaded(pending);
            }
        };

    }
    /**
     * Runs on the handler's thread. The route is passed to super.add before the milestone layers.
     */
    private void applyLoaded(PendingLoad pending) {
        // Drawables of the previous load are removed before the fields are overwritten; afterwards
        // they could no longer be found.
        if (this.routeLayer != null)
            super.remove(this.routeLayer);
        for (org.oscim.layers.vector.geometries.PointDrawable pointLayer : this.pointLayers)
            super.remove(pointLayer);
        this.adventure = pending.adventure;
        this.geoPoints = pending.geoPoints;
        this.routeLayer = pending.routeLayer;
        this.pointLayers = pending.pointLayers;
        super.add(routeLayer);
        for (org.oscim.layers.vector.geometries.PointDrawable pointLayer : pending.pointLayers)
            super.add(pointLayer);
        // A single update after all adds redraws route and milestones together.
        super.update();
    }

    /**
     * Immutable-in-use carrier from the worker thread to the handler thread.
     */
    private static class PendingLoad {
        AdventureLayer layer;
        Adventure adventure;
        ArrayList<org.oscim.core.GeoPoint> geoPoints;
        org.oscim.layers.vector.geometries.LineDrawable routeLayer;
        ArrayList<org.oscim.layers.vector.geometries.PointDrawable> pointLayers;
        PendingLoad(Adventure adventure, ArrayList<org.oscim.core.GeoPoint> geoPoints) {
            this.adventure = adventure;
            this.geoPoints = geoPoints;
            this.pointLayers = new ArrayList<>();
        }
    }
}
