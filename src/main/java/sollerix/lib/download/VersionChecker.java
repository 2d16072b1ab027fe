/*
 * Compares the content versions recorded locally (map, book, data, help) with those the server
 * publishes, and reports to a listener. One shared instance holds both sets. On creation or reload
 * it loads local numbers from the settings store. If today's reply is already cached it reuses
 * that; otherwise it requests a fresh one. A valid reply is saved to the version file and the
 * listener is called. After an update, a push method copies one remote number into the local set
 * and stores it. The NeedsUpdate checks compare the two sets, while UpdateFlags holds separate
 * flags that callers set.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.SettingsStore;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class VersionChecker {

    /**
     * Starts at 1 for each content, the same as the local set, so nothing needs an update until a
     * reply is parsed.
     */
    private RemoteVersions remoteVersions;
    private VersionNumbers localVersions;
    private VersionListener listener;
    /**
     * Set once versions came from the cached file or a valid reply; getInstance uses it to choose
     * between notifying and reloading.
     */
    private boolean loaded;
    private UpdateFlags updateFlags;
    private static VersionChecker instance;

    /**
     * Constructor
     * @param listener Listener
     */
    private VersionChecker(VersionListener listener) {

        this.remoteVersions = new RemoteVersions();
        this.localVersions = new VersionNumbers();
        this.listener = listener;

        // The check starts inside the constructor, so with today's cache the listener runs before
        // getInstance returns.
        this.reload();
    }

    /**
     * Gets field from remote versions data
     * @param json JSON object
     * @param key  Node key
     * @param fallback Default value
     * @return Version number
     */
    private int getVersion(JSONObject json, String key, int fallback) {
        if (json == null) {
            // A missing section yields the fallback.
            return fallback;
        }
        int version = 0;
        try {
            version = json.getInt(key);
        } catch (Exception ex) {
        }
        // A missing key, a non-number and 0 all give the fallback; every caller here passes 0.
        return version == 0 ? fallback : version;
    }

    /**
     * Gets singleton instance
     * @return VersionChecker
     */
    public static VersionChecker getInstance() {
        return getInstance(null);
    }

    /**
     * Gets singleton instance
     * @return VersionChecker
     */
    public static VersionChecker getInstance(VersionListener listener) {
        // Passing a listener always builds a new instance and replaces the old one with all its
        // state; a null listener reuses the existing one.
        if (instance == null || listener != null) {
            instance = new VersionChecker(listener);
        } else if (instance.loaded) {
            instance.listener = listener;
            instance.notifyListener();
        } else {
            // Not loaded yet, so the check is retried with the current listener.
            instance.reload();
        }
        return instance;
    }

    /**
     * Parses remote versions data
     * @param data Server data as string
     */
    private void parseVersions(String data) {
        if (data == null || data.length() == 0) {
            // Null or empty data leaves all remote numbers unchanged.
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // getJSONObject throws on a missing section, which stops parsing and leaves the later
            // fields at their previous values.
            JSONObject map = json.getJSONObject("map");
            this.remoteVersions.mapVersion = this.getVersion(map, "v", 0);
            this.remoteVersions.mapSize = this.getVersion(map, "size", 0);
            JSONObject book = json.getJSONObject("html");
            this.remoteVersions.bookVersion = this.getVersion(book, "v", 0);
            JSONObject appData = json.getJSONObject("data");
            this.remoteVersions.dataVersion = this.getVersion(appData, "v", 0);

            JSONObject help = json.getJSONObject("help");
            if (help != null) {
                JSONObject helpData = help.getJSONObject("android");
                this.remoteVersions.helpVersion = this.getVersion(helpData, "v", 0);
                // For example, path p and type t give p_%s.t, a format pattern with one
                // placeholder.
                this.remoteVersions.pathPattern = helpData.getString("path") + "_%s." +
                        helpData.getString("type");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles response data
     *
     * @param response Response
     * @return True if response data was updated
     */
    private boolean handleResponse(WebResponse response) {
        if (response.getStatus() != WebResponse.StatusCodeType.OK) {
            // A non-OK reply is ignored and the day is not recorded, so the next refresh asks
            // again.
            return false;
        }
        String data = response.getBody();
        int bookVersion = this.remoteVersions.bookVersion;
        int dataVersion = this.remoteVersions.dataVersion;
        // Book and data are zeroed so isValid can tell whether this reply supplied them; if not,
        // the previous values come back.
        this.remoteVersions.bookVersion = 0;
        this.remoteVersions.dataVersion = 0;
        this.parseVersions(data);
        if (!this.remoteVersions.isValid()) {
            this.remoteVersions.bookVersion = bookVersion;
            this.remoteVersions.dataVersion = dataVersion;
            return false;
        }
        // Only a valid reply is written to disk; the same-day path later parses this file instead
        // of asking the server.
        FileUtils.writeText(this.versionFile(), data);
        this.loaded = true;
        this.notifyListener();
        // True makes the callback record today's day, so later refreshes that day skip the
        // request.
        return true;
    }

    /**
     * Updates local book version
     */
    public static void pushBookVersion() {
        if (instance == null) {
            return;
        }
        // Copying the remote number makes bookNeedsUpdate false and persists it; with no instance
        // nothing happens.
        instance.localVersions.bookVersion = instance.remoteVersions.bookVersion;
        DatabaseManager.getSettingsStore().setIntSetting(
                Shared.AppConfig.getApplicationTag() + "_prefs_version_book", instance.remoteVersions.bookVersion);
    }

    /**
     * Updates local data version
     */
    public static void pushDataVersion() {
        if (instance == null) {
            return;
        }
        instance.localVersions.dataVersion = instance.remoteVersions.dataVersion;
        DatabaseManager.getSettingsStore().setIntSetting(
                Shared.AppConfig.getApplicationTag() + "_prefs_version_data", instance.remoteVersions.dataVersion);
    }

    /**
     * Updates local map version
     */
    public static void pushMapVersion() {
        if (instance == null) {
            return;
        }
        instance.localVersions.mapVersion = instance.remoteVersions.mapVersion;
        DatabaseManager.getSettingsStore().setIntSetting(
                Shared.AppConfig.getApplicationTag() + "_prefs_version_map", instance.remoteVersions.mapVersion);
    }

    /**
     * Updates local help version
     */
    public static void pushHelpVersion() {
        if (instance == null) {
            return;
        }
        instance.localVersions.helpVersion = instance.remoteVersions.helpVersion;
        // Help is stored under a key without the application tag, unlike the other three versions.
        DatabaseManager.getSettingsStore().setIntSetting(
                "prefs_version_help", instance.remoteVersions.helpVersion);
    }

    /**
     * Gets current date
     * @return Date as day of year
     */
    private int dayOfYear() {
        // Day of year in the default time zone, 1 to 366; refresh compares only this number.
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Gets versions file
     * @return File instance
     */
    private File versionFile() {
        return StorageDirs.getFile(Shared.AppConfig.getApplicationTag() + "_version");
    }

    /**
     * Notifies listener
     */
    private void notifyListener() {
        if (this.listener == null) {
            return;
        }
        this.listener.onVersionChecked(this);
    }

    /**
     * Load saved local versions
     */
    private void loadSavedVersions() {
        Preferences preferences = Preferences.getInstance();
        SettingsStore store = DatabaseManager.getSettingsStore();
        String prefix = Shared.AppConfig.getApplicationTag();
        // A 0 in the store falls back to the unprefixed preference, default 0, and writes that
        // value into the store.
        this.localVersions.mapVersion = store.getIntSetting(prefix + "_prefs_version_map");
        if (this.localVersions.mapVersion == 0) {
            this.localVersions.mapVersion = preferences.getInt("prefs_version_map", 0);
            store.setIntSetting(prefix + "_prefs_version_map", this.localVersions.mapVersion);
        }
        this.localVersions.bookVersion = store.getIntSetting(prefix + "_prefs_version_book");
        if (this.localVersions.bookVersion == 0) {
            this.localVersions.bookVersion = preferences.getInt("prefs_version_book", 0);
            store.setIntSetting(prefix + "_prefs_version_book", this.localVersions.bookVersion);
        }
        this.localVersions.dataVersion = store.getIntSetting(prefix + "_prefs_version_data");
        if (this.localVersions.dataVersion == 0) {
            this.localVersions.dataVersion = preferences.getInt("prefs_version_data", 0);
            store.setIntSetting(prefix + "_prefs_version_data", this.localVersions.dataVersion);
        }
        // Help is read only from the store, with no preference fallback.
        this.localVersions.helpVersion = DatabaseManager.getSettingsStore().getIntSetting("prefs_version_help");
    }

    /**
     * Reloads versions numbers
     */
    public void refresh(boolean force) {

        this.loadSavedVersions();

        final Preferences prefs = Preferences.getInstance();
        int day = this.dayOfYear();
        final String KEY = Shared.AppConfig.getApplicationTag() + "_prefs_version_day";
        final int lastDay = prefs.getInt(KEY, -1);

        // On the same day without force, the remote numbers are first set to the local ones, so a
        // missing or partial cached file reports no update.
        if (!force && lastDay == day) {
            this.remoteVersions.bookVersion = this.localVersions.bookVersion;
            this.remoteVersions.dataVersion = this.localVersions.dataVersion;
            this.remoteVersions.mapVersion = this.localVersions.mapVersion;
            this.remoteVersions.helpVersion = this.localVersions.helpVersion;
            String data = FileUtils.readText(this.versionFile());
            this.parseVersions(data);
            // loaded is set even when the cached file fails to parse.
            this.loaded = true;
            this.notifyListener();
        } else {
            // The reply is handled in the callback; the day is recorded only after a valid reply,
            // so a failed request is repeated on the next refresh.
            WebClient client = new WebClient();
            client.setCallback(new WebClient.ResponseCallback() {
                @Override
                public void onResponse(WebResponse response) {
                    try {
                        boolean updated = handleResponse(response);
                        if (updated) {
                            // Stores the day computed before the request, not the day the reply
                            // arrived.
                            prefs.putInt(KEY, day);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The query carries the application tag, so the reply holds this app's versions.
            client.get("http://data.example/wms/mobileApps/dataVersion.php?tag=" + Shared.AppConfig.getApplicationTag());
        }
    }

    public void reload() {
        this.refresh(false);
    }

    /**
     * Checks whether application needs to update some file
     * @return True or false
     */
    public boolean needsUpdate() {

        // Check for map update
        if (this.mapNeedsUpdate()) {
            return true;
        }
        // Check for book update
        if (this.bookNeedsUpdate()) {
            return true;
        }
        // Check for data update
        if (this.dataNeedsUpdate()) {
            return true;
        }
        // Check for help update
        if (this.helpNeedsUpdate()) {
            return true;
        }
        return false;
    }

    /**
     * Whether app needs map update
     * @return True or false
     */
    public boolean mapNeedsUpdate() {
        // Gives false while TileDownloadService is running, even when the remote map version is
        // higher.
        return this.remoteVersions.mapVersion > this.localVersions.mapVersion
                && !TileDownloadService.isRunning();
    }

    /**
     * Whether app needs book update
     * @return True or false
     */
    public boolean bookNeedsUpdate() {
        return this.remoteVersions.bookVersion > this.localVersions.bookVersion;
    }

    /**
     * Whether app needs data update
     * @return True or false
     */
    public boolean dataNeedsUpdate() {
        // Gives false while AdventureService is running, even when the remote data version is
        // higher.
        return this.remoteVersions.dataVersion > this.localVersions.dataVersion
                && !AdventureService.isRunning();
    }

    /**
     * Whether app needs help update
     * @return True or false
     */
    public boolean helpNeedsUpdate() {
        return this.remoteVersions.helpVersion > this.localVersions.helpVersion;
    }

    /**
     * Gets remote versions.
     * @return RemoteVersions
     */
    public RemoteVersions getRemote() {
        // Returns the live object, so a later parse changes what callers see.
        return this.remoteVersions;
    }

    /**
     * Gets local versions.
     * @return VersionNumbers
     */
    public VersionNumbers getLocal() {
        return this.localVersions;
    }

    /**
     * Gets app update flags
     * @return UpdateFlags
     */
    public UpdateFlags getFlags() {
        // Created once and kept for this instance; a new instance from getInstance starts with
        // fresh flags.
        if (this.updateFlags == null) {
            this.updateFlags = new UpdateFlags();
        }
        return this.updateFlags;
    }

    /**
     * Interface responsible to handle version completion event.
     * Listener must be passed as argument to getInstance.
     */
    public interface VersionListener {
        /**
         * On check event
         * @param checker VersionChecker
         */
        void onVersionChecked(VersionChecker checker);
    }

    /**
     * Class responsible handle versions.
     */
    public class VersionNumbers {
        protected int mapVersion;
        protected int bookVersion;
        protected int dataVersion;
        protected int helpVersion;

        public VersionNumbers() {
            // Starting at 1 keeps isUnset false until loadSavedVersions stores real numbers.
            this.mapVersion = 1;
            this.bookVersion = 1;
            this.dataVersion = 1;
            this.helpVersion = 1;
        }

        /**
         * Checks if versions are set
         * @return True or false
         */
        public boolean isUnset() {
            // Unset only when the map, book and data versions are all 0 or below; help is not
            // considered.
            if (this.mapVersion > 0) {
                return false;
            }
            if (this.bookVersion > 0) {
                return false;
            }
            if (this.dataVersion > 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Class responsible handle remote versions.
     */
    public class RemoteVersions extends VersionNumbers {
        private String pathPattern;
        private int mapSize;

        public RemoteVersions() {
            super();
        }

        public boolean isValid() {
            // A reply counts as valid when book and data are non-zero; map and help may be absent.
            if (this.bookVersion == 0) {
                return false;
            }
            if (this.dataVersion == 0) {
                return false;
            }
            return true;
        }

        public String getPathPattern() {
            return this.pathPattern;
        }

        public int getMapSize() {
            return this.mapSize;
        }
    }

    /**
     * Class responsible handle update flags.
     */
    public class UpdateFlags {
        private boolean mapUpdate;
        private boolean bookUpdate;
        private boolean dataUpdate;
        private boolean helpUpdate;

        public UpdateFlags() {
        }

        /**
         * Checks if there is any update
         *
         * @return True or false
         */
        public boolean hasAnyUpdate() {
            // True when any of the four flags is set; data is checked separately so callers can
            // also ask about non-data updates alone.
            if (this.hasNonDataUpdate()) {
                return true;
            }
            if (this.getDataUpdate()) {
                return true;
            }
            return false;
        }

        public void setMapUpdate(boolean value) {
            this.mapUpdate = value;
        }
        public void setBookUpdate(boolean value) {
            this.bookUpdate = value;
        }

        /**
         * Checks if there is any update except data
         * @return True or false
         */
        public boolean hasNonDataUpdate() {
            if (this.getMapUpdate()) {
                return true;
            }
            if (this.getBookUpdate()) {
                return true;
            }
            if (this.getHelpUpdate()) {
                return true;
            }
            return false;
        }

        public void setDataUpdate(boolean value) {
            this.dataUpdate = value;
        }

        public boolean getMapUpdate() {
            return this.mapUpdate;
        }
        public void setHelpUpdate(boolean value) { this.helpUpdate = value; }
        public boolean getBookUpdate() {
            return this.bookUpdate;
        }
        public boolean getDataUpdate() {
            return this.dataUpdate;
        }
        public boolean getHelpUpdate() {
            return this.helpUpdate;
        }
    }
}
