// One step of a dial rotation, from a start angle to an end angle in degrees.
package sollerix.lib.controls;

public class ArcSegment {
	private final float start;
	private final float end;

	public ArcSegment(float start, float end) {
		this.start = start;
		this.end = end;
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}
}
