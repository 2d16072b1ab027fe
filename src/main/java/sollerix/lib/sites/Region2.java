/*
 * Holds one region row (database id and two names) together with the sites that belong to it. A
 * RegionList fills the region from a cursor and then adds sites through getSites. save writes the
 * region row and then each of its sites into the given database.
 */
package sollerix.lib.sites;

import sollerix.lib.PreferenceReader;
import sollerix.lib.database.RetryingDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

public class Region2 extends PreferenceReader {

    private long id;
    private String nameGr;
    private String nameEn;
    private SiteList sites = new SiteList();
    private Drawable icon;

    public Region2() {
    }

    /**
     * Reads only the dbid, name_gr and name_en columns of the cursor's current row. The site list
     * starts empty and is filled by the caller.
     */
    public Region2(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("dbid"));
        nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public void save(RetryingDatabase database) {
        if( database == null )
            return;

        ContentValues values = new ContentValues();

        values.put("dbid", id);

        values.put("name_gr", nameGr);
        values.put("name_en", nameEn);
        values.put("region_gr", 0);

        // Tries the insert up to five times, sleeping 100 ms after each failure. The sites below
        // are saved whether or not the region row went in.
        for( int i = 0; i < 5; i++ ) {
            try {
                database.insert("regions", null, values);
                break;
            } catch( Exception ex ) {
                try {
                    Thread.sleep(100L);
                } catch( Exception ex2 ) {

                }
            }
        }
        for( Site site : sites ) {
            site.save(database);
        }
    }

    public void setNameGr(String nameGr) {
        this.nameGr = nameGr;
    }

    /**
     * Returns the inherited getString choice between both names, not nameGr alone.
     */
    public String getNameGr() {
        return getString(nameGr, nameEn);
    }

    public SiteList getSites() {
        return sites;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
