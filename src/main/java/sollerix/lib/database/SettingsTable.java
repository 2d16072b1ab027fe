/*
 * Describes a settings table of named entries, each with a text value and a numeric value, and
 * pairs its own create statement with version number 27.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SettingsTable extends TableSchema {

    public SettingsTable() {
        super( "settings" );
        super.addStatement( 27, getCreateStatement() );
    }

    @Override
    public String getCreateStatement() {
        String sql = super.getTablePrefix() +
            "name TEXT, " + 			// 1
            "s_value TEXT, " + 			// 2
            "n_value NUMBER );"; 		// 3

        return sql;
    }

}
