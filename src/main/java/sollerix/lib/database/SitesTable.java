/*
 * Describes the sites table through its full create statement plus SQL statements tagged with
 * version numbers 2 and 3 that add columns to an existing table. Each tag and its statement are
 * passed to TableSchema.addStatement. The create statement already lists every column those
 * statements add, so a freshly created table has all 37 columns.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SitesTable extends TableSchema {

    public SitesTable() {
        super( "sites" );
        // SQLite's ALTER TABLE ADD COLUMN leaves existing rows NULL in the new column, so each add
        // is followed by an update that sets it to an empty string. Unlike the trackpoints
        // statements, these updates have no WHERE clause and set the new column in every row.
        super.addStatement( 2, "alter table sites add column poi_type TEXT" );
        super.addStatement( 2, "update sites set poi_type = ''" );
        super.addStatement( 2, "alter table sites add column town_gr TEXT" );
        super.addStatement( 2, "update sites set town_gr = ''" );
        super.addStatement( 2, "alter table sites add column town_en TEXT" );
        super.addStatement( 2, "update sites set town_en = ''" );
        super.addStatement( 2, "alter table sites add column tel_gr TEXT" );
        super.addStatement( 2, "update sites set tel_gr = ''" );
        super.addStatement( 2, "alter table sites add column tel_en TEXT" );
        super.addStatement( 2, "update sites set tel_en = ''" );
        super.addStatement( 2, "alter table sites add column address_gr TEXT" );
        super.addStatement( 2, "update sites set address_gr = ''" );
        super.addStatement( 2, "alter table sites add column address_en TEXT" );
        super.addStatement( 2, "update sites set address_en = ''" );

        // The version 3 statements follow the same add-then-fill pattern for seven more text
        // columns, matching the seven added under version 2.
        super.addStatement( 3, "alter table sites add column firm TEXT" );
        super.addStatement( 3, "update sites set firm = ''" );
        super.addStatement( 3, "alter table sites add column terrain_gr TEXT" );
        super.addStatement( 3, "update sites set terrain_gr = ''" );
        super.addStatement( 3, "alter table sites add column terrain_en TEXT" );
        super.addStatement( 3, "update sites set terrain_en = ''" );
        super.addStatement( 3, "alter table sites add column info_gr TEXT" );
        super.addStatement( 3, "update sites set info_gr = ''" );
        super.addStatement( 3, "alter table sites add column info_en TEXT" );
        super.addStatement( 3, "update sites set info_en = ''" );
        super.addStatement( 3, "alter table sites add column access_gr TEXT" );
        super.addStatement( 3, "update sites set access_gr = ''" );
        super.addStatement( 3, "alter table sites add column access_en TEXT" );
        super.addStatement( 3, "update sites set access_en = ''" );
    }

    @Override
    public String getCreateStatement() {
        // The trailing numbers count the columns in order, and each language-specific text comes
        // as a _gr and _en pair. Columns 4 and 25 to 37 are the ones the versioned statements add,
        // so a name here must match its ALTER and UPDATE pair above.
        String sql = super.getTablePrefix() +
            "dbid NUMBER, " + 			// 1
            "region_id NUMBER, " + 		// 2
            "sub_type TEXT, " + 		// 3
            "poi_type TEXT, " + 		// 4
            "name_gr TEXT, " + 			// 5
            "name_en TEXT, " + 			// 6
            "region_gr TEXT, " + 		// 7
            "region_en TEXT, " + 		//8
            "lat NUMBER, " + 			//9
            "lng NUMBER, " + 			//10
            "html_gr TEXT, " + 			//11
            "html_en TEXT, " + 			//12
            "elevation NUMBER, " + 		//13
            "title_gr TEXT, " + 		//14
            "title_en TEXT, " + 		//15
            "desc_gr TEXT, " + 			//16
            "desc_en TEXT, " + 			//17
            "level NUMBER, " + 			//18
            "page_gr TEXT, " + 			//19
            "page_en TEXT, " + 			//20
            "photos TEXT, " + 			//21
            "url_gr TEXT, " + 			//22
            "url_en TEXT, " + 			//23
            "favorite NUMBER, " + 		//24
            "town_gr TEXT, " + 			//25
            "town_en TEXT, " + 			//26
            "tel_gr TEXT, " + 			//27
            "tel_en TEXT, " + 			//28
            "address_gr TEXT, " + 		//29
            "address_en TEXT, " + 		//30
            "firm TEXT, " + 			//31
            "terrain_gr TEXT, " + 		//32
            "terrain_en TEXT, " + 		//33
            "info_gr TEXT, " + 			//34
            "info_en TEXT, " + 			//35
            "access_gr TEXT, " +        //36
            "access_en TEXT);";         //37

        return sql;
    }

}
