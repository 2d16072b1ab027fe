/*
 * Defines the main versioned database, named by the application tag at version 4, whose table list
 * holds the regions and sites schemas.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

import android.content.Context;

public class MainDatabaseHelper extends VersionedDatabase {

    private static final int DB_VERSION = 4;

    public static MainDatabaseHelper create(Context context){
        return new MainDatabaseHelper(context);
    }

    private MainDatabaseHelper( Context context ) {
        super(Shared.AppConfig.getApplicationTag(), DB_VERSION);
    }

    private TableList tables;
    @Override
    protected TableList getTables() {
        // The list is built on the first call and reused on later calls, regions first, then
        // sites.
        if ( tables == null ) {
            tables = new TableList();
            tables.add( new RegionsTable() );
            tables.add( new SitesTable() );
        }
        return tables;
    }
}
