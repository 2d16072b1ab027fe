/*
 * Checks, at most once every 30 seconds, which stored POIs lie closer than 20 to a new track
 * point, and reports each hit as progress through TrackEventDispatcher. schedule posts a checker
 * to a Handler on the calling thread. run loads every POI, measures its distance and sends each
 * hit as a message to resultHandler, whose handleMessage forwards it. The static running flag lets
 * only one check be queued at a time.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DateTime;

import android.os.Handler;
import android.os.Message;

public class PoiProximityChecker implements Runnable {

	private static boolean running;
	private TrackPoint point;
	private static long lastRun;

	private static Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			PoiHit poi = (PoiHit)msg.obj;
			notifyPoi(msg.what, poi);
		}


	};

	private static void notifyPoi(final int what, final PoiHit poi) {

		TrackEventDispatcher.fireProgress(poi.poiId, poi.distance);
	}

	private PoiProximityChecker(TrackPoint point) {
		this.point = point;
	}
	
	public static void schedule(TrackPoint point) {
		if(running)
			return;
		running = true;
		new Handler().post(new PoiProximityChecker(point));
	}

	@Override
	public void run() {
		long absTime = new DateTime().getTimeInMillis()/1000;
		// Compares whole seconds since the last check. For example, lastRun 1000 and now 1020 give
		// 20, so the check is skipped and running is cleared.
		if(lastRun > 0 && absTime - lastRun < 30) {
			running = false;
			return;
		}
		lastRun = absTime;
		int distance;
		Pois pois = new Pois();
		pois.loadAll();
		for(Poi poi : pois) {
			distance = (int)poi.getPoint().distanceTo(point);
			if(distance < 20) {
				resultHandler.sendMessage(resultHandler.obtainMessage(1, new PoiHit(poi.getId(), distance)));
			}
		}
		running = false;
	}
	
	
	private static class PoiHit {
		long poiId;
		int distance;
		
		PoiHit(long poiId, float distancePrecision) {
			this.poiId = poiId;
			this.distance = (int)distancePrecision;
		}
	}
}
