package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Settings for one activity type. Defaults come from ActivityType and are overridden by a profiles
 * row with the same profile_id.
 */
public class ActivityProfile
{
    // Fields
    private long rowId;
    private TrackingActivity.ActivityType activityType;
    private int profileId;
    private int category;
    private int iconRes;
    private int tInterval;
    /**
     * Enforced only by setDInterval. Constructor arguments and database values are not clamped.
     */
    private final int fixedDepth = 3;   // Minimum d_interval
    private int dInterval = 3;          // Distance between points (in meters)
    private int color;
    private int width = 8;
    private double rateValue;
    private float speedValue;
    private boolean walkingOrHike;

    /**
     * Constructor.
     * @param tInt update time interval
     * @param dInt update distance interval
     */
    public ActivityProfile(int tInt, int dInt)
    {
        // Load generic profile
        loadProfile(TrackingActivity.ActivityType.Hike, null);

        // Load preset interval
        tInterval = tInt;
        // Set directly, so values below fixedDepth are kept.
        dInterval = dInt;
    }

    /**
     * Constructor.
     * @param type activity type id
     */
    public ActivityProfile(TrackingActivity.ActivityType type)
    {
        // Open database
        RetryingDatabase db = DatabaseManager.getAppPrimary();
        // Without a database, loadProfile is skipped. activityType stays null, tInterval 0,
        // dInterval 3 and width 8.
        if (db == null) return;

        // Load profile
        loadProfile(type, db);
        db.close();
    }

    /**
     * Constructor.
     * @param type activity type id
     * @param db database object
     */
    public ActivityProfile(TrackingActivity.ActivityType type, RetryingDatabase db)
    {
        // Load profile
        loadProfile(type, db);
    }

    /**
     * Loads the given profile from the database if available.
     * @param type activity type
     * @param db database object
     */
    private void loadProfile(TrackingActivity.ActivityType type, RetryingDatabase db)
    {
        // Grab default values
        activityType = type;
        walkingOrHike = activityType == TrackingActivity.ActivityType.Hike ||
	        activityType == TrackingActivity.ActivityType.Walk;
        profileId = type.getProfileId();
        iconRes = type.getIconRes();
        category = type.getCategory();
        tInterval = type.getTInterval();
        dInterval = type.getDInterval();
        color = type.getColor();
        rateValue = type.getRate();
        speedValue = type.getSpeed();

        // Skip if no database provided
    	if (db == null) return;

        // Load overrides
	    String sql = "select * from profiles where profile_id = " + profileId;
	    Cursor c = db.rawQuery(sql, null);
	    // Only the first matching row is used. With no row, type defaults remain and rowId stays
	    // 0.
	    if (c.moveToFirst())
	    {
	    	rowId = c.getLong(c.getColumnIndex("_id"));
	        tInterval = c.getInt(c.getColumnIndex("t_interval"));
	        dInterval = c.getInt(c.getColumnIndex("d_interval"));
	        color = c.getInt(c.getColumnIndex("color"));
	        width = c.getInt(c.getColumnIndex("width"));
	    }
	    c.close();
    }

    /**
     * Saves this profile to the database.
     */
    public void save()
    {
        // Open database
	    RetryingDatabase db = DatabaseManager.getAppSecondary();
	    ContentValues vals = new ContentValues();
	    vals.put("profile_id", profileId);
        vals.put("t_interval", tInterval);
        vals.put("d_interval", dInterval);
        vals.put("color", color);
        vals.put("width", width);
        // rowId 0 means not stored yet. The insert result becomes rowId so later saves update that
        // row.
        if (rowId == 0) rowId = db.insert("profiles", null, vals);
        else db.update("profiles", vals, "_id=" + rowId, null);
        db.close();
    }

    /**
     * @param tInterval the tInterval to set
     */
    public void setTInterval(int tInterval) { this.tInterval = tInterval; }

    /**
     * @return the profileId
     */
    public int getProfileId() { return profileId; }

    /**
     * @param dInterval the dInterval to set
     */
    public void setDInterval(int dInterval)
    {
        // Clamped up to the minimum; for example 1 is stored as 3.
        if (dInterval < fixedDepth) dInterval = fixedDepth;
        this.dInterval = dInterval;
    }

    /**
     * @return the category
     */
    public int getCategory() { return category; }

    /**
     * @param color the color to set
     */
    public void setColor(int color) { this.color = color; }

    /**
     * @return the iconRes
     */
    public int getIconRes() { return iconRes; }

    /**
     * @return the tInterval
     */
    public int getTInterval() { return tInterval; }

    /**
     * @return the dInterval
     */
    public int getDInterval() { return dInterval; }

    /**
     * @return the color
     */
    public int getColor() { return color; }

    /**
     * @return the width
     */
    public int getWidth() { return width; }

	/**
	 * @return the rateValue
	 */
	public double getRate() { return rateValue; }

	/**
	 * @return the speedValue
	 */
	public float getSpeed() { return speedValue; }

	/**
	 * @return the walkingOrHike
	 */
	public boolean isWalkingOrHike() { return walkingOrHike; }
}
