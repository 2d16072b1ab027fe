// One name plate on a side of a sign: a row of sign_items, kept in sort order.
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.content.ContentValues;
import android.database.Cursor;

public class SideSign {

	private long id;
	private long signId;
	private int sort;
	private Sign.Direction direction;
	private Arrow arrow = Arrow.None;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private int icon;
	private String paths = "";

	/**
	 * A new plate on the given side of its sign.
	 */
	public SideSign(Sign.Direction direction) {
		this.direction = direction;
	}

	public SideSign(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		signId = cursor.getLong(cursor.getColumnIndex("sign_id"));
		sort = cursor.getInt(cursor.getColumnIndex("sort_pos"));
		direction = Sign.Direction.fromCode(cursor.getInt(cursor.getColumnIndex("direction")));
		arrow = Arrow.fromCode(cursor.getInt(cursor.getColumnIndex("arrow")));
		nameNat = cursor.getString(cursor.getColumnIndex("name_nat"));
		nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		comment = cursor.getString(cursor.getColumnIndex("comment"));
		icon = cursor.getInt(cursor.getColumnIndex("icon"));
		paths = cursor.getString(cursor.getColumnIndex("paths"));
	}

	/**
	 * Inserts the row while id is 0, otherwise updates it. The caller owns db.
	 */
	public long saveTo(RetryingDatabase db) {
		ContentValues values = new ContentValues();
		values.put("sign_id", signId);
		values.put("sort_pos", sort);
		values.put("direction", direction == null ? 0 : direction.getCode());
		values.put("arrow", arrow.getCode());
		values.put("name_nat", nameNat);
		values.put("name_en", nameEn);
		values.put("comment", comment);
		values.put("icon", icon);
		values.put("paths", paths);
		if (id == 0) id = db.insert("sign_items", null, values); else db.update("sign_items", values, "_id=" + id, null);
		return id;
	}

	/**
	 * Stores a stored plate again (after a move in the list); an unsaved one waits for its sign's save.
	 */
	public void update() {
		if (id == 0) return;
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		if (db == null) return;
		saveTo(db);
		db.close();
	}

	public long getId() {
		return id;
	}

	public void setSignId(long signId) {
		this.signId = signId;
	}

	public int getSort() {
		return sort;
	}

	public void setPosition(int position) {
		sort = position;
	}

	public Sign.Direction getDirection() {
		return direction;
	}

	public Arrow getArrow() {
		return arrow;
	}

	public void setArrow(Arrow arrow) {
		this.arrow = arrow;
	}

	public String getNameNat() {
		return nameNat;
	}

	public void setNameNat(String nameNat) {
		this.nameNat = nameNat;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Comma-joined path texts, as SignPathAdapter gives them.
	 */
	public String getPaths() {
		return paths;
	}

	public void setPaths(String paths) {
		this.paths = paths;
	}

	/**
	 * Arrow printed on the plate; code is the stored value.
	 */
	public enum Arrow {
		None(0, ""),
		Left(1, "\u2190"),
		Straight(2, "\u2191"),
		Right(3, "\u2192");

		private int code;
		private String symbol;

		Arrow(int code, String symbol) {
			this.code = code;
			this.symbol = symbol;
		}

		public static Arrow fromCode(int code) {
			for (Arrow a : Arrow.values()) if (a.code == code) return a;
			return None;
		}

		public int getCode() {
			return code;
		}

		public String getSymbol() {
			return symbol;
		}
	}
}
