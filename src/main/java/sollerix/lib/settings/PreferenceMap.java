/*
 * Settings screen for the map: its folder, the vector map font size and theme, and the
 * generalization of tracks shown on the map. The change callback refreshes the folder or
 * generalization summary and notifies ActivityMap so that the map applies the new value.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.text.Html;

public class PreferenceMap extends PreferencesFragment {

    /**
     * Folder selector preference whose summary is the HTML text built in updateMapPathSummary.
     */
    private MapFolderSelector mapPathPref;
    private ListPreference trackGeneralizationPref;


    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_map;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("map_path")) {
            updateMapPathSummary();
        } else if (key.equals("vectorMapFontSize") || key.equals("vectorMapTheme")) {
            // Font size and theme changes reapply the map theme.
            ActivityMap.notifySettingsChanged();
        } else if (key.equals("view_track_generalization")) {
            updateTrackGeneralizationSummary();
            ActivityMap.resumeMap();
        }
    }

    @Override
    protected void setupPreferences() {
        mapPathPref = (MapFolderSelector) findPreference("map_path");
        updateMapPathSummary();

        trackGeneralizationPref = (ListPreference) findPreference("view_track_generalization");
        updateTrackGeneralizationSummary();
    }


    private void updateMapPathSummary() {
        String value;

        // The summary is built as HTML so that the folder path appears on its own line, in green,
        // after the description.
        value = getString(R.string.prefs_map_maps_folder_desc) + ".<br/><font color=\"#009600\">";
        value += Preferences.getMapPath();
        value += "</font>";

        mapPathPref.setSummary(Html.fromHtml(value));
    }

    private void updateTrackGeneralizationSummary() {
        String value = lookupStringByIndex("prefs_gps_generalization_", Preferences.getInstance().getViewTrackGeneralization());

        trackGeneralizationPref.setSummary(formatSummary(R.string.prefs_gps_generalization_desc, value));
    }
}
