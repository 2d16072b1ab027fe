// Base of the work item kinds that differ only in their type code, title and which fields they have.
package sollerix.lib.signs.work;

import sollerix.lib.tracking.TrackPoint;

public abstract class PlainWorkItem extends WorkItem {

	// the fields a kind offers, combined in its constructor
	static final int PHOTO = 1, LENGTH = 2, WIDTH = 4, DEPTH = 8, SLOPE = 16, SIZE = 32, RAIL = 64, RESTRICTED = 128;

	private int kind;
	private int fields;

	protected PlainWorkItem(int type, TrackPoint p, int kind, int fields) {
		super(type, p);
		this.kind = kind;
		this.fields = fields;
	}

	private boolean has(int field) {
		return (fields & field) != 0;
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasPhoto() {
		return has(PHOTO);
	}

	@Override
	public boolean hasLength() {
		return has(LENGTH);
	}

	@Override
	public boolean hasWidth() {
		return has(WIDTH);
	}

	@Override
	public boolean hasDepth() {
		return has(DEPTH);
	}

	@Override
	public boolean hasSlope() {
		return has(SLOPE);
	}

	@Override
	public boolean hasSize() {
		return has(SIZE);
	}

	@Override
	public boolean hasRail() {
		return has(RAIL);
	}

	@Override
	public boolean hasProgress() {
		return false;
	}

	/**
	 * A restricted kind holds child items instead of its own dimensions.
	 */
	@Override
	public boolean isRestricted() {
		return has(RESTRICTED);
	}
}
