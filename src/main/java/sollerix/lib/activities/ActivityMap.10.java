package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.Database;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.DownloadArea;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadQueue;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.AdventureTask;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackingMarkerItem;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.nav.NavDrawerListener;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.SelectPointDialog;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.SignMarkerLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Main activity for map rendering and navigation.
 */
public class ActivityMap extends FragmentActivity implements
		PointDialogFragment.PointListener,
		ActionQueue.Action,
		AdventureGraph.OnGraphClickListener,
		AvailableUpdatesButton.UpdatesListener,
		DownloadDialog.DownloadListener,
		PositionSharer.ShareHost,
		GpsListener,
		TrackRecorder.TrackListener,
		AdventurePlayer.PlayerListener,
		AdventureTask.AdventureListener,
		GestureListener,
		ProjectSelectDialog.ProjectSelectListener,
		ProjectPickerDialog.ProjectPickListener,
		Tracker.TrackingListener,
		TimeReceiver.TimeListener,
		org.oscim.map.c.a,
		org.oscim.map.c.b {

	private RelativeLayout trackingFrame;
	private ImageView trackTypeIcon;
	private StateButton adventureButton;
	private AvailableAdventuresButton availableAdventuresButton;
	private LinearLayout adventureInfoFrame;
	private RelativeLayout directionsLayout;
	private boolean trackingViewActive;
	private boolean trackInfoVisible;
	private MarkerSymbol markerSymbol;
	private AdventureLayer adventureLayer;
	private TrackLayer activeTrackLayer;
	private TracksLayer trackLayer;
	private StatusStatistics statusStatistics;
	private TextView altitudeText;
	private TextView distanceText3;
	private TextView remainingText;
	private TextView speedText;
	private Compass compass;
	private boolean mapCentered;
	private FloatingMenu floatingMenu;
	private boolean downloadChecked;
	private PopupMenu popupMenu;
	private String mapName;
	private String adventureKey;
	private boolean signActivityOpen;
	private Tracker tracker;
	private TrackRecorder editController;
	private TrackingMarkerLayer<org.oscim.layers.marker.c> markerLayer2;
	private ItemMarkerLayer2<org.oscim.layers.marker.c> markerLayer3;
	private long adventureId;
	private Adventure currentAdventure;
	private boolean adventureLoaded;
	private boolean adventureActive;
	private org.oscim.layers.tile.buildings.a buildingLayer;
	// exchange vars
	private PositionSharer exchangeHandler;
	private PdopDialog pdopDialog;
	private DrawerLayout drawerLayout;
	private FrameLayout drawerContent;
	private NavDrawerListener configHandler;
	public TextView statusText;
	private MapTileSource currentMap;
	private org.oscim.map.c map;
	private boolean followGps = true;
	private boolean editRequested;

	private static class AdventureMarkers {
		AdventureList adventures;
		ArrayList<AdventureMarker> markers;

		AdventureMarkers(AdventureList adventures, ArrayList<AdventureMarker> markers) {
			this.adventures = adventures;
			this.markers = markers;
		}
	}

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
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			ActivityMap.this.onDrawerItemSelected(pos, id);
		}
	}

	private static class DirectionResources {
		public int iconRes;
		public int labelRes;

		DirectionResources() {
			this.iconRes = R.drawable.ic_navigation_arrow_0;
			this.labelRes = R.string.label_direction_string_315;
		}
	}

	private class AdventureItemListener implements
			AdventureMarkerLayer.AdventureTapListener<AdventurePhotoItem> {
		@Override
		public boolean onTap(int itemIndex, AdventurePhotoItem item) {
			// Photo taps are handled only while tracking or while an adventure is active.
			// Otherwise false leaves the tap to other layers.
			if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.adventureActive) {
				return false;
			}
			ActivityMap.this.showAdventurePhoto(item.getAdventure(), item.getPhoto());
			return true;
		}

		@Override
		public boolean onTap(int itemIndex, PoiMarker item) {
			return false;
		}

		@Override
		public boolean onLongPress(int itemIndex, AdventurePhotoItem item) {
			return false;
		}

		@Override
		public boolean onLongPress(int itemIndex, PoiMarker item) {
			return false;
		}
	}

	private class AdventureTapListener implements
			ItemMarkerLayer2.ItemTapListener {
		public boolean onTap(int itemIndex, AdventureMarker item) {
			ActivityMap.this.showAdventureGraph(item.getAdventure());
			return true;
		}

		/**
		 * ignoreAdventure always returns false, so a plain tap is not consumed. Only a long press
		 * opens the graph.
		 */
		@Override
		public boolean onTap(int itemIndex, Object item) {
			return ignoreAdventure(itemIndex, (AdventureMarker) item);
		}

		public boolean ignoreAdventure(int itemIndex, AdventureMarker item) {
			return false;
		}

		@Override
		public boolean onLongPress(int itemIndex, Object item) {
			return onTap(itemIndex, (AdventureMarker) item);
		}
	}

	private class EmptyLayerListener implements
			AppMarkerLayer.AppTapListener<AppMarkerItem> {
		@Override
		public boolean onAppTap(int itemIndex, AppMarkerItem item) {
			return false;
		}

		@Override
		public boolean onAppLongPress(int itemIndex, AppMarkerItem item) {
			return false;
		}
	}

	private class AdventureItemListener2 implements
			PoiLayer.PoiListener<PoiMarker> {
		@Override
		public boolean onPoiTap(int itemIndex, PoiMarker item) {
			return false;
		}

		@Override
		public boolean onPoiLongPress(int itemIndex, PoiMarker item) {
			return false;
		}
	}

	private class SignItemListener implements
			SignMarkerLayer.SignTapListener<SignMarker> {
		@Override
		public boolean onTap(int itemIndex, SignMarker item) {
			ActivityMap.this.showSign(item.getSign());
			return true;
		}

		@Override
		public boolean onLongPress(int itemIndex, SignMarker item) {
			return false;
		}
	}

	private enum InfoMode {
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

	public void showPoiById(long id) {
		Database db = DatabaseManager.getDatabase();
		// Returns a null Poi when no row matches. The cursor and database are closed before
		// showPoi runs, which then receives that null.
		Cursor cursor = db.rawQuery("select * from pois where _id = " + id, null);
		Poi poi = cursor.moveToFirst() ? new Poi(cursor) : null;
		cursor.close();
		db.close();
		showPoi(poi);
	}

	@Override
	public void onGpsMessage(LocationSource source, String text) {
	}

	/**
	 * Notifies the end of the simulation
	 *
	 * @param playbackState status
	 */
	@Override
	public void onEnd(AdventurePlayer.PlaybackState playbackState) {
		availableAdventuresButton.setState(false);
		MarkerBubble.hideAll();
		stopAdventure();
		// The UI thread hides the panel and only then re-enables the button. Disabling it first
		// prevents a new start while the adventure is being stopped.
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivityMap.this.hideAdventurePanel();
				ActivityMap.this.availableAdventuresButton.setState(true);
			}
		});
	}

	@Override
	public void onWorkSelected(Work work) {
		openWork(work);
	}

	public void showTrack(Track track) {
		// Wraps the single track in a list so it goes through the same path as several tracks,
		// titled with the track's name.
		TrackList trackList = TrackList.create();
		trackList.add(track);
		showTracks(track.getName(), trackList, null);
	}

	@Override
	public void onLocationChanged(TrackPoint point) {
		if (point == null) {
			return;
		}
		if (point.getProvider().equals("gps")) {
			// Non-gps providers skip the accuracy check and the first-fix callback, but still
			// centre the map below.
			if (!isAccurate(point)) {
				// check the accuracy again after 30 seconds
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityMap.this.checkGpsAccuracy();
					}
				}, 30000L);
				showLowAccuracyWarning();
			}
			if (!mapCentered) {
				onFirstFix(point);
			}
		}
		// The map is centred only once. After mapCentered is set, every later fix returns here.
		if (mapCentered) {
			return;
		}
		// center the map once on the first received position
		org.oscim.core.e position = new org.oscim.core.e();
		map.k().d(position);
		position.a(point.getLatitude(), point.getLongitude());
		position.a(10);
		map.a(position);
		mapCentered = true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTrackingStarted(TrackPoint point, TrackingData data) {
		if (point == null) {
			return;
		}
		// startLockTask exists only from API 21, hence the SDK_INT > 20 check.
		if (Preferences.getInstance().isScreenPinning() && Build.VERSION.SDK_INT > 20) {
			super.startLockTask();
		}
		// An adventureId of 0 means no adventure, so plain track mode is used.
		setMapMode(adventureId == 0L ? MapMode.Track : MapMode.AdventureTrack);
		trackingViewActive = true;
		trackInfoVisible = true;
		distanceText3.setText("");
		// remainingText may be null. The other text views are used without a check.
		if (remainingText != null) {
			remainingText.setText("");
		}
		speedText.setText("");
		trackingFrame.setVisibility(View.VISIBLE);
		matchTrackPoint(point);
		updateTrackInfo(point, data, true);
		// The adventure button is shown only when the tracker carries an adventure. That adventure
		// then becomes the current, loaded one.
		boolean hasAdventure = tracker.getAdventure() != null;
		adventureButton.setEnabled(hasAdventure);
		adventureButton.setVisibility(hasAdventure ? View.VISIBLE : View.GONE);
		if (hasAdventure) {
			currentAdventure = tracker.getAdventure();
			adventureLoaded = true;
		}
		if (Preferences.getInstance().isAutoHideControls()) {
			hideMapControls();
		}
	}

	@Override
	public void onWayPointAdded(WayPoint wayPoint) {
		TrackingMarkerItem item = new TrackingMarkerItem(wayPoint, this);
		markerLayer2.addItem(item);
		map.e();
	}

	public void showMessage(String text) {
		View view = DialogTitles.createTitle(super.getLayoutInflater(), R.drawable.ic_launcher,
				super.getString(R.string.app_name));
		new AlertDialog.Builder(this).setMessage("\n" + text + "\n").setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(view).show();
	}

	@Override
	public void onPdopWarning(boolean critical) {
		try {
			if (pdopDialog == null) {
				pdopDialog = new PdopDialog();
				pdopDialog.setup(critical, new PdopDialog.Listener() {
					@Override
					public void onDismissed() {
						// Clearing the field on dismiss lets the next warning create a new dialog
						// instead of comparing against a closed one.
						ActivityMap.this.pdopDialog = null;
					}
				});
				pdopDialog.show(super.getFragmentManager(), "Pdop");
			} else if (critical != pdopDialog.isCritical()) {
				// reopen the dialog with the new state
				pdopDialog.dismiss();
				pdopDialog = null;
				// After the dismiss above pdopDialog is null, so this call takes the first branch
				// and opens one fresh dialog with the new state. It never recurses further.
				onPdopWarning(critical);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean b(double latitude, double longitude, org.oscim.event.e event) {
		MarkerBubble.hideAll();
		return false;
	}

	public void showMessageRes(int resId) {
		showMessage(super.getString(resId));
	}

	public void addSign(TrackPoint point) {
		if (point == null) {
			return;
		}
		// Without a tracker, the sign is opened with tracking false and adventure id 0.
		long adventureId = 0L;
		boolean tracking;
		if (tracker != null) {
			if (tracker.getAdventure() != null) {
				adventureId = tracker.getAdventure().getId();
			}
			tracking = tracker.isTracking();
		} else {
			tracking = false;
		}
		// Set before the activity starts, so the flag is already true when the sign activity takes
		// over.
		signActivityOpen = true;
		Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_tracking", tracking);
		intent.putExtra("args_adventure_id", adventureId);
		intent.putExtra("args_sign_id", 0);
		intent.putExtra("args_sign_point_gps", point);
		intent.putExtra("args_sign_point_cross", getCrosshairPoint());
		super.startActivity(intent);
	}

	@Override
	public void onWayPointRemoved(WayPoint wayPoint) {
	}

	public void checkMapDownload(boolean userRequest) {
		if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
			return;
		}
		if (!AppBase.isOnline()) {
			return;
		}
		if (TileDownloadService.isRunning()) {
			return;
		}
		if (!userRequest && downloadChecked) {
			return;
		}
		if (currentMap == null) {
			return;
		}
		// Set only after the provider, online, running-service and map checks pass. An automatic
		// check that returned early above will therefore run again on a later call.
		downloadChecked = true;
		Preferences preferences = Preferences.getInstance();
		// A user request ignores an earlier decline and clears it further down.
		if (!userRequest && preferences.isDownloadDeclined(false)) {
			return;
		}
		if (!currentMap.isDownloadable()) {
			if (userRequest) {
				showMessage(super.getString(R.string.msg_map_no_download));
			}
			return;
		}
		boolean autoDownload = AppBase.getInstance().isDownloadEnabled()
				|| Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator;
		if (!userRequest) {
			if (!autoDownload) {
				return;
			}
		} else {
			DownloadArea area = preferences.getDownloadArea();
			// With no automatic download and no stored area, the area falls back to the visible
			// map box. If the box is null, nothing is started.
			if (!autoDownload && area == null) {
				// fall back to the visible map area
				org.oscim.core.a box = map.a(0);
				if (box == null) {
					return;
				}
				area = new DownloadArea(box);
				DownloadQueue.load();
				if (DownloadQueue.isComplete()) {
					preferences.clearDownloadArea();
				}
			}
			preferences.setDownloadArea(area);
			preferences.setDownloadDeclined(false);
		}
		DownloadQueue.load();
		// A finished queue ends an automatic check. A user request instead clears the stored area
		// and starts the download again.
		if (DownloadQueue.isComplete()) {
			if (!userRequest) {
				return;
			}
			preferences.clearDownloadArea();
		}
		if (userRequest) {
			// Only user requests reset the download count.
			preferences.setDownloadCount(0);
		}
		AppBase.startDownload(AppBase.getInstance().getDownloadRequest(), true);
	}

	@Override
	public boolean c(double latitude, double longitude, org.oscim.event.e event) {
		if (event.a() == 2) {
			MarkerBubble.hideAll();
		}
		// The floating menu collapses on every such event. Bubbles are hidden only for the event
		// type tested above.
		floatingMenu.collapse();
		return false;
	}

	@Override
	public void onDownloadError(String text) {
		Shared.unlockOrientation(this);
		showMessage(text);
	}

	public void selectSignPoint(boolean option) {
		TrackPoint point;
		// The tracker's last point is used only when it came from gps. Otherwise the point is
		// chosen by findPoint.
		if (tracker == null || !(point = tracker.getLastPoint()).getProvider().equals("gps")) {
			point = null;
		}
		if (point == null) {
			point = findPoint((TrackPoint) null, false).getPoint();
		}
		if (point == null) {
			return;
		}
		SelectPointDialog dialog = new SelectPointDialog();
		dialog.setOptions(false, option);
		// Captured as final so the dialog callback uses the point picked at this moment.
		final TrackPoint selectedPoint = point;
		dialog.setListener(new SelectPointDialog.Listener() {
			@Override
			public void onPointSelected(int type) {
				ActivityMap.this.createSign(type, selectedPoint);
			}
		});
		dialog.show(super.getSupportFragmentManager(), "SelectPoint");
	}

	@Override
	public boolean d(double latitude, double longitude, org.oscim.event.e event) {
		MarkerBubble.hideAll();
		onMapPosition(latitude, longitude);
		return false;
	}

	@Override
	public void onDownloadFinished() {
		Shared.unlockOrientation(this);
	}

	@Override
	public boolean h() {
		return true;
	}

	@Override
	public void i() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of -1 is Activity.RESULT_OK. An id of 0 means no single sign changed: a
		// non-zero deleted_id removes that sign, otherwise every sign is reloaded.
		if (requestCode == 1006 && resultCode == -1) {
			long id = data.getLongExtra("id", 0L);
			if (id == 0L) {
				long deletedId = data.getLongExtra("deleted_id", 0L);
				if (deletedId == 0L) {
					reloadSigns();
				} else {
					removeSign(deletedId);
				}
			} else {
				reloadSign(id);
			}
		}
		// Same id / deleted_id convention as the sign result, applied to works.
		if (requestCode == 1008 && resultCode == -1) {
			long id = data.getLongExtra("id", 0L);
			if (id == 0L) {
				long deletedId = data.getLongExtra("deleted_id", 0L);
				if (deletedId == 0L) {
					reloadWorks();
				} else {
					removeWork(deletedId);
				}
			} else {
				reloadWork(id);
			}
		}
		if (requestCode == 1007 && resultCode == -1) {
			applySettings();
		}
		// Returns before the checks below and before the super call.
		if (requestCode == 1001 && resultCode == -1) {
			loadMap(data.getStringExtra("MAP_SOURCE"));
			return;
		}
		if (requestCode == 1002 && resultCode == -1 && data != null) {
			Bundle extras = data.getExtras();
			if (extras == null) {
				return;
			}
			if (extras.getBoolean("ADVENTURES_FILTER", false)) {
				applyAdventureFilter();
			}
			if (extras.getBoolean("ADVENTURES_SHOW", false)) {
				showAdventures();
			} else {
				long sourceId = extras.getLong("ADVENTURES_SOURCE", 0L);
				if (sourceId != 0L) {
					showAdventurePoi(sourceId, extras.getString("ADVENTURES_POI", ""));
				}
			}
		}
		// Runs for any result code, including a cancelled child.
		if (requestCode == 1003 || requestCode == 1005) {
			reloadLayers();
		}
		if (requestCode == 1004) {
			Bundle bundle = null;
			// The catch also covers a null data intent, which then ends the method through the
			// null bundle check.
			try {
				bundle = data.getExtras();
			} catch (Exception e) {
			}
			if (bundle == null) {
				return;
			}
			if (bundle.getBoolean("TRACK_CHANGE", false) && trackLayer != null) {
				trackLayer.reload();
			}
			if (bundle.getBoolean("POINT_CHANGE", false) && markerLayer2 != null) {
				markerLayer2.reload();
			}
			// getLong yields 0 for a missing key, so only a positive id focuses a track or point.
			long trackId = bundle.getLong("TRACK_FOCUS");
			if (trackId > 0L) {
				focusTrack(trackId);
			}
			long pointId = bundle.getLong("POINT_FOCUS");
			if (pointId > 0L) {
				focusPoint(pointId);
			}
			handleTracksResult(bundle);
		}
		if (requestCode == 3002 && resultCode == -1 && exchangeHandler != null) {
			Uri uri = data.getData();
			exchangeHandler.onFileSelected(uri);
		}
		// Forwarded for every result code, reduced to an OK / not OK flag.
		if (requestCode == 3001 && exchangeHandler != null) {
			exchangeHandler.onPermissionResult(resultCode == -1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back is consumed step by step in this order. Each layer that closes something ends
		// handling, so only an idle map reaches the exit path.
		if (TrackRecorder.isEditing()) {
			stopEditing();
			return;
		}
		if (Shared.AppConfig.isSupportsMapNavigationMenu() && drawerLayout.isDrawerOpen(drawerContent)) {
			drawerLayout.closeDrawer(drawerContent);
			return;
		}
		if (popupMenu.close()) {
			return;
		}
		if (MarkerBubble.hideAll()) {
			return;
		}
		if (floatingMenu.collapse()) {
			return;
		}
		// While tracking or playing an adventure, back does nothing, so the app cannot be left by
		// accident.
		if (tracker != null && tracker.isTracking()) {
			return;
		}
		if (adventureActive) {
			return;
		}
		if (adventureLayer != null && adventureLayer.hasAdventure()) {
			// A loaded adventure blocks back. Otherwise the shown adventure is closed instead of
			// exiting.
			if (adventureLoaded) {
				return;
			}
			closeAdventure();
		} else if (AppBase.isOnline() && !AppBase.skipExitConfirmation()) {
			View view = DialogTitles.createTitle(super.getLayoutInflater(), R.drawable.ic_launcher,
					super.getString(R.string.app_name));
			new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityMap.this.exitApp();
						}
					}).setNegativeButton(R.string.label_no, null).setCustomTitle(view).show();
		} else {
			exitApp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (configHandler != null) {
			configHandler.onConfigChanged(newConfig);
		}
		if (compass != null) {
			compass.refresh();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_coordinates_type_dd) {
			return setCoordinatesType(Shared.CoordinatesType.DD);
		}
		if (itemId == R.id.action_coordinates_type_dmm) {
			return setCoordinatesType(Shared.CoordinatesType.DMM);
		}
		if (itemId == R.id.action_coordinates_type_dms) {
			return setCoordinatesType(Shared.CoordinatesType.DMS);
		}
		if (itemId == R.id.action_coordinates_type_egsa) {
			return setCoordinatesType(Shared.CoordinatesType.EGSA);
		}
		if (itemId == R.id.action_coordinates_type_utm) {
			return setCoordinatesType(Shared.CoordinatesType.UTM);
		}
		if (itemId == R.id.action_statistics_type_a) {
			return setStatisticsType(Shared.StatisticsType.TypeA);
		}
		if (itemId == R.id.action_statistics_type_b) {
			return setStatisticsType(Shared.StatisticsType.TypeB);
		}
		if (itemId == R.id.action_statistics_type_c) {
			return setStatisticsType(Shared.StatisticsType.TypeC);
		}
		Compass.Mode mode = Compass.Mode.OFF;
		if (itemId == R.id.action_compass_disable) {
			mode = Compass.Mode.OFF;
			map.k().a(0.0);
			map.k().b(0.0F);
		} else if (itemId == R.id.action_compass_enable_2d) {
			map.k().b(0.0F);
			mode = Compass.Mode.C2D;
		} else if (itemId == R.id.action_compass_enable_3d) {
			mode = Compass.Mode.C3D;
		}
		compass.setMode(mode);
		Preferences.getInstance().setCompassMode(mode);
		// 3D mode needs extra setup after the mode is stored. Turning the compass off zeroes its
		// angles.
		if (mode == Compass.Mode.C3D) {
			enable3dCompass();
		} else if (mode == Compass.Mode.OFF) {
			compass.setAngles(0.0F, 0.0F);
		}
		updateCompassButton();
		return true;
	}
}
