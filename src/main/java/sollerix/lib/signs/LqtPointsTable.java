// Schema of the lqt_points table: the sign points of a project.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class LqtPointsTable extends TableSchema {
    LqtPointsTable() {
        super("lqt_points");
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        return super.getTablePrefix() +
            "name TEXT, project_id NUMBER, created NUMBER, item_type NUMBER, visible NUMBER, " +
            "photo TEXT, lat NUMBER, lon NUMBER, alt NUMBER );";
    }
}
