/*
 * Schema for the pois table. Tag 4 creates it from the full create statement, and tags 6 through
 * 16 each add columns, then fill them on existing rows where the value IS NULL. The create
 * statement already includes every added column.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class PoisTable extends TableSchema {
    public PoisTable() {
        super("pois");
        // The base columns come from the create statement, registered first so the later alters
        // run against an existing table.
        super.addStatement(4, this.getCreateStatement());
        super.addStatement(6, "alter table pois add column hasinfo NUMBER");
        super.addStatement(6, "update pois set hasinfo = 0 where hasinfo IS NULL");
        // Numeric flags such as hasinfo, favorite and is_sign default to 0. Text columns default
        // to an empty string.
        super.addStatement(8, "alter table pois add column favorite NUMBER");
        super.addStatement(8, "update pois set favorite = 0 where favorite IS NULL");
        super.addStatement(8, "alter table pois add column tn_id TEXT");
        super.addStatement(8, "update pois set tn_id = '' where tn_id IS NULL");
        super.addStatement(11, "alter table pois add column group_id TEXT");
        super.addStatement(11, "update pois set group_id = '' where group_id IS NULL");
        // Tag 13 adds four localized name columns, name_fr, name_fr_fap, name_de and name_de_fap,
        // each filled with an empty string.
        super.addStatement(13, "alter table pois add column name_fr TEXT");
        super.addStatement(13, "update pois set name_fr = '' where name_fr IS NULL");
        super.addStatement(13, "alter table pois add column name_fr_fap TEXT");
        super.addStatement(13, "update pois set name_fr_fap = '' where name_fr_fap IS NULL");
        super.addStatement(13, "alter table pois add column name_de TEXT");
        super.addStatement(13, "update pois set name_de = '' where name_de IS NULL");
        super.addStatement(13, "alter table pois add column name_de_fap TEXT");
        super.addStatement(13, "update pois set name_de_fap = '' where name_de_fap IS NULL");
        // As in AdventuresTable, app_type defaults to 1 for existing rows.
        super.addStatement(14, "alter table pois add column app_type NUMBER");
        super.addStatement(14, "update pois set app_type = 1 where app_type IS NULL");
        super.addStatement(15, "alter table pois add column area TEXT");
        super.addStatement(15, "update pois set area = '' where area IS NULL");
        super.addStatement(16, "alter table pois add column is_sign NUMBER");
        super.addStatement(16, "update pois set is_sign = 0 where is_sign IS NULL");
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("app_id TEXT, ")
                .append("poi_type TEXT, ")
                .append("name_gr TEXT, ")
                .append("name_gr_cap TEXT, ")
                .append("name_en TEXT, ")
                .append("name_en_cap TEXT, ")
                .append("name_fr TEXT, ")
                .append("name_fr_fap TEXT, ")
                .append("name_de TEXT, ")
                .append("name_de_fap TEXT, ")
                .append("lat NUMBER, ")
                .append("lon NUMBER, ")
                .append("level NUMBER, ")
                .append("hasinfo NUMBER, ")
                .append("favorite NUMBER, ")
                .append("tn_id TEXT, ")
                .append("group_id TEXT, ")
                .append("app_type NUMBER, ")
                .append("area TEXT, ")
                .append("is_sign NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}
