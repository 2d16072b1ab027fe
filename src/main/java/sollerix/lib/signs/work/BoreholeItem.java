// Work item kind 53: borehole.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class BoreholeItem extends PlainWorkItem {
	public BoreholeItem(TrackPoint p) {
		// Type 53 offers photo, depth and size, with no length, width, slope or rail.
		super(53, p, R.string.sign_add_work_borehole, PHOTO | DEPTH | SIZE);
	}
}
