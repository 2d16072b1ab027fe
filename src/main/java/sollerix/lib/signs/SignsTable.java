// Schema of the signs table: sign posts and their per-direction children.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class SignsTable extends TableSchema {
    SignsTable() {
        super("signs");
        // Registers the create statement under version 1, matching DB_VERSION in SignsDatabase.
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        // getTablePrefix gives the start of the statement; this string appends the column list and
        // the closing " );". Coordinates are lat and lng here.
        return super.getTablePrefix() +
            "track_id NUMBER, created NUMBER, adv_id NUMBER, type NUMBER, lat NUMBER, lng NUMBER, " +
            "parent NUMBER, direction NUMBER, name_nat TEXT, name_en TEXT, comment TEXT, icon NUMBER, " +
            "photo TEXT, visible NUMBER, selected NUMBER, projected NUMBER, height NUMBER, " +
            "project_id NUMBER, where_to NUMBER );";
    }
}
