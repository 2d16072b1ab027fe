// Work item kind 4: sea or retaining wall.
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class SeaWallItem extends PlainWorkItem {
	public SeaWallItem(TrackPoint p) {
		super(4, p, R.string.sign_add_work_sea_wall, PHOTO | LENGTH | WIDTH | DEPTH);
	}
}
