// Work item kind 6: slab.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class SlabItem extends PlainWorkItem {
	public SlabItem(TrackPoint p) {
		// Type 6 has the same fields as the headwall and the sea wall: photo, length, width and
		// depth.
		super(6, p, R.string.sign_add_work_slab, PHOTO | LENGTH | WIDTH | DEPTH);
	}
}
