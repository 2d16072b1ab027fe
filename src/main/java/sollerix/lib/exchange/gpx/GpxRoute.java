/*
 * Holds one GPX route: its descriptive fields and an ordered list of route points stored as
 * Waypoint objects. getPoints creates the list on demand so a builder can append to it, and
 * getLastPoint returns the newest entry for filling in. getTrackPoints turns the list into
 * TrackPoint objects for the app's route model.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GpxRoute
{
	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	protected List<Link> links;
	protected BigInteger number;
	protected String type;
	protected List<Waypoint> points;

	public String getName()
	{
		return name;
	}

	public void setName(String v)
	{
		name = v;
	}

	public void setNumber(BigInteger v)
	{
		number = v;
	}

	/**
	 * Reads links as set from outside this class, and throws if it is null or empty. Likewise,
	 * getLastPoint needs a prior getPoints call and at least one point.
	 */
	public Link getLastLink()
	{
		return links.get(links.size() - 1);
	}

	public void setComment(String v)
	{
		comment = v;
	}

	public List<Waypoint> getPoints()
	{
		if (points == null)
			points = new ArrayList<>();
		return points;
	}

	public void setDescription(String v)
	{
		description = v;
	}

	public Waypoint getLastPoint()
	{
		return points.get(points.size() - 1);
	}

	public void setSource(String v)
	{
		source = v;
	}

	/**
	 * Builds a new Vector on every call, holding latitude, longitude and elevation (0 when unset).
	 * Time and names are dropped, and editing the result does not change points.
	 */
	public Vector<TrackPoint> getTrackPoints()
	{
		if (points == null)
			points = new ArrayList<>();
		Vector<TrackPoint> tps = new Vector<>();
		for (Waypoint w : points)
		{
			// Latitude and longitude must be set on every point, since the Waypoint getters call
			// doubleValue on them.
			TrackPoint trackPoint = new TrackPoint(w.getLatitude(), w.getLongitude(),
					w.elevation == null ? 0 : w.elevation.doubleValue());
			tps.add(trackPoint);
		}
		return tps;
	}

	public void setType(String v)
	{
		type = v;
	}
}
