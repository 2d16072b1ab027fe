/*
 * A list of all sign paths read from the current primary database, sorted by number and then by
 * sub-label; it is filled on construction.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class SignPathList extends ArrayList<SignPath> {
	public SignPathList() {
		super();
		reload();
	}
	
	/**
	 * The list is cleared before reading, so reload replaces the contents rather than appending,
	 * and the new SignPath objects start unchecked. It opens and closes its own database handle.
	 */
	public void reload(){
		super.clear();
		String query = "select * from sign_paths " +
				"order by path_number, path_sub";
		RetryingDatabase dbPrimary = DatabaseManager.getCurrentPrimary();
		Cursor cursor = dbPrimary.rawQuery(query, null);
		int idxId = cursor.getColumnIndex("_id");
		int idxNumber = cursor.getColumnIndex("path_number");
		int idxSub = cursor.getColumnIndex("path_sub");
		while (cursor.moveToNext()) {
			SignPath path = new SignPath(cursor.getLong(idxId),
					cursor.getInt(idxNumber), cursor.getString(idxSub));
			super.add(path);
		}
		cursor.close();
		dbPrimary.close();
	}
}
