/*
 * Holds process-wide static configuration and the shared enums of the library.
 * Shared.initAppConfig runs AppConfig.loadConfig, which reads each setting by reflection from the
 * app's build-config class and, failing that, from a second config class. It then applies stored
 * tag preferences, store tag info and product flags, builds the account endpoint and finally runs
 * LicenseVerifier, which writes a result mask to Preferences. The static getters only return what
 * loadConfig stored, so before it runs they give declared defaults or null. The orientation
 * helpers lock or release rotation unless tracking is active, and each enum lookup falls back to a
 * fixed constant when nothing matches.
 */
package sollerix.lib;

import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.hooks.ProductFeatures;
import sollerix.lib.maps.data.adventures.AppTagInfo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Shared {

    /**
     * Consecutive request codes from 4097 to 4101. They are public and not final, so any code can
     * reassign them.
     */
    public static int requestCodeGps = 4097;

    public static int requestCodeStorage = 4098;

    public static int requestCodeMap = 4099;

    public static int requestCodeImport = 4100;

    public static int requestCodeExport = 4101;

    /**
     * Private and assigned only here, so getLanguage returns "en" and getLocaleTag maps that to
     * "en-us".
     */
    private static String language = "en";

    public static final Set<Integer> codeSetOne = new HashSet<>(Arrays.asList(33, 35, 44, 47, 39, 37, 42, 50));

    public static final Set<Integer> codeSetTwo = new HashSet<>(Arrays.asList(120, 122, 131, 134, 126, 124, 129, 137));

    /**
     * Matched as exact, case-sensitive strings, so a contains check needs the full name, including
     * the part in parentheses.
     */
    public static final Set<String> satelliteNames = new HashSet<>(Arrays.asList("INMARSAT 3 F2 (AOR-E)", "INMARSAT 3 F4 (AOR-W)", "INMARSAT 3 F1 (IOR)", "INMARSAT 3 F3 (POR)", "INMARSAT IOR-W (III-F5)", "Artemis", "MTSAT-1R", "MTSAT-2"));


    /**
     * Static holder for every setting that loadConfig reads. Until it runs, fields keep their
     * declared values (null, false, 0, AppType.None, MapFormat.TileServer). After it runs, appType
     * and mapFormat hold either the looked-up value or their None or Unknown fallback.
     */
    public static class AppConfig {

        private static String vtmVersion;

        private static String appName;

        private static String storagePath;

        private static String databaseFirst;

        private static String databaseSecond;

        private static String databasePath;

        private static String adventuresSortList;


        private static ProviderType provider;

        private static AppType appType = AppType.None;

        private static MapFormat mapFormat = MapFormat.TileServer;

        private static Sign.Type signType;


        private static String[] mapFilter;

        private static String[] licenseList;

        /**
         * These three texts start empty. loadConfig overrides them from preferences, and
         * applyAppTagInfo overrides them and saves them back.
         */
        private static String applicationTag = "";

        private static String applicationText = "";

        private static String applicationTextShort = "";


        private static String fcmAppId;
        private static String applicationId = "";

        private static String versionName = "";


        private static String defaultMap;

        private static String apiKey;

        private static String buildType = "";

        private static String flavor = "";


        /**
         * Derived in steps. ApplicationUniqueId is multiplied by 100, then 1000 is added for the
         * Api provider when the result is below 1000. A stored or store-supplied tag id can then
         * replace it. Example: a configured 7 becomes 700, then 1700 under Api.
         */
        private static int uniqueId;

        private static int libVersion;

        private static int versionCode = 0;

        private static int infoVersion;


        private static boolean hasGreek;

        private static boolean supportsRegion;

        private static boolean supportsSigns;

        private static boolean filterAdventures;

        private static boolean mapFirstDownload;

        private static boolean mapAdditionalDownload;

        private static boolean mapOverrideRegionDownload;

        private static boolean mapLimitToBoundary;

        private static boolean mapRegionDownload;

        private static boolean noAdventures;

        private static boolean goToMap;

        private static boolean adventuresSorted;

        private static boolean supportsDatabase;

        private static boolean startNavigationMenu;

        private static boolean supportsMapNavigationMenu;

        private static boolean supportsPois;

        private static boolean tripService;

        private static boolean debug = false;


        private static boolean productSupportsStore;

        private static boolean productSearch;

        private static boolean productMaps;

        private static boolean productNavigation;

        private static boolean productSupportsDeviceId;

        private static boolean fcmMessaging;

        private static boolean fcmConnect;

        private static boolean locationSharing;

        private static boolean fcmLocation;

        private static boolean fcmMailRequired;

        private static ApiEndpoint accountConfig;


        public static String getApplicationId() {
            return applicationId;
        }

        public static int getVersionCode() {
            return versionCode;
        }

        public static String getVersionName() {
            return versionName;
        }

        public static String getBuild() {
            return buildType;
        }


        public static String getAppName() {
            return appName;
        }


        /**
         * When no StoragePath is configured, this falls back to the provider name, but only for
         * Sollerix and Ubicarta. For Api and Sites an empty or null value is returned as loaded.
         * The fallback is cached in the field.
         */
        public static String getStoragePath() {
            if ((storagePath == null || storagePath.length() == 0) &&
                    (provider == ProviderType.Sollerix || provider == ProviderType.Ubicarta)) {
                storagePath = provider.getName();
            }
            return storagePath;
        }


        public static String getDatabaseFirst() {
            return databaseFirst;
        }


        public static String getDatabaseSecond() {
            return databaseSecond;
        }


        public static String getDatabasePath() {
            return databasePath;
        }


        /**
         * Private, so only code inside Shared can read the raw key; LicenseVerifier is that
         * reader.
         */
        private static String getApiKey() {
            return apiKey;
        }


        public static AppType getAppType() {
            return appType;
        }


        public static MapFormat getMapFormat() {
            return mapFormat;
        }


        public static Sign.Type getSignType() {
            return signType;
        }


        public static ApiEndpoint getAccountConfig() {
            return accountConfig;
        }


        public static String getDefaultMap() {
            return defaultMap;
        }


        public static String getFcmAppId() {
            return fcmAppId;
        }


        public static String getAdventuresSortList() {
            return adventuresSortList;
        }


        public static String getVtmVersion() {
            return vtmVersion;
        }


        public static String getApplicationTag() {
            return applicationTag;
        }


        public static String getApplicationText() {
            return applicationText;
        }


        public static String getApplicationTextShort() {
            return applicationTextShort;
        }


        public static int getLibVersion() {
            return libVersion;
        }


        public static String[] getLicenseList() {
            return licenseList;
        }


        public static int getInfoVersion() {
            return infoVersion;
        }


        /**
         * The zoom level a declined tile download starts from next time: the lowest level
         * TileLevels downloads.
         */
        public static int getDefaultStartLevel() {
            return 10;
        }


        public static String[] getMapFilter() {
            return mapFilter;
        }


        public static String getBlankString() {
            return "";
        }


        public static boolean isSupportsRegion() {
            return supportsRegion;
        }


        public static boolean isSupportsSigns() {
            return supportsSigns;
        }


        public static boolean isAdventuresSorted() {
            return adventuresSorted;
        }


        public static boolean isStartNavigationMenu() {
            return startNavigationMenu;
        }


        public static boolean isMapFirstDownload() {
            return mapFirstDownload;
        }


        public static boolean isMapAdditionalDownload() {
            return mapAdditionalDownload;
        }


        public static boolean isMapLimitToBoundary() {
            return mapLimitToBoundary;
        }


        public static boolean isMapRegionDownload() {
            return mapRegionDownload;
        }


        public static boolean isSupportsDatabase() {
            return supportsDatabase;
        }


        public static boolean isMapOverrideRegionDownload() {
            return mapOverrideRegionDownload;
        }

        public static boolean isProductMaps() {
            return productMaps;
        }

        public static boolean isProductNavigation() {
            return productNavigation;
        }

        public static boolean isSupportsMapNavigationMenu() {
            return supportsMapNavigationMenu;
        }

        public static boolean isSupportsPois() {
            return supportsPois;
        }

        public static boolean isTripService() {
            return tripService;
        }

        public static boolean isGoToMap() {
            return goToMap;
        }

        public static boolean isFcmLocation() {
            return fcmLocation;
        }

        public static boolean isLocationSharing() {
            return locationSharing;
        }

        public static boolean isFcmConnect() {
            return fcmConnect;
        }

        public static boolean isFcmMailRequired() {
            return fcmMailRequired;
        }


        public static ProviderType getProvider() {
            return provider;
        }

        public static int getUniqueId() {
            return uniqueId;
        }

        /**
         * Requires AppBase.getInstance() to be ready, and must run before any getter is relied on.
         * Each value comes from a getter that checks the build-config class first and the app
         * config class second, so a constant in the build-config class wins. The order matters:
         * provider is set before the Api id adjustment, before the tag overrides and before
         * ApiEndpoint, whose URL uses the provider name.
         */
        public static void loadConfig() {

            // load string and int constants

            AppBase app = AppBase.getInstance();

            appName = app.getString(R.string.app_name);

            Class<?> buildConfig = app.getBuildConfigClass();
            Class<?> appConfig = app.getConfigClass();

            databasePath = AppConfig.getString(buildConfig, appConfig, "DatabasePath");

            databaseFirst = AppConfig.getString(buildConfig, appConfig, "DatabaseFirst");
            databaseSecond = AppConfig.getString(buildConfig, appConfig, "DatabaseSecond");

            hasGreek = AppConfig.getBoolean(buildConfig, appConfig, "ApplicationHasGreek");

            vtmVersion = AppConfig.getString(buildConfig, appConfig, "VtmVersion");


            // fromName never returns null: a missing or unknown name gives Api. Later code can
            // therefore call provider.getName() without a null check.
            provider = ProviderType.fromName(AppConfig.getString(buildConfig, appConfig, "ApplicationProvider"));

            // Scaled by 100. A missing constant reads as 0, so the result stays 0.
            uniqueId = AppConfig.getInt(buildConfig, appConfig, "ApplicationUniqueId") * 100;

            appType = AppType.fromName(AppConfig.getString(buildConfig, appConfig, "ApplicationType"));

            applicationTag = AppConfig.getString(buildConfig, appConfig, "ApplicationTag");

            supportsRegion = AppConfig.getBoolean(buildConfig, appConfig, "SupportsRegion");

            supportsSigns = AppConfig.getBoolean(buildConfig, appConfig, "SupportsSigns");
            // May be whatever Sign.Type.fromName gives for a null name when SignType is missing.
            signType = Sign.Type.fromName(AppConfig.getString(buildConfig, appConfig, "SignType"));

            // A missing or unmatched MapFormat becomes MapFormat.Unknown, replacing the TileServer
            // default.
            mapFormat = MapFormat.fromName(AppConfig.getString(buildConfig, appConfig, "MapFormat"));


            libVersion = AppConfig.getInt(buildConfig, appConfig, "LibVersion");

            infoVersion = AppConfig.getInt(buildConfig, appConfig, "InfoVersion");

            // A comma-separated value such as "a,b" becomes {"a","b"}, with no trimming. A missing
            // or empty value gives an empty array, which matchesMapFilter treats as matching
            // everything.
            mapFilter = AppConfig.getStringArray(buildConfig, appConfig, "MapFilter");

            defaultMap = AppConfig.getString(buildConfig, appConfig, "DefaultMap");

            filterAdventures = AppConfig.getBoolean(buildConfig, appConfig, "FilterAdventures");

            apiKey = AppConfig.getString(buildConfig, appConfig, "ApiKey");


            adventuresSortList = AppConfig.getString(buildConfig, appConfig, "AdventuresSortList");

            // May be null or empty here; getStoragePath fills in the fallback lazily.
            storagePath = AppConfig.getString(buildConfig, appConfig, "StoragePath");


            mapAdditionalDownload = AppConfig.getBoolean(buildConfig, appConfig, "MapAdditionalDownload");

            mapLimitToBoundary = AppConfig.getBoolean(buildConfig, appConfig, "MapLimitToBoundary");

            mapRegionDownload = AppConfig.getBoolean(buildConfig, appConfig, "MapRegionDownload");

            mapOverrideRegionDownload = AppConfig.getBoolean(buildConfig, appConfig, "MapOverrideRegionDownload");

            mapFirstDownload = AppConfig.getBoolean(buildConfig, appConfig, "MapFirstDownload");


            licenseList = AppConfig.getStringArray(buildConfig, appConfig, "LicenseList");

            supportsDatabase = AppConfig.getBoolean(buildConfig, appConfig, "SupportsDatabase");


            noAdventures = AppConfig.getBoolean(buildConfig, appConfig, "NoAdventures");

            adventuresSorted = AppConfig.getBoolean(buildConfig, appConfig, "AdventuresSorted");

            goToMap = AppConfig.getBoolean(buildConfig, appConfig, "GoToMap");

            startNavigationMenu = AppConfig.getBoolean(buildConfig, appConfig, "StartNavigationMenu");

            supportsMapNavigationMenu = AppConfig.getBoolean(buildConfig, appConfig, "SupportsMapNavigationMenu");

            supportsPois = AppConfig.getBoolean(buildConfig, appConfig, "SupportsPOIs");

            tripService = AppConfig.getBoolean(buildConfig, appConfig, "TripService");


            // Passed on as read, which can be null when SitesXmlType is defined in neither class.
            Site.setXmlType(AppConfig.getString(buildConfig, appConfig, "SitesXmlType"));

            // These are the standard Android BuildConfig constant names. The unqualified calls go
            // to the same private AppConfig helpers.
            applicationId = getString(buildConfig, appConfig, "APPLICATION_ID");

            versionCode = getInt(buildConfig, appConfig, "VERSION_CODE");

            versionName = getString(buildConfig, appConfig, "VERSION_NAME");

            debug = getBoolean(buildConfig, appConfig, "DEBUG");

            buildType = getString(buildConfig, appConfig, "BUILD_TYPE");

            flavor = getString(buildConfig, appConfig, "FLAVOR");


            locationSharing = getBoolean(buildConfig, appConfig, "LocationSharing");

            fcmAppId = getString(buildConfig, appConfig, "FcmAppId");

            fcmConnect = getBoolean(buildConfig, appConfig, "FcmConnect");

            fcmMailRequired = getBoolean(buildConfig, appConfig, "FcmMailRequired");

            fcmMessaging = getBoolean(buildConfig, appConfig, "FcmMessaging");

            fcmLocation = getBoolean(buildConfig, appConfig, "FcmLocation");


            productSupportsStore = AppConfig.getBoolean(buildConfig, appConfig, "ProductSupportsStore");


            // With device-ID support, the three product flags are switched on only when all low 16
            // bits of the stored code are set. For example, 0x0001FFFF qualifies and 0x000FFFF0
            // does not. Otherwise the flags keep their current values, which are false on a first
            // load.
            productSupportsDeviceId = AppConfig.getBoolean(buildConfig, appConfig, "ProductSupportsDeviceID");

            if (productSupportsDeviceId) {
                if ((DeviceIdentifier.readStoredCode(app) & 0x0000FFFF) == 0x0000FFFF) {
                    productMaps = true;
                    productNavigation = true;
                    productSearch = true;
                }
            } else {
                productMaps = AppConfig.getBoolean(buildConfig, appConfig, "ProductMaps");
                productNavigation = AppConfig.getBoolean(buildConfig, appConfig, "ProductNavigation");
                productSearch = AppConfig.getBoolean(buildConfig, appConfig, "ProductSearch");
            }


            // A configured id of 0 becomes 1000, so Api ids below 1000 are moved up by 1000.
            if (provider == ProviderType.Api && uniqueId < 1000) {
                uniqueId += 1000;
            }


            Preferences prefs = Preferences.getInstance();

            // A non-empty stored tag replaces the tag, the id and both texts. The stored id, 0
            // when absent, overwrites the uniqueId computed above, including the Api adjustment.
            String prefTag = prefs.getString("prefs_application_tag", "");
            if (prefTag.length() > 0) {
                applicationTag = prefTag;
                uniqueId = prefs.getInt("prefs_application_tag_id", 0);
                applicationText = prefs.getString("prefs_application_text", "");
                applicationTextShort = prefs.getString("prefs_application_text_short", "");
            }


            // Applied after the preferences so the store info wins. applyAppTagInfo also saves it,
            // so the next load gets it from preferences.
            if (productSupportsStore) {
                AppConfig.applyAppTagInfo(AppBase.getInstance().getStorage().getAppTagInfo());
            }


            // Built after provider is known, because the URL substitutes the provider name.
            accountConfig = new ApiEndpoint(
                    getString(buildConfig, appConfig, "AccountUrl"),
                    getBoolean(buildConfig, appConfig, "NeedsLogin"),
                    getBoolean(buildConfig, appConfig, "AccountConnect"),
                    getBoolean(buildConfig, appConfig, "AccountPublic"),
                    getBoolean(buildConfig, appConfig, "AccountPassword"));

            // Runs last, after every field it reads, including the API key and the provider, has
            // been loaded.
            Shared.verifyLicense();

        }


        /**
         * Overrides the three product flags that loadConfig set. It does not save them, so the
         * next loadConfig recomputes them.
         */
        public static void applyProductFeatures(ProductFeatures productFeatures) {

            productMaps = productFeatures.hasMaps();
            productNavigation = productFeatures.hasNavigation();
            productSearch = productFeatures.hasSearch();

        }

        /**
         * Replaces tag, id and both texts, then saves them under the keys that loadConfig reads on
         * the next start.
         */
        public static void applyAppTagInfo(AppTagInfo appTagInfo) {

            applicationTag = appTagInfo.getTag();
            uniqueId = appTagInfo.getTagId();
            applicationText = appTagInfo.getText();
            applicationTextShort = appTagInfo.getTextShort();
            saveApplicationTags();

        }

        /**
         * The keys must match the ones loadConfig reads; otherwise saved tags would not be
         * restored.
         */
        private static void saveApplicationTags() {

            Preferences preferences = Preferences.getInstance();
            preferences.putString("prefs_application_tag", applicationTag);
            preferences.putInt("prefs_application_tag_id", uniqueId);
            preferences.putString("prefs_application_text", applicationText);
            preferences.putString("prefs_application_text_short", applicationTextShort);

        }

        /**
         * Compares whole names exactly and case-sensitively. A null or empty filter accepts every
         * name. A null name matches nothing in a non-empty filter. Because entries are not
         * trimmed, the filter "a, b" matches " b" but not "b".
         */
        public static boolean matchesMapFilter(String name) {

            if (mapFilter == null || mapFilter.length == 0) {
                return true;
            }

            for (String s : mapFilter) {
                if (s.equals(name)) {
                    return true;
                }
            }

            return false;

        }


        /**
         * String.split drops trailing empty parts but keeps leading ones: "a,b," gives {"a","b"}
         * and ",a" gives {"","a"}.
         */
        private static String[] getStringArray(Class<?> buildConfig, Class<?> appConfig, String name) {

            String value = AppConfig.getString(buildConfig, appConfig, name);

            if (value == null || value.length() == 0) {
                return new String[0];
            }

            return value.split(",");

        }

        /**
         * Returns null when neither class has a non-null value. Strings are returned unchanged,
         * and other values are converted with toString, so an Integer 3 gives "3". An exception
         * from toString gives "".
         */
        private static String getString(Class<?> buildConfig, Class<?> appConfig, String name) {

            Object value = AppConfig.lookupValue(buildConfig, appConfig, name);

            if (value == null) {
                return null;
            }

            if (value instanceof String) {

                String s = (String) value;

                if (s.length() == 0) {
                    return "";
                }

                return s;

            }

            try {
                return value.toString();
            } catch (Exception e) {
                return "";
            }

        }

        /**
         * Only a real Boolean counts. A missing value, or a String such as "true", gives false.
         */
        private static boolean getBoolean(Class<?> buildConfig, Class<?> appConfig, String name) {

            Object value = AppConfig.lookupValue(buildConfig, appConfig, name);

            if (value == null) {
                return false;
            }

            if (value instanceof Boolean) {
                return (Boolean) value;
            }

            return false;

        }


        /**
         * Only an Integer counts. A missing value, a Long or a String gives 0.
         */
        private static int getInt(Class<?> buildConfig, Class<?> appConfig, String name) {

            Object value = AppConfig.lookupValue(buildConfig, appConfig, name);

            if (value == null) {
                return 0;
            }

            if (value instanceof Integer) {
                return (Integer) value;
            }

            return 0;

        }

        /**
         * The build-config class is tried first. A field that exists there but holds null also
         * falls through to the app config class.
         */
        private static Object lookupValue(Class<?> buildConfig, Class<?> appConfig, String name) {

            Object value = AppConfig.getStaticField(buildConfig, name);

            if (value == null) {
                value = AppConfig.getStaticField(appConfig, name);
            }

            return value;

        }

        /**
         * getField sees only public fields, inherited ones included. field.get(null) reads a
         * static value. A missing field, an instance field or any other exception yields null, as
         * does a null class.
         */
        private static Object getStaticField(Class<?> configClass, String fieldName) {

            if (configClass == null) {
                return null;
            }

            try {

                Field field = configClass.getField(fieldName);

                if (field != null) {
                    return field.get(null);
                }

            } catch (Exception ignored) {
            }

            return null;

        }

    }


    /**
     * Account server settings built once by loadConfig. url stays null when AccountUrl is missing
     * or empty.
     */
    public static class ApiEndpoint {

        public String url;
        private boolean needsLogin;
        private boolean accountConnect;
        private boolean accountPublic;
        private boolean accountPassword;


        ApiEndpoint(String url, boolean needsLogin, boolean accountConnect, boolean accountPublic, boolean accountPassword) {
            this.buildUrl(url);
            this.accountConnect = accountConnect;
            this.needsLogin = needsLogin;
            this.accountPublic = accountPublic;
            this.accountPassword = accountPassword;
        }


        /**
         * Prefixes the fixed base, drops one leading slash and literally replaces "{provider}"
         * with the provider name. Example: "/{provider}/login" with Sollerix gives base +
         * "sollerix/login". The provider must already be loaded.
         */
        private void buildUrl(String url) {

            // Leaves url null, so getUrl returns null.
            if (url == null || url.length() == 0) {
                return;
            }

            // concatenate string
            this.url = "https://mapsvendor.example/";
            if (url.startsWith("/")) {
                url = url.substring(1);
            }

            // The Api provider's name is empty, so for it the placeholder is simply removed.
            url = url.replace("{provider}", AppConfig.getProvider().getName());

            this.url += url;
        }


        public String getUrl() {
            return url;
        }


        public boolean isLoginRequired() {
            return needsLogin;
        }

        /**
         * True when the app connects to its account server (AccountConnect).
         */
        public boolean isEnabled() {
            return accountConnect;
        }
    }


    /**
     * Compares a 16-bit sum of the package name's bytes with two bytes recovered from the shifted
     * API key, then stores the outcome as a mask in Preferences.
     */
    private static class LicenseVerifier {

        static void verifyProduct() {

            // The package name is lower-cased with the default locale before summing, so the check
            // does not depend on letter case in the package name.
            String applicationId = AppBase.getInstance().getPackageName().toLowerCase(Locale.getDefault());

            short expected = checksum(applicationId);

            // When the key is missing or shorter than 16 characters after shifting, the result
            // depends only on the provider.
            String key = shiftDecode(AppConfig.getApiKey());

            if (key == null || key.length() < 16) {
                verifyNonApi(applicationId);
                return;
            }

            byte[] bytes = new byte[2];
            // The high byte is the XOR of the hex pairs at positions 4-6 and 6-8. The low byte is
            // the XOR of the pairs at 12-14 and 14-16.
            bytes[1] = (byte) (hexToByte(key.substring(4, 6)) ^ hexToByte(key.substring(6, 8)));
            bytes[0] = (byte) (hexToByte(key.substring(14, 16)) ^ hexToByte(key.substring(12, 14)));

            // Masking the low byte with 0xff stops sign extension: 0x80 would otherwise add -128.
            // For example, high 0x12 and low 0x34 give 0x1234, and the short cast keeps 16 bits.
            storeVerification((short) ((bytes[1] << 8) + (bytes[0] & 0xff)) == expected);

        }

        /**
         * The preference key is rebuilt from hex with hexToText. Success writes 0x0000FFFF.
         * Failure writes 0x000FFFF0, whose low 16 bits are not all set.
         */
        private static void storeVerification(boolean verified) {
            String prefKey = hexToText("6170704D61736B");
            int mask = verified ? 0x0000FFFF : 0x000FFFF0;
            Preferences.getInstance().putInt(prefKey, mask);
        }

        /**
         * Without a usable key, every provider except Api counts as verified.
         */
        private static void verifyNonApi(String applicationId) {
            storeVerification(AppConfig.getProvider() != ProviderType.Api);
        }

        /**
         * Bytes come from the default charset and are signed, so non-ASCII bytes subtract. The sum
         * wraps within a short. Example: "ab" gives 97 + 98 = 195.
         */
        private static short checksum(String applicationId) {

            byte[] bytes = applicationId.getBytes();

            short total = 0;
            for (byte b : bytes) {
                total += b;
            }

            return total;

        }

        /**
         * Any invalid or empty pair gives 0. Values above 0x7F wrap to negative bytes, so "FF"
         * gives -1.
         */
        private static byte hexToByte(String s) {

            try {
                return (byte) Integer.decode("0x" + s).intValue();
            } catch (Exception ignore) {
            }

            return 0;

        }

        /**
         * Subtracts 17 from each byte of the default-charset encoding. For example, 'B' (66)
         * becomes '1' (49).
         */
        private static String shiftDecode(String key) {

            if (key == null) {
                return null;
            }

            String result = "";

            byte[] bytes = key.getBytes();

            for (byte b : bytes) {
                result += (char) (b - 17);
            }

            return result;

        }

        /**
         * Every two hex digits become one char, and an odd trailing digit is ignored. For example,
         * "4A" gives 'J'. Pairs above 0x7F sign-extend when cast to char.
         */
        private static String hexToText(String key) {

            String result = "";

            for (int i = 0; i < key.length() / 2; i++) {
                result += (char) hexToByte(key.substring(i * 2, (i * 2) + 2));
            }

            return result;

        }

    }


    public static String getLanguage() {
        return language;
    }


    /**
     * Delegates with force set to false.
     */
    public static void lockOrientation(Activity activity) {
        applyOrientationLock(activity, false);
    }


    /**
     * Does nothing while tracking is active. Above API 17, SCREEN_ORIENTATION_LOCKED keeps
     * whatever orientation is current. Older versions instead request the orientation computed
     * from the current display. The lint suppression covers the LOCKED constant, which is
     * referenced regardless of version.
     */
    @SuppressLint("InlinedApi")
    public static void applyOrientationLock(Activity activity, boolean force) {

        if (Tracker.isTrackingActive()) {
            return;
        }

        int orientation = Build.VERSION.SDK_INT > 17 ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : getScreenOrientation(activity);

        activity.setRequestedOrientation(orientation);
    }


    /**
     * Combines the configuration orientation with the display rotation to pick a fixed
     * orientation. Portrait with rotation 90 or 180 gives reverse portrait, and any other portrait
     * rotation gives portrait. Landscape with 0 or 90 gives landscape; otherwise it gives reverse
     * landscape. Any other configuration value falls through to landscape.
     */
    public static int getScreenOrientation(Activity activity) {

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        int orientation = activity.getResources().getConfiguration().orientation;

        switch (orientation) {

            case Configuration.ORIENTATION_PORTRAIT:

                switch (rotation) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

            case Configuration.ORIENTATION_LANDSCAPE:

                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }

        }

        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    }


    /**
     * Any language other than the four handled falls back to "en-us".
     */
    public static String getLocaleTag() {
        if (Shared.getLanguage().equals("en")) {
            return "en-us";
        } else if (Shared.getLanguage().equals("el")) {
            return "el-gr";
        } else if (Shared.getLanguage().equals("fr")) {
            return "fr-fr";
        } else if (Shared.getLanguage().equals("de")) {
            return "de-de";
        }
        return "en-us";
    }

    /**
     * Unless forced, an active tracking session keeps the current orientation. Otherwise the
     * system auto-rotate setting chooses between full sensor rotation and locking the current
     * orientation.
     */
    public static void applyAutoRotate(Activity activity, boolean force) {

        if (!force && Tracker.isTrackingActive()) {
            return;
        }

        int orientation = isAutoRotateEnabled()
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_LOCKED;

        activity.setRequestedOrientation(orientation);

    }


    /**
     * Entry point for loading the configuration. Call it once AppBase is available and before
     * AppConfig getters are used.
     */
    public static void initAppConfig() {
        AppConfig.loadConfig();
    }


    /**
     * Not forced, so an active tracking session keeps the orientation unchanged.
     */
    public static void unlockOrientation(Activity activity) {
        applyAutoRotate(activity, false);
    }

    public enum AppActivityType {
        None, Start, Map
    }

    public static void verifyLicense() {
        LicenseVerifier.verifyProduct();
    }

    /**
     * Reads the system accelerometer-rotation setting through AppBase.getContext(). A missing
     * setting counts as off.
     */
    private static boolean isAutoRotateEnabled() {

        try {
            return Settings.System.getInt(AppBase.getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

    }

    public enum MapFormat {

        Unknown(0, ""), TileServer(1, "tileserver"), ZipTiles(2, "ziptiles");

        private int code;
        private String name;

        MapFormat(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Matching is exact and case-sensitive. A null name matches nothing and yields Unknown,
         * and an empty string matches Unknown itself.
         */
        public static MapFormat fromName(String name) {

            for (MapFormat value : MapFormat.values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }

            return Unknown;

        }

    }

    /**
     * The int constants equal the values passed to the matching enum constants, so both must be
     * kept in step when a colour is added. fromValue returns Solid for any unknown value.
     */
    public enum TrackColor {

        Solid(0), Speed(1), Slope(2), Evevation(3), Pace(4), Accuracy(5);

        public static final int SOLID = 0;
        public static final int SPEED = 1;
        public static final int SLOPE = 2;
        public static final int ELEVATION = 3;
        public static final int PACE = 4;
        public static final int ACCURACY = 5;

        private int value;

        TrackColor(int value) {
            this.value = value;
        }

        public static TrackColor fromValue(int value) {

            for (TrackColor color : TrackColor.values()) {
                if (color.value == value) {
                    return color;
                }
            }

            return Solid;

        }

        public int getValue() {
            return value;
        }
    }

    public enum MapType {

        Unknown(0), Raster(1), VectorVtm(2), VectorJson(3), MapsForge(4), SolleRix(5);

        private int code;

        MapType(int code) {
            this.code = code;
        }

    }


    /**
     * Each extension is stored with a leading dot. fromExtension therefore needs the dot: ".kml"
     * matches and "kml" does not. Matching is case-sensitive, so ".KML" gives None.
     */
    public enum ExchangeFile {

        None(0, "", 0, 0),
        KML(1, "kml", R.string.extension_kml, R.string.extension_kml_desc),
        KMZ(2, "kmz", R.string.extension_kmz, R.string.extension_kmz_desc),
        ZIP(3, "zip", R.string.extension_zip, R.string.extension_zip_desc),
        GPX(4, "gpx", R.string.extension_gpx, R.string.extension_kml_desc),
        TML(5, "tml", R.string.extension_tml, R.string.label_null),
        TMZ(6, "tmz", R.string.extension_tmz, R.string.label_null),
        DBK(7, "dbk", R.string.extension_dbk, R.string.label_null),
        DBZ(8, "dbz", R.string.extension_dbz, R.string.label_null),
        DBX(9, "dbx", R.string.extension_dbx, R.string.label_null);

        private int code;
        private String extension;
        private int nameRes;
        private int descriptionRes;

        ExchangeFile(int code, String extension, int nameRes, int descriptionRes) {
            this.code = code;
            // None ends up with the extension ".", so fromExtension(".") returns None.
            this.extension = "." + extension;
            this.nameRes = nameRes;
            this.descriptionRes = descriptionRes;
        }


        public static ExchangeFile fromCode(int code) {

            for (ExchangeFile e : ExchangeFile.values()) {
                if (e.code == code) {
                    return e;
                }
            }

            return None;

        }


        public static ExchangeFile fromExtension(String extension) {

            for (ExchangeFile e : ExchangeFile.values()) {
                if (e.extension.equals(extension)) {
                    return e;
                }
            }

            return None;

        }


        /**
         * Returns a new array on each call, so a caller can change it without affecting others.
         */
        public static ExchangeFile[] getExportTypes() {
            return new ExchangeFile[]{KML, KMZ, ZIP, GPX};
        }


        public int getNameRes() {
            return nameRes;
        }


        /**
         * Strips everything from the last dot. With KML, "a.b.gpx" becomes "a.b.kml" and "track"
         * becomes "track.kml".
         */
        public String replaceExtension(String name) {

            int pos = name.lastIndexOf(".");

            if (pos > -1) {
                name = name.substring(0, pos);
            }

            return name + extension;

        }


        public String toSafeFileName(String name) {

            int pos = name.lastIndexOf(".");

            if (pos > -1) {
                name = name.substring(0, pos);
            }

            // replaceAll takes regexes; the separator and ":" are both replaced with "_". With
            // KML, "a/b:c.gpx" becomes "a_b_c.kml".
            name = name.replaceAll(File.separator, "_").replaceAll(":", "_");

            return name + extension;

        }


        public int getDescriptionRes() {
            return descriptionRes;
        }

        public String getExtension() {
            return extension;
        }

    }


    public enum CoordinatesType {

        DD(R.string.label_settings_position_dd, R.string.label_settings_position_info_dd, 0),
        DMM(R.string.label_settings_position_dmm, R.string.label_settings_position_info_dmm, 1),
        DMS(R.string.label_settings_position_dms, R.string.label_settings_position_info_dms, 2),
        EGSA(R.string.label_settings_position_egsa, R.string.label_settings_position_info_egsa, 3),
        UTM(R.string.label_settings_position_utm, R.string.label_settings_position_info_utm, 4);

        private int labelRes;
        private int code;
        private int infoRes;

        /**
         * The parameters run label, info, code, which differs from the field order above; the
         * constants list them in this order.
         */
        CoordinatesType(int labelRes, int infoRes, int code) {
            this.labelRes = labelRes;
            this.code = code;
            this.infoRes = infoRes;
        }

        /**
         * An unknown code falls back to DMM, not to the first constant.
         */
        public static CoordinatesType fromCode(int code) {

            for (CoordinatesType type : CoordinatesType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }

            return DMM;

        }


        public int getCode() {
            return code;
        }


        public int getLabelRes() {
            return labelRes;
        }

    }


    public enum StatisticsType {

        TypeA(0), TypeB(1), TypeC(2);

        private int code;

        StatisticsType(int code) {
            this.code = code;
        }


        /**
         * An unknown code falls back to TypeA.
         */
        public static StatisticsType fromCode(int code) {

            for (StatisticsType type : StatisticsType.values()) {
                if (type.code == code) {
                    return type;
                }
            }

            return TypeA;

        }

        public int getCode() {
            return code;
        }

    }


    public enum AppType {

        None(-1, ""),
        Root(0, "root"),
        Adventures(1, "adventures"),
        SelfGuided(2, "selfguided"),
        Sites(3, "sites"),
        TopoNavigator(4, "toponavigator"),
        Ubicarta(5, "ubicarta");

        private int code;
        private String name;

        AppType(int code, String name) {
            this.code = code;
            this.name = name;
        }


        /**
         * A null or unmatched name gives None. An empty string also matches None, whose name is
         * empty.
         */
        public static AppType fromName(String name) {

            if (name == null) {
                return None;
            }

            for (AppType appType : AppType.values()) {

                if (appType.name.equals(name)) {
                    return appType;
                }

            }

            return None;

        }

        /**
         * Returns 4, TopoNavigator's code.
         */
        public static int getTopoNavigatorCode() {
            return TopoNavigator.code;
        }


        public int getCode() {
            return code;
        }

    }


    public enum ProviderType {

        Api(0, ""),
        Sollerix(1, "sollerix"),
        Ubicarta(2, "ubicarta"),
        Sites(3, "sites");


        private int code;
        private String name;

        ProviderType(int code, String name) {
            this.code = code;
            this.name = name;
        }


        /**
         * A null or unmatched name gives Api, and so does an empty string, because Api's name is
         * empty.
         */
        public static ProviderType fromName(String name) {

            if (name == null) {
                return Api;
            }

            for (ProviderType provider : ProviderType.values()) {

                if (provider.name.equals(name)) {
                    return provider;
                }

            }

            return Api;

        }


        /**
         * Used both as the storage-path fallback and as the URL placeholder value; it is empty for
         * Api.
         */
        public String getName() {
            return name;
        }

    }

}
