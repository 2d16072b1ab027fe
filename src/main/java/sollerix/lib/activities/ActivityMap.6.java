package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.TrackingMarkerItem;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Sign;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;

public class ActivityMap extends FragmentActivity implements PointDialog.PointListener,
        sollerix.lib.navigation.ActionQueue.Action, AdventureGraph.TouchListener,
        AvailableUpdatesButton.Listener, sollerix.lib.download.Downloader.DownloadListener,
        sollerix.lib.exchange.share.ShareClient.ShareHost, sollerix.lib.gps.GpsListener,
        sollerix.lib.maps.track.TrackRecorder.TrackListener,
        AdventurePlayer.PlayerListener, sollerix.lib.maps.data.adventures.tasks.AdventureTask.AdventureListener,
        sollerix.lib.maps.providers.MapProviderListener, sollerix.lib.signs.ProjectSelectDialog.ProjectSelectListener,
        sollerix.lib.signs.ProjectPickerDialog.ProjectPickListener,
        Tracker.TrackingListener, TimeReceiver.Listener, org.oscim.map.c.a, org.oscim.map.c.b {

    private static boolean appClosing;

    private PopupMenu popupMenu;
    private PathWorksControl pathWorksControl;
    private LqtWorksControl lqtWorksControl;
    private StatusStatistics statusStatistics;
    private ActivityHooks accessChecker;
    private sollerix.lib.userlocation.UserLocations userLocations;

    private String mapName;
    private MapMode mode = MapMode.None;
    private Tracker tracker;

    private TrackingMarkerLayer<org.oscim.layers.marker.c> markerLayer2;
    private TracksLayer trackLayer;
    private sollerix.lib.maps.layers.TargetMarkerLayer<org.oscim.layers.marker.c> adventureLayer2;
    private sollerix.lib.maps.layers.PointLayer<org.oscim.layers.marker.c> pointLayer;
    private SignMarkerLayer<org.oscim.layers.marker.c> adventureLayer3;
    private sollerix.lib.signs.work.SignMarkerLayer<org.oscim.layers.marker.c> signLayer;

    private TimeReceiver timeReceiver;
    private WaitDialog progressDialog;
    public TextView difficultyText;

    private boolean receiverRegistered;
    private boolean adventureActive;
    private boolean gpsReady;
    private boolean boundsPending;
    private boolean layersLoaded;
    private String adventureKey;

    /**
     * adventureLayer2 is cleared before track info is redrawn. Track info is skipped when no
     * tracker exists yet.
     */
    private void refreshOverlays() {
        adventureLayer2.clear();
        if (tracker != null) {
            updateTrackInfo(tracker.getPoint(), tracker.getTrackingData(), false);
        }
        updateHintVisibility();
        updateCompassArrow();
    }

    /**
     * Holds an adventure list together with its markers, so both can travel as one value.
     */
    private static class AdventureBundle {

        sollerix.lib.maps.data.adventures.AdventureList adventure;
        ArrayList<AdventureMarker> adventures;

        AdventureBundle(sollerix.lib.maps.data.adventures.AdventureList adventure, ArrayList<AdventureMarker> adventures) {
            this.adventure = adventure;
            this.adventures = adventures;
        }

    }

    /**
     * Both callbacks return false, so this listener never reports a tap or long press as handled.
     */
    private class EmptyLayerListener implements sollerix.lib.maps.layers.AppMarkerLayer.AppTapListener<sollerix.lib.maps.layers.AppMarkerItem> {
        @Override
        public boolean onAppTap(int i, sollerix.lib.maps.layers.AppMarkerItem appMarkerItem) {
            return false;
        }

        @Override
        public boolean onAppLongPress(int i, sollerix.lib.maps.layers.AppMarkerItem appMarkerItem) {
            return false;
        }
    }

    private class AdventureTapListener implements sollerix.lib.maps.layers.AdventureMarkerLayer.Listener<AdventureMarker> {

        @Override
        public boolean onTap(int i, AdventureMarker adventureMarker) {
            return false;
        }

        /**
         * Plain taps are not handled, while a long press opens the adventure graph and reports the
         * event as handled.
         */
        @Override
        public boolean onLongPress(int i, AdventureMarker adventureMarker) {
            showAdventureGraph(adventureMarker.getAdventure());
            return true;
        }
    }

    private class AdventureItemListener2 implements sollerix.lib.maps.layers.PoiLayer.PoiListener<PoiMarker> {

        @Override
        public boolean onPoiTap(int i, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int i, PoiMarker item) {
            return false;
        }
    }

    private class AdventureItemTapListener implements PoiMarkerLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onPoiTap(int i, PoiMarker pointItem) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int i, PoiMarker pointItem) {
            return false;
        }
    }

    private class PoiMarkerClickListener implements ItemMarkerLayer.ItemListener<sollerix.lib.userlocation.UserPositionItem> {
        @Override
        public boolean onItemTap(int i, sollerix.lib.userlocation.UserPositionItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int i, sollerix.lib.userlocation.UserPositionItem item) {
            return false;
        }
    }

    /**
     * Defaults used until a direction is computed.
     */
    private static class DirectionResources {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    /**
     * A tap opens the sign behind the marker and is reported as handled. Long presses are not.
     */
    private class WorkItemListener implements sollerix.lib.signs.work.SignMarkerLayer.MarkerListener<sollerix.lib.signs.work.SignMarker> {

        @Override
        public boolean onTap(int i, sollerix.lib.signs.work.SignMarker item) {
            openSign(item.getSign());
            return true;
        }

        @Override
        public boolean onLongPress(int i, sollerix.lib.signs.work.SignMarker pointItem) {
            return false;
        }
    }

    private class AdventureItemListener implements sollerix.lib.maps.layers.AdventurePhotoLayer.Listener<AdventurePhotoItem> {

        @Override
        public boolean onTap(int i, AdventurePhotoItem item) {
            // A photo opens only while tracking or during an active adventure. Otherwise the tap
            // is left unhandled, and tracker must be non-null here.
            if (tracker.isTracking() || adventureActive) {
                showAdventurePhoto(item.getAdventure(), item.getPhoto());
                return true;
            }
            return false;
        }

        @Override
        public boolean onTap(int i, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, AdventurePhotoItem item) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker item) {
            return false;
        }
    }

    /**
     * A long press on a marker and a waypoint selection both open the same point detail view.
     */
    private class MarkerListener implements TrackingMarkerLayer.TrackingListener<TrackingMarkerItem> {

        @Override
        public boolean onItemTap(int i, TrackingMarkerItem pointItem) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int i, TrackingMarkerItem pointItem) {
            openPointDetail(pointItem.getPoint());
            return true;
        }

        @Override
        public boolean onPointSelected(sollerix.lib.tracking.WayPoint item) {
            openPointDetail(item);
            return true;
        }
    }

    // Layer reloads are delayed briefly and then run on the UI thread.
    private void refreshPointLayer() {
        // The null check runs when the reload is scheduled. The field is read again 250 ms later
        // when the task runs.
        if (pointLayer == null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. runOnUiThread then makes the load itself run on the UI thread.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityMap.this.pointLayer.loadSigns();
                                    }
                                }
                        );
                    }
                },
                250
        );
    }

    private void refreshAllLayers() {
        // Each layer is null-checked when the task runs, so layers not yet created are skipped
        // instead of failing.
        ActivityMap activity = this;

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.pointLayer != null) {
                                            activity.pointLayer.loadSigns();
                                        }

                                        if (activity.adventureLayer3 != null) {
                                            activity.adventureLayer3.loadSigns();
                                        }

                                        if (activity.signLayer != null) {
                                            activity.signLayer.reloadItems();
                                        }

                                        if (activity.markerLayer2 != null) {
                                            activity.markerLayer2.loadTrackingItems();
                                        }

                                        if (activity.trackLayer != null) {
                                            activity.trackLayer.reload();
                                        }

                                        // Runs last, after every layer has reloaded. Any exception
                                        // it throws is dropped.
                                        try {
                                            activity.accessChecker.onHostStart();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        );
                    }
                },
                250
        );
    }

    private void refreshRouteLayer() {
        if (adventureLayer3 == null) {
            return;
        }

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityMap.this.adventureLayer3.loadSigns();
                                    }
                                }
                        );
                    }
                },
                250
        );
    }

    private void refreshSignLayer() {
        if (signLayer == null) {
            return;
        }

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityMap.this.signLayer.reloadItems();
                                    }
                                }
                        );
                    }
                },
                250
        );
    }

    private boolean selectPointOnSign() {
        int messageRes;

        if (sollerix.lib.signs.Work.getCurrent() == null) {
            messageRes = R.string.msg_select_project;
        } else if (sollerix.lib.signs.Work.getCurrent().isReadOnly()) {
            messageRes = R.string.msg_project_readonly;
        } else {
            TrackPoint point;

            // Only a point from the "gps" provider is kept. A point from any other provider is
            // dropped, so resolveTrackPoint supplies the fallback instead.
            if (tracker != null) {
                point = tracker.getPoint();
                if (point != null && !(point.getProvider().equals("gps"))) {
                    point = null;
                }
            } else {
                point = null;
            }

            if (point == null) {
                point = resolveTrackPoint(null, false).getPoint();
            }

            // With no position from either source this returns with no message shown.
            if (point == null) {
                return true;
            }

            // A stored mark type of 0 means ask the user each time. Any other value is the point
            // type plus one, so a stored 1 creates type 0 with no dialog.
            int markType = Preferences.getInstance().getDefaultMarkType();
            if (markType == 0) {
                sollerix.lib.signs.SelectPointDialog dialog = new sollerix.lib.signs.SelectPointDialog();
                // Final copy so the anonymous listener can capture the resolved point.
                final TrackPoint target = point;
                dialog.setListener(
                        new sollerix.lib.signs.SelectPointDialog.SelectPointListener() {
                            @Override
                            public void onPointChosen(int pointType) {
                                ActivityMap.this.createWorkAt(pointType, target);
                            }
                        }
                );
                dialog.show(super.getSupportFragmentManager(), "SelectPoint");
            } else {
                createWorkAt(markType - 1, point);
            }

            return true;
        }

        // Reached only when there is no current project or it is read-only. A point request never
        // shows a message here.
        showMessage(super.getString(messageRes));
        return true;
    }

    private void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        // Exceptions from dismiss are ignored. The field is cleared either way, so repeated calls
        // are no-ops.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        progressDialog = null;
    }

    private void registerTimeReceiver() {
        // appClosing is static, so once set it blocks registration for every instance of this
        // activity.
        if (appClosing || receiverRegistered) {
            return;
        }

        // receiverRegistered is set only after registration succeeds. A failed attempt leaves it
        // false so a later call tries again.
        try {
            super.registerReceiver(timeReceiver, TimeReceiver.createFilter());
            receiverRegistered = true;
        } catch (Exception e) {
        }
    }

    private void stopWorkerThread() {
        if (workerThread == null) {
            return;
        }

        // interrupt only requests a stop, and the thread's own code must react to it. The field is
        // cleared even if the thread is still running.
        try {
            if (workerThread.isAlive()) {
                workerThread.interrupt();
            }
        } catch (Exception e) {
        }

        workerThread = null;
    }

    private void startWorkerThread() {
        if (appClosing || receiverRegistered) {
            return;
        }

        // startTrackingIfNeeded runs on this background thread, not on the UI thread.
        workerThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.startTrackingIfNeeded(true);
                    }
                }
        );

        workerThread.start();
    }

    private boolean showProjectSelector() {
        sollerix.lib.signs.ProjectPickerDialog dialog = new sollerix.lib.signs.ProjectPickerDialog();
        dialog.setListener((sollerix.lib.signs.ProjectPickerDialog.ProjectPickListener) this);
        dialog.show(super.getSupportFragmentManager(), "Selectproject");
        return true;
    }

    /**
     * Request code 1007 identifies this launch's result. A null intent means nothing is launched,
     * and true is still returned.
     */
    private boolean startFeatureActivity() {
        Intent intent = accessChecker.getLaunchIntent();
        if (intent == null) {
            return true;
        }
        super.startActivityForResult(intent, 1007);
        return true;
    }

    /**
     * The pattern alternates off and on times in milliseconds, starting with off: 0 wait, 100 on,
     * 85 off, 100 on, 85 off, 350 on, so three pulses over 720 ms. The repeat index -1 plays it
     * once.
     */
    private void alertFeedback() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
                new long[]{0L, 100L, 85L, 100L, 85L, 350L},
                -1
        );
        SoundPlayer.playRaw(this, SoundPlayer.RawType.Arpeggio);
    }

    private void showMeasureCloseDialog() {
        View v = sollerix.lib.utils.DialogTitles.createTitleView(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                super.getString(R.string.app_name)
        );
        // The newlines pad the message with a blank line above and below.
        new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_measure_close) + "\n")
                .setPositiveButton(
                        R.string.label_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int i) {
                                ActivityMap.this.editController.close();
                            }
                        }
                )
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(v)
                .show();
    }

    /**
     * Window flags must be changed on the UI thread, so callers on other threads go through here.
     */
    private void scheduleScreenRelease() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.releaseScreenOn();
                    }
                }
        );
    }

    private void releaseScreenOn() {
        // Above API 16 only the keep-screen-on window flag is cleared. At 16 or lower the wake
        // lock is released and the field nulled, so a second call does nothing.
        if (Build.VERSION.SDK_INT > 16) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }

        if (wakeLock == null) {
            return;
        }

        wakeLock.release();
        wakeLock = null;
    }

    /**
     * The tracker is resumed immediately, so it is live as soon as the field is set.
     */
    private void createTracker() {
        tracker = new Tracker(this, compassController, markerLayerHolder);
        tracker.resume();
    }

    private void refreshTrackingState() {
        if (slidingMenuAdapter != null) {
            slidingMenuAdapter.notifyDataSetChanged();
        }

        // tracker must already exist here, since its state is read without a null check.
        updateTrackingMenu(tracker.isTracking(), tracker.isPaused());
    }

    /**
     * Only a point whose provider is "gps" counts as a fix. A null tracker returns false silently,
     * while a missing or non-GPS point shows the wait-for-fix message.
     */
    private boolean hasGpsFix() {
        if (tracker == null) {
            return false;
        }

        TrackPoint point = tracker.getPoint();
        if (point == null || !point.getProvider().equals("gps")) {
            showMessage(super.getString(R.string.msg_wait_for_gps_fix));
            return false;
        }

        return true;
    }

    /**
     * Project checks apply only when signs are supported. Every path returns true, including
     * refusals, after showing a message.
     */
    private boolean startTracking() {
        if (Shared.AppConfig.isSupportsSigns()) {
            if (sollerix.lib.signs.Work.getCurrent() == null) {
                showMessage(super.getString(R.string.msg_select_project));
                return true;
            }

            if (sollerix.lib.signs.Work.getCurrent().isReadOnly()) {
                showMessage(super.getString(R.string.msg_project_readonly));
                return true;
            }
        }

        if (!hasGpsFix()) {
            return true;
        }

        // A track already running is stopped before the new one starts, so only one is ever
        // active.
        if (tracker.isTracking()) {
            stopTracking();
        }

        // Passing null clears any shown adventure. The group and POI layers are then hidden for
        // the duration of tracking.
        showAdventure(null);
        floatingMenu.setItemIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
        updatePopupButtons();
        setGroupLayerVisible(false);
        setPoiLayerVisible(false);
        return true;
    }

    private boolean startAdventure2() {
        if (Shared.AppConfig.isSupportsSigns() && sollerix.lib.signs.Work.getCurrent() == null) {
            showMessage(super.getString(R.string.msg_select_project));
            return true;
        }

        if (!hasGpsFix()) {
            return true;
        }

        if (tracker.isTracking()) {
            stopTracking();
        }

        sollerix.lib.maps.data.adventures.AdventureList adventureList = new sollerix.lib.maps.data.adventures.AdventureList(false);

        // An adventureId of 0 means no adventure is selected, so plain tracking is started on a
        // worker thread. Otherwise the stored id must resolve in the list.
        if (adventureId == 0L) {
            workerThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            ActivityMap.this.startTrackingIfNeeded(false);
                        }
                    }
            );
            workerThread.start();
        } else {
            Adventure adventure = adventureList.findById(adventureId);
            // An unknown id returns before the stop icon and popup buttons are switched to
            // adventure mode.
            if (adventure == null) {
                return true;
            }

            showAdventure(adventure);
        }

        floatingMenu.setItemIcon(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop_adventure);
        updatePopupButtons();
        return true;
    }

    private boolean stopTracking() {
        tracker.stopTracking(false);
        return true;
    }

    /**
     * Undoes what startTracking and startAdventure2 changed. It shows the group, POI and compass
     * layers again, turns auto zoom off and re-enables the adventures button.
     */
    private boolean resetTracking() {
        setMarkerLayerVisible(false);
        updatePathWorks(false, (PathWorks.PathType) null);
        adventureLoaded = false;

        // With no adventure selected the marker layer is re-enabled. Otherwise the adventure is
        // stopped.
        if (adventureId == 0L) {
            markerLayer3.setEnabled(true);
        } else {
            stopAdventure();
        }

        if (trackLayer != null) {
            trackLayer.setShowAll(true);
        }

        setGroupLayerVisible(true);
        setPoiLayerVisible(true);
        updatePopupButtons();
        compassLayerView.setVisible(true);
        autoZoomController.setEnabled(false);
        availableAdventuresButton.setState(true);
        return true;
    }

    private boolean startTrackingFromMenu() {
        return returnToTrack(0);
    }

    /**
     * Synchronized on the activity, so concurrent callers of this method are serialized.
     */
    private synchronized TrackPoint getLastPoint() {
        return mapCenterPoint(null);
    }

    private void dismissCurrentDialog() {
        if (currentDialog == null) {
            return;
        }

        currentDialog.dismiss();
        currentDialog = null;
    }

    /**
     * Entries appear in the order they are added. Separators start each group, and conditional
     * items are inserted inside their group.
     */
    private void buildSideMenu() {
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) {
            return;
        }

        boolean showHelp = Shared.AppConfig.getAppType() != Shared.AppType.Ubicarta;
        // The sign entry appears only when signs are supported and the sign type is not Simple.
        boolean showSignItem = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() != Sign.Type.Simple;

        ArrayList<sollerix.lib.nav.NavItem> entries = new ArrayList<>();
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_nearme, R.drawable.ic_menu_nearme, R.string.action_nearme));

        if (showSignItem) {
            entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
        }

        entries.add(new sollerix.lib.nav.NavSeparatorItem(R.string.prefs_map));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));

        if (currentMap != null && currentMap.hasLegend()) {
            entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
        }

        if (accessChecker.requiresNetwork()) {
            entries.add(new sollerix.lib.nav.NavSeparatorItem(R.string.menu_tracking_header));

            sollerix.lib.nav.NavMenuList l = TrackingActivity.forActivityType(Preferences.getInstance().getActivityType());
            activityTypeSpinner = new sollerix.lib.nav.SpinnerItem(new sollerix.lib.nav.NavSpinnerAdapter(this, l), l.getSelected());
            activityTypeSpinner.setListener(
                    new sollerix.lib.nav.SpinnerItem.OnSelectListener() {
                        @Override
                        public void onSelected(sollerix.lib.nav.NavSpinnerAdapter navSpinnerAdapter, int i) {
                            if (ActivityMap.this.mapReady) {
                                return;
                            }

                            sollerix.lib.nav.NavEntry n = (sollerix.lib.nav.NavEntry) navSpinnerAdapter.getItem(i);
                            if (n == null) {
                                return;
                            }

                            int id = n.getId();
                            Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.fromId(id));
                        }
                    }
            );

            entries.add(activityTypeSpinner);
        }

        entries.add(new sollerix.lib.nav.NavSeparatorItem(R.string.label_actions));

        // The trip service entry needs an API level above 17 and the config flag. Both must hold.
        if ((Build.VERSION.SDK_INT > 17) && Shared.AppConfig.isTripService()) {
            entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_trip_service, R.drawable.ic_menu_trip_service, R.string.action_trip_service));
        }

        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_trip_computer, R.drawable.ic_menu_trip_computer, R.string.action_trip_computer));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_gps_info, R.drawable.ic_menu_satellites, R.string.menu_gps_info));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_share_location, R.drawable.ic_share, R.string.action_share_location));
        entries.add(new sollerix.lib.nav.NavSeparatorItem(R.string.menu_utils_header));
        entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));

        // Help appears only outside the Ubicarta app type and when the provider is not Api. The
        // extra app entry also requires a provider other than Ubicarta.
        if (showHelp && (Shared.AppConfig.getProvider() != Shared.ProviderType.Api)) {
            entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));

            if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
                entries.add(new sollerix.lib.nav.NavMenuItem(R.id.action_sollerix, R.drawable.ic_menu_sollerix, R.string.sollerix));
            }
        }

        // The adapter is rebuilt from scratch on every call and replaces the list's previous
        // adapter.
        slidingMenuAdapter = new sollerix.lib.nav.NavListAdapter(getApplicationContext(), entries, true);
        slidingMenuList.setAdapter(slidingMenuAdapter);
    }

    // Makes the share-location item visible in the floating menu, unless it already is.
    private void ensureShareLocationItem() {
        if (floatingMenu.hasItem(R.id.action_share_location)) return;
        floatingMenu.setItemVisible(R.id.action_share_location, true);
        floatingMenu.rebuild();
    }

    /**
     * Items are added in display order, and a false third argument keeps an item hidden at first.
     * The Simple sign type swaps the measure item for the work-item sign item.
     */
    private void createFloatingMenu() {
        boolean simpleWorks = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple;
        floatingMenu = new sollerix.lib.controls.floatingmenu.FloatingMenu(this);
        floatingMenu.addItem(R.id.action_location_center, R.drawable.ic_float_menu_location_center);
        floatingMenu.addItem(R.id.action_tracking_start_adventure, R.drawable.ic_float_menu_play_adventure, false);
        floatingMenu.addItem(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
        floatingMenu.addItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
        floatingMenu.addItem(R.id.action_tracking_pause, R.drawable.ic_float_menu_pause, false);
        floatingMenu.addItem(R.id.action_tracking_resume, R.drawable.ic_float_menu_resume, false);

        if (simpleWorks) {
            floatingMenu.addItem(R.id.action_add_workitem_sign, R.drawable.ic_float_menu_workitem_sign);
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
        } else {
            floatingMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
            floatingMenu.addItem(R.id.action_measure_start, R.drawable.ic_menu_measure);
        }

        floatingMenu.setListener(
                new sollerix.lib.controls.floatingmenu.FloatingMenu.MenuListener() {
                    @Override
                    public void onMenuClosed() {
                        if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
                            ActivityMap.this.drawerLayout.close();
                        }

                        ActivityMap.this.popupMenu.dismiss();
                        sollerix.lib.maps.providers.MarkerBubble.hideAll();
                    }

                    @Override
                    public void onMenuAction(int action) {
                        ActivityMap.this.onMenuAction(action);
                    }
                }
        );

        // Nothing added above is shown until the menu is rebuilt.
        floatingMenu.rebuild();
    }

    private boolean openNearbyFavorites() {
        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
        return true;
    }

    /**
     * Turns the compass off, stores that mode, and resets rotation, tilt and compass offset to
     * zero.
     */
    private void resetCompass() {
        Compass.Mode compassMode = Compass.Mode.OFF;
        compass.setMode(compassMode);
        Preferences.getInstance().setCompassMode(compassMode);
        mapView.getViewport().setRotation(0.0d);
        mapView.getViewport().setTilt(0.0f);
        compass.setOffset(0.0f, 0.0f);
        if (awaitingFix) {
            return;
        }

        awaitingFix = false;
        autoFollow = false;
        followPending = false;
        updatePopupButtons();
    }

    private boolean openAppsWebsite() {
        // 268435456 is 0x10000000, Intent.FLAG_ACTIVITY_NEW_TASK. The action string is
        // Intent.ACTION_VIEW, and Preferences.isGreek picks which of the two pages opens.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(268435456);
        intent.setData(Uri.parse(Preferences.isGreek() ? "http://www.maps.example/apps.php" : "http://www.maps.example/apps_en.php"));
        startActivity(intent);
        return true;
    }

    private boolean showHelp() {
        sollerix.lib.help.AppInfoLauncher.openAppInfo(this);
        return true;
    }

    private boolean showLayerHelp() {
        sollerix.lib.help.AppInfoLauncher.openAppInfoFor(this, currentMap);
        return true;
    }

    /**
     * Always returns true. The download check runs only for the Ubicarta provider and only when
     * AppBase allows update checks.
     */
    private boolean checkProviderUpdate() {
        if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
            return true;
        }

        if (!AppBase.canCheckUpdates()) {
            return true;
        }

        checkMapDownload(true);
        return true;
    }

    /**
     * Removing the pending task first restarts the 5-second timer instead of queuing a second
     * hide.
     */
    private void scheduleHideOverlay() {
        overlayHandler.removeCallbacks(overlayHideTask);
        overlayHandler.postDelayed(overlayHideTask, 5000L);
    }

    private void updateHintVisibility() {
        // A running adventure hides the distance text before any other check. Every later early
        // return leaves its visibility unchanged.
        if (activeAdventure != null && activeAdventure.isRunning()) {
            distanceText2.setVisibility(View.INVISIBLE);
            return;
        }

        if (!compassVisible) {
            return;
        }

        if (adventureId != 0L && !tracker.isTracking()) {
            return;
        }

        if (tracker == null || tracker.getPoint() == null) {
            return;
        }

        distanceText2.setVisibility(View.VISIBLE);
        if (adventureLayer2.getTrackPoint() == null) {
            // The hide task is scheduled only while adventureLayer2 has no track point. Removing
            // it first restarts the 5-second countdown on each call.
            hintHandler.removeCallbacks(hintHideTask);
            hintHandler.postDelayed(hintHideTask, 5000L);
        }
    }

    /**
     * While tracking, the tracker's current adventure is used. Otherwise the stored
     * currentAdventure is used, always with currentPhoto.
     */
    private void recenterMap() {
        closeMenus();
        showAdventurePhoto(tracker != null && tracker.isTracking() ? tracker.getCurrentAdventure() : currentAdventure, currentPhoto);
    }

}
