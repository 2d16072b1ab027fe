/*
 * Base for SQLite databases whose tables come from a subclass's TableList and whose schema version
 * is stored in SQLite's user version. The constructor prepares the file once. On a new file it
 * runs each table's create statement and its afterCreate hook. On an older file it runs each
 * table's statements that are newer than the stored version, all in one transaction. After that,
 * callers open separate handles through getReadableDatabase or getWritableDatabase, which retry
 * while the file is locked.
 */
package sollerix.lib.db.lib;

import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;

public abstract class VersionedDatabase
{
    private String databasePath;
    private String name;
    private int version;

    public VersionedDatabase(String name, int version)
    {
        this(StorageDirs.getRootDirectory(), name, version);
    }

    public VersionedDatabase(String dir, String name, int version)
    {
        // At least 1, because a stored version of 0 marks a new file that needs createTables.
        if (version < 1)
        {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        if (!dir.endsWith(File.separator))
        {
            dir += File.separator;
        }

        this.name = name;
        this.version = version;

        // Example: dir "/data" and name "app.db" give "/data/app.db".
        prepareDatabase(dir + name);
    }

    /**
     * Tries up to 10 times and sleeps 250 ms after each lock error, so it waits about 2.5 s at
     * most. Any other exception ends the attempts, and the method returns null if no attempt
     * succeeds.
     */
    private synchronized SQLiteDatabase openDatabase(int flags)
    {
        SQLiteDatabase result = null;
        if (databasePath == null)
        {
            return null;
        }
        for (int i = 0; i < 10; i++)
        {
            try
            {
                result = SQLiteDatabase.openDatabase(databasePath, null, flags);
                break;
            }
            catch (SQLiteDatabaseLockedException e)
            {
                try
                {
                    Thread.sleep(250);
                }
                catch (Exception e1)
                {
                    // an interrupted wait still retries
                }
            }
            catch (Exception e)
            {
                break;
            }
        }
        return result;
    }

    private void prepareDatabase(String path)
    {
        File f = new File(path);

        File parent = f.getParentFile();
        // mkdir creates only the immediate parent directory, not any missing ancestors.
        parent.mkdir();
        if (!f.exists())
        {
            // Creates the empty database file
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY).close();
            FileUtils.scanFile(f);
        }
        databasePath = f.getAbsolutePath();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        int currentVersion = database.getVersion();

        // The transaction commits the table work and the new version together; an exception rolls
        // both back.
        if (currentVersion != version)
        {
            database.beginTransaction();
            try
            {
                if (currentVersion == 0)
                {
                    createTables(database);
                    database.setVersion(version);
                }
                else if (currentVersion <= version)
                {
                    upgradeTables(database, currentVersion, version);
                    database.setVersion(version);
                }
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        database.close();
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void onMaintenance(long maxTimeMs)
    {
    }

    /**
     * Creates tables in TableList order and calls each table's afterCreate right after its CREATE
     * statement.
     */
    public synchronized void createTables(SQLiteDatabase database)
    {
        for (TableSchema table : getTables())
        {
            database.execSQL(table.getCreateStatement());
            table.afterCreate(database);
        }
    }

    /**
     * Example: oldVersion 2 with statements tagged 2, 3 and 4 runs only 3 and 4. A failing
     * statement is printed and skipped, so the rest still run and prepareDatabase still records
     * the new version.
     */
    public synchronized void upgradeTables(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        for (TableSchema table : getTables())
        {
            for (VersionedStatement statement : table.statementsAfter(oldVersion))
            {
                try
                {
                    database.execSQL(statement.getSql());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from this class's constructor through prepareDatabase, so it runs before the
     * subclass's own fields are initialised.
     */
    protected abstract TableList getTables();

    public String getPath()
    {
        return databasePath;
    }

    /**
     * Opens its own handle, runs VACUUM while ignoring errors, then closes the handle.
     */
    public synchronized void vacuum()
    {
        SQLiteDatabase database = getReadableDatabase();
        try
        {
            database.execSQL("VACUUM");
        }
        catch (Exception e)
        {
        }
        database.close();
    }

    public synchronized SQLiteDatabase getReadableDatabase()
    {
        return openDatabase(SQLiteDatabase.OPEN_READWRITE);
    }

    public synchronized SQLiteDatabase getWritableDatabase()
    {
        return openDatabase(SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Runs the onMaintenance hook with a maxTimeMs of 0.
     */
    public void runMaintenance()
    {
        onMaintenance(0);
    }
}
