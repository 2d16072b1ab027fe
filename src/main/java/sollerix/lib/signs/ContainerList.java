// The sign containers (adventures, tracks, standalone) shown as groups in ActivitySigns.
package sollerix.lib.signs;

import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

public class ContainerList extends ArrayList<SignContainer> {

	/**
	 * Groups the root signs by their adventure, their track, or neither. Each adventure or track
	 * becomes one entry counting its signs; the entry takes the selected and visible flags of its
	 * first sign and the adventure's or track's name. Empty containers are left out.
	 */
	public ContainerList() {
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null)
			return;
		RetryingDatabase appDb = DatabaseManager.getAppPrimary();
		for (ContainerType type : ContainerType.values())
			add(new SignContainer(type));
		Cursor c = db.rawQuery("select adv_id, track_id, selected, visible from signs where parent = 0", null);
		while (c.moveToNext()) {
			ContainerType type = c.getLong(0) != 0 ? ContainerType.Adventure
					: (c.getLong(1) != 0 ? ContainerType.Track : ContainerType.Alone);
			long id = type == ContainerType.Adventure ? c.getLong(0) : (type == ContainerType.Track ? c.getLong(1) : 0);
			SignContainer container = get(type.ordinal());
			SignProperties properties = container.findById(id);
			if (properties != null) {
				properties.incrementCount();
				continue;
			}
			properties = new SignProperties();
			properties.setId(id);
			properties.setContainerType(type);
			properties.setFixed(c.getInt(2) != 0);
			properties.setEnabled(c.getInt(3) != 0);
			if (type == ContainerType.Adventure)
				properties.setText(readName(appDb, "select " + AdventuresTable.languageNameColumn(Locale.getDefault()) + " from adventures where _id = ?", id));
			else if (type == ContainerType.Track)
				properties.setText(readName(appDb, "select name from tracks where _id = ?", id));
			container.add(properties);
		}
		c.close();
		db.close();
		if (appDb != null)
			appDb.close();
		for (int i = size() - 1; i >= 0; i--)
			if (get(i).size() == 0)
				remove(i);
	}

	private static String readName(RetryingDatabase db, String sql, long id) {
		if (db == null)
			return "";
		String name = "";
		Cursor c = db.rawQuery(sql, new String[] { Long.toString(id) });
		if (c != null && c.moveToFirst() && c.getString(0) != null)
			name = c.getString(0);
		if (c != null)
			c.close();
		return name;
	}
}
