package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DataImporter;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadSettings;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.help.AppInfoLauncher;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureLine;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.data.adventures.BoundaryParser;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.AdventureIconLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventurePointsLayer;
import sollerix.lib.maps.layers.AdventureTrackLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CompassLayer;
import sollerix.lib.maps.layers.FeatureItem;
import sollerix.lib.maps.layers.FeatureLayer;
import sollerix.lib.maps.layers.FilteredVectorLayer;
import sollerix.lib.maps.layers.GroupLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.MarkerItem;
import sollerix.lib.maps.layers.RouteEditLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.VectorLayer;
import sollerix.lib.maps.layers.overlay.OverlayLayer;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.maps.layers.SignItem;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.oscim.android.MapView;
import org.oscim.map.Layers;

public class ActivityMap extends FragmentActivity
        implements
        PointDialogFragment.PointListener,
        ActionQueue.Action,
        AdventureGraph.TouchListener,
        AvailableUpdatesButton.UpdatesHost,
        DownloadDialog.DownloadListener,
        PositionSharer.ShareHost,
        GpsListener,
        TrackRecorder.TrackListener,
        AdventurePlayer.PlayerListener,
        DownloadManager.AdventureListener,
        GestureListener,
        ProjectSelectDialog.ProjectSelectListener,
        ProjectPickerDialog.ProjectPickListener,
        Tracker.TrackingListener,
        TimeReceiver.TimeListener,
        org.oscim.map.c.a,
        org.oscim.map.c.b {
        private enum CompassMode {Compass, Coordinates, Statistics}

        /**
         * Holds an adventure list together with its markers as one value.
         */
        private static class AdventureBundle {
                AdventureList adventure;
                ArrayList<AdventureMarker> adventures;

                AdventureBundle(AdventureList adventure, ArrayList<AdventureMarker> adventures) {
                        this.adventure = adventure;
                        this.adventures = adventures;
                }
        }

        /**
         * Pairs a resolved track point with whether it was snapped.
         */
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

        private class PointTapListener implements AdventurePointsLayer.Listener<AdventurePoint> {
                @Override
                public boolean onPointTap(int index, AdventurePoint item) {
                        // Taps on points do nothing unless tracking is running or an adventure is
                        // active. In that case false is returned and the tap is not consumed.
                        if (!ActivityMap.this.tracker.isRunning() && !ActivityMap.this.adventureActive) {
                                return false;
                        }
                        ActivityMap.this.startAdventureTrack(item.getAdventure(), item.getIndex());
                        return true;
                }

                @Override
                public boolean onLineTap(int index, AdventureLine line) {
                        return false;
                }

                @Override
                public boolean onPointLongPress(int index, AdventurePoint item) {
                        return false;
                }

                @Override
                public boolean onLineLongPress(int index, AdventureLine line) {
                        return false;
                }
        }

        private class AdventureIconTapListener implements AdventureIconLayer.Listener<AdventureMarker> {
                @Override
                public boolean onItemTap(int index, AdventureMarker item) {
                        ActivityMap.this.selectAdventure(item.getAdventure());
                        return true;
                }

                @Override
                public boolean onItemLongPress(int index, AdventureMarker item) {
                        return false;
                }
        }

        private class TrackTapListener implements AdventureTrackLayer.Listener<AdventureMarker> {
                @Override
                public boolean onItemTap(int index, AdventureMarker item) {
                        ActivityMap.this.showAdventureGraph(item.getAdventure());
                        return true;
                }

                @Override
                public boolean onItemLongPress(int index, AdventureMarker item) {
                        return false;
                }
        }

        private class FeatureTapListener implements FeatureLayer.Listener<FeatureItem> {
                @Override
                public boolean onItemTap(int index, FeatureItem item) {
                        return false;
                }

                @Override
                public boolean onItemLongPress(int index, FeatureItem item) {
                        return false;
                }
        }

        private class SignTapListener implements SignLayer.Listener<SignItem> {
                @Override
                public boolean onItemTap(int index, SignItem item) {
                        ActivityMap.this.showPoi(item.getPoi());
                        return true;
                }

                @Override
                public boolean onItemLongPress(int index, SignItem item) {
                        return false;
                }
        }

        private class MarkerTapListener implements ItemMarkerLayer.Listener<MarkerItem> {
                @Override
                public boolean onItemTap(int index, MarkerItem item) {
                        ActivityMap.this.showPoi(item.getPoi());
                        return true;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerItem item) {
                        return false;
                }
        }

        private RelativeLayout contentLayout;
        private RelativeLayout graphLayout;
        private RelativeLayout statusLayout;
        private StateButton pauseButton;
        private StateButton expandButton;
        private RelativeLayout bigGraphLayout;
        private OverlayLayer overlayLayer;
        private RouteLayer routeLayer;
        private AdventureLayer adventureLayer;
        private TracksLayer tracksLayer;
        private TextView remainingText;
        private TextView speedText;
        private TextView distanceLeftBigText;
        private TextView altitudeSmallText;
        private Compass compass;
        private ImageView compassIcon;
        private FilteredVectorLayer themeLayer;
        private PopupMenu popupMenu;
        private PathWorksControl pathWorksControl;
        private Tracker tracker;
        private VectorLayer vectorLayer;
        private RouteEditLayer<org.oscim.layers.marker.c> routeEditLayer;
        private AdventureMarkerLayer<org.oscim.layers.marker.c> adventureMarkerLayer;
        private GroupLayer<org.oscim.layers.marker.c> groupLayer;
        private ItemMarkerLayer<org.oscim.layers.marker.c> itemMarkerLayer;
        private AdventureTrackLayer<org.oscim.layers.marker.c> trackLayer;
        private CompassLayer compassLayer;
        private AdventurePointsLayer<org.oscim.layers.marker.c> adventurePointsLayer;
        private long adventureId;
        private boolean adventureLoaded;
        private boolean adventureActive;
        public TextView contextTextView;
        private org.oscim.map.c map;
        private final long startupMillis;

        private void setInfoExpanded(boolean expanded) {
                // The button icon and layout are inverted here. Expanded hides the big graph and
                // wraps the content. Collapsed shows the graph and fixes the content height to
                // adventure_info_big.
                if (expanded) {
                        expandButton.setImageResource(R.drawable.ic_popup_btn_up);
                        bigGraphLayout.setVisibility(View.GONE);
                        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                        expandButton.setImageResource(R.drawable.ic_popup_btn_down);
                        bigGraphLayout.setVisibility(View.VISIBLE);
                        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) super.getResources().getDimension(R.dimen.adventure_info_big)));
                }
        }

        private void showTrack(long trackId) {
                Track track = new Track();
                RetryingDatabase database = DatabaseManager.getAppPrimary();
                track.loadPointsById(database, trackId);
                // The database is closed right after loading and before the empty check, so an
                // empty track never leaves it open.
                database.close();
                // A track with no points returns here without reloading the track layer or moving
                // the map.
                if (track.getPoints().size() == 0) {
                        return;
                }
                if (tracksLayer != null) {
                        tracksLayer.reload();
                }
                org.oscim.core.a extent = track.getBounds();
                // The value from the map call is divided by 35 and raised to at least 1000 before
                // it becomes the first argument of animateToBounds. For example, 21000 gives 600,
                // which is raised to 1000, while 70000 gives 2000.
                double d = map.j().g().b(extent.d()) / 35d;
                if (d < 1000d) {
                        d = 1000d;
                }
                animateToBounds((long) d, clampBounds(extent));
        }

        private void showAdventure(Adventure adventure) {
                // Passes -1 as the point index, unlike point taps, which pass the tapped point's
                // index.
                startAdventureTrack(adventure, -1);
        }

        private void resetMap(boolean firstTime) {
                // On first use the reset always runs. Later calls leave the map alone while an
                // adventure is loaded or active.
                if (!firstTime) {
                        if (adventureLoaded || adventureActive) {
                                return;
                        }
                }
                MarkerBubble.hideAll();
                if (adventureLayer != null) {
                        adventureLayer.clear();
                        adventureLayer.setShown(false);
                }
                if (adventurePointsLayer != null) {
                        adventurePointsLayer.setVisible(false);
                }
                trackLayer.setVisible(true);
                resetMarkers();
                map.a(true);
                adventureId = 0;
                updateTrackingMenu(false, false);
                compassLayer.setVisible(true);
                setGroupLayerVisible(true);
                setPoiLayerVisible(true);

                // The Handler binds to the calling thread's Looper, so this must run on a thread
                // that has one. The time receiver is registered one second after the reset.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                registerTimeReceiver();
                        }
                }, 1000);
        }

        private boolean onMenuAction(int itemId) {
                // Without a map the action counts as handled, and nothing else happens.
                if (map == null) {
                        return true;
                }
                // The drawer and popup are closed before dispatching, so every action starts with
                // both menus dismissed.
                if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
                        if (drawerLayout.isOpen(drawerContent)) {
                                drawerLayout.close(drawerContent);
                        }
                }
                popupMenu.dismiss();
                if (itemId == R.id.action_maps) {
                        return openMapSelection();
                } else if (itemId == R.id.action_adventures) {
                        return openAdventures();
                } else if (itemId == R.id.action_sites) {
                        return openSites();
                } else if (itemId == R.id.action_add_point) {
                        return showPointActions();
                } else if (itemId == R.id.action_add_workitem_sign) {
                        return selectPointOnSign();
                } else if (itemId == R.id.action_app_info) {
                        return openAppInfo();
                } else if (itemId == R.id.action_map_download) {
                        return checkProviderUpdate();
                } else if (itemId == R.id.action_legend) {
                        return showLayerHelp();
                } else if (itemId == R.id.action_data) {
                        return startDataActivity();
                } else if (itemId == R.id.action_settings) {
                        return startPreferenceActivity();
                } else if (itemId == R.id.action_tracking_start) {
                        return startTracking();
                } else if (itemId == R.id.action_tracking_start_adventure) {
                        return startAdventureTracking();
                } else if (itemId == R.id.action_tracking_stop) {
                        return stopTracking();
                } else if (itemId == R.id.action_location_center) {
                        // The compass is reset before tracking starts from the menu.
                        resetCompass();
                        return startTrackingFromMenu();
                } else if (itemId == R.id.action_about) {
                        return openAbout();
                } else if (itemId == R.id.action_help) {
                        return showHelp();
                } else if (itemId == R.id.action_profile) {
                        return openProfiles();
                } else if (itemId == R.id.action_pois) {
                        return openPois();
                } else if (itemId == R.id.action_sollerix) {
                        return openAppsWebsite();
                } else if (itemId == R.id.action_location_lock_on) {
                        return setLocationLock(true, true);
                } else if (itemId == R.id.action_location_lock_off) {
                        return setLocationLock(false, true);
                } else if (itemId == R.id.action_navigation_show_status_on) {
                        return setTrackingEnabled(true);
                } else if (itemId == R.id.action_navigation_show_status_off) {
                        return setTrackingEnabled(false);
                } else if (itemId == R.id.action_share_location) {
                        return shareLocation();
                } else if (itemId == R.id.action_favorites) {
                        return openFavorites();
                } else if (itemId == R.id.action_nearme) {
                        return openNearbyFavorites();
                } else if (itemId == R.id.action_signs) {
                        return openSigns();
                } else if (itemId == R.id.action_select_project) {
                        return showProjectSelector();
                } else if (itemId == R.id.action_projects) {
                        return startFeatureActivity();
                } else if (itemId == R.id.action_tracking_pause) {
                        return setTrackingPaused(true);
                } else if (itemId == R.id.action_tracking_resume) {
                        return setTrackingPaused(false);
                } else if (itemId == R.id.action_measure_start) {
                        return checkMeasureInfo();
                } else if (itemId == R.id.action_trip_computer) {
                        return openTripComputer();
                } else if (itemId == R.id.action_trip_service) {
                        return startTripService();
                } else if (itemId == R.id.action_gps_info) {
                        return openGpsInfo();
                } else {
                        // An unknown id returns false, so the action is reported as not handled.
                        return false;
                }
        }

        private String formatAscent(long minutes) {
                if (minutes == 0) {
                        return "-";
                }
                // For non-negative input this is integer division. For example, 135 minutes gives
                // 2 hours and 15 minutes, and 0 shows "-".
                long hours = (minutes - (minutes % 60)) / 60;
                return String.format(super.getString(R.string.label_ascent_time), Long.toString(hours), Long.toString(minutes - (hours * 60)));
        }

        private void setTrackLayerVisible(boolean visible) {
                if (map == null) {
                        return;
                }
                Layers layers = map.l();
                if (visible) {
                        if (layers.indexOf(trackLayer) < 0) {
                                // The layer goes in below the top two layers, so this needs at
                                // least two layers already present. The indexOf check keeps it
                                // from being added twice.
                                layers.add(layers.size() - 2, trackLayer);
                                trackLayer.refresh();
                        }
                } else {
                        layers.remove(trackLayer);
                }
                refreshMapView();
        }

        public static void notifyDataChanged() {
                // Static notifications do nothing when no activity instance exists.
                if (instance == null) {
                        return;
                }
                instance.onDataChanged();
        }

        private void updateScreenRelease(boolean enabled) {
                if (enabled) {
                        releaseScreenOn();
                } else {
                        // With enabled false, scheduleScreenRelease runs 5 seconds later on the
                        // Timer's own background thread, not the UI thread. Each call creates a
                        // new Timer.
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                        scheduleScreenRelease();
                                }
                        };
                        timer.schedule(task, 5000);
                }
        }

        // Returns false while the interval set by the previous accepted call has not yet passed.
        private boolean shouldThrottle(long interval) {
                // Window example: an accepted call with interval 400 sets the window to 500 ms, so
                // a call 450 ms later returns false and leaves the stored time as it was. The
                // window therefore counts from the last accepted call, not the last attempt. The
                // very first call is always accepted because no time is stored yet.
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (lastThrottleMillis > 0 && throttleMillis > 0) {
                        long diff = currentTime - lastThrottleMillis;
                        if (diff < throttleMillis) {
                                return false;
                        }
                }
                lastThrottleMillis = currentTime;
                // The extra 100 ms means an interval of 0 still blocks repeat calls for 100 ms. An
                // interval of -100 gives a window of 0, which turns the check off for the next
                // call.
                throttleMillis = interval + 100;
                return true;
        }

        public static void notifyMapsChanged() {
                if (instance == null) {
                        return;
                }
                instance.onMapsChanged();
        }

        private final void notifyTrackEventAt(long time) {
                notifyTrackEvent(time, true, true, false);
        }

        private boolean setTrackingPaused(boolean paused) {
                if (tracker != null) {
                        if (paused) {
                                tracker.pause();
                        } else {
                                tracker.resume();
                        }
                        // The menu is refreshed from the tracker's reported state rather than from
                        // the requested value. Without a tracker the call still returns true.
                        updateTrackingMenu(tracker.isRunning(), tracker.isPaused());
                }
                return true;
        }

        public static MessageControl getMessageControl() {
                // Returns null when no activity instance exists.
                if (instance == null) {
                        return null;
                }
                return (MessageControl) instance.findViewById(R.id.messageControl);
        }

        private void setGroupLayerVisible(boolean visible) {
                if (groupLayer == null) {
                        return;
                }
                if (visible) {
                        groupLayer.loadPois();
                } else {
                        groupLayer.clearItems();
                }
        }

        public static void notifySettingsChanged() {
                if (instance == null) {
                        return;
                }
                instance.onSettingsChanged();
        }

        private void setPoiLayerVisible(boolean visible) {
                if (poiMarkerLayer == null) {
                        return;
                }
                if (visible) {
                        poiMarkerLayer.show();
                } else {
                        poiMarkerLayer.hide();
                }
        }

        public static void notifyTracksChanged() {
                if (instance == null) {
                        return;
                }
                // onTracksChanged runs later on the calling thread's Looper. The instance is
                // checked when posting and read again when the Runnable runs.
                new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                                ActivityMap.instance.onTracksChanged();
                        }
                });
        }

        private void runOnUiSafe(boolean created) {
                super.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Any exception from updateTrackingButtons is discarded, so it
                                // never reaches the UI thread's looper.
                                try {
                                        updateTrackingButtons(created);
                                } catch (Exception exception) {
                                }
                        }
                });
        }

        public static void notifyPoisChanged() {
                if (instance == null) {
                        return;
                }
                // Failures in the instance handler are discarded, and callers get no signal of
                // them. The same holds for the project and sign notifications below.
                try {
                        instance.onPoisChanged();
                } catch (Exception exception) {
                }
        }

        private void updateTrackingButtons(boolean created) {
                floatingMenu.setItemEnabled(R.id.action_tracking_start_adventure, created);
                floatingMenu.show();
                // The progress dialog is dismissed only when created is false.
                if (!created) {
                        dismissProgressDialog();
                }
        }

        public static void notifyProjectsChanged() {
                if (instance == null) {
                        return;
                }
                try {
                        instance.onProjectsChanged();
                } catch (Exception exception) {
                }
        }

        private void startTrackingIfNeeded(boolean startTracking) {
                // The time receiver is registered here only when refreshWithPoint reports false.
                boolean registered = refreshWithPoint(startTracking, (TrackPoint) null);
                if (!registered) {
                        registerTimeReceiver();
                }
        }

        public static void notifySignsChanged() {
                if (instance == null) {
                        return;
                }
                try {
                        instance.onSignsChanged();
                } catch (Exception exception) {
                }
        }

        private void unregisterTimeReceiver(boolean closing) {
                // appClosing is only ever set here, never cleared.
                if (closing) {
                        appClosing = true;
                }
                try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. The catch lets this run in any state, and the flag is
                        // cleared either way.
                        super.unregisterReceiver(timeReceiver);
                } catch (Exception exception) {
                }
                receiverRegistered = false;
        }

        private void setControlsVisible(boolean visible) {
                // The edit control and the top and bottom control frames are always shown opposite
                // to each other.
                setViewVisibility(R.id.frameControlsBottom, !visible);
                setViewVisibility(R.id.frameControlsTop, !visible);
                setViewVisibility(R.id.editControl, visible);
        }

        @Override
        public void onStateChanged() {
                refreshTrackingState();
        }

        public void closeMenus() {
                floatingMenu.hide();
                popupMenu.dismiss();
        }

        public boolean openPois() {
                Intent intent = new Intent(this, ActivityPois.class);
                super.startActivity(intent);
                return true;
        }

        public boolean openAbout() {
                super.startActivity(new Intent(this, ActivityAbout.class));
                return true;
        }

        public boolean openAppInfo() {
                Intent appInfoIntent = AppBase.getInstance().getServices().findAppInfoIntent(this, Shared.AppConfig.getApplicationTag());
                // Falls back to the launcher when no app-info intent is found.
                if (appInfoIntent == null) {
                        AppInfoLauncher.openAppInfoForResult(this);
                } else {
                        super.startActivity(appInfoIntent);
                }
                return true;
        }

        public void startDownloadService() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                DownloadSettings.setEnabled(false, 0);
                                Intent intent = AppBase.getInstance().newTileDownloadIntent();
                                // The delay is 250 ms, and the download setting is switched off
                                // with 0 before the service intent is built.
                                intent.putExtra("args_boundary", new BoundingBox(map.a(1)).toString());
                                intent.putExtra("start_command", 3);
                                AppBase app = AppBase.getInstance();
                                // From Android O on, a background start must use
                                // startForegroundService, and the service then has to call
                                // startForeground.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        app.startForegroundService(intent);
                                } else {
                                        app.startService(intent);
                                }
                        }
                }, 250);
        }

        /**
         * Does nothing once the splash is stopped. Otherwise stopSplashService runs after 3
         * seconds.
         */
        public void scheduleLocationRefresh() {
                if (splashStopped) {
                        return;
                }
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                stopSplashService();
                        }
                }, 3000L);
        }

        public void showPointDialog() {
                TrackPoint point = resolveTrackPoint((TrackPoint) null, false).getPoint();
                // With no resolved point, no dialog is shown.
                if (point == null) {
                        return;
                }
                WayPoint wayPoint = new WayPoint(point);
                PointDialogFragment pointDialog = new PointDialogFragment();
                pointDialog.configureWithTracks(wayPoint, true, tracker.getLastPoint(), point);
                pointDialog.show(super.getSupportFragmentManager(), "Point");
        }

        @Override
        public void onIdleCheck() {
                // The idle work is skipped while tracking runs or an adventure is active.
                if (tracker != null) {
                        if (tracker.isRunning()) {
                                return;
                        }
                }
                if (adventureActive) {
                        return;
                }
                dismissProgressDialog();
                startWorkerThread();
        }

        @Override
        public FragmentActivity getHostActivity() {
                return this;
        }

        @Override
        public void onSelected() {
                Vibrator vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
                if (vibrator != null) {
                        // Pattern {0, 100} with repeat -1 means no initial delay, a single 100 ms
                        // vibration, and no repeat.
                        vibrator.vibrate(new long[]{0, 100}, -1);
                }
                map.g().d(false);
        }

        @Override
        public void onDeselected() {
                map.g().d(true);
        }

        @Override
        public boolean isReady() {
                return !AppBase.isResumed();
        }

        @Override
        public void onModified() {
                // Orientation stays locked while an edit is in progress. onOrientationRestore
                // hides the controls before unlocking, 250 ms later.
                Shared.lockOrientation(this);
                setControlsVisible(true);
        }

        @Override
        public void onOrientationRestore() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                setControlsVisible(false);
                                Shared.unlockOrientation(ActivityMap.this);
                        }
                }, 250);
        }

        public boolean shareLocation() {
                if (tracker == null) {
                        return true;
                }
                TrackPoint point = tracker.getLastPoint();
                // Sharing needs a last GPS point. Without one, only a message is shown.
                if (point == null) {
                        showMessageRes(R.string.msg_wait_for_gps_fix_share);
                        return true;
                }
                // The sharer is kept until onShareFinished clears it.
                exchangeHandler = new PositionSharer(this);
                exchangeHandler.shareLocation(point, coordinatesType);
                return true;
        }

        @Override
        public FragmentActivity getActivity() {
                return this;
        }

        @Override
        public Tracker getTracker() {
                return tracker;
        }

        @Override
        public MapView getMapView() {
                return mapView;
        }

        @Override
        public void onShareFinished() {
                exchangeHandler = null;
        }

        @Override
        public void onDistanceChanged(double distance) {
                editTrackView.setDistance(distance);
        }

        @Override
        public void showMessage(int resourceId, boolean draw, boolean location, boolean disableCompass) {
                // A resource id of 0 skips the dialog, but the track event is still sent.
                if (resourceId != 0) {
                        View view = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
                        messageDialog = new AlertDialog.Builder(this).setMessage("\n" + getString(resourceId) + "\n").setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dismissCurrentDialog();
                                }
                        }).setCustomTitle(view).show();
                        Handler handler = new Handler();
                        // The dialog closes itself after 10 seconds unless OK was pressed first.
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        dismissCurrentDialog();
                                                }
                                        });
                                }
                        }, 10000);
                }
                notifyTrackEvent(0L, draw, location, disableCompass);
        }

        @Override
        public void onDownloadComplete(DownloadType info) {
                // Orientation is unlocked before any early return, so every exit path leaves it
                // unlocked.
                Shared.unlockOrientation(this);
                File file = new File(info.sortKey);
                // The downloaded file path comes from sortKey. A missing file ends handling,
                // including for incomplete downloads.
                if (!file.exists()) {
                        return;
                }
                if (info.complete) {
                        if (info.type == DownloadType.Type.Adventures) {
                                DataImporter.ImportResult result = DataImporter.importFile(file);
                                // A failed import yields null and stops here, before any service
                                // or map change.
                                if (result == null) {
                                        return;
                                }
                                AppBase.toggleService(AppBase.getInstance().createMapIntent(info.pending), true);
                                showAdventures(result.getAdventures().getItems());
                                final BoundingBox bounds = result.getExtent();
                                if (bounds == null) {
                                        return;
                                }
                                // Only present, valid bounds lead to the delayed camera move.
                                if (!bounds.isValid()) {
                                        return;
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                                runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // boundsPending is set before the animation starts,
                                                                // on the UI thread, one second after import.
                                                                boundsPending = true;
                                                                map.m().a(1000L, bounds);
                                                        }
                                                });
                                        }
                                }, 1000L);
                        }
                } else {
                        Intent intent;
                        // A non-empty loader takes priority and starts the map intent with the
                        // photos extra. Otherwise a tile download starts only when the download is
                        // still pending.
                        if (AppBase.getInstance().getLoader().size() > 0) {
                                intent = AppBase.getInstance().createMapIntent(info.pending);
                                intent.putExtra("photos", true);
                        } else {
                                if (!info.pending) {
                                        return;
                                }
                                intent = AppBase.getInstance().newTileDownloadIntent();
                        }
                        AppBase.toggleService(intent, true);
                }
        }

        @Override
        public void onVersionChecked(VersionChecker checker) {
                VersionChecker.UpdateFlags flags = checker.getFlags();
                if (!flags.hasAnyUpdate()) {
                        return;
                }
                // A non-data update takes precedence, and a data-only update starts just the tile
                // download.
                if (flags.hasNonDataUpdate()) {
                        downloadAdventures();
                } else if (flags.getDataUpdate()) {
                        AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
                }
        }

        @Override
        public void onGpsFix(GpsTracker.GpsFix fix) {
                gpsInfoStatus.setStatusNmea(fix);
        }

        @Override
        public void onLocationChanged(LocationSource source, TrackPoint point) {

        }

        @Override
        public void onProviderEnabled(LocationSource source, String provider) {

        }

        @Override
        public void onStatusChanged(LocationSource source, String provider, int status, Bundle extras) {

        }

        @Override
        public void onSatellites(SatelliteList satellites) {
                gpsInfoStatus.setStatusSatellites(satellites);
        }

        @Override
        public void onAdventureLoaded(Adventure adventure) {
                addAdventureMarker(adventure);
                // The graph is shown only when the loaded adventure's id equals startTime. The
                // marker is added in every case.
                if (startTime == adventure.getId()) {
                        showAdventureGraph(adventure);
                }
                refreshMapView();
        }

        @Override
        public void onAdventureChanged(Adventure adventure, Tracker.DirectionEnum direction) {
                // Only the side effects of resolving the point are used here, and the result is
                // dropped.
                resolveTrackPoint(tracker.getCurrentPoint(), false);
        }

        public void showPoi(Poi poi) {
                moveToPoi(poi, 1000, true);
        }

        public void moveToPoi(Poi poi, int displayRadius, boolean highlight) {
                if (map == null) {
                        return;
                }
                if (poi == null) {
                        return;
                }
                // A selected adventure is stopped before moving, but only while the tracker is not
                // running.
                if (adventureId != 0 && !tracker.isRunning()) {
                        stopAdventure();
                }
                // A parsed area wins over the point coordinates. Its bounds are shown and the map
                // animates to them, with no radius clamping.
                if (poi.getArea().isParsed()) {
                        BoundaryParser boundary = poi.getArea();
                        areaLayer.showArea(boundary);
                        animateToBounds(1000, boundary.getBounds());
                } else {
                        double latitude = poi.getLatitude();
                        double longitude = poi.getLongitude();
                        // A zero in either coordinate counts as "no position", and nothing moves.
                        // Points lying exactly on the equator or the prime meridian are skipped as
                        // well.
                        if (latitude != 0 && longitude != 0) {
                                // Highlighting needs all three: a non-empty name, highlight set,
                                // and an existing poiLayer. Moving the map does not depend on
                                // them.
                                if (poi.getName() != null) {
                                        if (poi.getName().length() > 0) {
                                                if (highlight) {
                                                        if (poiLayer != null) {
                                                                poiLayer.highlight(poi);
                                                        }
                                                }
                                        }
                                }
                                org.oscim.core.e evt = map.j();
                                double range = evt.g().b(poi.getGeoPoint());
                                // The range is kept between 500 and displayRadius. With showPoi's
                                // 1000, a computed 3000 becomes 1000 and 200 becomes 500. If
                                // displayRadius is below 500, the 500 floor wins.
                                if (range > displayRadius) {
                                        range = displayRadius;
                                }
                                if (range < 500) {
                                        range = 500;
                                }
                                // The level is only ever raised to the POI's level, never lowered.
                                if (evt.e() < poi.getLevel()) {
                                        evt.a(poi.getLevel());
                                }
                                evt.a(latitude, longitude);
                                animateToPosition((long) range, evt);
                        }
                }
        }
}
