/*
 * Builds a list holding one ActivityProfile per activity type, every profile reading its stored
 * overrides through one shared primary database connection. The types come from AdventureList when
 * maps are enabled, otherwise from all ActivityType values.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.data.adventures.AdventureList;

import java.util.ArrayList;

public class ProfileList extends ArrayList<ActivityProfile>
{
    public ProfileList()
    {
        // Open database
        RetryingDatabase db = DatabaseManager.getAppPrimary();
        
        // Create activity types
        TrackingActivity.ActivityType[] actTypes;
        if (AppBase.getInstance().areMapsEnabled())
        	actTypes = new AdventureList().getTrackingActivityTypes();
        else actTypes = TrackingActivity.ActivityType.values();

        // Load a profile per activity type
        for (TrackingActivity.ActivityType at : actTypes) super.add(new ActivityProfile(at, db));
        // Closed only after the loop, because each ActivityProfile constructor queries this
        // connection.
        db.close();
    }
}
