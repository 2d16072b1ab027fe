/*
 * Describes a group of points of interest, with a key, an icon and names in Greek, English and
 * French. It is loaded either from a `poi_group` row or from JSON, where the names arrive as one
 * '$'-separated string that `validateName` splits. `save` writes by `group_key`: it updates the
 * row with that key if one exists and inserts otherwise.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class PoiGroup extends JsonDataObject {
	
	@JsonProperty(key = "gt")
	private String rawNames = "";
	
	/**
	 * Filled on the first `getName` call and not reset afterwards, so name changes made later
	 * through `validateName` are not reflected.
	 */
	private String cachedName = "";
	
	@JsonProperty(key = "gi")
	private String icon = "";
	
	@JsonProperty(key = "gn")
	private String key = "";
	
	private String nameGr = "";
	
	private String nameEn = "";
	
	private String nameFr = "";

	
	public PoiGroup(Cursor cursor) {
		super();
		loadFromCursor(cursor);
	}
	
	public PoiGroup(JSONObject o) {
		super.applyJson(o);
		setup();
	}
	
	private void setup() {
		
	}
	
	private void loadFromCursor(Cursor cursor) {
		this.nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
		this.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		this.nameFr = cursor.getString(cursor.getColumnIndex("name_fr"));
		this.key = cursor.getString(cursor.getColumnIndex("group_key"));
		this.icon = cursor.getString(cursor.getColumnIndex("icon"));
	}

	@Override
	public void initedComplete() {
	}

	public String getIcon() {
		return icon;
	}

	public String getKey() {
		return key;
	}
	
	public String getName() {
		if (this.cachedName.length() == 0)
			this.cachedName = super.getString(this.nameGr, this.nameEn, this.nameFr);
		return this.cachedName;
	}

	public String getNameEn() {
		return nameEn;
	}
	
	public String getNameFr() {
		return nameFr;
	}

	public String getNameGr() {
		return nameGr;
	}

	public void save(RetryingDatabase db) {
		ContentValues v = new ContentValues();
		long id = 0;
		// Doubling single quotes keeps a key that contains a quote inside the SQL literal.
		String safeKey = this.key != null ? this.key.replace("'", "''") : null;
		String sql = "select _id from poi_group where group_key = '" + safeKey + "'"; 
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst())
			id = c.getLong(0);
		c.close();
		v.put("group_key", this.key);
		v.put("icon", this.icon);
		v.put("name_gr", this.nameGr);
		v.put("name_en", this.nameEn);
		v.put("name_fr", this.nameFr);
		// `id` stays 0 only when no row has this key, which gives at most one insert per key from
		// this method.
		if (id == 0)
			db.insert("poi_group", null, v);
		else
			db.update("poi_group", v, "_id=" + id, null);
	}

	/**
	 * Unlike `Poi.validateName`, it does not clear the names first: `a$b` sets Gr `a` and En `b`
	 * and leaves the French name unchanged. An empty `rawNames` is a no-op.
	 */
	public void validateName() {
		if (this.rawNames == null || this.rawNames.length() == 0)
			return;
		
		String[] names = this.rawNames.split("\\$");
		if (names.length > 0)
			this.nameGr = names[0];

		if (names.length > 1)
			this.nameEn = names[1];

		if (names.length > 2)
			this.nameFr = names[2];
		
		this.rawNames = "";
	}
}
