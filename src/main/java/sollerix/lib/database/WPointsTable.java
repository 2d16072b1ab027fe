/*
 * Schema for the wpoints table. Tag 4 creates it, tag 8 adds favorite and tag 20 adds project_id,
 * and each new column is set to 0 on every existing row.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class WPointsTable extends TableSchema {
    public WPointsTable() {
        super("wpoints");
        // The create statement already includes favorite and project_id, so a table built new has
        // them from the start.
        super.addStatement(4, this.getCreateStatement());
        super.addStatement(8, "alter table wpoints add column favorite NUMBER");
        // This update has no IS NULL filter, so every existing row gets 0.
        super.addStatement(8, "update wpoints set favorite = 0");
        super.addStatement(20, "alter table wpoints add column project_id NUMBER");
        super.addStatement(20, "update wpoints set project_id = 0");
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("name TEXT, ")
                .append("comment TEXT, ")
                .append("lat NUMBER, ")
                .append("lon NUMBER, ")
                .append("alt NUMBER, ")
                .append("symbol NUMBER, ")
                .append("symbol_path TEXT, ")
                .append("image TEXT, ")
                .append("time NUMBER, ")
                .append("visible NUMBER, ")
                .append("checked NUMBER, ")
                .append("favorite NUMBER, ")
                .append("project_id NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}
