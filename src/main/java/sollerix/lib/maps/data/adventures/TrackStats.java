package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

/**
 * Read-only statistics of a recorded trip: distances, speeds, altitudes, moving and stopped time,
 * and the latest TrackPoint.
 */
public interface TrackStats 
{
	int getDistance();
	
	int getDistance3d();
	
    float getSpeed();
    
    float getAvgSpeed();
    
    float getMaxSpeed();
    
    float getMinSpeed();
    
    double getMaxAltitude();
    
    double getMinAltitude();
    
    double getAscent();
    
    double getDescent();
    
    long getMovingTime();
    
    long getStoppedTime();
    
    TrackPoint getTrackPoint();
}
