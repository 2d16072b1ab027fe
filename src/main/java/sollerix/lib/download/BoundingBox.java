/*
 * Extends the map library's bounding box with helpers that grow a box to cover adventures, POIs,
 * points, routes, tracks and work data, and adds parsing from comma text or JSON, scaling, padding
 * and metre-based growth. Each extendWith method takes the running box, which may be null, and
 * returns a new box covering both that box and the item. extendWithMapData chains them by passing
 * each result into the next call, so a caller can start from null. parse reads the same
 * minLat,minLon,maxLat,maxLon order that toString writes.
 */
package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;

import org.json.JSONObject;

public class BoundingBox extends org.oscim.core.BoundingBox {
	
	
	/**
	 * Limits of the factor accepted by scale()
	 */
	private final double minScale = 1.00;
	/**
	 * Upper bound on the multiplier in scale(): any factor above 1.5, or below 1 but above 0.5,
	 * ends up as 1.5.
	 */
	private final double maxScale = 1.5;
	
	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		super(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
	
	public BoundingBox(org.oscim.core.BoundingBox bb) {
		this(bb.getMinLatitude(), bb.getMinLongitude(), bb.getMaxLatitude(), bb.getMaxLongitude());
	}
	
	/**
	 * A missing or non-numeric key yields 0 because the exception is swallowed, and fromJson
	 * treats 0 as absent.
	 */
	private static double readDouble(JSONObject j, String key) {
		double result = 0;
		
		try {
			result = j.getDouble(key);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Unions the adventure's own box with current, and an adventure without a box leaves current
	 * unchanged. Example: current (10, 20, 11, 21) and adventure box (10.5, 19, 12, 20.5) give
	 * (10, 19, 12, 21).
	 */
	public static BoundingBox extendWithAdventure(BoundingBox current, Adventure a) {
		if (a == null  ||  a.getBoundingBox() == null) {
			return current;
		}
		
		BoundingBox extend = new BoundingBox(a.getBoundingBox());
		
		// With no running box yet, a copy of the adventure's box becomes the start.
		if (current == null) {
			current = new BoundingBox(
				extend.getMinLatitude(),
				extend.getMinLongitude(),
				extend.getMaxLatitude(),
				extend.getMaxLongitude());
		} else {
			// Each edge takes the outer of the two values, so the result covers both boxes.
			double minY = (current.getMinLatitude() < extend.getMinLatitude()) ? current.getMinLatitude() : extend.getMinLatitude();
			double minX = (current.getMinLongitude() < extend.getMinLongitude()) ? current.getMinLongitude() : extend.getMinLongitude();
			
			double maxY = (extend.getMaxLatitude() > current.getMaxLatitude()) ? extend.getMaxLatitude() : current.getMaxLatitude();
			double maxX = (extend.getMaxLongitude() > current.getMaxLongitude()) ? extend.getMaxLongitude() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}
	
	/**
	 * A POI that starts the box gets 0.001 degrees on each side, so the first box has a nonzero
	 * size. Later POIs widen the box only up to the POI itself, with no margin. Example: a POI at
	 * 45.0, 7.0 with current null gives (44.999, 6.999, 45.001, 7.001).
	 */
	public static BoundingBox extendWithPoi(BoundingBox current, Poi p) {
		if (p == null) {
			return current;
		}
		
		if (current == null) {
			current = new BoundingBox(
				p.getLatitude()  - 0.001,
				p.getLongitude() - 0.001,
				p.getLatitude()  + 0.001,
				p.getLongitude() + 0.001);
		} else {
			double minY = (current.getMinLatitude() < p.getLatitude()) ? current.getMinLatitude() : p.getLatitude();
			double minX = (current.getMinLongitude() < p.getLongitude()) ? current.getMinLongitude() : p.getLongitude();
			
			double maxY = (p.getLatitude() > current.getMaxLatitude()) ? p.getLatitude() : current.getMaxLatitude();
			double maxX = (p.getLongitude() > current.getMaxLongitude()) ? p.getLongitude() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}	
	
	/**
	 * Same rules as extendWithPoi, reading Y as latitude and X as longitude.
	 */
	public static BoundingBox extendWithPoint(BoundingBox current, Point p) {
		if (p == null) {
			return current;
		}
		
		if (current == null) {
			current = new BoundingBox(
				p.getY() - 0.001,
				p.getX() - 0.001,
				p.getY() + 0.001,
				p.getX() + 0.001);
		} else {
			double minY = (current.getMinLatitude() < p.getY()) ? current.getMinLatitude() : p.getY();
			double minX = (current.getMinLongitude() < p.getX()) ? current.getMinLongitude() : p.getX();
			
			double maxY = (p.getY() > current.getMaxLatitude()) ? p.getY() : current.getMaxLatitude();
			double maxX = (p.getX() > current.getMaxLongitude()) ? p.getX() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}	
	
	/**
	 * Uses the route's cached bounds; when those are null the route adds nothing and current comes
	 * back unchanged.
	 */
	public static BoundingBox extendWithRoute(BoundingBox current, Route r) {
		if (r == null) {
			return current;
		}

		BoundingBox extend = r.getCachedBounds();
		
		if (extend == null) {
			return current;
			
		} else if (current == null) {
			current = new BoundingBox(
				extend.getMinLatitude(),
				extend.getMinLongitude(),
				extend.getMaxLatitude(),
				extend.getMaxLongitude());
		} else {
			double minY = (current.getMinLatitude() < extend.getMinLatitude()) ? current.getMinLatitude() : extend.getMinLatitude();
			double minX = (current.getMinLongitude() < extend.getMinLongitude()) ? current.getMinLongitude() : extend.getMinLongitude();
			
			double maxY = (extend.getMaxLatitude() > current.getMaxLatitude()) ? extend.getMaxLatitude() : current.getMaxLatitude();
			double maxX = (extend.getMaxLongitude() > current.getMaxLongitude()) ? extend.getMaxLongitude() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}
	
	/**
	 * Folds in every track, then every waypoint, sign and work item, in that order. Signs and work
	 * items contribute through their track points. An empty work returns current, which may still
	 * be null.
	 */
	public static BoundingBox extendWithMapData(BoundingBox current, Work work) {
		if (work == null) {
			return current;
		}
		
		for (Track t : work.getTracks()) {
			current = extendWithTrack(current, t);
		}
		
		for (WayPoint wp : work.getWpoints()) {
			current = extendWithCoordinate(current, wp);
		}
		
		for (Sign s : work.getSigns()) {
			current = extendWithTrackPoint(current, s.getPoint());
		}
		
		for (WorkItem wi : work.getWorkItems()) {
			current = extendWithTrackPoint(current, wi.getTrackPoint());
		}
		
		return current;
	}
	
	/**
	 * A track with no points is skipped before its bounds are read; otherwise its bounds are
	 * unioned with current.
	 */
	public static BoundingBox extendWithTrack(BoundingBox current, Track t) {
		if (t == null  ||  t.getPointsCount() == 0) {
			return current;
		}
		
		BoundingBox extend = t.getBounds();
		
		if (extend == null) {
			return current;
			
		} else if (current == null) {
			current = new BoundingBox(
				extend.getMinLatitude(),
				extend.getMinLongitude(),
				extend.getMaxLatitude(),
				extend.getMaxLongitude());
		} else {
			double minY = (current.getMinLatitude() < extend.getMinLatitude()) ? current.getMinLatitude() : extend.getMinLatitude();
			double minX = (current.getMinLongitude() < extend.getMinLongitude()) ? current.getMinLongitude() : extend.getMinLongitude();
			
			double maxY = (extend.getMaxLatitude() > current.getMaxLatitude()) ? extend.getMaxLatitude() : current.getMaxLatitude();
			double maxX = (extend.getMaxLongitude() > current.getMaxLongitude()) ? extend.getMaxLongitude() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}
	
	/**
	 * Point version used for signs and work items; the 0.001-degree margin applies only when the
	 * point starts the box.
	 */
	public static BoundingBox extendWithTrackPoint(BoundingBox current, TrackPoint p) {
		if (p == null) {
			return current;
		}
		
		if (current == null) {
			current = new BoundingBox(
				p.getLatitude() - .001,
				p.getLongitude() - .001,
				p.getLatitude()  + .001,
				p.getLongitude() + .001);
		} else {
			double minY = (current.getMinLatitude() < p.getLatitude()) ? current.getMinLatitude() : p.getLatitude();
			double minX = (current.getMinLongitude() < p.getLongitude()) ? current.getMinLongitude() : p.getLongitude();
			
			double maxY = (p.getLatitude() > current.getMaxLatitude()) ? p.getLatitude() : current.getMaxLatitude();
			double maxX = (p.getLongitude() > current.getMaxLongitude()) ? p.getLongitude() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}
	
	/**
	 * Waypoint version reading getLat and getLon; the margin again applies only when the waypoint
	 * starts the box.
	 */
	public static BoundingBox extendWithCoordinate(BoundingBox current, WayPoint wp) {
		if (wp == null) {
			return current;
		}
		
		if (current == null) {
			current = new BoundingBox(
				wp.getLat() - 0.001,
				wp.getLon() - 0.001,
				wp.getLat() + 0.001,
				wp.getLon() + 0.001);
		} else {
			double minY = (current.getMinLatitude() < wp.getLat()) ? current.getMinLatitude() : wp.getLat();
			double minX = (current.getMinLongitude() < wp.getLon()) ? current.getMinLongitude() : wp.getLon();
			
			double maxY = (wp.getLat() > current.getMaxLatitude()) ? wp.getLat() : current.getMaxLatitude();
			double maxX = (wp.getLon() > current.getMaxLongitude()) ? wp.getLon() : current.getMaxLongitude();
			
			current = new BoundingBox(minY, minX, maxY, maxX);
		}
		
		return current;
	}
	
	/**
	 * Null, empty or blank text, fewer than four parts, or any part that is blank, not a number or
	 * exactly 0 gives null, so an edge lying exactly on 0 also yields null. Parts after the fourth
	 * are ignored. Example: " 45.1, 7.2 ,45.3,7.5" trims each part and yields that box.
	 */
	public static BoundingBox parse(String text) {
		if (text == null) return null;
		
		text = text.trim();
		
		if (text.length() == 0) return null;
		
		String[] parts = text.split(",");

		if (parts.length < 4) return null;
		
		double minY = parseNumber(parts[0]);
		if (minY == 0) return null;
		
		double minX = parseNumber(parts[1]);
		if (minX == 0) return null;
		
		double maxY = parseNumber(parts[2]);
		if (maxY == 0) return null;
		
		double maxX = parseNumber(parts[3]);
		if (maxX == 0) return null;
		
		return new BoundingBox(minY, minX, maxY, maxX);
	}
	
	/**
	 * Reads miny, minx, maxy and maxx; a missing, non-numeric or zero value for any of them gives
	 * null.
	 */
	public static BoundingBox fromJson(JSONObject j) {
		double minY = readDouble(j, "miny");
		if (minY == 0) return null;
		
		double minX = readDouble(j, "minx");
		if (minX == 0) return null;
		
		double maxY = readDouble(j, "maxy");
		if (maxY == 0) return null;
		
		double maxX = readDouble(j, "maxx");
		if (maxX == 0) return null;
		
		return new BoundingBox(minY, minX, maxY, maxX);
	}
	
	/**
	 * Maps null, blank and unparsable text to 0, the value parse treats as missing.
	 */
	private static double parseNumber(String text) {
		if (text == null) {
			return 0;
		}
		
		text = text.trim();
		
		if (text.length() == 0) {
			return 0;
		}
		
		try {
			return Double.parseDouble(text);
		} catch (Exception ex) {
		}
		
		return 0;
	}
	
	/**
	 * Measures p against all four corners and keeps the largest distance. A null point gives
	 * Double.MAX_VALUE, so it compares as farther than any real distance.
	 */
	public double maxDistanceTo(TrackPoint p) {
		if (p == null) return Double.MAX_VALUE;
		
		double max = new TrackPoint(getMaxLatitude(), getMaxLongitude()).distanceTo(p);
		if (max < new TrackPoint(getMaxLatitude(), getMinLongitude()).distanceTo(p)) max = new TrackPoint(getMaxLatitude(), getMinLongitude()).distanceTo(p);
		if (max < new TrackPoint(getMinLatitude(), getMaxLongitude()).distanceTo(p)) max = new TrackPoint(getMinLatitude(), getMaxLongitude()).distanceTo(p);
		if (max < new TrackPoint(getMinLatitude(), getMinLongitude()).distanceTo(p)) max = new TrackPoint(getMinLatitude(), getMinLongitude()).distanceTo(p);
		
		return max;
	}
	
	/**
	 * Moves each edge outward by the box's own span times the multiplier, so the result spans 1 +
	 * 2 × multiplier of the original. Factors below 1 become 1 + factor, and the multiplier is
	 * capped at maxScale. Example: a box 0.1 degrees tall with factor 1.1 moves each latitude edge
	 * by 0.11, giving a height of 0.32; factor 0.2 becomes 1.2.
	 */
	public BoundingBox scale(double factor) {
		double scale;
		
		if (factor < 1) {
			scale =  1 + factor;
		} else {
			scale = factor;
		}
		
		if (scale > maxScale) scale = maxScale;
		
		double height = (getMaxLatitude() - getMinLatitude()) * scale;
		double minY   = getMinLatitude() - height;
		double maxY   = getMaxLatitude() + height;
		
		double width = (getMaxLongitude() - getMinLongitude()) * scale;
		double minX  = getMinLongitude() - width;
		double maxX  = getMaxLongitude() + width;
		
		return new BoundingBox(minY, minX, maxY, maxX);
	}
	
	/**
	 * Returns false if any edge is exactly 0, a minimum equals 999 or a maximum equals -999. Other
	 * values count as valid, including a minimum above its maximum.
	 */
	public boolean isValid() {
		return ! (getMinLatitude() == 0d  || getMinLatitude() == 999.0d  ||
				  getMaxLatitude() == 0d  || getMaxLatitude() == -999.0d ||
				  getMinLongitude() == 0d  || getMinLongitude() == 999.0d  ||
				  getMaxLongitude() == 0d  || getMaxLongitude() == -999.0d);
	}
	
	/**
	 * Multiplier 1.1, so each side moves out by 1.1 times the box's span.
	 */
	public BoundingBox pad() {
		return scale(1.1d);
	}
	
	/**
	 * Converts metres to degrees with fixed factors, so the longitude step does not change with
	 * latitude. Zero returns this same instance, and a negative value shrinks the box. Example:
	 * 1000 m moves the latitude edges by about 0.00898 degrees and the longitude edges by about
	 * 0.01144.
	 */
	public BoundingBox expandByMeters(double meters) {
		
		if (meters == 0) {
			return this;
		}
		
		final double oneMeterLatitude =  0.000008983152841195214d;
		final double oneMeterLongitude = 0.000011442346675429749d;
	
		final double latitudeDelta = meters * oneMeterLatitude;
		final double minY = getMinLatitude() - latitudeDelta;
		final double maxY = getMaxLatitude() + latitudeDelta;
		
		final double longitudeDelta = meters * oneMeterLongitude;
		final double minX = getMinLongitude() - longitudeDelta;
		final double maxX = getMaxLongitude() + longitudeDelta;
		
		return new BoundingBox(minY, minX, maxY, maxX);
	}
	
	/**
	 * Points on an edge count as inside; a null point is outside.
	 */
	public boolean contains(TrackPoint p) {
		if (p == null) return false;
		
		return p.getLatitude() <= getMaxLatitude() &&
			   p.getLatitude() >= getMinLatitude() &&
			   p.getLongitude() <= getMaxLongitude() &&
			   p.getLongitude() >= getMinLongitude();
	}
	
	/**
	 * Writes the edges in the order parse reads them, so the text can be parsed back.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(Double.toString(getMinLatitude())).append(",").append(Double.toString(getMinLongitude())).append(",");
		sb.append(Double.toString(getMaxLatitude())).append(",").append(Double.toString(getMaxLongitude()));
		
		return sb.toString();
	}
	
	/**
	 * Create a larger map area around the current area
	 */
	public BoundingBox widen() {
		// The growth is done by the base class's extendMeters, and its result is wrapped in this
		// subclass.
		return new BoundingBox(extendMeters(1000));
	}
	

}
