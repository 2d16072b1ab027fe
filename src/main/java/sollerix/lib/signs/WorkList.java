/*
 * A list of works built from the works table, created only through the static factories. Each
 * query opens the current primary database and closes the cursor and the database in a finally
 * block, even if reading a row throws.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class WorkList extends ArrayList<Work> {
	
	public static String baseQuery = "select * from works";

	private WorkList(){
		super();
	}

	public static WorkList create(){
		return new WorkList();
	}
	
	private static WorkList query(String sql){
		WorkList result = new WorkList();
		
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				Work work = new Work(cursor);
				result.add(work);
			}
		} finally {
			cursor.close();
			db.close();
		}
		
		return result;
	}

	public static WorkList loadAll() {
		return query(baseQuery);
	}
	
	public static WorkList loadSelected(){
		// Matches save, which stores selected as 1 or 0.
		return query(baseQuery + " where selected = 1");
	}

}
