/*
 * Runs the navigation settings screen. setupPreferences looks up the route source, screen-pin,
 * off-track tolerance and the two PDOP list preferences, then fills each summary from the stored
 * value. When a watched key changes, onPreferenceValueChanged refreshes only that preference's
 * summary. The tolerance and PDOP refreshes also make Tracker reload its settings. The update
 * methods read fields that setupPreferences assigns, so it must run before any change callback
 * reaches them.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.routing.RouteSelector;
import sollerix.lib.tracking.Tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceNavigation extends PreferencesFragment {
    /**
     * Assigned in setupPreferences and read by the tolerance and PDOP summary methods.
     */
    private Preferences preferences;

    private RouteSelector routeSourcePref;
    private CheckBoxPreference gpsScreenPinPref;
    private ListPreference trackingPdopPref, routingPdopPref, trackingTolerancePref;

    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_navigation;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here, such as gps_screen_pin, change without any summary refresh.
        if (key.equals("routeSource"))
            updateRouteSummary();
        else if (key.equals("gps_pdop_limit_tracking"))
            updateTrackingPdopSummary();
        else if (key.equals("gps_pdop_limit_routing"))
            updateRoutingPdopSummary();
        else if (key.equals("gps_off_tracking_tollerance"))
            updateTrackingToleranceSummary();
    }

    @Override
    protected void setupPreferences() {
        preferences = Preferences.getInstance();

        gpsScreenPinPref = (CheckBoxPreference)super.findPreference("gps_screen_pin");

        // Screen pinning needs Android 5.0 (API 21) or later
        if (Build.VERSION.SDK_INT < 21)
            gpsScreenPinPref.setEnabled(false);

        Preference profiles = super.findPreference("profiles");
        // Returning true marks the click as handled, so the profiles screen opens and nothing else
        // reacts to the click.
        profiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openProfiles();
                return true;
            }
        });

        routeSourcePref = (RouteSelector)super.findPreference("routeSource");
        // Each summary is filled right after its field is assigned, because the update method
        // writes through that field.
        updateRouteSummary();

        trackingTolerancePref = (ListPreference)super.findPreference("gps_off_tracking_tollerance");
        updateTrackingToleranceSummary();

        trackingPdopPref = (ListPreference)super.findPreference("gps_pdop_limit_tracking");
        updateTrackingPdopSummary();

        routingPdopPref = (ListPreference)super.findPreference("gps_pdop_limit_routing");
        updateRoutingPdopSummary();
    }

    private void openProfiles() {
        Intent i = new Intent(getActivity(), ActivityProfiles.class);
        super.startActivity(i);
    }

    private void updateRouteSummary() {
        // Reads through Preferences.getInstance rather than the field and shows the label of the
        // RouteSource decoded from the stored code.
        routeSourcePref.setSummary(Preferences.getInstance().getRouteSource().getLabel());
    }

    private void updateTrackingToleranceSummary(){
        String res;
        // Turns the multiplier back into the stored list index, truncating. For example, a
        // multiplier of 1.5 gives (1.5 - 1) / 0.5 = 1.
        int tolerance = (int)((preferences.getGpsOffTrackingTolerance() - 1) / 0.5F);
        // Indexes 1 to 4 each get their own label. For example, stored index 4 gives a multiplier
        // of 3.0, which maps back to 4 and shows as 3.0x.
        switch (tolerance)
        {
            case 1:
                res = "1.5x";
                break;
            case 2:
                res = "2.0x";
                break;
            case 3:
                res = "2.5x";
                break;
            case 4:
                res = "3.0x";
                break;
            default: // Handles the case where (tolerance == 0)
                res = "1.0x";
        }

        trackingTolerancePref.setSummary(formatSummary(
                R.string.prefs_off_tracking_tollerance_desc, res));
        // Runs on setup and after every change, so Tracker picks up a newly saved tolerance at
        // once.
        Tracker.loadSettings();
    }

    private void updateTrackingPdopSummary(){
        // The stored limit is shown as a whole number, for example the default 10 here or 20 for
        // routing.
        int pdop = preferences.getGpsPdopLimitTracking();
        trackingPdopPref.setSummary(formatSummary(R.string.prefs_pdop_accuracy_tracking_desc,
                Integer.toString(pdop)));
        Tracker.loadSettings();
    }

    private void updateRoutingPdopSummary(){
        int pdop = preferences.getGpsPdopLimitRouting();
        routingPdopPref.setSummary(formatSummary(R.string.prefs_pdop_accuracy_routing_desc,
                Integer.toString(pdop)));
        Tracker.loadSettings();
    }
}
