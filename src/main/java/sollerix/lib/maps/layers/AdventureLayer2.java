/*
 * Draws each visible adventure's route as a white line on a vector map layer. Geometry is built on
 * a worker thread and attached on the handler's thread. setAdventures and onAdventureChanged fill
 * the shared lines list with AdventureLine entries, then start a LineLoader. The loader copies the
 * list under the layer's lock, builds a LineDrawable for each entry that still lacks one, and
 * posts the entry to a static Handler. The handler calls show, which adds the drawable only while
 * the layer is enabled and the entry is still in the list. The layer's monitor guards the list and
 * each entry's line and added fields.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

public class AdventureLayer2 extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener {

    /**
     * Every LineLoader holds this same list object, so the clear() in setAdventures is seen by
     * loaders that are already running. Read or change it only while holding the layer's lock.
     */
    private LineList lines = new LineList();
    private AdventureList adventures;

    public AdventureLayer2(org.oscim.map.Map map) {
        super(map);
    }

    @Override
    public void onAdventureChanged(Adventure adventure) {
        // A new line is appended unless the adventure already has one, and a fresh loader
        // started. The loader skips lines that are already built.
        synchronized (this) {
            if (!hasLine(adventure))
                addAdventure(adventure);
        }

        // The loader is started outside the lock so the caller does not wait. The worker takes the
        // lock only to copy the list and to store a finished line.
        new LineLoader(this).execute();
    }

    public synchronized void setAdventures(AdventureList adventures) {
        // Attached lines are removed from the map before the bookkeeping list is cleared.
        hideLines();
        this.lines.clear();
        this.adventures = adventures;

        for (Adventure adventure : this.adventures) {
            addAdventure(adventure);
        }

        new LineLoader(this).execute();
    }

    /**
     * Invisible adventures get no entry, so they are never loaded or drawn until a later change
     * adds them.
     */
    private void addAdventure(Adventure adventure) {
        if (!adventure.isVisible())
            return;

        this.lines.add(new AdventureLine(adventure));
    }

    private boolean hasLine(Adventure adventure) {
        for (AdventureLine line : this.lines) {
            // The comparison is by identity, so a different Adventure object with the same data
            // gets its own entry.
            if (line.adventure == adventure)
                return true;
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning early when the state is unchanged avoids re-adding or re-removing lines and an
        // extra update.
        if (super.isEnabled() == enabled)
            return;

        super.setEnabled(enabled);

        if (enabled)
            showLines();
        else
            hideLines();
    }

    private synchronized void showLines() {
        for (AdventureLine line : this.lines) {
            // The added flag keeps a line from being passed to super.add twice.
            if (!line.added && line.isReady()) {
                super.add(line.line);
                line.added = true;
            }
        }
        super.update();
    }

    private synchronized void hideLines() {
        for (AdventureLine line : this.lines) {
            if (line.added) {
                super.remove(line.line);
                line.added = false;
            }
        }
        super.update();
    }

    private synchronized void showLine(AdventureLine line) {
        // Entries from a list replaced by setAdventures are no longer contained here, so a late
        // line from an old loader is dropped. A disabled layer keeps the built line, and showLines
        // adds it later.
        if (!super.isEnabled() || !this.lines.contains(line)) {
            return;
        }

        if (!line.added && line.isReady()) {
            org.oscim.layers.vector.geometries.LineDrawable lineLayer = line.line;

            if (lineLayer == null) {
                return;
            }

            try {
                super.add(lineLayer);
                line.added = true;
                super.update();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pairs an adventure with its built drawable. added records whether that drawable is currently
     * in the vector layer.
     */
    private class AdventureLine {
        Adventure adventure;
        boolean added;
        org.oscim.layers.vector.geometries.LineDrawable line;

        AdventureLine(Adventure adventure) {
            this.adventure = adventure;
        }

        private void show() {
            showLine(this);
        }

        /**
         * An entry is ready when its line is built and its adventure is still visible.
         */
        boolean isReady() {
            return this.line != null && this.adventure.isVisible();
        }
    }

    private class LineList extends ArrayList<AdventureLine> {
    }

    private static class LineLoader implements Runnable {
        /**
         * The layer whose lines this loader builds.
         */
        private AdventureLayer2 layer;
        private ExecutorService executor;

        private LineList lines;

        LineLoader(AdventureLayer2 layer) {
            this.layer = layer;
            this.lines = layer.lines;
        }

        private void execute() {
            // Each loader gets its own one-thread pool, which is shut down at the end of run so
            // the thread can exit.
            this.executor = Executors.newFixedThreadPool(1);
            this.executor.execute(this);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            ArrayList<AdventureLine> snapshot;
            synchronized (this.layer) {
                // Copying under the lock lets the loop run without holding it while the main
                // thread edits the list.
                snapshot = new ArrayList<AdventureLine>(this.lines);
            }
            for (AdventureLine line : snapshot) {
                try {
                    // Entries that are already built are skipped, so repeated loaders only do new
                    // work.
                    if (line.line != null)
                        continue;

                    Adventure adventure = line.adventure;
                    // Registers this layer as the adventure's listener before its info is loaded.
                    adventure.setAdventureListener(this.layer);
                    adventure.loadInfo(false);

                    int color = Color.argb(255, 255, 255, 255);
                    org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
                    builder.strokeColor(color);
                    builder.strokeWidth(3f);
                    builder.fixed(true);
                    builder.cap(Paint.Cap.ROUND);
                    builder.generalization(4);

                    ArrayList<org.oscim.core.GeoPoint> routePoints = adventure.getGeoPoints();

                    // An adventure with no points is hidden, and its entry keeps a null line, so
                    // it never becomes ready. A later loader tries it again.
                    if (routePoints.size() == 0) {
                        adventure.setVisible(false);
                        continue;
                    }

                    org.oscim.layers.vector.geometries.LineDrawable lineLayer = new org.oscim.layers.vector.geometries.LineDrawable(routePoints);
                    lineLayer.setStyle(builder.build());
                    synchronized (this.layer) {
                        // Two loaders can build the same entry at once. The first to store its
                        // line wins, and the other drawable is discarded.
                        if (line.line != null)
                            continue;
                        line.line = lineLayer;
                    }

                    // The message hands the entry to the handler, so show runs on the handler's
                    // thread rather than on the worker.
                    Message message = this.handler.obtainMessage(-1, line);
                    this.handler.sendMessage(message);
                } catch (Exception e) {
                    Log.e("AdventureLayer2", "Could not build the line for an adventure", e);
                }
            }
            this.executor.shutdown();
            this.executor = null;
        }

        /**
         * Created once for the class. handleMessage casts obj back to the AdventureLine sent from
         * run.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ((AdventureLine) message.obj).show();
            }
        };
    }
}
