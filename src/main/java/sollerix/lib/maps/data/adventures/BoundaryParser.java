/*
 * Decodes a '#'-separated boundary string. The first item is an absolute "x,y" point, and each
 * later item is an offset divided by 100000 and added to the previous point. With at least three
 * valid points it computes padded bounds and marks the parse as done.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.BoundingBox;

public class BoundaryParser 
{
	/**
	 * Example: the offset "150,-200" after (10.0, 20.0) gives (10.0015, 19.998).
	 */
	private final double scale = 100000.0;
	private boolean parsed = false;
	private BoundingBox bounds;		
	private PointSeries points = new PointSeries();
	
	private Point addOffset(String value, Point last)
	{
		int index = value.indexOf(",");
		if (index < 0)
			return null;
		
		double x = last.getX() + parseCoordinate(value.substring(0, index)) / scale;
		double y = last.getY() + parseCoordinate(value.substring(index + 1)) / scale;
		
		return new Point(x, y);
	}
	
	private Point parsePoint(String value)
	{
		int i = value.indexOf(",");
		if (i < 0)
			return null;
		
		double x = parseCoordinate(value.substring(0, i));
		double y = parseCoordinate(value.substring(i + 1));
		
		return new Point(x, y);
	}
	
	/**
	 * An unparseable number becomes 0.0, so a bad offset repeats the previous point instead of
	 * failing.
	 */
	private double parseCoordinate(String value)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception e)
        {
            return 0.0;
        }
    }	
	
	public void parse(String value)
	{
		if (value == null)
			return;
		
		String[] items = value.split("#");
		// At least three items are required. The points field is never cleared, so calling parse
		// again appends to earlier points.
		if (items.length < 3)
			return;

		Point last = parsePoint(items[0]); 
		if (last == null || !last.isValid())
			return;
		
		points.add(last);
		
		for (int i = 1; i < items.length; i++)
		{
			Point next = addOffset(items[i], last);
			if (next == null)
				continue;
			// last advances even to an invalid point, so later offsets build on it although that
			// point is not stored.
			last = next;
			if (last.isValid())
				points.add(last);
		}
			
		if (points.size() < 3)
			return;			
			
		for (Point p : points)
			bounds = BoundingBox.extendWithPoint(bounds, p);

		bounds = bounds.pad();
		parsed = true;
	}
	
	public boolean isParsed()
	{
		return parsed;
	}
    
	public PointSeries getPoints()
	{
		return points;
	}
	
	public BoundingBox getBounds()
	{
		return bounds;
	}
}
