/*
 * Describes the regions table as a numeric id, a name in two text columns and a numeric region
 * column, all appended to the prefix from TableSchema.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RegionsTable extends TableSchema {

    public RegionsTable() {
        super( "regions" );
    }

    @Override
    public String getCreateStatement() {
        String sql = super.getTablePrefix() +
            "dbid NUMBER, " + 			// 1
            "name_gr TEXT, " + 			// 2
            "name_en TEXT, " + 			// 3
            "region_gr NUMBER );"; 		// 4

        return sql;
    }

}
