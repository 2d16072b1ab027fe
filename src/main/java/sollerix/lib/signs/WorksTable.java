// Schema of the works table: the projects.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class WorksTable extends TableSchema {
    WorksTable() {
        super("works");
        // Registers the create statement under version 1, matching DB_VERSION in SignsDatabase.
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        // Columns such as closed, selected, visible and read_only are stored as NUMBER.
        return super.getTablePrefix() +
            "name TEXT, comments TEXT, created NUMBER, closed NUMBER, selected NUMBER, " +
            "visible NUMBER, read_only NUMBER );";
    }
}
