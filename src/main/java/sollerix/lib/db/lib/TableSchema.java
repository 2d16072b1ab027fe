package sollerix.lib.db.lib;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

/**
 * One table's create statement plus the SQL needed to upgrade it from older schema versions.
 */
public abstract class TableSchema implements BaseColumns
{
    private String tableName = "";
    private StatementList statements = new StatementList();

    protected TableSchema(String name)
    {
        if (name == null)
        {
            name = "";
        }
        // A null name becomes empty. Names are trimmed and lowercased with a fixed locale, so
        // "Users " becomes "users" on every device.
        tableName = name.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Keeps statements tagged strictly above oldVersion, in the order they were added. With tags 2
     * and 3 and oldVersion 2, only the version 3 statement is returned.
     */
    public StatementList statementsAfter(int oldVersion)
    {
        StatementList result = new StatementList();
        for (VersionedStatement statement : statements)
        {
            if (statement.getVersion() <= oldVersion)
            {
                continue;
            }
            result.add(statement);
        }
        return result;
    }

    public abstract String getCreateStatement();

    /**
     * Formats the start of a create table statement with an auto-increment _id column.
     *
     * @param tableName the name of the table to create.
     * @return the start of the create table statement.
     */
    protected String createTablePrefix(String tableName)
    {
        // Ends with a comma. The caller appends the remaining columns and the closing parenthesis.
        return "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,";
    }

    protected void addStatement(int version, String statement)
    {
        statements.add(new VersionedStatement(version, statement));
    }

    public void afterCreate(SQLiteDatabase database)
    {
    }

    protected String getTablePrefix()
    {
        return createTablePrefix(tableName);
    }
}
