package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.GroupMarkerLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserMarkerLayer;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TripService;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;

public class ActivityMap extends FragmentActivity
        implements PointDialogFragment.PointListener,
        sollerix.lib.navigation.ActionQueue.Action,
        AdventureGraph.TouchListener,
        AvailableUpdatesButton.UpdatesHost,
        sollerix.lib.download.DownloadListener,
        sollerix.lib.exchange.location.PositionSharer.ShareHost,
        sollerix.lib.gps.GpsListener,
        sollerix.lib.maps.tools.MeasureTool.TrackListener,
        AdventurePlayer.PlayerListener,
        sollerix.lib.activities.AdventureLoadTask.AdventureListener,
        sollerix.lib.maps.providers.GestureListener,
        sollerix.lib.signs.ProjectSelector.ProjectSelectListener,
        sollerix.lib.signs.ProjectPicker.ProjectPickListener,
        Tracker.TrackingListener,
        TimeReceiver.Listener,
        org.oscim.map.c.a,
        org.oscim.map.c.b {
    public static ActivityMap instance;
    private RelativeLayout bigGraphLayout;
    private sollerix.lib.maps.layers.controllers.CompassController compassController;
    private LocationLayer autoZoomController;
    private LinearLayout adventureInfoFrame;
    private RelativeLayout controlsLayout;
    private TextView adventureDirectionText;
    private TextView directionText;
    private TextView infoText;
    private ImageDirection directionArrow;
    private ImageDirection compassArrow;
    private int minZoomLevel;
    private boolean locationLocked;
    private boolean autoFollow;
    private boolean followPending;
    private boolean initialFixReceived;
    private long lastUpdateTime;
    private long lastRecordedTime;
    private long startTime;
    private TrackLayer trackLayer;
    private TracksLayer tracksLayer;
    private TextView distanceText;
    private TextView statusText;
    private TextView coordinatesText;
    private NumberFormat numberFormat;
    private boolean boundsPending;
    private String adventureKey;
    private boolean mapLocked;
    private Tracker tracker;
    private sollerix.lib.userlocation.UserInfoList userList;
    private sollerix.lib.maps.layers.RouteLayer overlayLayer;
    private TrackingMarkerLayer<org.oscim.layers.marker.c> trackingMarkers;
    private sollerix.lib.maps.layers.PoiLayer<org.oscim.layers.marker.c> poiLayer;
    private sollerix.lib.maps.layers.TargetMarkerLayer<org.oscim.layers.marker.c> targetLayer;
    private GroupMarkerLayer<org.oscim.layers.marker.c> groupLayer;
    private sollerix.lib.signs.work.WorkItemLayer<org.oscim.layers.marker.c> workItemLayer;
    private sollerix.lib.maps.layers.AdventureItemLayer<org.oscim.layers.marker.c> adventureItemLayer;
    private sollerix.lib.maps.layers.SiteMarkerLayer<org.oscim.layers.marker.c> siteLayer;
    private sollerix.lib.maps.layers.AdventureRouteLayer adventureRouteLayer;
    private long adventureId;
    private boolean reverseDirection;
    private boolean adventureTracking;
    private boolean adventureActive;
    private AdventurePlayer activeAdventure;
    public TextView titleText;
    private sollerix.lib.maps.map.source.MapTileSource currentMap;
    private org.oscim.map.c map;
    private MapView mapView;
    private GestureTileLayer mapLayers;
    private MapMode mode = MapMode.None;
    private boolean showNavigationStatus = true;
    private final long createdTime;

    private static class AdventureBundle {
        sollerix.lib.maps.data.adventures.AdventureInfo adventure;
        ArrayList<sollerix.lib.maps.data.adventures.AdventureEntry> adventures;

        AdventureBundle(sollerix.lib.maps.data.adventures.AdventureInfo adventure1,
                ArrayList<sollerix.lib.maps.data.adventures.AdventureEntry> adventures1) {
            this.adventure = adventure1;
            this.adventures = adventures1;
        }
    }

    private static class DirectionResources {
        /**
         * These defaults apply until other resources are assigned.
         */
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private class AdventureMarkerListener implements
            sollerix.lib.maps.layers.AdventureMarkerLayer.MarkerListener<sollerix.lib.maps.data.adventures.AdventureImage> {
        @Override
        public boolean onTap(int index, sollerix.lib.maps.data.adventures.AdventureImage image) {
            // A photo opens only while tracking or simulating. Otherwise the tap returns false.
            if (ActivityMap.this.tracker.isTracking() || ActivityMap.this.adventureActive) {
                ActivityMap.this.showAdventurePhoto(image.getPhoto(), image.getPosition());
                return true;
            }
            return false;
        }

        @Override
        public boolean onTap(int index, sollerix.lib.maps.data.adventures.AdventureLabel label) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.maps.data.adventures.AdventureImage image) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.maps.data.adventures.AdventureLabel label) {
            return false;
        }
    }

    private class SiteLayerListener implements sollerix.lib.maps.layers.SiteMarkerLayer.Listener<sollerix.lib.sites.Site> {
        @Override
        public boolean onTap(int index, sollerix.lib.sites.Site site) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.sites.Site site) {
            return false;
        }
    }

    private class UserMarkerListener implements UserMarkerLayer.Listener<sollerix.lib.users.UserInfo> {
        @Override
        public boolean onTap(int index, sollerix.lib.users.UserInfo user) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.users.UserInfo user) {
            return false;
        }
    }

    private class AdventureItemTapListener implements sollerix.lib.maps.layers.AdventureItemLayer.TapListener {

        public boolean openAdventure(int index, sollerix.lib.maps.data.adventures.AdventureEntry entry) {
            ActivityMap.this.showAdventureGraph(entry.getId());
            return true;
        }

        /**
         * A plain tap always returns false through ignoreAdventure. Only a long press opens the
         * adventure graph.
         */
        @Override
        public boolean onTap(int index, Object item) {
            return ignoreAdventure(index, (sollerix.lib.maps.data.adventures.AdventureEntry) item);
        }

        public boolean ignoreAdventure(int index, sollerix.lib.maps.data.adventures.AdventureEntry entry) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, Object item) {
            return openAdventure(index, (sollerix.lib.maps.data.adventures.AdventureEntry) item);
        }
    }

    private class FeatureListener implements sollerix.lib.maps.layers.FeatureLayer.Listener<sollerix.lib.maps.layers.Feature> {
        @Override
        public boolean onTap(int index, sollerix.lib.maps.layers.Feature feature) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.maps.layers.Feature feature) {
            return false;
        }
    }

    private class WorkItemListener implements sollerix.lib.signs.work.WorkItemLayer.Listener<sollerix.lib.signs.work.WorkItem> {
        /**
         * A tap opens the item's sign and returns true.
         */
        @Override
        public boolean onTap(int index, sollerix.lib.signs.work.WorkItem item) {
            ActivityMap.this.openSign(item.getSign());
            return true;
        }

        @Override
        public boolean onLongPress(int index, sollerix.lib.signs.work.WorkItem item) {
            return false;
        }
    }

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    /**
     * Returns false when no map activity exists. True only means the message was handed to the
     * live instance.
     */
    public static boolean onFcmMessage(final FcmMessage fcmMessage) {
        if (instance == null) return false;
        instance.handleFcmMessage(fcmMessage);
        return true;
    }

    private boolean showAdventureIfNear(Adventure adventure, TrackPoint trackPoint) {
        if (trackPoint == null || adventure == null)
            return false;
        // The adventure is tested against a radius of 1000.0. If it is near, the whole list is
        // replaced by this single adventure.
        if (adventure.isNear(trackPoint, 1000.0)) {
            ArrayList<Adventure> adventures = new ArrayList<>();
            adventures.add(adventure);
            setAdventureList(adventures);
            return true;
        }
        return false;
    }

    private boolean showPoiByKey(Adventure adventure, String poiKey) {
        if (adventure == null)
            return false;
        // A null or empty key never matches.
        if (poiKey == null || poiKey.length() == 0)
            return false;
        Poi poi = null;
        for (PoiActivity poiActivity : adventure.getActivities())
            for (Poi poiActivityPoi : poiActivity.getPois())
                if (poiActivityPoi.getKey().equals(poiKey)) {
                    poi = poiActivityPoi;
                    break;
                }
        if (poi == null)
            return false;
        // The POI found is passed to moveToPoi with 1000 and false.
        moveToPoi(poi, 1000, false);
        return true;
    }

    private boolean updateDistance(TrackPoint trackPoint, TrackPoint cachedLocation) {
        // While the map is locked, nothing is measured or shown and the result is never close.
        if (mapLocked) return false;
        TrackPoint targetPoint = targetLayer.getTarget();
        // A set target takes precedence over the cached location.
        TrackPoint comparePoint = targetPoint == null ? cachedLocation : targetPoint;
        if (trackPoint == null || comparePoint == null) return false;
        float distance = trackPoint.distanceTo(comparePoint);
        // The threshold rises by 5 for each step that map.j().e() falls below 21. For example, 16
        // gives -(16 - 21) * 5 = 25. At 21 the threshold is 0, and above 21 it is negative, so
        // only a zero distance, or none at all, counts as close.
        boolean close = distance <= -(map.j().e() - 21) * 5;
        // A zero distance leaves the previous text untouched but can still return close.
        if (distance > 0) {
            // numberFormat is shared between calls, so both fraction limits are reset to 0 on
            // every call. Otherwise the two decimals set for a large distance would carry over to
            // the next small one.
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setMinimumFractionDigits(0);
            String units = TrackingData.getSmallDistanceUnit();
            float unitMagnitude = TrackingData.getUnitType() == TrackingData.UnitType.Metric ? 1000 : 5280;
            // Past 1000 (metric) or 5280 (other units), the value is divided and shown with two
            // decimals in the large unit. For example, 2500 metric becomes "2.50" plus the large
            // unit.
            if (distance > unitMagnitude) {
                distance /= unitMagnitude;
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                units = TrackingData.getLargeDistanceUnit();
            }
            if (distanceText != null)
                distanceText.setText(numberFormat.format(distance) + units);
        }
        return close;
    }

    private boolean refreshWithPoint(boolean show, TrackPoint trackPoint) {
        // The UI-safe refresh runs before the adventures near the point are shown.
        runOnUiSafe(false);
        return showAdventuresNearPoint(show, trackPoint);
    }

    /**
     * The preference is written only when savePreference is set. The lock state and following are
     * updated either way.
     */
    private boolean setLocationLock(boolean locked, boolean savePreference) {
        Preferences preferences;
        if (savePreference) {
            preferences = Preferences.getInstance();
            preferences.setLocationLocked(locked);
        }
        // Any pending follow request is dropped whenever the lock changes.
        followPending = false;
        locationLocked = locked;
        autoFollow = locked;
        // Turning the lock on also starts tracking.
        if (locked)
            startTrackingFromMenu();
        updatePopupButtons();
        return true;
    }

    private TrackingActivity.ActivityType[] appendActivityType
            (TrackingActivity.ActivityType[] activities, TrackingActivity.ActivityType activityType) {
        // If the type is already present, the same array is returned and nothing is copied.
        for (TrackingActivity.ActivityType activity : activities)
            if (activity == activityType)
                return activities;
        // Otherwise a new array one longer is made, keeping the old order with the new type at the
        // end.
        TrackingActivity.ActivityType[] newActivities = new TrackingActivity.ActivityType[activities.length + 1];
        for (int i = 0; i < activities.length; i++)
            newActivities[i] = activities[i];
        newActivities[newActivities.length - 1] = activityType;
        return newActivities;
    }

    private boolean startDataActivity() {
        Intent intent = new Intent(this, ActivityData.class);
        super.startActivityForResult(intent, 1004);
        return true;
    }

    private boolean startPreferenceActivity() {
        Intent intent = new Intent(this, ActivityPreference.class);
        super.startActivityForResult(intent, 1003);
        return true;
    }

    private void onHookPoint() {
    }

    private void refreshMapView() {
        if (map == null) return;
        updateMapView(false);
        updateCompassArrow();
    }

    private void reloadCurrentMap() {
        String currentMapFile = new sollerix.lib.maps.map.VectorMapProvider(this).getCurrentMapFile();
        if (currentMapFile == null) return;
        // Loading is posted to the UI thread. A null map file leaves the current map in place.
        super.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 ActivityMap.this.loadMap(currentMapFile);
             }
         }
        );
    }

    private void resetAllLayers() {
        clearTrackLayer();
        clearPoiLayer();
        clearOverlayLayer();
        clearAdventureLayers();
        clearExtraLayers();
        refreshMapView();
    }

    private void clearTrackLayer() {
        if (tracksLayer == null) return;
        tracksLayer.clear();
    }

    private void clearSiteLayer() {
        if (siteLayer == null) return;
        siteLayer.clear();
    }

    private void clearPoiLayer() {
        if (poiLayer == null) return;
        poiLayer.clear();
    }

    private void clearOverlayLayer() {
        if (overlayLayer == null) return;
        overlayLayer.clear();
    }

    private void clearAdventureLayers() {
        if (adventureItemLayer != null)
            adventureItemLayer.clear();
        ImageCache imageCache;
        if (adventureRouteLayer != null) {
            adventureRouteLayer.setVisible(false);
            adventureRouteLayer.clear();
        }
        // The image cache is cleared even when both layers are null.
        imageCache = new ImageCache(this);
        imageCache.clear();
    }

    private void saveMapPosition() {
        // This does nothing once the map is released, so it must run before releaseResources.
        if (map == null) return;
        org.oscim.core.e mapData = new org.oscim.core.e();
        map.k().d(mapData);
        Preferences.setMapPosition(mapData);
    }

    private void resumeTrackerUpdates() {
        if (tracker == null) return;
        try {
            tracker.resume();
            // Track info is refreshed only while tracking. Errors are reported, not rethrown.
            if (!tracker.isTracking())
                return;
            updateTrackInfo(tracker.getTrack(), tracker.getLastPoint(), true);
        } catch (Exception e) {
            AppBase.getInstance().getErrorHandler().report(e, getClass());
        }
    }

    private void releaseResources() {
        // Each reference is set to null after release, so a repeated call skips what is already
        // gone.
        stopSensors();
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
        if (tracksLayer != null) {
            tracksLayer.destroy();
            tracksLayer = null;
        }
        if (trackingMarkers != null) {
            trackingMarkers.destroy();
            trackingMarkers = null;
        }
        if (poiLayer != null) {
            poiLayer.destroy();
            poiLayer = null;
        }
        if (groupLayer != null) {
            groupLayer.destroy();
            groupLayer = null;
        }
        // This activity is detached from map.j and map.k before map.i() and map.h() run, and the
        // map reference is cleared afterwards.
        if (map != null) {
            map.j.b(this);
            map.k.b(this);
            syncHook();
            map.i();
            map.h();
            map = null;
        }
        if (mapView != null) {
            mapView.onPause();
            mapView = null;
        }
        if (adventureItemLayer != null) {
            adventureItemLayer.clear();
            adventureItemLayer = null;
        }
        if (adventureRouteLayer != null) {
            adventureRouteLayer.clear();
            adventureRouteLayer = null;
        }
        if (currentMap != null) {
            currentMap = null;
        }
        unregisterTimeReceiver(false);
        stopWorkerThread();
        sollerix.lib.navigation.ActionQueue.unregister(this);
        // instance is cleared last, so onFcmMessage returns false from then on.
        instance = null;
    }

    private void stopAdventure() {
        if (adventureActive) {
            // A running simulation is stopped through the UI thread.
            stopSimulationOnUi();
        }
        if (!adventureTracking && !adventureActive) {
            // In Track mode the current display is kept.
            if (mode == MapMode.Track) return;
            setMode(MapMode.None);
            showAdventureTrack((Adventure) null);
            hideAdventureInfo();
        }
    }

    private void toggleBigGraph() {
        switchBigGraph(bigGraphLayout.getVisibility() == 0);
    }

    // Switches the travel direction of the current adventure and shows it again.
    private void reverseAdventure() {
        if (adventureId == 0L) return;
        // A running simulation is stopped before the track is redrawn in the new direction.
        if (activeAdventure != null && activeAdventure.isRunning()) {
            stopSimulationOnUi();
        }
        // The flag flips on every call. reverse is 1 exactly when the new direction is reversed.
        boolean reversed = this.reverseDirection;
        int reverse = 1;
        if (reversed) {
            this.reverseDirection = false;
            reverse = 0;
        } else {
            this.reverseDirection = true;
        }
        // The adventure is rebuilt from its id each time, so reversal always applies to the stored
        // direction and never to an already reversed copy.
        Adventure adventure = new Adventure(adventureId);
        hideAdventureInfo();
        if (reverse != 0) {
            adventure = adventure.reverse();
        }
        setMode(MapMode.None);
        showAdventureTrack(adventure);
        zoomToAdventure(adventure);
    }

    private void resetOverlays() {
        pathOverlay.setEnabled(false);
        pointOverlay.clear();
        pointOverlay.setEnabled(false);
    }

    private void hideAdventureInfo() {
        showAdventureInfo(false);
    }

    private void toggleDrawer() {
        if (!Shared.AppConfig.hasDrawer()) return;
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            drawerLayout.openDrawer(drawerView);
        }
    }

    private void exitApp() {
        exiting = true;
        // State and map position are saved before finishing, while the tracker and map still
        // exist.
        saveTrackingState(true);
        saveMapPosition();
        super.onBackPressed();
        Preferences preferences = Preferences.getInstance();
        // The saved list entries for both list screens are reset to 0.
        preferences.putInt(ActivityAdventures.class.getSimpleName(), 0);
        preferences.putInt(ActivityPois.class.getSimpleName(), 0);
        setProject((sollerix.lib.signs.Project) null);
        if (tracker != null) {
            tracker.close();
        }
        super.finish();
        if (AppBase.isEmbedded() || !AppBase.isMainTask()) {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        // The app itself exits only when it is not embedded.
        if (!AppBase.isEmbedded()) {
            // running is cleared before the app exits.
            running = false;
            AppBase.getInstance().exit();
        }
    }

    private void toggleSimulation() {
        if (tracker.isTracking()) {
            stopRecording();
            stopSimulationOnUi();
        } else if (activeAdventure == null || !activeAdventure.isRunning()) {
            startSimulation();
        } else {
            stopSimulationOnUi();
        }
        updateRunButton();
    }

    private void startSimulation() {
        closeMenus();
        if (adventureId == 0L) return;
        distanceText.setVisibility(4);
        adventureActive = true;
        Adventure adventure = new Adventure(adventureId);
        if (reverseDirection) {
            adventure = adventure.reverse();
        }
        simulatedAdventure = adventure;
        Shared.onSimulationStart(this);
        // The zoom floor is 16, or 17 for type ids 31 through 69.
        minZoomLevel = 16;
        int typeId = adventure.getType().getId();
        if (typeId > 30 && typeId < 70) {
            minZoomLevel = 17;
        }
        autoFollow = true;
        // Real GPS input is turned off while the simulated adventure drives the position.
        setGpsEnabled(false);
        showSimulationControls(true);
        lockMapForSimulation(true);
        simulationLayer = new sollerix.lib.maps.layers.SimulationLayer<>(map,
                SvgBitmap.create(adventure, SvgBitmap.ViewType.Emulation));
        // This layer is added here and removed again in stopSimulation.
        map.l().add(simulationLayer);
        refreshMapView();
        simulationControls.setVisibility(0);
        trackingControls.setVisibility(4);
        simulationPanel.setVisibility(0);
        showArc(adventure.getArc(0));
        // The player is created only after the simulation layer is on the map.
        activeAdventure = new AdventurePlayer(this, adventure);
        activeAdventure.start();
        runButton.setImageResource(R.drawable.ic_stop);
        runButton.setChecked(true);
        keepScreenOn();
        updatePopupButtons();
        lockButton.setState(false);
    }

    private void stopSimulation() {
        // With no simulated adventure this returns at once, so a repeated call does nothing.
        if (simulatedAdventure == null) return;
        closeMenus();
        Shared.onSimulationStop(this);
        saveTrackingState(false);
        // GPS was turned off in startSimulation and is turned back on here.
        setGpsEnabled(true);
        adventureActive = false;
        if (simulationSpeedText != null) {
            simulationSpeedText.setText("");
        }
        if (simulationDistanceText != null) {
            simulationDistanceText.setText("");
        }
        if (simulationTimeText != null) {
            simulationTimeText.setText("");
        }
        simulationPanel.setVisibility(4);
        if (simulationGraph != null) {
            simulationGraph.setRange(0.0, 1.0);
        }
        adventureInfoFrame.setVisibility(4);
        runButton.setImageResource(R.drawable.ic_run);
        runButton.setChecked(false);
        simulationControls.setVisibility(4);
        trackingControls.setVisibility(0);
        if (simulationLayer != null && map != null) {
            map.l().remove(simulationLayer);
            refreshMapView();
        }
        // The player is stopped only after the simulation layer is removed. Without a player, the
        // method ends here.
        if (activeAdventure == null) return;
        activeAdventure.stop();
        activeAdventure = null;
        adventureDirectionText.setText("");
        adventureNameText.setText(simulatedAdventure.getName());
        // The drawable name is built from the type id and difficulty. For example, type 12 and
        // difficulty 3 give "activity_12_3_adv_loc". getIdentifier returns 0 when no such drawable
        // exists.
        adventureIcon.setImageResource(super.getResources()
                .getIdentifier("activity_" + simulatedAdventure.getType().getId() + "_"
                        + simulatedAdventure.getDifficulty() + "_adv_loc", "drawable",
                super.getPackageName()));
        simulatedAdventure = null;
        updatePopupButtons();
    }

    private void stopSimulationOnUi() {
        // The stop is posted to the UI thread, so this can be called from any thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.stopSimulation();
            }
        });
    }

    private void keepScreenOn() {
        // Above API 16 the window flag keeps the screen on. Older versions hold a wake lock stored
        // in wakeLock instead.
        if (Build.VERSION.SDK_INT > 16) {
            getWindow().addFlags(128);
        } else {
            wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(10, getClass().getName());
            wakeLock.acquire();
        }
    }

    private void onViewsReady() {
    }

    // Makes the overflow menu appear on devices that have a hardware menu key.
    private void forceOverflowMenu() {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(this);
            // This is a private platform field. Any failure, such as the field being absent, is
            // swallowed and the menu stays as it is.
            Field declaredField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (declaredField != null) {
                declaredField.setAccessible(true);
                declaredField.setBoolean(configuration, false);
            }
        } catch (Exception e) {
        }
    }

    private void refreshSignOverlay() {
        if (signOverlay == null) return;
        signOverlay.refresh();
    }

    private void initPopupMenu() {
        popupMenu = (PopupMenu) super.findViewById(R.id.popupLeft);
        popupMenu.setButtonMenu((StateButton) super.findViewById(R.id.btnLeftMenu));
        popupMenu.addItem(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
        popupMenu.addItem(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
        View coordinatesView = popupMenu.addItemView(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates,
                R.string.label_settings_position, true);
        coordinatesView.setTag(InfoType.Coordinates);
        coordinatesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showCoordinatesOptions();
            }
        });
        View statisticsView = popupMenu.addItemView(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type,
                R.string.action_statistics_type, true);
        statisticsView.setTag(InfoType.Statistics);
        statisticsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showStatisticsOptions();
            }
        });
        popupMenu.addItem(R.id.action_navigation_show_status_on, R.drawable.ic_popup_btn_statistics_on,
                R.string.action_navigation_show_status_on);
        popupMenu.addItem(R.id.action_navigation_show_status_off, R.drawable.ic_popup_btn_statistics_off,
                R.string.action_navigation_show_status_off);
        popupMenu.setOnClickListener(new PopupMenu.Listener() {
            @Override
            public void onDismiss() {
                ActivityMap.this.bottomBar.show();
            }

            @Override
            public void onItemClick(int id) {
                ActivityMap.this.onPopupItemSelected(id);
            }
        });
        updatePopupButtons();
    }

    private void updatePopupButtons() {
        Tracker tracker = this.tracker;
        boolean visible = true;
        int tracking;
        if (tracker != null && this.tracker.isTracking()) {
            tracking = 1;
        } else {
            tracking = 0;
        }
        // The location lock items are offered only while neither tracking nor simulating. At most
        // one of the pair is visible.
        popupMenu.setItemVisible(R.id.action_location_lock_on, !locationLocked && tracking == 0 && !adventureActive);
        popupMenu.setItemVisible(R.id.action_location_lock_off, locationLocked && tracking == 0 && !adventureActive);
        // The status items are offered only while tracking without a simulation. At most one of
        // the pair is visible.
        popupMenu.setItemVisible(R.id.action_navigation_show_status_on, !showNavigationStatus && tracking != 0 && !adventureActive);
        popupMenu.setItemVisible(R.id.action_navigation_show_status_off,
                !showNavigationStatus || tracking == 0 || adventureActive ? false : visible);
    }

    private void checkTutorial() {
        showTutorialOnce();
    }

    private void showTutorialOnce() {
        // tutorialChecked limits the check to once per instance. The preference limits it to once
        // overall, and it is saved before the tutorial is shown.
        if (tutorialChecked) return;
        tutorialChecked = true;
        if (Preferences.getInstance().isTutorialShown()) return;
        Preferences.getInstance().setTutorialShown(true);
        if (Shared.AppConfig.hasDrawer()) {
            drawerLayout.openDrawer(drawerView);
        }
        showTutorial(0, true);
    }

    private boolean startTripService() {
        // The service is started only when no instance exists. Otherwise only the status bar is
        // updated.
        if (TripService.getInstance() == null)
            super.startService(new Intent(this, TripService.class));
        else
            sollerix.lib.statusbar.StatusBarHelper.update(this, true);
        return true;
    }

    private boolean openGpsInfo() {
        Intent intent = new Intent(this, ActivityGpsInfo.class);
        super.startActivity(intent);
        return true;
    }

    private boolean openTripComputer() {
        Intent intent = new Intent(this, ActivityTripComputer.class);
        super.startActivity(intent);
        return true;
    }

    private void saveState() {
        systemInsets = getSystemInsets();
    }

    private void openAdventureDetails() {
        // Menus are closed even when no adventure is selected.
        closeMenus();
        if (adventureId == 0) return;
        Intent intent = new Intent(this, ActivityAdventureDetails.class);
        // The adventure id goes with the request under "adventure_id".
        intent.putExtra("adventure_id", adventureId);
        super.startActivityForResult(intent, 1002);
    }

    private void stopIfAdventure() {
        if (adventureId == 0) return;
        stopAdventure();
    }

    private synchronized void syncHook() {
    }

    // Shows the measurement hint unless the user turned it off, then starts measuring.
    private boolean checkMeasureInfo() {
        // If a measurement is already running, no hint is shown and the tool is not started again.
        if (sollerix.lib.maps.tools.MeasureTool.isActive()) return true;
        final Preferences preferences = Preferences.getInstance();
        if (!preferences.getBoolean("supressInformForMeasurement", false)) {
            final MessageDialog form;
            form = new MessageDialog();
            form.setMessage(super.getString(R.string.msg_measure_info), R.string.label_ok);
            form.setCheckBox(true, true);
            form.setListener(new MessageDialog.Listener() {
                @Override
                public void onPositive() {
                }

                @Override
                public void onCheckChanged(boolean isChecked) {
                    // The stored flag is the inverse of the checkbox. Checking it stores false, so
                    // the hint appears again next time.
                    preferences.putBoolean("supressInformForMeasurement", !isChecked);
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onCancel() {

                }
            });
            form.show(super.getFragmentManager(), "MsgMeasurement");
        }
        // Measuring starts at once, without waiting for the hint dialog to be dismissed.
        measureTool.start();
        return true;
    }

    private void showContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.attach(this);
        Compass.Mode compassMode = compass.getMode();
        // Disabling is offered while any compass mode is on, or while map.j().a() is non-zero or
        // map.j().b() is positive.
        if (compassMode != Compass.Mode.OFF || map.j().a() != 0.0F || map.j().b() > 0.0F)
            menu.addItem(R.id.action_compass_disable, R.drawable.ic_menu_compass_normal, R.string.label_compass_disable);
        // Each enable item is left out for the mode that is already active.
        if (compassMode != Compass.Mode.C2D)
            menu.addItem(R.id.action_compass_enable_2d, R.drawable.ic_menu_compass_2d, R.string.label_compass_enable_2d);
        if (compassMode != Compass.Mode.C3D)
            menu.addItem(R.id.action_compass_enable_3d, R.drawable.ic_menu_compass_3d, R.string.label_compass_enable_3d);
        menu.setListener(new ContextMenu.Listener() {
            @Override
            public void onItemSelected(int id, ContextMenu.CheckState checkState) {
                ActivityMap.this.handleActionItem(id);
            }
        });
        menu.show(super.getFragmentManager(), "CompasContextMenu");
    }

}
