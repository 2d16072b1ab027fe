// Work item kind 15: manhole.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class ManholeItem extends PlainWorkItem {
	public ManholeItem(TrackPoint p) {
		// Type 15 has the same fields as the borehole: photo, depth and size.
		super(15, p, R.string.sign_add_work_manhole, PHOTO | DEPTH | SIZE);
	}
}
