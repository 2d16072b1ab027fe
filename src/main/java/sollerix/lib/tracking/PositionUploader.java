/*
 * Uploads the latest track point as the user's position, throttled to the configured interval.
 * loadSettings must run first: it reads the session, device ID, enabled flag, sharing mode and
 * interval into static fields. onNewPoint stores each point and may call sendPosition, which
 * checks those settings and starts an UploadThread. Only a reply whose response is "ok" calls
 * markSent. markSent records the send time and, for intervals of 2 seconds or more, schedules
 * sendTask so that sendPosition runs again with whatever point arrived last.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.os.Handler;

import org.json.JSONObject;

public class PositionUploader {
	
	private static UserAccount session;
	private static Handler handler;
    private static boolean enabled;
    private static long lastSent;
    private static long intervalSeconds;
    private static int mode;
    private static String deviceId;
    
    private static TrackPoint lastPoint;
    
    private static Runnable sendTask = new Runnable() {
		@Override
		public void run() {
			onTimer();
		}
	};

    
    private static String sharingTag = "LocationSharing";
    
    
	/**
	 * When the app configuration turns sharing off, this returns without changing any field, so
	 * earlier values remain. A null session disables sending.
	 */
	public static void loadSettings() {
		if(!Shared.AppConfig.isLocationSharing()) {
			return;
		}
		session = UserAccount.getInstance();
		deviceId = DeviceIdentifier.getAndroidId();
		if(session==null) {
			enabled = false;
		}
		else
		{
			Preferences prefs = Preferences.getInstance();
			enabled = prefs.isShareLocation();
			mode = prefs.getShareLocationCondition();
			intervalSeconds = prefs.getShareLocationInterval();
		}

	}

	public static void onNewPoint(TrackPoint p) {
		lastPoint = p;
		
		// send right away when no interval applies or nothing has been sent yet;
		// otherwise the timer scheduled after a successful upload sends the next point
		if(intervalSeconds<2 || lastSent==0)
			sendPosition();
	}
	
	static void onTimer() {
		sendPosition();
	}

	
	/**
	 * Removes any send still pending on the previous handler before posting a new one, so only one
	 * timer from this class waits at a time.
	 */
	private static void scheduleTimer() {
		if(handler!=null) {
			handler.removeCallbacks(sendTask);
			handler = null;
		}
		handler = new Handler();
		handler.postDelayed(sendTask, intervalSeconds*1000);
	}
	

	private static void sendPosition() {
		if(lastPoint==null) {
			return;
		}
		if(!enabled) {
			return;
		}
		// Mode 1 sends only while Tracker reports an active recording.
		if(mode==1 && !Tracker.isTrackingActive()) {
			return;
		}
		
		// For example, interval 60, lastSent 1000 and now 1030 give 30 < 60, so nothing is sent
		// until the timer fires.
		if(intervalSeconds>1 && lastSent>0)
		{
			long milliSeconds = new DateTime().getTimeInMillis();
			if(milliSeconds/1000 - lastSent < intervalSeconds) {
				return;
			}
		}
		
		new UploadThread(session, deviceId, lastPoint).start();
	}

	private static void markSent() {
		lastSent = (new DateTime().getTimeInMillis()/1000);
		if(intervalSeconds<2)
			return;

		scheduleTimer();
	}


	private static class UploadThread extends Thread {

		private UserAccount session;
		private TrackPoint point;
		private String deviceId;

		UploadThread(UserAccount session, String deviceId, TrackPoint point) {
			this.session = session;
			this.point = point;
			this.deviceId = deviceId;
		}

		@Override
		public void run() {
			// The session, device ID and point are captured when the thread is created, so later
			// setting changes don't affect an upload already started.
			if(session==null || point==null) {
				return;
			}
			final JsonRequest request = new JsonRequest(session.getMail(), "userPosition");
			request.put("deviceId", deviceId);
			request.put("latitude", point.getLatitude());
			request.put("longitude", point.getLongitude());
			request.put("altitude", (int)point.getAltitude());
			request.put("time", point.getTime()/1000);


			
			WebClient client = new WebClient();

			client.setCallback(new WebClient.ResponseCallback() {

				@Override
				public void onResponse(WebResponse reply) {
					try {
						if(reply.getStatus() == WebResponse.StatusCodeType.OK) {
							JSONObject json = new JSONObject(reply.getBody());
							String type = json.getString("response"); 

							if(type.equals("ok")) {
								markSent();
							}
							else if(type.equals("error")) {
								json.getString("message");
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}						
				}
			});

			client.requestWithParams(Shared.AppConfig.getAccountConfig().getUrl(), 
					request);
		}
	}
}
