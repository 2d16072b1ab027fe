/*
 * Settings screen for GPS tracking: recording intervals, track generalization, speed and unit
 * systems, the GPS pointer's appearance and the smartGps switch. setupPreferences looks up each
 * list preference and fills its summary from the Preferences singleton right away. The change
 * callback redoes the matching summary, or notifies TrackingService or Tracker, so running
 * components pick up the new value. The unit system also decides which labels the speed list
 * offers.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ColorPickerDialog;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceGps extends PreferencesFragment {

    private ListPreference timeIntervalPref;
    private ListPreference distanceIntervalPref;
    private ListPreference generalizationPref;
    private ListPreference speedSystemPref;
    private ListPreference unitSystemPref;
    /**
     * Preferences singleton, assigned first in setupPreferences because the unit and speed
     * summaries read it.
     */
    private Preferences preferences3;


    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_gps;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("gps_time_interval")) {
            updateTimeIntervalSummary();
        } else if (key.equals("gps_distance_interval")) {
            updateDistanceIntervalSummary();
        } else if (key.equals("gps_track_generalization")) {
            updateGeneralizationSummary();
        } else if (key.equals("speedSystem")) {
            updateSpeedSummary();
        } else if (key.equals("unitSystem")) {
            updateUnitSystem();
        } else if (key.equals("smartGps")) {
            // A smartGps change updates no summary; it only tells the tracking service to refresh
            // its battery monitoring.
            TrackingService.refreshBatteryMonitoring();
        } else if (key.equals("gpsPointerRotation") || key.equals("gpsPointerType") || key.equals("gpsPointerAccuracy")) {
            Tracker.reloadSettings();
        }
    }

    @Override
    protected void setupPreferences() {
        preferences3 = Preferences.getInstance();

        timeIntervalPref = (ListPreference) findPreference("gps_time_interval");
        updateTimeIntervalSummary();

        distanceIntervalPref = (ListPreference) findPreference("gps_distance_interval");
        updateDistanceIntervalSummary();

        generalizationPref = (ListPreference) findPreference("gps_track_generalization");
        updateGeneralizationSummary();

        speedSystemPref = (ListPreference) getPreferenceScreen().findPreference("speedSystem");
        updateSpeedSummary();

        unitSystemPref = (ListPreference) getPreferenceScreen().findPreference("unitSystem");
        // Called after speedSystemPref is assigned, because it also rewrites that list's entries
        // and summary.
        updateUnitSystem();

        findPreference("gpsPointerColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showPointerColorDialog();
                return true;
            }
        });
    }


    private void showPointerColorDialog() {
        ColorPickerDialog dialog = new ColorPickerDialog();

        dialog.setColorListener(new ColorPickerDialog.ColorPickerCallback() {
            @Override
            public void onColorPicked(int color) {
                Preferences.getInstance().setGpsPointerColor(color);
                Tracker.reloadSettings();
            }

            @Override
            public void onColorReset() {
                // Reset stores a fixed color constant rather than removing the value, then reloads
                // the tracker just as a normal pick does.
                Preferences.getInstance().setGpsPointerColor(-13421620);
                Tracker.reloadSettings();
            }
        });

        // The dialog opens on the pointer color that is currently stored.
        dialog.configure(getActivity(), Preferences.getInstance().getGpsPointerColor(), true);
        dialog.show(getActivity().getFragmentManager(), "PointerColor");
    }

    /**
     * Unit system 0 selects the metric label and entries; any other value selects imperial.
     * Swapping the entry array changes only the labels shown, so the stored speed choice keeps its
     * index.
     */
    private void updateUnitSystem() {
        int id, valuesArrayId;

        if (preferences3.getUnitSystem() == 0) {
            id = R.string.label_settings_interval_metric;
            valuesArrayId = R.array.speedSystemMetric;
        } else {
            id = R.string.label_settings_interval_imperial;
            valuesArrayId = R.array.speedSystemImperial;
        }

        speedSystemPref.setEntries(valuesArrayId);
        unitSystemPref.setSummary(id);

        updateSpeedSummary();
        TrackingData.refreshUnits();
    }

    /**
     * One of four labels is chosen from the unit and speed systems: speed system 0 gives the _k
     * label and any other value the _m label, e.g. imperial with speed system 1 shows
     * label_settings_speed_imperial_m.
     */
    private void updateSpeedSummary() {
        int system = preferences3.getSpeedSystem();
        int id;

        if (preferences3.getUnitSystem() == 0) {
            id = R.string.label_settings_speed_meters_k;

            if (system != 0) {
                id = R.string.label_settings_speed_meters_m;
            }
        } else {
            id = R.string.label_settings_speed_imperial_k;

            if (system != 0) {
                id = R.string.label_settings_speed_imperial_m;
            }
        }

        speedSystemPref.setSummary(id);
    }

    /**
     * The value is looked up by the stored generalization index under the given string prefix,
     * then placed into the description format; the time and distance summaries below work the same
     * way.
     */
    private void updateGeneralizationSummary() {
        String value = lookupStringByIndex("prefs_gps_generalization_", Preferences.getInstance().getGpsTrackGeneralization());

        generalizationPref.setSummary(formatSummary(R.string.prefs_gps_generalization_desc, value));
    }

    private void updateTimeIntervalSummary() {
        String value = lookupStringByIndex("prefs_gps_time_interval_", Preferences.getInstance().getGpsTimeInterval());

        timeIntervalPref.setSummary(formatSummary(R.string.prefs_gps_time_interval_desc, value));
    }

    private void updateDistanceIntervalSummary() {
        String value = lookupStringByIndex("prefs_gps_distance_interval_", Preferences.getInstance().getGpsDistanceInterval());

        distanceIntervalPref.setSummary(formatSummary(R.string.prefs_gps_distance_interval_desc, value));
    }
}
