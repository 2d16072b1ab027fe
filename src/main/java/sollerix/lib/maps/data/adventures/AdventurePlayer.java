/*
 * Plays back an adventure's point series by moving a distance cursor along the track on a
 * java.util.Timer and reporting positions to a listener. The constructor stores each point's
 * segment length, sums the total, and sets the meters advanced per tick from the activity type.
 * start() reports onStart and queues the first tick. Each tick adds the step to progress,
 * interpolates a PlaybackState through stateAtProgress, reports onPoint and queues the next tick,
 * until progress reaches the total and onEnd is sent. The volatile paused flag is shared with the
 * timer thread, and a paused tick ends the chain.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class AdventurePlayer {

	/**
	 * Snapshot handed to the listener: progress and totalDistance are meters along the track,
	 * index is the last passed point, and at most one of photo and poi is set.
	 */
	public class PlaybackState {
		public org.oscim.core.GeoPoint point;
		public int index;
		public double totalDistance;
		public double progress;
		public double elevation;
		public TrackType.TrackTypeEnum trackType;
		public float bearing;

		public AdventurePhoto photo;
		public Poi poi;

		public PlaybackState(org.oscim.core.GeoPoint point, int index, double totalDistance, double progress, double altitude, float bearing, TrackType.TrackTypeEnum trackType, AdventurePhoto photo, Poi poi) {
			this.point = point;
			this.index = index;
			this.totalDistance = totalDistance;
			this.progress = progress;
			this.elevation = altitude;
			this.trackType = trackType;
			this.bearing = bearing;
			this.photo = photo;
			this.poi = poi;
		}

	}

	public interface PlayerListener {
		void onStart(AdventurePlayer.PlaybackState state);

		void onPoint(AdventurePlayer.PlaybackState state, Arc arc);

		void onPlaybackPausedChanged(boolean paused);

		void onEnd(AdventurePlayer.PlaybackState state);
	}

	private static int searchRadius = 125;  // meters - search radius for nearby photos and POIs

	private PlayerListener listener;
	private Adventure adventure;
	private PointSeries points;
	private boolean running;
	private volatile boolean paused;
	private Timer timer;
	private TimerTask pendingTick;
	private int currentIndex; // Based on zero.
	private double progress; // Distance from start in meters.

	private final int minStep = 5;
	private final int shortDelay = 100;
	private final int longDelay = 1000;
	private double speedFactor = 5;

	private double totalDistance;
	private double currentElevation;
	private double minElevation = Double.MAX_VALUE;
	private double maxElevation = Double.MIN_VALUE;

	public AdventurePlayer(Context context, Adventure adventure) {
		super();

		// Only a context that implements PlayerListener becomes the listener; without one, start()
		// returns early and playback never runs.
		if (context instanceof PlayerListener) {
			listener = (PlayerListener) context;
		}

		this.adventure = adventure;
		points = this.adventure.getPoints();

		Point lastPoint = null;
		for (Point point : adventure.getPoints()) {
			double pointZ = point.getZ();
			if (pointZ < minElevation) {
				minElevation = pointZ;
			}
			if (pointZ > maxElevation) {
				maxElevation = pointZ;
			}
			// Each point after the first stores its distance to the previous point, so getDistance
			// is the length of the segment ending at that point. NaN becomes 0 to keep
			// totalDistance finite.
			if (lastPoint != null) {
				double distance = point.distanceTo(lastPoint);
				if (Double.isNaN(distance)) {
					distance = 0;
				}
				point.setDistance(distance);
			}
			totalDistance += point.getDistance();
			lastPoint = point;
		}

		// speedFactor is the meters added to progress per tick. For example, a Car adventure gets
		// 5 * 5 = 25 m, which at the 100 ms short delay is about 250 m per second.
		speedFactor = 5;
		if (adventure.getType() == Adventure.ActivityType.X4Extreme) {
			speedFactor *= 1.5;
		}
		if (adventure.getType() == Adventure.ActivityType.X4Extreme) {
			speedFactor *= 1.5;
		}
		if (adventure.getType() == Adventure.ActivityType.X4Normal) {
			speedFactor *= 2;
		}
		if (adventure.getType() == Adventure.ActivityType.Suv) {
			speedFactor *= 3;
		}
		if (adventure.getType() == Adventure.ActivityType.Car) {
			speedFactor *= 5;
		}
		if (adventure.getType() == Adventure.ActivityType.Boat) {
			speedFactor *= 10;
		}

		currentElevation = points.get(0).getZ();

	}

	/**
	 * Bearing from fromPoint toward the point at pointIndex; past the last point there is no next
	 * point, so 0 is returned.
	 */
	private float bearingAt(Point fromPoint, int pointIndex) {
		if (pointIndex < points.size()) {
			TrackPoint from = Tracker.toTrackPoint(fromPoint);
			TrackPoint to = Tracker.toTrackPoint(points.get(pointIndex));
			return from.bearingTo(to);
		} else {
			return 0;
		}
	}

	private void notifyPoint(AdventurePlayer.PlaybackState state, Arc arc) {
		if (listener == null) {
			return;
		}
		listener.onPoint(state, arc);
	}

	/**
	 * Ticks run on the player's Timer thread, so listener calls arrive off the caller's thread.
	 */
	private synchronized void scheduleTick(int delay) {
		if (timer == null) {
			timer = new Timer();
		}
		// Cancelling the queued task keeps a single tick chain even when togglePause queues a tick
		// while another is still waiting.
		if (pendingTick != null) {
			pendingTick.cancel();
		}
		pendingTick = new TimerTask() {
			@Override
			public void run() {
				AdventurePlayer.this.tick();
			}
		};
		timer.schedule(pendingTick, delay);
	}

	/**
	 * State snapped exactly onto one point, used for the start and end reports. When a photo and a
	 * POI are both within searchRadius, the farther one is dropped and a tie keeps the POI. For
	 * example, a POI at 40 m and a photo at 30 m leave only the photo.
	 */
	private PlaybackState buildState(int pointIndex) {
		Point refPoint = points.get(pointIndex);
		org.oscim.core.GeoPoint point = new org.oscim.core.GeoPoint(refPoint.getY(), refPoint.getX());

		TrackPoint position = new TrackPoint(refPoint.getY(), refPoint.getX());


		AdventurePhoto photo = adventure.getPhotos().findNearestPhotoWithin(position, searchRadius);
		Poi poi = adventure.getActivities().nearestPoi(position, searchRadius);
		if (poi != null && photo != null) {
			// poi or photo - which one is closer?
			double distanceToPoi = position.distanceTo(poi.getPoint());
			TrackPoint photoPoint = new TrackPoint(photo.getY(), photo.getX());
			double distanceToPhoto = position.distanceTo(photoPoint);

			if (distanceToPoi > distanceToPhoto) {
				poi = null;
			} else {
				photo = null;
			}
		}

		return new PlaybackState(point, pointIndex, totalDistance, progress, refPoint.getZ(), bearingAt(refPoint, pointIndex + 1),
				refPoint.getTrackType(), photo, poi);
	}

	private void tick() {

		// A paused tick returns without queueing another, so playback resumes only when
		// togglePause queues a new one.
		if (paused) {
			return;
		}

		// Reached after stop() was called from outside; this last tick reports onEnd and ends the
		// chain.
		if (!running) {
			notifyEnd();
			return;
		}

		progress += speedFactor;
		if (progress >= totalDistance) {
			progress = totalDistance;
			stop();

			notifyEnd();
		} else {

			PlaybackState state = stateAtProgress();
			Arc arc = null;

			// An arc is passed only on the tick that first enters a new point, and that tick waits
			// longDelay (1000 ms) instead of shortDelay (100 ms) before the next one.
			int nextIndex = state.index;
			if (currentIndex != nextIndex) {
				currentIndex = nextIndex;
				arc = adventure.getPoints().get(nextIndex).getArc();
			}

			notifyPoint(state, arc);

			scheduleTick(arc == null ? shortDelay : longDelay);
		}

	}

	/**
	 * Walks the running sum of segment lengths. refPointToUse becomes the last point whose running
	 * total is below progress, and the first point is always taken. pointToUse becomes the first
	 * point at or past progress. Returns null when progress lies beyond the last running total.
	 */
	private PlaybackState stateAtProgress() {

		Point pointToUse = null;
		Point refPointToUse = null;
		double distance = 0;
		double lastDistance = 0;
		int pointIndex = 0;
		int pointToIndex = 0;
		for (Point point : points) {
			distance += point.getDistance();
			if (refPointToUse == null || distance < progress) {
				refPointToUse = point;
				lastDistance = distance;
				pointToIndex = pointIndex;
				pointIndex++;
			} else {
				pointToUse = point;
				break;
			}
		}

		if (refPointToUse != null && pointToUse != null) {
			// Interpolate between the last passed point and the next one.
			double distanceToPoint = progress - lastDistance;
			double x1 = (int) (refPointToUse.getX() * 1E6);
			double y1 = (int) (refPointToUse.getY() * 1E6);
			double z1 = (int) refPointToUse.getZ();
			double dx = (int) (pointToUse.getX() * 1E6) - x1;
			double dy = (int) (pointToUse.getY() * 1E6) - y1;
			double dz = (int) pointToUse.getZ() - z1;
			int x = (int) (x1 + distanceToPoint * dx / pointToUse.getDistance());
			int y = (int) (y1 + distanceToPoint * dy / pointToUse.getDistance());
			currentElevation = (int) (z1 + distanceToPoint * dz / pointToUse.getDistance());
			Point refPoint = this.points.get(pointToIndex);
			// The lookup uses the passed point, not the interpolated position, so the nearby item
			// changes only when a new point is passed.
			TrackPoint position = new TrackPoint(refPoint.getY(), refPoint.getX());
			org.oscim.core.GeoPoint point = new org.oscim.core.GeoPoint(y, x);

			AdventurePhoto photo = adventure.getPhotos().findNearestPhotoWithin(position, searchRadius);
			Poi poi = adventure.getActivities().nearestPoi(position, searchRadius);
			if (poi != null && photo != null) {
				double distanceToPoi = position.distanceTo(poi.getPoint());
				TrackPoint photoPoint = new TrackPoint(photo.getY(), photo.getX());
				double distanceToPhoto = position.distanceTo(photoPoint);

				if (distanceToPoi > distanceToPhoto) {
					poi = null;
				} else {
					photo = null;
				}
			}

			return new PlaybackState(point, pointToIndex, totalDistance, progress, currentElevation, bearingAt(refPoint, pointToIndex + 1), refPoint.getTrackType(),
					photo, poi);
		}
		return null;
	}

	private void notifyStart() {
		if (listener == null) {
			return;
		}

		PlaybackState state = buildState(0);
		listener.onStart(state);
	}

	private void notifyEnd() {
		if (listener == null) {
			return;
		}

		PlaybackState state = buildState(points.size() - 1);
		listener.onEnd(state);
	}

	private void notifyPaused() {
		if (listener == null) {
			return;
		}

		listener.onPlaybackPausedChanged(paused);
	}

	public void start() {
		currentIndex = 0;
		if (listener == null) {
			return;
		}
		running = true;
		paused = false;
		notifyStart();

		scheduleTick(1500);
	}

	/**
	 * Maps percent linearly onto the track, e.g. 50 on a 2,000 m track puts progress at 1,000 m.
	 * Seeking pauses, so ticks stay stopped until togglePause. A percent above 100 yields no
	 * state, and nothing is reported.
	 */
	public void seek(int percent) {
		if (!running) {
			return;
		}
		paused = true;
		notifyPaused();

		double factor = totalDistance / (double) 100;
		progress = factor * percent;

		PlaybackState state = stateAtProgress();
		if (state == null) {
			return;
		}

		Arc arc = null;
		int nextIndex = state.index;
		if (currentIndex != nextIndex) {
			currentIndex = nextIndex;
			arc = adventure.getPoints().get(nextIndex).getArc();
		}
		notifyPoint(state, arc);
	}

	/**
	 * Only clears the flag; the next queued tick sees it and reports onEnd.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Resuming must queue a tick because paused ticks return without rescheduling.
	 */
	public void togglePause() {
		if (!running) {
			return;
		}
		if (paused) {
			paused = false;
			scheduleTick(shortDelay);
		} else {
			paused = true;
		}
		notifyPaused();
	}

	public boolean isRunning() {
		return running;
	}

}
