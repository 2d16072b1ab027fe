// Work item kind 11: crossing, a group of child items.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class CrossingItem extends PlainWorkItem {
	public CrossingItem(TrackPoint p) {
		super(11, p, R.string.sign_add_work_crossing, PHOTO | RESTRICTED);
	}
}
