/*
 * Loads work items from the primary database into a list: root items, the children of one parent,
 * or a project's items filtered by item type. Constructors that open their own connection close it
 * and leave the list empty when none is open, while the overload taking a database leaves closing
 * to the caller. Rows for which WorkItem.fromCursor returns null are skipped.
 */
package sollerix.lib.signs.work;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class WorkItemList extends ArrayList<WorkItem> {
	public WorkItemList() {
		this(true);
	}

	/**
	 * The literal 0 picks the int constructor, which touches no database; the long overload would
	 * instead load the children of parent 0.
	 */
	public static WorkItemList createEmpty() {
		return new WorkItemList(0);
	}

	private WorkItemList(int dummy) {
		super();
	}

	public WorkItemList(long parentId) {
		super();
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null) return;
		loadChildren(parentId, db);
		db.close();
	}

	public WorkItemList(long parentId, RetryingDatabase db) {
		super();
		loadChildren(parentId, db);
	}

	public WorkItemList(boolean onlyVisible) {
		super();
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null) return;
		loadRoots(db, onlyVisible);
		db.close();
	}

	private void loadRoots(RetryingDatabase db, boolean onlyVisible) {
		// Roots are rows whose parent_id is 0; onlyVisible adds visible = 1.
		String sql = "select * from workitems where parent_id = 0";
		if (onlyVisible) sql += " and visible = 1";
		Cursor c = db.rawQuery(sql, null);

		while(c.moveToNext()) {
			WorkItem item = WorkItem.fromCursor(c);
			if (item != null) super.add(item);
		}

		c.close();
	}

	private void loadChildren(long parentId, RetryingDatabase db) {
		String sql = "select * from workitems where parent_id = " + parentId;
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()) {
			WorkItem item = WorkItem.fromCursor(c);
			if (item != null) super.add(item);
		}
		c.close();
	}

	public static WorkItemList queryByProject(long projectId, boolean overheadOnly, boolean lightsOnly) {
		WorkItemList result = WorkItemList.createEmpty();
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null) return result;
		// overheadOnly takes precedence over lightsOnly; the three filters select item_type 2,
		// item_type above 50, or item_type 3 to 50.
		String sql = "select * from workitems where project_id = " + projectId + " and item_type";
		if (overheadOnly)
			sql += " = 2";
		else if (lightsOnly)
			sql += " > 50";
		else
			sql += " > 2 and item_type < 51";
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()) {
			WorkItem item = WorkItem.fromCursor(c);
			if (item != null) result.add(item);
		}

		c.close();
		db.close();

		return result;
	}
}
