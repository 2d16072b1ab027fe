/*
 * Keeps a SQLite file of map tiles under a base directory and a province subdirectory, and uses
 * SQLite's user version as the schema version. The constructor creates the directory and an empty
 * file when needed. In one transaction it then builds the schema on a fresh file or rebuilds the
 * tiles table on an older one, and closes the file. Later callers each get their own read-write
 * handle from open() and close it themselves.
 */
package sollerix.lib.db.lib;

import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Dedicated offline tile storage.
 */
public class TileDatabase
{
    private final String fileName;
    private final int version;
    /**
     * Absolute path of the database file, set by the constructor and reopened by open().
     */
    private final String path;

    /**
     * Initializes a TileDatabase.
     *
     * @param province the subdirectory holding the database.
     * @param mapName  the database file name.
     * @param version  the database version.
     */
    public TileDatabase(String province, String mapName, int version)
    {
        // Uses the vector map path from preferences as the base directory.
        this(Preferences.getVectorMapPath(), province, mapName, version);
    }

    /**
     * Initializes a TileDatabase.
     *
     * @param dir      the base directory.
     * @param province the subdirectory holding the database.
     * @param mapName  the database file name.
     * @param version  the database version.
     */
    public TileDatabase(String dir, String province, String mapName, int version)
    {
        // At least 1, because a stored version of 0 marks a new file, and that is what triggers
        // createSchema.
        if (version < 1)
        {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        // Example: dir "/maps", province "north" and mapName "t.db" give "/maps/north/t.db",
        // whether or not dir ends with a separator.
        if (!dir.endsWith(File.separator))
        {
            dir += File.separator;
        }
        dir += province;
        File providerDir = new File(dir);
        if (!providerDir.exists())
        {
            // mkdirs creates every missing parent directory as well; its result is not checked.
            providerDir.mkdirs();
        }

        fileName = mapName;
        this.version = version;

        dir += File.separator + fileName;
        File f = new File(dir);
        if (!f.exists())
        {
            // Creates the empty database file
            SQLiteDatabase.openDatabase(dir, null, SQLiteDatabase.CREATE_IF_NECESSARY).close();
            FileUtils.scanFile(f);
        }
        path = f.getAbsolutePath();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(dir, null, SQLiteDatabase.OPEN_READWRITE);
        // getVersion reads SQLite's user_version, which is 0 for a file created just above.
        int currentVersion = database.getVersion();

        if (currentVersion != version)
        {
            // The schema work and the new version number commit together. If anything throws,
            // endTransaction without setTransactionSuccessful rolls both back, so the next
            // construction tries again.
            database.beginTransaction();
            try
            {
                if (currentVersion == 0)
                {
                    createSchema(database);
                }
                else if (currentVersion <= version)
                {
                    // Dropping tiles also drops its three indexes, so createSchema can create them
                    // again; settings uses IF NOT EXISTS and keeps its rows.
                    upgradeSchema(database, currentVersion, version);
                }
                database.setVersion(version);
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
     * Returns a new read-write handle on each call, or null if opening throws; the caller must
     * close it.
     */
    public synchronized SQLiteDatabase open()
    {
        SQLiteDatabase result = null;
        if (path == null)
        {
            return null;
        }
        try
        {
            result = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public synchronized void createSchema(SQLiteDatabase database)
    {
        // table tiles
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE tiles");
        sql.append("(");
        sql.append("tilez LONG NOT NULL,");
        sql.append("tilex LONG NOT NULL,");
        sql.append("tiley LONG NOT NULL,");
        sql.append("data BLOB,");
        // With the key in z, y, x order, lookups by zoom and then y can use the primary key index.
        sql.append("PRIMARY KEY(tilez,tiley,tilex)");
        sql.append(");");
        database.execSQL(sql.toString());

        database.execSQL("CREATE INDEX pk_tilez ON tiles (tilez ASC)");
        database.execSQL("CREATE INDEX pk_tilex ON tiles (tilex ASC)");
        database.execSQL("CREATE INDEX pk_tiley ON tiles (tiley ASC)");

        // table settings
        database.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY, key, value TEXT)");
    }

    /**
     * Drops the tiles table along with every stored tile, then recreates the schema empty.
     */
    public synchronized void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        database.execSQL("DROP TABLE IF EXISTS tiles");
        createSchema(database);
    }


}
