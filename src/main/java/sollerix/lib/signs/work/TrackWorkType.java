/*
 * Fixed set of path work types, each carrying a numeric id, a name string resource and an icon
 * resource. None uses id 0 and is left out of both getVisibleTypes and isVisible.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import java.util.ArrayList;

public enum TrackWorkType {
    None(0, R.string.label_null, 0),
    Bush(1, R.string.track_work_bush, R.drawable.ic_path_work_1),
    Prunning(2, R.string.track_work_pruning, R.drawable.ic_path_work_2),
    Broaching(3, R.string.track_work_broaching, R.drawable.ic_path_work_3),
    Widening(4, R.string.track_work_widening, R.drawable.ic_path_work_4),
    Leveling(5, R.string.track_work_leveling, R.drawable.ic_path_work_5),
    Formation(6, R.string.track_work_formation, R.drawable.ic_path_work_6),
    Cobble(7, R.string.track_work_cobble, R.drawable.ic_path_work_7);

    private int id, nameRes, iconRes;

    TrackWorkType(int id, int nameRes, int iconRes) {
        this.id = id;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }

    /**
     * Returns every type except id 0, whatever the visibility preferences say. With the current
     * constants that is Bush through Cobble, seven entries in declaration order.
     */
    public static TrackWorkType[] getVisibleTypes() {
        ArrayList<TrackWorkType> list = new ArrayList<>();
        for (TrackWorkType type : values()) {
            if (type.id != 0) {
                list.add(type);
            }
        }

        TrackWorkType[] res = new TrackWorkType[list.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = list.get(i);
        }
        return res;
    }

    public int getId() {
        return id;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Reads a per-type preference that defaults to shown. For example, Leveling reads
     * "track_work_type_visibility_5".
     */
    public boolean isVisible() {
        if (id == 0) {
            return false;
        }
        return Preferences.getInstance().getBoolean("track_work_type_visibility_" + id, true);
    }
}
