// Path works recorded while tracking: a value per track work type and the active lqt item flags.
package sollerix.lib.signs;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.util.HashSet;

public class PathWorks {

	/**
	 * Which work controls a tracking session shows; Ask lets the user choose at its start.
	 */
	public enum PathType {
		Normal,
		Lqt,
		Both,
		Ask
	}

	// the lqt flag codes kept in each lqt column of a track point, one bit each
	private static final int[][] LQT_GROUPS = { {1, 2, 3, 4}, {51, 52}, {6, 7} };

	// values of the track work types 1 to 7
	private int[] values = new int[7];
	private HashSet<Integer> flags = new HashSet<Integer>();

	/**
	 * The "path_work_type" preference holds a PathType name; unset or unknown gives Ask.
	 */
	public static PathType getDefaultPathType() {
		String name = Preferences.getInstance().getString("path_work_type", PathType.Ask.name());
		for (PathType type : PathType.values()) if (type.name().equals(name)) return type;
		return PathType.Ask;
	}

	/**
	 * Clears every value and flag, for a new tracking session.
	 */
	public void init() {
		values = new int[values.length];
		flags.clear();
	}

	public int getValue(int type) {
		return values[type - 1];
	}

	public void setValue(int type, int value) {
		values[type - 1] = value;
	}

	public void setFlag(int code, boolean value) {
		if (value) flags.add(code); else flags.remove(code);
	}

	public boolean isFlagSet(int code) {
		return flags.contains(code);
	}

	/**
	 * Stores the current values and flags in a recorded point.
	 */
	public void fillTrackPoint(TrackPoint pt) {
		for (int type = 1; type <= values.length; type++)
			pt.setWork(type, values[type - 1]);
		for (int i = 0; i < LQT_GROUPS.length; i++) {
			int bits = 0;
			for (int j = 0; j < LQT_GROUPS[i].length; j++)
				if (isFlagSet(LQT_GROUPS[i][j])) bits |= 1 << j;
			pt.setLqt(i + 1, bits);
		}
	}
}
