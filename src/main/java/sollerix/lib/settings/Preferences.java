/*
 * Wraps the app's default SharedPreferences in one shared object whose typed getters each supply a
 * fallback when a key is absent or, in some getters, unparseable. Each write goes through a put
 * method that commits at once. Several values are cached in fields and read from storage only
 * while the cache is empty. The constructor sets the language flags, stores a default route source
 * when no positive one is stored, and measures the settings icon width. Static helpers forward to
 * the same instance, so getInstance or init must have run before they are used.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.maps.providers.TileAccessPolicy;
import sollerix.lib.routing.Route;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;

import org.oscim.core.MapPosition;

public class Preferences {

    /**
     * Key names shared by matching getters and setters. A getter and setter must use the same
     * constant, or they read and write different entries.
     */
    private static final String mapMaskKey = "mapMask";
    private static final String zoomLevelKey = "zoomLevel";
    private static final String mapScaleKey = "mapScale";
    private static final String mapLatitudeKey = "mapLatitude";
    private static final String mapLongitudeKey = "mapLongitude";
    private static final String systemKey = "sys";
    private static final String activityTypeKey = "activityType";
    private static final String appMaskKey = "appMask";
    private static final String compassModeKey = "compassMode";
    private static final String tileSourceKey = "tileSource";
    private static final String useOnlyWiFiKey = "useOnlyWiFi";
    private static final String trackColorTypeKey = "trackColorType";

    /**
     * Defaults are kept as strings because the matching getters read these values with getString
     * and then parse them.
     */
    private static final String defaultConnectionTimeOut = "30";
    private static final String defaultScriptTimeOut = "60";
    private static final String defaultGpsIdleInterval = "30";
    private static final String defaultGpsTimeInterval = "1";

    private static final String defaultShareLocationInterval = "5";

    private static final String defaultGpsTrackGeneralization = "3";
    private static final String defaultViewTrackGeneralization = "0";

    /**
     * Created on first getInstance call or replaced by init. Static helpers that touch it directly
     * rely on one of those having run.
     */
    private static Preferences instance = null;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * The map mask, map path and tile source caches count as unloaded while empty. An empty stored
     * value is therefore read again on every call.
     */
    private String cachedMapMask = null, cachedMapPath;
    private String cachedTileSource = null;
    /**
     * A cachedAppMask of 0 means not loaded yet, so a stored mask of 0 is re-read each time. The
     * unit and speed caches hold the last parsed value.
     */
    private int cachedAppMask, cachedUnitSystem = 0, cachedSpeedSystem = 0, defaultAppMask, mapIconWidth;
    private String cachedVisiblePoiCategory = "";
    /**
     * Filled lazily by getAdventureBoundary and replaced by setAdventureBoundary.
     */
    private BoundingBox adventureBoundary = null;

    private boolean isGreek, isFrench, isGerman;

    private Preferences(Context c) {
        context = c;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A unique id above 1000 gives 0xFFFF0, which is 0xFFFF shifted left four bits; any other
        // id gives 0xFFFF. This value is used only when no appMask is stored.
        defaultAppMask = (Shared.AppConfig.getUniqueId() > 1000 ? 0xFFFF0 : 0xFFFF);

        // The route source default checks the app's regions, not the language flags, so these two
        // calls can run in either order.
        initLanguageFlags();
        initRouteSource();

        // The bitmap is decoded only to measure its width and is recycled straight away to free
        // its pixels.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_settings);
        mapIconWidth = b.getWidth();
        b.recycle();
    }

    public static Preferences getInstance() {
        // Uses the application context from AppBase, so this works before any activity has called
        // init.
        if (instance == null)
            instance = new Preferences(AppBase.getContext());
        return instance;
    }

    public static void init(Context c) {
        // Replaces any existing instance, which drops every cached value and re-runs the
        // constructor's defaults.
        instance = new Preferences(c);
    }

    public static void setTileSource(String tileSource) {
        instance.setTileSourceValue(tileSource);
    }

    public static void setMapPosition(MapPosition mapPosition) {
        // Each setter commits separately, so three writes hit storage. Values are narrowed to
        // float by putDouble.
        instance.setMapLatitude(mapPosition.getLatitude());
        instance.setMapLongitude(mapPosition.getLongitude());
        instance.setMapScale(mapPosition.getScale());
    }

    public static void setFirebaseTokenValidated(boolean value) {
        getInstance().putBoolean("firebaseTokenValidated", value);
    }

    public static String getTileSource() {
        return instance.loadTileSource();
    }

    public static void setMapPath(String newPath) {
        instance.setMapPathValue(newPath);
    }

    public static String getMapPath() {
        return instance.getMapPathValue();
    }

    public static String getVectorMapPath() {
        String mapPath = instance.getMapPathValue();
        // Appends vector directly with no separator. For example, /maps/ becomes /maps/vector. A
        // null or empty path gives null.
        return mapPath == null || mapPath.length() == 0 ? null : mapPath + "vector";
    }

    public static String getMapMask() {
        return instance.getMapMaskValue();
    }

    public static boolean isGreekMode() {
        return instance.isGreekLanguage();
    }

    public static boolean isFrenchMode() {
        return instance.isFrenchLanguage();
    }

    public static boolean isGermanMode() {
        return instance.isGermanLanguage();
    }

    public static MapPosition getMapPosition() {
        double lat = instance.getMapLatitude();
        double lon = instance.getMapLongitude();
        double scale = instance.getMapScale();
        // A latitude or longitude of exactly 0, as written by resetMapPosition or present when
        // nothing is stored, counts as no saved position and falls back to AppBase defaults.
        if (lat == 0 || lon == 0)
            return AppBase.getInstance().createSettings();

        MapPosition rv = new MapPosition();
        rv.setPosition(lat, lon);
        rv.setScale(scale);
        return rv;
    }

    public static void resetMapPosition() {
        // Zeroing both coordinates makes getMapPosition return the defaults from AppBase.
        instance.setMapLatitude(0.0);
        instance.setMapLongitude(0.0);
        instance.setMapScale(0.0);
    }

    public boolean isGreekLanguage() {
        return isGreek;
    }

    public boolean isFrenchLanguage() {
        return isFrench;
    }

    public boolean isGermanLanguage() {
        return isGerman;
    }

    public int getAppMask() {
        // Only a zero cache triggers a read, so a later write to appMask is not seen until a new
        // instance is made.
        if (this.cachedAppMask == 0)
            this.cachedAppMask = getInt(appMaskKey, defaultAppMask);
        return cachedAppMask;
    }

    public Route.RouteSource getRouteSource() {
        String key = "routeSource";
        String value = getString(key, "0");

        int index = 0;
        // A non-numeric stored code falls back to 0, the same code used when the key is missing.
        try {
            index = Integer.parseInt(value);
        }
        catch (Exception ex) {
            index = 0;
        }

        return Route.RouteSource.fromCode(index);
    }

    /**
     * Runs from the constructor, so every new instance writes a route source when none with a
     * positive code is stored.
     */
    public void initRouteSource() {
        String key = "routeSource";
        String value = getString(key, "0");

        int index = 0;
        try {
            index = Integer.parseInt(value);
        }
        catch (Exception ex) {
            index = 0;
        }

        // Only a positive stored code is kept. A missing, unparseable, zero or negative code is
        // replaced by the default, or by SolleRix when Greece is among the regions.
        if (index > 0)
            return;

        Route.RouteSource rs = Route.RouteSource.defaultSource();

        MapRegion[] regions = AppBase.getInstance().getRegions();
        // Every region is checked, so Greece anywhere in the list selects SolleRix.
        for (MapRegion r: regions)
            if (r == MapRegion.Greece)
                rs = Route.RouteSource.SolleRix;

        // Saving here means later calls see a positive code and leave the choice alone.
        setRouteSource(rs);
    }

    public String getVisiblePoiCategory() {
        return getString("visiblePoiCategory", "");
    }

    public int getMapFirstDownloadCount() {
        return getInt("mapFirstDownload", 0);
    }

    public String getMapPathValue() {
        // A non-empty cache is returned without reading storage. setMapPathValue keeps the cache
        // and storage in step.
        if (TextUtils.isEmpty(this.cachedMapPath))
            this.cachedMapPath = getString("map_path", "");
        return this.cachedMapPath;
    }

    public Compass.Mode getCompassMode() {
        return Compass.Mode.fromCode(getInt(compassModeKey, 0));
    }

    public String loadTileSource(){
        // The default depends on the Greek flag. Unlike getCachedTileSource, this always reads
        // storage.
        return getString(tileSourceKey, AppBase.getInstance().getTileSuffix(isGreekLanguage()));
    }

    public Themes getVectorMapTheme() {
        return Themes.findByKey(getString("vectorMapTheme", "default"));
    }

    public String getVectorMapFontSize() {
        return getString("vectorMapFontSize", "1.0");
    }

    public float getVectorMapFontScale() {
        String key = getVectorMapFontSize();

        // For example, a stored 1.25 gives 1.25f. Any value that Float cannot parse gives 1.0f,
        // matching the default string.
        try {
            return Float.parseFloat(key);
        }
        catch (Exception ex) {
            return 1.0f;
        }
    }

    public boolean isShareLocation() {
        return getBoolean("shareLocation", false);
    }

    public int getShareLocationInterval() {
        try {
            // An unparseable value gives 5, the same as the default string.
            return Integer.parseInt(getString("shareLocationInterval", defaultShareLocationInterval));
        }
        catch (Exception ex) {
            return 5;
        }
    }

    public int getShareLocationCondition() {
        try
        {
            // An unparseable value gives 1, the same as the default string.
            return Integer.parseInt(getString("shareLocationCondition", "1"));
        }
        catch (Exception ex) {
            return 1;
        }
    }

    public double getMapScale() {
        // Stored as float by putDouble, so the value read back has float precision, about seven
        // significant digits.
        return getFloat(mapScaleKey, 0D);
    }

    public double getMapLatitude() {
        return getFloat(mapLatitudeKey, 0D);
    }

    public double getMapLongitude() {
        return getFloat(mapLongitudeKey, 0D);
    }

    public boolean isLocationEnabled() {
        return getBoolean("locationEnabled", true);
    }

    public boolean isGpsStayOnRoad() {
        return getBoolean("gps_stay_on_road", true);
    }

    public boolean isGpsNavigationSound() {
        return getBoolean("gps_navigation_sound", true);
    }

    public boolean isGpsNavigationVibrate() {
        return getBoolean("gps_navigation_vibrate", true);
    }

    public boolean isScreenAlwaysOn() {
        return getBoolean("screen_always_on", false);
    }

    public Adventure.SortType getAdventuresSortType() {
        return Adventure.SortType.fromValue(getInt("adventuresSortType", 0));
    }

    public float getFloat(String key, double defaultValue) {
        // The double default is narrowed to float because SharedPreferences stores only floats.
        return sharedPreferences.getFloat(key, (float)defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setMapScale(double scale) {
        putDouble(mapScaleKey, scale);
    }

    public void setLegendSelectedPage(int page) {
        getInstance().putInt("legendSelectedPage", page);
    }

    public void setStatisticsType(Shared.StatisticsType value) {
        putInt("statisticsType", value.getCode());
    }

    public void setAdventureBoundary(BoundingBox bb){
        // The tile policy is configured with the new box, or with null, before the value is
        // stored.
        TileAccessPolicy.configure(bb);

        if(bb == null) {
            // A null box is stored as an empty string and clears the cached box.
            putString("adventureBoundary", "");
            this.adventureBoundary = null;
        }
        else {
            putString("adventureBoundary", bb.toString());
            this.adventureBoundary = bb;
            TileAccessPolicy.configure(getAdventureBoundary());
        }
    }

    public void setAdventuresSortType(Adventure.SortType value) {
        putInt("adventuresSortType", value.getValue());
    }

    public void setCompassMode(Compass.Mode compassMode) {
        putInt(compassModeKey, compassMode.getCode());
    }

    public void setRouteSource(Route.RouteSource value) {
        String key = "routeSource";
        putString(key, Integer.toString(value.getCode()));
    }

    public void setActivityType(TrackingActivity.ActivityType activityType) {
        putInt(activityTypeKey, activityType.getCode());
    }

    public void putFloat(String key, float value){
        // Each put method opens its own editor and commits synchronously, so the value is on disk
        // when the call returns.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void setListItemIndex(String key, int value) {
        // The caller's key is appended to a fixed prefix, giving each list its own saved index.
        putInt("listItemIndex" + key, value);
    }

    public void setItemExpanded(String key, int parent, int child) {
        // Parent and child are stored under two prefixed keys. getItemExpanded reads them back as
        // x and y.
        getInstance().putInt("plistItemExpanded" + key, parent);
        getInstance().putInt("clistItemExpanded" + key, child);
    }

    public void setPermissionAsked(String key, boolean value) {
        putBoolean("permissionAsked" + key, value);
    }

    public void setSelectedTypes(Adventure.ActivityType[] types) {
        // Codes are joined with commas. For example, types with codes 2 and 5 give "2,5", and an
        // empty array gives "". getSelectedTypes splits this format.
        String value = "";
        for(Adventure.ActivityType item : types) {
            if(value.length() > 0)
                value += ",";
            value += item.getCode();
        }
        putString("selectedTypes", value);
    }

    public String getCoordinatesOutput() {
        // Greek locales default to output "3"; every other locale defaults to "0".
        String defaultValue = isGreekLanguage() ? "3" : "0";
        return getString("coordinatesOutput", defaultValue);
    }

    public boolean isShowMessageEmulator() {
        return getBoolean("showMessageEmulator", false);
    }

    public boolean isSmartGps() {
        return getBoolean("smartGps", true);
    }

    public int getLastPointIcon() {
        return getInt("lastPointIcon", 0);
    }

    public int getSpeedSystem() {
        String value = getString("speedSystem", "0");
        // The string is parsed on every call. The cached value is returned unchanged only when
        // getString returns null.
        if (value != null)
            cachedSpeedSystem = Integer.parseInt(value);
        return cachedSpeedSystem;
    }

    public boolean isGpsScreenPin() {
        return getBoolean("gps_screen_pin", false);
    }

    public boolean isSignReminder() {
        return getBoolean("signReminder", false);
    }

    public int getSignReminderInterval() {
        String value = getString("signReminderInterval", "50");

        try {
            // A stored value that is not a number gives 50, the default.
            return Integer.parseInt(value);
        }
        catch (Exception ex) {
            return Integer.parseInt("50");
        }
    }

    public Adventure.SortType getSitesSortType() {
        // Sites default to sort value 3, while adventures default to 0.
        return Adventure.SortType.fromValue(getInt("sitesSortType", 3));
    }

    public int getConnectionTimeOut(){
        return Integer.parseInt(getString("connectionTimeOut", defaultConnectionTimeOut));
    }

    public int getScriptTimeOut(){
        return Integer.parseInt(getString("scriptTimeOut", defaultScriptTimeOut));
    }

    public boolean isUseOnlyWiFi() {
        return getBoolean(useOnlyWiFiKey, false);
    }

    public TrackingActivity.ActivityType getActivityType() {
        // Activity code 31 is used when nothing is stored.
        return TrackingActivity.ActivityType.fromCode(getInt(activityTypeKey, 31));
    }

    public Shared.TrackColor getTrackColorType() {
        String value = getString(trackColorTypeKey, "0");
        try {
            // An unparseable value gives Solid.
            return Shared.TrackColor.fromValue(Integer.parseInt(value));
        }
        catch (Exception ex) {
            return Shared.TrackColor.Solid;
        }
    }

    public int incrementPhotoNumber() {
        // Read, increment and write, so the first call returns 1. Each call returns the next
        // number and commits it.
        int i = getInt("photoNumber", 0);
        i++;

        putInt("photoNumber", i);

        return i;
    }

    public ConnectionStateEnum getConnectionState() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;

        // Newer releases list Network handles, while older releases list NetworkInfo directly.
        // Both branches follow the same rule.
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = connectivityManager.getAllNetworks();
            // The search stops at the first connected network. Wi-Fi returns at once, and any
            // other type is kept in info and ends the loop.
            for (Network n : networks) {
                NetworkInfo ni = connectivityManager.getNetworkInfo(n);
                if (ni != null && ni.isConnected()) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                        return ConnectionStateEnum.Wifi;
                    else {
                        info = ni;
                        break;
                    }
                }
            }
        }
        else {
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            if(networks != null){
                for (NetworkInfo n : networks) {
                    if (n.getState() == NetworkInfo.State.CONNECTED) {
                        if (n.getType() == ConnectivityManager.TYPE_WIFI)
                            return ConnectionStateEnum.Wifi;
                        else {
                            info = n;
                            break;
                        }
                    }
                }
            }
        }

        // No connected network found, or one no longer connected or connecting, gives None.
        boolean hasActiveInterface = info != null && info.isConnectedOrConnecting();
        if(!hasActiveInterface)
            return ConnectionStateEnum.None;

        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return ConnectionStateEnum.Wifi;
        return ConnectionStateEnum.Mobile;
    }

    public enum ConnectionStateEnum {
        None,
        Wifi,
        Mobile
    }

    public boolean canUseNetwork() {
        // Wi-Fi always allows network use. Mobile allows it only when the Wi-Fi-only setting is
        // off.
        ConnectionStateEnum state = getConnectionState();

        if (state == ConnectionStateEnum.None)
            return false;
        else if (state == ConnectionStateEnum.Wifi)
            return true;
        else
            return !isUseOnlyWiFi();
    }

    public int getMapIconWidth() {
        // Pixel width of the settings icon, measured once in the constructor.
        return mapIconWidth;
    }

    public boolean isGpsGeoidFix(){
        return getBoolean("gps_geoid_fix", true);
    }

    public boolean isGpsUseCoarse(){
        return getBoolean("gps_use_coarse", true);
    }

    public boolean isCenterLocation() {
        return getBoolean("centerLocation", false);
    }

    public int getGpsIdleTimeInterval(){
        return Integer.parseInt(getString("gps_idle_time_interval", defaultGpsIdleInterval));
    }

    public int getGpsTimeInterval(){
        return Integer.parseInt(getString("gps_time_interval", defaultGpsTimeInterval));
    }

    public int getGpsPdopLimitTracking(){
        // Default PDOP limit for tracking is 10; routing uses 20.
        return Integer.parseInt(getString("gps_pdop_limit_tracking", Integer.toString(10)));
    }

    public float getGpsOffTrackingTolerance(){
        int tolerance = Integer.parseInt(getString("gps_off_tracking_tollerance", Integer.toString(0)));
        // Converts the stored list index to a multiplier. For example, index 3 gives 1 + 0.5 * 3
        // = 2.5, and the default index 0 gives 1.0.
        return (float)(1 + 0.5 * tolerance);
    }

    public int getGpsPdopLimitRouting(){
        return Integer.parseInt(getString("gps_pdop_limit_routing", Integer.toString(20)));
    }

    public int getGpsDistanceInterval(){
        return Integer.parseInt(getString("gps_distance_interval", "5"));
    }

    public int getGpsTrackGeneralization(){
        return Integer.parseInt(getString("gps_track_generalization", defaultGpsTrackGeneralization));
    }

    public int getViewTrackGeneralization(){
        return Integer.parseInt(getString("view_track_generalization", defaultViewTrackGeneralization));
    }

    public int getGpsPointerColor(){
        return getInt("gpsPointerColor", 0xFF3333CC);
    }

    public boolean isGpsPointerRotation(){
        return getBoolean("gpsPointerRotation", false);
    }

    public int getGpsPointerType() {
        try {
            return Integer.parseInt(getString("gpsPointerType", "1"));
        }
        catch (Exception ex) {
            return 1;
        }
    }

    public boolean isGpsPointerAccuracy(){
        return getBoolean("gpsPointerAccuracy", true);
    }

    public int getUnitSystem() {
        String value = getString("unitSystem", "0");
        if (value != null)
            cachedUnitSystem = Integer.parseInt(value);
        return cachedUnitSystem;
    }

    public int getInt(String key, int defaultValue) {

        // A missing key returns the default without calling getInt, so the stored type is checked
        // only when the key exists.
        if(!sharedPreferences.contains(key))
            return defaultValue;
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setMapLatitude(double latitude) {
        putDouble(mapLatitudeKey, latitude);
    }

    public void setDefaultMarkType(int value) {
        String key = "defaultMarkType";
        putString(key, Integer.toString(value));
    }

    public void setSitesSortType(Adventure.SortType value) {
        putInt("sitesSortType", value.getValue());
    }

    public void putDouble(String key, double value){
        // The double is narrowed to float. A latitude such as 37.9838096 keeps only about seven
        // significant digits.
        putFloat(key, (float)value);
    }

    public void putLong(String key, long value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setShowStartUp(boolean value){
        getInstance().putBoolean("showStartUp", value);
    }

    public boolean isShowStartUp(){
        return getInstance().getBoolean("showStartUp", true);
    }

    public boolean getBoolean(String key, boolean defaultValue){
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getListItemIndex(String value){
        return getInt("listItemIndex" + value, 0);
    }

    public void setMapLongitude(double longitude) {
        putDouble(mapLongitudeKey, longitude);
    }

    public void setLastDownloadMaxZoom(int value) {
        putInt("lastDownloadMaxZoom", value);
    }

    /**
     * The same key Tracker saves its tracking state under.
     */
    public void setTrackingEnabled(boolean value) {
        putBoolean("prefs_tracking_status", value);
    }

    /**
     * The zoom level the next tile download starts from; 0 when none is saved.
     */
    public int getStartLevel() {
        return getInt("startLevel", 0);
    }

    public void setStartLevel(int value) {
        putInt("startLevel", value);
    }

    public void putInt(String key, int value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setShowStartUpMenu(boolean value) {
        getInstance().putBoolean("showStartUpMenu", value);
    }

    public Point getItemExpanded(String key) {
        // Packs the two saved positions as x for the parent and y for the child, with 0 for each
        // when unsaved.
        Point p = new Point();
        p.x = getInstance().getInt("plistItemExpanded" + key, 0);
        p.y = getInstance().getInt("clistItemExpanded" + key, 0);

        return p;
    }

    public void setDontDownloadMap(int value) {
        putInt("dontDownloadMap", value);
    }

    public void setShowStartUpStoreMenu(boolean value){
        getInstance().putBoolean("showStartUpStoreMenu", value);
    }

    public void setMapFirstDownload(int value) {
        putInt("mapFirstDownload", value);
    }

    public void setLastDownload(String value) {
        // The key is prefixed with the current tile source, so each source keeps its own
        // last-download record.
        String lastDownlodProperty = loadTileSource() + "_lastDownload";
        putString(lastDownlodProperty, value);
    }

    public void setShowStartUpHelpInstance(boolean value){
        getInstance().putBoolean("showStartUpHelpInstance", value);
    }

    public boolean isShowStartUpHelpInstance(){
        return getInstance().getBoolean("showStartUpHelpInstance", false);
    }

    public boolean isAutoHideControls() {
        return getBoolean("autoHideControls", false);
    }

    public void setGpsPointerColor(int value) {
        putInt("gpsPointerColor", value);
    }

    public void setVisiblePoiCategory(String value){
        putString("visiblePoiCategory", value);
    }

    public void setAskForSystemAlerts(boolean value) {
        putBoolean("askForSystemAlerts", value);
    }

    public void setLastPointIcon(int value) {
        putInt("lastPointIcon", value);
    }

    public void setMapPathValue(String value) {
        // The cache is updated first so later reads see the new path. VectorMapProvider is then
        // re-initialized for the new location.
        cachedMapPath = value;
        putString("map_path", value);
        VectorMapProvider.initialize();
    }

    public void setDownloadStopped(boolean value) {
        String key = loadTileSource() + "_downloadIsStopped";
        putBoolean(key, value);
        // A timestamp in seconds is written only when stopping. Clearing the flag leaves the old
        // time in place.
        if(value){
            key = loadTileSource() + "_downloadIsStoppedTime";
            putLong(key, new Date().getTime() / 1000);
        }
    }

    public String getCachedTileSource(String defaultValue){
        // The default is used only while the cache is empty. After that, setTileSourceValue is the
        // only thing that changes the cached value.
        if(TextUtils.isEmpty(cachedTileSource))
            cachedTileSource = getString(tileSourceKey, defaultValue);
        return cachedTileSource;
    }

    public boolean isDownloadStopped(boolean ignoreTimeLapsed) {
        if(!ignoreTimeLapsed){
            long time = getLong(loadTileSource() + "_downloadIsStoppedTime", 0);
            // Unless ignoreTimeLapsed is set, a stop older than 600 seconds counts as not stopped.
            // For example, a stop saved at time t and checked at t + 601 returns false. A time of
            // 0 skips this check.
            if(time > 0 && (new Date().getTime() / 1000 - time) > 10 * 60)
                return false;
        }
        return getBoolean(loadTileSource() + "_downloadIsStopped", false);
    }

    public void setTileSourceValue(String value){
        // Storage and cache are updated together so getCachedTileSource returns the new value.
        putString(tileSourceKey, value);
        cachedTileSource = value;
    }

    public void setCenterLocation(boolean value) {
        putBoolean("centerLocation", value);
    }

    public void setVectorMapTheme(String value) {
        putString("vectorMapTheme", value);
    }

    public void setShowMessageEmulator(boolean value) {
        putBoolean("showMessageEmulator", value);
    }

    public void initLanguageFlags() {
        // Compares only the language part of the default locale. The flags are set here and in the
        // constructor, and a later locale change is not seen until this runs again.
        String localeLanguage = LocaleDefaults.getDefaultLocale().getLanguage();
        isGreek = localeLanguage.equals("el");
        isFrench = localeLanguage.equals("fr");
        isGerman = localeLanguage.equals("de");
    }

    public void setVectorMapFontSize(String value) {
        putString("vectorMapFontSize", value);
    }

    public boolean isShowStartUpMenu() {
        return getInstance().getBoolean("showStartUpMenu", false);
    }

    public boolean isPermissionAsked(String key){
        return getBoolean("permissionAsked" + key, false);
    }

    public void setCoordinatesOutput(String value){
        putString("coordinatesOutput", value);
    }

    public boolean isShowStartUpStoreMenu() {
        return getInstance().getBoolean("showStartUpStoreMenu", false);
    }

    public int getLegendSelectedPage(){
        return getInstance().getInt("legendSelectedPage", 0);
    }

    public boolean isGotoMap(){
        return getInstance().getBoolean("gotoMap", false);
    }

    public Shared.StatisticsType getStatisticsType(){
        return Shared.StatisticsType.fromCode(getInt("statisticsType", 0));
    }

    public int getWebFontSize() {
        String value = getString("webFontSize", "0");

        try {
            return Integer.parseInt(value);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public String getMapMaskValue() {
        // An empty cache triggers a read, so an unset mask is read from storage on every call.
        if (TextUtils.isEmpty(cachedMapMask))
            cachedMapMask = getString(mapMaskKey, "");
        return cachedMapMask;
    }

    public int getDefaultMarkType() {
        return Integer.parseInt(getString("defaultMarkType", "0"));
    }

    public void clearSelectedTypes() {
        putString("selectedTypes", "");
    }

    public Adventure.ActivityType[] getSelectedTypes() {
        String key = "selectedTypes";
        String value = getString(key, "");
        // Empty storage yields an empty array rather than null.
        if (value == null || value.length() == 0)
            return new Adventure.ActivityType[]{};

        // Each comma-separated item is parsed as an integer code in order. For example, "2,5"
        // gives two types.
        String[] items = value.split(",");
        Adventure.ActivityType[] result = new Adventure.ActivityType[items.length];
        for (int i = 0; i < result.length; i++)
            result[i] = Adventure.ActivityType.fromCode(Integer.parseInt(items[i]));
        return result;
    }

    public BoundingBox getAdventureBoundary(){
        // When nothing is stored, "0,0,0,0" is parsed. The result is cached until
        // setAdventureBoundary replaces it.
        if(adventureBoundary == null)
            adventureBoundary = BoundingBox.parse(getString("adventureBoundary", "0,0,0,0"));
        return adventureBoundary;
    }

    public String getLastDownload() {
        String lastDownlodProperty = loadTileSource() + "_lastDownload";
        // The unset default ends in 1, while resetLastDownload writes a string ending in 0.
        return getString(lastDownlodProperty, "0,0,0,0,1");
    }

    public int getLastDownloadMaxZoom() {
        return getInt("lastDownloadMaxZoom", 0);
    }

    public void resetLastDownload() {
        // Resets the record only for the current tile source, but the max zoom key is shared by
        // all sources.
        setLastDownload("0,0,0,0,0");
        setLastDownloadMaxZoom(0);
    }

    public boolean isWorkIntensity() {
        return getBoolean("workIntensity", false);
    }
}
