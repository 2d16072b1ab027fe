/*
 * Holds one GPX trk as parsed: its text fields and number, plus an ordered list of segments.
 * GpxExchange.read walks getSegments, merging the points of every segment into one Track in list
 * order, and reads getType as that track's color.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GpxTrack
{
	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	protected List<Link> links;
	protected BigInteger number;
	protected String type;
	/**
	 * Created on first getSegments call. getLastSegment needs at least one segment.
	 */
	protected List<GpxTrackSegment> segments;

	public String getName()
	{
		return name;
	}

	public void setNumber(BigInteger v)
	{
		number = v;
	}

	public void setName(String v)
	{
		name = v;
	}

	public Link getLastLink()
	{
		return links.get(links.size() - 1);
	}

	public void setComment(String v)
	{
		comment = v;
	}

	/**
	 * Returns the live list, so a parser appends segments to it directly and getLastSegment then
	 * reads the newest one.
	 */
	public List<GpxTrackSegment> getSegments()
	{
		if (segments == null)
			segments = new ArrayList<>();
		return segments;
	}

	public void setDescription(String v)
	{
		description = v;
	}

	public GpxTrackSegment getLastSegment()
	{
		return segments.get(segments.size() - 1);
	}

	public void setSource(String v)
	{
		source = v;
	}

	/**
	 * GpxExchange reads this text as the track color.
	 */
	public String getType()
	{
		return type;
	}

	public void setType(String v)
	{
		type = v;
	}
}
