/*
 * Holds a point with x as longitude, y as latitude and z as altitude, as the `TrackPoint`
 * constructor maps them. It also carries per-point track data set from outside: time, track type,
 * arc, land-cover and category codes and a distance. The static `distance` gives the great-circle
 * distance in meters on a sphere of equatorial radius, and each `distanceTo` overload passes
 * latitude first by reading y before x.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.location.Location;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Point extends JsonDataObject {
	
	public static final float DEG2RAD = (float)(Math.PI / 180.0);
	public static final float RAD2DEG = (float)(180.0 / Math.PI);
	public static final int RADIUS_EARTH_METERS = 6378137;
	
	@JsonProperty(key = "x")
	private double x;
	
	@JsonProperty(key = "y")
	private double y;

	@JsonProperty(key = "z")
	private double z;

	private TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.None;
	
	@JsonProperty(key = "d")
	private Long time;
	
	private int corine;
	
	private int category;
	
	private GeoPoint point;
	
	private Arc arc;
	
	private double distance;

	public Point() {
		super();
	}
	
	public Point(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y, double z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point(JSONObject o) {
		super.applyJson(o);
	}
	
	public Point(TrackPoint tp) {
		this.x = tp.getLongitude();
		this.y = tp.getLatitude();
		this.z = tp.getAltitude();
	}
	
	/**
	 * Uses the spherical law of cosines, with cos(λ1−λ2) expanded into products of cosines and
	 * sines. The value is clamped to [-1, 1] so that rounding cannot push `acos` outside its
	 * domain. For example, (0,0) to (0,1) gives an arc of about 0.0174533 rad, or about 111,319 m.
	 * `DEG2RAD` is a float, which limits precision.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2){
		double radLat1 = DEG2RAD * lat1;
		double radLon1 = DEG2RAD * lon1;
		double radLat2 = DEG2RAD * lat2;
		double radLon2 = DEG2RAD * lon2;
		double aCos = Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(radLon1) * Math.cos(radLon2) + 
				Math.cos(radLat1) * Math.sin(radLon1) * Math.cos(radLat2) * Math.sin(radLon2) + 
				Math.sin(radLat1) * Math.sin(radLat2);
		double arc = Math.acos(Math.max(-1.0, Math.min(1.0, aCos)));
		return RADIUS_EARTH_METERS * arc;
	}
	
	@Override
	public void initedComplete() {
	}
	
	@Override
	public Point clone() {
		return (Point)super.copyFieldsTo(new Point());
	}
	
	public double distanceTo(double latitude, double longitude) {
		return distance(this.y, this.x, latitude, longitude);
	}

	public double distanceTo(Point P) {
		return distance(this.y, this.x, P.y, P.x);
	}
	
	public double distanceTo(TrackPoint tp) {
		return distance(this.y, this.x, tp.getLatitude(), tp.getLongitude());
	}


	public Arc getArc() {
		return this.arc;
	}
	
	public int getCategory() {
		return category;
	}

	public int getCorine() {
		return corine;
	}
	
	public double getDistance() {
		return this.distance;
	}
	
	public Location getLocation() {
		// The conversion is done by `Tracker.toTrackPoint`; its result is returned as a
		// `Location`.
		return Tracker.toTrackPoint(this);
	}
	
	/**
	 * Cached on the first call, so a later `setX` or `setY` does not change the returned
	 * `GeoPoint`.
	 */
	public GeoPoint getPoint() {
		if (this.point == null)
			this.point = new GeoPoint(this.y, this.x);
		return this.point;
	}
	
	public Long getTime() {
		return this.time;
	}

	public TrackType.TrackTypeEnum getTrackType() {
		return this.trackType;
	}
	
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Any point on the equator or the prime meridian counts as invalid, as does the default (0,0).
	 */
	public boolean isValid() {
		return this.x != 0 && this.y != 0 ;
	}

	public void setArc(Arc arc) {
		this.arc = arc;
	}
	
	public void setCategory(int category) {
		this.category = category;	
	}
	
	public void setCorine(int corine) {
		this.corine = corine;	
	}
	
	public void setDistance(double d) {
		this.distance = d;
	}
	
	public void setTime(Long time) {
		this.time = time;
	}
	
	public void setTrackType(TrackType.TrackTypeEnum tType) {
		this.trackType = tType;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

}
