// Work item kind 12: grate.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class GrateItem extends PlainWorkItem {
	public GrateItem(TrackPoint p) {
		// Type 12 offers only photo and size, so fields is 1 | 32 = 33.
		super(12, p, R.string.sign_add_work_grate, PHOTO | SIZE);
	}
}
