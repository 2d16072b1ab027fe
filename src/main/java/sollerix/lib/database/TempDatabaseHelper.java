/*
 * Defines a second versioned database named temp, at version 30, whose table list holds only the
 * trackpoints schema, built on first use and then reused.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

public class TempDatabaseHelper extends VersionedDatabase {

    private static final int DB_VERSION = 30;

    public static TempDatabaseHelper create(){
        return new TempDatabaseHelper();
    }

    private TempDatabaseHelper() {
        super("temp", DB_VERSION);
    }

    private TableList tables;
    @Override
    protected TableList getTables() {
        if ( tables == null ) {
            tables = new TableList();
            tables.add( new TrackPointsTable() );
        }
        return tables;
    }
}
