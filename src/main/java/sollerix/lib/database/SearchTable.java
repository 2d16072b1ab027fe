/*
 * Schema for the search table, created under tag 4 with one type and one value per row.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SearchTable extends TableSchema {
    public SearchTable() {
        super("search");
        // No later columns are added to this table.
        super.addStatement(4, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("search_type TEXT, ")
                .append("search_value TEXT );")
                ;
        return sqlBuilder.toString();
    }
}
