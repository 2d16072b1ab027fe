// Work item kind 7: ditch.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class DitchItem extends PlainWorkItem {
	public DitchItem(TrackPoint p) {
		// Type 7 has five of the eight flags: photo, length, width, depth and slope.
		super(7, p, R.string.sign_add_work_ditch, PHOTO | LENGTH | WIDTH | DEPTH | SLOPE);
	}
}
