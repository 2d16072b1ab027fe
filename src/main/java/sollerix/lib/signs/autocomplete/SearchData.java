// Names entered in the sign and work editors, kept as native / English pairs in the search table.
package sollerix.lib.signs.autocomplete;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class SearchData {

	/**
	 * Which name of a pair a field edits.
	 */
	public enum SearchType {
		Native,
		English
	}

	// search_type of the rows; search_value holds "native<TAB>english"
	private static final String TYPE = "signs";

	private static ArrayList<String[]> pairs;

	/**
	 * Loaded once from the app database; an empty list without one.
	 */
	private static synchronized ArrayList<String[]> getPairs() {
		if (pairs != null)
			return pairs;
		pairs = new ArrayList<String[]>();
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		if (db == null)
			return pairs;
		Cursor cursor = db.rawQuery("select search_value from search where search_type = ?", new String[] {TYPE});
		while (cursor.moveToNext())
			pairs.add((cursor.getString(0) + "\t").split("\t", -1));
		cursor.close();
		db.close();
		return pairs;
	}

	/**
	 * Distinct non-empty names of one side, in the order they were remembered.
	 */
	public static ArrayList<String> getValues(SearchType type) {
		ArrayList<String> result = new ArrayList<String>();
		int side = type.ordinal();
		for (String[] pair : getPairs()) {
			if (pair[side].length() > 0 && !result.contains(pair[side]))
				result.add(pair[side]);
		}
		return result;
	}

	/**
	 * The other name of the first pair whose name of this side is value; "" when none.
	 */
	public static String getPartner(SearchType type, String value) {
		int side = type.ordinal();
		for (String[] pair : getPairs()) {
			if (pair[side].equals(value))
				return pair[1 - side];
		}
		return "";
	}

	/**
	 * Stores a pair once; empty native names and pairs already known are skipped.
	 */
	public static synchronized void remember(String nameNat, String nameEn) {
		if (nameNat == null || nameNat.length() == 0)
			return;
		if (nameEn == null)
			nameEn = "";
		for (String[] pair : getPairs()) {
			if (pair[0].equals(nameNat) && pair[1].equals(nameEn))
				return;
		}
		pairs.add(new String[] {nameNat, nameEn});
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		if (db == null)
			return;
		ContentValues values = new ContentValues();
		values.put("search_type", TYPE);
		values.put("search_value", nameNat + "\t" + nameEn);
		db.insert("search", null, values);
		db.close();
	}
}
