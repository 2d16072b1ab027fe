/*
 * Holds a list of SignPoint entries built either from resources, where a group id yields a header
 * string and numbered points, or from rows of the lqt_points table. loadCurrent and loadForProject
 * open the primary database, run loadFromDb and close it again.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.Work;

import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;

public class PointGroup extends ArrayList<SignPoint>
{
	private int groupId;
	private String header;
	
	private PointGroup() {
		super();
	}
	
	public PointGroup(Resources res, int groupId, int count) {
		super();
		this.groupId = groupId;
		final String headerId = "lqt_header_" + groupId;
		header = res.getString(res.getIdentifier(headerId, "string", Shared.AppConfig.getApplicationId()));
		//Die Punkte einer Gruppe haben die Ids groupId * 10 + 1 bis groupId * 10 + count
		for (int i = 1; i <= count; i++) {
			// For example, group 3 with count 4 yields ids 31 to 34; ids stay distinct across
			// groups only while count is at most 10.
			int id = groupId * 10 + i;
			super.add(new SignPoint(res, id));
		}
	}
	
	public static PointGroup loadCurrent() {
		long pid = Work.getCurrentId();
		return loadForProject(pid);
	}
	
	public static PointGroup loadForProject(long projectId) {
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		PointGroup rc = loadFromDb(db, projectId);
		db.close();
		return rc;
	}
	
	public static PointGroup loadFromDb(RetryingDatabase db, long projectId) {
		PointGroup rc = new PointGroup();
		StringBuilder query = new StringBuilder("select * from lqt_points");
		// A projectId of 0 or less drops the filter and returns every row, which SignMarkerLayer
		// uses by passing 0.
		if (projectId > 0) {
			query.append(" where project_id = ").append(projectId);
		}
		Cursor cursor = db.rawQuery(query.toString(), null);
		while (cursor.moveToNext()) {
			rc.add(new SignPoint(cursor));
		}
		cursor.close();
		
		return rc;
	}
	
	public static PointGroup createEmpty() {
		return new PointGroup();
	}
	
	public String getHeader() {
		// Only the resource constructor sets the header; groups from loadFromDb or createEmpty
		// return null.
		return header;
	}
}
