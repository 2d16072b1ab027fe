/*
 * Defines the app's versioned database. The first constructor argument comes from shared config,
 * the second is 30, and the set of table schemas is built lazily. The private constructor means
 * instances come only from create().
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

public class AppDatabase extends VersionedDatabase {
    private TableList _tables;

    private AppDatabase() {
        // The value 30 passed to the base is above the highest tag any table registers (28, in
        // AdventuresTable).
        super(Shared.AppConfig.getDatabaseFirst(), 30);
    }

    public static AppDatabase create() {
        return new AppDatabase();
    }

    @Override
    protected TableList getTables() {
        // The list is built on the first call and reused afterwards. Tables are added in the order
        // shown, so that order is the order the list holds them.
        if (_tables == null) {
            _tables = new TableList();
            _tables.add(new AdventuresTable());
            _tables.add(new TracksTable());
            _tables.add(new TrackPointsTable());
            _tables.add(new WPointsTable());
            _tables.add(new ProfilesTable());
            _tables.add(new PoisTable());
            _tables.add(new PoiGroupTable());
            _tables.add(new HtmlPoisTable());
            _tables.add(new SearchTable());
            _tables.add(new RoutesTable());
            _tables.add(new RoutePointsTable());
            _tables.add(new MessagesTable());
            _tables.add(new SettingsTable());
            _tables.add(new TripsTable());
        }
        return _tables;
    }
}
