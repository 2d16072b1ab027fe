package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.AdventureLayer2;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventurePhotoLayer;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SiteMarkerLayer;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.TileAccessPolicy;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.userlocation.UserInfoList;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Activity that hosts the map together with the adventure, tracking, graph and navigation panels.
 * It handles the map, GPS, track, download and dialog callbacks it implements.
 */
public class ActivityMap extends FragmentActivity
		implements PointDialogFragment.PointListener, ActionQueue.Action, AdventureGraph.TouchListener,
		AvailableUpdatesButton.UpdatesHost, DownloadDialog.DownloadListener, PositionSharer.ShareHost,
		GpsListener, TrackRecorder.TrackListener,
		AdventurePlayer.PlayerListener, DownloadManager.AdventureListener,
		GestureListener, ProjectSelectDialog.ProjectSelectListener, ProjectPickerDialog.ProjectPickListener,
		Tracker.TrackingListener, TimeReceiver.TimeListener,
		org.oscim.map.c.a, org.oscim.map.c.b {

	/**
	 * Assigned to this activity in onCreate, before the layout is inflated, so code run from later
	 * onCreate steps can already reach it.
	 */
	public static ActivityMap instance = null;

	private RelativeLayout contentLayout;
	private RelativeLayout trackGraphAdventureFrame;
	private RelativeLayout trackGraphFrame;
	private RelativeLayout currentGraphFrame;

	private RelativeLayout directionsLayout;

	private AdventureGraph adventureGraph;

	private AdventureGraph adventureGraph2;

	private VerticalLine bigVerticalLine, smallVerticalLine;

	private TextView adventureName;
	private ImageView trackTypeIcon;

	private ImageView adventureSignImage;

	private StateButton adventureButton;
	private StateButton lockButton;
	private StateButton reverseButton;
	private StateButton pauseButton;
	private StateButton expandButton;
	private StateButton photoButton;
	private StateButton largePoiButton;
	private StateButton altPhotoButton;
	private AvailableAdventuresButton availableAdventuresButton;

	private RelativeLayout bigGraphLayout;
	private RelativeLayout bottomStatusFrame;
	private LinearLayout adventureInfoFrame;
	private RelativeLayout controlsLayout;

	private TextView adventureDirectionText;
	private TextView directionText;
	private TextView distanceText;

	private ImageDirection directionArrow;
	private ImageDirection compassArrow;

	private boolean autoFollow;
	private boolean initialFixReceived;
	private long lastUpdateTime;

	private long lastRecordedTime;
	private Rect systemInsets;
	private MarkerSymbol markerSymbol2;
	private RelativeLayout infoLayout;
	private StatusGpsInfo gpsInfoStatus;
	private StatusStatistics statusStatistics;

	private TextView latitudeText;
	private TextView longitudeText;
	private TextView altitudeText;
	private TextView altitudeText2;
	private TextView distanceText2;
	private boolean compassVisible;
	private TextView distanceLeftBigText;
	private TextView distanceRightBigText;
	private TextView altitudeBigText;

	private TextView distanceLeftSmallText;
	private TextView altitudeText3;
	private TextView altitudeSmallText;

	private TextView coordinatesText;
	private TextView altitudeTrackText;
	private TextView altitudeMaxText;

	private TextView accuracyText;
	private TextView bearingText;
	private TextView remainingDistanceText;

	private ImageView compassIcon;
	public ImageView bigDirectionImage;
	private NumberFormat numberFormat;

	private String adventureKey;
	private String mapName;

	private PathWorksControl pathWorksControl;
	private LqtWorksControl lqtWorksControl;

	private UserInfoList cameraController;
	private TrackRecorder editController;

	private EditTrackControl editTrackView;
	private AdventureLayer2 mapLayer2;

	private org.oscim.layers.tile.vector.labeling.b labelingLayer;
	private org.oscim.layers.tile.vector.labeling.b labelingLayer2;
	public TextView lengthText;
	private TimeReceiver timeReceiver;
	private FrameLayout drawerContent;
	public TextView ascentTimeText;
	public TextView difficultyText;

	public TextView emulationStartText;
	public TextView emulationStopText;
	private ActivityHooks accessChecker;

	private PowerManager.WakeLock wakeLock;
	private GestureTileLayer mapLayers;

	/**
	 * Pairs a track point with a flag saying whether it was snapped.
	 */
	private class TrackPointResult
	{
		private TrackPoint point;
		private boolean snapped;

		public TrackPointResult(TrackPoint point, boolean snapped)
		{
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

	private static class DirectionResources
	{
		public int arrowDrawable = R.drawable.ic_navigation_arrow_0;
		public int labelString = R.string.label_direction_string_315;
	}

	private class AdventureItemListener implements AdventurePhotoLayer.AdventureTapListener<AdventurePhotoItem>
	{
		@Override
		public boolean onTap(int index, AdventurePhotoItem item) {
			// Photo taps are consumed only while the tracker runs or an adventure is active.
			// Otherwise false lets the tap pass to other layers.
			if (tracker.isRunning() || adventureActive) {
				showAdventurePhoto(item.getAdventure(), item.getPhoto());
				return true;
			}
			return false;
		}

		@Override
		public boolean onTap(int index, PoiMarker item) {
			return false;
		}

		@Override
		public boolean onLongPress(int index, AdventurePhotoItem item) {
			return false;
		}

		@Override
		public boolean onLongPress(int index, PoiMarker item) {
			return false;
		}
	}

	private class SiteItemListener implements SiteMarkerLayer.SiteTapListener<SiteMarker>
	{
		@Override
		public boolean onTap(int index, SiteMarker item) {
			return false;
		}

		@Override
		public boolean onLongPress(int index, SiteMarker item) {
			return false;
		}
	}

	// The layer's tap callback goes to the long-press handler and its long-press callback to the tap handler.
	private class AdventureMarkerListener implements AdventureMarkerLayer.MarkerTapListener
	{
		public boolean onMarkerTap(int index, AdventureMarker marker) {
			openAdventure(marker.getAdventure());
			return true;
		}

		@Override
		public boolean onTap(int index, Object item) {
			return onMarkerLongPress(index, (AdventureMarker) item);
		}

		/**
		 * Always false, so a plain marker tap reaching this method is not consumed.
		 */
		public boolean onMarkerLongPress(int index, AdventureMarker marker) {
			return false;
		}

		@Override
		public boolean onLongPress(int index, Object item) {
			return onMarkerTap(index, (AdventureMarker) item);
		}
	}

	private class AdventureItemTapListener implements PoiMarkerLayer.PoiListener<PoiMarker> {

		@Override
		public boolean onPoiTap(int index, PoiMarker item) {
			return false;
		}

		@Override
		public boolean onPoiLongPress(int index, PoiMarker item) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Shared.AppConfig.isFcmLocation()) {
			cameraController = new UserInfoList();
		}

		TileAccessPolicy.configure(Preferences.getInstance().getAdventureBoundary());

		// These fields hold the meters text with a leading space and the at-meters text with a
		// trailing space, ready to be joined to a number.
		adventureKey = " " + super.getString(R.string.meters);
		mapName = super.getString(R.string.at_meters) + " ";

		instance = this;
		scheduleLocationRefresh();

		timeReceiver = new TimeReceiver(this);

		super.setContentView(R.layout.activity_map);

		accessChecker = AppBase.getInstance().getStorage();
		accessChecker.attach(this);
		updateActionBar(super.getActionBar());

		DatabaseManager.init(this);

		numberFormat = NumberFormat.getInstance();

		saveState();

		createFloatingMenu();

		setupNavigationDrawer(super.getActionBar());

		compassIcon = (ImageView)super.findViewById(R.id.imgCross);

		bottomStatusFrame = (RelativeLayout)super.findViewById(R.id.frameBottomStatus);
		infoLayout = (RelativeLayout)super.findViewById(R.id.frameStatus1);
		gpsInfoStatus = (StatusGpsInfo) super.findViewById(R.id.frameStatus2);
		statusStatistics = (StatusStatistics) super.findViewById(R.id.frameStatus3);

		latitudeText = (TextView) super.findViewById(R.id.txtStatus1);
		longitudeText = (TextView) super.findViewById(R.id.txtStatus2);

		altitudeText = (TextView) super.findViewById(R.id.txtStatus3);
		altitudeText2 = (TextView) super.findViewById(R.id.txtStatus4);
		distanceText2 = (TextView) super.findViewById(R.id.txtDistance);

		contentLayout = (RelativeLayout)super.findViewById(R.id.frameGraphAdventureSimulation);
		// The graph frames start hidden. currentGraphFrame starts as the track frame until another
		// frame is chosen.
		contentLayout.setVisibility(View.GONE);

		trackGraphAdventureFrame = (RelativeLayout)super.findViewById(R.id.frameGraphAdventureTrack);
		trackGraphAdventureFrame.setVisibility(View.GONE);

		trackGraphFrame = (RelativeLayout)super.findViewById(R.id.frameGraphTrack);
		trackGraphFrame.setVisibility(View.GONE);

		currentGraphFrame = trackGraphFrame;

		adventureGraph = (AdventureGraph)super.findViewById(R.id.adventureGraphBig);
		// Only the big graph reports touches. The small one is drawn in simple mode.
		adventureGraph.setOnTouchListener(this);
		adventureGraph2 = (AdventureGraph)super.findViewById(R.id.adventureGraphSmall);
		adventureGraph2.setSimple(true);

		adventureName = (TextView)super.findViewById(R.id.txtAdventureNameBig);
		trackTypeIcon = (ImageView) super.findViewById(R.id.imgAdventureTypeBig);
		adventureSignImage = (ImageView) super.findViewById(R.id.imgAdventureSign);

		((StateButton)super.findViewById(R.id.imgAdventureDetailsBig)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View button) {
			openAdventureDetails();
		}});
		((StateButton)super.findViewById(R.id.imgAdventureDetailsSmall)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View button) {
			openAdventureDetails();
		}});

		adventureButton = ((StateButton) super.findViewById(R.id.imgAdventureRunBig));
		adventureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) { toggleSimulation(); }
		});

		lockButton = ((StateButton) super.findViewById(R.id.imgAdventureLock));
		lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) { stopIfAdventure(); }
		});

		reverseButton = ((StateButton) super.findViewById(R.id.imgAdventureReverse));
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) { reverseAdventure(); }
		});

		pauseButton = ((StateButton) super.findViewById(R.id.imgAdventurePause));
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) { pauseAdventure(); }
		});

		bigGraphLayout = (RelativeLayout)super.findViewById(R.id.layoutGraphBig);

		expandButton = (StateButton) super.findViewById(R.id.imgAdventureHide);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) { toggleBottomPanel(); }
		});

		photoButton = (StateButton) super.findViewById(R.id.imgPhotoLarge);
		photoButton.setTag("");
		photoButton.setVisibility(View.GONE);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recenterMap();
			}
		});

		availableAdventuresButton = (AvailableAdventuresButton) super.findViewById(R.id.imgAvailableAdventures);

		largePoiButton = (StateButton) super.findViewById(R.id.imgPoiLarge);
		largePoiButton.setTag(0);
		largePoiButton.setVisibility(View.GONE);
		largePoiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoiDetails();
			}
		});

		altPhotoButton = (StateButton) super.findViewById(R.id.imgPoiSmall);
		altPhotoButton.setTag(0);
		altPhotoButton.setVisibility(View.GONE);
		altPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoiDetails();
			}
		});

		setStatisticsType(Preferences.getInstance().getStatisticsType());
		setupPopupMenu();
		bigVerticalLine = (VerticalLine)super.findViewById(R.id.lineGraphVerticalBig);
		smallVerticalLine = (VerticalLine)super.findViewById(R.id.lineGraphVerticalSmall);

		directionsLayout = (RelativeLayout) super.findViewById(R.id.frameAdventureEmulationBig);
		directionsLayout.setVisibility(View.INVISIBLE);

		distanceLeftBigText = (TextView)super.findViewById(R.id.txtDistanceLeftBig);
		distanceRightBigText = (TextView)super.findViewById(R.id.txtDistanceRightBig);
		altitudeBigText = (TextView)super.findViewById(R.id.txtAltitudeBig);

		distanceLeftSmallText = (TextView)super.findViewById(R.id.txtDistanceLeftSmall);
		altitudeText3 = (TextView)super.findViewById(R.id.txtDistanceRightSmall);
		altitudeSmallText = (TextView)super.findViewById(R.id.txtAltitudeSmall);

		coordinatesText = (TextView)super.findViewById(R.id.txtDistanceLeftTrack);
		altitudeTrackText = (TextView)super.findViewById(R.id.txtAltitudeTrack);
		altitudeMaxText = (TextView)super.findViewById(R.id.txtAltitudeMax);

		accuracyText = (TextView)super.findViewById(R.id.txtAltitudeMin);
		bearingText = (TextView)super.findViewById(R.id.txtSpeed);
		remainingDistanceText = (TextView)super.findViewById(R.id.txtSpeedAvg);

		adventureInfoFrame = (LinearLayout) super.findViewById(R.id.frameAdventureInfo);
		adventureInfoFrame.setVisibility(View.INVISIBLE);

		controlsLayout = (RelativeLayout) super.findViewById(R.id.frameNavigation);
		controlsLayout.setVisibility(View.GONE);

		RelativeLayout topContainer = (RelativeLayout)super.findViewById(R.id.frameControlsTop);
		// systemInsets has to be non-null here. Its top value pushes the top controls below the
		// status bar and action bar.
		topContainer.setPadding(0, systemInsets.top, 0, 0);

		adventureDirectionText = (TextView)super.findViewById(R.id.txtAdventureDirection);
		directionText = (TextView)super.findViewById(R.id.txtNavigation);
		distanceText = (TextView)super.findViewById(R.id.txtMeters);

		directionArrow = (ImageDirection)super.findViewById(R.id.imgNavigation);
		compassArrow = (ImageDirection)super.findViewById(R.id.imgDirection);

		if(Shared.AppConfig.isSupportsSigns()) {
			if(Shared.AppConfig.getSignType() == Sign.Type.Simple) {
				pathWorksControl = (PathWorksControl)super.findViewById(R.id.pathWorksControl);
				lqtWorksControl = (LqtWorksControl)super.findViewById(R.id.lqtWorksControl);
			}
		}

		bigDirectionImage = (ImageView) super.findViewById(R.id.imgAdventureDirectionBig);

		lengthText = (TextView)super.findViewById(R.id.txtAdvLength);
		ascentTimeText = (TextView)super.findViewById(R.id.txtAdvTime);
		difficultyText = (TextView)super.findViewById(R.id.txtAdvDifficult);

		emulationStartText = (TextView)super.findViewById(R.id.txtEmulationStart);
		emulationStopText = (TextView)super.findViewById(R.id.txtEmulationStop);

		editTrackView = (EditTrackControl) super.findViewById(R.id.editControl);
		editTrackView.setOnStopListener(new EditTrackControl.EditTrackListener() {
			@Override
			public void onStop() {
				// Both edit callbacks use editController, which must be set before the edit
				// control can fire.
				editController.finish();
			}

			@Override
			public void onConvert() {
				editController.clear();
			}
		});

		// drawerContent can be null when no drawer layout is present. In that case no padding is
		// applied.
		if(drawerContent != null)
			drawerContent.setPadding(0, systemInsets.top, 0, 0);

		disablePermanentMenuKey2();

		DownloadManager.getInstance().addListener(this);

		initMapLayers();

		// The slide transition applies when the app was resumed or is not the Sollerix brand.
		if(AppBase.isResumed() || !AppBase.isSollerixBrand())
			super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);

		ActionQueue.push(this);

		AppBase.getInstance().onActivityStop(this);

		accessChecker.onActivityDestroyed(this);

		VectorMapProvider.checkForUpdate(this);

		Intent intent = super.getIntent();
		if( intent != null)
		{
			final Bundle extras = intent.getExtras();

			if(extras != null) {
				Handler handler = new Handler();
				// Handlers created here bind to the main thread, so both runnables run on the UI
				// thread. Both use 750 ms, and this one is queued first, so it reaches its due
				// time first and the arguments are handled before initOnStart.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityMap.this.handleArguments(extras);
					}
				}, 750);
			}

			// Only scheduled when getIntent() returned an intent, so initOnStart runs only in that
			// case. runOnUiThread runs its body at once because the handler is already on the UI
			// thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityMap.this.initOnStart();
						}
					});
				}
			}, 750);

		}

		onLayoutHook();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.main, menu);

		boolean supportsSigns = Shared.AppConfig.isSupportsSigns();
		boolean simpleSign = supportsSigns && Shared.AppConfig.getSignType() == Sign.Type.Simple;
		// The app-info item needs the brand and a non-empty application tag. Even then it stays
		// hidden in simple-sign configurations.
		boolean appInfo = AppBase.isSollerixBrand() &&
				Shared.AppConfig.getApplicationTag().length() > 0;

		MenuItem item = menu.findItem(R.id.action_app_info);
		if(item != null)
		{
			if(appInfo)
				item.setVisible(!simpleSign);
			else
				item.setVisible(false);
		}

		// Unlike action_app_info, the pois and sites items are looked up without a null check, so
		// R.menu.main must contain them.
		if(!Shared.AppConfig.isSupportsPois())
			menu.findItem(R.id.action_pois).setVisible(false);

		// Sites apps always hide the pois item and show the sites item with the help title and the
		// menu icon.
		if(Shared.AppConfig.getAppType() == Shared.AppType.Sites)
		{
			menu.findItem(R.id.action_pois).setVisible(false);
			menu.findItem(R.id.action_sites).setVisible(true).setTitle(AppBase.getInstance().getHelpRes()).setIcon(AppBase.getInstance().getMenuRes() );
		}

		return true;
	}


	@Override
	protected void onDestroy() {
		// Resources are released before the framework's own destroy handling runs.
		releaseResources();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key is consumed to toggle the tip, so the options menu does not open
		// from it.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			toggleTip();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		syncHook();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// configHandler gets the first chance at a menu item. Anything it does not handle goes to
		// the default handling.
		if(configHandler != null && configHandler.handleMenuItem(item))
			return true;

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Unlike onCreate, extras from a new intent are handled at once. getExtras() may still be
		// null here.
		if(intent == null) return;

		super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
		handleArguments(intent.getExtras());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (onMenuAction(id)) return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The activity stops being current and the map is locked before the map view pauses. The
	 * position is saved before the tracker pauses.
	 */
	@Override
	protected void onPause() {
		unregisterTimeReceiver(false);

		AppBase.setCurrentActivity((Activity)null);
		mapLocked = true;

		if(mapView != null)
			mapView.onPause();

		if(compass != null)
			compass.stop();

		saveMapPosition();

		if(tracker != null)
			tracker.pause();

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if(configHandler != null)
			configHandler.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppBase.setCurrentActivity(this);

		TrackingService.resumeTracking();

		ActionQueue.dropOldest();

		AppBase.setActivityType(Shared.AppActivityType.Map);

		try {
			// A preference that is not a number makes parseInt throw. The catch then logs it and
			// skips every later resume step in this block: map view, overlay, compass and the
			// delayed tracker restart. mapLocked is still cleared after the catch.
			int coordinatesType = Integer.parseInt(Preferences.getInstance().getCoordinatesOutput());
			setCoordinatesType(Shared.CoordinatesType.fromCode(coordinatesType));

			if(mapView != null)
				mapView.onResume();

			if(overlayLayer != null)
				overlayLayer.resume();

			if(compass != null)
				compass.start();

			// Tracker updates restart 500 ms after resume rather than at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					resumeTrackerUpdates();
				}
			}, 500);

		} catch(Exception ex) {
			AppBase.getInstance().getLogger().log(ex);
		}
		// Cleared even when the block above threw, so the map is never left locked after a resume.
		mapLocked = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		AppBase.setCurrentActivity((Activity)null);
		mapLocked = true;

		if(mapView != null)
			mapView.onPause();

		saveMapPosition();

		saveMapPosition();

		pauseUpdates(true);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// syncHook runs for every trim level except TRIM_MEMORY_MODERATE, including the levels
		// sent when the UI is hidden.
		if(level != ComponentCallbacks2.TRIM_MEMORY_MODERATE)
			syncHook();
	}

	public void releaseMapLayer()
	{
		// Does nothing when no group layer exists.
		if(groupLayer == null) return;

		groupLayer.release();
	}

	/**
	 * Top is the status-bar height (API 21 and later only) plus the theme's action bar size.
	 * Bottom is the navigation-bar height for the current orientation, or 0 before API 21. For
	 * example, at 3x density a 24dp status bar and a 56dp action bar give top = 72 + 168 = 240 px.
	 */
	@SuppressLint("NewApi")
	public Rect getSystemInsets() {
		Rect rect = new Rect();

		boolean isLollipop = Build.VERSION.SDK_INT >= 21;

		Resources resources = this.getResources();
		if(isLollipop) {
			// getIdentifier returns 0 when the system has no such dimension, so the height is then
			// left at 0.
			int idx = resources.getIdentifier("status_bar_height", "dimen", "android");
			if(idx > 0) {
				rect.top = resources.getDimensionPixelSize(idx);
				setStatusBarHeight(rect.top);
			}
		}

		TypedArray attributes = this.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// If the theme lacks actionBarSize, 0 is added. The TypedArray has to be recycled after
		// reading.
		rect.top += (int) attributes.getDimension(0, 0);
		attributes.recycle();

		if(isLollipop)
		{
			int idx = resources.getIdentifier(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
					"navigation_bar_height" :"navigation_bar_height_landscape", "dimen", "android");
			if(idx > 0) {
				rect.bottom = resources.getDimensionPixelSize(idx);
			}
		}

		return rect;
	}

	public org.oscim.map.c getMap() {
		return map;
	}


	/**
	 * With maps disabled, the subtitle is the short application text, falling back to the current
	 * map's title when that text is empty. It goes only to configHandler when one exists. With
	 * maps enabled, currentMap must be non-null, and the title goes to both the action bar and
	 * configHandler.
	 */
	public void updateSubtitle() {
		String title;
		if(!AppBase.getInstance().areMapsEnabled()) {
			title = Shared.AppConfig.getApplicationTextShort();

			if(title.length() == 0 && currentMap != null) {
				title = currentMap.getTitle();
				if (title == null) {
					title = accessChecker.transformTitle(title);
				}
			}

			if(configHandler == null)
				getActionBar().setSubtitle(title);
			else {
				configHandler.setSubtitle(title);
				return;
			}

		} else {
			title = currentMap.getTitle();
			// A map without a title leaves the existing subtitle unchanged.
			if (title == null) return;

			getActionBar().setSubtitle(title);

			if(configHandler == null)
				return;

			configHandler.setSubtitle(title);
		}
	}

	public boolean openSigns() {
		Intent intent = new Intent(this, ActivitySigns.class);
		super.startActivity(intent);

		return true;
	}

	public boolean openAdventures()
	{
		org.oscim.core.a rect = map.a(0);
		// When no area is returned, no screen opens, but the call still reports the action as
		// handled.
		if(rect == null) return true;

		Intent intent = new Intent(this, ActivityAdventures.class);
		intent.putExtra("lat_min", rect.g());
		intent.putExtra("lat_max", rect.e());
		intent.putExtra("lon_min", rect.h());
		intent.putExtra("lon_max", rect.f() );

		// Request codes 1002 here and 1005 in openFavorites identify the result when it comes back
		// to this activity.
		super.startActivityForResult(intent, 1002);

		return true;
	}

	public boolean openSites()
	{
		Intent intent = new Intent(this, ActivitySites.class);
		super.startActivity(intent);

		return true;
	}

	public boolean openFavorites() {
		Intent intent = new Intent(this, ActivityFavorites.class);
		super.startActivityForResult(intent, 1005);
		return true;
	}

	@Override
	public void pauseAdventure() {
		// Does nothing when no adventure is active.
		if (activeAdventure == null) return;
		activeAdventure.pause();
	}

	/**
	 * Pairs an adventure list with its markers. The constructor keeps the references it is given.
	 */
	private static class AdventureBundle
	{
		AdventureList adventure;
		ArrayList<AdventureMarker> adventures;

		AdventureBundle(AdventureList adventure, ArrayList<AdventureMarker> adventures )
		{
			this.adventure = adventure;
			this.adventures = adventures;
		}
	}

}
