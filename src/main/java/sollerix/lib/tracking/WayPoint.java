/*
 * Holds one waypoint: position, display flags, symbol and other metadata. It is built fresh from
 * coordinates or a TrackPoint, named and stamped with the current time, or loaded from a row of
 * the wpoints table, either by id or from an open cursor. save writes every stored column back,
 * inserting while id is 0 and updating afterwards; it keeps the id the insert returns, so later
 * saves update the same row. Bearing and distance are never stored; updateBearingAndDistance
 * computes them relative to a track point, and WayPointList sorts on the distance.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

public class WayPoint {
	private long	id;
	private long	projectId;
	private String	name;
	/**
	 * Defaults give new points empty strings, but values read from a cursor may be null; the
	 * getters for name, comment and image turn null into "" on first read.
	 */
	private String	comment			= "";
	private long	time;
	private double	lat;
	private double	lon;
	private int		alt;
	/**
	 * New points start at symbol 1; the lookups in WayPointIcons also treat any id below 1 as 1.
	 */
	private int		symbol			= 1;
	private String	symbolPath		= "";
	private String	image			= "";
	private boolean	checked			= true;
	private boolean	visible			= true;
	private boolean	favorite;
	private float	bearing;
	/**
	 * Stays 0 until updateBearingAndDistance runs; DistanceComparator reads 0 on both points as
	 * not computed.
	 */
	private float	distance;

	/**
	 * The name is the current date and time in short format, time is the same moment in
	 * milliseconds, and id stays 0, marking the point as not yet saved.
	 */
	public WayPoint(double lat, double lon, int alt) {
		DateTime dtNow = new DateTime();
		name = dtNow.formatDateTimeShort(AppBase.getContext());
		time = dtNow.getTimeInMillis();
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}

	public WayPoint(double lat, double lon) {
		this(lat, lon, 0);
	}

	/**
	 * When no row has this id, moveToFirst fails and every field keeps its default: id 0, null
	 * name, time 0, position 0,0. A later save would then insert a new row. The finally block
	 * closes the cursor on both paths.
	 */
	public WayPoint(RetryingDatabase db, long wptId) {
		Cursor cursor = db.rawQuery("select * from wpoints where _id = " + wptId, null);
		try {
			if (!cursor.moveToFirst()) return;
			load(cursor);
		} finally {
			cursor.close();
		}
	}

	public WayPoint(TrackPoint trackPt) {
		// The int cast truncates the altitude toward zero, so 123.9 becomes 123.
		this(trackPt.getLatitude(), trackPt.getLongitude(), (int) trackPt.getAltitude());
	}

	public WayPoint(Cursor cursor) {
		load(cursor);
	}

	/**
	 * Expects the cursor to sit on a row of wpoints. visible and checked are true only for exactly
	 * 1, while favorite is true for any nonzero value, so a stored 2 gives visible false but
	 * favorite true.
	 */
	private void load(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		comment = cursor.getString(cursor.getColumnIndex("comment"));
		time = cursor.getLong(cursor.getColumnIndex("time"));
		lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		lon = cursor.getDouble(cursor.getColumnIndex("lon"));
		alt = cursor.getInt(cursor.getColumnIndex("alt"));
		symbol = cursor.getInt(cursor.getColumnIndex("symbol"));
		symbolPath = cursor.getString(cursor.getColumnIndex("symbol_path"));
		image = cursor.getString(cursor.getColumnIndex("image"));
		visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
		checked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
		favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
		projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
	}

	public long getProjectId() {
		return projectId;
	}

	/**
	 * A point with id 0 takes its project from Work.getCurrentId, which replaces any setProjectId
	 * value made before the first save. Booleans are stored as 1 or 0. The id from the insert is
	 * kept and returned, and later saves update by that id.
	 */
	public long save(RetryingDatabase db) {
		ContentValues cv = new ContentValues();
		boolean isNew = id == 0;
		if (isNew) {
			projectId = Work.getCurrentId();
		}
		cv.put("name", name);
		cv.put("comment", comment);
		cv.put("time", time);
		cv.put("lat", lat);
		cv.put("lon", lon);
		cv.put("alt", alt);
		cv.put("symbol", symbol);
		cv.put("symbol_path", symbolPath);
		cv.put("image", image);
		cv.put("visible", visible ? 1 : 0);
		cv.put("checked", checked ? 1 : 0);
		cv.put("favorite", favorite ? 1 : 0);
		cv.put("project_id", projectId);
		if (id == 0) {
			id = db.insert("wpoints", null, cv);
		} else {
			db.update("wpoints", cv, "_id=" + id, null);
		}
		return id;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setAlt(int alt) {
		this.alt = alt;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	/**
	 * A null track point leaves the previous bearing and distance in place. Both are measured from
	 * trackPoint toward this waypoint.
	 */
	public void updateBearingAndDistance(TrackPoint trackPoint) {
		if (trackPoint == null) return;
		TrackPoint trackPtMe = new TrackPoint(this.lat, this.lon);
		bearing = trackPoint.bearingTo(trackPtMe);
		distance = trackPoint.distanceTo(trackPtMe);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getId() {
		return id;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setSymbol(int sym) {
		this.symbol = sym;
	}

	public String getName() {
		// Replaces a null name with "" so callers such as the case-insensitive name comparison
		// never receive null.
		if (this.name == null) this.name = "";
		return this.name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getComment() {
		if (this.comment == null) this.comment = "";
		return this.comment;
	}

	public double getLat() {
		return this.lat;
	}

	public double getLon() {
		return this.lon;
	}

	public int getAlt() {
		return this.alt;
	}

	public int getSymbol() {
		return this.symbol;
	}

	public String getImage() {
		if (this.image == null) this.image = "";
		return this.image;
	}

	public long getTime() {
		return this.time;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void toggleChecked() {
		this.checked = !this.checked;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void toggleVisible() {
		this.visible = !this.visible;
	}

	/**
	 * Altitude is dropped in the map library's GeoPoint; toTrackPoint keeps it.
	 */
	public org.oscim.core.GeoPoint toLatLong() {
		return new org.oscim.core.GeoPoint(lat, lon);
	}

	public TrackPoint toTrackPoint() {
		return new TrackPoint(lat, lon, alt);
	}

	public float getDistance() {
		return distance;
	}

}
