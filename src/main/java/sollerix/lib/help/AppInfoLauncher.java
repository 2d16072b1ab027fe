/*
 * Static helpers that start ActivityAppInfo in three ways: general help, key info for a map tile
 * source, or for a result. markVersionSeen stores the installed version code in Preferences under
 * a key the caller chooses.
 */
package sollerix.lib.help;

import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class AppInfoLauncher {

    /**
     * Returns 0 when package info can't be read; markVersionSeen treats 0 as nothing to record.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static Preferences getPreferences() {
        return Preferences.getInstance();
    }

    public static void markVersionSeen(Context context, String versionKey) {
        int currentVersion = getVersionCode(context);
        // Skipping here means a stored version is never overwritten with the 0 failure value.
        if (currentVersion == 0) {
            return;
        }

        Preferences pref = getPreferences();
        if (pref == null) {
            return;
        }

        pref.putInt(versionKey, currentVersion);
    }

    public static void openAppInfo(FragmentActivity hostActivity) {
        Intent intent = new Intent(hostActivity, ActivityAppInfo.class);

        Bundle args = new Bundle();
        // Sends only the "appHelp" flag, unlike openAppInfoFor, which sends an id and a header.
        args.putBoolean("appHelp", true);

        intent.putExtras(args);
        hostActivity.startActivity(intent);
    }

    public static void openAppInfoFor(FragmentActivity hostActivity, MapTileSource mapSource) {
        // Does nothing when there is no source or the source has no API key.
        if (mapSource != null && mapSource.hasApiKey()) {
            Intent intent = new Intent(hostActivity, ActivityAppInfo.class);

            Bundle args = new Bundle();
            args.putString("appInfoId", mapSource.getApiKey());
            // getApiKeyVersion is used as a string resource id and resolved to text for the header
            // extra.
            args.putString("appInfoHeader", hostActivity.getString(mapSource.getApiKeyVersion()));
            intent.putExtras(args);

            hostActivity.startActivity(intent);
        }
    }

    /*
     * Start ActivityAppInfo for result.
     */
    public static void openAppInfoForResult(FragmentActivity hostActivity) {
        Intent intent = new Intent(hostActivity, ActivityAppInfo.class);
        // The host's onActivityResult must check for request code 1002 to receive this result.
        hostActivity.startActivityForResult(intent, 1002);
    }

}
