// Turns the screen on for a few seconds, so a navigation alert is seen when the device sleeps.
package sollerix.lib.activities;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWaker {

	private static final long WAKE_TIME = 5000L;

	public static void wake(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock releases itself after WAKE_TIME ms.
		pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				ScreenWaker.class.getName()).acquire(WAKE_TIME);
	}
}
