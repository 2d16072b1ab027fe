/*
 * Holds Adventure objects, loaded from the app's primary database (all of the app's rows, only its
 * favorites, or rows matched by web path) or from an "advs" JSON file. Filters return this same
 * list when no criterion is given and a new list otherwise. Sorts combine a comparator with
 * applyPreferredOrder, which regroups adventures by the activity types preferred for the current
 * tracking activity type. saveOrder writes positions back as sort numbers to the secondary
 * database. Each constructor that reads the database closes it once its rows are read.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.maps.data.adventures.Adventure.ActivityType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class AdventureList extends ArrayList<Adventure> {

    public static AdventureList createEmpty() {
        return new AdventureList(0);
    }

    public AdventureList() {
        this(false, false);
    }

    public AdventureList(boolean sorted) {
        this(sorted, false);
    }

    /**
     * Loads the adventures stored under the app's unique id. The list stays empty when that id is 0
     * or there is no primary database. favorite limits the rows to favorite = 1.
     */
    public AdventureList(boolean sorted, boolean favorite) {

        int appId = Shared.AppConfig.getUniqueId();
        if (appId == 0)
            return;

        RetryingDatabase db = DatabaseManager.getAppPrimary();
        if (db == null)
            return;

        // With favorite true and appId 7 this builds "SELECT * FROM adventures where favorite = 1
        // and app_id = 7"; appId is an int, so only digits are added to the SQL.
        String sql = "SELECT * FROM adventures";

        boolean where = false;
        if (favorite) {
            sql += " where favorite = 1";
            where = true;
        }

        sql += (where ? " and " : " where ") + "app_id = " + appId;
        Cursor c = db.rawQuery(sql, null);
        while(c.moveToNext())
            super.add(new Adventure(c));
        c.close();
        db.close();

        if (sorted)
            sortByOrder();
    }

    /**
     * capacity is ignored; unlike the no-argument constructor this one runs no query, which is why
     * createEmpty and the filters use it for an empty list.
     */
    public AdventureList(int capacity) {
    }

    /**
     * Copies the given adventures in their order; a null argument throws.
     */
    public AdventureList(ArrayList<Adventure> adventures) {
        for (Adventure adventure: adventures)
            super.add(adventure);
    }

    /**
     * One query runs per path, keeping only the first matching row; paths without a row are
     * skipped, and the result follows the order of paths and is not sorted.
     */
    public AdventureList(String[] paths) {

        if (paths == null || paths.length == 0)
            return;

        RetryingDatabase db = DatabaseManager.getAppPrimary();
        if (db == null)
            return;

        for (String path: paths) {
            Cursor c = db.rawQuery("SELECT * FROM adventures where web_path = ?", new String[] { path });
            if (c.moveToFirst())
                super.add(new Adventure(c));
            c.close();
        }

        db.close();
    }

    public AdventureList(File file) {

        // Each value under the "advs" object becomes an Adventure; entries whose id is not above 0
        // or that throw are dropped, and sortByOrder then sets the final order whatever the key
        // order was.
        JSONObject json = JsonDataObject.getJson(file, "advs");
        if (json == null)
            return;

        // db may be null here; it is passed to each Adventure as is and closed only when present.
        RetryingDatabase db = DatabaseManager.getAppPrimary();

        Iterator keys = json.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            try {
                Adventure adventure = new Adventure(db, (JSONObject)json.get(key));
                if (adventure.getId() > 0) {
                    super.add(adventure);
                }
            }
            catch (Exception e) {
            }
        }

        if (db != null)
            db.close();

        sortByOrder();
    }

    public int countByType(ActivityType type) {

        int count = 0;

        for (Adventure adventure: this)
            if (adventure.getType() == type)
                ++count;

        return count;
    }

    public Adventure findById(long id) {

        for (Adventure adventure: this)
            if (adventure.getId() == id)
                return adventure;

        return null;
    }

    /**
     * With both flags an adventure is kept if it is for children or for swimming, so either match
     * is enough.
     */
    public AdventureList filter(boolean children, boolean water) {

        if (!children && !water)
            return this;

        AdventureList filtered = new AdventureList(0);

        for (Adventure adventure: this) {
            boolean add = false;
            if (children && adventure.getChildren())
                add = true;
            else if (water && adventure.getSwim())
                add = true;

            if (add)
                filtered.add(adventure);
        }

        return filtered;
    }

    /**
     * Keeps adventures whose type appears in types, in their current order.
     */
    public AdventureList filterByTypes(ActivityType[] types) {

        if (types == null || types.length == 0)
            return this;

        AdventureList filtered = new AdventureList(0);

        for (Adventure adventure: this) {
            boolean add = false;
            for (ActivityType type: types) {
                if (type == adventure.getType()) {
                    add = true;
                    break;
                }
            }

            if (add)
                filtered.add(adventure);
        }

        return filtered;
    }

    /**
     * Collections.sort is stable, so after the name sort, adventures of the current activity type
     * move to the front ordered by distance, while the others keep the name-based order.
     */
    public void sortByProximity(TrackPoint point) {

        sortByName();
        if (point != null) {

            ActivityType activityType = ActivityType.fromTrackingType(Preferences.getInstance().getActivityType());

            Collections.sort(this, new DistanceComparator(point, activityType));
        }
    }

    /**
     * Positions become sort numbers 1..n in the current list order. The time passed to save is 0
     * unless forceUpdate is set, and then it is the current Unix time in seconds.
     */
    public void saveOrder(boolean forceUpdate) {

        RetryingDatabase db = DatabaseManager.getAppSecondary();
        if (db == null)
            return;

        long dt = !forceUpdate ? 0 : new Date().getTime() / 1000;

        int index = 0;
        for (Adventure adventure: this) {
            adventure.setSort(++index);
            adventure.save(db, dt);
        }

        db.close();
    }

    public double lengthByType(ActivityType type) {

        double length = 0;

        for (Adventure adventure: this)
            if (adventure.getType() == type)
                length += adventure.getLength();

        return length;
    }

    public boolean hasChildren() {

        for (Adventure adventure: this)
            if (adventure.getChildren())
                return true;

        return false;
    }

    public boolean hasSwim() {

        for (Adventure adventure: this)
            if (adventure.getSwim())
                return true;

        return false;
    }

    /**
     * Collects distinct types in first-seen order, then sorts them by ascending code; an empty
     * list gives an empty array.
     */
    public ActivityType[] getActivityTypes() {

        ArrayList<ActivityType> types = new ArrayList<ActivityType>();

        for (Adventure adventure: this) {
            ActivityType type = adventure.getType();

            boolean add = true;
            for (ActivityType at: types)
                if (at == type) {
                    add = false;
                    break;
                }

            if (add)
                types.add(type);
        }

        ActivityType[] safe = new ActivityType[types.size()];
        for (int i = 0; i < safe.length; ++i)
            safe[i] = types.get(i);

        Arrays.sort(safe, new ActivityTypeComparator());

        return safe;
    }

    public TrackingActivity.ActivityType[] getTrackingActivityTypes() {

        ArrayList<TrackingActivity.ActivityType> types = new ArrayList<TrackingActivity.ActivityType>();

        for (Adventure adventure: this) {
            // Different adventure types may map to the same tracking type, which is then listed
            // once.
            TrackingActivity.ActivityType type = TrackingActivity.ActivityType.fromAdventureType(adventure.getType());

            boolean add = true;
            for (TrackingActivity.ActivityType at: types)
                if (at == type) {
                    add = false;
                    break;
                }

            if (add)
                types.add(type);
        }

        TrackingActivity.ActivityType[] safe = new TrackingActivity.ActivityType[types.size()];
        for (int i = 0; i < safe.length; ++i)
            safe[i] = types.get(i);

        Arrays.sort(safe, new TrackingActivityTypeComparator());

        return safe;
    }

    /**
     * Because the length sort is stable, adventures of equal length keep the preferred-type order
     * set just before.
     */
    void sortByLength() {
        applyPreferredOrder();
        Collections.sort(this, new LengthComparator());
    }

    void sortByOrder() {
        Collections.sort(this, new SortComparator());
    }

    /**
     * applyPreferredOrder walks the list in order, so within each type the name order from the
     * first sort survives.
     */
    public void sortByName() {
        Collections.sort(this, new NameComparator());
        applyPreferredOrder();
    }

    private class ActivityTypeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTypes((ActivityType)o1, (ActivityType)o2);
        }

        public int compareTypes(ActivityType a1, ActivityType a2) {

            // The code difference is reduced to -1, 0 or 1.
            long r = a1.getCode() - a2.getCode();

            if (r < 0)
                return -1;
            else if (r > 0)
                return 1;

            return 0;
        }
    }

    private class TrackingActivityTypeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTrackingTypes((TrackingActivity.ActivityType)o1, (TrackingActivity.ActivityType)o2);
        }

        public int compareTrackingTypes(TrackingActivity.ActivityType a1, TrackingActivity.ActivityType a2) {

            long r = a1.getCode() - a2.getCode();

            if (r < 0)
                return -1;
            else if (r > 0)
                return 1;

            return 0;
        }
    }

    /**
     * Orders by ascending stored sort number, so an unsorted adventure (0) goes before one with a
     * sort number, as 0 before 3. Two zeros tie unless the app config asks for sorted adventures,
     * and then they compare by name.
     */
    private class SortComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareOrder((Adventure)o1, (Adventure)o2);
        }

        public int compareOrder(Adventure a1, Adventure a2) {

            int i1 = a1.getSort();
            int i2 = a2.getSort();

            if (i1 == 0 && i2 == 0) {
                if (!Shared.AppConfig.isAdventuresSorted()) {
                    return 0;
                } else {
                    return a1.getName().compareTo(a2.getName());
                }
            }

            if (i1 < i2)
                return -1;
            else if (i1 > i2)
                return 1;

            return 0;
        }
    }

    private class NameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareNames((Adventure)o1, (Adventure)o2);
        }

        public int compareNames(Adventure a1, Adventure a2) {
            return a1.getName().compareTo(a2.getName());
        }
    }

    private class LengthComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareLengths((Adventure)o1, (Adventure)o2);
        }

        public int compareLengths(Adventure a1, Adventure a2) {

            // Orders by ascending length, with equal lengths tying.
            double r = a1.getLength() - a2.getLength();

            if (r < 0)
                return -1;
            else if (r > 0)
                return 1;

            return 0;
        }
    }

    /**
     * Puts adventures of the given activity type first, nearest to the point first, and ties all
     * the others so the stable sort keeps their previous order.
     */
    private class DistanceComparator implements Comparator {

        private ActivityType type;
        private TrackPoint point;

        DistanceComparator(TrackPoint point, ActivityType type) {
            this.point = point;
            this.type = type;
        }

        public int compare(Object o1, Object o2) {
            return compareDistance((Adventure)o1, (Adventure)o2);
        }

        public int compareDistance(Adventure a1, Adventure a2) {

            // Each comparison recomputes both distances to the point.
            if (a1.getType() == type && a2.getType() == type)
                return new Double(a1.distaceToPoint(point)).compareTo(a2.distaceToPoint(point));

            if (a1.getType() == type)
                return -1;

            if (a2.getType() == type)
                return 1;

            return 0;
        }
    }

    // Puts the preferred activity types first, in the configured order, then all remaining adventures
    public void applyPreferredOrder() {
        // The clone holds the current order while the list is cleared and refilled. For preferred
        // order {3, 1}, all type-3 adventures come first in their current order, then the type-1
        // ones, then every other adventure in its original order.
        AdventureList ordered = (AdventureList) this.clone();
        super.clear();

        int[] order = Adventure.getSort(Preferences.getInstance().getActivityType());
        for (int type: order) {
            for (Adventure adventure : ordered) {
                if (adventure.getType().getCode() == type)
                    super.add(adventure);
            }
        }

        // This second pass re-adds adventures whose type code is not in the preferred order, so
        // none is lost.
        for (Adventure adventure: ordered) {
            boolean found = false;
            for (int type:order) {
                if (adventure.getType().getCode() == type)
                    found = true;
            }

            if (!found)
                super.add(adventure);
        }
    }

}
