/*
 * Arranges POIs into categories for an expandable list where at most one category is expanded at a
 * time, and stores that category's key in preferences. The public constructor loads every POI.
 * filter builds a new list from a matching subset, and that list restores the saved expanded
 * category in the same way.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.BoundingBox;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

public class PoiGroupList extends ArrayList<PoiCategory>
{
    private Pois pois;

    public PoiGroupList()
    {
        super();

        pois = new Pois();
        pois.loadAll();

        buildGroups();
    }

    private PoiGroupList(Pois list)
    {
        super();

        pois = list;

        buildGroups();
    }

    /**
     * A POI whose group id is known to PoiGroups goes into a numbered group category created on
     * first use. Every other POI joins a run of categories: a new category starts whenever its
     * label differs from the previous ungrouped POI's label. For example, ungrouped categories A,
     * A, B, A give three entries.
     */
    private void buildGroups()
    {
        PoiGroups groups = new PoiGroups();
        PoiCategory currentGroup = null;

        int groupCount = 0;
        for (Poi p : pois)
        {
            Pois list = null;

            if (p.getGroupId() != null && p.getGroupId().length() > 0)
            {
                PoiCategory category = findGroup(p.getGroupId());
                if (category == null)
                {
                    PoiGroup group = groups.findByKey(p.getGroupId());
                    if (group != null)
                    {
                        category = new PoiCategory(group, ++groupCount);
                        super.add(category);
                    }
                }

                if (category != null)
                    list = category.getPois();
            }

            if (list == null)
            {
                if (currentGroup == null || currentGroup.getTitleResId() != p.getCategory().getLabelRes())
                {
                    currentGroup = new PoiCategory(p.getCategory().getLabelRes(), p.getCategory().getColor());
                    super.add(currentGroup);
                }

                list = currentGroup.getPois();
            }

            list.add(p);
        }

        // reshow the last visible category
        String value = Preferences.getInstance().getVisiblePoiCategory();
        // Only the first category whose key matches the saved value is expanded.
        if (value != null && value.length() > 0)
            for (PoiCategory category : this)
                if (category.getKey().equals(value))
                {
                    category.setExpanded(true);
                    break;
                }
    }

    /**
     * Collapsing clears the saved key and returns null. Expanding collapses the others, saves the
     * key and returns the padded bounds of the category's POIs, or null when no box was produced.
     */
    public BoundingBox toggleGroup(PoiCategory toToggle)
    {
        Preferences p = Preferences.getInstance();

        BoundingBox bb = null;

        if (toToggle.isExpanded())
        {
            toToggle.setExpanded(false);
            p.setVisiblePoiCategory("");
        }
        else
        {
            for (PoiCategory pg : this)
                if (pg.isExpanded())
                    pg.setExpanded(false);

            toToggle.setExpanded(true);

            p.setVisiblePoiCategory(toToggle.getKey());

            for (Poi p2 : toToggle.getPois())
                bb = BoundingBox.extendWithPoi(bb, p2);
        }

        return (bb != null) ? bb.pad() : bb;
    }

    /**
     * Returns the first category with an equal key, or null when none has one.
     */
    public PoiCategory findGroup(String key)
    {
        for (PoiCategory pg : this)
            if (pg.getKey().equals(key))
                return pg;

        return null;
    }

    public PoiGroupList filter(String phrase)
    {
        return filter(phrase, null, 0);
    }

    public PoiGroupList filter(String phrase, TrackPoint ref, int maxDistance)
    {
        Pois nearbyPois = pois.findNearby(phrase, ref, maxDistance);
        // The new list has its own categories and expansion state, and this list stays unchanged.
        return new PoiGroupList(nearbyPois);
    }

    public void sort(Pois.SortOrder sortType)
    {
        for (PoiCategory g : this)
            g.setSortOrder(sortType);
    }

    public void updateDistances(TrackPoint tp)
    {
        for (PoiCategory g : this)
            g.updateBearings(tp);
    }
}
