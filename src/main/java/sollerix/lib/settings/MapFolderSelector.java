// Preference "map_path": picks the storage folder that holds the maps and tile caches.
package sollerix.lib.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;

public class MapFolderSelector extends ListPreference {

    public MapFolderSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The app's folders on every mounted storage (internal first, then cards). Paths end with
        // a separator because file names are appended to them directly.
        ArrayList<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null)
                paths.add(dir.getAbsolutePath() + File.separator);
        }

        String[] values = paths.toArray(new String[0]);
        setEntries(values);
        setEntryValues(values);
    }

    /**
     * Stored through Preferences so its cached path and the vector maps follow the new folder.
     */
    @Override
    protected boolean persistString(String value) {
        Preferences.setMapPath(value);
        return true;
    }
}
