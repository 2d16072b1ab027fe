/*
 * Schema for the app_messages table. The table first appears under tag 26 through its create
 * statement and has no later column changes.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class MessagesTable extends TableSchema {
    public MessagesTable() {
        super("app_messages");
        // The create statement is registered as a migration step so the table is built when
        // databases reach tag 26.
        super.addStatement(26, this.getCreateStatement());
    }

    @Override
    public String getCreateStatement() {
        final StringBuilder sqlBuilder = new StringBuilder(super.getTablePrefix())
                .append("m_type NUMBER, ")
                .append("date NUMBER, ")
                .append("read NUMBER, ")
                .append("m_from TEXT, ")
                .append("m_to TEXT, ")
                .append("title TEXT, ")
                .append("message TEXT, ")
                .append("lat NUMBER, ")
                .append("lng NUMBER, ")
                .append("alt NUMBER );")
                ;
        return sqlBuilder.toString();
    }
}
