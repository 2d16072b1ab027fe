/*
 * Loads every region and site from the primary sites database into memory and groups each site
 * under its region. The constructor scans the regions table first, because sites can only be
 * attached to regions already in the list. It then scans the sites table and builds the registry
 * from the finished list. loadAll wraps this with opening and closing the database.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class RegionList extends ArrayList<Region2> {
    private SiteEntryList registry = new SiteEntryList();

    public RegionList() {
    }

    public RegionList(RetryingDatabase sitesDatabase) {
        if( sitesDatabase == null )
            return;

        Cursor cursor = sitesDatabase.rawQuery("select * from regions", null);
        while( cursor.moveToNext() ) {
            Region2 region = new Region2(cursor);
            super.add(region);
        }
        cursor.close();

        cursor = sitesDatabase.rawQuery("select * from sites", null);
        while( cursor.moveToNext() ) {
            Site site = AppBase.getInstance().createSite();
            site.load(cursor);

            // Each site goes to the first region whose id equals its region id. A site with no
            // matching region is not kept anywhere.
            for( Region2 region : this ) {
                if( region.getId() == site.getRegionId() ) {
                    region.getSites().add(site);
                    break;
                }
            }
        }
        cursor.close();
        register();
    }

    public static RegionList loadAll() {
        RetryingDatabase sitesDatabase = DatabaseManager.getSitesPrimary();
        RegionList regionList = new RegionList(sitesDatabase);
        // Null outside a sites app, as the constructor allows.
        if (sitesDatabase != null)
            sitesDatabase.close();

        return regionList;
    }

    /**
     * Linear search that returns null when no region has the id.
     */
    public Region2 findById(long id) {
        for( Region2 region : this ) {
            if( region.getId() == id )
                return region;
        }
        return null;
    }

    public SiteEntryList getRegistry() {
        return this.registry;
    }

    public void register() {
        this.registry.populateFrom( this );
    }
}
