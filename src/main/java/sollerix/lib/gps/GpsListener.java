// Receives what a LocationSource reports: fixes, provider changes and satellites.
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;

/**
 * Each callback except onSatellitesChanged passes the LocationSource that raised it, so one
 * listener registered with several sources can tell their reports apart.
 */
public interface GpsListener
{
	void onLocationChanged(LocationSource source, TrackPoint point);

	void onProviderDisabled(LocationSource source, String provider);

	void onProviderEnabled(LocationSource source, String provider);

	void onStatusChanged(LocationSource source, String provider, int status, Bundle extras);

	void onSatellitesChanged(SatelliteList satellites);
}
