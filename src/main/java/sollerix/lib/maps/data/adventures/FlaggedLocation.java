/*
 * A map marker with an empty title and description at a given point, carrying a flag that callers
 * can set and read after creation; getPoint just returns the marker's own point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.MapMarkerItem;

import org.oscim.core.GeoPoint;

public class FlaggedLocation extends MapMarkerItem
{
	private boolean flagged;

	public FlaggedLocation(GeoPoint point, boolean flagged)
	{
		super("", "", point);
		this.flagged = flagged;
	}

	@Override
	public GeoPoint getPoint()
	{
		return super.getPoint();
	}

	// region public methods
	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	public boolean isFlagged()
	{
		return flagged;
	}
	// endregion public methods
}
