// One choice of a NavItems list: an id, an icon and a title.
package sollerix.lib.nav;

/**
 * A plain entry of a NavItems list, for example one activity type in the drawer's spinner.
 */
public class NavEntry {
    private int _id;
    private int _iconRes;
    private String _title;

    public NavEntry(int id, int iconRes, String title) {
        _id = id;
        _iconRes = iconRes;
        _title = title == null ? "" : title;
    }

    public int getId() {
        return _id;
    }

    public int getIconRes() {
        return _iconRes;
    }

    public String getTitle() {
        return _title;
    }
}
