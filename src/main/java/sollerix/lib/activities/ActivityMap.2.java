package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadArea;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.WorkTypeDialog;
import sollerix.lib.signs.work.DistanceTracker;
import sollerix.lib.signs.work.PoleItem;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.SignMarkerLayer;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.userlocation.UserInfo;
import sollerix.lib.utils.ScreenWaker;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import org.oscim.layers.marker.MarkerSymbol;

public class ActivityMap extends FragmentActivity implements PointDialogFragment.PointListener,
        ActionQueue.Action, AdventureGraph.TouchListener, AvailableUpdatesButton.UpdatesHost, DownloadDialog.DownloadListener, PositionSharer.ShareHost, GpsListener, TrackRecorder.TrackListener, AdventurePlayer.PlayerListener, DownloadManager.AdventureListener, GestureListener, ProjectSelectDialog.ProjectSelectListener, ProjectPickerDialog.ProjectPickListener, Tracker.TrackingListener, TimeReceiver.TimeListener, org.oscim.map.c.a, org.oscim.map.c.b {
    public static ActivityMap instance;
    private AdventureGraph adventureGraph;
    private VerticalLine verticalLine;
    private DrawerLayout drawerLayout;
    private FrameLayout drawerContent;
    private RelativeLayout controlsLayout;
    private TextView directionText;
    private TextView distanceText;
    private ImageDirection directionArrow;
    private ImageDirection compassArrow;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView altitudeText;
    private TextView distanceText2;
    private boolean compassVisible;

    private Compass compass;
    private ImageView compassIcon;
    private FloatingMenu floatingMenu;
    private PopupMenu popupMenu;
    private boolean mapLocked;
    private Tracker tracker;
    private long adventureId;
    private long lastAdventureId;
    private TrackLayer2<org.oscim.layers.marker.c> trackPointLayer;
    private ItemMarkerLayer2<org.oscim.layers.marker.c> markerLayer3;
    private boolean adventureLoaded;
    private boolean adventureActive;
    private long displayedStart;
    private long displayedEnd;
    private boolean firstDirectionShown;
    public TextView infoText;
    private org.oscim.map.c map;
    private final Handler handler;
    private final Runnable hideRunnable;
    private TrackingDirections.TrackingTypeEnum trackingType;


    private void onMapPosition(double x, double y) {
    }

    private void onDrawerItemSelected(int position, long id) {
        // drawerLayout.i is called only for handled actions, and only when the configuration
        // supports the map navigation menu.
        if (onMenuAction((int) id)) {
            if (Shared.AppConfig.isSupportsMapNavigationMenu())
                drawerLayout.i(drawerContent);
        }
    }

    private void createWorkAt(int workSection, TrackPoint selectedPoint) {
        // The cast assumes WorkItem.create with type 1 yields a PoleItem. The distance tracker is
        // refreshed after the detail view is opened.
        PoleItem createdWork = (PoleItem) WorkItem.create(1, selectedPoint);
        createdWork.setSection(workSection);
        openPointDetail(createdWork.getId());
        DistanceTracker.refresh();
    }

    private void addLayer(int index, org.oscim.layers.d layer) {
        map.l().a(index, layer);
    }

    private void setCompassActive(int degrees, boolean active) {
        // Activating collapses the floating menu and dismisses any popup. Deactivating re-expands
        // the menu.
        if (active) {
            floatingMenu.collapse();
            popupMenu.dismiss();
        } else {
            floatingMenu.expand();
        }
    }

    public static void showPointDetail(long pointId) {
        // These static entry points do nothing when no activity instance is live.
        if (instance == null) return;

        instance.openPointDetail(pointId);
    }

    private void applyTimestamps(long startTime, long durationSeconds) {
        // The second argument reaches showTimeInfo as its endTime parameter. It is not added to
        // startTime.
        applyTimestampsQuiet(startTime, durationSeconds, false);
    }

    private void applyTimestampsQuiet(long startTime, long durationSeconds, boolean highlight) {
        showTimeInfo(startTime, durationSeconds, true, highlight);
    }

    /**
     * Does nothing when the same start/end pair is already shown and the end is non-negative. A
     * negative end is never treated as already shown, so it always passes this check.
     */
    private void showTimeInfo(long startTime, long endTime, boolean showDisplayedTime, boolean highlight) {
        if (displayedStart == startTime && displayedEnd == endTime && displayedEnd >= 0)
            return;

        // The pair is recorded before the highlight check. A suppressed call still counts as
        // shown, so repeating it later also returns early.
        displayedStart = startTime;
        displayedEnd = endTime;

        // A highlighted call latches firstDirectionShown. After that, non-highlighted calls only
        // record their values and leave the display alone.
        if (highlight) firstDirectionShown = true;
        else if (firstDirectionShown) return;

        if (showDisplayedTime && endTime > 0) {
            showDisplayedTime(endTime);
        }

        directionArrow.setVisibility(View.VISIBLE);
        compassArrow.setVisibility(View.INVISIBLE);
        directionText.setVisibility(View.VISIBLE);
        distanceText.setVisibility(View.INVISIBLE);

        int delay = highlight ? 7000 : 5000;
        // Cancelling before posting keeps at most one pending hide. Each new call restarts the 5 s
        // timer, or the 7 s timer when highlighted.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }

    private void setTrackingType(long adventureId, TrackingDirections.TrackingTypeEnum type) {
        // Both checks must pass: a call with an unchanged type, or with the last adventure id, is
        // ignored entirely.
        if (trackingType == type) return;
        if (lastAdventureId == adventureId) return;

        lastAdventureId = adventureId;
        trackingType = type;

        showDisplayedTime(adventureId);
    }

    /**
     * Ignored while the map is missing, while an adventure is loaded or active, or for id 0. A
     * matching POI key is shown instead of the adventure, and the same id as the current adventure
     * is not reloaded.
     */
    private void openAdventureFromLink(long adventureId, String sign) {
        if (map == null)
            return;

        if (adventureLoaded || adventureActive)
            return;

        if (adventureId == 0)
            return;

        Adventure adventureToOpen = new Adventure(adventureId);

        if (showPoiByKey(adventureToOpen, sign)) {
            return;
        }

        if (this.adventureId != adventureId) {
            // The simulation layout is selected before loading so the adventure is drawn into the
            // big graph frame.
            onPointSelected(MapMode.AdventureSimulation);
            loadAdventure(adventureToOpen);
            beginAdventure(adventureToOpen);

            if (tracker != null)
                showAdventureIfNear(adventureToOpen, tracker.getLastPoint());
        }
    }


    /**
     * Durations under 250 ms are raised to 250 ms. Animation errors are logged and swallowed, so
     * callers get no signal of failure.
     */
    private void animateToBounds(long duration, org.oscim.core.a bounds) {
        if (duration < 250L)
            duration = 250L;

        if (!canAnimate(duration))
            return;

        try {
            map.m().a(duration, bounds);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private void animateToPoint(long duration, org.oscim.core.c point) {
        // A point with either coordinate exactly 0 is treated as unset and skipped. This also
        // skips real positions on those lines.
        if (point.a() == 0 || point.b() == 0)
            return;

        if (duration < 250L)
            duration = 250L;

        if (!canAnimate(duration))
            return;

        try {
            map.m().a(duration, point, 1.0, true);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private void animateToPointRotated(long duration, org.oscim.core.c point, int angle) {
        if (point.a() == 0 || point.b() == 0)
            return;

        if (duration < 250L)
            duration = 250L;

        if (!canAnimate(duration))
            return;

        try {
            // The object from map.j() gets the new coordinates and angle before being handed to
            // the animation.
            org.oscim.core.e position = map.j();
            position.a(point.a(), point.b());
            position.a(angle);

            map.m().a(duration, position);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    private void animateToPosition(long duration, org.oscim.core.e mapPosition) {
        // Same zero guard as animateToPoint, applied to mapPosition.h() and mapPosition.i().
        if (mapPosition.h() == 0 || mapPosition.i() == 0)
            return;

        if (duration < 250L)
            duration = 250L;

        if (!canAnimate(duration))
            return;

        try {
            map.m().a(duration, mapPosition);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    public static void setItemSelected(long id, boolean selected) {
        if (instance == null) return;

        instance.onItemSelected(id, selected);
    }

    private final void alertUser(long eventId, boolean playSound, boolean vibrate, boolean force) {
        Preferences preferences = Preferences.getInstance();
        boolean finished = eventId == Tracker.FINISH_EVENT;

        // The screen is woken only for the finish event.
        if (finished)
            ScreenWaker.wake(this);

        // Android vibration patterns alternate wait and on times in ms, and -1 means play once.
        // The finish event gives pulses of 100, 100 and 350 ms with 85 ms gaps, 720 ms in total.
        // Any other event gives a single 250 ms pulse.
        if (vibrate && preferences.isVibrationEnabled()) {
            ((Vibrator) getSystemService("vibrator"))
                    .vibrate(finished ? new long[]{0L, 100L, 85L, 100L, 85L, 350L} : new long[]{0L, 250L}, -1);
        }

        if (playSound && preferences.isSoundEnabled())
            SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
    }

    private void updateCoordinateLabels(Shared.CoordinatesType type) {
        // In UTM mode only the altitude label shows. INVISIBLE keeps each label's layout space, so
        // the rows do not shift when the type changes. Each label is optional.
        boolean droneMode = type == Shared.CoordinatesType.UTM;

        if (latitudeText != null)
            latitudeText.setVisibility(droneMode ? View.INVISIBLE : View.VISIBLE);

        if (longitudeText != null)
            longitudeText.setVisibility(droneMode ? View.INVISIBLE : View.VISIBLE);

        if (altitudeText != null)
            altitudeText.setVisibility(droneMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void applyAdventureData(AdventureBundle bundle) {
        // Markers are skipped when the layer is absent. bundle.adventure is still dereferenced
        // below, so it must be non-null.
        if (markerLayer3 != null) {
            for (AdventureMarker marker : bundle.adventures)
                markerLayer3.addItem(marker);
        }

        if (adventureLayer != null) {
            adventureLayer.setActive(true);
            adventureLayer.setAdventures(bundle.adventure);
        }

        refreshMapView();
        updateActivityTypes(bundle.adventure.getTrackingActivityTypes());
    }

    private void onPointSelected(MapMode mode) {
        // Every frame is hidden first, then the chosen mode re-shows its own. MapMode.None
        // therefore leaves only the bottom status frame visible and keeps the previous field
        // bindings.
        this.mode = mode;
        this.contentLayout.setVisibility(View.GONE);
        this.trackGraphAdventureFrame.setVisibility(View.GONE);
        this.currentGraphFrame.setVisibility(View.GONE);
        this.bottomStatusFrame.setVisibility(View.VISIBLE);

        if (mode == MapMode.AdventureTrack) {
            if (followGps)
                trackGraphAdventureFrame.setVisibility(View.VISIBLE);

            // These fields are rebound per mode. Code that writes to verticalLine or remainingText
            // must handle null, because Track mode clears them.
            this.currentGraphFrame = trackGraphAdventureFrame;
            this.verticalLine = smallVerticalLine;
            this.distanceText3 = distanceLeftSmallText;
            this.remainingText = altitudeText3;
            this.speedText = altitudeSmallText;

        } else if (mode == MapMode.AdventureSimulation) {
            this.bottomStatusFrame.setVisibility(View.GONE);

            this.contentLayout.setVisibility(View.VISIBLE);
            this.currentGraphFrame = this.contentLayout;
            this.verticalLine = bigVerticalLine;
            this.distanceText3 = distanceLeftBigText;
            this.remainingText = distanceRightBigText;
            this.speedText = altitudeBigText;

        } else if (mode == MapMode.Track) {
            if (followGps)
                trackGraphFrame.setVisibility(View.VISIBLE);
            this.currentGraphFrame = trackGraphFrame;
            this.verticalLine = null;
            this.distanceText3 = coordinatesText;
            this.remainingText = null;
            this.speedText = altitudeTrackText;
        }

        // The listeners are reinstalled on every call. The handlers are identical, so repeating
        // the call has no extra effect.
        this.trackGraphFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMap.this.openTripComputer();
            }
        });

        this.trackGraphAdventureFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMap.this.openTripComputer();
            }
        });
    }

    public static void zoomToBounds(DownloadArea bounds) {
        if (bounds == null)
            return;

        // With no live activity, the bounds are fitted to the screen size and stored as the saved
        // map position. The map then opens there next time instead of animating.
        if (instance == null) {
            Display display = AppBase.getDisplay();
            org.oscim.core.e mapPosition = Preferences.getMapPosition();

            mapPosition.a(bounds, display.getWidth(), display.getHeight());
            Preferences.setMapPosition(mapPosition);

        } else {
            instance.animateToBounds(1000, bounds);
        }
    }


    private enum CompassMode {Compass, Coordinates, Statistics}

    private void onUserLocation(UserInfo userInfo) {
        // The bubble is dismissed first so it does not stay anchored to the old view during the
        // 500 ms animation.
        MarkerBubble.dismiss();
        animateToPoint(500, userInfo.getLocation().getPoint());
        userLocationLayer.select(userInfo);

        Toast.makeText(this, this.getString(R.string.msg_user_location, userInfo.getName()), android.widget.Toast.LENGTH_SHORT).show();
    }

    private void requestTracking(Adventure adventure, int startIndex) {
        hideOverlays();

        // type stays null when path works are disabled.
        PathWorks.PathType type;
        if (Shared.AppConfig.isPathWorksEnabled()) {
            type = PathWorks.getDefaultPathType();
            // With the Ask setting, tracking starts only from the dialog callback. This method
            // returns without starting it.
            if (type == PathWorks.PathType.Ask) {
                // let the user pick the work type before tracking starts
                WorkTypeDialog dialog = new WorkTypeDialog();
                dialog.setListener(new WorkTypeDialog.Listener() {
                    @Override
                    public void onWorkTypeSelected(PathWorks.PathType selectedType) {
                        ActivityMap.this.startTracking(adventure, startIndex, selectedType);
                    }
                });
                dialog.a(super.ac(), "SelectWorkType");
                return;
            }
        } else {
            type = null;
        }

        startTracking(adventure, startIndex, type);
    }

    private void startTracking(Adventure adventure, int startIndex, PathWorks.PathType type) {
        // All later state changes depend on this guard. A refused start leaves the map untouched.
        if (!canStartTracking())
            return;

        Shared.prepareActivity(this);

        if (navigationLayer != null)
            navigationLayer.setEnabled(false);

        setListVisible(false);
        setSearchVisible(false);
        updatePathWorks(true, type);
        // The previous track is cleared before the tracker starts, so the new recording does not
        // append to it.
        Track.clear();
        availableAdventuresButton.setState(false);

        // A null adventure means free tracking. The adventure markers are disabled, and the graph
        // and stop button are not set up.
        if (adventure == null) {
            resetAdventure();
            markerLayer3.setEnabled(false);
            tracker.start();
        } else {
            adventure.loadInfo(false);
            showAdventureGraph(adventure);
            onPointSelected(MapMode.AdventureTrack);
            adventureView.setAdventure(adventure);
            trackButton.setImageResource(R.drawable.ic_stop);
            trackButton.setChecked(true);
            adventureLoaded = true;
            tracker.startAdventure(adventure, startIndex);
        }

        updateButtons();
        adventureLayer.setVisible(false);

        // Both delayed steps run regardless of what happens in the meantime. After 1.5 s follow
        // mode is turned off and the position refreshed. After 2.5 s the map zooms to level 17.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.setFollowMode(false);
                        ActivityMap.this.refreshPosition(true, false);
                    }
                });
            }
        }, 1500L);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.zoomToLevel(17);
                    }
                });
            }
        }, 2500L);
    }

    private void showAdventurePhoto(Adventure adventure, AdventurePhoto photo) {
        // Popups are hidden even when there is no photo to open.
        hidePopups();

        if (adventure != null && photo != null) {
            Intent intent = new Intent(this, ActivityImageViewer.class);
            intent.putExtra("image_filename", Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
            intent.putExtra("image_title", photo.getTitle());
            intent.putExtra("image_description", photo.getDescription());
            super.startActivity(intent);
        }
    }

    private enum MapMode {None, Track, AdventureSimulation, AdventureTrack}

    private static class AdventureBundle {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventures;

        AdventureBundle(AdventureList adventure, ArrayList<AdventureMarker> adventures) {
            this.adventure = adventure;
            this.adventures = adventures;
        }
    }

    /**
     * Returning false for every event leaves taps unconsumed, so a layer using this listener does
     * not block gestures.
     */
    private class EmptyLayerListener implements AppMarkerLayer.AppListener<AppMarkerItem> {
        @Override
        public boolean onAppTap(int index, AppMarkerItem item) {
            return false;
        }

        @Override
        public boolean onAppLongPress(int index, AppMarkerItem item) {
            return false;
        }
    }

    private static class DirectionResources {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private class AdventureItemListener2 implements PoiLayer.PoiListener<PoiMarker> {

        @Override
        public boolean onTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, PoiMarker item) {
            return false;
        }
    }

    private class AdventureItemListener implements AdventureMarkerLayer.AdventureTapListener<AdventurePhotoItem> {

        @Override
        public boolean onPhotoTap(int index, AdventurePhotoItem item) {
            // Photo taps count only while tracking or while an adventure is active. Otherwise
            // false lets the layer pass the tap on.
            if (!tracker.isTracking() && !adventureActive) return false;

            showAdventurePhoto(item.getAdventure(), item.getPhoto());
            return true;
        }

        @Override
        public boolean onPoiTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onPhotoLongPress(int index, AdventurePhotoItem item) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, PoiMarker item) {
            return false;
        }
    }

    private class AdventureTapListener implements ItemMarkerLayer2.ItemTapListener {
        public boolean handleAdventureTap(int index, AdventureMarker item) {
            ActivityMap.this.showAdventureGraph(item.getAdventure());
            return true;
        }

        @Override
        public boolean onTap(int index, Object item) {
            // A short tap is never consumed. Only a long press opens the adventure graph. Both
            // casts assume the layer holds AdventureMarker items.
            return ignoreAdventure(index, (AdventureMarker) item);
        }

        public boolean ignoreAdventure(int index, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, Object item) {
            return handleAdventureTap(index, (AdventureMarker) item);
        }
    }

    private class WorkItemListener implements SignMarkerLayer.MarkerListener<SignMarker> {
        @Override
        public boolean onTap(int index, SignMarker item) {
            ActivityMap.this.openWorkItem(item.getSign());

            return true;
        }

        @Override
        public boolean onLongPress(int index, SignMarker item) {
            return false;
        }
    }

    private class LayerItemListener implements SignLayer.SignListener<SignItem> {
        @Override
        public boolean onSignTap(int index, SignItem item) {
            ActivityMap.this.openSign(item.getSign());
            return true;
        }

        @Override
        public boolean onSignLongPress(int index, SignItem item) {
            return false;
        }
    }

    private class TrackPointResult {
        private TrackPoint point;
        /**
         * Set when the shown point is the tracked point rather than the map centre.
         */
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

    private TrackPointResult resolveTrackPoint(TrackPoint point, boolean forceUiUpdate) {
        return resolveTrackPointAt(point, forceUiUpdate, null);
    }

    private TrackPointResult resolveTrackPointAt(TrackPoint point, boolean forceUiUpdate, org.oscim.core.e mapPosition) {
        // A locked map yields null, and none of the compass or label visibility below is touched.
        if (mapLocked) return null;

        boolean isMapVisible = map.j().b() != 0;
        boolean showCompass = false;

        TrackPoint trackPoint = point;
        if (point == null && tracker != null)
            trackPoint = tracker.getLastPoint();

        TrackPoint displayPoint;
        // With no tracked point the map centre is shown. Outside 3D compass mode the map centre is
        // used unless updateDistance asks for the compass, in which case the tracked point wins.
        // In 3D mode the tracked point is always used.
        if (trackPoint == null) {
            displayPoint = mapCenterPoint(mapPosition);
        } else if (this.compass.getMode() != Compass.Mode.C3D) {
            displayPoint = mapCenterPoint(mapPosition);
            showCompass = updateDistance(trackPoint, displayPoint);
            if (showCompass)
                displayPoint = trackPoint;
        } else {
            displayPoint = trackPoint;
        }

        if (displayPoint != null)
            point = displayPoint;

        if (point == null)
            return null;

        compassVisible = !isMapVisible && !showCompass && this.compass.getMode() != Compass.Mode.C3D;
        // Icon and distance visibility change only while the track point layer holds no point.
        // Otherwise they keep their previous state.
        if (trackPointLayer.getTrackPoint() == null)
            compassIcon.setVisibility(compassVisible ? View.VISIBLE : View.GONE);

        if (!compassVisible && trackPointLayer.getTrackPoint() == null)
            distanceText2.setVisibility(View.GONE);

        updateTrackInfo(point, tracker.getTrackInfo(), forceUiUpdate);
        return new TrackPointResult(point, showCompass);
    }

    /**
     * Returns null after logging if reading the position fails, so callers must handle a missing
     * centre.
     */
    private synchronized TrackPoint mapCenterPoint(org.oscim.core.e mapPosition) {
        try {
            if (mapPosition == null)
                mapPosition = this.map.j();

            org.oscim.core.c position = mapPosition.g();
            return new TrackPoint(position.a(), position.b());

        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
            return null;
        }
    }

    private String directionLabel(float bearing) {
        // A single +360 maps inputs from -360 upward into range. For example, -30 becomes 330 and
        // gets label_direction_16.
        if (bearing < 0) {
            bearing += 360;
        }

        int resId;
        // There are 16 sectors of 22.5° each, centred on the label directions. Values of 348.75
        // and above wrap back to the first label.
        if (bearing < 11.25f) {
            resId = R.string.label_direction_1;
        } else if (bearing < 33.75f) {
            resId = R.string.label_direction_2;
        } else if (bearing < 56.25f) {
            resId = R.string.label_direction_3;
        } else if (bearing < 78.75f) {
            resId = R.string.label_direction_4;
        } else if (bearing < 101.25f) {
            resId = R.string.label_direction_5;
        } else if (bearing < 123.75f) {
            resId = R.string.label_direction_6;
        } else if (bearing < 146.25f) {
            resId = R.string.label_direction_7;
        } else if (bearing < 168.75f) {
            resId = R.string.label_direction_8;
        } else if (bearing < 191.25f) {
            resId = R.string.label_direction_9;
        } else if (bearing < 213.75f) {
            resId = R.string.label_direction_10;
        } else if (bearing < 236.25f) {
            resId = R.string.label_direction_11;
        } else if (bearing < 258.75f) {
            resId = R.string.label_direction_12;
        } else if (bearing < 281.25f) {
            resId = R.string.label_direction_13;
        } else if (bearing < 303.75f) {
            resId = R.string.label_direction_14;
        } else if (bearing < 326.25f) {
            resId = R.string.label_direction_15;
        } else if (bearing < 348.75f) {
            resId = R.string.label_direction_16;
        } else {
            resId = R.string.label_direction_1;
        }

        if (resId == 0)
            return "";
        else
            return super.getString(resId);
    }

    // Scales the box around its centre by a factor of 2.8
    private org.oscim.core.a expandBounds(org.oscim.core.a bounds) {
        org.oscim.core.c center = bounds.d();

        double west = bounds.g() - (bounds.g() - center.a()) * 2.8;
        double east = bounds.e() + (center.a() - bounds.e()) * 2.8;
        double south = bounds.h() - (bounds.h() - center.b()) * 2.8;
        double north = bounds.f() + (center.b() - bounds.f()) * 2.8;

        return new org.oscim.core.a(west, south, east, north);
    }

    /**
     * Returns null when the SVG bitmap cannot be created, so callers must check before using the
     * symbol.
     */
    private MarkerSymbol loadMarkerSymbol(String resourcePath, MarkerSymbol.HotspotPlace hotspotPlace) {
        org.oscim.android.canvas.a bitmap = SvgBitmap.createBitmap(resourcePath, SvgBitmap.ViewType.Medium);

        if (bitmap == null)
            return null;

        return new MarkerSymbol(bitmap, hotspotPlace);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            ActivityMap.this.onDrawerItemSelected(i, l);
        }
    }

    public static void refreshHeader() {
        if (instance == null)
            return;

        instance.clearSecondaryLayer();
    }
}
