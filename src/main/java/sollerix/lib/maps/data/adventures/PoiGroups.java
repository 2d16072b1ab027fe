/*
 * A list of PoiGroup read either from every row of the poi_group table in the primary app database
 * or from a JSON object whose values are group objects. It is written back item by item to the
 * secondary database.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonKeys;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiGroups extends ArrayList<PoiGroup> {

	public PoiGroups() {
		super();

		RetryingDatabase database = DatabaseManager.getAppPrimary();
		String selectSql = "select * from poi_group";
		Cursor cursor = database.rawQuery(selectSql, null);
		while (cursor.moveToNext()) {
			super.add(new PoiGroup(cursor));
		}
		cursor.close();

		database.close();
	}

	public PoiGroups(JSONObject jsonGroups) {
		super();
		if (jsonGroups == null) {
			return;
		}

		// Entries that fail to parse are dropped, so the list can be shorter than the key count.
		for (String key : new JsonKeys(jsonGroups.keys())) {
			try {
				JSONObject jsonGroup = jsonGroups.getJSONObject(key);
				super.add(new PoiGroup(jsonGroup));
			} catch (Exception e) {
				// Skip entries that cannot be parsed.
			}
		}
	}

	/**
	 * Linear scan; the first group with an equal key wins, and null means none matched.
	 */
	public PoiGroup findByKey(String key) {

		for (PoiGroup item : this) {
			if (item.getKey().equals(key)) {
				return item;
			}
		}

		return null;
	}

	public void validateNames() {

		for (PoiGroup item : this) {
			item.validateName();
		}

	}

	public void saveAll() {

		RetryingDatabase database = DatabaseManager.getAppSecondary();

		for (PoiGroup item : this) {
			item.save(database);
		}

		database.close();

	}

}
