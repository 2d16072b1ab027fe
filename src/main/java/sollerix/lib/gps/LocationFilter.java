package sollerix.lib.gps;

import android.location.LocationManager;

public class LocationFilter 
{
	private long lastGpsTime = 0;
	
	/**
	 * The window is minTime plus 20 s, so 5000 ms gives 25000 ms.
	 */
	private long deadline = 20000L;

	public void resetDeadline(long minTime)
	{
		deadline = minTime + 20000L;		 
	}
	
	// Returns true when a non-GPS fix arrives too soon after the last GPS fix
	// and should be ignored.
	public boolean acceptFix(String provider, long msNow)
	{
		// GPS fixes are never dropped and they restart the window.
		if( LocationManager.GPS_PROVIDER.equals(provider) )
			lastGpsTime = msNow;
		else if( msNow < lastGpsTime + deadline )
			return true;

		return false;		
	}

}
