package sollerix.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's location manager as an app targeting SDK 28 sees it: Android still takes
 * GpsStatus listeners from such an app, while Robolectric's shadow refuses them above SDK 30.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
