/*
 * Sums the distances between successive track points and calls ActivityMap.alertIfCreated when the
 * sum passes the reminder interval; all state is static and first loaded from Preferences during
 * class initialisation.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

public class DistanceTracker
{
	private static int intervalMeters;
	private static boolean enabled;
	private static double distance;
	private static TrackPoint lastPoint;
	
	static {
		loadPreferences();
	}

	public DistanceTracker() {
	}

	public static void resetDistance() {
		distance = 0;
	}

	public static void trackDistance(TrackPoint point) {
		if (!Shared.AppConfig.isSupportsSigns()) return;
		if (!enabled) return;
		if (lastPoint != null) {
			distance += point.distanceTo(lastPoint);
		}
		lastPoint = point;
		// With a 500 m interval and points 200 m apart, the alert fires at 600 m and the 100 m
		// overshoot is dropped by the reset to zero.
		if (distance > intervalMeters) {
			ActivityMap.alertIfCreated();
			distance = 0;
		}
	}
	
	public static void loadPreferences() {
		Preferences prefs = Preferences.getInstance();
		enabled = prefs.isSignReminder();
		intervalMeters = prefs.getSignReminderInterval();
	}
}
