/*
 * Holds PoiActivity entries read from the values of a JSON object. It also offers two scans over
 * every POI of every activity: one collects cached-image entries for photo URLs and one finds the
 * closest POI within a distance limit.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.imagecache.CachedImageList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiActivityList extends ArrayList<PoiActivity> 
{
	public PoiActivityList()
	{
		super();
	}
	
	public PoiActivityList(JSONObject json)
	{
		if (json == null)
			return;
		
        JsonKeys keys = new JsonKeys(json.keys());			
        for (String key: keys)
        {
        	try
        	{
        		super.add(new PoiActivity(json.getJSONObject(key)));
        	}
        	catch (Exception e)
        	{
        	}
        }			
	}
	
	public CachedImageList collectPhotos()
	{
		CachedImageList result = new CachedImageList();		

		for (PoiActivity pa : this)
            for (Poi p : pa.getPois())
            {				
                String url = p.getPhoto();
                if (url != null && url.length() > 0)
                {
                    String filename = url;
                    // The cache filename is the part after the last slash, so "a/b/c.jpg" gives
                    // "c.jpg". A slash only at position 0 keeps the whole string.
                    int index = filename.lastIndexOf("/");
                    if (index > 0)
                        filename = filename.substring(index + 1);

                    // Each non-empty photo URL becomes one entry, and duplicates are added again.
                    CachedImage cachedImage = new CachedImage(filename);
                    cachedImage.setSourceUrl(url);

                    result.add(cachedImage);
                }
            }

		return result;
	}

    public Poi nearestPoi(TrackPoint tp)
    {
        // The default limit is twice Tracker.nearGapDistance.
        return nearestPoi(tp, Tracker.nearGapDistance * 2);
    }

    public Poi nearestPoi(TrackPoint tp, double maxDistance)
    {
        Poi result = null;

        double min = Double.MAX_VALUE;
        for (PoiActivity pa : this)
            for (Poi p : pa.getPois())
            {
                double d = tp.distanceTo(p.getPoint());
                // NaN distances are skipped. The strict comparison keeps the first POI found at a
                // tied distance. The result is null when no POI lies closer than maxDistance.
                if (Double.isNaN(d) || d >= min || d >= maxDistance)
                    continue;

                result = p;
                min = d;
            }

        return result;
    }
}
