// Work item kind 14: pipe.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class PipeItem extends PlainWorkItem {
	public PipeItem(TrackPoint p) {
		// Type 14 offers photo, length and size, the same set as the pole line.
		super(14, p, R.string.sign_add_work_pipe, PHOTO | LENGTH | SIZE);
	}
}
