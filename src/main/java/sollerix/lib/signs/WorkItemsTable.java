// Schema of the workitems table: work items of a project and their child items.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class WorkItemsTable extends TableSchema {
    WorkItemsTable() {
        super("workitems");
        // Registers the create statement under version 1, matching DB_VERSION in SignsDatabase.
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        // parent_id and parent_size relate an item to its parent item, and project_id ties it to a
        // row of works. Unlike signs, which uses lng, this table names its longitude column lon.
        return super.getTablePrefix() +
            "parent_id NUMBER, parent_size NUMBER, name TEXT, item_type NUMBER, lat NUMBER, " +
            "lon NUMBER, alt NUMBER, length NUMBER, width NUMBER, height NUMBER, depth NUMBER, " +
            "slope NUMBER, size NUMBER, rail NUMBER, sub_type NUMBER, third_type NUMBER, " +
            "visible NUMBER, comments TEXT, project_id NUMBER, photo TEXT, progress TEXT, " +
            "priority NUMBER, add_data TEXT );";
    }
}
