/*
 * Holds a track's points and converts them to map geo points.
 */
package sollerix.lib.tracking;

import android.database.Cursor;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class TrackPointList extends ArrayList<TrackPoint> {

	public ArrayList<org.oscim.core.GeoPoint> toGeoPoints() {

		ArrayList<org.oscim.core.GeoPoint> points = new ArrayList<org.oscim.core.GeoPoint>();

		for(TrackPoint trackPoint : this) {
			points.add(trackPoint.getGeoPoint());
		}
		return points;
	}

	public void loadFromCursor(Cursor cursor, long trackId) {
		// Replaces any current points with the cursor's remaining rows and leaves the cursor open.
		super.clear();
		
		while(cursor.moveToNext()) {
			super.add(new TrackPoint(cursor, trackId));
		}
	}
}
