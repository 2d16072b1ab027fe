/*
 * Builds the initial map position from the configured regions. When several regions match, the
 * last one in the list wins; with none, the MapPosition defaults stay.
 */
package sollerix.lib;

import sollerix.lib.maps.map.MapRegion;

import org.oscim.core.MapPosition;

public class DefaultMapPosition {

	public static MapPosition create() {

		MapPosition position = new MapPosition();

		for (MapRegion region : AppBase.getInstance().getRegions()) {
			if (region == MapRegion.Greece) {
				position.setPosition(37.9755, 23.7349);
				position.setZoomLevel(9);
			}
			if (region == MapRegion.France) {
				position.setPosition(46.9968, 3.1478);
				position.setZoomLevel(7);
			}
		}

		return position;
	}
}
