// Receiver for the system's minute tick and clock changes; it passes each one to its listener.
package sollerix.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered at run time with createFilter (the tick is only sent to registered receivers).
 */
public class TimeReceiver extends BroadcastReceiver {

	public interface TickListener {
		void onTimeTick();
	}

	private TickListener listener;

	public TimeReceiver(TickListener listener) {
		this.listener = listener;
	}

	public static IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onTimeTick();
		}
	}
}
