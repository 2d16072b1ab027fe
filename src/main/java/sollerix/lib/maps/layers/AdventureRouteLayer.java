/*
 * Draws each visible adventure's route as a semi-transparent line on a vector layer. setAdventures
 * and onAdventureChanged add a RouteEntry per visible adventure and start a RouteLoadTask. The
 * task builds line drawables in the background for entries that have none and posts each finished
 * entry to a handler that calls showEntry. showEntries and hideEntries add or remove built routes
 * according to the favourites filter, and each entry's drawn flag records whether its route is on
 * the layer. addEntry, clear and the task's snapshot lock the entry list itself.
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

/**
 * Adventure route layer.
 * <p>
 *    Shows the route(s) that constitute an adventure or set of adventures.
 */
public class AdventureRouteLayer extends org.oscim.layers.vector.VectorLayer implements
    Adventure.AdventureListener
{
    /**
     * Each task gets its own single-thread executor and works through every entry that still lacks
     * a route.
     */
    private static class RouteLoadTask implements Runnable
    {
        // Fields -----------------------------------

        private ExecutorService executor;
        private AdventureRouteLayer owner;
        /**
         * Created without arguments when the class is initialised, so entries are shown on that
         * thread; the message's what value is not read.
         */
        private static Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Show the loaded route on the layer it was loaded for.
                ((RouteEntry)msg.obj).show();
            }
        };
        private EntryList entries;

        // Constructor ------------------------------

        RouteLoadTask(AdventureRouteLayer owner)
        {
            this.owner = owner;
            // Holds the layer's list object itself, so entries added after construction are still
            // included when run takes its snapshot.
            this.entries = owner.entries;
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
            // The entry list is shared with the layer, so a copy is iterated.
            ArrayList<RouteEntry> snapshot;
            synchronized (entries)
            {
                snapshot = new ArrayList<RouteEntry>(entries);
            }
            for (RouteEntry entry: snapshot)
            {
                try
                {
                    // Entries already built are skipped, so a task started by onAdventureChanged
                    // only works on entries still without a route.
                    if (entry.route != null)
                    {
                        continue;
                    }
                    Adventure a = entry.adventure;
                    a.setAdventureListener(owner);
                    a.loadInfo(false);
                    int color = a.getPreviewColor();
                    // Keeps the preview colour's RGB and sets alpha to 150 of 255, drawing the
                    // route partly transparent.
                    color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
                    org.oscim.layers.vector.geometries.Style.Builder style = org.oscim.layers.vector.geometries.Style.builder();
                    style.strokeColor(color);
                    style.strokeWidth(8.0F);
                    style.fixed(true);
                    style.cap(Paint.Cap.ROUND);
                    style.generalization(4);
                    ArrayList<org.oscim.core.GeoPoint> points = a.getGeoPoints();
                    // An adventure with no points is marked invisible and gets no route; its entry
                    // keeps a null route, so a later task tries it again.
                    if (points.size() == 0)
                    {
                        a.setVisible(false);
                        continue;
                    }
                    org.oscim.layers.vector.geometries.LineDrawable route = new org.oscim.layers.vector.geometries.LineDrawable(points);
                    route.setStyle(style.build());
                    // The route is stored before posting so that showEntry, run on the handler
                    // thread, finds it.
                    entry.route = route;
                    {
                        Message message = handler.obtainMessage(-1, entry);
                        handler.sendMessage(message);
                    }
                }
                catch (Exception ex)
                {
                    // A failure on one entry is logged, and the loop goes on with the next.
                    Log.e("AdventureRouteLayer", "Loading an adventure route failed", ex);
                }
            }
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * When true, only routes of favourite adventures are added to the layer.
     */
    private boolean favoritesOnly;

    public AdventureRouteLayer(org.oscim.map.Map map)
    {
        super(map);
    }

    /**
     * Adds one entry's route if it passes the favourites filter, the layer is enabled, and the
     * route is built, visible and not yet drawn; drawn is set only after add succeeds, so an
     * exception from add leaves it false.
     */
    private void showEntry(RouteEntry entry)
    {
        if (favoritesOnly)
        {
            if (!entry.adventure.isFavorite())
            {
                return;
            }
        }
        if (!super.isEnabled())
        {
            // If layer isn't enabled, ignore.
            return;
        }
        if (!entry.drawn)
        {
            if (entry.isDrawable())
            {
                if (entry.route == null)
                {
                    return;
                }
                try
                {
                    super.add(entry.route);
                    entry.drawn = true;
                    super.update();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * drawn is true only while route has been added to the layer, so hideEntries and clear remove
     * just those routes.
     */
    private class RouteEntry
    {
        Adventure adventure;
        org.oscim.layers.vector.geometries.LineDrawable route;
        boolean drawn;

        RouteEntry(Adventure adventure)
        {
            this.adventure = adventure;
        }

        void show()
        {
            showEntry(this);
        }

        /**
         * Routes are drawable if they are visible and have
         * a polyline associated with them.
         *
         * @return True if drawable.
         */
        boolean isDrawable()
        {
            return (route != null && adventure.isVisible());
        }
    }

    /**
     * Removes every drawn route and redraws once at the end; routes stay built, so showEntries can
     * add them back without reloading.
     */
    private synchronized void hideEntries()
    {
        for (RouteEntry entry: entries)
        {
            if (entry.drawn)
            {
                super.remove(entry.route);
                entry.drawn = false;
            }
        }
        super.update();
    }

    private class EntryList extends ArrayList<RouteEntry>
    {
    }
    private EntryList entries = new EntryList();
    private AdventureList adventures;

    /**
     * Adventures that are not visible get no entry, so no task ever loads them.
     */
    private void addEntry(Adventure a)
    {
        if (!a.isVisible())
        {
            return;
        }
        RouteEntry entry = new RouteEntry(a);
        synchronized (entries)
        {
            entries.add(entry);
        }
    }

    /**
     * Adds every built, visible, undrawn route that passes the favourites filter, then redraws
     * once.
     */
    private synchronized void showEntries()
    {
        for (RouteEntry entry: entries)
        {
            if (!entry.drawn && entry.isDrawable())
            {
                if (favoritesOnly)
                {
                    if (!entry.adventure.isFavorite())
                    {
                        continue;
                    }
                }
                super.add(entry.route);
                entry.drawn = true;
            }
        }
        super.update();
    }

    /**
     * Removes drawn routes and empties the entries while holding the list's lock, then empties the
     * list given to setAdventures and drops the reference.
     */
    public void clear()
    {
        synchronized (entries)
        {
            for (RouteEntry entry: entries)
            {
                if (entry.drawn)
                {
                    super.remove(entry.route);
                }
            }
            entries.clear();
        }
        if (adventures != null)
        {
            adventures.clear();
            adventures = null;
        }
        super.update();
    }

    /**
     * Updates only the first entry with the given id, then removes and re-adds all routes so the
     * favourites filter is applied again.
     */
    public void setFavorite(long id, boolean checked)
    {
        for (RouteEntry entry: entries)
        {
            Adventure a = entry.adventure;
            if (a.getId() == id)
            {
                a.setFavorite(checked);
                break;
            }
        }
        hideEntries();
        showEntries();
    }

    /**
     * The layer is registered as this listener by RouteLoadTask; each change adds an entry for the
     * adventure and starts a new task over all unbuilt entries.
     */
    @Override
    public void onAdventureChanged(Adventure adventure)
    {
        addEntry(adventure);
        RouteLoadTask rlt = new RouteLoadTask(this);
        rlt.start();
    }

    /**
     * Entries are appended to those already present; the list is kept so that clear can empty it.
     */
    public void setAdventures(AdventureList l)
    {
        this.adventures = l;
        for (Adventure a: adventures)
        {
            addEntry(a);
        }
        RouteLoadTask rlt = new RouteLoadTask(this);
        rlt.start();
    }

    /**
     * Returns early when the state is unchanged, so routes are not added or removed twice.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        if (super.isEnabled() == enable)
        {
            return;
        }
        super.setEnabled(enable);
        if (enable)
        {
            showEntries();
        }
        else
        {
            hideEntries();
        }
    }

    /**
     * A selection of true turns the favourites filter off and false turns it on; all routes are
     * then removed and re-added under the new setting.
     */
    public void setFavoritesOnly(boolean selection)
    {
        this.favoritesOnly = !selection;
        hideEntries();
        showEntries();
    }
}
