/*
 * Settings screen for general app actions: clearing the search history, opening the system
 * app-details page, requesting the draw-over-other-apps permission and opening the about screen.
 * setupPreferences wires each entry's click listener and sets the overlay entry's summary.
 * onResume recomputes that summary, so the entry shows the current permission state when the user
 * returns from the system screen. No stored value is reacted to here, so the change callback is
 * empty.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

public class PreferenceApp extends PreferencesFragment {

    /**
     * Kept as a field because its summary and enabled state are rewritten on every resume.
     */
    private Preference systemAlertsPref;


    @Override
    protected int getPreferencesResId() {
        return R.xml.preferences_app;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void setupPreferences() {
        findPreference("app_clear_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearHistoryDialog();
                return true;
            }
        });

        findPreference("app_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAppSettings();
                return true;
            }
        });

        systemAlertsPref = findPreference("app_system_alerts");

        systemAlertsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestOverlayPermission();
                return true;
            }
        });

        updateSystemAlertSummary();

        findPreference("app_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAbout();
                return true;
            }
        });

        // When the app config supports signs of the Simple type, the gotoMap entry is shown
        // disabled.
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            findPreference("gotoMap").setEnabled(false);
        }
    }

    @SuppressLint("InlinedApi")
    private void requestOverlayPermission() {
        // The overlay permission screen is only opened from API 23; on older versions the tap does
        // nothing, and updateSystemAlertSummary disables the entry there.
        if (Build.VERSION.SDK_INT < 23) return;

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));

        // The new permission state is read by onResume when the user comes back, not from a result
        // callback.
        startActivityForResult(intent, 10001);
    }

    protected void showClearHistoryDialog() {
        Activity activity = getActivity();
        int msgId = R.string.prefs_app_history_question;
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));

        new AlertDialog.Builder(activity)
                .setMessage("\n" + getString(msgId) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        clearHistory();
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Reached only after the user confirms with Yes in showClearHistoryDialog.
     */
    protected void clearHistory() {
        SearchHistory.clearSearches();
    }

    private void openAppSettings() {
        Activity activity = getActivity();
        Intent intent = new Intent();
        final String packageName = "package";

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A package: URI carrying this app's package name makes the system open this app's details
        // page.
        intent.setData(Uri.fromParts(packageName, activity.getPackageName(), null));

        activity.startActivity(intent);
    }

    @SuppressLint("NewApi")
    private void updateSystemAlertSummary() {
        // Returns early while the field has not yet been assigned by setupPreferences.
        if (systemAlertsPref == null) return;

        // Below API 23 the entry is disabled with the no-support summary. From API 23 it is
        // enabled, and canDrawOverlays picks the on or off summary.
        if (Build.VERSION.SDK_INT < 23) {
            systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_no);

            systemAlertsPref.setEnabled(false);
        } else {
            if (Settings.canDrawOverlays(getActivity())) {
                systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_on);
            } else {
                systemAlertsPref.setSummary(R.string.prefs_system_alert_desc_off);
            }

            systemAlertsPref.setEnabled(true);
        }
    }

    private void openAbout() {
        startActivity(new Intent(getActivity(), ActivityAbout.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSystemAlertSummary();
    }
}
