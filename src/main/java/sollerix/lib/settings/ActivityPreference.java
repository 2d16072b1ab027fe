// The settings screen: a header-based PreferenceActivity whose headers open the PreferencesFragment pages.
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.utils.LocaleDefaults;

import android.preference.PreferenceActivity;

import java.util.List;

/**
 * Headers come from xml/preference_headers (app, account, database, GPS, map, navigation); the
 * app's hooks may add their own.
 */
public class ActivityPreference extends PreferenceActivity {

    public ActivityPreference() {
        LocaleDefaults.applyTheme(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
        AppBase.getInstance().getStorage().addPreferenceHeaders(this, target);
    }

    /**
     * Only settings pages may be opened through this activity's fragment extra.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            return PreferencesFragment.class.isAssignableFrom(Class.forName(fragmentName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
