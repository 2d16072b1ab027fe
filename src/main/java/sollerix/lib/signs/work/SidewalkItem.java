// Work item kind 5: sidewalk.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class SidewalkItem extends PlainWorkItem {
	public SidewalkItem(TrackPoint p) {
		// Type 5 offers photo, length and width, but no depth, unlike the slab.
		super(5, p, R.string.sign_add_work_sidewalk, PHOTO | LENGTH | WIDTH);
	}
}
