package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.tracking.TrackPoint;

import org.oscim.core.GeoPoint;

/**
 * Map marker at a track point's position that keeps the point.
 */
public class TrackPointLocation extends MapMarkerItem
{
	//region fields
	private TrackPoint point;
	//endregion fields

	//region constructors
	public TrackPointLocation(TrackPoint point)
	{
		super("", "", point.getGeoPoint());

		this.point = point;
	}
	//endregion constructors

	//region public methods
	@Override
	public GeoPoint getPoint()
	{
		return super.getPoint();
	}
	//endregion public methods
}
