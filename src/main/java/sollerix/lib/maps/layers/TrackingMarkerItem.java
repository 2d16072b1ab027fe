/*
 * Map marker for a WayPoint. Its name, comment and position come from the waypoint, and its image
 * is the drawable that WayPointIcons maps to the waypoint's symbol. When shown in a BubbleLayer,
 * the waypoint is handed to the bubble first, so a click on the bubble can report it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;

import android.content.Context;

import org.oscim.android.MapView;

public class TrackingMarkerItem extends MapMarkerItem {

	private WayPoint point;

	public TrackingMarkerItem(WayPoint point, WayPointIcons tracker, Context context) {
		super(point.getName(), point.getComment(), point.toLatLong());

		this.point = point;
		// The returned resource id is resolved to a drawable through the context's resources.
		int drawId = tracker.getDrawable(point.getSymbol());

		super.setImage(context.getResources().getDrawable(drawId));
	}

	public TrackingMarkerItem(WayPoint point, Context context) {
		this(point, new WayPointIcons(context, false), context);
	}

	/**
	 * Position of the waypoint
	 */
	@Override
	public org.oscim.core.GeoPoint getPoint() {
		return point.toLatLong();
	}

	/**
	 * Show info in bubble
	 *
	 * @param view
	 */
	@Override
	public void showInBubble(MarkerBubble bubble, MapView view) {
		if (bubble instanceof BubbleLayer) {
			((BubbleLayer)bubble).setPoint(point);
		}
		bubble.showForItem(this, super.getImage());
	}

	public WayPoint getWayPoint() {
		return point;
	}
}
