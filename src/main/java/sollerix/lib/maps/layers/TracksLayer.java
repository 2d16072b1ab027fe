/*
 * Shows saved tracks on the map. The constructor and reload start a TracksLoader on its own
 * thread; it reads tracks for the current work id, builds each one's drawables and appends an
 * entry to the list it was given, posting each entry to a handler. The handler shows an entry only
 * while that list is still the layer's current one, so a loader outlived by a reload has no
 * effect. Whether an entry is drawn depends on the layer being enabled, the track's visibility and
 * favorite flag, and the favorites-only filter.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TracksLayer extends org.oscim.layers.vector.VectorLayer
{
    /**
     * When true, only favorite tracks are drawn.
     */
    private boolean filtered;
    private final boolean includeArchived;
    private class TrackEntryList extends ArrayList<TrackEntry> {
    }
    /**
     * Replaced on each reload; the loader compares its own reference with this field to detect
     * that it is stale.
     */
    private TrackEntryList entries;

    private static class TracksLoader implements Runnable
    {
        /**
         * The layer this loader was started for; its messages are shown on that layer.
         */
        private final TracksLayer owner;
        private ExecutorService executor;
        private TrackEntryList entries;

        TracksLoader(TracksLayer group) {
            owner = group;
            this.entries = group.entries;
        }

        private void start() {
            // Each loader gets its own single-thread executor, shut down at the end of run.
            this.executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                // Work id 0 loads every track of TrackList(true); otherwise only tracks whose
                // project id equals the work id. includeArchived becomes allowRecording.
                long workId = Work.getCurrentId();
                TrackList tracks = workId == 0L ? new TrackList(true) : new TrackList(workId);
                for (Track track : tracks) {
                    if (workId == 0L || workId == track.getProjectId())
                        loadOne(track, owner.includeArchived);
                }
                // Archived tracks come from a second list and are always loaded with
                // allowRecording true.
                if (owner.includeArchived) {
                    tracks = new TrackList(false, true);
                    for (Track track : tracks)
                        loadOne(track, true);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Reached after the catch too, so the thread ends even when loading fails.
            this.executor.shutdown();
            this.executor = null;
        }


        // Shows loaded entries on the thread that owns the handler
        @SuppressLint("HandlerLeak")
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Drops entries from a loader whose list has been replaced by a later reload.
                if (entries == owner.entries)
                    owner.showEntry((TrackEntry)msg.obj);
            }
        };


        /**
         * The message may be handled before the entry joins the list; showEntry works on the entry
         * alone, and its shown flag keeps showEntries from adding it twice.
         */
        private void loadOne(Track track, boolean allowRecording) {

            TrackEntry entry = new TrackEntry(track, allowRecording);
            RouteSource vectors = TrackLayerFactory.createRouteSource(track);
            if (vectors.hasLayers()) {
                entry.layers = vectors.getLayers();
                Message msg = handler.obtainMessage(-1, entry);
                handler.sendMessage(msg);
            } else
                track.setVisible(false);
            // Locks the same monitor as the layer's synchronized methods, so appends do not
            // interleave with their iteration.
            synchronized (owner) {
                entries.add(entry);
            }
        }
    }

    private static class TrackEntry
    {
        boolean shown;
        Track track;
        org.oscim.layers.vector.geometries.LineDrawable[] layers;
        boolean allowRecording;
        TrackEntry(Track track, boolean allowRecording) {
            this.track = track;
            this.allowRecording = allowRecording;
        }
        /**
         * Needs drawables, and either a visible track or a favorite one with allowRecording; e.g.
         * a hidden favorite from the archived list is shown.
         */
        boolean shouldShow() {
            return layers != null && (track.isVisible() || this.allowRecording && this.track.isFavorite());
        }
    }
    public TracksLayer(org.oscim.map.Map map)
    {
        super(map);
        this.includeArchived = AppBase.getInstance().getStorage().isIncludeArchived();
        this.entries = new TrackEntryList();
        reload();
    }

    /**
     * A disabled layer skips the entry; setEnabled(true) shows it later through showEntries.
     */
    private synchronized void showEntry(TrackEntry entry) {
        if (!super.isEnabled())
            return;

        if (entry.shown || !entry.shouldShow() || (filtered && !entry.track.isFavorite()))
            return;
        entry.shown = true;
        for (org.oscim.layers.vector.geometries.LineDrawable layer : entry.layers)
            super.add(layer);
        super.update();
    }

    /**
     * Only entries marked shown have drawables on the layer to remove.
     */
    private synchronized void hideEntries()
    {
        for (TrackEntry entry : this.entries) {
            if (!entry.shown)
                continue;
            for (org.oscim.layers.vector.geometries.LineDrawable layer : entry.layers)
                super.remove(layer);
            entry.shown = false;
        }
        super.update();
    }
    private synchronized void showEntries() {
        for (TrackEntry entry : this.entries) {
            if (entry.shown || !entry.shouldShow() || (filtered && !entry.track.isFavorite()))
                continue;
            for (org.oscim.layers.vector.geometries.LineDrawable layer : entry.layers)
                super.add(layer);
            entry.shown = true;
        }
        super.update();
    }

    /**
     * Invisible tracks are ignored; a new entry is drawn at once with allowRecording true, without
     * checking enabled or the filter.
     */
    public synchronized void addTrack(Track track) {
        if (! track.isVisible())
            return;
        RouteSource vectors = TrackLayerFactory.createRouteSource(track);
        if (vectors.hasLayers()) {
            TrackEntry entry = new TrackEntry(track, true);
            entry.layers = vectors.getLayers();
            entry.shown = true;
            org.oscim.layers.vector.geometries.LineDrawable[] layers = entry.layers;
            for (org.oscim.layers.vector.geometries.LineDrawable layer : layers)
                super.add(layer);
            super.update();
            this.entries.add(entry);
        } else
            track.setVisible(false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // When the app config supports signs, the enabled state never changes here.
        if (Shared.AppConfig.isSupportsSigns())
            return;

        // Repeating the current state would otherwise hide or show entries again.
        if (super.isEnabled() == enabled)
            return;

        super.setEnabled(enabled);
        if (enabled)
            showEntries();
        else
            hideEntries();
    }

    public synchronized void reload()
    {
        // Old layers are removed and a fresh list is made before the new loader starts appending to
        // it.
        clearEntries();
        this.entries = new TrackEntryList();
        // The earlier loader keeps running; its messages are dropped by the stale-list check.
        TracksLoader loader = new TracksLoader(this);
        loader.start();
    }
    /**
     * Hiding all, then showing, removes entries that now fail the filter and adds those that pass.
     */
    public void setShowAll(boolean showAll) {
        this.filtered = ! showAll;
        hideEntries();
        showEntries();
    }

    public synchronized void clearEntries()
    {
        for (TrackEntry entry : this.entries) {
            if (!entry.shown)
                continue;
            for (org.oscim.layers.vector.geometries.LineDrawable layer : entry.layers)
                super.remove(layer);

            entry.shown = false;
        }
        RouteCache.clear();
        this.entries.clear();
        super.update();
    }
}
