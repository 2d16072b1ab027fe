// Work item kind 10: cut.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class CutItem extends PlainWorkItem {
	public CutItem(TrackPoint p) {
		// Type 10 offers photo, length, depth and slope, but no width or size.
		super(10, p, R.string.sign_add_work_cut, PHOTO | LENGTH | DEPTH | SLOPE);
	}
}
