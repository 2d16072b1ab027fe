// Work item kind 51: striped line.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class StripedLineItem extends PlainWorkItem {
	public StripedLineItem(TrackPoint p) {
		// Unlike the other kinds here, this one has no PHOTO flag, so hasPhoto returns false and
		// fields is 2 | 4 = 6.
		super(51, p, R.string.sign_add_work_striped_line, LENGTH | WIDTH);
	}
}
