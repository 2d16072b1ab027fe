package sollerix.lib;

import sollerix.lib.maps.map.MapRegion;

import org.oscim.core.e;

public class DefaultMapPosition {

	public static e create() {

		e position = new e();

		for (MapRegion region : AppBase.getInstance().getRegions()) {
			if (region == MapRegion.Greece) {
				position.a(37.9755, 23.7349);
				position.a(9);
			}
			if (region == MapRegion.France) {
				position.a(46.9968, 3.1478);
				position.a(7);
			}
		}

		return position;
	}
}
