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

/**
 * Shows one adventure's route and milestone points. Layers are built on a worker thread and handed
 * back through a handler, so they are only applied on the thread that owns the handler.
 */
public class AdventureLayer extends org.oscim.layers.a.c implements Adventure.AdventureListener
{
    public enum ContainsType
    {
        None, Line, Photo, Node
    }
    private org.oscim.layers.a.a.c routeLayer;

    private ArrayList<org.oscim.core.c> geoPoints;

    private Adventure adventure;

    private boolean visible;
    public AdventureLayer(org.oscim.map.c map)
    {
        super(map);
    }

    @Override
    public void onAdventureChanged(Adventure adventure)
    {
        // Reloads the adventure this layer currently holds, not the one passed in.
        loadAdventure();
    }
    public boolean isVisible2() {
        return visible;
    }
    public void setVisible2(boolean visible) {
        this.visible = visible;
    }
    public void clear () {
        clearAdventure();
    }
    /**
     * The field is set at once, but the layers change only when the load message is handled.
     */
    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
        LoadTask task = new LoadTask(this, adventure);
        task.start();
    }

    public void loadAdventure() {
        LoadTask task = new LoadTask(this, this.adventure);
        task.start();
    }

    public void clearAdventure() {
        if (this.routeLayer != null) {
            super.b(this.routeLayer);
            super.e();
        }
        this.routeLayer = null;
        if (this.adventure == null) {
            return;
        }
        this.adventure = null;
    }

    private static class LoadTask implements Runnable
    {
        private Adventure adventure;

        /**
         * This field is static and each new task overwrites it, so every posted result is applied
         * to the layer of the most recently created task.
         */
        private static AdventureLayer layer;
        private ExecutorService executor;

        LoadTask(AdventureLayer layer, Adventure adventure) {
            LoadTask.layer = layer;
            this.adventure = adventure;
        }

        private void start() {
            // Each task gets its own one-thread pool, which is shut down at the end of run. Loads
            // started by separate calls can therefore run at the same time.
            this.executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run()
        {
            try {
                if (this.adventure != null) {
                    this.adventure.setAdventureListener(LoadTask.layer);
                    this.adventure.loadInfo(true);
                    int color = this.adventure.getPreviewColor();
                    org.oscim.layers.a.a.f.a style = org.oscim.layers.a.a.f.b();
                    // Alpha 150 of 255 keeps the preview color's RGB but makes the route
                    // semi-transparent.
                    style.a(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                    style.a(4.0f);
                    style.a(Paint.Cap.ROUND);
                    style.c(4);
                    ArrayList<org.oscim.core.c> points =  this.adventure.getGeoPoints();
                    // An adventure without points is marked invisible and nothing is posted, so
                    // whatever layers were applied before stay in place.
                    if (points.size() == 0) {
                        this.adventure.setVisible(false);
                    } else {
                        final org.oscim.layers.a.a.c routeLayer = new org.oscim.layers.a.a.c(points);
                        routeLayer.a(style.a());
                        PendingLoad pending = new PendingLoad(this.adventure, points);
                        pending.routeLayer = routeLayer;
                        org.oscim.layers.a.a.f.a builder = org.oscim.layers.a.a.f.b();
                        builder.b(Color.WHITE);
                        builder.a(15.0d);

                        org.oscim.layers.a.a.f style2 = builder.a();
                        for (Point point : this.adventure.getMilleStones()) {
                            org.oscim.layers.a.a.d pointLayer = new org.oscim.layers.a.a.d(point.getPoint());
                            pointLayer.a(style2);
                            pending.pointLayers.add(pointLayer);
                        }

                        // The handler ignores what and only reads obj as a PendingLoad.
                        Message msg = handler.obtainMessage(-1, pending);
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception ex)
            {
            }
            // Reached after success and after any caught Exception, so the pool is shut down in
            // both cases.
            this.executor.shutdown();
            this.executor = null;
        }

        // Applies the loaded layers on the thread that owns the handler
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                layer.applyLoaded((PendingLoad)msg.obj);
            }
        };

    }
    /**
     * Runs on the handler's thread. The route is passed to super.a before the milestone layers.
     */
    private void applyLoaded(PendingLoad pending) {
        this.adventure = pending.adventure;
        this.geoPoints = pending.geoPoints;
        this.routeLayer = pending.routeLayer;
        super.a(routeLayer);
        for (org.oscim.layers.a.a.d pointLayer : pending.pointLayers)
            super.a(pointLayer);
        super.e();
    }

    /**
     * Carries the results of one load from the worker thread to the handler.
     */
    private static class PendingLoad {
        Adventure adventure;
        ArrayList<org.oscim.core.c> geoPoints;
        org.oscim.layers.a.a.c routeLayer;
        ArrayList<org.oscim.layers.a.a.d> pointLayers;
        PendingLoad(Adventure adventure, ArrayList<org.oscim.core.c> geoPoints) {
            this.adventure = adventure;
            this.geoPoints = geoPoints;
            this.pointLayers = new ArrayList<>();
        }
    }
}
