/*
 * Holds static download settings (map, book and data codes, an enabled flag and a version stamp)
 * and mirrors them to one comma-separated preference string. The string has the form
 * map,book,data,enabled,stamp: save writes it, setEnabled overwrites it with zero codes or clears
 * it, and load parses it back. load turns the flag off when the stored stamp is older than the
 * running app's version code.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;

public class DownloadSettings {
    /**
     * Version code stored with the settings; it stays 1 until setEnabled or a five-part load sets
     * it.
     */
    private static int stamp = 1;
    private static int mapCode = 1;
    private static int bookCode = 0;
    private static int dataCode = 0;
    private static boolean enabled = false;

    /**
     * Any unparsable part, including an empty one, becomes 0, which isComplete treats as unset.
     */
    private static int fromString(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Resets download settings
     */
    public static void reset() {
        // The stamp is left as it is.
        mapCode = 0;
        bookCode = 0;
        dataCode = 0;
        enabled = false;
    }

    /**
     * Saves download settings
     * @param map Map code
     * @param book Book code
     * @param data Data code
     */
    public static void save(int map, int book, int data) {
        mapCode = map;
        bookCode = book;
        dataCode = data;
        // The flag and stamp come from current state, so save never changes them; for example,
        // codes 3, 2, 5 while enabled with stamp 40 give 3,2,5,1,40.
        int flag = enabled ? 1 : 0;
        String key = mapCode + "," + bookCode + "," + dataCode + "," + flag + "," + stamp;
        Preferences.getInstance().setLastDownload(key);
    }

    /**
     * Enables/disables download functionality
     * @param enabled True or false
     * @param maxZoom The max zoom level
     */
    public static void setEnabled(boolean enabled, int maxZoom) {
        DownloadSettings.enabled = enabled;
        // The stamp becomes the current version code, so a later load does not turn the flag off.
        stamp = Shared.AppConfig.getVersionCode();
        if (enabled) {
            // Enabling stores zero codes in preferences but leaves the in-memory codes as they
            // are.
            Preferences.getInstance().setLastDownload("0,0,0,1," + stamp);
            Preferences.getInstance().setLastDownloadMaxZoom(maxZoom);
        } else {
            // An empty string splits into one part, so the next load resets everything.
            Preferences.getInstance().setLastDownload("");
            Preferences.getInstance().setLastDownloadMaxZoom(0);
        }
    }

    /**
     * Loads download settings from preferences
     */
    public static void load() {
        String key = Preferences.getInstance().getLastDownload();
        // A null value keeps the current in-memory settings.
        if (key == null) {
            return;
        }
        String[] keys = key.split(",");
        // Fewer than four parts resets the codes and flag. The fifth part is optional, so a
        // four-part string keeps the previous stamp.
        if (keys.length < 4) {
            reset();
            return;
        }
        mapCode = fromString(keys[0]);
        bookCode = fromString(keys[1]);
        dataCode = fromString(keys[2]);
        enabled = fromString(keys[3]) == 1;
        if (keys.length > 4) {
            stamp = fromString(keys[4]);
        }
        // A stamp of 0 or below skips this check; for example, stamp 40 with version code 41 loads
        // the codes but turns the flag off.
        if (stamp > 0 && Shared.AppConfig.getVersionCode() > stamp) {
            // saved under an older stamp
            enabled = false;
        }
    }

    /**
     * Whether download can execute.
     * @return True or false
     */
    public static boolean isComplete() {
        // All three codes must be non-zero; negative codes count as set.
        if (mapCode == 0) {
            return false;
        }
        if (bookCode == 0) {
            return false;
        }
        if (dataCode == 0) {
            return false;
        }
        return true;
    }

    public static int getMapCode() {
        // Each of these getters reloads only when mapCode is negative, including those for the
        // book and data codes.
        if (mapCode < 0) {
            load();
        }
        return mapCode;
    }
    public static int getBookCode() {
        if (mapCode < 0) {
            load();
        }
        return bookCode;
    }
    public static int getDataCode() {
        if (mapCode < 0) {
            load();
        }
        return dataCode;
    }
    public static boolean isEnabled() {
        return enabled;
    }
}
