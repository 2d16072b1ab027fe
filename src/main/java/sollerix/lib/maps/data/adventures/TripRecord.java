/*
 * Summarises one recorded trip, with its distances, speeds, altitudes, moving and stopped time and
 * its start and end points, and stores it as a row in the trips table. A record is built by
 * loading a row by id, from a cursor, or from live TrackingData. It is saved through writeTo,
 * which inserts while the id is 0 and updates that row afterwards. Total time is not stored; it is
 * recomputed as moving time plus stopped time when the values are read in.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

public class TripRecord implements TrackStats
{
	private long id;
	private String name;
	private double altAsc;
	private double altDesc;
	private double altMax;
	private double altMin;
	private int dist2d;
	private int dist3d;
	private float speedAvg;
	private float speedMax;
	private float speedMin;
	private double pointALat;
	private double pointALng;
	private double pointAAlt;
	private double pointBLat;
	private double pointBLng;
	private double pointBAlt;
	private long timeStop;
	private long timeTotal;
	private long timeRun;
	private long timeStart;
	private long timeStill;
    private float speedNow;

    /**
     * All values start at zero and the name starts empty, so an id of 0, or an id with no matching
     * row, gives an empty record. The id field is only set when a row is found, so saving such a
     * record inserts a new row.
     */
    public TripRecord(long id)
	{
		pointALat = 0;
		pointALng = 0;
		pointAAlt = 0;
		pointBLat = 0;
		pointBLng = 0;
		pointBAlt = 0;
		name = "";
		timeStart = 0;
		timeStop = 0;
		timeTotal = 0;
		dist2d = 0;
		dist3d = 0;
		speedNow = 0;
		speedAvg = 0;
		speedMax = 0;
		speedMin = 0;
		altMax = 0;
		altMin = 0;
		altAsc = 0;
		altDesc = 0;
		timeRun = 0;
		timeStill = 0;


		loadById(id);
	}

    /**
     * Point A and the start time come from the first track point, and point B and the stop time
     * from the current one; a null point leaves those values at 0. The id stays 0, so the first
     * save inserts a new row.
     */
    public TripRecord(TrackingData tracking)
    {
        name = "";
        timeRun = tracking.getMovingTime();
        timeStill = tracking.getStoppedTime();
        dist2d = tracking.getDistance();
        dist3d = tracking.getDistance3d();
        speedAvg = tracking.getAvgSpeed();
        speedMax = tracking.getMaxSpeed();
        speedMin = tracking.getMinSpeed();
        altMax = tracking.getMaxAltitude();
        altMin = tracking.getMinAltitude();
        altAsc = tracking.getAscent();
        altDesc = tracking.getDescent();

        TrackPoint point = tracking.getFirstPoint();
        if (point != null)
        {
            timeStart = point.getTime();
            pointALat = point.getLatitude();
            pointALng = point.getLongitude();
            pointAAlt = point.getAltitude();
        }
        point = tracking.getTrackPoint();
        if (point != null)
        {
            timeStop = point.getTime();
            pointBLat = point.getLatitude();
            pointBLng = point.getLongitude();
            pointBAlt = point.getAltitude();
        }
        timeTotal = timeRun + timeStill;
    }

    /**
     * The cursor must already be positioned on a trips row.
     */
    public TripRecord(Cursor c)
    {
		readCursor(c);
	}

	// region private methods
	private void readCursor(Cursor c)
	{
		id = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		altAsc = c.getDouble(c.getColumnIndex("alt_asc"));
		altDesc = c.getDouble(c.getColumnIndex("alt_desc"));
		altMax = c.getDouble(c.getColumnIndex("alt_max"));
		altMin = c.getDouble(c.getColumnIndex("alt_min"));
		dist2d = c.getInt(c.getColumnIndex("dist_2d"));
		dist3d = c.getInt(c.getColumnIndex("dist_3d"));
		speedAvg = c.getFloat(c.getColumnIndex("speed_avg"));
		speedMax = c.getFloat(c.getColumnIndex("speed_max"));
		speedMin = c.getFloat(c.getColumnIndex("speed_min"));
		pointALat = c.getDouble(c.getColumnIndex("point_a_lat"));
		pointALng = c.getDouble(c.getColumnIndex("point_a_lng"));
		pointAAlt = c.getDouble(c.getColumnIndex("point_a_alt"));
		pointBLat = c.getDouble(c.getColumnIndex("point_b_lat"));
		pointBLng = c.getDouble(c.getColumnIndex("point_b_lng"));
		pointBAlt = c.getDouble(c.getColumnIndex("point_b_alt"));
		timeStart = c.getLong(c.getColumnIndex("time_start"));
		timeStop = c.getLong(c.getColumnIndex("time_stop"));
		timeRun = c.getLong(c.getColumnIndex("time_run"));
		timeStill = c.getLong(c.getColumnIndex("time_still"));
		timeTotal = timeRun + timeStill;
	}

	private void loadById(long id)
	{
		RetryingDatabase db;

		Cursor c;
		// Id 0 means there is nothing to load, and the database is opened only for this query.
		if (id == 0) return;
		db = DatabaseManager.getAppPrimary();
		c = db.rawQuery("select * from trips where _id = " + id, null);
		if (c.moveToFirst())
		{
			readCursor(c);
		}
		c.close();
		db.close();
	}
	// endregion private methods

	// region public methods
	public long saveWithId(long id)
	{
		// A positive id makes the save update that row; zero or a negative value keeps the current
		// id, so a record whose id is still 0 is inserted.
		if (id > 0)
		{
			this.id = id;
		}
		return save();
	}

	/**
	 * Writes every stored column except the total time. With id 0 it inserts and keeps the new row
	 * id, otherwise it updates the row with this id; either way it returns the id.
	 */
	public long writeTo(RetryingDatabase db)
	{
		ContentValues c = new ContentValues();
		c.put("name", name);
		c.put("alt_asc", altAsc);
		c.put("alt_desc", altDesc);
		c.put("alt_max", altMax);
		c.put("alt_min", altMin);
		c.put("dist_2d", dist2d);
		c.put("dist_3d", dist3d);
		c.put("speed_avg", speedAvg);
		c.put("speed_max", speedMax);
		c.put("speed_min", speedMin);
		c.put("point_a_lat", pointALat);
		c.put("point_a_lng", pointALng);
		c.put("point_a_alt", pointAAlt);
		c.put("point_b_lat", pointBLat);
		c.put("point_b_lng", pointBLng);
		c.put("point_b_alt", pointBAlt);
		c.put("time_run", timeRun);
		c.put("time_still", timeStill);
		c.put("time_start", timeStart);
		c.put("time_stop", timeStop);
		if (id == 0)
		{
			id = db.insert("trips", null, c);
		} else
		{
			db.update("trips", c, "_id=" + id, null);
		}
		return id;

	}

	public void setName(String name)
	{
		// Null becomes empty and surrounding spaces are trimmed, so a blank name falls back to the
		// start time in getDisplayName.
		if (name == null) name = "";
		this.name = name.trim();
	}

	@Override
	public int getDistance()
	{
		return dist2d;
	}

	@Override
	public int getDistance3d()
	{
		return dist3d;
	}

	@Override
	public float getSpeed()
	{
		return speedNow;
	}

	@Override
	public float getAvgSpeed()
	{
		return speedAvg;
	}

	@Override
	public float getMaxSpeed()
	{
		return speedMax;
	}

	@Override
	public float getMinSpeed()
	{
		return speedMin;
	}

	@Override
	public double getMaxAltitude()
	{
		return altMax;
	}

	@Override
	public double getMinAltitude()
	{
		return altMin;
	}

	@Override
	public double getAscent()
	{
		return altAsc;
	}

	@Override
	public double getDescent()
	{
		return altDesc;
	}

	@Override
	public long getMovingTime()
	{
		return timeRun;
	}

	@Override
	public long getStoppedTime()
	{
		return timeStill;
	}

    @Override
    public TrackPoint getTrackPoint()
    {
        // The point is built from the end point B's latitude, longitude and altitude.
        return new TrackPoint(pointBLat, pointBLng, pointBAlt);
    }

    public long save()
	{
		// Opens the primary database just for this write and returns the trip id.
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		long id = writeTo(db);
		db.close();
		return id;
	}

	public long getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		// An empty name is shown as the start time in the medium date-time format.
		if (name.length() == 0)
		{
			DateTime dateTime = new DateTime(timeStart);
			return dateTime.formatDateTimeMedium(AppBase.getContext());
		}
		return name;
	}
	// endregion public methods

	public long getTotalTime()
	{
		return timeTotal;
	}
}
