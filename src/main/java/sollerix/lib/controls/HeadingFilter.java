// Smooths compass headings and drops readings that would not move the dial.
package sollerix.lib.controls;

public class HeadingFilter {
	/**
	 * Returned for a reading that changes the heading by less than one degree.
	 */
	public static final float SKIP = -5000;

	private boolean filterEnabled;
	private int filterLevel;
	private float last = SKIP;

	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}

	/**
	 * Level n moves the heading 1/(n+1) of the way toward each reading, so 0 follows readings as
	 * they come.
	 */
	public void setFilterLevel(int filterLevel) {
		this.filterLevel = filterLevel;
	}

	/**
	 * Takes a heading in degrees and gives the filtered heading in 0..360, or SKIP. Steps go the
	 * short way round, so 350 then 10 moves through north.
	 */
	public float filter(float heading) {
		if (!filterEnabled)
			return heading;
		if (last == SKIP) {
			last = heading;
			return heading;
		}
		float diff = ((heading - last) % 360 + 540) % 360 - 180;
		float step = diff / (filterLevel + 1);
		if (Math.abs(step) < 1)
			return SKIP;
		last = ((last + step) % 360 + 360) % 360;
		return last;
	}
}
