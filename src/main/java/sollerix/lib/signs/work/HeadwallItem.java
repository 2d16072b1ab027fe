// Work item kind 1: headwall at a pipe or culvert end.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class HeadwallItem extends PlainWorkItem {
	public HeadwallItem(TrackPoint p) {
		super(1, p, R.string.sign_add_work_headwall, PHOTO | LENGTH | WIDTH | DEPTH);
	}
}
