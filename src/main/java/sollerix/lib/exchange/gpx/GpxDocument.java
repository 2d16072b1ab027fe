/*
 * Holds the content built from a GPX file: metadata, waypoints, routes and tracks. The plain
 * getters create an empty list on first call so a builder can append to it, and the getLast
 * methods hand back the newest element so it can be filled in.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeDocument;

import java.util.ArrayList;
import java.util.List;

public class GpxDocument implements ExchangeDocument
{
	private Metadata metadata;
	private List<Waypoint> waypoints;
	private List<GpxRoute> routes;
	private List<GpxTrack> tracks;
	private String name;
	private String time;
	private String keywords;

	public Metadata getMetadata()
	{
		if (metadata == null)
			metadata = new Metadata();
		return metadata;
	}

	public void setName(String n)
	{
		name = n;
	}

	public List<Waypoint> getWaypoints()
	{
		if (waypoints == null)
			waypoints = new ArrayList<>();
		return waypoints;
	}

	public void setTime(String t)
	{
		time = t;
	}

	/**
	 * The list must already exist and hold an element: before any getWaypoints call this throws
	 * NullPointerException, and on an empty list it throws IndexOutOfBoundsException.
	 */
	public Waypoint getLastWaypoint()
	{
		return waypoints.get(waypoints.size() - 1);
	}

	public void setKeywords(String k)
	{
		keywords = k;
	}

	public List<GpxRoute> getRoutes()
	{
		if (routes == null)
			routes = new ArrayList<>();
		return routes;
	}

	public GpxRoute getLastRoute()
	{
		return routes.get(routes.size() - 1);
	}

	public List<GpxTrack> getTracks()
	{
		if (tracks == null)
			tracks = new ArrayList<>();
		return tracks;
	}

	public GpxTrack getLastTrack()
	{
		return tracks.get(tracks.size() - 1);
	}

	/**
	 * Unlike getWaypoints, this returns null when nothing was ever added, so a reader can tell
	 * absence from an empty list.
	 */
	public List<Waypoint> getRawWaypoints()
	{
		return waypoints;
	}

	public List<GpxTrack> getRawTracks()
	{
		return tracks;
	}
}
