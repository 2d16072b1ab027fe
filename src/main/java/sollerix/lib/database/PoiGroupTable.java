/*
 * Schema for the poi_group table, created under tag 11 with a key, three localized names and an
 * icon.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class PoiGroupTable extends TableSchema {
    public PoiGroupTable() {
        super("poi_group");
        // Tag 11 is also where PoisTable adds its group_id column.
        super.addStatement(11, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("group_key TEXT, ")
                .append("name_gr TEXT, ")
                .append("name_en TEXT, ")
                .append("name_fr TEXT, ")
                .append("icon TEXT );")
                ;
        return sqlBuilder.toString();
    }
}
