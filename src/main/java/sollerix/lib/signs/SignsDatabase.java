// Database holding the sign and work project tables, named by the app config's second database.
package sollerix.lib.signs;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

public class SignsDatabase extends VersionedDatabase {

    /**
     * The table schemas register their create statements under version 1, the same number passed
     * to VersionedDatabase here.
     */
    private static final int DB_VERSION = 1;

    public static SignsDatabase create() {
        return new SignsDatabase();
    }

    private SignsDatabase() {
        // The database name is read from Shared.AppConfig.getDatabaseSecond() each time an
        // instance is built, so it follows the app config.
        super(Shared.AppConfig.getDatabaseSecond(), DB_VERSION);
    }

    private TableList tables;
    @Override
    protected TableList getTables() {
        // Built on the first call and cached, so later calls return the same list holding the same
        // six schema objects.
        if ( tables == null ) {
            tables = new TableList();
            tables.add( new WorksTable() );
            tables.add( new SignsTable() );
            tables.add( new SignItemsTable() );
            tables.add( new SignPathsTable() );
            tables.add( new WorkItemsTable() );
            tables.add( new LqtPointsTable() );
        }
        return tables;
    }
}
