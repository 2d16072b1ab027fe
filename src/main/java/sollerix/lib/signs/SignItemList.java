/*
 * Holds the side items of one sign, loaded from sign_items in sort_pos order, and can pick out the
 * items facing one direction.
 */
package sollerix.lib.signs;

import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class SignItemList extends ArrayList<SideSign> {

	public SignItemList filterByDirection(Sign.Direction direction) {
		SignItemList list = new SignItemList();

		// Compares enum constants by identity, so only items holding exactly that direction match.
		for (SideSign item: this) if (item.getDirection() == direction) list.add(item);
		
		return list;
	}
	
	public void loadItems(RetryingDatabase db, long signId) {
		// A missing connection or an unsaved sign id loads nothing; otherwise rows are appended to
		// what the list already holds.
		if (db == null || signId == 0) return;

		Cursor cursor = db.rawQuery("select * from sign_items where sign_id = " + signId + " order by sort_pos", null);
		while (cursor.moveToNext()) super.add(new SideSign(cursor));
		cursor.close();

	}
	
}
