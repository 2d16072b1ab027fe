/*
 * Represents one work row from the works table together with the data attached to it. Tracks and
 * waypoints are stored in the app database; signs, work items and a summary are stored in the
 * current database. A static current work is kept for use elsewhere. Instances are filled from a
 * cursor or by id, and are saved back by insert or update depending on whether id is still 0.
 * Visibility changes are written both to the work row and to the child tables.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.work.PointGroup;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

public class Work {
	private static Work current = null;

	private boolean visible = true;
	
	/**
	 * Returns 0 when no current work is set.
	 */
	public static long getCurrentId(){
		return (current == null ? 0 : current.getId());
	}

	public static void setCurrent(Work work){
		current = work;
	}

	/**
	 * Returns false when no row has that id; only a stored 1 counts as read-only.
	 */
	public static boolean isReadOnlyById(long workId){
		boolean result = false;
		
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		String query = "select read_only from works where _id = " + workId;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst())
			result = cursor.getInt(0) == 1;
		cursor.close();
		db.close();
		
		return result;
	}
	
	public static Work getCurrent(){
		return current;
	}
	
	/**
	 * 0 means the work is not yet stored, and save inserts it in that case.
	 */
	protected long id;
	private String name;
	private String comments;
	private long created;
	private long closed;
	private boolean selected;
	private boolean readOnly;

	// dependent data
	private TrackList tracks = TrackList.createEmpty();
	private WayPointList wpoints = WayPointList.createEmpty();
	private SignList signs = new SignList();
	private WorkItemList workItems = WorkItemList.createEmpty();
    private PointGroup workSummary = PointGroup.createEmpty();

	public Work(){
		// nothing to do here
	}
	
	public Work(Cursor cursor){
		readCursor(cursor);
	}
	
	/**
	 * If no row matches, the fields stay at their defaults with id 0.
	 */
	public Work(long tId){
		load(tId);
	}

	/**
	 * A new work has id 0, so its first save inserts it. created is set to the current time in
	 * milliseconds.
	 */
	public Work(String name, String comments) {
		super();
		this.name = name;
		this.comments = comments;
		visible = true;
		created = new DateTime().getTimeInMillis();
	}
	
	private void load(long tId) {
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		loadFromDb(tId, db);
		db.close();
	}
	
	private void loadFromDb(long tId, RetryingDatabase db) {
		String sql = "select * from works where _id = " + tId;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()){
			readCursor(cursor);
		}
		cursor.close();
	}
	
	/**
	 * Tracks and waypoints come from the app database and signs from the current one; both handles
	 * are closed afterwards.
	 */
	public void loadAll(){
		RetryingDatabase dbPrimary = DatabaseManager.getAppPrimary();
		RetryingDatabase dbSecondary = DatabaseManager.getCurrentPrimary();
		loadChildren(dbPrimary, dbSecondary);
		dbPrimary.close();
		dbSecondary.close();
	}
	
	/**
	 * Writes every column each time. For a new work, the row id returned by insert becomes this
	 * work's id, so later calls update the same row.
	 */
	public long save(RetryingDatabase db){
		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("comments", comments);
		values.put("created", created);
		values.put("closed", closed);
		values.put("selected", selected ? 1 : 0);
		values.put("visible", visible ? 1 : 0);
		values.put("read_only", readOnly ? 1 : 0);
		
		if (id == 0){
			id = db.insert("works", null, values);
		} else {
			db.update("works", values, "_id=" + id, null);
		}
		
		return id;
	}
	
	public long saveAndGetId(){
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		save(db);
		db.close();
		return id;
	}
	
	/**
	 * The work row gets the visible field, while the child rows get value. persistVisibility
	 * passes the field, which keeps the two in step.
	 */
	public void saveVisibility(boolean value){
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		save(db);
		applyVisibility(db, value);
		db.close();
	}
	
	/**
	 * Tracks and waypoints live in the app database, which is opened and closed here. Signs, work
	 * items and lqt_points rows use the passed handle, which the caller closes.
	 */
	public void applyVisibility(RetryingDatabase dbSecondary, boolean value){
		String intVisible = value ? "1" : "0";

		RetryingDatabase dbApp = DatabaseManager.getAppSecondary();
		dbApp.execSql("update tracks set visible = " + intVisible + 
				" where project_id = " + id);
		dbApp.execSql("update wpoints set visible = " + intVisible + 
				" where project_id = " + id);
		dbApp.close();
		
		
		dbSecondary.execSql("update signs set visible = " + intVisible +
				" where project_id = " + id);
		dbSecondary.execSql("update workitems set visible = " + intVisible + 
				" where project_id = " + id);
		dbSecondary.execSql("update lqt_points set visible = " + intVisible + 
				" where project_id = " + id);
	}

	/**
	 * Results are appended to the lists already held, because nothing clears them first. Each
	 * track also loads its own points from the same database.
	 */
	public void loadTracks(RetryingDatabase db, boolean loadTracks, boolean loadPoints){
		if (loadTracks){
			String sql = "select * from tracks where project_id = " + id;
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()){
				Track track = new Track(cursor);
				track.loadPoints(db);
				tracks.add(track);
			}
			cursor.close();
		}
		
		if (loadPoints){
			String sql = "select * from wpoints where project_id = " + id;
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()){
				WayPoint point = new WayPoint(cursor);
				wpoints.add(point);
			}
			cursor.close();
		}
	}
	
	public void loadTracksAndPoints(RetryingDatabase db){
		loadTracks(db, true, true);
	}
	
	/**
	 * Tracks and waypoints load regardless of configuration; signs, work items and the summary
	 * load only when signs are supported. Each sign and work item loads its own children from
	 * dbSecondary.
	 */
	public void loadChildren(RetryingDatabase dbApp, RetryingDatabase dbSecondary){
		// load tracks and points
		loadTracksAndPoints(dbApp);
		
		if (!Shared.AppConfig.isSupportsSigns())
			return;
		
		// load signs
		String sql = "select * from signs where project_id = " + this.id;
		Cursor cursor = dbSecondary.rawQuery(sql, null);
		while (cursor.moveToNext()){
			Sign sign = new Sign(cursor);
			sign.loadChildren(dbSecondary);
			signs.add(sign);
		}
		cursor.close();
		
		sql = "select * from workitems where project_id = " + this.id;
		cursor = dbSecondary.rawQuery(sql, null);
		while (cursor.moveToNext()){
			WorkItem wi = WorkItem.fromCursor(cursor);
			wi.loadDetails(dbSecondary);
			workItems.add(wi);
		}
		cursor.close();
		
        // work summary
        workSummary = PointGroup.loadFromDb(dbSecondary, this.id);
	}
	
	public void deleteChildren(RetryingDatabase dbSecondary){
        // A failure in storage cleanup is swallowed, so the database rows below are still deleted.
        try {
            AppBase.getInstance().getStorage().deleteWorkData(dbSecondary, this.id);
        } catch (Exception e) {
        }

		// delete tracks and points
		RetryingDatabase dbApp = DatabaseManager.getAppSecondary();
		dbApp.execSql("delete from tracks where project_id = " + this.id);
		dbApp.execSql("delete from wpoints where project_id = " + this.id);
		dbApp.close();
		
		if (!Shared.AppConfig.isSupportsSigns())
			return;
		
		// delete signs
		dbSecondary.execSql("delete from signs where project_id = " + this.id);

		dbSecondary.execSql("delete from workitems where project_id = " + this.id);
	}
	
	/**
	 * A flag is true for any nonzero value. The cursor must include every column read here.
	 */
	public void readCursor(Cursor cursor){
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		comments = cursor.getString(cursor.getColumnIndex("comments"));
		created = cursor.getLong(cursor.getColumnIndex("created"));
		closed = cursor.getLong(cursor.getColumnIndex("closed"));
		selected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
		visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
		readOnly = cursor.getInt(cursor.getColumnIndex("read_only")) != 0;
	}

	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getComments() {
		return comments;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public TrackList getTracks() {
		return tracks;
	}

	public WayPointList getWpoints() {
		return wpoints;
	}

	public SignList getSigns() {
		return signs;
	}

	public WorkItemList getWorkItems(){
		return workItems;
	}
	

    public PointGroup getWorkSummary() {
        return workSummary;
    }

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void persistVisibility(){
		saveVisibility(visible);
	}
	
}
