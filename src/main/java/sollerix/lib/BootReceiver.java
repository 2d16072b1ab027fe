// After a reboot, arms again the daily adventure service alarm that the reboot cleared.
package sollerix.lib;

import sollerix.lib.maps.data.adventures.tasks.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			AlarmScheduler.scheduleDefault();
		}
	}
}
