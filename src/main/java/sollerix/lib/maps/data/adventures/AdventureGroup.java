/*
 * Holds a named group of adventures together with its list display state: index, expanded, and
 * whether every adventure is visible. The constructor trims the title and lowercases the search
 * name with the default locale, using the title when no search name is given. applySort appends a
 * count and length summary to the title, sorts the adventures by the chosen sort type and
 * recomputes allVisible. getIcon picks a type icon when every adventure's type code falls in the
 * nature or geology range.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.NumberFormat;

public class AdventureGroup {

    private String title = "";
    private String searchName;
    /**
     * getAdventures returns this list itself, so adventures added through it belong to the group.
     */
    private AdventureList adventures = AdventureList.createEmpty();

    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;

    private boolean expanded;
    private boolean allVisible;

    /**
     * For name " Coast " and searchName null, title is "Coast" and searchName is "coast".
     */
    public AdventureGroup(String name, String searchName) {
        this.title = name == null ? "" : name.trim();
        this.searchName = (searchName == null || searchName.length() == 0
            ? this.title : searchName).toLowerCase(LocaleDefaults.getDefaultLocale());
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setAllVisible(boolean visible) {
        this.allVisible = visible;
    }

    /**
     * The summary is appended to title rather than rebuilt, so each call adds one more suffix.
     */
    public void applySort(Adventure.SortType sort) {
        if (adventures == null)
            return;

        // km sums getLength and is divided by 1000 for display: lengths 4000 and 8500 give 12500,
        // shown as "12.5" in an English locale.
        double km = 0;
        for (Adventure a : adventures)
            km += a.getLength();

        // A group with an empty title gets no summary, but it is still sorted and checked for
        // visibility.
        if (title != null && title.length() > 0) {
            title += " (" + adventures.size() + " ";

            Context context = AppBase.getContext();
            title += context.getString(
                adventures.size() == 1 ? R.string.label_advetures_one : R.string.label_advetures_many);

            if (km > 0) {
                title += ", ";

                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMinimumFractionDigits(1);
                formatter.setMaximumFractionDigits(1);

                title += formatter.format(km / 1000) + TrackingData.getLongDistanceUnit();
            }

            title += ")";
        }

        // Region and Difficulty both sort by stored order, and Distance runs the preferred-type
        // order before sorting by length; a value not listed keeps the current order.
        switch (sort) {
            case Region:
                adventures.sortByOrder();
                break;

            case RegionName:
                adventures.sortByName();
                break;

            case Difficulty:
                adventures.sortByOrder();
                break;

            case Distance:
                adventures.sortByLength();
                break;
        }

        // An empty group counts as all visible.
        allVisible = true;
        for (Adventure a : adventures) {
            if (a.isVisible() == false) {
                allVisible = false;
                break;
            }
        }
    }

    /**
     * Both bounds are inclusive; an empty group returns true.
     */
    public boolean allTypesBetween(int low, int high) {
        for (Adventure a: adventures) {
            int code = a.getType().getCode();
            if (code < low || code > high)
                return false;
        }

        return true;
    }

    public boolean isNature() {
        return allTypesBetween(91, 99);
    }

    public boolean isGeology() {
        return allTypesBetween(71, 79);
    }

    /**
     * Nature is tested first, so an empty group, which passes both range tests, gets the nature
     * icon.
     */
    public Bitmap getIcon() {
        String icon = null;

        if (isNature())
            icon = "ic_nature";
        else if (isGeology())
            icon = "ic_geology";

        if (icon == null)
            return null;

        String path = "types/" + icon;
        return SvgBitmap.loadBitmap(path, SvgBitmap.ViewType.Medium);
    }

    public String getSearchName() {
        return searchName;
    }

    public String getTitle() {
        return title;
    }

    public AdventureList getAdventures() {
        return adventures;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isAllVisible() {
        return allVisible;
    }
}
