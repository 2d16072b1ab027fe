// Schema of the sign_paths table: path numbers that side signs point to.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class SignPathsTable extends TableSchema {
    SignPathsTable() {
        super("sign_paths");
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        return super.getTablePrefix() + "path_number NUMBER, path_sub TEXT );";
    }
}
