/*
 * Holds process-wide state for the app in statics reached through static accessors: the instance,
 * the current activity, the resumed flag, the activity type, the track point and the brand flag.
 * init runs startup in dependency order. It loads the configuration before reading the application
 * id, sets up storage before the crash logger that writes under it, and opens the database before
 * checking adventure state. Subclasses supply the build config, adventure service and tile service
 * classes and the regions, which drive the service intents and the tile set name. The logger,
 * hooks and recorded class names are created lazily on first use.
 */
package sollerix.lib;

import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.crash.CrashReporter;
import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.fcm.DeviceRegistrar;
import sollerix.lib.fcm.FcmNotifier;
import sollerix.lib.fcm.MessageListener;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.imagecache.CachedImageList;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.poi.PoiThemeRegistry;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.PositionUploader;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrailSignCache;
import sollerix.lib.utils.LocaleDefaults;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import org.oscim.core.MapPosition;

/**
	 * Base class for the applications built on this library.
	 */
public abstract class AppBase extends Application {

		/**
		 * The single application instance, set when it is constructed.
		 */
		@SuppressLint("StaticFieldLeak")
		private static AppBase app;
		/**
		 * BaseActivity sets this in onResume and clears it in onPause, so it is null while no
		 * activity of this app is in the foreground.
		 */
		@SuppressLint("StaticFieldLeak")
		private static Activity currentActivity;
		private static boolean resumed;
		private static Shared.AppActivityType activityType = Shared.AppActivityType.None;
		/**
		 * @var Local flag for brand type
		 */
		private static boolean ownBrand;
		private static TrackPoint trackPoint;
		private static int lastId = -1;
		/**
		 * The services provider for this type of application
		 */
		protected InfoFeature services;
		private ActivityHooks storage;
		private CachedImageList loader;
		private CrashReporter logger;
		/**
		 * Starts true and is overwritten in init from the configuration's region support.
		 */
		private boolean mapsEnabled = true;
		/**
		 * Stays null until recordClassName first runs, and repeated names are kept; while it is
		 * null, clearPreferences skips the per-name resets.
		 */
		private ArrayList<String> recordedNames;

		/**
		 * Create the main application instance
		 */
		public AppBase() {
				// Every static accessor goes through this instance, so getContext and
				// getDefaultDisplay throw NullPointerException before construction or after
				// finalize clears it.
				app = this;
		}

		public static Display getDefaultDisplay() {
				final WindowManager display = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
				return display.getDefaultDisplay();
		}

		public static void resetState() {
		}

		/**
		 * Reset the tracking and legend preferences and those of the recorded class names
		 */
		private void clearPreferences() {
				// Tracking is switched off and the legend returns to page 0 on every call, whether
				// or not any class names were recorded.
				Preferences.getInstance().setTrackingEnabled(false);
				Preferences.getInstance().setLegendSelectedPage(0);

				if (recordedNames != null) {
						Preferences pref = Preferences.getInstance();
						// Each recorded name gets its list index and expanded state set to 0; a
						// duplicate name is just reset twice.
						for (String item : recordedNames) {
								pref.setListItemIndex(item, 0);
								pref.setItemExpanded(item, 0, 0);
						}
				}

				// Free memory
				try {
						// Only requests a collection; any exception is swallowed.
						System.gc();
				} catch (Exception ex) {
				}
		}

		public static void setActivityType(Shared.AppActivityType type) {
				activityType = type;
		}

		public static void setTrackPoint(TrackPoint point) {
				trackPoint = point;
		}

		public static void setCurrentActivity(Activity activity) {
				currentActivity = activity;
		}

		public static void toggleService(Intent serviceIntent, boolean enable) {
				if (enable) {
						// From Android O on, a service started this way must call startForeground
						// shortly after it starts, or the platform stops the app.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
								app.startService(serviceIntent);
						} else {
								app.startForegroundService(serviceIntent);
						}
				} else {
						app.stopService(serviceIntent);
				}
		}

		public static void setResumed(boolean b) {
				resumed = b;
		}

		public static boolean hasAppPrefix(String name) {
				// A plain prefix test: for an application id "a.b", the name "a.b.x" matches but
				// "a.bc" matches as well.
				String apid = Shared.AppConfig.getApplicationId();
				return name.startsWith(apid);
		}

		/**
		 * Returns the application context
		 */
		public static Context getContext() {
				return app.getApplicationContext();
		}

		public static AppBase getInstance() {
				return app;
		}

		public static Activity getCurrentActivity() {
				return currentActivity;
		}

		public static boolean isResumed() {
				return resumed;
		}

		public static Shared.AppActivityType getActivityType() {
				return activityType;
		}

		public static TrackPoint getTrackPoint() {
				return trackPoint;
		}

		public static boolean isOwnBrand() {
				return ownBrand;
		}

		Class<?> getConfigClass() {
				// Package-private, and it returns the library's own BuildConfig, not the subclass
				// class from getBuildConfigClass.
				return BuildConfig.class;
		}

		/**
		 * @return Returns the service provider
		 */
		public InfoFeature getServices() {
				return services;
		}

		public boolean areMapsEnabled() {
				return mapsEnabled;
		}

		public CachedImageList getLoader() {
				return loader;
		}

		/**
		 * Create the intent for the tracking service.
		 */
		public Intent newTrackingIntent() {
				return new Intent(this, TrackingService.class);
		}

		/**
		 * Create the intent for the tile download service, stopping the service
		 * first if it is running
		 */
		public Intent newTileDownloadIntent() {
				// The service is stopped before the intent is returned, so a later start with this
				// intent begins from a stopped service.
				Intent intent = new Intent(this, getTileServiceClass());
				if (TileDownloadService.isRunning()) {
					super.stopService(intent);
				}
				return intent;
		}

		public CrashReporter getLogger() {
				if (logger == null) {
						// The log path depends on StorageDirs.getBaseDirectory, so
						// StorageDirs.init must run before the first call; init keeps that order.
						logger = new CrashReporter(this, StorageDirs.getBaseDirectory() + File.separator + "log", false);
				}

				return logger;
		}

		/**
		 * Reset the preferences after a delay of one second
		 */
		public void clearPreferencesLater() {
				// The Handler binds to the calling thread's looper, so this must run on a looper
				// thread such as the main thread.
				Handler handler = new Handler();
				Runnable delayedTask = new Runnable() {
						@Override
						public void run() {
								clearPreferences();
						}
				};
				handler.postDelayed(delayedTask, 1000);
		}

		public void onSetup() {
		}

		public boolean requiresLogin() {
				return false;
		}

		public MessageListener createMessaging(Context context) {
				return new FcmNotifier(context);
		}

		/**
		 * Record the referenced class name to allow preference clearing
		 */
		public String recordClassName(Object object) {
				if (recordedNames == null) {
						recordedNames = new ArrayList<>();
				}
				// An instance of ActivityMap is recorded as "ActivityMap"; the name is also
				// returned for the caller's own preference keys.
				String name = object.getClass().getSimpleName();
				recordedNames.add(name);
				return name;
		}

		public void onViewAttached(VerticalTextView text) {
		}

		@Override
		protected void attachBaseContext(Context base) {
				super.attachBaseContext(base);
				// Runs after super.attachBaseContext and before onCreate, so classes in secondary
				// dex files can be loaded from then on.
				MultiDex.install(this);
		}

		/**
		 * This is used to acquire the build configuration settings
		 */
		public abstract Class<?> getBuildConfigClass();

		public abstract Class<?> getAdventureServiceClass();

		/**
		 * Return the name of the tile set for the regions of the application
		 */
		public String getTileSuffix(boolean otopo) {
				// Example: the Sifnos app returns only Greece, so when the map filter matches
				// "geoworks" the result is "tn_gr" with otopo true and "tn_en" with otopo false;
				// every other case gives "otopo".
				MapRegion[] regions = getRegions();
				
		    boolean greece = false, france = false;
		    for (MapRegion region : regions) {
		    		if (region == MapRegion.Greece) greece = true;
		    		if (region == MapRegion.France) france = true;
		    }
		    if (greece && Shared.AppConfig.matchesMapFilter("geoworks")) {
						return otopo ? "tn_gr" : "tn_en";
				} else if (france) {
						return "otopo";
				} else {
						return "otopo";
				}
		}

		public void onActivityStart(Activity activity) {
		}

		public boolean acceptsName(String name) {
				return true;
		}

		public Intent createMapIntent(boolean fullMap) {
				Intent mapIntent = new Intent(this, getAdventureServiceClass());
				// The extra is the inverse of fullMap: fullMap true puts SKIP_MAP false.
				mapIntent.putExtra("SKIP_MAP", !fullMap);
				return mapIntent;
		}

		public abstract Class<?> getTileServiceClass();

		public void onActivityStop(Activity activity) {
		}

		public abstract MapRegion[] getRegions();

		@Override
		protected void finalize() throws Throwable {
				// The static is cleared only if it still refers to this instance.
				if (app == this)
						app = null;
				super.finalize();
		}

		/**
		 * Create the registration service
		 */
		public DeviceRegistrar createRegistration() {
				return new DeviceRegistrar();
		}

		public boolean isDevBuild() {
				return false;
		}

		public ActivityHooks getStorage() {
				// Created on first access through createStorage, which subclasses can override to
				// supply their own hooks.
				if (storage == null) {
						storage = createStorage();
				}
				return storage;
		}

		protected ActivityHooks createStorage() {
				return new ActivityHooks();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				LocaleDefaults.onApplicationConfigChanged(this, newConfig);
		}

		@Override
		public void onCreate() {
				super.onCreate();
		}

		/**
		 * Returns true if the low eight bits of the app mask are all set.
		 */
		public boolean isAllFlagsSet() {
				// Example: a mask of 0x1FF gives 0xFF and returns true; 0xFE returns false because
				// bit 0 is clear.
				return (Preferences.getInstance().getAppMask() & 255) == 255;
		}

		public MapPosition createSettings() {
				return new MapPosition();
		}

		public void init() {
				org.oscim.android.AndroidAssets.init(this);
				PoiThemeRegistry.init(this);
				// Must run before getApplicationId on the next line.
				Shared.initAppConfig();

				String apid = Shared.AppConfig.getApplicationId();
				// The brand is the text before the first dot, so "geoworks.adventures.sifnos"
				// gives "geoworks" and sets ownBrand; with no dot, or a dot at index 0, the whole
				// id is compared.
				int brandLen = apid.indexOf(".");
				if (brandLen > 0) {
						apid = apid.substring(0, brandLen);
				}
				ownBrand = apid.equals("geoworks") || apid.equals("trailmark");

				ActionQueue.reset();

				Preferences.init(this);

				// Must run before getLogger further down, whose log directory lies under the
				// storage base directory.
				StorageDirs.init(this, Shared.AppConfig.getStoragePath());
				TrackingData.initUnits(this);

				VectorMapProvider.initialize();

				DebugFlags.loadDebugFile();
				TrailSignCache.loadSigns(this);
				mapsEnabled = Shared.AppConfig.isSupportsRegion();

				// Install the exception logger
				Thread.setDefaultUncaughtExceptionHandler(getLogger());

				// The database is opened before AdventuresTable checks its shared state.
				DatabaseManager.init(this);
				AdventuresTable.checkSharedState();

				// The service provider is set before the image loader and download manager are
				// created.
				initServices();
				loader = new CachedImageList();

				DownloadManager.create();

				PositionUploader.loadSettings();
		}

		public int getStartIconRes() {
				return R.drawable.ic_start_pois;
		}

		public int getMenuRes() {
				return 0;
		}

		public int getHelpRes() {
				return 0;
		}

		public float getDefaultZoom() {
				// Subclasses override this for a different starting zoom.
				return 30;
		}

		public String getDefaultMapName() {
				return null;
		}

		public Site createSite() {
				return new Site();
		}

		public void reloadPreferences() {
				// Reruns the same initialisation that init uses to reload stored values.
				Preferences.init(this);
		}

		public void initServices() {
				services = new InfoScreenProvider();
				try {
						// Registration failures are swallowed so that startup continues without
						// it.
						createRegistration().register();
				} catch (Exception e) {
				}
		}
}
