package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GpxTrackSegment
{
	protected List<Waypoint> points;
	protected String comment;

	public List<Waypoint> getPoints()
	{
		if (points == null)
			points = new ArrayList<>();
		return points;
	}

	public void setComment(String v)
	{
		comment = v;
	}

	public Waypoint getLastPoint()
	{
		return points.get(points.size() - 1);
	}

	/**
	 * Builds a new Vector on every call with latitude, longitude and elevation (0 when unset) of
	 * each point. Editing it leaves points unchanged.
	 */
	public Vector<TrackPoint> getTrackPoints()
	{
		if (points == null)
			points = new ArrayList<>();
		Vector<TrackPoint> tps = new Vector<>();
		for (Waypoint w : points)
		{
			TrackPoint trackPoint = new TrackPoint(w.getLatitude(), w.getLongitude(),
					w.elevation == null ? 0 : w.elevation.doubleValue());
			tps.add(trackPoint);
		}
		return tps;
	}
}
