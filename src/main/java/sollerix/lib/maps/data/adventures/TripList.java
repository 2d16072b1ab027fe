/*
 * On construction, loads every row of the trips table as a TripRecord, newest time_start first.
 * The query runs on the calling thread, and the cursor and the database are closed afterwards.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class TripList extends ArrayList<TripRecord> {
    public TripList() {
        super();
        RetryingDatabase database = DatabaseManager.getAppPrimary();
        Cursor cursor = database.rawQuery("select * from trips order by time_start desc", null);
        while (cursor.moveToNext()) {
            super.add(new TripRecord(cursor));
        }
        cursor.close();
        database.close();
    }
}
