package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.access.AccessChecker;
import sollerix.lib.background.BackgroundTask;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.database.DbConnection;
import sollerix.lib.database.DbManager;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DownloadTask;
import sollerix.lib.nav.NavDrawerListener;
import sollerix.lib.exchange.ImportProgressDialog;
import sollerix.lib.exchange.client.ExchangeTask;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.areas.AreaTask;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureLinkItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureLoadTask;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureRouteLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.FilteredVectorLayer;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.ItemLayer;
import sollerix.lib.maps.layers.LayerItem;
import sollerix.lib.maps.layers.MapLayerUpdater;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SiteMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.UserPositionLayer;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.CachedTileSource;
import sollerix.lib.maps.providers.SqliteTileCache;
import sollerix.lib.maps.providers.SqliteTileSource;
import sollerix.lib.maps.providers.TileAccessPolicy;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.maps.providers.TileProviderListener;
import sollerix.lib.maps.providers.TileRequests;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.SignLoader;
import sollerix.lib.signs.SignSync;
import sollerix.lib.signs.SignWork;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.SignMarkerLayer;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.userlocation.UserPositionItem;
import sollerix.lib.utils.LocaleDefaults;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.utils.UriHelper;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityMap extends FragmentActivity implements PointDialogFragment.Listener, BackgroundTask.Listener,
    AdventureGraph.Listener, AvailableUpdatesButton.Listener, DownloadTask.Listener, ExchangeTask.Listener,
    GpsListener, AreaTask.Listener, AdventurePlayer.Listener, AdventureLoadTask.Listener,
    TileProviderListener, SignLoader.Listener, SignSync.Listener, Tracker.Listener, TimeReceiver.Listener,
    org.oscim.map.c.a, org.oscim.map.c.b {

  // drawer

  private ListView slidingMenuList;
  private FrameLayout drawerContent;

  private NavDrawerListener configHandler;

  // types

  private static class RelatedAdventures {
    AdventureList list;
    ArrayList<AdventureMarker> markers;

    RelatedAdventures(AdventureList list, ArrayList<AdventureMarker> markers) {
      this.list = list;
      this.markers = markers;
    }
  }

  // a resolved track point and whether it was snapped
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ActivityMap.this.onDrawerItemSelected(position, id);
    }
  }

  /**
   * Defaults used when no direction has been computed.
   */
  private static class DirectionInfo {
    public int icon = R.drawable.ic_navigation_arrow_0;
    public int label = R.string.label_direction_string_315;
  }

  /**
   * Photo taps are handled only while the tracker runs or an adventure is active; otherwise they
   * return false. Link items and long presses always return false.
   */
  private class AdventureItemListener implements AdventureItemLayer.Listener<AdventureItem> {
    @Override
    public boolean onItemTap(int index, AdventureItem item) {
      if (!ActivityMap.this.tracker.isRunning() && !ActivityMap.this.adventureActive) {
        return false;
      }
      ActivityMap.this.showAdventurePhoto(item.getAdventure(), item.getPhoto());
      return true;
    }

    @Override
    public boolean onItemTap(int index, AdventureLinkItem item) {
      return false;
    }

    @Override
    public boolean onItemLongPress(int index, AdventureItem item) {
      return false;
    }

    @Override
    public boolean onItemLongPress(int index, AdventureLinkItem item) {
      return false;
    }
  }

  private class SiteListener implements SiteMarkerLayer.Listener<Site> {
    @Override
    public boolean onItemTap(int index, Site site) {
      return false;
    }

    @Override
    public boolean onItemLongPress(int index, Site site) {
      return false;
    }
  }

  private class UserPositionListener implements UserPositionLayer.Listener<UserPositionItem> {
    @Override
    public boolean onItemTap(int index, UserPositionItem item) {
      return false;
    }

    @Override
    public boolean onItemLongPress(int index, UserPositionItem item) {
      return false;
    }
  }

  /**
   * Untyped callbacks cast to AdventureMarker, so any other item type throws ClassCastException.
   */
  private class AdventureMarkerListener implements AdventureMarkerLayer.Listener {
    public boolean onMarkerTap(int index, AdventureMarker marker) {
      ActivityMap.this.showAdventureGraph(marker.getAdventure());
      return true;
    }

    @Override
    public boolean onItemLongPress(int index, Object item) {
      return onMarkerLongPress(index, (AdventureMarker) item);
    }

    public boolean onMarkerLongPress(int index, AdventureMarker marker) {
      return false;
    }

    @Override
    public boolean onItemTap(int index, Object item) {
      return onMarkerTap(index, (AdventureMarker) item);
    }
  }

  private class LayerItemListener implements ItemLayer.Listener<LayerItem> {
    @Override
    public boolean onItemTap(int index, LayerItem item) {
      return false;
    }

    @Override
    public boolean onItemLongPress(int index, LayerItem item) {
      return false;
    }
  }

  private class SignMarkerListener implements SignMarkerLayer.Listener<SignMarker> {
    @Override
    public boolean onItemTap(int index, SignMarker marker) {
      ActivityMap.this.showSign(marker.getSign());
      return true;
    }

    @Override
    public boolean onItemLongPress(int index, SignMarker marker) {
      return false;
    }
  }

  private enum CompassMode {
    Compass,
    Coordinates,
    Statistics
  }

  private enum MapMode {
    None,
    Track,
    AdventureSimulation,
    AdventureTrack
  }

  // top level objects: map provider, tracker

  private Tracker tracker;

  private TileFileCache mapProvider;

  // currentMap

  private MapTileSource currentMap;
  private AdventureRouteLayer compassLayerView;
  private GestureTileLayer mapLayers;

  private AccessChecker accessChecker;
  private org.oscim.map.c map;

  // map bling

  private org.oscim.layers.tile.buildings.a buildingLayer;
  private org.oscim.layers.tile.vector.labeling.b labelingLayer2;

  // modal controls for active adventures

  private VerticalLine verticalLine;

  private TextView adventureName;
  private TextView remainingText;
  private TextView speedText;
  private TextView distanceText3;
  private ImageView trackTypeIcon;  // type widget

  public TextView statusText;

  // adventure button states on map view

  private StateButton adventureButton;
  private StateButton photoButton;
  private AdventureGraph adventureGraph2;

  // app-level state

  public static ActivityMap instance;

  private boolean autoFollow;

  // display number formatting

  private NumberFormat numberFormat;

  private String statusMessage;

  // adventure play state

  private long adventureId;
  private boolean adventureLoaded;
  private boolean adventureActive;

  private long lastUpdateTime;

  // map view position

  private int minZoomLevel;

  /**
   * Returns null, without moving the map, when an adventure is loaded but the tracker is stopped,
   * while an adventure is active, or while the map is locked. Otherwise it returns the resolved
   * point, with snapping allowed.
   */
  private TrackPointResult updateFollowPosition(TrackPoint trackPoint) {
    if (adventureLoaded && !tracker.isRunning()) {
      return null;
    }

    if (adventureActive) return null;
    if (mapLocked) return null;

    TrackPointResult snapped = resolveTrackPoint(trackPoint, true);

    // A null point still goes through resolveTrackPoint, but the map is never moved for it.
    if (trackPoint == null) return snapped;

    int duration = 1000;  // default auto-scroll animation duration

    Compass.Mode compassMode = compass.getMode();

    // In C3D compass mode auto-follow is forced on and the animation is halved to 500 ms.
    if (compassMode == Compass.Mode.C3D) {
      autoFollow = true;
      duration = 500;
    } else {
      if (!autoFollow)
      {
        // Time is compared in whole seconds (milliseconds / 1000), so lastUpdateTime must hold
        // seconds as well. For example, now 1000 and last 989 gives 11 > 10, which turns
        // auto-follow back on.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        boolean offTrack = now - lastUpdateTime > 10;
        if (offTrack) autoFollow = true;
      }
    }

    // The map only moves while a fix is awaited and following is on. A snapped result returns
    // before any move.
    if (awaitingFix && autoFollow) {
        if (snapped.isSnapped()) return snapped;
        map.j().a(trackPoint.toLatLong());
        animateToPoint(duration, trackPoint.toLatLong());
    }

    return snapped;
  }

  // poi view layer

  private PoiLayer<org.oscim.layers.marker.c> poiLayer;

  private Poi currentPoi;

  // layer: related adventure markers

  private AdventureMarkerLayer2<org.oscim.layers.marker.c> adventureMarkers;

  // layer: sign markers

  private SignMarkerLayer<org.oscim.layers.marker.c> signLayer;

  private void updateSigns(long workId) {
    if (signLayer == null) return;
    signLayer.refreshPoint(workId);
  }

  /**
   * Does nothing if an adventure is already active. If the tracker is not running, the adventure
   * is still shown by beginAdventure but is not started.
   */
  private void startAdventureTracking(Adventure adventure) {
    if (adventureActive) return;

    setActiveAdventure(adventure);

    resetMap(true);
    beginAdventure(adventure);

    if (!tracker.isRunning()) return;

    adventure.loadInfo(false);
    tracker.startAdventure(adventure, -1, false);
    loadAdventure(adventure, true);
    setMapMode(MapMode.AdventureTrack);

    adventureGraph2.setAdventure(adventure);
    adventureButton.setImageResource(R.drawable.ic_stop);
    adventureButton.setChecked(true);
    adventureLoaded = true;

    refreshTrackingState();
    compassLayerView.a(false);

    // Runs 1500 ms later. The Handler is bound to the calling thread's looper, and runOnUiThread
    // puts the work on the UI thread.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        runOnUiThread(new Runnable() {
          public void run() {
            unregisterTimeReceiver(false);
            setLocationLock(true, false);
          }
        });
      }
    }, 1500L);
  }

  private void showAdventureOnUi(final AdventurePlayer.PlaybackState state) {
    super.runOnUiThread(new Runnable() {
      public void run() {
        moveToAdventureLocation(state);
      }
    });
  }

  private void updateAdventureStats(AdventurePlayer.PlaybackState state, Arc arc) {
    if (!autoFollow) {
      // Same seconds-based rule as in updateFollowPosition: more than 10 s since the last update
      // re-enables following.
      long now = Calendar.getInstance().getTimeInMillis() / 1000;
      boolean old = now - lastUpdateTime > 10;
      if (old) autoFollow = true;
    }

    if (verticalLine != null) {
      verticalLine.setRange(state.progress, state.totalDistance);
    }

    String statusText;

    String suffix = " " + super.getString(R.string.meters);

    // numberFormat is shared, so these zero-fraction settings stay in effect for its later users.
    numberFormat.setMaximumFractionDigits(0);
    numberFormat.setMinimumFractionDigits(0);
    statusText = numberFormat.format(state.progress) + suffix;

    distanceText3.setText(statusText);

    if (remainingText != null) {
      // Remaining distance is total minus progress. For example, 5000 and 1200 give 3800,
      // formatted for the locale and followed by the meters label.
      statusText = numberFormat.format(state.totalDistance - state.progress) + suffix;
      remainingText.setText(statusText);
    }

    statusText = numberFormat.format(state.elevation) + suffix;
    speedText.setText(statusText);

    // With TrackTypeEnum.None the previous name and icon are left as they were.
    if (state.trackType != TrackType.TrackTypeEnum.None) {
      adventureName.setText(state.trackType.getNameRes());
      
      int icon = state.trackType.getIconRes();
      
      // An icon resource of 0 falls back to the hike icon.
      if (icon == 0) icon = R.drawable.ic_tracktype_hike;
      
      trackTypeIcon.setImageResource(icon);
    }

    showArcDescription(arc);

    if (autoFollow) {
      if (map == null) return;

      // Pending tile requests are cancelled on every update while following, even when the point
      // stays inside the inner box and the map does not move.
      TileRequests.cancelAll();

      org.oscim.core.a box = map.a(0);
      org.oscim.core.c center = box.d();

      // shrink the visible area towards its center; recentre only when the point leaves it
      int minLon = box.d + (center.b - box.d) / 5;
      // Three edges move in by a fifth of their distance to the centre and one by a third, using
      // integer division. An edge at 0 with the centre at 1,500,000 moves to 300,000 for a fifth
      // or 500,000 for a third. The results are divided by 1E6 to build the inner box.
      int maxLon = box.b + (center.b - box.b) / 5;
      int minLat = box.c_3 - (box.c_3 - center.a) / 3;
      int maxLat = box.a - (box.a - center.a) / 5;

      org.oscim.core.a box2 =
          new org.oscim.core.a(minLat / 1E6, minLon / 1E6, maxLat / 1E6, maxLon / 1E6);

      if (!box2.a(state.point)) {
        org.oscim.core.e pos2 = map.j();
        pos2.a(state.point);

        if (pos2.e() < minZoomLevel) pos2.a(minZoomLevel);

        animateToPosition(1000L, pos2);
      }
    }
  }

  /**
   * Before switching, the visibility of the previously current sign work is saved to the signs
   * database, and that connection is closed right after.
   */
  private void selectSign(final SignWork work) {
    SignWork current = SignWork.getCurrent();

    if (current != null) {
      DbConnection db = DbManager.getSignsDb();
      AppBase.getInstance().getStorage().saveSignVisibility(db, current, current.isVisible());
      db.close();
    }

    SignWork.setCurrent(work);

    // A newly selected work that is hidden is made visible, so the selection shows on the map.
    if (work != null && !work.isVisible()) {
      work.saveVisibility(true);
    }

    refreshAllLayers();

    ActionBar actionBar = super.getActionBar();

    if (actionBar != null) {
      String title;

      // With no work selected, the subtitle falls back to the current map's name as passed through
      // accessChecker.
      if (work == null) {
        title = accessChecker.transformTitle(currentMap.getFullName());
      } else {
        title = work.getName();
      }

      actionBar.setSubtitle(title);
      if (configHandler != null) configHandler.setTitle(title);
    }

    if (work == null) {
      return;
    }

    // run() is called directly, so loading and the move happen on this thread before selectSign
    // returns.
    new Runnable() {
      public void run() {
        work.loadAll();
        BoundingBox box = BoundingBox.extendWithMapData(null, work);

        // A work with no map data leaves the view where it is.
        if (box == null) return;

        animateToBounds(1000L, box.widen());
      }
    }.run();
  }

  /**
   * May return null when no instance is set.
   */
  public static ActivityMap getInstance() {
    return instance;
  }

  /**
   * Always returns true. Without a tracker or a last point nothing moves.
   */
  private boolean returnToTrack(int zoom) {
    TrackPoint point = (tracker != null) ? tracker.getLastPoint() : null;

    if (point == null) return true;

    hideCompassArrow();

    // The compass mode is saved, turned off for the move, and restored after the animation starts.
    Compass.Mode mode = compass.getMode();

    if (mode != Compass.Mode.OFF) {
      compass.setMode(Compass.Mode.OFF);
    }

    org.oscim.core.e pos = map.j();

    if (point != null) pos.a(point.toLatLong());
    // Only a positive zoom is applied; 0 or less keeps the current one.
    if (zoom > 0) pos.a(zoom);

    animateToPosition(1000L, pos);
    setCompassMode(mode);

    // The distance text is hidden when the track layer holds no point.
    if (trackLayer.getPoint() == null) {
      distanceText2.setVisibility(View.GONE);
    }

    return true;
    
  }

  private void hideSecondaryButton() {
    photoButton.setVisibility(View.GONE);
  }

  /**
   * Always returns true. The graph frame is only shown or hidden while the tracker is running.
   */
  private boolean setTrackingEnabled(boolean enabled) {
    followGps = enabled;
    boolean gpsLogging = (tracker != null) && tracker.isRunning();

    if (gpsLogging) {
      currentGraphFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    updatePopupButtons();

    return true;
  }

  private void selectSignById(long workId) {
    if (adventureLayer3 == null) {
      return;
    }

    adventureLayer3.refreshPoint(workId);
  }

  /**
   * Loads the adventure with false, so it is shown without starting tracking.
   */
  private void showAdventureGraph(Adventure adventure) {
    loadAdventure(adventure, false);
  }

  private void moveToAdventureLocation(AdventurePlayer.PlaybackState state) {
    org.oscim.core.e pos = map.j();
    pos.a(state.point);

    if (pos.e() < minZoomLevel) {
      pos.a(minZoomLevel);
    }

    animateToPosition(1000L, pos);
  }

  /**
   * Passing null with snapping off resolves the track point without snapping it to anything.
   */
  private void openPointDetail(WayPoint point) {
    PointDialogFragment dialog = new PointDialogFragment();

    dialog.configureWithTracks(
        point, false, tracker.getLastPoint(), resolveTrackPoint(null, false).getPoint());

    dialog.show(super.getSupportFragmentManager(), "Point");
  }

  /**
   * An adventureId of 0 means no adventure, and the answer is then false.
   */
  private boolean isNearAdventure(TrackPoint trackPoint) {
    if (adventureId == 0) return false;
    Adventure adventure = new Adventure(adventureId);
    return showAdventureIfNear(adventure, trackPoint);
  }

  private void deselectSign(long workId) {
    if (adventureLayer3 == null) return;

    adventureLayer3.removePoint(workId);
  }

  private void beginAdventure(final Adventure adventure) {
    hideInfoPanel();
    setGroupLayerVisible(false);
    setPoiLayerVisible(false);
    setLocationLock(false, false);
    adventureId = adventure.getId();

    distanceText2.setVisibility(View.VISIBLE);

    compassLayerView.a(false);

    adventureLayer2.setAdventure(adventure);
    adventureLayer2.setShown(true);

    adventureTrackLayer.setAdventure(adventure);
    adventureTrackLayer.a(true);

    // Related adventures load 500 ms later rather than inside this call.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        loadRelatedAdventures(adventure);
      }
    }, 500L);

    markerLayer3.a(false);

    map.a(true);

    updateTrackingMenu(false, false);

    distanceText2.setVisibility(View.INVISIBLE);
    setInfoExpanded(false);

    new Handler().postDelayed(new Runnable() {
      public void run() {
        runOnUiThread(new Runnable() {
          public void run() {
            distanceText2.setVisibility(View.INVISIBLE);
          }
        });
      }
    }, 250L);


    // One-time hint: the flag is set before showing the message, so it appears only once.
    if (Preferences.getInstance().isShowMessageEmulator()) return;
    
    Preferences.getInstance().setShowMessageEmulator(true);
    
    showMessageRes(R.string.msg_gragh_touch_events);
  }

  /**
   * A POI whose HtmlPoi lookup has a name opens ActivityLinkPoi with its id and coordinates. Any
   * other POI gets a plain dialog with its image and name.
   */
  private void showPoiDetails() {
    closeMenus();

    if (currentPoi == null) return;

    HtmlPoi check = new HtmlPoi(currentPoi.getLatitude(), currentPoi.getLongitude(),
    		currentPoi.getTnId());

    if (check.hasName()) {
      Intent ni = new Intent(this, ActivityLinkPoi.class);

      ni.putExtra("poi_id", check.getPoiId());
      ni.putExtra("args_lat", check.getLat());
      ni.putExtra("args_lng", check.getLon());

      ni.putExtra("args_hide_menu", true);

      super.startActivity(ni);
    } else {
      PoiDialogFragment fragment = new PoiDialogFragment();
      fragment.setContent(currentPoi.getImage(), currentPoi.getName());
      fragment.show(super.getSupportFragmentManager(), "MapPoi");
    }
  }

  /**
   * Returns early, with no map change, unless all AppBase flags are set. Old layers are released
   * before the new ones are added.
   */
  private void loadMap(String mapName) {
    if (!AppBase.getInstance().isAllFlagsSet()) return;

    syncHook();

    currentMap = MapRegistry.getInstance().getMap(mapName);
    TileAccessPolicy.configure(currentMap.isEnabled());

    Preferences.setTileSource(mapName);

    releaseMapLayers();
    updateSubtitle();

    // Raster maps stack two layers: the overlay at index 0 and the gesture tile layer at 1.
    if (currentMap.getMapType() == Shared.MapType.Raster) {
      org.oscim.renderer.h.a(-4079170);

      mapProvider = new TileFileCache();
  
      cachedTileSource = new CachedTileSource(mapProvider, currentMap);
      cachedTileSource.setCacheSize(16384L);
        
      currentMap.setTileProvider(cachedTileSource);
      mapOverlay = new org.oscim.layers.g(map, -4802893, 2.4f, 12);
      mapLayers = new GestureTileLayer(map, currentMap, 4);
      mapLayers.setListener(this);

      addLayer(0, mapOverlay);
      addLayer(1, mapLayers);
    }
    else {
      // Raster cache references are dropped when switching to a vector map.
      if (null != cachedTileSource) cachedTileSource = null;
      if (null != mapProvider) mapProvider = null;

      org.oscim.renderer.h.a(-789521);

      // VTM maps stack three layers: the map at 0, buildings at 1 and labels at 2.
      if (currentMap.getMapType() == Shared.MapType.VectorVtm) {
        org.oscim.tiling.source.a.a tileHandler = new org.oscim.tiling.source.a.a();
        SqliteTileCache tileCache = new SqliteTileCache(this, "osm", Shared.AppConfig.getApplicationTag() + ".map");
        
          tileCache.setCacheSize(16384L);
          tileHandler.a(tileCache);
   
          mapLayer = new MapLayerUpdater(map, tileHandler);
          mapLayer.setListener(this);
          buildingLayer = new org.oscim.layers.tile.buildings.a(map, mapLayer);
          labelingLayer = new org.oscim.layers.tile.vector.labeling.b(map, mapLayer);

          addLayer(0, mapLayer);
          addLayer(1, buildingLayer);
          addLayer(2, labelingLayer);
        }
        else {
          org.oscim.tiling.source.mapfile.e mapFile = new org.oscim.tiling.source.mapfile.e();
          mapFile.c(LocaleDefaults.getDefaultLocale().getLanguage());
          mapFile.b(currentMap.getMapFile());

          File file1 = VectorMapProvider.getAdcFile(currentMap.getMapFile());

          // position tracks the layer index of the last optional layer, so theme, buildings and
          // labels stack above it. With both the draft and the ads file: base 0, draft 1, draft
          // labels 2, ads tiles 3, theme 4, buildings 5, labels 6. With neither: base 0, theme 1,
          // buildings 2, labels 3. With only the ads file, its tiles go at 1 and labels at 4.
          int position;

          if (file1 != null) {  // draft is present
            org.oscim.tiling.source.mapfile.e mapFile2 = new org.oscim.tiling.source.mapfile.e();
            mapFile2.b(file1.getAbsolutePath());
            
            tileLayerB = new MapLayerUpdater(map, mapFile2);
            labelingLayer2 = new org.oscim.layers.tile.vector.labeling.b(map, tileLayerB);
            position = 2;
          } else {
            position = 0;
          }

          File file = VectorMapProvider.getAdsFile(currentMap.getMapFile());
          if (file != null) {
            position++;
            org.oscim.tiling.source.a.a tileHandler = new org.oscim.tiling.source.a.a();
            SqliteTileSource tileSource = new SqliteTileSource(file);
            
            tileSource.setCacheSize(4096L);
            tileHandler.a(tileSource);
            tileLayer = new org.oscim.layers.tile.a.a(map, tileHandler);
        }

        mapLayer = new MapLayerUpdater(map, mapFile);
        mapLayer.setListener(this);
        themeLayer = new FilteredVectorLayer(map, mapFile);
        buildingLayer = new org.oscim.layers.tile.buildings.a(map, mapLayer);
        labelingLayer = new org.oscim.layers.tile.vector.labeling.b(map, mapLayer);

          addLayer(0, mapLayer);
         
          if (tileLayerB != null) {
            addLayer(1, tileLayerB);
            addLayer(2, labelingLayer2);
          }

          if (tileLayer != null) {
            addLayer(position, tileLayer);
          }

          addLayer(position + 1, themeLayer);
          addLayer(position + 2, buildingLayer);
          position += 3;
          addLayer(position, labelingLayer);

        org.oscim.core.e pos = map.j();
        // When either value is exactly 0.0, the download area is shown for the map file's bounds.
        if (pos.h() == 0.0 || pos.i() == 0.0) {
          showDownloadArea(new BoundingBox(mapFile.a().a));
        }
      }

      applyMapTheme();
    }

    org.oscim.core.e pos = map.j();

    // Keeps the position's value no higher than the new map's max zoom before it is applied.
    if (pos.g > currentMap.getMaxZoom()) {
      pos.a(currentMap.getMaxZoom());
      map.a(pos);
    }

    map.i();
    map.a(true);

    buildSideMenu();
  }


  /**
   * The import result, and the bounding box when one is returned, are passed to
   * updateDownloadLayer.
   */
  private void importDataFile(String filename) {
    Intent intent = new Intent();
    intent.setData(UriHelper.getUriForFile(this, new File(filename)));

    ImportProgressDialog dialog = new ImportProgressDialog();

    dialog.setImportParams(intent, new ImportProgressDialog.ImportCallback () {
          @Override
          public void onFinished(boolean imported, BoundingBox boundingBox) {
            updateDownloadLayer(imported, boundingBox);
          }
        });

    dialog.show(super.getFragmentManager(), "IMPORTDATA");
  }

  private void setAdventureList(ArrayList<Adventure> adventures) {
    availableAdventuresButton.setAdventures(adventures);
  }

  /**
   * Static entry points do nothing while no instance is set.
   */
  public static void refreshAfterDataChange()
  {
    if (instance == null) return;

    instance.resetAllLayers();
  }

  /**
   * Replaces the status bar's layout params with full width and the given height, then makes it
   * visible.
   */
  private void setStatusBarHeight(int height) {
    View status_bar2 = super.findViewById(R.id.viewStatusBar);

    RelativeLayout.LayoutParams parms =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);

    status_bar2.setLayoutParams(parms);
    status_bar2.setVisibility(View.VISIBLE);
  }

  private void initSlidingMenu(ActionBar actionBar) {
	  slidingMenuList = (ListView)super.findViewById(R.id.list_slidermenu);
	  drawerContent = (FrameLayout)super.findViewById(R.id.main_frame);
	  buildSideMenu();
	  slidingMenuList.setOnItemClickListener(new ItemClickListener());
  }

  public static void resumeMap() {
    if (instance == null) {
      return;
    }

    instance.clearTrackLayer();
  }

  public static void updateMap() {
    if (instance == null) {
      return;
    }

    instance.updateMapState();
  }

  //
  // map overlay functions
  //

  private void deselectSignById(long workId) {
    if (signLayer == null) {
      return;
    }

    signLayer.removePoint(workId);
  }

  /**
   * Each related adventure gets one small SVG marker added to adventureMarkers.
   */
  private void loadRelatedAdventures(Adventure adventure) {
    AdventureList relatedAdventures = new AdventureList(adventure.getRelatedAdventures());

    mapLayer2.setAdventures(relatedAdventures);
    mapLayer2.a(true);

    for (Adventure relatedAdventure : relatedAdventures) {
      AdventureMarker m2 = new AdventureMarker(relatedAdventure);
      m2.a(SvgBitmap.create(relatedAdventure, SvgBitmap.ViewType.Small));
      adventureMarkers.a(m2);
    }

    adventureMarkers.a(true);
  }

  /**
   * Runs at most once. A missing boundary also marks the check as done.
   */
  private void checkTrackStart(TrackPoint tp) {
    if (trackStartChecked) return;

    BoundingBox box = Preferences.getInstance().getAdventureBoundary();

    if (box == null) {
      trackStartChecked = true;
      return;
    }

    if (box.scale(250).a(tp.toLatLong())) {
      setLocationLock(true, false);
    }

    trackStartChecked = true;
  }

  private void updateMapView(boolean rebuild) {
    if (rebuild) map.i();
    map.a(true);
  }

  /**
   * The tracks database is closed before use of the point. Points with a latitude or longitude of
   * exactly 0.0 are not shown.
   */
  private void showTrackPointLocation(long id) {
    DbConnection db = DbManager.getTracksDb();
    WayPoint point = new WayPoint(db, id);
    db.close();

    if (point.getLat() != 0.0 && point.getLon() != 0.0) {
      animateToPoint(500L, point.toLatLong());
    }
  }

  /**
   * Adventures without a marker point get no marker.
   */
  private void addAdventureMarker(Adventure adventure) {
    if (markerLayer3 == null) {
      return;
    }

    if (adventure.getMarkerPoint() == null) return;

    AdventureMarker m = new AdventureMarker(adventure);
    m.a(SvgBitmap.create(adventure, SvgBitmap.ViewType.Map));

    markerLayer3.a(m);

    refreshMapView();
  }

  /**
   * Null points are ignored.
   */
  private void onTrackPointUpdate(TrackPoint trackPoint) {
    if (trackPoint == null) return;

    trackLayer.setPoint(trackPoint);

    if (tracker != null) {
      updateTrackInfo(tracker.getLastPoint(), tracker.getTrack(), false);
    }

    updateHintVisibility();
    hideCompassArrow();
  }

}
