/*
 * Gathers device positions and raw NMEA sentences and merges them into a best current Location, a
 * speed value and dilution-of-precision fix data. start or startListening registers this object
 * for GPS updates, optional network updates, NMEA text and satellite status, and stopUpdates
 * removes those registrations again. NMEA parsing fills geoidHeight and speedKmh, which
 * onLocationChanged applies to incoming fixes before it keeps the better one and passes a
 * TrackPoint to AppBase and the GpsListener. GSA sentences build a GpsFix that goes to the
 * FixCallback and is kept in a static lastFix, which currentFix returns.
 */
package sollerix.lib.gps;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.Locale;

public class GpsTracker implements LocationSource,
		   			               GpsStatus.NmeaListener, LocationListener
{
	/**
	 * Snapshot of fix quality taken from NMEA data. The defaults mark an unknown fix: pdop 140,
	 * speed -1, geoidHeight Double.MIN_VALUE and time -1.
	 */
	public static class GpsFix
	{
		private long time = -1;
		
        public double pdop = 140.0, 
			          vdop = 99.0,
			          hdop = 99.0,
			          speed = -1,
			          geoidHeight = Double.MIN_VALUE;
        
        public int satelliteCount = 0;
        
		private GpsFix()
		{			
		}
		
		private GpsFix(long time, double pdop, double vdop, double hdop, 
					   double speed, double geoidHeight, int satelliteCount)
		{
			this.time = time;
			this.pdop = pdop;
			this.vdop = vdop;
			this.hdop = hdop;
			this.speed = speed;
			this.geoidHeight = geoidHeight;
			this.satelliteCount = satelliteCount;
		}

		public long getTime() 
		{
			return time;
		}

		public void setPdop(double pdop) 
		{
			this.pdop = pdop;
		}

		public void setTime(long time) 
		{
			this.time = time;
		}

		public double getPdop() 
		{
			return pdop;
		}

		public void setVdop(double vdop) 
		{
			this.vdop = vdop;
		}

		public void setHdop(double hdop) 
		{
			this.hdop = hdop;
		}

		/**
		 * A fix counts as valid only while pdop is below the 140 default, so a fresh GpsFix from
		 * newFix or a lost-fix reset is never valid.
		 */
		public boolean isValid() 
		{
			return pdop < 140.0;
		}

		public double getVdop() 
		{
			return vdop;
		}

		public void setSpeed(double speed) 
		{
			this.speed = speed;
		}

		public double getHdop() 
		{
			return hdop;
		}

		public void setGeoidHeight(double geoidHeight) 
		{
			this.geoidHeight = geoidHeight;
		}

		public double getSpeed() 
		{
			return speed;
		}

		public double getGeoidHeight() 
		{
			return geoidHeight; 
		}
		
	}

	public static GpsFix newFix()
	{
		return new GpsFix();
	}
	
	public interface FixCallback
	{
		void onFixUpdated(GpsFix fix);
		
		void onFixLost();
		
	}
	
	/**
	 * Passes GPS status events on to notifySatellites by reading the current satellites from the
	 * LocationManager on each change.
	 */
	private class GpsStatusListener implements GpsStatus.Listener
	{
		private GpsTracker tracker;
		private LocationManager locMan;
		
		GpsStatusListener(GpsTracker t, LocationManager loc)
		{
			tracker = t;
			locMan = loc;
		}
		
		@Override
		public void onGpsStatusChanged(int event) 
		{
			// getGpsStatus may fail or return null; ignore the event then.
			GpsStatus status = null;
			try 
			{
			    status = locMan.getGpsStatus(null);			
			} 
			catch( Exception e )
			{
			}
			
			if( status == null )
			{
			    return;
			}
			
			Iterable<GpsSatellite> satList = status.getSatellites();

			tracker.notifySatellites(new SatelliteList( satList.iterator() ));
		}
		
	}
	
	/**
	 * The constructor gets all three managers from the same LOCATION_SERVICE lookup; the separate
	 * fields hold the GPS, network-backup and NMEA registrations.
	 */
	private final LocationManager gpsManager;
	
	
	private final LocationManager networkManager;
	
	private final LocationManager nmeaManager; // raw NMEA sentences
	
	private GpsStatusListener statusListener;

	private GpsListener listener;
	
	private Location location;
	
	private long minTime = 0;
	private float minDistance = 0;
	
	private FixCallback fixCallback;
	
	/**
	 * This field is static, so one value is shared across all trackers. It is replaced on each
	 * long-enough GSA sentence while a FixCallback is set, and reset when RMC reports a void fix.
	 */
	private static GpsFix lastFix;
	
	private final LocationFilter filter = new LocationFilter();
	
	/**
	 * Values parsed from NMEA, where Double.MIN_VALUE and -1 mean not known. speedKmh holds the
	 * RMC speed after the knot conversion.
	 */
	private double geoidHeight = Double.MIN_VALUE,
				   speedKmh = -1;
	
	private long lastRmcTime = -1;
	
	private int satellitesUsed = 0;
	
	private static double hdop = 140,
						  vdop = 99,
				          pdop = 99;
	
	private boolean running;
	
	/**
	 * The number of slow or speedless fixes in a row after which moving is cleared.
	 */
	private final int stillCountLimit = 20;
	private int stillCount = 0;
	
	/**
	 * The UK locale parses '.' as the decimal separator, which matches NMEA number text.
	 */
	private NumberFormat numberFormat = 
			NumberFormat.getInstance(Locale.UK);

	private boolean moving = false;
	
	
	public GpsTracker(Context context)
	{
		gpsManager = (LocationManager)(context.getSystemService(
				Context.LOCATION_SERVICE));
		
		networkManager = (LocationManager)(context.getSystemService(
				Context.LOCATION_SERVICE));
		
		nmeaManager = (LocationManager)(context.getSystemService(
				Context.LOCATION_SERVICE));
	}
	
	private void notifySatellites(SatelliteList list)
	{
		if( listener == null )
			return;
			
		listener.onSatellitesChanged(list);
	}
	
	/**
	 * Decides whether a new fix replaces the kept one. An age gap of more than two minutes decides
	 * on its own. Otherwise a more accurate fix wins, a newer fix wins unless it is less accurate,
	 * and a newer fix from the same provider wins unless its accuracy is more than 200 worse.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
	    if( currentBestLocation == null ) 
	    {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > 
	    	      // 2 minutes
	    		  120000L; 
	    boolean isSignificantlyOlder = timeDelta < 
	    		-120000L;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the 
	    // new location
	    if( isSignificantlyNewer ) 
	    {
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    } 
	    else if( isSignificantlyOlder ) 
	    {
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) 
	    		(location.getAccuracy() - currentBestLocation.getAccuracy());
	    
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 0x00c8;

	    // Check if the old and new location are from
	    // the same provider
	    boolean isFromSameProvider = sameProvider(location.getProvider(), 
	    		currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness 
	    // and accuracy
	    return isMoreAccurate ? true :

		           isNewer && !isLessAccurate ? true :
	               isNewer && !isSignificantlyLessAccurate && 
	                          isFromSameProvider ? true : 
	                              false;
	}

	/**
	 * Compares providers while allowing null; two null providers count as the same.
	 */
	private boolean sameProvider(String provider1, String provider2) 
	{
		if( provider1 == null )
			return (provider2 == null);
		
	    return provider1.equals(provider2);
	}

	/**
	 * Returns a fresh, invalid GpsFix until GSA data has produced one, so callers never receive
	 * null.
	 */
	static public GpsFix currentFix()
	{
		if( lastFix == null )
			return newFix();
		
		return lastFix;
	}
	
	public void setFixCallback(FixCallback callback)
	{
		fixCallback = callback;
	}
	
	/**
	 * Restarts with the listener that stopUpdates keeps; if no listener was ever set, the start
	 * uses null.
	 */
	public boolean startWithSettings(int useGpsInterval, float useGpsDistance)
	{
		return start(listener, useGpsInterval, useGpsDistance);	
	}
	
	public boolean startListening(GpsListener l)
	{
		// Removing earlier registrations first keeps a repeated start from registering this object
		// twice.
		stopUpdates();
		
		this.listener = l;
		
		// After each GPS fix, non-GPS fixes are ignored for the update interval plus 20 seconds.
		filter.resetDeadline(minTime);
		
		gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				                          minTime, minDistance, this);
		
		statusListener = new GpsStatusListener(this, gpsManager);
		
		gpsManager.addGpsStatusListener(statusListener );
		
		// Seeds location with the last known position so that getLocation and getTrackPoint have a
		// value before the first update.
		location = gpsManager.getLastKnownLocation(
				LocationManager.GPS_PROVIDER);
		
		if( Preferences.getInstance().isGpsUseCoarse() )
		{
			// Use network as a backup for worst case scenario.
			
			networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
              									  minTime, minDistance, this);
			
			if( location == null )
			{
				location = gpsManager.getLastKnownLocation(
						              LocationManager.NETWORK_PROVIDER);
			}
		}	
		
		nmeaManager.addNmeaListener(this);
		nmeaManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                                           0, 0, this);
		
		running = true;
		return true;
	}
	
	public boolean start(GpsListener l, int updateIntervalSec, float minDistanceM)
	{
		// Converts seconds to milliseconds; for example, 5 gives a minTime of 5000.
		this.minTime = updateIntervalSec * 1000;
		this.minDistance = minDistanceM;

		return startListening(l);
	}
	
	public void stopUpdates()
	{
		if( nmeaManager != null )
		{
			nmeaManager.removeUpdates(this);
			nmeaManager.removeNmeaListener(this);
		}
		
		if( gpsManager != null )
			gpsManager.removeUpdates(this);
		
		if( networkManager != null )
			networkManager.removeUpdates(this);
		
		if( gpsManager != null && statusListener != null )
		{
			gpsManager.removeGpsStatusListener(statusListener);
			statusListener = null;
		}
		
		running = false;
		
		// The listener is kept so that startWithSettings can restart with it.
		if( listener != null )
			return;
		
		listener = null;
		running = false;
	}
	
	public Location getLocation()
	{
		return location;
	}

	public boolean isRunning()
	{
		return running;
	}
	
	public TrackPoint getTrackPoint()
	{
		if( location == null )
			return null;
		
		return new TrackPoint( location );
	}
	
	@Override
	public void onLocationChanged( Location location ) 
	{
		if( location == null )
			return;

		// The filter returns true for a non-GPS fix that arrives within the deadline after the
		// last GPS fix, and such a fix is dropped here. GPS fixes refresh that timestamp and pass
		// through.
		if( filter.acceptFix( location.getProvider(), 
					 		  System.currentTimeMillis() ) )
		{
			return;
		}
		
		// When the preference is on, the altitude is lowered by the GGA geoid height. Only values
		// above Double.MIN_NORMAL are applied, so the Double.MIN_VALUE marker for an unknown
		// height is skipped.
		if( Preferences.getInstance().isGpsGeoidFix() && 
				geoidHeight > Double.MIN_NORMAL )
		{
			location.setAltitude(location.getAltitude() - geoidHeight );
		}
		
		// A reported speed of exactly zero is replaced by the last RMC-derived speed when that
		// speed is known.
		if( location.getSpeed() == 0.0f && speedKmh >= 0 )
		{
			location.setSpeed( (float)(speedKmh) );
		}
		
		final TrackPoint tp = new TrackPoint( location );
		
		// AppBase gets every fix that passes the filter, including fixes that the same-as check
		// below keeps from reaching the listener.
		AppBase.setTrackPoint( tp );
		
		if ((this.location != null) && tp.isSameAs(this.location))
		{
			return;
		}
		
		// location moves forward only when isBetterLocation agrees, but the listener still gets
		// the new TrackPoint.
		if( isBetterLocation(location, this.location) )
		{
			this.location = location;
		}
		
		// A fix with no speed, or a speed at or below 0.138, counts as still. Twenty such fixes in
		// a row clear moving, and any faster fix sets moving and restarts the count.
		boolean noMotion = !location.hasSpeed() || 
			(location.getSpeed() <= 0.138f);
			
		if( noMotion )
		{
		    stillCount++;
		    if( stillCount >= stillCountLimit )
		    {
		    	stillCount = 0;
		    	moving = false;
		    }
		}
		else
		{
			moving = true;
			stillCount = 0;
		}
		
		if ( listener != null) 
		{
			listener.onLocationChanged(this, tp );
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) 
	{
		if ( listener == null) 
		{
			return;
		}
		
		listener.onProviderDisabled(this, provider );		
	}
	
	@Override
	public void onProviderEnabled(String provider) 
	{
		if ( listener == null) 
		{
			return;
		}
		listener.onProviderEnabled(this, provider );
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		if ( listener == null) 
		{
			return;
		}
		
		listener.onStatusChanged(this, provider, status, extras );		
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) 
	{
		// Only GGA, RMC and GSA sentences change state; other types pass through without effect.
		NmeaData sentence = new NmeaData(nmea);
		
		if( sentence.getType() == NmeaData.NmeaType.Unknown )
			return;
			
		String fields[] = sentence.getFields();
		
		if( sentence.getType() == NmeaData.NmeaType.GGA)
		{
			// fields[10] holds the geoid height, so at least 11 fields are needed; an empty or
			// unparsable value resets the height to unknown.
			if( fields.length < 11 )
				return;
			
			if (fields[10].length() > 0)
		    {
		        try
		        {
		        	geoidHeight = Double.parseDouble(fields[10]);
		        }
		        catch( Exception ex )
		        {
		        	geoidHeight = Double.MIN_VALUE;
		        }
		    }
		    else
		    {
		        geoidHeight = Double.MIN_VALUE;
		    }
		}
		else if (sentence.getType() == NmeaData.NmeaType.RMC)
		{
			// A status other than A in fields[1] resets lastFix to an invalid GpsFix and reports
			// onFixLost. Speed parsing still continues afterwards.
			if( fields.length <= 1 )
            	return;
            
            // Is fix valid        	
            if (fields[1].compareTo("A") != 0)
            {
            	lastFix = new GpsFix();

            	if( fixCallback != null )
				{
					fixCallback.onFixLost();
				}
            }
            
            // look for speed in knots entry (e.g. 0.0)
            
            if( fields.length <= 6 )
            {
            	speedKmh = -1;
            	return;
            }
            
            if (fields[6].length() > 0)
            {
                try
                {
                	// knots to m/s
                    double speed = numberFormat.parse(fields[6]).doubleValue() * 1.852/3.6;
                	
                    // The first parsed speed is stored without a check; later speeds must change
                    // by less than 30 per second. For example, 10 to 12 over 0.5 s is 4 per second
                    // and is accepted. 10 to 40 over 1 s is 30, so it is rejected: the speed
                    // becomes unknown and lastRmcTime stays the same.
                    if (lastRmcTime > -1)
                    {
                        double timespan = (timestamp - lastRmcTime) / 1000.0;
                        // The 1 ms floor avoids dividing by zero when two sentences share a
                        // timestamp.
                        if (timespan < 0.001)
                            timespan = 0.001;
 
                        if (Math.abs( (speed - speedKmh) / timespan) < 30) /* limit on the rate of speed change */
                        {
                        	// Compares against the previous speedKmh, so the stored location is
                        	// sent again only when the speed actually changes.
                        	boolean notify = speedKmh != speed;
                        	
                        	speedKmh = speed;
                            if (notify)
                            {
                            	Location loc = getLocation();
                            	
                            	if( loc != null )
                            	{                            		
                            		// Re-sends a copy of the stored location with the new speed so listeners see it.
                            		Location updated = new Location(loc);
                            		updated.setSpeed( (float)(speedKmh) );
                            		this.location = updated;
                            		TrackPoint tp = new TrackPoint( updated );
                            		AppBase.setTrackPoint( tp );
                            		if( listener != null )
                            		{
                            			listener.onLocationChanged(this, tp );
                            		}
                            	}
                            }
                        }
                        else
                        {
                            speedKmh = -1;
                            return;
                        }
                    }

                    // Reached for both the first speed and an accepted change; it records the time
                    // that the next rate check measures from.
                    speedKmh = speed;
                    lastRmcTime = timestamp;
                    
                    return;
                }
                catch( Exception e )
                {
                	// unparsable speed: treated as unknown below
                }
            }
            // Empty or unparsable speed text leaves the speed unknown.
            speedKmh = -1;
		}
		else if (sentence.getType() == NmeaData.NmeaType.GSA)
		{
			// A GSA sentence needs at least 17 fields. PDOP, HDOP and VDOP are read by position
			// from the end of the field list.
			if( fields.length < 17 )
				return;
			
            String strSatellitesUsed = fields[1];
		
            if (strSatellitesUsed.length() > 0)
            {
                // fields[1] is parsed as satellitesUsed; text that is not a number throws
                // NumberFormatException out of this callback.
                satellitesUsed = Integer.parseInt(strSatellitesUsed);
            }
            
            pdop = NmeaData.parseValue(fields[fields.length-3]);
            hdop = NmeaData.parseValue(fields[fields.length-2]);
            vdop = NmeaData.parseValue(fields[fields.length-1]);

            if (fixCallback != null)
            {
            	
            	// Rebuilt only while a FixCallback is set. It combines these dilution values with
            	// the latest RMC time and speed and the GGA geoid height.
            	lastFix = new GpsFix(lastRmcTime, pdop, vdop, hdop, 
            			             speedKmh, geoidHeight, 
            			             satellitesUsed);

            	fixCallback.onFixUpdated(lastFix);
            }
		}
	}
}
