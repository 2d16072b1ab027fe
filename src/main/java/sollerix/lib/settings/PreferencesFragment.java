/*
 * Base for preference screens: a subclass supplies the XML resource, a setup step and a change
 * handler. onCreate inflates the resource before calling setupPreferences, so setup can find the
 * inflated preferences. The change listener is registered in onResume and removed in onPause, so
 * changes made while paused never reach onPreferenceValueChanged. Helpers build HTML summaries and
 * look up string resources by composed name.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.Spanned;

public abstract class PreferencesFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    protected abstract int getPreferencesResId();
    protected abstract void setupPreferences();
    protected abstract void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key);

    private Preferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = Preferences.getInstance();

        super.addPreferencesFromResource(getPreferencesResId());
        setupPreferences();
    }

    @Override
    public void onPause()
    {
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        onPreferenceValueChanged(sharedPreferences, key);
    }

    /**
     * Produces the summary text, a period, a line break, then a bold "current value" label with
     * the value in green. For example, "Size" with value "12" renders as "Size." with the label
     * and a green "12" on the next line. The value is inserted as is, so any HTML characters in it
     * are read as markup.
     */
    protected Spanned formatSummary(int summaryResId, String value)
    {
        String summary = super.getString(summaryResId)
                + ".<br/><b>"
                + super.getString(R.string.prefs_current_value)
                + " <font color=\"#009600\">"
                + value
                + "</font></b>";

        return Html.fromHtml(summary);
    }

    /**
     * Appends the decimal index to the base name. For example, base "item_" with index 2 looks up
     * the string resource "item_2".
     */
    protected String lookupStringByIndex(String resName, int index)
    {
        return lookupStringResource(resName, Integer.toString(index));
    }

    protected String lookupStringResource(String resName, String key)
    {
        String resValue = "";

        // getIdentifier returns 0 when no such string exists. getString(0) then throws, and the
        // catch falls through to return the empty string.
        int resId = getResources().getIdentifier(resName + key, "string", this.getActivity().getPackageName());

        try
        {
            return super.getString(resId);
        }
        catch(Exception e)
        {

        }

        return resValue;
    }
}
