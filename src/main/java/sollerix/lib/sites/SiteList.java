/*
 * Loads sites from the primary sites database through four static loaders and keeps them in a
 * sortable list. Each loader builds a "select * from sites" query with an optional where clause,
 * turns every cursor row into a site made by AppBase and filled by Site.load, then closes the
 * cursor and the database. A value of 1002 passed as a region or type leaves that filter off. Rows
 * with sub type 890 are skipped, except in loadFavorites and in loadByType when it asks for that
 * type itself. updateTracking recomputes each site's bearing against a track point, and sortBy or
 * sortByName reorder the list in place.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteList extends ArrayList<Site> {

	public SiteList() {
		super();
	}

	/**
	 * Compares sites by name, or otherwise by distance.
	 */
	private class SiteComparator implements Comparator {
		
		private Pois.SortOrder order;
		
		SiteComparator(Pois.SortOrder order) {
			this.order = order;
		}
		
		public int compareSites(Site o1, Site o2) {
			// Name order is case-sensitive, so "a" sorts after "Z".
			if (order == Pois.SortOrder.Name) {
        		return o1.getName().compareTo(o2.getName()); 
        	} else {
        		// A zero distance on either side drops to a case-insensitive name comparison, so
        		// sites with distance 0 are ordered by name among the others rather than placed
        		// first.
        		if (o1.getDistance() == 0f || o2.getDistance() == 0f) {
        			return o1.getName().compareToIgnoreCase(o2.getName());
        		} else if (o1.getDistance() < o2.getDistance()) {
        			return -1; 
        		} else if (o1.getDistance() > o2.getDistance()) {
        			return 1;
        		} else {
        			return 0;
        		}
        	}
        }
        
        @Override
        public int compare(Object o1, Object o2) {
        	return compareSites((Site) o1, (Site) o2); 
        }	
	}

	/**
	 * Loads the sites filtered by the visible region and type preferences. 
	 * @return the populated collection, or null if the database is not available. 
	 */
	public static SiteList loadVisible() {
		// Returns null only when the database cannot be opened; a query with no matching rows
		// gives an empty list.
		SiteList sites = null;

		RetryingDatabase db = DatabaseManager.getSitesPrimary();
		if (db == null) {
			return null;
		}
		sites = new SiteList();
		
		String sSql = "select * from sites";

		Preferences prefs = Preferences.getInstance();
		
		long lRegion = prefs.getLong("prefs_site_visible_region", 1002L);
		long lType = prefs.getLong("prefs_site_visible_type", 1002L);
		
		// A filter is added only when neither preference is 1002, and then only one column is
		// used: region 5 with type 3 gives "where region_id = 5", and region 0 with type 3 gives
		// "where sub_type = 3". If either preference is 1002 every row is loaded.
		if (lRegion != 1002L && lType != 1002L) {
			sSql += " where ";
			if (lRegion == 0) {
				sSql += "sub_type = " + lType;
			} else {
				sSql += "region_id = " + lRegion;
			}
		}

		// Values are concatenated into the SQL text and no selection arguments are passed.
		Cursor c = db.rawQuery(sSql, null);

		while (c.moveToNext()) {
			Site item = AppBase.getInstance().createSite();
			item.load(c);
			
			// Sub type 890 is dropped after loading, so the query may return more rows than the
			// list keeps.
			if (item.getSubType() == 890) continue;

			sites.add(item);	
		}
		
		c.close();
		// Both the cursor and the database are closed before returning; the returned sites are
		// read from the cursor only inside the loop.
		db.close();
		return sites;
	}

	public static SiteList loadByType(int iType) {

		SiteList sites = null;

		RetryingDatabase db = DatabaseManager.getSitesPrimary();
		if (db == null) {
			return null;
		}
		sites = new SiteList();
		
		String sSql = "select * from sites";

		// With 1002 every row is loaded; any other value filters on sub_type.
		if (iType != 1002) {
			sSql += " where sub_type = " + iType;
		}

		Cursor c = db.rawQuery(sSql, null);

		while (c.moveToNext()) {
			Site item = AppBase.getInstance().createSite();
			item.load(c);
			
			// Sub type 890 is dropped only from the unfiltered load, so loadByType(890) still
			// returns those sites.
			if (iType == 1002 && item.getSubType() == 890) continue;

			sites.add(item);	
		}
		
		c.close();
		db.close();
		return sites;
	}

	/**
	 * Returns all sites of a specific region. 
	 * @param lRegion the ID of the region. 
	 * @return SiteList - the list of sites. 
	 */
	public static SiteList loadByRegion(long lRegion) {
		SiteList sites = null;

		RetryingDatabase db = DatabaseManager.getSitesPrimary();
		if (db == null) {
			return null;
		}
		sites = new SiteList();
		
		String sSql = "select * from sites";

		// With 1002 every region is loaded; sub type 890 is still dropped below.
		if (lRegion != 1002L) {
			sSql += " where region_id = " + lRegion;
		}

		Cursor c = db.rawQuery(sSql, null);

		while (c.moveToNext()) {
			Site item = AppBase.getInstance().createSite();
			item.load(c);
			
			if (item.getSubType() == 890) continue;

			sites.add(item);	
		}
		
		c.close();
		db.close();
		return sites;
	}

	/**
	 * Returns all sites or only the favourites. 
	 * @param bFavorites if true return only the favorites, else all sites. 
	 * @return SiteList - The list of the sites
	 */
	public static SiteList loadFavorites(boolean bFavorites) {
		SiteList sites = null;

		RetryingDatabase db = DatabaseManager.getSitesPrimary();
		if (db == null) {
			return null;
		}
		sites = new SiteList();
		
		String sSql = "select * from sites";

		// Unlike the other loaders, this one does not skip sub type 890.
		if (bFavorites) {
			sSql += " where favorite = 1";
		}

		Cursor c = db.rawQuery(sSql, null);

		while (c.moveToNext()) {
			Site item = AppBase.getInstance().createSite();
			item.load(c);
			
			sites.add(item);	
		}
		
		c.close();
		db.close();
		return sites;
	}
	
	/**
	 * Sorts in place; the distance order reads each site's current getDistance value.
	 */
	public void sortBy(Pois.SortOrder sort) {
		Collections.sort(this, new SiteComparator(sort));
	}

	/**
	 * Each site recomputes its bearing against the given point.
	 */
	public void updateTracking(TrackPoint tp) {
		for (Site site : this) {
			site.computeBearing(tp);
		}
	}

	public void sortByName() {
		Collections.sort(this, new SiteComparator(Pois.SortOrder.Name));
	}

}
