/*
 * Loads saved routes from the app database, either all of them or only those with favorite = 1,
 * sorted by name, building one Route per row. Each call opens the database and closes both cursor
 * and database before returning.
 */
package sollerix.lib.routing;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class RouteList extends ArrayList<Route> {

	public static RouteList loadAll() {
		RouteList res = new RouteList();

		RetryingDatabase db = DatabaseManager.getAppPrimary();
		
        String sql = "select * from routes order by name";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
        	// Route reads its fields from the current cursor row.
        	res.add(new Route(c));
        }

        c.close();
        db.close();
        
        return res;
	}
	
	public static RouteList loadFavorites() {
		RouteList res = new RouteList();

		RetryingDatabase db = DatabaseManager.getAppPrimary();
		
        String sql = "select * from routes where favorite = 1 " +
        			 " order by name";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
        	res.add(new Route(c));
        }

        c.close();
        db.close();
        
        return res;
	}
}
