// One way point symbol of the pick list: its id, drawable and label.
package sollerix.lib.tracking;

public class WayPointIcon {
	private final int id;
	private final int imageRes;
	private final String label;

	public WayPointIcon(int id, int imageRes, String label) {
		this.id = id;
		this.imageRes = imageRes;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public int getImageRes() {
		return imageRes;
	}

	public String getLabel() {
		return label;
	}
}
