/*
 * Schema for the profiles table, created under tag 4 with an id, two interval columns, a color and
 * a width.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class ProfilesTable extends TableSchema {
    public ProfilesTable() {
        super("profiles");
        // The table has only the create step and no later migrations.
        super.addStatement(4, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("profile_id NUMBER, ")
                .append("t_interval NUMBER, ")
                .append("d_interval NUMBER, ")
                .append("color NUMBER, ")
                .append("width NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}
