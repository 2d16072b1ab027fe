/*
 * Lists tracks read from the primary app database, with the points loaded for each. The public
 * constructors build one query from their flags and project ID. loadClosedTracks and createEmpty
 * start from the private int constructor, which makes an empty list without a query.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.database.Cursor;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class TrackList extends ArrayList<Track>{

	
	public TrackList() {
		this(false, false, 0l);
	}

	/**
	 * Creates an empty list without querying the database
	 */
	private TrackList(int ignored) {
	}
	
	public TrackList(long projectId) {
		this(false, false, projectId);
	}
	
	public TrackList(boolean withPoints) {
		this(withPoints, false, 0l);
	}	
	
	public TrackList(boolean withPoints, boolean onlyFavorites) {
		this(withPoints, onlyFavorites, 0l);
	}
	
	private TrackList(boolean withPoints, boolean onlyFavorites, long projectId) {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		String query = "select * from tracks";
		
		// Project ID 0 selects closed tracks, limited further to visible ones when withPoints is
		// set and to favourites when onlyFavorites is set; any other ID filters only by project.
		// For example, withPoints and onlyFavorites give "select * from tracks where visible = 1
		// AND closed = 1 and favorite = 1 order by time desc".
		if(projectId == 0l) {
			query += (withPoints ? " where visible = 1 AND " : " where ") + "closed = 1";
			if(onlyFavorites)
				query += " and favorite = 1";
		}
		else
			query += " where project_id = " + projectId;
		
		query += " order by time desc";

		Cursor cursor = db.rawQuery(query, null);
		Track track;
		
		while(cursor.moveToNext()) {
			track = new Track(cursor);
			// Points are loaded for every row here, whichever flags were passed.
			track.loadPoints(db);
			super.add(track);
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Loads the checked, closed tracks without their points
	 */
	public static TrackList loadClosedTracks(RetryingDatabase db) {
		TrackList list = new TrackList(0);
		// A null db gives an empty list; a given db is left open for the caller.
		if(db==null)
			return list;
		
		String query = "select * from tracks where checked = 1 AND closed = 1";
		
		Cursor cursor = db.rawQuery(query, null);
		
		while(cursor.moveToNext()) {
			list.add(new Track(cursor));
		}
		cursor.close();
		return list;
	}
	
	public static TrackList loadFavorites() {
		return new TrackList(false, true);
	}
	
	public static TrackList createEmpty() {
		return new TrackList(0);
	}
	
	public float totalDistance() {
		float total = 0f;
		Track track;
		for(Track t : this) {
			track = t;
			total += track.getDistance();
		}
		return total;
	}

	public boolean containsId(long id) {
		for(Track track : this) {
			if(track.getId() == id)
				return true;
		}
		return false;
	}
}
