/*
 * Broadcasts track changes to every TrackListener held in one static list.
 */
package sollerix.lib.tracking;

import java.util.ArrayList;

public class TrackEventDispatcher {
	
	public interface TrackListener {
		void onIdChanged(long id);
		void onProgress(long id, int value);
		void onTimeChanged(long time, long maxValue);
		void onRemoved(long id);
	}
	
	private static ArrayList<TrackListener> listeners = new ArrayList<TrackListener>();
	
	/**
	 * Each fire method holds the class lock while it iterates. An exception from one listener is
	 * discarded, so the remaining listeners are still called.
	 */
	public static synchronized void fireIdChanged(long id) {
		for(TrackListener listener : listeners) {
			try {
			listener.onIdChanged(id);
			} catch(Exception e) {};
		}
	}
	
	/**
	 * PoiProximityChecker calls this with a POI ID and its distance as the value.
	 */
	public static synchronized void fireProgress(long id, int value) {
		for(TrackListener listener : listeners) {
			try {
			listener.onProgress(id, value);
			} catch(Exception e) {};
		}
	}
	
	public static synchronized void fireTimeChanged(long time, long maxValue) {
		for(TrackListener listener : listeners) {
			try {
			listener.onTimeChanged(time, maxValue);
			} catch(Exception e) {};
		}
	}
	
	public static synchronized void fireRemoved(long id) {
		for(TrackListener listener : listeners) {
			try {
			listener.onRemoved(id);
			} catch(Exception e) {};
		}
	}
}
