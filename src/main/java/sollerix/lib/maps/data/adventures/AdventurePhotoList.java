/*
 * Holds the photos of an adventure, parsed from a JSON object, and finds the photo closest to a
 * track point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdventurePhotoList extends ArrayList<AdventurePhoto> {
    private String json;

    public AdventurePhotoList() {
        super();
        json = "{}";
    }

    public AdventurePhotoList(JSONObject data) {
        super();
        json = "{}";

        // A null object leaves the list empty with json set to "{}". Otherwise json keeps the
        // object's text as given, and later changes to the list do not update it.
        if (data == null) return ;
        json = data.toString();
        
        JsonKeys jsonKeys = new JsonKeys(data.keys());
        for (String key : jsonKeys) {
            // Each key should map to a photo object; a value that fails to parse is skipped
            // without notice.
            try {
                AdventurePhoto photo = new AdventurePhoto(data.getJSONObject(key));
                super.add(photo);
            } catch (Exception e) {}
        }
    }

    public AdventurePhoto findNearestPhoto(TrackPoint point) {
        return findNearestPhotoWithin(point, Tracker.nearGapDistance);
    }

    public AdventurePhoto findNearestPhotoWithin(TrackPoint point, double metres) {
        AdventurePhoto photo = null;
        double dist = Double.MAX_VALUE;
        for (AdventurePhoto photoItem : this) {
            double d = point.distanceTo(new TrackPoint(photoItem.getY(), photoItem.getX()));
            // Keeps the closest photo that is strictly inside the limit. With a 50 m limit and
            // photos 30 m and 10 m away, the 10 m one wins; a single photo at 60 m gives null.
            if (!Double.isNaN(d) && d < dist && d < metres) {
                dist = d;
                photo = photoItem;
            }
        }
        return photo;
    }

    public String getJson() {
        return json;
    }

    public void refreshFilenames() {
        for (AdventurePhoto photo : this) photo.setFilename();
    }
}
