/*
 * Loads waypoints from the wpoints table. The private constructor builds a select with optional
 * visible, favorite and project filters and an optional newest-first order by time. Public
 * constructors and factories choose the filter combinations. The filtering constructor closes the
 * primary database after reading, while loadChecked queries a database the caller passes in and
 * leaves it open. sortByDistance reorders the list in place using distances already computed on
 * each point.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WayPointList extends ArrayList<WayPoint> {
	/**
	 * Sorts by ascending distance. When both distances are 0, which means they were never computed,
	 * the names are compared without regard to case.
	 */
	private static class DistanceComparator implements Comparator {
		public int compareByDistanceOrName(WayPoint one, WayPoint another) {
			// When only one distance is 0, that point sorts first because 0 is below any positive
			// distance: distances 0 and 150 put the first point ahead.
			if (one.getDistance() == 0 && another.getDistance() == 0) {
				return one.getName().compareToIgnoreCase(another.getName());
			} else if (one.getDistance() < another.getDistance()) {
				return -1;
			} else if (one.getDistance() > another.getDistance()) {
				return 1;
			} else {
				return 0;
			}

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByDistanceOrName((WayPoint) o1, (WayPoint) o2);
		}
	}

	/**
	 * The int argument is unused. Because the literal 0 matches int exactly, new WayPointList(0)
	 * picks this constructor over the long one and gives an empty list without any query.
	 */
	private WayPointList(int no) {
		super();
	}

	private WayPointList(boolean visibleOnly, boolean favoritesOnly, long projectId, boolean chronoOrder) {
		super();
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		Cursor cursor = null;
		String sql = "select * from wpoints";
		// Records whether WHERE has been written, so later filters are joined with AND. For
		// example, visibleOnly with projectId 7 yields "select * from wpoints where visible = 1
		// and project_id = 7".
		boolean hasWhere = false;
		if (visibleOnly) {
			sql += " where visible = 1";
			hasWhere = true;
		}
		if (favoritesOnly) {
			if (hasWhere) {
				sql += " and ";
			} else {
				sql += " where ";
				hasWhere = true;
			}
			sql += "favorite = 1";
		}
		// A projectId of 0 or below adds no project filter.
		if (projectId > 0) {
			if (hasWhere) {
				sql += " and ";
			} else {
				sql += " where ";
				hasWhere = true;
			}
			sql += "project_id = " + projectId;
		}
		// Without chronoOrder, rows come in whatever order the database returns them.
		if (chronoOrder) sql += " order by time desc";
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			this.add(new WayPoint(cursor));
		}
		cursor.close();
		db.close();
	}

	/**
	 * Favorites from every project, newest first.
	 */
	public static WayPointList loadFavorites() {
		return new WayPointList(false, true, 0, true);
	}

	/**
	 * Call updateBearingAndDistance on each point first; otherwise every distance is 0 and the
	 * order falls back to names alone.
	 */
	public void sortByDistance() {
		DistanceComparator dc = new DistanceComparator();
		Collections.sort(this, dc);
	}

	public WayPointList() {
		this(false, false, 0, false);
	}

	public WayPointList(boolean visibleOnly) {
		this(visibleOnly, false, 0, false);
	}

	/**
	 * A projectId of 0 or below loads every point, newest first.
	 */
	public WayPointList(long projectId) {
		this(false, false, projectId, true);
	}

	/**
	 * A null database gives an empty list. The database is not closed here, and the query is not
	 * limited to any project.
	 */
	public static WayPointList loadChecked(RetryingDatabase db) {
		WayPointList result = new WayPointList(0);
		if (db == null) return result;
		Cursor cursor = null;
		String sql = "select * from wpoints where checked = 1";
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			result.add(new WayPoint(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * An empty list built without touching the database.
	 */
	public static WayPointList createEmpty() {
		return new WayPointList(0);
	}

}
