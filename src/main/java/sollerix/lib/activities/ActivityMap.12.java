package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.TrackPointLocation;
import sollerix.lib.maps.data.adventures.tasks.AdventureTask;
import sollerix.lib.maps.gestures.GestureHandler;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackingMarkerItem;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.providers.ProviderListener;
import sollerix.lib.userlocation.UserPositionItem;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.SignsDialog;
import sollerix.lib.signs.WorkQueue;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.WorkItemOverlayItem;
import sollerix.lib.signs.work.WorkMarkerLayer;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.TimeReceiver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityMap extends FragmentActivity implements ProjectPickerDialog.ProjectPickListener,
                                                             ProjectSelectDialog.ProjectSelectListener,
                                                             AdventureGraph.TouchListener,
                                                             AvailableUpdatesButton.UpdatesHost,
                                                             DownloadDialog.DownloadListener,
                                                             PositionSharer.ShareHost,
                                                             GpsListener,
                                                             GestureHandler.GestureListener,
                                                             AdventurePlayer.PlayerListener,
                                                             AdventureTask.AdventureListener,
                                                             ProviderListener,
                                                             SignsDialog.SignsListener,
                                                             WorkQueue.WorkListener,
                                                             Tracker.TrackingListener,
                                                             TimeReceiver.TimeListener,
                                                             org.oscim.map.c.a,
                                                             org.oscim.map.c.b {
    private StatusStatistics statusStatistics;
    private TextView latitudeText;
    private TextView altitudeText;
    private TextView speedText;
    private FloatingMenu floatingMenu;
    private Tracker tracker;
    // Together with tracker.isRecording(), this decides whether adventure photo taps are handled.
    private boolean adventureActive;
    public TextView compassText;
    private ActivityHooks accessChecker;
    private boolean mapReady;
    // The activity starts with no map mode.
    private MapMode mode = MapMode.None;

    private static class AdventureBundle {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventures;

        AdventureBundle(AdventureList adventure, ArrayList<AdventureMarker> adventures) {
            this.adventure = adventure;
            this.adventures = adventures;
        }
    }

    // Builds the adventure markers on a worker thread and hands them back through the handler.
    private static class AdventureLoader implements Runnable {
        /**
         * This field is shared by every loader, so the most recently constructed loader decides
         * which activity receives the results.
         */
        private static ActivityMap activity;
        /**
         * The no-argument Handler binds to the looper of the thread that first initializes this
         * class, so applyAdventureData runs on that thread; that first use must happen on a thread
         * that has a looper, such as the UI thread.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message's what code is not checked; every message is assumed to carry an
                // AdventureBundle.
                activity.applyAdventureData((AdventureBundle)msg.obj);
            }
        };
        private ExecutorService executor;

        AdventureLoader(ActivityMap activity) {
            this.activity = activity;
        }

        private void startLoading() {
            // A single-thread pool runs exactly one load per call.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            // Filtering happens before markers are built, so only adventures of the selected types
            // get a marker and an icon.
            AdventureList adventures = new AdventureList()
                    .filterByTypes(Preferences.getInstance().getSelectedTypes());

            ArrayList<AdventureMarker> adventureMarkers = new ArrayList<>();

            for (Adventure adventure : adventures) {
                AdventureMarker marker = new AdventureMarker(adventure);
                // Icons are rendered here, one per adventure, so the cost stays off the UI thread.
                marker.setIcon(SvgBitmap.render(adventure, SvgBitmap.ViewType.Map));
                adventureMarkers.add(marker);
            }

            // The bundle keeps the filtered list and its markers together, so the UI thread gets
            // both from the same pass. The what code is -1.
            Message message = handler.obtainMessage(-1, new AdventureBundle(adventures, adventureMarkers));
            handler.sendMessage(message);

            // The executor is shut down once the result has been posted, so its single worker
            // thread can end after run returns. Clearing the field makes the next startLoading
            // create a fresh pool.
            executor.shutdown();
            executor = null;
        }
    }

    // Pairs a track point with a flag for whether it was snapped.
    private class TrackPointResult {
        private TrackPoint point;
        private boolean snapped;

        public TrackPointResult(TrackPoint point, boolean snapped) {
            this.point = point;
            this.snapped = snapped;
        }

        public TrackPoint getPoint() {
            return point;
        }

        public boolean isSnapped() {
            return snapped;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Forwards the row position and row id unchanged.
            onDrawerItemSelected(i, l);
        }
    }

    private static class DirectionResources {
        /**
         * The fields are public and mutable and hold these resources until they are reassigned.
         */
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private class AdventureItemListener implements AdventureMarkerLayer.AdventureTapListener<AdventurePhotoItem> {
        @Override
        public boolean onTap(int i, AdventurePhotoItem photoItem) {
            // Photo taps are handled only while recording or while an adventure is active.
            // Otherwise false leaves the tap unhandled.
            if (tracker.isRecording() || adventureActive) {
                showAdventurePhoto(photoItem.getAdventure(), photoItem.getPhoto());
                return true;
            }

            return false;
        }

        @Override
        public boolean onTap(int i, PoiMarker poiMarker) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, AdventurePhotoItem photoItem) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker poiMarker) {
            return false;
        }
    }

    private class SiteLayerListener implements SiteMarkerLayer.SiteListener<SiteMarker> {
        @Override
        public boolean onTap(int i, SiteMarker adventureSiteMarker) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, SiteMarker adventureSiteMarker) {
            return false;
        }
    }

    private class PoiMarkerClickListener implements ItemMarkerLayer.ItemListener<UserPositionItem> {
        @Override
        public boolean onItemTap(int index, UserPositionItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, UserPositionItem item) {
            return false;
        }
    }

    // The untyped callbacks dispatch crosswise: a tap does nothing, a long press acts.
    private class AdventureTapListener implements ItemMarkerLayer2.ItemTapListener {
        public boolean handleLongPress(int index, AdventureMarker selectedItem) {
            showAdventureGraph(selectedItem.getAdventure());
            return true;
        }

        @Override
        public boolean onTap(int index, Object item) {
            // The layer must hold only AdventureMarker items; any other item type throws
            // ClassCastException here.
            return handleTap(index, (AdventureMarker) item);
        }

        public boolean handleTap(int index, AdventureMarker selectedItem) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, Object item) {
            // A long press only shows the graph; starting the adventure is left to the marker
            // layer's listener.
            return handleLongPress(index, (AdventureMarker) item);
        }
    }

    private class AdventureMarkerListener implements AdventureMarkerLayer2.ItemListener {
        public boolean handleLongPress(int index, AdventureMarker selectedItem) {
            // Unlike AdventureTapListener, a long press here starts the adventure instead of
            // showing its graph.
            startAdventure(selectedItem.getAdventure());
            return true;
        }

        @Override
        public boolean onTap(int index, Object item) {
            return handleTap(index, (AdventureMarker) item);
        }

        public boolean handleTap(int index, AdventureMarker selectedItem) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, Object item) {
            return handleLongPress(index, (AdventureMarker) item);
        }
    }

    private class MarkerListener implements TrackingMarkerLayer.TrackingListener {
        public boolean handleLongPress(int index, TrackingMarkerItem item) {
            // Long-pressing a tracking marker opens the same point detail as selecting a waypoint.
            openPointDetail(item.getPoint());
            return true;
        }

        @Override
        public boolean onItemTap(int index, Object item) {
            // Items must be TrackingMarkerItem, or the cast throws ClassCastException.
            return handleTap(index, (TrackingMarkerItem) item);
        }

        @Override
        public boolean onPointSelected(WayPoint wayPoint) {
            openPointDetail(wayPoint);
            return true;
        }

        public boolean handleTap(int index, TrackingMarkerItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, Object item) {
            return handleLongPress(index, (TrackingMarkerItem) item);
        }
    }

    private class AdventureItemTapListener implements PoiMarkerLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onPoiTap(int index, PoiMarker selectedItem) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, PoiMarker selectedItem) {
            return false;
        }
    }

    private class AlertTapListener implements TrackLayer2.TrackListener<PoiMarker> {
        @Override
        public boolean onTap(int i, TrackPointLocation trackPointLocation) {
            // The target menu is shown, but the tap is still reported as unhandled.
            showTargetMenu();
            return false;
        }

        @Override
        public boolean onLongPress(int i, TrackPointLocation trackPointLocation) {
            return false;
        }
    }

    private class EmptyLayerListener implements AppMarkerLayer.AppTapListener<AppMarkerItem> {
        @Override
        public boolean onAppTap(int i, AppMarkerItem appMarkerItem) {
            return false;
        }

        @Override
        public boolean onAppLongPress(int i, AppMarkerItem appMarkerItem) {
            return false;
        }
    }

    private class AdventureItemListener2 implements PoiLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onPoiTap(int i, PoiMarker wayPoint) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int i, PoiMarker poiMarker) {
            return false;
        }
    }

    private class WorkItemListener implements WorkMarkerLayer.MarkerListener<SignMarker> {
        @Override
        public boolean onTap(int i, SignMarker signMarker) {
            // A tap opens the sign behind the marker; long presses are not handled.
            openSign(signMarker.getSign());
            return true;
        }

        @Override
        public boolean onLongPress(int i, SignMarker signMarker) {
            return false;
        }
    }

    private class SignTapListener implements SignMarkerLayer.SignTapListener<WorkItemOverlayItem> {
        @Override
        public boolean onTap(int i, WorkItemOverlayItem item) {
            // A tap opens the work item; long presses are not handled.
            openWorkItem(item.getWorkItem());
            return true;
        }

        @Override
        public boolean onLongPress(int i, WorkItemOverlayItem item) {
            return false;
        }
    }

    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onSignTap(int i, SignItem selectedItem) {
            // A tap opens the sign; long presses are not handled.
            openSign(selectedItem.getSign());
            return true;
        }

        @Override
        public boolean onSignLongPress(int i, SignItem selectedItem) {
            return false;
        }
    }

    private enum CompassMode {
        Compass,
        Coordinates,
        Statistics;
    }

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }
}
