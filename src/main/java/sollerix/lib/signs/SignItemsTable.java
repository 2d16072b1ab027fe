// Schema of the sign_items table: the side signs (name plates) of a sign, in sort order.
package sollerix.lib.signs;

import sollerix.lib.db.lib.TableSchema;

public class SignItemsTable extends TableSchema {
    SignItemsTable() {
        super("sign_items");
        super.addStatement(1, getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        return super.getTablePrefix() +
            "sign_id NUMBER, sort_pos NUMBER, direction NUMBER, arrow NUMBER, name_nat TEXT, " +
            "name_en TEXT, comment TEXT, icon NUMBER, paths TEXT );";
    }
}
