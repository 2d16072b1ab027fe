// Work item kind 8: embankment.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class EmbankmentItem extends PlainWorkItem {
	public EmbankmentItem(TrackPoint p) {
		// Type 8 offers photo, length, width and slope, but no depth, unlike the ditch.
		super(8, p, R.string.sign_add_work_embankment, PHOTO | LENGTH | WIDTH | SLOPE);
	}
}
