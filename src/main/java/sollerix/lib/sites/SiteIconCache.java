/*
 * Keeps rendered site icons in one shared list, looked up by sub type id. Lookup is linear and
 * returns the first matching entry or null. clearAll empties the shared list, while createEmpty
 * returns a separate, unshared cache.
 */
package sollerix.lib.sites;

import java.util.ArrayList;

public class SiteIconCache extends ArrayList<SiteIcon> {
    public static SiteIconCache instance = new SiteIconCache();

    private SiteIconCache() {
    }

    public static SiteIconCache createEmpty() {
        return (new SiteIconCache());
    }

    public static org.oscim.android.canvas.AndroidBitmap getIcon(int id) {
        return instance.findIcon(id);
    }

    public org.oscim.android.canvas.AndroidBitmap findIcon(int id) {
        for( SiteIcon icon : this ) {
            if( icon.getId() == id ) {
                return icon.getBitmap();
            }
        }
        return null;
    }

    public static void clearAll() {
        instance.clear();
    }
}
