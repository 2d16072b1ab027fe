/*
 * Holds one category entry: a numeric id, a string resource for its title, an optional icon, and a
 * label that starts empty and is the only field that can change after construction.
 */
package sollerix.lib.sites;

import android.graphics.drawable.Drawable;

public class SiteCategory {
    private int id;
    private int titleRes;
    private Drawable icon;
    private String label = "";

    public SiteCategory(int id, int titleRes, Drawable icon) {
        this.id = id;
        this.titleRes = titleRes;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
