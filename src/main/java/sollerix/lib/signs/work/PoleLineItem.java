// Work item kind 52: pole line.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class PoleLineItem extends PlainWorkItem {
	public PoleLineItem(TrackPoint p) {
		// Type 52 has PHOTO | LENGTH | SIZE, which is 1 + 2 + 32 = 35.
		super(52, p, R.string.sign_add_work_pole_line, PHOTO | LENGTH | SIZE);
	}
}
