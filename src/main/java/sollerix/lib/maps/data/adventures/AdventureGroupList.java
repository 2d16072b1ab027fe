/*
 * Splits an AdventureList into titled groups by region, difficulty or distance, then drops empty
 * groups and applies the sort type inside each group. Region groups come from distinct subregion
 * values in the primary database; each adventure is matched to them case-insensitively, and the
 * groups are reordered by a configured key list. Every add goes through addGroup, which refuses a
 * second group with the same search name. toggleGroup writes per-adventure visibility flags to the
 * secondary database and zooms the map to the group that ends up shown.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Overriding add sends every insertion through addGroup, so search names stay unique. The region
 * builder uses super.add on purpose when it rebuilds the list, which bypasses that check.
 */
public class AdventureGroupList extends ArrayList<AdventureGroup>
{
    /**
     * Size of the source list at construction, so it counts adventures rather than groups and is
     * never updated afterwards.
     */
    private int adventureCount;

    public AdventureGroupList(AdventureList list, Adventure.SortType sortType)
    {
        this.adventureCount = list.size();

        // Any sort type not listed here adds no groups, which leaves the list empty.
        switch (sortType)
        {
            case Region:
            case RegionName:   addRegionGroups(list);   break;
            case Difficulty:   addDifficultyGroups(list);   break;
            case Distance:     addDistanceGroups(list);     break;
        }

        // The difficulty and distance builders add one group per enum value even when nothing
        // matches it, so the empty groups are removed here before sorting.
        removeEmptyGroups();

        for (AdventureGroup ag : this)
            ag.applySort(sortType);
    }

    /**
     * Returns an empty string for null so that subregion comparisons never call toLowerCase on
     * null.
     */
    private String toLowerCase(String s, Locale locale)
    {
        if (s == null)
            return "";

        return s.toLowerCase(locale);
    }

    private void addDifficultyGroups(AdventureList adventures)
    {
        Context c = AppBase.getContext();

        // One group per enum constant, in declaration order. An adventure only joins the group
        // whose constant equals its own type.
        for (Adventure.DifficultyType dt : Adventure.DifficultyType.values())
        {
            AdventureGroup ag = new AdventureGroup(c.getString(dt.getLabelResId()), null);

            for (Adventure a : adventures)
                if (a.getDifficultyType() == dt)
                    ag.getAdventures().add(a);

            addGroup(ag);
        }
    }

    private void addDistanceGroups(AdventureList adventures)
    {
        Context c = AppBase.getContext();

        for (Adventure.DistanceType dt : Adventure.DistanceType.values())
        {
            AdventureGroup ag = new AdventureGroup(c.getString(dt.getLabelResId()), null);

            for (Adventure a : adventures)
                if (a.getDistanceType() == dt)
                    ag.getAdventures().add(a);

            addGroup(ag);
        }
    }

	private void addRegionGroups(AdventureList adventures)
	{
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		if (db == null)
			return;

        Locale locale = LocaleDefaults.getDefaultLocale();

        // The subregion column is chosen by the prefix of the default locale's language.
        String fieldName = locale.getLanguage().startsWith("el") ? "subregion_gr" : "subregion_en";

		String sql = "SELECT DISTINCT (" + fieldName + ") FROM adventures WHERE app_id = " + Shared.AppConfig.getUniqueId();
		
		try
		{		
			Cursor c = db.rawQuery(sql, null);
			// A row can hold a comma-separated list. For example, "North, Coast" yields the groups
			// "North" and "Coast" after trimming.
			while (c.moveToNext())
			{
				String value = c.getString(0);		
				if (value == null)
					value = "";
				
				String[] items = value.split(",");
				for (int i = 0; i < items.length; i++)
				{
					String name = items[i].trim(); 
					AdventureGroup newItem = new AdventureGroup(name, name);
					
					// addGroup returns false for a search name that is already present, so
					// adventures are collected only for the first occurrence of a name.
					if (addGroup(newItem))
					{
						for (Adventure a : adventures)
						{
							// An adventure joins the group when any of its subregions equals the
							// group title, with both sides lowercased in the default locale.
							boolean found = false;
							for (String s : a.getSubRegion())
								if (newItem.getTitle().toLowerCase(locale).equals(toLowerCase(s, locale)))
								{
									found = true;
									break;
								}
								
							if (found)
							{
								newItem.getAdventures().add(a);		
							}
						}	
					}
				}
			}
			
			c.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		db.close();

        // The optional alphabetical order uses String.compareTo on titles, so the comparison is
        // case-sensitive.
        if (Shared.AppConfig.isAdventuresSorted())
            Collections.sort(this, new NameComparator());

        // The groups are copied out and the list is cleared so it can be rebuilt in the preferred
        // order.
        AdventureGroup[] groups = new AdventureGroup[super.size()];
        super.toArray(groups);
        super.clear();

		// For each lowercased key in the comma-separated sort list, any non-empty group with that
		// search name is appended and numbered from 0. The expanded flag marks groups already
		// placed. Example: with the list "b,a" and groups a, b and c, the result is b (index 0), a
		// (index 1), then c.
		String[] localeList = Shared.AppConfig.getAdventuresSortList().split(",");

        int groupCount = -1;
		for (String key: localeList)
		{
			key = key.toLowerCase(locale);

            for (AdventureGroup group : groups)
            {
                if (group.getAdventures().size() <= 0)
                    continue;

                if (!group.isExpanded() && group.getSearchName().equals(key))
                {
                    group.setExpanded(true);
                    group.setIndex(++groupCount);
                    super.add(group);
                }
            }
		}

        // Unlisted groups, including empty ones, are appended in their current order without an
        // index. The constructor's removeEmptyGroups drops the empty ones afterwards.
        for (AdventureGroup group: groups)
        {
            if (!group.isExpanded())
            {
                group.setExpanded(true);
                super.add(group);
            }
        }
	}

    /**
     * Each pass removes the first empty group and rescans from the start, until a pass finds none.
     */
    private void removeEmptyGroups()
    {
        while (true)
        {
            int itemToRemove = -1;
            for (int i = 0; i < super.size(); i++)
                if (super.get(i).getAdventures().size() == 0)
                {
                    itemToRemove = i;
                    break;
                }

            if (itemToRemove < 0)
                break;

            super.remove(itemToRemove);
        }
    }

    /**
     * Raw comparator that casts both arguments to AdventureGroup and compares their titles.
     */
    private class NameComparator implements Comparator
    {
        public int compareByName(AdventureGroup o1, AdventureGroup o2)
        {
            return o1.getTitle().compareTo(o2.getTitle());
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByName((AdventureGroup) lhs, (AdventureGroup) rhs);
        }
    }

	/**
	 * True as soon as any adventure in any group reports children. The per-group flag only ends
	 * the outer loop early.
	 */
	public boolean hasChildren()
	{
		for (AdventureGroup item : this)
        {
			boolean has = false;
			for (Adventure a : item.getAdventures())
				if (a.getChildren())
				{
					has = true;
					break;
				}
			
		    if (has)
		    	return true;
		}			
			
		return false;
	}
	
	public boolean hasSwim()
	{
		for (AdventureGroup item : this)
        {
            boolean has = false;
            for (Adventure a : item.getAdventures())
                if (a.getSwim())
                {
                    has = true;
                    break;
                }

            if (has)
                return true;
        }

        return false;
    }

	/**
	 * The key is lowercased in the default locale and must then equal a stored search name
	 * exactly.
	 */
	public boolean containsGroup(String key)
	{
		key = toLowerCase(key, LocaleDefaults.getDefaultLocale());
		for (AdventureGroup item : this)
			if (item.getSearchName().equals(key))
				return true;
		
		return false;
	}
	
	/**
	 * Returns false and adds nothing when a group with the same search name is already in the
	 * list.
	 */
	public boolean addGroup(AdventureGroup item)
	{
		if (containsGroup(item.getSearchName()))
			return false;
		
	    return super.add(item);
	}

    @Override
    public boolean add(AdventureGroup object)
    {
        return addGroup(object);
    }

	public int getAdventureCount()
	{
		return this.adventureCount;
	}
	
	public boolean toggleGroup(AdventureGroup requested)
	{
		RetryingDatabase db = DatabaseManager.getAppSecondary();

		// find if all items visible
        boolean allVisible = true;
		for (AdventureGroup ag : this)
            if (!ag.isAllVisible())
            {
                allVisible = false;
                break;
            }
		
		// If every group is fully visible, the requested group becomes the only one shown.
		// Otherwise the requested group's own flag is flipped.
		boolean newAllVisible = allVisible ? true : !requested.isAllVisible();
		
		requested.setAllVisible(newAllVisible);
		
		if (newAllVisible)
		{
		    for (AdventureGroup ag : this)
		    {
		    	// Groups are matched by search name, not by object identity.
		    	if (!ag.getSearchName().equals(requested.getSearchName()))
		    	{
		    		ag.setAllVisible(false);
		    		
		    		for (Adventure a : ag.getAdventures())
                        db.execSql("update adventures set visible = 0  where _id = " + a.getDbId());
		    	}
		    }	
		}
		else
		{
		    // Hiding the requested group marks every group visible and sets visible to 1 for all
		    // of their adventure rows. The loop below then writes the requested group's rows.
		    for (AdventureGroup ag : this)
		    {
				ag.setAllVisible(true);
				
		    	for (Adventure a : ag.getAdventures())
		    		db.execSql("update adventures set visible = 1  where _id = " + a.getDbId());
		    }	
		}

		// Runs after both branches, so the requested group's rows end with the new state whatever
		// the loops above wrote.
		for (Adventure a : requested.getAdventures())
		{
			String newState = newAllVisible ? "1" : "0";
			db.execSql("update adventures set visible = " + newState + " where " + "_id" + " = " + a.getDbId());	
		}
		
		db.close();
		
		if (newAllVisible)
		{
			BoundingBox bb = null;
			for (Adventure a : requested.getAdventures())
			{
                // Each adventure's info is loaded before its bounds are added to the box.
                a.loadInfo(false);
				bb = BoundingBox.extendWithAdventure(bb, a);
			}

			// The map zooms only when at least one adventure produced a bounding box. The method
			// returns true whenever the requested group ends up visible.
			if (bb != null)
				ActivityMap.zoomToBounds(bb);

			return true;
		}
		
		return false;
	}
}
