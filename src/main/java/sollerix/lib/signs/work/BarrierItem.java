// Work item kind 3: barrier or guard rail along the way.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class BarrierItem extends PlainWorkItem {
	public BarrierItem(TrackPoint p) {
		super(3, p, R.string.sign_add_work_barrier, PHOTO | LENGTH | RAIL);
	}
}
