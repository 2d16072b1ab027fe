/*
 * Schema for the htmlpois table. The full create statement is registered under tag 5, and tag 12
 * adds a poi_id column and fills it on existing rows.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class HtmlPoisTable extends TableSchema {
    public HtmlPoisTable() {
        super("htmlpois");
        super.addStatement(5, this.getCreateStatement());
        super.addStatement(12, "alter table htmlpois add column poi_id TEXT");
        // Missing poi_id values become an empty string rather than staying NULL.
        super.addStatement(12, "update htmlpois set poi_id = '' where poi_id IS NULL");
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("app_id TEXT, ")
                .append("name_local TEXT, ")
                .append("name_en TEXT, ")
                .append("lat NUMBER, ")
                .append("lon NUMBER, ")
                .append("poi_id TEXT );")
                ;
        return sqlBuilder.toString();
    }
}
