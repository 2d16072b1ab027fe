// A source of location fixes that tells its GpsListener about them; GpsTracker is one.
package sollerix.lib.gps;

import android.location.Location;

public interface LocationSource
{
	Location getLocation();
}
