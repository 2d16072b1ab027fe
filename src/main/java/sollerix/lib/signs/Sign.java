/*
 * Models one row of the signs table together with its child signs and side items. A sign is built
 * from an id (initialize reads the row from the current primary database), from a cursor row, or
 * new from a type, adventure id and point, which also starts a background projection of that point
 * onto the adventure. load or loadChildren fills children and items. saveTo inserts or updates the
 * row, then saves children and items and deletes the rows queued for removal. Reads go through the
 * current primary database, while save writes through the current secondary one.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.work.WorkPhotoRenamer;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

public class Sign extends WorkPhotoRenamer {

	/**
	 * Row id. 0 means not yet stored, which makes initialize and load skip the database and makes
	 * saveTo insert instead of update.
	 */
	private long signId;
	private long projectId;
	private long created;
	private long trackId;
	private long advId;
	private Type type = Type.Simple;
	private TrackPoint point = new TrackPoint(0.0, 0.0);
	private long parentId;
	private Direction direction;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private int icon;
	private String photo;
	private boolean visible = true;
	private boolean selected = false;
	private boolean projected;
	private int height;
	private int whereTo = 1;
	/**
	 * Result of ProjectionTask. It stays null until the task finishes and becomes null again after
	 * applyProjection consumes it.
	 */
	private TrackPoint projectedPoint;

	private SignList children;
	private SignItemList items;
	/**
	 * Children and items dropped from this sign. saveTo deletes their rows by id, so removals
	 * reach the database only on the next save.
	 */
	private SignList removedChildren;
	private SignItemList removedItems;
	

	public Sign(long signId) {
		// signId is set before initialize so that initialize's lookup finds the stored row.
		this.signId = signId;
		initialize();
	}

	public Sign(Type type, long advId, TrackPoint point) {
		this.type = type;
		// advId must be set before the task starts, since ProjectionTask reads it through
		// getAdvId.
		this.advId = advId;
		
		if (point != null) {
			this.point = point;
			new ProjectionTask(this).execute(point);
		}
		else this.point = new TrackPoint(0.0, 0.0);
		
		initialize();
	}
	
	public Sign(Cursor cursor) {
		// initialize runs first while signId is still 0, so it only resets fields and lists.
		// loadFromCursor then overwrites the current-time created stamp with the stored one.
		initialize();
		loadFromCursor(cursor);
	}

	private void loadFromCursor(Cursor cursor) {
		// Columns are looked up by name, so the cursor must come from a select over the signs
		// table that carries all of these columns.
		signId = cursor.getLong(cursor.getColumnIndex("_id"));
		created = cursor.getLong(cursor.getColumnIndex("created"));
		trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		advId = cursor.getLong(cursor.getColumnIndex("adv_id"));
		point = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lng")));
		type = Type.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
		parentId = cursor.getLong(cursor.getColumnIndex("parent"));
		direction = Direction.fromCode(cursor.getInt(cursor.getColumnIndex("direction")));
		nameNat = cursor.getString(cursor.getColumnIndex("name_nat"));
		nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		comment = cursor.getString(cursor.getColumnIndex("comment"));
		icon = cursor.getInt(cursor.getColumnIndex("icon"));
		photo = cursor.getString(cursor.getColumnIndex("photo"));
		visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
		selected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
		projected = cursor.getInt(cursor.getColumnIndex("projected")) != 0;
		height = cursor.getInt(cursor.getColumnIndex("height"));
		projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
		whereTo = cursor.getInt(cursor.getColumnIndex("where_to"));

		// root signs follow the configured sign type when it is Complex
		if (Shared.AppConfig.getSignType() == Sign.Type.Complex && parentId == 0) type = Sign.Type.Complex;
	}

	private void initialize() {
		// New signs get the current time; for stored signs the row lookup below overwrites it.
		created = new DateTime().getTimeInMillis();
		children = new SignList();
		items = new SignItemList();
		removedChildren = new SignList();
		removedItems = new SignItemList();
		
		if (signId == 0) return;

		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		Cursor cursor = db.rawQuery("select * from signs where _id = " + signId, null);
		// An id with no matching row leaves the defaults in place without an error.
		if (cursor.moveToFirst()) loadFromCursor(cursor);
		cursor.close();
		db.close();
	}

	/**
	 * Opens its own connection for loadChildren and closes it afterwards; callers that already
	 * hold a connection call loadChildren directly.
	 */
	public Sign load() {
		if (signId == 0) return this;
		
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		loadChildren(db);
		db.close();
		
		return this;
	}
	
	public Sign loadChildren(RetryingDatabase db) {
		if (signId == 0) return this;

		children.loadChildren(db, signId);
		// loadItems appends rows, so each call adds the sign's items again on top of those already
		// held.
		items.loadItems(db, signId);
		
		return this;
	}

	public void addChild(Sign child) {
		// The child is silently dropped when children.hasDirection reports a sign for that
		// direction already present.
		if (children.hasDirection(child.direction)) return;
		children.add(child);
	}

	public void removeItem(SideSign item) {
		// Failures of either step are ignored, so the item is queued for deletion even when it was
		// not in items.
		try {
			items.remove(item);
		}
		catch (Exception e) {
		}
		
		try {
			removedItems.add(item);
		}
		catch (Exception e) {
		}
	}

	public void setPoint(TrackPoint point) {
		this.point = point;
	}

	public void setNameNat(String nameNat) {
		this.nameNat = nameNat;
	}

	public void setDirectionDegrees(int degrees) {
		// Degrees are wrapped once and must then equal a multiple of 45 exactly: -90 becomes 270
		// and gives Dec_270, 405 gives Dec_45, and 30 gives Null.
		direction = Direction.fromDegrees(degrees);
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public long save() {
		// Writes through the current secondary database and returns the row id, which is newly
		// assigned when the sign had not been saved.
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		long id = saveTo(db);
		db.close();
		return id;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * Computes the adventure-projected point off the UI thread and hands it back to the sign
	 * through projectedPoint.
	 */
	private class ProjectionTask extends AsyncTask<TrackPoint, Void, TrackPoint> {

		private Sign sign;
		
		ProjectionTask(Sign sign) {
			this.sign = sign;
		}
		
		@Override
		protected TrackPoint doInBackground(TrackPoint... params) {
			return projectInBackground(params);
		}
		
		@Override
		protected void onPostExecute(TrackPoint point) {
			// onPostExecute runs on the UI thread, so projectedPoint is only assigned there.
			storeProjectedPoint(point);
		}
		
		protected TrackPoint projectInBackground(TrackPoint... params) {
			TrackPoint point = params[0];
			long advId = sign.getAdvId();
			// Without an adventure the point comes back unchanged, so applyProjection later reuses
			// the same point and still marks the sign projected.
			if (advId == 0) return point;
			
			return new Adventure(advId).getProjectedPoint(point);
		}
		
		protected void storeProjectedPoint(TrackPoint point) {
			sign.projectedPoint = point;
		}
	}
	
	public long saveTo(RetryingDatabase db) {
		ContentValues values = new ContentValues();

		// Only a new sign takes the current work id; a stored sign keeps the project it was saved
		// with.
		if (signId == 0) projectId = Work.getCurrentId();
		// The photo name is recomputed from the project and the coordinates on every save, and the
		// returned name is what gets stored.
		photo = renamePhoto(projectId, photo, point.getLatitude(), point.getLongitude());
		
		values.put("track_id", trackId);
		values.put("created", created);
		values.put("adv_id", advId);
		values.put("type", type.getCode());
		values.put("lat", point.getLatitude());
		values.put("lng", point.getLongitude());
		values.put("parent", parentId);
		// A null direction is written as 0, which is the code that fromCode maps to Dec_0.
		values.put("direction", direction == null ? 0 : direction.getCode());
		values.put("name_nat", nameNat);
		values.put("name_en", nameEn);
		values.put("comment", comment);
		values.put("icon", icon);
		values.put("photo", photo);
		values.put("visible", visible ? 1 : 0);
		values.put("selected", selected ? 1 : 0);
		values.put("projected", projected ? 1 : 0);
		values.put("height", height);
		values.put("project_id", projectId);
		values.put("where_to", whereTo);
		
		// The insert fills signId before the loops below run, so children and items are written
		// with the new id as their parent.
		if (signId == 0) signId = db.insert("signs", null, values); else db.update("signs", values, "_id=" + signId, null);
		
		// Each child takes this sign's track id and is saved recursively through the same
		// connection.
		for (Sign child: children) {
			child.setParentId(signId);
			child.setTrackId(trackId);
			child.saveTo(db);
		}

		for (SideSign item: items) {
			item.setSignId(signId);
			item.saveTo(db);
		}
		
		// Rows with id 0 were never stored, so only positive ids produce a delete.
		for (Sign removedChild: removedChildren) if (removedChild.getId() > 0) db.execSql("delete from signs where _id = " + removedChild.getId());

		for (SideSign removedItem: removedItems) if (removedItem.getId() > 0) db.execSql("delete from sign_items where _id = " + removedItem.getId());
				
		return signId;
	}

	public void setWhereTo(int whereTo) {
		this.whereTo = whereTo;
	}

	@Override
	public int getTypeId() {
		return 94;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getAdvId() {
		return advId;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public TrackPoint getPoint() {
		return point;
	}

	public TrackPoint getProjectedPoint() {
		return this.projectedPoint;
	}

	// replaces the point with the one projected in the background, if any
	public void applyProjection() {
		// The call does nothing until a projection has finished. Otherwise the projected point is
		// applied once and then cleared.
		if (projectedPoint == null) return;
		point = projectedPoint;
		projectedPoint = null;
		projected = true;
	}

	public boolean isProjected() {
		return projected;
	}

	public long getId() {
		return signId;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getTrackId() {
		return trackId;
	}

	public Type getType() {
		return type;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getNameNat() {
		return nameNat;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getComment() {
		return comment;
	}

	public String getPhoto() {
		return photo;
	}

	public boolean isVisible() {
		return visible;
	}

	public SignList getChildren() {
		return children;
	}
	
	public SignItemList getItems() {
		return items;
	}

	public int getHeight() {
		return height;
	}

	public int getWhereTo() {
		return whereTo;
	}

	/**
	 * code is the value stored in the type column. fromCode and fromName fall back to Simple for
	 * an unknown code or name.
	 */
	public enum Type {
		Simple(1, 8),
		Complex(2, 4);
		
		private int code;
		private int sizeLimit;
		
		Type(int code, int sizeLimit) {
			this.code = code;
			this.sizeLimit = sizeLimit;
		}
		
		public static Sign.Type fromCode(int code) {
			for (Sign.Type item: Sign.Type.values()) if (item.code == code) return item;
			return Simple;
		}
		
		public static Sign.Type fromName(String name) {
			// Matches the constant's name exactly, including case.
			for (Sign.Type item: Sign.Type.values()) if (item.name().equals(name)) return item;
			return Simple;
		}
		
		public int getCode() {
			return code;
		}
		
		public int getSizeLimit() {
			return sizeLimit;
		}
	}

	/**
	 * Eight 45-degree steps plus Null. code is the stored value and degrees follow from it. Each
	 * iconRotated is the icon of the direction 90 degrees further on; for example, Dec_0 pairs
	 * with ic_sign_big_90. Only the four right-angle directions carry start and end letters, and
	 * the diagonals use 0.
	 */
	public enum Direction {
		Null(-1, 0, 0, 0, 0), 
		Dec_0(0, R.drawable.ic_sign_big_0, R.drawable.ic_sign_big_90, R.drawable.ic_letter_b, R.drawable.ic_letter_a), 
		Dec_45(1, R.drawable.ic_sign_big_45, R.drawable.ic_sign_big_135, 0, 0),
		Dec_90(2, R.drawable.ic_sign_big_90, R.drawable.ic_sign_big_180, R.drawable.ic_letter_c, R.drawable.ic_letter_b), 
		Dec_135(3,R.drawable.ic_sign_big_135, R.drawable.ic_sign_big_225, 0, 0),
		Dec_180(4, R.drawable.ic_sign_big_180, R.drawable.ic_sign_big_270, R.drawable.ic_letter_d, R.drawable.ic_letter_c),
		Dec_225(5, R.drawable.ic_sign_big_225, R.drawable.ic_sign_big_315, 0, 0),
		Dec_270(6, R.drawable.ic_sign_big_270, R.drawable.ic_sign_big_0, R.drawable.ic_letter_a, R.drawable.ic_letter_d),
		Dec_315(7, R.drawable.ic_sign_big_315, R.drawable.ic_sign_big_45, 0, 0);

		private int code;
		private int degrees;
		private int icon;
		private int iconRotated;
		private int letterStart;
		private int letterEnd;

		Direction(int code, int icon, int iconRotated, int letterStart, int letterEnd) {
			this.code = code;
			// each code step is 45 degrees; Null keeps its negative code
			this.degrees = code >= 0 ? code * 45 : code;
			this.icon = icon;
			this.iconRotated = iconRotated;
			this.letterStart = letterStart;
			this.letterEnd = letterEnd;
		}
		
		public static Sign.Direction fromCode(int code) {
			for (Sign.Direction d: Sign.Direction.values()) if (d.code == code) return d;
			// -1 matches Null itself, and any code outside 0 to 7 also falls back to Null.
			return Null;
		}
		
		public static Sign.Direction fromDegrees(int dec) {
			// Only a single correction is applied, so only inputs from -360 to 719 land in the 0
			// to 359 range.
			if (dec < 0) dec += 360;
			if (dec >= 360) dec -= 360;
			
			// Null's degrees are -1, which never matches after wrapping, so Null is returned only
			// as the fallback.
			for (Sign.Direction d: Sign.Direction.values()) if (d.degrees == dec) return d;
			return Null;
		}
		
		public int getCode() {
			return code;
		}
		
		public int getDegrees() {
			return degrees;
		}
		
		public int getIcon() {
			return icon;
		}
		
		public int getIconRotated() {
			return iconRotated;
		}

		public int getLetterStart() {
			return letterStart;
		}

		public int getLetterEnd() {
			return letterEnd;
		}
	}

	
}
