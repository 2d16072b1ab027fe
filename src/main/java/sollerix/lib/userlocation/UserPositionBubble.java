// Bubble shown over a user's position marker.
package sollerix.lib.userlocation;

import sollerix.lib.R;
import sollerix.lib.maps.providers.DefaultMarkerBubble;

import org.oscim.android.MapView;

public class UserPositionBubble extends DefaultMarkerBubble {

	public UserPositionBubble(MapView mapView) {
		super(R.layout.bubble_point, mapView);
	}
}
