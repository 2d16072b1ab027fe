package sollerix.lib.tracking;

import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TrackStats;

/**
 * Implemented by TripService, which never reports suspension.
 */
public interface TrackingCallback
{
    // Retrieves the last point that we've got
    public TrackPoint getLastPoint();
    
    // Retrieves the accumulated trip data
    public TrackStats getTripData();
    
    // Reconnects the trip service
    public void attach();
    
    // Disconnects the trip service
    public void detach();
    
    // Returns whether the tracking services are suspended
    public boolean isSuspended();
    
    // Sets the event listener
    void setListener(ServiceListener listener);
    
    // Event listener
    public interface ServiceListener
    {
    	public void onGpsStatus(GpsTracker.GpsFix stat);
        public void onSatellitesUpdated(SatelliteList lst);
		public void onTripPoint(TrackPoint pt, TrackStats trip);
		public void disablePermanentMenuKey();
    }
}
