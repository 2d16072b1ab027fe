// One point of a track: an android Location plus the columns of a trackpoints row.
package sollerix.lib.tracking;

import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Point;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import org.oscim.core.GeoPoint;

/**
 * distanceTo and bearingTo are Location's own. The path work values of types 1 to 7 are kept in
 * p_a to p_g and the three lqt values in lqt_1 to lqt_3. distance and the segment boundary flag
 * are not stored.
 */
public class TrackPoint extends Location {
	private static final String[] WORK_COLUMNS = { "p_a", "p_b", "p_c", "p_d", "p_e", "p_f", "p_g" };
	private static final String[] LQT_COLUMNS = { "lqt_1", "lqt_2", "lqt_3" };

	private long trackId;
	private double pdop = -1;
	private float distance;
	private boolean segmentBoundary;
	private int[] works = new int[WORK_COLUMNS.length];
	private int[] lqt = new int[LQT_COLUMNS.length];
	// The adventure point this one was built from, if any; it gives arc, corine, category and track type.
	private Point adventurePoint;
	// Neither stored in trackpoints nor computed per point anywhere: 0 until something sets them.
	private int speedIndex, accuracyIndex, trackTypeDif;
	private double grade, verticalSpeed;

	public TrackPoint() {
		super("gps");
		setTime(System.currentTimeMillis());
	}

	public TrackPoint(double lat, double lon) {
		this();
		setLatitude(lat);
		setLongitude(lon);
	}

	public TrackPoint(double lat, double lon, double alt) {
		this(lat, lon);
		setAltitude(alt);
	}

	public TrackPoint(Point point) {
		this(point.getY(), point.getX(), point.getZ());
		adventurePoint = point;
	}

	/**
	 * A copy of a TrackPoint keeps its own columns; any other location takes the pdop of the
	 * current GPS fix.
	 */
	public TrackPoint(Location location) {
		super(location);
		if (location instanceof TrackPoint) {
			TrackPoint tp = (TrackPoint) location;
			trackId = tp.trackId;
			pdop = tp.pdop;
			distance = tp.distance;
			segmentBoundary = tp.segmentBoundary;
			works = tp.works.clone();
			lqt = tp.lqt.clone();
			adventurePoint = tp.adventurePoint;
		}
		else {
			pdop = GpsTracker.currentFix().getPdop();
		}
	}

	/**
	 * Reads the cursor's current trackpoints row. The row's own track_id is kept, so points loaded
	 * from several tracks at once (trackId 0) still tell their segments apart.
	 */
	public TrackPoint(Cursor cursor, long trackId) {
		super("gps");
		this.trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
		setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
		setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
		setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
		setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
		setTime(cursor.getLong(cursor.getColumnIndex("time")));
		setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
		pdop = cursor.getDouble(cursor.getColumnIndex("pdop"));
		for (int i = 0; i < works.length; i++)
			works[i] = cursor.getInt(cursor.getColumnIndex(WORK_COLUMNS[i]));
		for (int i = 0; i < lqt.length; i++)
			lqt[i] = cursor.getInt(cursor.getColumnIndex(LQT_COLUMNS[i]));
	}

	/**
	 * Inserts the point as a new trackpoints row of the given track and returns the row id.
	 */
	public long save(RetryingDatabase db, long trackId) {
		this.trackId = trackId;
		ContentValues values = new ContentValues();
		values.put("track_id", trackId);
		values.put("lat", getLatitude());
		values.put("lon", getLongitude());
		values.put("alt", getAltitude());
		values.put("bearing", getBearing());
		values.put("speed", getSpeed());
		values.put("time", getTime());
		values.put("accuracy", getAccuracy());
		values.put("pdop", pdop);
		for (int i = 0; i < works.length; i++)
			values.put(WORK_COLUMNS[i], works[i]);
		for (int i = 0; i < lqt.length; i++)
			values.put(LQT_COLUMNS[i], lqt[i]);
		return db.insert("trackpoints", null, values);
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(getLatitude(), getLongitude());
	}

	/**
	 * Like adventure points, a coordinate of exactly 0 counts as unset.
	 */
	public boolean isValid() {
		return getLatitude() != 0 && getLongitude() != 0;
	}

	/**
	 * A real fix has valid coordinates and a reported accuracy.
	 */
	public boolean hasFix() {
		return isValid() && hasAccuracy();
	}

	/**
	 * Same place: equal latitude and longitude, whatever the time.
	 */
	public boolean isSameAs(Location location) {
		return location != null && getLatitude() == location.getLatitude()
				&& getLongitude() == location.getLongitude();
	}

	/**
	 * Points of one segment belong to the same track row.
	 */
	public boolean isSameSegment(TrackPoint point) {
		return point != null && trackId == point.trackId;
	}

	public boolean isSegmentBoundary() {
		return segmentBoundary;
	}

	public void setSegmentBoundary(boolean segmentBoundary) {
		this.segmentBoundary = segmentBoundary;
	}

	public double getPdop() {
		return pdop;
	}

	public void setPdop(double pdop) {
		this.pdop = pdop;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * The path work value (0 none, 1 to 3 intensity) of work type 1 to 7.
	 */
	public int getWork(int type) {
		return works[type - 1];
	}

	public void setWork(int type, int value) {
		works[type - 1] = value;
	}

	public boolean hasType(int type) {
		return type >= 1 && type <= works.length && works[type - 1] != 0;
	}

	/**
	 * The lqt value 1 to 3.
	 */
	public int getLqt(int index) {
		return lqt[index - 1];
	}

	public void setLqt(int index, int value) {
		lqt[index - 1] = value;
	}

	public Arc getArc() {
		return adventurePoint == null ? null : adventurePoint.getArc();
	}

	public int getCorine() {
		return adventurePoint == null ? 0 : adventurePoint.getCorine();
	}

	public int getCategory() {
		return adventurePoint == null ? 0 : adventurePoint.getCategory();
	}

	public TrackType.TrackTypeEnum getTrackType() {
		return adventurePoint == null ? TrackType.TrackTypeEnum.None : adventurePoint.getTrackType();
	}

	public int getSpeedIndex() {
		return speedIndex;
	}

	public int getAccuracyIndex() {
		return accuracyIndex;
	}

	public double getGrade() {
		return grade;
	}

	public double getVerticalSpeed() {
		return verticalSpeed;
	}

	public int getTrackTypeDif() {
		return trackTypeDif;
	}
}
