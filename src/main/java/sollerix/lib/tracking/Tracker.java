/*
 * Coordinates GPS tracking for a map screen. It binds to TrackingService, takes each point through
 * onPoint into processLocation, filters it, and matches it against the adventure (route) being
 * followed. The results go to the LocationLayer, the TrackLayer and the host's TrackingListener.
 * Static fields hold distance thresholds, which updateThresholds rescales, and a moving/still
 * debounce state; the most recently constructed Tracker is kept in a static instance for the
 * static helpers. Recording starts through startAdventure or restart, which lead to
 * startRecording. stopTracking loads the stored points in TrackLoadTask and opens TrackEditDialog,
 * whose save choice runs TrackSaveTask and finishes in onFinished. Binding is asynchronous, so
 * service stays null until onServiceConnected, and most service calls check for that first.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DownloadProgressDialog;
import sollerix.lib.activities.TrackEditDialog;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.TrackStats;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.marker.LocationLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.DistanceTracker;
import sollerix.lib.tracking.TrackingDirections.TrackingTypeEnum;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;

public class Tracker implements TrackEditDialog.TrackEditListener,
		TrackingService.TrackingListener, TrackingCallback, TrackSaveTask.TrackSaveListener, ServiceConnection {

	/**
	 * Default thresholds; updateThresholds overwrites each with its base value times the current
	 * factor, e.g. factor 1.5 makes startDistance 75. They are compared with Location.distanceTo
	 * results, which are in metres.
	 */
	public static int startDistance = 50;
	public static int nearEndDistance = 10;
	public static int onRouteDistance = 10;
	public static int offRouteDistance = 20;
	public static int recoverDistance = 10;
	public static int nearDistance = 50;
	public static int nearGapDistance = 25;
	public static int initialDistance = 50;
	public static int smallDistance = 10;
	public static int minSamples = 3;
	/**
	 * Set by updateThresholds to the activity or adventure speed and passed to
	 * Track.computeStatistics when a finished track is shown.
	 */
	public static float typeSpeed = 10;
	/**
	 * Event id for the end of an adventure in the map's alerts; the other events use 0 or above.
	 */
	public static final long FINISH_EVENT = -1L;
	/**
	 * Keys read by offerResume and written by savePreferences; the adventure key holds 0 when no
	 * adventure is followed.
	 */
	private static String PREF_ADVENTURE_KEY = "prefs_tracking_adventure";
	private static String PREF_STATUS_KEY = "prefs_tracking_status";
	/**
	 * Static debounce state for updateMovingState, shared by every Tracker; resetStatics puts it
	 * back to moving with both counters at 0.
	 */
	private static boolean moving = true;
	private static int stillCount;
	private static int movingCount;
	/**
	 * slowSpeed and fastSpeed are loaded from the PDOP limit preferences. speedThreshold is set to
	 * fastSpeed while an adventure is started and to slowSpeed for a free trip, and
	 * updateMovingState compares GPS PDOP against it.
	 */
	private static double slowSpeed;
	private static double fastSpeed;
	private static double speedThreshold;
	/**
	 * Set by each constructor; the static helpers return 0, false or null while it is null.
	 */
	private static Tracker instance = null;
	private FragmentActivity activity;
	private TrackingListener callback;
	private LocationLayer mapLayer;
	private TrackLayer recorder;
	private TrackingService service = null;
	/**
	 * Distance left reported by the previous forward match; 0 means there is no reference yet, so
	 * backward detection is skipped.
	 */
	private long lastDistanceLeft = 0;
	/**
	 * Sums the increases in distance left while the user goes backward along the route, and is
	 * reset to 0 on any normal match.
	 */
	private long offRouteTime = 0;
	/**
	 * Sum of the distances between successive snapped route points, counted only after started is
	 * true.
	 */
	private long distanceRun = 0;
	/**
	 * Becomes true once the position has come within the on-route tolerance; until then being far
	 * away marks offRoute without showing the off-route message.
	 */
	private boolean started;
	/**
	 * Ensures onAdventureName is sent once per run; saveTrack clears it.
	 */
	private boolean announced;
	private Adventure forwardAdventure;
	private Adventure reversedAdventure;
	private Adventure currentAdventure; // adventure being followed
	/**
	 * Says which stored variant currentAdventure is: forwardAdventure for Normal,
	 * reversedAdventure for Reversed.
	 */
	private DirectionEnum direction = DirectionEnum.Normal;
	private boolean manualStop;
	private boolean simpleSign;
	private PathWorks pathWorks;
	private TrackingData data = new TrackingData();
	/**
	 * paused makes isSuspended return false even while the service records. suspended is set by
	 * pauseTracking and stops recorder, PathWorks and distance logging in processLocation.
	 */
	private boolean paused;
	private boolean suspended;
	private ActivityProfile trackingParams;
	/**
	 * resumeOffered keeps offerResume to one dialog per Tracker. resumeDialogShown makes saveTrack
	 * skip the service checks and makes TrackEditDialog hide its resume option.
	 */
	private boolean resumeOffered;
	private boolean resumeDialogShown;
	private ServiceListener externalListener;
	private boolean gpsPromptShown;
	private boolean offRoute;
	private MessageControl offRouteMessage;
	private String pointerIcon;

	private Track track; // trip to permenant storage
	private TrackPoint lastPoint; // last location received
	private TrackPoint adventurePoint; // snapped point on trail
	/**
	 * -1 means the position has not been located on the route yet; otherwise it holds the track id
	 * of the last matched event.
	 */
	private int adventureIndex;
	/**
	 * Start arc index of the last matched event; a change marks the directions as a turn.
	 */
	private int arcIndex;
	/**
	 * Taken from the stay-on-road preference; when true, matched points are snapped onto the
	 * route.
	 */
	private boolean followRoute;
	/**
	 * True between pause() and resume(); while set, processLocation leaves the map and the
	 * callback alone.
	 */
	private boolean hostPaused;

	public Tracker(FragmentActivity activity, LocationLayer mapLayer,
			TrackLayer recorder) {

		// Must be assigned before loadSettings, which reads instance to choose speedThreshold;
		// with no adventure yet, that choice is slowSpeed.
		instance = this;
		
		loadSettings();
		Track.decrementInstanceCount();

		// simple sign?
		if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
			simpleSign = true;
			pathWorks = new PathWorks();
		}

		this.activity = activity;

		// The host activity becomes the callback only if it implements TrackingListener; otherwise
		// every callback branch is skipped.
		if (activity instanceof TrackingListener)
			callback = (TrackingListener) activity;

		this.mapLayer = mapLayer;
		this.recorder = recorder;

		loadPreferences();
		updateThresholds();

		// The binding completes later in onServiceConnected, so everything that runs before it
		// sees service as null.
		activity.bindService(AppBase.getInstance().newTrackingIntent(), this,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * Ends any running recording (stopTracking loads it for saving) and then starts a new one. It
	 * returns false if the service is not bound, is still recording, or throws. The profile is
	 * built from the GPS time and distance intervals when signs are supported, and from the stored
	 * activity type otherwise.
	 */
	private boolean startRecording() {

		resumeDialogShown = false;

		if (isServiceRunning())
			stopTracking(false);

		clearOffRouteMessage();

		if (service == null)
			return false;

		try {

			// The recording is still active if stopTracking above could not end it; no second
			// recording is started over it.
			if (service.isRecording())
				return false;

			data.reset();

			ActivityProfile profile;
			
			if (Shared.AppConfig.isSupportsSigns()) {
				
				Preferences prefs = Preferences.getInstance();
				profile = new ActivityProfile(prefs.getGpsTimeInterval(), prefs.getGpsDistanceInterval());
				
			} else {

				// extract stored settings
				TrackingActivity.ActivityType atype = Preferences.getInstance()
						.getActivityType();
				profile = new ActivityProfile(atype);
			}
			
			trackingParams = profile;
			
			// An adventure recording is tied to the adventure id; a free trip uses only the
			// profile.
			if (currentAdventure != null)
				service.startAdventure(trackingParams, currentAdventure.getId());
			else
				service.startTrip(trackingParams);

			if (recorder != null)
				recorder.setColor(trackingParams.getColor());

			// tie to GPS location
			mapLayer.setUseSymbol(true);
			// Listeners receive id 0 for a free trip.
			TrackEventDispatcher
					.fireIdChanged(currentAdventure == null ? 0 : currentAdventure
							.getId());
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * resetTracking(true) clears currentAdventure and sets adventureIndex to -1, then the opposite
	 * stored variant becomes current. The next point therefore searches for the route again in the
	 * new direction.
	 */
	private void reverseDirection() {

		resetTracking(true);
		if (direction == DirectionEnum.Normal) {
			currentAdventure = reversedAdventure;
			direction = DirectionEnum.Reversed;
		} else {
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}

	}

	/**
	 * Sends one-off directions from the last point toward the route while recording an adventure.
	 * If the point lies on a route event, the type is Tracking, the bearing points to the event
	 * end and any photo or POI is attached. Otherwise the type is Initializing, pointing at the
	 * first point. The distance is always measured to the first point.
	 */
	private void sendDirections() {

		if (currentAdventure == null)
			return;
		if (lastPoint == null)
			return;
		if (!isSuspended())
			return;
		updateThresholds();
		Point startPt = currentAdventure.getFirstPoint();
		if (startPt == null)
			return;

		if (callback == null)
			return;

		TrackPoint trackPt = toTrackPoint(startPt);
		float dist = lastPoint.distanceTo(trackPt);
		trackPt.setDistance(dist);

		TrackingTypeEnum dirtype = TrackingTypeEnum.Initializing;
		TrackEvent event = currentAdventure.contains(adventureIndex, lastPoint);
		TrackPoint nextPoint = null;
		AdventurePhoto photo = null;
		Poi poi = null;
		int index = -1;
		int trackno = -1;
		long elapsed = 0;
		float climb = 0;
		long dist2 = 0;
		long distleft = 0;

		if (event != null) {

			nextPoint = event.getStart();
			dirtype = TrackingTypeEnum.Tracking;

			trackno = event.getTrackId();

			// Once past the first track, an event reporting track 0 produces no directions here;
			// matchToAdventure stops tracking in the same case.
			if (adventureIndex > 0 && trackno == 0)
				return;

			adventureIndex = trackno;

			trackPt.setBearing(lastPoint.bearingTo(event.getEnd()));
			photo = event.getPhoto();
			poi = event.getPoi();

		} else {
			// Not on the route yet: the bearing points from the last point to the route start.
			trackPt.setBearing(lastPoint.bearingTo(trackPt));
		}

		callback.onDirections(new TrackingDirections(dirtype, index,
				false, trackPt, nextPoint, elapsed, climb, null, dist2, 0f,
				(long) dist, distleft, currentAdventure.getLength(), null, null, photo, poi));
	}

	// retrieve track if process was killed
	private void restoreTrack() {

		// add points from current service
		Track t = null;

		try {
			// if service died, then there is no track
			if (!service.isRecording())
				return;
			// The service is flushed before its last point and track are read and the stored
			// trackpoints are loaded.
			service.flush();

			lastPoint = service.getLastPoint();
			t = service.getTrack();

		} catch (Exception e) {
		}

		if (t == null)
			return;

		track = t;

		RetryingDatabase db = DatabaseManager.getSecondaryPrimary();

		Cursor cur = db.rawQuery("select * from trackpoints order by _id",
				null);

		while (cur.moveToNext())
			track.getPoints().loadFromCursor(cur, 0);

		cur.close();

		// Every stored point is replayed into the overlay so the recorded line is redrawn.
		if (recorder != null)
			for (TrackPoint pt : track.getPoints()) // add to overlay
				recorder.addPoint(pt);

		db.close();

		if (mapLayer != null)
			mapLayer.setLocation(lastPoint);

		// generate callback
		if (callback != null)
			callback.onPointAddedWithData(lastPoint, data);
	}

	/**
	 * Runs from the resume dialog's yes button: an empty Track is filled from the stored points,
	 * and the edit dialog follows in showTrack.
	 */
	private void startNewTrack() {

		track = new Track();
		saveNewTrack(currentAdventure != null);
	}

	/**
	 * Deletes every row from trackpoints, through the same query that onSaved runs after a save.
	 */
	private void discardTrack() {

		// clear old track
		RetryingDatabase db = DatabaseManager.getSecondarySecondary();
		onSaved(db);
		db.close();
	}

	/**
	 * Runs on each service connection: it attaches as a client and then rebuilds the in-progress
	 * track and overlay.
	 */
	private void reconnect() {

		if (service == null)
			return;
		AppBase.toggleService(AppBase.getInstance().newTrackingIntent(), false);
		attach();
		restoreTrack();
	}

	private void stopTrackingService() {

		if (service == null)
			return;
		AppBase.toggleService(AppBase.getInstance().newTrackingIntent(), false);
	}

	private void notifyListener() {
		if (callback == null)
			return;
		callback.onStateChanged();
	}

	/**
	 * True only while bound and recording; any exception from the service counts as not recording.
	 */
	private boolean isServiceRunning() {

		if (service == null)
			return false;
		try {
			return service.isRecording();
		} catch (Exception e) {
			return false;
		}
	}

	private void loadPreferences() {

		// Must be set before createGpsIcon, which loads this SVG.
		pointerIcon = "map/gps_pointer";

		Preferences prefs = Preferences.getInstance();
		int color = prefs.getGpsPointerColor();
		// After destroy, mapLayer is null, so only the icon path is set.
		if (mapLayer == null)
			return;
		
		mapLayer.setColor(color);

		mapLayer.setSymbol(createGpsIcon(color));

		mapLayer.setCompassEnabled(prefs.isGpsPointerRotation());
		mapLayer.setIconIndex(prefs.getGpsPointerType());
		mapLayer.setPulseEnabled(prefs.isGpsPointerAccuracy());
		mapLayer.setLocation(lastPoint);
	}

	/**
	 * Offered at most once per Tracker, from resume(), and only when nothing is recording and at
	 * least 2 stored points remain. For example, a table with 1 point shows nothing. A stored
	 * adventure id is restored first. Yes loads the points into the edit dialog; No deletes them.
	 */
	private void offerResume() {

		if (isTrackingActive())
			return;
		if (resumeOffered)
			return;

		resumeOffered = true;

		Preferences prefs = Preferences.getInstance();
		RetryingDatabase db = DatabaseManager.getSecondaryPrimary();

		if (db == null)
			return;

		// get point count
		Cursor cur = db.rawQuery("select count(_id) from trackpoints", null);
		int count = 0;

		if (cur.moveToFirst())
			count = cur.getInt(0);

		cur.close();
		db.close();

		// ignore if only 1 position
		if (count < 2)
			return;

		// resume adventure
		long id = prefs.getLong(PREF_ADVENTURE_KEY, 0);

		if (id != 0)
			currentAdventure = new Adventure(id);

		resumeDialogShown = true;

		View titleView = DialogTitles.createTitleView(activity
				.getLayoutInflater(), R.drawable.ic_launcher, activity
				.getString(R.string.app_name));

		final AlertDialog dlg = new AlertDialog.Builder(activity)
				.setCustomTitle(titleView).setMessage(R.string.msg_resume_track)
				.setPositiveButton(R.string.label_yes,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								startNewTrack();
							}
						})
				.setNegativeButton(R.string.label_no,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								discardTrack();
							}
						}).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning true for the Back key release consumes it, so Back cannot
						// close the dialog.
						return (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP);
					}
				}).create();

		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * Shows the off-route prompt once until clearOffRouteMessage resets offRoute. Continue only
	 * drops the reference; Stop ends the recording. The message control may be unavailable (its
	 * exception is ignored), but the callback is still told to show a message.
	 */
	private void showOffRouteMessage() {

		offRouteTime = 0;

		if (activity == null)
			return;
		if (offRoute)
			return;

		offRoute = true;
		offRouteMessage = null;

		try {
			offRouteMessage = ActivityMap.getMessageControl();
		} catch (Exception e) {
		}

		if (offRouteMessage != null) {

			offRouteMessage.setMessage(R.string.msg_out_of_route);
			offRouteMessage.setPositive(R.string.label_continue);
			offRouteMessage.setNegative(R.string.label_stop);
			offRouteMessage.setOnButtonClickListener(new MessageControl.ButtonClickListener() {
				@Override
				public void onPositive() {
					dismissOffRoute();
				}

				@Override
				public void onNegative() {
					stopAfterOffRoute();
				}
			});

			offRouteMessage.show();
		}

		if (callback != null)
			callback.showMessage(0, true, true, true);
	}

	/**
	 * On leaving the off-route state, "adventure continues" is announced only if the route was
	 * started and more than 10 had been run.
	 */
	private void clearOffRouteMessage() {

		if (offRoute) {

			if (started & distanceRun > 10 & callback != null)
				callback.showMessage(R.string.msg_adventure_continues, false,
						false, false);

			offRoute = false;
		}

		if (offRouteMessage != null)
			offRouteMessage = null;
	}

	private void dismissOffRoute() {
		offRouteMessage = null;
	}

	private void stopAfterOffRoute() {
		stopTracking(false);
	}

	/**
	 * Persists the recording state and the adventure id (0 for none); offerResume reads the id
	 * back after a restart.
	 */
	private void savePreferences() {

		Preferences prefs = Preferences.getInstance();
		prefs.putBoolean(PREF_STATUS_KEY, isSuspended());
		prefs
				.putLong(PREF_ADVENTURE_KEY,
						currentAdventure == null ? 0 : currentAdventure.getId());
	}

	/**
	 * The static PathWorks helpers use the instance's PathWorks, which exists only for simple
	 * signs; without one they return 0 or false, or do nothing.
	 */
	public static int pathWorksValue(int value) {

		PathWorks pw = getPathWorks();
		if (pw == null)
			return 0;

		return pw.getValue(value);
	}

	/**
	 * Point stores longitude as X and latitude as Y. The provider name is not "gps", so the result
	 * carries no real fix data.
	 */
	public static TrackPoint toTrackPoint(Point point) {

		Location loc = new Location("fake");
		loc.setLatitude(point.getY());
		loc.setLongitude(point.getX());
		return new TrackPoint(loc);
	}

	/**
	 * Debounces the moving state from PDOP, counting only while recording. With threshold 6, six
	 * consecutive readings above 6 (count above 5) set moving to false. Six at or below it set it
	 * back to true. Each branch resets the other counter, and each change is reported through
	 * onPausedChanged.
	 */
	private void updateMovingState(double pdop) {

		if (pdop > speedThreshold) {
			if (!moving)
				return;
			if (!isSuspended())
				return;
			stillCount = 0;
			movingCount++;
			if (movingCount > 5) // debounce
			{
				moving = false;

				if (callback == null)
					return;
				callback.onPausedChanged(moving);
			}

		} else {
			movingCount = 0;

			if (moving)
				return;

			stillCount++;

			if (stillCount > 5) // debounce
			{
				moving = true;

				if (callback == null)
					return;
				callback.onPausedChanged(moving);
			}
		}
	}

	public static void setPathWorksValue(int index, int value) {

		PathWorks pw = getPathWorks();
		if (pw == null)
			return;
		pw.setValue(index, value);
	}

	public static void setPathWorksFlag(int index, boolean value) {

		PathWorks pw = getPathWorks();
		if (pw == null)
			return;
		pw.setFlag(index, value);
	}

	/**
	 * dir < 0 means the start index is found near the last point. An index past half the points
	 * picks the reversed variant, e.g. index 70 of 100 points. Both variants are kept for
	 * reverseDirection. If recording fails to start, preferences and state are left untouched.
	 * With record set, applyState clears the previous points and the stored track.
	 */
	private void startAdventure(Adventure adventure, int dir,
			boolean record, boolean reset) {

		speedThreshold = fastSpeed;

		if (reset)
			resetTracking(true);

		adventure.refresh();

		if (dir < 0)
			dir = adventure.isNear(lastPoint, startDistance,
					Adventure.NearType.Start);

		forwardAdventure = adventure;
		reversedAdventure = adventure.reverse();

		if (dir > adventure.getPoints().size() / 2) {
			currentAdventure = reversedAdventure;
			direction = DirectionEnum.Reversed;
		} else {
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}

		if (callback != null)
			callback.onAdventureChanged(currentAdventure, direction);

		if (record)
			if (!startRecording()) {
				return;
			}

		savePreferences();
		applyState(true, record);

		if (lastPoint == null)
			return;
		// Only reached with a known position, which sendDirections needs.
		sendDirections();
	}

	/**
	 * Central point pipeline. Repeats of the last point are dropped. While recording, only "gps"
	 * points from a moving user continue; the rest only add stopped time. The raw point is always
	 * logged into data, while the map and recorder get the point returned by matchToAdventure. A
	 * null result means tracking stopped or the user is going backward, so only the raw point is
	 * shown.
	 */
	private void processLocation(TrackPoint pt) {

		if (pt == null)
			return;

		if (lastPoint != null)
			if (lastPoint.isSameAs(pt))
				return; // repeated point

		PositionUploader.onNewPoint(pt);
		PoiProximityChecker.schedule(pt);

		boolean active = isSuspended();
		TrackPoint loc;

		if (active) // tracking
		{
			String name = pt.getProvider();

			// use gps points when tracking
			if (!name.equals("gps")) {
				data.updateStoppedTime(pt);
				return;
			}

			// The PDOP debounce in updateMovingState decides this; points arriving while still are
			// dropped.
			if (!moving)
				return;
		}

		if (service == null)
			return;

		// skip same gps points
		if (lastPoint != null && lastPoint.getProvider().equals("gps")) {
			if (pt.isSameAs(lastPoint)) {

				data.updateStoppedTime(pt);
				return;
			}

		} else if (callback != null)
			callback.onPointAdded(pt); // don't do this for gps

		// adjust to adventure point
		loc = matchToAdventure(pt);

		// always log
		data.addPoint(pt);
		// The speed is read after addPoint so it includes this point.
		pt.setSpeed(data.getSpeed());

		if (active && !suspended) {
			sendToPathWorks(pt); // send to device, if used

			DistanceTracker.trackDistance(pt);
		}

		// Updated only after matchToAdventure, which takes bearings from the previous point.
		lastPoint = pt;

		// no adventure point, use original location
		if (loc == null) {
			if (mapLayer != null && !hostPaused)
				mapLayer.setLocation(pt);

			return;
		}

		// use snapped location
		if (mapLayer != null && !hostPaused)
			mapLayer.setLocation(loc);

		// log to recorder if tracking
		if (!suspended) {

			if (isServiceRunning() && recorder != null)
				recorder.addPoint(loc);

			if (callback != null && !hostPaused)
				callback.onTrackPointData(lastPoint, data);
		}

		// external listener
		if (externalListener != null)
			externalListener.onTripPoint(lastPoint, data);
	}

	/**
	 * started refreshes the thresholds and the snapping preference. A reset with started clears
	 * the overlay and deletes the stored points before reporting the point with data. A reset
	 * without started only reports the position.
	 */
	private void applyState(boolean started, boolean reset) {

		if (started) {
			updateThresholds();
			followRoute = Preferences.getInstance()
					.isGpsStayOnRoad();
		}

		if (reset) {

			if (started) {
				if (recorder != null)
					recorder.clearPoints();
				discardTrack();
			}

			if (callback != null)
				if (started)
					callback.onPointAddedWithData(lastPoint, data);
				else
					callback.onPosition(lastPoint);
		}
	}

	/**
	 * Runs on the UI thread after TrackLoadTask. With fewer than 2 points it alerts, stops and
	 * clears the service recording, resets and sends Stopped. Otherwise it computes statistics
	 * with typeSpeed and opens TrackEditDialog, whose listener methods on this Tracker continue
	 * the flow.
	 */
	private void showTrack(Track trail, boolean newAdventure) {

		track = trail;

		if (track.getPoints().size() < 2) {
			if (recorder != null)
				recorder.clearPoints();

			DatabaseManager.closeCurrent();

			View titleView = DialogTitles.createTitleView(activity
					.getLayoutInflater(), R.drawable.ic_launcher, activity
					.getString(R.string.app_name));

			new AlertDialog.Builder(activity).setCustomTitle(titleView)
					.setMessage(R.string.alert_no_track_points)
					.setPositiveButton(android.R.string.ok, null).show();

			VersionedDatabase db = DatabaseManager.getCurrent();
			if (db != null)
				db.runMaintenance();

			if (service != null) {
				service.stopRecording();
				service.clearTrack();
			}

			if (callback != null)
				callback.onDirections(new TrackingDirections(
						TrackingTypeEnum.Stopped));

			resetTracking(false);
			data.reset();
			return;
		}

		track.computeStatistics(typeSpeed);

		TrackEditDialog dlg = new TrackEditDialog();
		dlg.setTrackOptions(trail, true, newAdventure);
		dlg.setHideResume(resumeDialogShown);
		dlg.setListener(this);
		dlg.show(activity.getSupportFragmentManager(), "Track");
	}

	public static boolean checkPathWorksFlag(int which) {
		PathWorks pw = getPathWorks();
		if (pw == null)
			return false;

		return pw.isFlagSet(which);
	}

	/**
	 * Loads the pointer SVG at size 35, copies it as mutable ARGB_8888 and redraws it onto itself
	 * through a LightingColorFilter that multiplies each pixel by the pointer color.
	 */
	private org.oscim.backend.canvas.Bitmap createGpsIcon(int color) {

		Bitmap icon = SvgBitmap.loadBitmap(pointerIcon, 35).copy(
				Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setColorFilter(new LightingColorFilter(color, 1));

		Canvas canvas = new Canvas(icon);
		canvas.drawBitmap(icon, 0, 0, paint);

		return (AndroidGraphics.drawableToBitmap(new BitmapDrawable(activity
				.getResources(), icon)));
	}

	/**
	 * Runs when the edit dialog saves. A manual stop of an adventure fires the removed event. Then
	 * state is reset, Stopped directions are sent, and TrackSaveTask writes the track with this
	 * Tracker as its listener.
	 */
	private void saveTrack(Track trail, boolean newAdventure) {

		if (pathWorks != null)
			pathWorks.init();

		if (currentAdventure != null)
			if (manualStop)
				TrackEventDispatcher.fireRemoved(currentAdventure
						.getId());

		announced = false;

		// The else pairs with service == null. When the resume dialog was shown, the whole block
		// is skipped; otherwise saving requires a recording service, which is stopped and cleared.
		if (!resumeDialogShown)
			if (service == null)
				return;
			else
				try {
					if (!service.isRecording())
						return;

					service.stopRecording();
					service.clearTrack();
				} catch (Exception e) {
				}

		refreshState(false);
		resetTracking(false);

		if (callback != null)
			callback.onDirections(new TrackingDirections(
					TrackingTypeEnum.Stopped));

		data.reset();
		track = trail;

		final DownloadProgressDialog progressDlg = new DownloadProgressDialog();

		progressDlg.setTitle(activity
				.getString(R.string.progress_track_title));
		progressDlg.show(activity.getFragmentManager(), "TrackSaving");
		progressDlg.setDescriptionAndMax(activity
				.getString(R.string.progress_init_database), 0);

		new TrackSaveTask(activity, this, progressDlg, newAdventure).execute(track);
	}

	private void sendToPathWorks(TrackPoint pt) {

		PathWorks pw = getPathWorks();
		if (pw == null)
			return;

		pw.fillTrackPoint(pt);
	}

	/**
	 * Starts a free trip with the slowSpeed PDOP threshold. refreshState(true) then clears the
	 * previous points and stored track.
	 */
	private void restartTracking(boolean resetAdventure) {

		speedThreshold = slowSpeed;

		if (resetAdventure)
			resetTracking(true);

		if (!startRecording())
			return;

		refreshState(true);
	}

	/**
	 * Returns pt unchanged when not recording, with no adventure or with no callback. Otherwise it
	 * returns a snapped route point, the raw point with its distance and bearing set, or null when
	 * tracking stopped at track 0 or the user is moving backward. Every call that does not return
	 * early or null sends one TrackingDirections to the callback.
	 */
	private TrackPoint matchToAdventure(TrackPoint pt) {

		TrackPoint loc = pt;

		TrackEvent event = null;

		TrackingTypeEnum dirtype = TrackingTypeEnum.Initializing;
		Arc begin = null;
		Arc end = null;
		TrackPoint nextPoint = null;
		AdventurePhoto photo = null;
		Poi poi = null;
		int trackno = -1;
		long dist = 0;
		long dist2 = 0;
		long elapsed = 0;
		float climb = 0;
		float bearing = 0f;
		long seq = 0;
		TrackPoint adventPoint = null;
		long distleft = 0;

		if (!isSuspended())
			return pt;

		if (currentAdventure == null)
			return pt;
		if (currentAdventure.getFirstPoint() == null)
			return loc; // no map?

		if (callback == null)
			return pt; // do nothing

		if (loc == null)
			return loc;

		boolean turned = false;

		// Before started, the start is searched with no limit (Integer.MAX_VALUE); after it, only
		// within onRouteDistance. If the start is still not found, being within onRouteDistance of
		// the first point is enough, e.g. 8 with a threshold of 10.
		if (adventureIndex < 0) {
			int samples = started ? onRouteDistance : Integer.MAX_VALUE;
			adventureIndex = currentAdventure.isNear(loc,
					samples, Adventure.NearType.Start);

			if (adventureIndex < 0) {

				float distance = 0;

				try {
					distance = currentAdventure.getFirstPoint()
							.getLocation().distanceTo(loc);
				} catch (Exception e) {
				}
				if (Double.isNaN(distance))
					distance = 0;

				// A distance of 0, which includes the NaN case, does not count as near.
				if (distance > 0 && distance < onRouteDistance) {
					adventureIndex = 0;
					turned = true;
				}
			}
		}

		event = currentAdventure.contains(adventureIndex, loc);

		// adventure directions

		int samples = onRouteDistance;

		if (event != null) {
			// Widened by the fix accuracy, e.g. 10 plus an accuracy of 6 gives 16.
			samples = adjustAccuracy(samples, loc);

			if (!announced) {
				if (event.getLength() <= samples) {

					if (callback != null) {
						callback.onAdventureName(currentAdventure
								.getName());
						started = true;
						offRouteTime = 0;
					}

					announced = true;
				}
			}

			dirtype = TrackingTypeEnum.Tracking;
			int startArcIndex = -1;

			if (event.getStartArc() != null)
				startArcIndex = event.getStartArc().getIndex();

			// A different start arc from the previous match counts as a turn.
			if (arcIndex != startArcIndex)
				turned = true;

			arcIndex = startArcIndex;

			trackno = event.getTrackId();

			// Being past the first track and matching track 0 ends the recording, and null tells
			// processLocation not to show a snapped point.
			if (adventureIndex > 0 && trackno == 0) {
				stopTracking(true);
				return null;
			}

			adventureIndex = trackno;

			begin = event.getStartArc();
			end = event.getEndArc();
			elapsed = event.getDuration();
			climb = event.getAscent();
			nextPoint = event.getStart();
			bearing = event.getDescent();
			dist2 = (long) event.getDistance();
			seq = event.getSequence();
			adventPoint = event.getLast();

			// Accumulated only after started, so the approach to the route does not count.
			if (started && this.adventurePoint != null)
				distanceRun += this.adventurePoint.distanceTo(adventPoint);

			this.adventurePoint = adventPoint;

			double length = event.getLength();

			// too far from the adventure
			if (adventureIndex > 0
					&& (length > adjustAccuracy(offRouteDistance, loc)
					|| (offRoute && length > adjustAccuracy(recoverDistance, loc)))) {

				if (started) {
					showOffRouteMessage();
					dirtype = TrackingTypeEnum.TrackingOut;

				} else { // prevent this from showing just after starting a route
						 // when off route
					offRoute = true;
					dirtype = TrackingTypeEnum.Initializing;
				}

				// lastPoint is still the previous point here, since processLocation updates it
				// after this call.
				loc.setBearing(lastPoint.bearingTo(loc));
				loc.setDistance(loc.distanceTo(adventPoint));

			} else if (followRoute && event.getLength() <= samples) {
				clearOffRouteMessage();
				adventPoint.setBearing(adventPoint
						.bearingTo(event.getEnd()));
				adventPoint.setAltitude(loc.getAltitude());
				loc = adventPoint; // snap to route
			} else {
				clearOffRouteMessage();
				loc.setBearing(lastPoint.bearingTo(loc));
			}

			if (length < samples) {
				started = true;
			}

			photo = event.getPhoto();
			poi = event.getPoi();

		} else {
			// No event matched, so the distance and bearing are measured to the adventure's first
			// point.
			Location location;
			if (event == null)
				location = currentAdventure.getFirstPoint()
						.getLocation();
			else
				location = event.getLast();

			// distance to route
			if (location == null)
				location = currentAdventure.getFirstPoint()
						.getLocation();

			dist2 = (long) loc.distanceTo(location);
			bearing = loc.bearingTo(location);

			loc.setDistance(dist2);
			loc.setBearing(lastPoint.bearingTo(loc));
		}

		if (dirtype == TrackingTypeEnum.Tracking) {
			clearOffRouteMessage();
			started = true;
		}

		if (adventPoint == null)
			adventPoint = loc;

		Point finish = currentAdventure.getLastPoint();
		
		// Finish detection requires more than 100 run and being past track 1; within
		// nearEndDistance of the last point, recording stops and is saved.
		if (distanceRun > 100 && adventureIndex > 1)
			if (finish != null) {
				double distance = this.adventurePoint.distanceTo(finish
						.getLocation());
				if (distance < nearEndDistance) { // near end
					stopTracking(true);
					return loc;
				}
			}

		// if off route, get distance and bearing from off route,
		// not to route itself
		if (offRoute) {
			dist = (long) loc.getDistance();
			bearing = pt.bearingTo(adventPoint);
		} else {
			// A zero event distance with a known next point is replaced by the direct distance to
			// that point.
			if (nextPoint != null && dist2 == 0) {
				dist = (long) loc.distanceTo(nextPoint);
			} else {
				dist = dist2;
			}
		}

		// Distance left is computed only when on route within samples and past track 1. Each
		// increase adds to offRouteTime against the last forward value, e.g. 500 then 512 then 520
		// gives 12, then 32. Above 30, or above 10 with less than 10 run, the direction is
		// reversed; meanwhile Wait is set and null is returned without directions.
		if (event != null && event.getLength() <= samples && adventureIndex > 1) { // get
																		// distance left
			distleft = currentAdventure.getDistanceLeft(loc, adventureIndex + 1);

			if (!offRoute && adventureIndex >= 0 && lastDistanceLeft > 0) { // going
																			// backward?
				long delta = lastDistanceLeft - distleft;

				if (delta < 0) {
					offRouteTime -= delta;

					dirtype = TrackingTypeEnum.Wait;

					if (offRouteTime > 30 || (distanceRun < 10 && offRouteTime > 10)) { // ensure
																						// user
																						// is
																						// really
																						// going
																						// backward
																						// and
																						// not
																						// drifting
						reverseDirection();
					}
					return null;
				}
				offRouteTime = 0;
			}

			lastDistanceLeft = distleft;
		}

		// Any match that was not a backward step clears the backward sum.
		offRouteTime = 0;

		// lastDistanceLeft is reported, so when distance left was not computed in this call, the
		// previous value is sent.
		callback
				.onDirections(new TrackingDirections(dirtype, seq, turned, loc,
						nextPoint, elapsed, climb, event != null ? event.getLast() : null, dist,
						bearing, currentAdventure.getDistanceRun(loc, adventureIndex),
						lastDistanceLeft, currentAdventure.getLength(), begin, end,
						photo, poi));
		return loc;
	}

	private void refreshState(boolean started) {
		applyState(started, true);
	}

	/**
	 * Returns the per-run fields to their start values. adventureIndex -1 forces the route to be
	 * found again. The state is persisted, and with destroyAdventure the adventure id is saved as
	 * 0.
	 */
	private void resetTracking(boolean destroyAdventure) {

		paused = false;
		adventureIndex = -1;
		arcIndex = -1;
		distanceRun = 0;
		lastDistanceLeft = 0;
		offRouteTime = 0;
		started = false;
		suspended = false;

		if (pathWorks != null)
			pathWorks.init();

		if (destroyAdventure)
			currentAdventure = null;

		savePreferences();
	}

	/**
	 * Shows a progress dialog while TrackLoadTask loads the stored points into track; showTrack
	 * then opens the edit dialog, passing on the resume flag.
	 */
	private void saveNewTrack(boolean resumeAdventure) {

		final DownloadProgressDialog progressDlg = new DownloadProgressDialog();

		progressDlg.setTitle(activity
				.getString(R.string.progress_track_title));
		progressDlg.show(activity.getFragmentManager(), "TrackSaving");
		progressDlg.setDescriptionAndMax(activity
				.getString(R.string.progress_init_database), 0);

		new TrackLoadTask(progressDlg, resumeAdventure).execute(track);
	}

	/**
	 * Static so settings screens can reapply it; the constructor calls it before its fields are
	 * set. It also resets the moving debounce.
	 */
	public static void loadSettings() {

		Preferences pref = Preferences.getInstance();
		slowSpeed = pref.getGpsPdopLimitTracking();
		fastSpeed = pref.getGpsPdopLimitRouting();

		resetStatics();

		if (instance == null)
			return;

		speedThreshold = instance.hasAdventure() ? fastSpeed : slowSpeed;
	}

	public static Tracker getInstance() {
		return instance;
	}

	/**
	 * Reapplies the pointer preferences to the map layer; exceptions are ignored.
	 */
	public static void reloadSettings() {

		if (instance == null)
			return;

		try {
			instance.loadPreferences();

		} catch (Exception e) {
		}
	}

	/**
	 * True only when an instance exists and isSuspended holds, i.e. bound, recording and not
	 * paused.
	 */
	public static boolean isTrackingActive() {
		if (instance == null)
			return false;
		return instance.isSuspended();
	}

	public static PathWorks getPathWorks() {

		if (instance == null)
			return null;
		return instance.pathWorks;
	}

	private static void resetStatics() {

		moving = true;
		stillCount = 0;
		movingCount = 0;
	}

	/**
	 * The factor is the profile rate for a free trip (a default profile is created if none exists)
	 * or the adventure pace factor, times the tolerance preference. Each threshold is its base
	 * times the factor, truncated: a factor of 1.8 gives startDistance 90, offRouteDistance 36 and
	 * minSamples 5.
	 */
	private void updateThresholds() {

		TrackingActivity.ActivityType type;
		float speed = 0;
		double factor;

		if (currentAdventure == null) { // not following an adventure
										// use user preferences
			if (trackingParams == null) {
				type = Preferences.getInstance().getActivityType();
				trackingParams = new ActivityProfile(type);
			}

			factor = trackingParams.getRate();
			speed = trackingParams.getSpeed();
		} else {
			factor = currentAdventure.getType().getPaceFactor();
			speed = currentAdventure.getType().getSpeed();
		}

		typeSpeed = speed;
		factor *= Preferences.getInstance()
				.getGpsOffTrackingTolerance();

		startDistance = (int) (50 * factor);
		nearEndDistance = (int) (10 * factor);
		onRouteDistance = (int) (10 * factor);
		offRouteDistance = (int) (20 * factor);
		recoverDistance = (int) (10 * factor);
		nearDistance = (int) (50 * factor);
		nearGapDistance = (int) (25 * factor);
		initialDistance = (int) (50 * factor);
		smallDistance = (int) (10 * factor);
		minSamples = (int) (3 * factor);
	}

	private boolean hasAdventure() {
		return currentAdventure != null;
	}

	/**
	 * With a point, its accuracy is added and the sum truncated to int, e.g. 20 + 7.6 = 27.
	 * Without a point, and for walking, hiking or no profile, the distance is multiplied by the
	 * current PDOP capped at 10, e.g. 20 × 3.5 = 70. A PDOP of 1 or less leaves it unchanged.
	 */
	public int adjustAccuracy(int distance, TrackPoint pt) {

		int newDistance = distance;
		GpsTracker.GpsFix fix;
		
		if (pt != null) {
			newDistance += pt.getAccuracy();
			
		} else if (trackingParams == null || trackingParams.isWalkingOrHike()) {
			fix = GpsTracker.currentFix();
			
			if (fix == null)
				return newDistance;
			
			double pdop = fix.getPdop();
			
			if (pdop > 1) {
				
				if (pdop > 10)
					pdop = 10;
					
				newDistance *= pdop;
			}
		}

		return newDistance;
	}

	@Override
	public void onFinished() {

		// Read before resetTracking(true) clears currentAdventure.
		long adventureId = currentAdventure == null ? 0 : currentAdventure.getId();

		resetTracking(true);

		if (recorder != null)
			recorder.clearPoints();

		if (callback != null)
			callback.onTrackSaved(track);

		TrackEventDispatcher.fireTimeChanged(adventureId, track != null ? track.getId() : 0);
	}

	@Override
	public void onSaved(RetryingDatabase db) {

		// Empties the stored trackpoints; discardTrack runs it directly.
		db.execSql("delete from trackpoints");
	}

	@Override
	public void onGpsStatus(GpsTracker.GpsFix status) {
		// The debounce is updated before listeners hear the status. Each listener call is wrapped
		// separately so a failing callback does not block the external listener.
		updateMovingState(status.pdop);

		if (callback != null)
			try {
				callback.onGpsStatus(status);
			} catch (Exception e) {
			}

		if (externalListener != null)
			try {
				externalListener.onGpsStatus(status);

			} catch (Exception e) {
			}
	}

	@Override
	public void onSatellitesUpdated(SatelliteList satellites) {

		if (callback != null)
			try {
				callback.onGpsFix(satellites);
			} catch (Exception e) {
			}

		if (externalListener != null)
			try {
				externalListener.onSatellitesUpdated(satellites);
			} catch (Exception e) {
			}
	}

	/**
	 * Both public overloads always reset the previous run first.
	 */
	public void startAdventure(Adventure adventure, int dir) {
		startAdventure(adventure, dir, true, true);
	}

	public void startAdventure(Adventure adventure, int dir, boolean record) {
		startAdventure(adventure, dir, record, true);
	}

	@Override
	public void onTrackSelected(Track track) {
	}

	@Override
	public void onTrackSaved(Track track, boolean saveAdventure) {
		saveTrack(track, saveAdventure);
	}

	@Override
	public void setListener(ServiceListener listener) {
		externalListener = listener;
	}

	/**
	 * fixed is kept as manualStop for saveTrack's removed event. The run is suspended and paused,
	 * the reset state is applied, and the service track is fetched. If the track is available, it
	 * gets min/max speeds and goes to the edit dialog through saveNewTrack.
	 */
	public void stopTracking(boolean fixed) {

		manualStop = fixed;
		boolean adventure = currentAdventure != null;

		pauseTracking(true);
		refreshState(false);

		Track atrack = null;

		try {
			// With service null this throws inside the try, atrack stays null, and nothing is
			// loaded.
			service.flushPoints(true);
			atrack = service.getTrack();

		} catch (Exception e) {
		}

		if (atrack != null) {
			atrack.setMaxSpeed(data.getMaxSpeed());
			atrack.setMinSpeed(data.getMinSpeed());

			track = atrack;
			saveNewTrack(adventure);
		}
	}

	@Override
	public void attach() {

		// Registers as a client so the service keeps delivering locations, then tells the host the
		// state changed.
		if (service == null)
			return;

		try {
			service.addClient(Tracker.class);
			service.startTracking();
		} catch (Exception ignored) {
		}

		notifyListener();
	}

	@Override
	public void onTrackDeleted(Track track) {

		// Delete from the edit dialog: Stopped directions, stored points removed, run reset and
		// the service recording cleared.
		if (callback != null)
			callback.onDirections(new TrackingDirections(
					TrackingTypeEnum.Stopped));

		discardTrack();
		resetTracking(true);

		if (service != null) {
			service.stopRecording();
			service.clearTrack();
		}

		if (recorder == null)
			return;

		recorder.clearPoints();
		recorder.update();

		// Reached only when a recorder exists, because of the return above.
		DatabaseManager.getCurrent().runMaintenance();
	}

	@Override
	public void onPoint(TrackPoint pt) {

		processLocation(pt);
	}

	/**
	 * Sets suspended so processLocation stops logging to the recorder, PathWorks and distance.
	 * With first set, paused also makes isSuspended false; resumeTracking passes false.
	 */
	public void pauseTracking(boolean first) {

		mapLayer.setUseSymbol(false);

		paused = first;
		suspended = true;

		if (service != null)
			service.pauseSaving();

		if (mapLayer != null) {
			mapLayer.setUseSymbol(false);
			mapLayer.setLocation(lastPoint);
		}
	}

	@Override
	public void detach() {

		if (service == null)
			return;

		try {
			service.removeClient(Tracker.class);
			service.stopUpdates(false);

		} catch (Exception ignored) {
		}

		notifyListener();
	}

	/**
	 * Clears both pause flags and resumes saving in the service and the pointer symbol on the map.
	 */
	@Override
	public void onTrackResumed(Track Track) {

		paused = false;
		resumeSuspended();

		if (callback == null)
			return;

		callback.onStateChanged();
	}

	@Override
	public TrackStats getTripData() {
		return getTrackingData();
	}

	@Override
	public void onTrackCancelled(Track track) {

		if (recorder == null)
			return;
		recorder.clearPoints();
		recorder.update();
	}

	/**
	 * Despite its name, it returns true only while recording, bound and not paused; most methods
	 * use it as "recording active".
	 */
	@Override
	public boolean isSuspended() {

		if (paused)
			return false;

		if (service == null)
			return false;

		try {
			return service.isRecording();

		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public TrackPoint getLastPoint() {

		return lastPoint;
	}

	@Override
	public void onGpsDisabled() {

		// don't ask more than once
		if (gpsPromptShown)
			return;

		gpsPromptShown = true;

		// activity is null after destroy; then only an OK message is offered, with no settings
		// link.
		final boolean goodcontext = activity != null;

		final DialogHelper helper = new DialogHelper(activity);

		if (goodcontext) {
			helper.setPositiveNegativeResIds(R.string.label_yes,
					R.string.label_no);
			helper.setMessageResId(R.string.msg_no_gps_ask);
		} else {
			helper.setPositiveResId(R.string.label_ok);
			helper.setMessageResId(R.string.msg_no_gps);
		}

		// The flag is cleared only by Yes or OK; onNegative leaves it set, so later disabled
		// events show no prompt.
		helper.setCallback(new DialogHelper.DialogListener() {
			// user chose yes
			@Override
			public void onPositive() {

				if (goodcontext) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					activity.startActivity(intent);
				}

				helper.dismiss();
				gpsPromptShown = false;
			}

			@Override
			public void onNegative() {
			}

			// user chose OK button
			@Override
			public void onNeutral() {
				helper.dismiss();
				gpsPromptShown = false;
			}
		});

		helper.show();
	}

	public Adventure getCurrentAdventure() {

		return currentAdventure;
	}

	public void restart() {
		restartTracking(true);
	}

	/**
	 * Only flushes the service; recording continues.
	 */
	public void stopRecording() {
		if (service == null)
			return;
		service.flush();
	}

	/**
	 * Host resumed: the map and callback are refreshed from the last known data, the client is
	 * attached again, and stored points may be offered for resuming.
	 */
	public void resume() {
		hostPaused = false;

		if (recorder != null)
			recorder.setSuspended(false);

		if (mapLayer != null)
			mapLayer.setLocation(lastPoint);

		if (callback != null)
			callback.onTrackPointData(lastPoint, data);

		attach();
		offerResume();
	}

	/**
	 * The service's last point is processed first (null is ignored), then the service is attached
	 * and an in-progress track restored.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

		service = ((TrackingService.ServiceBinder) binder).getService();
		service.addListener(this);
		processLocation(service.getLastPoint());
		reconnect();
		notifyListener();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		if (service != null) {
			service.removeListener(this);
			service.releaseBinder();
			service = null;
		}

		notifyListener();
	}

	/**
	 * Stays attached while recording so points keep arriving in the background; otherwise it
	 * detaches.
	 */
	public void pause() {
		hostPaused = true;

		if (recorder != null)
			recorder.setSuspended(true);

		if (isServiceRunning())
			return;

		detach();
	}

	/**
	 * Stops the service unless it is recording, unbinds, and clears the UI references so later
	 * calls skip their null-checked branches.
	 */
	public void destroy() {

		if (!isServiceRunning())
			stopTrackingService();

		if (service != null)
			service.removeListener(this);

		callback = null;
		activity.unbindService(this);

		recorder = null;
		mapLayer = null;
		activity = null;
	}

	/**
	 * Stops the service's location tracking without ending a recording decision here.
	 */
	public void suspendService() {

		if (service == null)
			return;

		try {
			service.stopTracking();
		} catch (Exception e) {
		}

		notifyListener();
	}

	/**
	 * Returns suspended, which pauseTracking sets and resumeSuspended and resetTracking clear.
	 */
	public boolean isPaused() {

		return suspended;
	}

	public void resumeTracking() {

		pauseTracking(false);
	}

	public void resumeSuspended() {

		suspended = false;

		if (service != null)
			service.resumeSaving();

		if (mapLayer != null) {
			mapLayer.setUseSymbol(true);
			mapLayer.setLocation(lastPoint);
		}

		mapLayer.setUseSymbol(true);
	}

	public TrackingData getTrackingData() {

		return data;
	}

	/**
	 * Loads every trackpoints row, in _id order and under the track's id, into the given Track on
	 * a background thread. Then it dismisses the progress dialog and calls showTrack on the UI
	 * thread.
	 */
	private class TrackLoadTask extends AsyncTask<Track, Void, Track> {
		private DownloadProgressDialog progressDialog;
		private boolean resumeAdventure;

		public TrackLoadTask(DownloadProgressDialog progressDlg, boolean resumeAdventure) {
			this.progressDialog = progressDlg;
			this.resumeAdventure = resumeAdventure;
		}

		protected Track loadPoints(Track... track) {

			Track trail = track[0];

			RetryingDatabase db = DatabaseManager.getSecondaryPrimary();

			Cursor cur = db.rawQuery("select * from trackpoints order by _id",
					null);

			trail.getPoints().loadFromCursor(cur, trail.getId());
			cur.close();

			db.close();

			return trail;
		}

		protected void onPointsLoaded(Track track) {

			progressDialog.dismiss();

			showTrack(track, resumeAdventure);
		}

		@Override
		protected Track doInBackground(Track... track) {

			return loadPoints(track);
		}

		@Override
		protected void onPostExecute(Track result) {

			onPointsLoaded(result);
		}
	}
	
	public enum DirectionEnum {
		 Normal, Reversed		
	}

	/**
	 * Implemented by the host activity; onPausedChanged receives the moving flag, so true means
	 * movement resumed.
	 */
	public interface TrackingListener {
		void onStateChanged();

		void showMessage(int resId, boolean on, boolean persistent,
				boolean ifNotVisible);

		void onGpsStatus(GpsTracker.GpsFix status);

		void onGpsFix(SatelliteList satellites);

		void onAdventureChanged(Adventure adventure, DirectionEnum dir);

		void onTrackSaved(Track track);

		void onPosition(TrackPoint lastPoint);

		void onTrackPointData(TrackPoint lastPoint, TrackingData data);

		void onDirections(TrackingDirections directions);

		void onAdventureName(String name);

		void onPointAdded(TrackPoint pt);

		void onPointAddedWithData(TrackPoint lastPoint, TrackingData data);

		void onPausedChanged(boolean idle);
	}
}
