package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.AdventureSegment;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureLayer2;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureRouteLayer;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.FilteredVectorLayer;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.LabelLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.MapLayerUpdater;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.RouteEditLayer;
import sollerix.lib.maps.layers.RouteHighlightLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SiteMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.layers.marker.CompassLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.nav.DrawerToggleV4;
import sollerix.lib.nav.DrawerToggleV7;
import sollerix.lib.nav.NavDrawerListener;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PointActionDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.WorkMarkerLayer;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.userlocation.UserInfo;
import sollerix.lib.userlocation.UserInfoList;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.LocaleDefaults;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Main map screen. It builds the map layers, shows tracking and adventure state, and receives
 * callbacks from GPS, tracking, downloads, adventure playback and map gestures through the
 * interfaces listed here.
 */
public class ActivityMap extends FragmentActivity 
	implements 
	    PointDialogFragment.PointListener, 
		ActionQueue.Action, 
		AdventureGraph.TouchListener,
		AvailableUpdatesButton.UpdatesHost, 
		DownloadDialog.DownloadListener,
		PositionSharer.ShareHost, 
		GpsListener, TrackRecorder.TrackListener, AdventurePlayer.PlayerListener,
		DownloadManager.AdventureListener, GestureListener, ProjectSelectDialog.ProjectSelectListener,
		ProjectPickerDialog.ProjectPickListener, Tracker.TrackingListener, TimeReceiver.TimeListener,
		org.oscim.map.c.a, org.oscim.map.c.b {

    public TextView difficultyText;
    private MapView mapView;

    private org.oscim.map.c map;
    private TileFileCache mapProvider;
    private GestureTileLayer mapLayers;
    private FilteredVectorLayer themeLayer;
    private org.oscim.layers.g mapOverlay;

    private MapTileSource currentMap;
    private MapLayerUpdater tileLayerB;
    private MapLayerUpdater mapLayer;
    private org.oscim.layers.tile.a.a tileSource;
    private org.oscim.layers.tile.vector.labeling.b labelingLayer2;
    private org.oscim.layers.tile.vector.labeling.b labelingLayer;
    private org.oscim.layers.tile.buildings.a buildingLayer;
    private RelativeLayout infoLayout;
    private LabelLayer gpsLayer;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    private Shared.CoordinatesType coordinatesType;
    private StatusStatistics statusStatistics;
    private VerticalLine verticalLine;
    private RelativeLayout directionsLayout;
    private TextView accuracyText;
    private TextView latitudeText;
    private TextView altitudeTrackText;
    private TextView altitudeText2;
    private TextView altitudeMaxText;
    private TextView bearingText;
    private TextView distanceText2;
    private TextView remainingDistanceText;
    private TextView coordinatesText;
    private Compass compass;
    private AdventureLayer adventureLayer;
    private TrackLayer markerLayerHolder;
    private TracksLayer trackLayer;

    private MarkerSymbol markerSymbol, markerSymbol2;
    private LocationLayer autoZoomController;
    private UserInfoList cameraController;

    private TrackRecorder editController;

    private boolean awaitingFix = false;

    private CompassLayer compassController;
    private String pendingMessage;

    private static class AdventureSearchResult {
        AdventureList adventures;
        ArrayList<AdventureItem> items;

        AdventureSearchResult(AdventureList adventures, ArrayList<AdventureItem> items) {
            this.adventures = adventures;
            this.items = items;
        }
    }

    private static class DirectionInfo {
        public int iconId = R.drawable.ic_navigation_arrow_0;
        public int labelId = R.string.label_direction_string_315;
    }

    /**
     * Marker taps are handled only while tracking or while a marker is being picked. Segment taps
     * and all long presses return false and are not consumed.
     */
    private class AdventureMarkerListener implements AdventureMarkerLayer.OnMarkerGestureListener<AdventureMarker> {
        @Override
        public boolean onMarkerTap(int index, AdventureMarker marker) {
            // markers only react while tracking or while a marker is being picked
            if(!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.selectingMarker)
                return false;

            ActivityMap.this.onAdventureMarkerSelected(marker.getAdventureId(), marker.getMarkerIndex());
            return true;
        }

        @Override
        public boolean onSegmentTap(int index, AdventureSegment segment) {
            return false;
        }

        @Override
        public boolean onMarkerLongPress(int index, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onSegmentLongPress(int index, AdventureSegment segment) {
            return false;
        }
    }

    /**
     * The Object overloads cast to AdventureItem and delegate to the typed methods. Any other item
     * type makes the cast throw.
     */
    private class ItemMarkerListener implements ItemMarkerLayer2.OnItemGestureListener {
        public boolean onItemTap(int index, AdventureItem item) {
            ActivityMap.this.showAdventureById(item.getAdventureId());
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, Object item) {
            return onItemLongPress(index, (AdventureItem) item);
        }

        public boolean onItemLongPress(int index, AdventureItem item) {
            return false;
        }

        @Override
        public boolean onItemTap(int index, Object item) {
            return onItemTap(index, (AdventureItem) item);
        }
    }

    private class AppMarkerListener implements AppMarkerLayer.OnItemGestureListener<AppMarkerItem> {
        @Override
        public boolean onItemTap(int index, AppMarkerItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, AppMarkerItem item) {
            return false;
        }
    }

    private class WorkMarkerListener implements WorkMarkerLayer.OnItemGestureListener<SignMarker> {
        @Override
        public boolean onItemTap(int index, SignMarker marker) {
            ActivityMap.this.openWorkItem(marker.getItem());
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, SignMarker marker) {
            return false;
        }
    }

    /**
     * closeMenus runs first so only one menu is open at a time. The active statistics type is
     * shown as checked, and the click is routed through handleActionItem.
     */
    private void showStatisticsMenu() {
        closeMenus();

        ContextMenu menu = new ContextMenu();
        menu.setActivity(this);
        menu.addCheckItem( R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a,
                this.statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        menu.addCheckItem(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b,
                this.statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int id, ContextMenu.CheckState state) {
                handleActionItem(id);
            }
        });

        menu.show(getFragmentManager(), "Statistics");
    }

    private void showCoordinatesMenu() {
        closeMenus();

        ContextMenu menu = new ContextMenu();
        menu.setActivity(this);

        menu.addCheckItem(
                R.id.action_coordinates_type_dd,
                0,
                R.string.label_settings_position_info_dd,
                this.coordinatesType == Shared.CoordinatesType.DD ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

        menu.addCheckItem(
                R.id.action_coordinates_type_dmm,
                0,
                R.string.label_settings_position_info_dmm,
                this.coordinatesType == Shared.CoordinatesType.DMM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

        menu.addCheckItem(
                R.id.action_coordinates_type_dms,
                0,
                R.string.label_settings_position_info_dms,
                this.coordinatesType == Shared.CoordinatesType.DMS ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

        // The EGSA option is offered only when Greece is one of the app's regions. The break keeps
        // it to a single entry even if the region appears more than once.
        MapRegion[] regions = AppBase.getInstance().getRegions();
        for(MapRegion region : regions) {
            if(region == MapRegion.Greece) {
                menu.addCheckItem(
                        R.id.action_coordinates_type_egsa,
                        0,
                        R.string.label_settings_position_info_egsa,
                        this.coordinatesType == Shared.CoordinatesType.EGSA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
                break;
            }
        }

        // UTM is added after the optional EGSA entry, so it always stays the last item in the
        // menu.
        menu.addCheckItem(
                R.id.action_coordinates_type_utm,
                0,
                R.string.label_settings_position_info_utm,
                this.coordinatesType == Shared.CoordinatesType.UTM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int id, ContextMenu.CheckState state) {
                handleActionItem(id);
            }
        });

        menu.show(getFragmentManager(), "Statistics");
    }

    /**
     * The gesture layer's listener is cleared so the released layer no longer refers back to this
     * activity. Each field is set to null after its layer is removed.
     */
    private void releaseMapLayers() {
        if(this.mapLayers != null) {
            map.l().remove(this.mapLayers);
            this.mapLayers.setListener((GestureListener) null);
            this.mapLayers.e_();
            this.mapLayers = null;
            System.gc();
        }

        removeLayer(mapOverlay);
        mapOverlay = null;

        removeLayer(tileSource);
        tileSource = null;

        removeLayer(tileLayerB);
        tileLayerB = null;

        removeLayer(labelingLayer2);
        labelingLayer2 = null;

        removeLayer(mapLayer);
        mapLayer = null;

        removeLayer(themeLayer);
        themeLayer = null;

        removeLayer(buildingLayer);
        buildingLayer = null;

        removeLayer(labelingLayer);
        labelingLayer = null;
    }

    /**
     * Raster maps have no vector theme, so nothing is applied. The font scale is set on the theme
     * before the theme is handed to the map.
     */
    private void applyMapTheme() {
        if(currentMap.getMapType() == Shared.MapType.Raster)
            return;

        org.oscim.theme.b theme = org.oscim.theme.g.a(
                Preferences.getInstance().getVectorMapTheme());

        theme.a(Preferences.getInstance().getVectorMapFontScale());

        map.a(theme, true);
    }

    private ItemMarkerLayer2<org.oscim.layers.marker.c> markerLayer3;
    private SignLayer<org.oscim.layers.marker.c> pointLayer;
    private SignMarkerLayer<org.oscim.layers.marker.c> adventureLayer3;
    private WorkMarkerLayer<org.oscim.layers.marker.c> signLayer;
    private SiteMarkerLayer<org.oscim.layers.marker.c> locationMarkers;
    private TrackLayer2<org.oscim.layers.marker.c> adventureLayer2;
    private TrackingMarkerLayer<org.oscim.layers.marker.c> markerLayer;
    private RouteLayer overlayLayer;
    private RouteHighlightLayer areaLayer;
    private PoiLayer<org.oscim.layers.marker.c> poiLayer;
    private AppMarkerLayer<org.oscim.layers.marker.c> waypointMarkers;
    private PoiMarkerLayer<org.oscim.layers.marker.c> groupLayer;
    private RouteEditLayer<org.oscim.layers.marker.c> routeEditLayer;
    private AdventureMarkerLayer2<org.oscim.layers.marker.c> adventureMarkers;

    /**
     * Builds every map layer once. markerSymbol and markerSymbol2 must be loaded before
     * adventureMarkerLayer is created, because that layer takes both symbols. When FCM location is
     * enabled, cameraController must already be set, since it is added as the item of userLayer.
     */
    private void initMapLayers() {
        mapView = (MapView) super.findViewById(R.id.mapView);
        setupMap(mapView);

        loadMap(Preferences.getTileSource());

        MarkerSymbol archiveMarker = SvgBitmap.createSymbol((Adventure)null, SvgBitmap.ViewType.Map);
        markerSymbol  = loadMarkerSymbol("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        markerSymbol2 = loadMarkerSymbol("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        adventureRouteLayer = new AdventureRouteLayer(map);
        map.l().add(adventureRouteLayer);

        adventureOverlayLayer = new AdventureLayer2(map);
        map.l().add(adventureOverlayLayer);

        trackLayer = new TracksLayer(map);
        map.l().add(trackLayer);

        overlayLayer = new RouteLayer(map);
        map.l().add(overlayLayer);

        areaLayer = new RouteHighlightLayer(map);
        map.l().add(areaLayer);

        adventureLayer = new AdventureLayer(map);
        map.l().add(adventureLayer);

        markerLayerHolder = new TrackLayer(map);
        map.l().add(markerLayerHolder);

        gpsLayer = new LabelLayer(map);
        map.l().add(gpsLayer);

        // waypoints
        markerLayer = new TrackingMarkerLayer<org.oscim.layers.marker.c>(mapView, new WayPointIcons(this, false), waypointGestureListener);
        ArrayList<org.oscim.layers.marker.c> markerList = new ArrayList<org.oscim.layers.marker.c>();
        markerLayer.addAll(markerList);
        map.l().add(markerLayer);

        poiLayer = new PoiLayer<org.oscim.layers.marker.c>(mapView, poiGestureListener);
        map.l().add(poiLayer);

        waypointMarkers = new AppMarkerLayer<org.oscim.layers.marker.c>(mapView, appMarkerGestureListener);
        map.l().add(waypointMarkers);

        adventureMarkerLayer = new AdventureMarkerLayer<>(mapView, markerSymbol, markerSymbol2, adventureMarkerGestureListener);
        map.l().add(adventureMarkerLayer);

        groupLayer = new PoiMarkerLayer<org.oscim.layers.marker.c>(mapView, groupGestureListener);
        map.l().add(groupLayer);

        adventureMarkers = new AdventureMarkerLayer2<org.oscim.layers.marker.c>(map, archiveMarker, archiveGestureListener);
        ArrayList<org.oscim.layers.marker.c> markerList2 = new ArrayList<org.oscim.layers.marker.c>();
        adventureMarkers.addAll(markerList2);
        map.l().add(adventureMarkers);

        markerLayer3 = new ItemMarkerLayer2<org.oscim.layers.marker.c>(map, archiveMarker, itemGestureListener);
        ArrayList<org.oscim.layers.marker.c> markerList3 = new ArrayList<org.oscim.layers.marker.c>();
        markerLayer3.addAll(markerList3);
        map.l().add(markerLayer3);

        locationMarkers = new SiteMarkerLayer<org.oscim.layers.marker.c>(mapView, siteGestureListener);
        map.l().add(locationMarkers);

        adventureLayer2 = new TrackLayer2<org.oscim.layers.marker.c>(mapView, trackGestureListener);
        map.l().add(adventureLayer2);

        if(Shared.AppConfig.isSupportsSigns()) {
            if(Shared.AppConfig.getSignType() == Sign.Type.Simple) {
                // sign marker layer
                adventureLayer3 = new SignMarkerLayer<org.oscim.layers.marker.c>(mapView, signMarkerGestureListener);
                map.l().add(adventureLayer3);

                signLayer = new WorkMarkerLayer<org.oscim.layers.marker.c>(mapView, workMarkerGestureListener);
                map.l().add(signLayer);
            }

            // sign layer
            pointLayer = new SignLayer<org.oscim.layers.marker.c>(mapView, signGestureListener);
            map.l().add(pointLayer);
        }

        if(Shared.AppConfig.isFcmLocation()) {
            userLayer = new ItemMarkerLayer<>(mapView, userGestureListener);
            userLayer.addItem(cameraController);
            map.l().add(userLayer);
        }

        pointPicker.attach(mapView);

        routeEditLayer = new RouteEditLayer<org.oscim.layers.marker.c>(mapView);
        map.l().add(routeEditLayer);

        // The go-to pointer layer is added hidden and only shows once it is made visible.
        autoZoomController = new LocationLayer(this, AndroidGraphics.a(getResources(), R.drawable.ic_pointer_goto));
        autoZoomController.setVisible(false);

        map.l().add(autoZoomController);

        compass = new Compass(this, map);
        compass.setMode(Preferences.getInstance().getCompassMode());

        View compassView = compass.getView();
        compassView.setTag(CompassMode.Compass);
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContextMenu();
            }
        });

        compassController = new CompassLayer(map, compass);
        map.l().add(compassController);
        map.l().add(compass);

        map.j.a(this);
        map.k.a(this);

        // The tracker is created only after all marker and route layers exist. The steps that
        // follow rely on those layers being in place.
        createTracker();

        markerLayer.loadTrackingItems();

        refreshRouteLayer();

        checkMapDownload(false);

        resolveTrackPoint((TrackPoint)null, false);

        updateLayerVisibility();

        // editController is created last, once gpsLayer and routeEditLayer both hold their final
        // instances.
        editController = new TrackRecorder(gpsLayer, routeEditLayer, this);
    }

    /**
     * Request code 1001 identifies the map selection result when it comes back to this activity.
     */
    private boolean openMapSelection() {
        Intent intent = new Intent(this,
                ActivitySelectMap.class);

        startActivityForResult(intent, 1001);
        return true;
    }

    private boolean openProfiles() {
        Intent intent = new Intent(this,
                ActivityProfiles.class);

        startActivity(intent);
        return true;
    }

    /**
     * A no-op when no activity instance exists.
     */
    public static void refreshInstance() {
        if(instance == null)
            return;

        instance.showPlaceName();
    }

    private void startWorkItem(int type, TrackPoint point) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("type", type);
        putPointExtras(intent, point);
        // Request code 1006 identifies the work item result. The point is passed through
        // putPointExtras.
        startActivityForResult(intent, 1006);
    }

    /**
     * INVISIBLE keeps the view's space in the layout. Hidden views therefore do not shift their
     * neighbours.
     */
    private void setViewVisibility(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setRouteActive(long id, boolean isActive) {
        if(adventureRouteLayer != null)
            adventureRouteLayer.setFavorite2(id, isActive);
    }

    /**
     * Does nothing unless FCM location is enabled. A null message, or one whose location is
     * invalid, is dropped.
     */
    private void handleMessage2(FcmMessage message) {
        if(!Shared.AppConfig.isFcmLocation())
            return;

        if(message != null && message.getLocation().isValid()) {
            // lastUpdateTime is kept in whole seconds. For example, 1,700,000,123,456 ms is stored
            // as 1,700,000,123.
            lastUpdateTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            autoFollow = false;

            final UserInfo userInfo = new UserInfo(message);
            cameraController.add(userInfo);

            // The view update is posted to the UI thread because this handler can be called from
            // another thread. userInfo is final so the Runnable can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdate(userInfo);
                }
            });
        }
    }

    private void displayAdventure(Adventure adventure) {
        openAdventure(adventure, true);
    }

    /**
     * Ignored while a route is being edited or a marker is being picked, unless force is set. An
     * adventure without loaded details is only remembered in pendingAdventureId. Selecting the
     * adventure that is already current does nothing, so its views are not rebuilt.
     */
    private void selectAdventure(Adventure adventure, boolean force) {
        if(!force && (editingRoute || selectingMarker))
            return;

        // details are not loaded yet, remember the adventure for later
        if(!adventure.hasDetails()) {
            pendingAdventureId = adventure.getId();
            return;
        }

        // Clearing the pending id here means a later details load will not select this adventure a
        // second time.
        pendingAdventureId = 0L;
        if(adventureId == adventure.getId())
            return;

        // The id is stored before refresh and display, so callbacks from those calls already see
        // the new adventure as current.
        adventureId = adventure.getId();
        adventure.refresh();
        adventureShown = false;
        setEditMode(EditMode.None);
        displayAdventure(adventure);
        updateAdventureViews(adventure);
    }

    /**
     * Player callbacks can arrive off the UI thread, so the stats update is posted to the UI
     * thread. state and arc are final so the Runnable can capture them.
     */
    private void notifyArcChanged(final AdventurePlayer.PlaybackState state, final Arc arc) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdventureStats(state, arc);
            }
        });
    }

    /**
     * Does nothing without an action bar. When the map navigation menu is not supported, the
     * drawer is locked closed and the home button is never enabled.
     */
    private void setupNavigationDrawer(ActionBar actionBar) {
        if(actionBar == null)
            return;

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(!Shared.AppConfig.isSupportsMapNavigationMenu()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        initSlidingMenu(actionBar);

        // Devices on API 20 and below get the V4 toggle. Newer devices get the V7 toggle.
        this.configHandler = Build.VERSION.SDK_INT <= 20 ?
                new DrawerToggleV4(this, drawerLayout) :
                new DrawerToggleV7(this, drawerLayout);

        this.configHandler.setCallback(new NavDrawerListener.Callback() {
            @Override
            public void onItemPressed(int selectedItem, boolean isChecked) {}

            @Override
            public void onItemSelected(int selectedItem, boolean isChecked) {
                setCompassActive(selectedItem, isChecked);
            }
        });

        // configHandler is registered as the drawer listener, so both toggle classes must
        // implement DrawerLayout.DrawerListener. Otherwise this cast fails.
        drawerLayout.setDrawerListener((DrawerLayout.DrawerListener)this.configHandler);
    }

    /**
     * A missing BOUNDARY_COMMAND key defaults to an empty string. Any boundary that does not parse
     * to a valid box leaves the map view unchanged.
     */
    private void handleBoundaryCommand(Bundle args) {
        final String boundary = args.getString("BOUNDARY_COMMAND", "");
        final BoundingBox bounds = BoundingBox.parse(boundary);
        if(bounds == null || !bounds.isValid())
            return;

        map.m().a(bounds);
    }

    /**
     * A null list opens no dialog. The tracker's last point is passed as given and may be null
     * when there is no fix yet.
     */
    private void showAdventureSelector(ArrayList<Adventure> adventures) {
        if(adventures == null)
            return;

        AdventureSelectDialog dialog = new AdventureSelectDialog();
        dialog.setData(adventures, tracker.getLastPoint());
        dialog.setOnSelectListener(new AdventureSelectDialog.OnAdventureSelectedListener() {
            @Override
            public void onAdventureSelected(Adventure adventure) {
                showAdventure(adventure);
            }
        });

        dialog.show(getFragmentManager(), "SelectAdventure");
    }

    /**
     * Start is shown only when not tracking. Start-with-adventure also needs an adventure to be
     * selected (adventureId not 0). Pause and resume are never visible together: pause shows only
     * while running, resume only while paused.
     */
    private void updateTrackingMenu(boolean isTracking, boolean isPaused) {
        floatingMenu.setItemVisible(R.id.action_tracking_start, !isTracking);
        floatingMenu.setItemVisible(R.id.action_tracking_start_adventure, !isTracking && adventureId != 0L);
        floatingMenu.setItemVisible(R.id.action_tracking_stop, isTracking);
        floatingMenu.setItemVisible(R.id.action_tracking_pause, isTracking && !isPaused);
        floatingMenu.setItemVisible(R.id.action_tracking_resume, isTracking && isPaused);
        floatingMenu.update();
    }

    /**
     * The type is persisted as the decimal string of its code. Labels and track info are refreshed
     * at once from the tracker's last point. This always returns true.
     */
    private boolean setCoordinatesType(Shared.CoordinatesType type) {
        coordinatesType = type;

        updateCoordinateLabels(type);
        updateTrackInfo(tracker.getLastPoint(), tracker.getTrackInfo(), false);
        Preferences.getInstance().setCoordinatesOutput(Integer.toString(type.getCode()));
        return true;
    }

    /**
     * Returns false, and shows nothing, when an adventure is already open, there is no tracker,
     * tracking is running, there is no point and no last fix, or there is no stored boundary. It
     * also returns false when the point lies outside that boundary after scaling.
     */
    private boolean showAdventuresNearPoint(boolean close, TrackPoint point) {
        if(adventureId != 0L)
            return false;
        if(this.tracker == null)
            return false;

        if(tracker.isTracking())
            return false;

        if(point == null)
            point = tracker.getLastPoint();
        if(point == null)
            return false;

        BoundingBox area = Preferences.getInstance().getAdventureBoundary();
        if(area == null)
            return false;

        // This is a cheap bounding-box test against the whole adventure area before any single
        // adventure is loaded.
        area = area.scale(250);
        if(!area.contains(point.getGeoPoint()))
            return false;


        AdventureList adventures = new AdventureList(false);
        final ArrayList<Adventure> list = new ArrayList<Adventure>();
        for(Adventure adventure : adventures) {
            BoundingBox b = adventure.getBoundary();
            if(b == null)
                continue;

            // Each adventure's box is scaled by the same 250 before the costlier loadInfo and
            // isNear checks. An adventure without a boundary is skipped.
            b = b.scale(250);
            if(!b.contains(point.getGeoPoint()))
                continue;

            adventure.loadInfo(false);
            // isNear returns a value above -1 on a match. A result of 0 still counts as near.
            if(adventure.isNear(point, 250.0, Adventure.NearType.Search) > -1)
                list.add(adventure);
        }

        if(list.size() == 0)
            return false;

        // The list is shown on the UI thread, so this search may run on another thread. The method
        // returns true as soon as the update has been posted.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    setAdventureList(list);
                }
                catch (Exception e) {

                }
            }
        });

        nearbySearch = null;
        return true;
    }

    private void hideLabels() {
        largePoiButton.setVisibility(View.GONE);
        altPhotoButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing when network use is not allowed. Screen orientation is locked before the
     * download dialog is shown. The download uses offset 0 and the default locale's language.
     */
    private void downloadAdventures() {
        if(!Preferences.getInstance().canUseNetwork())
            return;

        File folder = StorageDirs.getFile("adventures");
        if(folder.exists())
            folder.delete();
        else if(!folder.getParentFile().exists())
            folder.getParentFile().mkdirs();

        DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures),
                folder.getAbsolutePath(), 0L, LocaleDefaults.getDefaultLocale().getLanguage());

        Shared.lockOrientation(this);

        DownloadDialog dialog = new DownloadDialog();
        dialog.setDownloadType(type);
        dialog.show(super.getSupportFragmentManager(), "DownloadAdventures");
    }

    /**
     * splashStopped is set even when stopping the service throws.
     */
    private void stopSplashService() {
        try
        {
            Intent service = new Intent(this, SplashScreen.class);
            super.stopService(service);
        }
        catch (Exception e) { }

        splashStopped = true;
    }

    /**
     * Always returns true. With signs enabled, a current project that is not read-only is
     * required. Without a last fix, or without signs, only the plain point dialog opens.
     */
    private boolean showPointActions() {
        if(pointPicker.isActive())
            return true;

        if(Shared.AppConfig.isSupportsSigns()) {
            if(Work.getCurrent() == null) {
                showMessage(super.getString(R.string.msg_select_project));
                return true;
            }

            if(Work.getCurrent().isReadOnly()) {
                showMessage(super.getString(R.string.msg_project_readonly));
                return true;
            }
        }

        final TrackPoint point = tracker.getLastPoint();
        if(point == null || !Shared.AppConfig.isSupportsSigns()) {
            showPointDialog();
        }
        else {
            PointActionDialog selectDialog = new PointActionDialog();
            selectDialog.setOnActionSelectedListener(new PointActionDialog.OnActionSelectedListener() {
                @Override
                public void onActionSelected(int which) {
                    // 0: point dialog, 1: sign, 2: edit point, 3: add point
                    switch(which) {
                        case 0:
                            showPointDialog();
                            break;
                        case 1:
                            openSign(point);
                            break;
                        case 2:
                            showSelectPointDialog(false);
                            break;
                        case 3:
                            showSelectPointDialog(true);
                            break;
                    }
                }
            });

            selectDialog.show(super.getSupportFragmentManager(), "SelectPoint");
        }

        return true;
    }

    private void hideCompassArrow() {
        if(compassIcon == null)
            return;

        compassIcon.setVisibility(View.GONE);
    }

    /**
     * Nothing changes while adventureLayer2 holds a track point. Otherwise the arrow is hidden in
     * 3D compass mode and shown in every other mode.
     */
    private void updateCompassArrow() {
        if(compassIcon == null)
            return;

        if(adventureLayer2.getTrackPoint() != null)
            return;

        compassIcon.setVisibility(compass.getMode() == Compass.Mode.C3D ?
                View.GONE : View.VISIBLE);
    }

    /**
     * The menu has a single item, and any click refreshes the overlays whatever id it carries.
     */
    private void showTargetMenu() {
        final ContextMenu menu = new ContextMenu();
        menu.setActivity(this);

        menu.addItem(1, 0, R.string.label_target_delete);

        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int id, ContextMenu.CheckState state) {
                refreshOverlays();
            }
        });

        menu.show(getFragmentManager(), "TargetContextMenu");
    }
}
