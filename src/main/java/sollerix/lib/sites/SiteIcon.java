/*
 * Pairs a sub type id with its rendered bitmap; SiteIconCache matches the id against a site's sub
 * type.
 */
package sollerix.lib.sites;

public class SiteIcon {
    private int id;
    private org.oscim.android.canvas.AndroidBitmap bitmap;

    public SiteIcon(int id, org.oscim.android.canvas.AndroidBitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public int getId() {
        return id;
    }

    public org.oscim.android.canvas.AndroidBitmap getBitmap() {
        return bitmap;
    }
}
