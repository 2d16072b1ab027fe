/*
 * A list of Point values that can be read from and written to a text key, read from a JSON object,
 * and turned into map coordinates or track points.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class PointSeries extends ArrayList<Point>
{
    //region constructors
	public PointSeries()
	{
	}

	/**
	 * Reads #-separated items of the form index,x,y, as written by toString. The leading index is
	 * ignored, items with fewer than three parts are skipped, and unparsable numbers become 0.
	 */
	public PointSeries(String key)
	{
		String[] items;
		String[] chunks;
		Point item;

		items = key.split("#");
		for (String sequence: items)
		{
			chunks = sequence.split(",");
			if (chunks.length > 2)
			{
				item = new Point(parseCoord(chunks[1]), parseCoord(chunks[2]));
				add(item);
			}
		}
	}

	/**
	 * The value under each key must be a JSON object; entries that cannot be read are skipped.
	 */
	public PointSeries(JSONObject key)
	{
		JsonKeys mKeys;

		if (key == null) return;
		mKeys = new JsonKeys(key.keys());
		for (String current:mKeys)
		{
			try
			{
				JSONObject mJSONTrip = key.getJSONObject(current);
				super.add(new Point(mJSONTrip));
			} catch (Exception e)
			{
				// entries that cannot be read are skipped
			}
		}
	}
    //endregion constructors

    //region private methods
	private double parseCoord(String code)
	{
		try
		{
			return Double.parseDouble(code);
		} catch (Exception e)
		{
			return 0;
		}
	}
    //endregion private methods

    //region public methods
	public ArrayList<GeoPoint> toLatLongs()
	{
		ArrayList<GeoPoint> points = new ArrayList<
                GeoPoint>();
		for (Point point : this)
		{
			// Y is used as latitude and X as longitude.
			points.add(new GeoPoint(point.getY(), point.getX()));
		}
		return points;
	}

    public TrackPointList toTrackPoints()
    {
        TrackPointList points = new TrackPointList();
        for (Point point : this)
        {
            points.add(new TrackPoint(point));
        }
        return points;
    }

	@Override
	public String toString()
	{
		// Points (1,2) and (3,4) give "0,1.0,2.0#1,3.0,4.0"; the trailing # is cut off, and an
		// empty list gives an empty string.
		String key;
		int i;

		Point x;
		key = "";
		for (i = 0; i < super.size(); i++)
		{
			x = super.get(i);
			key += i + "," + x.getX() + "," + x.getY() + "#";
		}
		if (key.length() > 0) key = key.substring(0, key.length() - 1);
		return key;
	}
    //endregion public methods
}
