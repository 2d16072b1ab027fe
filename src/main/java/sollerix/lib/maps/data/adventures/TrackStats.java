package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

/**
 * Read-only view of one point of a recorded track: position, motion, time span and the underlying
 * TrackPoint.
 */
public interface TrackStats 
{
	int getIndex();
	
	int getCount();
	
    float getSpeed();
    
    float getAccuracy2();
    
    float getAltitude2();
    
    float getBearing();
    
    double getLatitude();
    
    double getLongitude();
    
    double getMinLatitude();
    
    double getMinLongitude();
    
    long getStartTime();
    
    long getEndTime();
    
    TrackPoint getTrackPoint();
}
