package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapLoader;
import sollerix.lib.utils.Notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Owns the GPS provider and relays fixes, satellites and points to listeners. While recording, it
 * also saves points in batches of 25. The static instance exists only between onStartCommand and
 * onDestroy.
 */
public class TrackingService extends Service implements GpsTracker.FixCallback, GpsListener
{
    // Fields
    private static TrackingService  instance;           // Singleton instance
    private ServiceBinder           binder;             // Client interface
    /**
     * Class names, each at most once. While any are listed, stopGpsIfIdle leaves location updates
     * running.
     */
    private ArrayList<String>       clientNames;        // Client stack
    private ArrayList<TrackingListener> listeners;      // Event listeners
    private boolean                 recording;          // True while recording points
    private boolean                 locationStarted;    // True while updating apps with position
    private Track                   track;              // Current track data
    private final Handler           handler;            // Main looper bound
    private final BroadcastReceiver batteryReceiver;    // Handles battery level changes
    private boolean                 batteryReceiverRegistered; // Battery receiver registered
    private boolean                 charging;           // Phone device is charging
    private GpsTracker              locationProvider;   // Location provider
    private TrackPoint              lastPoint;          // Last track point
    /**
     * Points not yet saved. Flushed when 25 are collected, or synchronously by stopTrip.
     */
    private TrackPointList          pointBatch;         // Database save batch
    private PointFilter             pointFilter;        // Filters out GPS garbage
    private ActivityProfile         profile;            // Activity profile
    private Adventure               adventure;          // Current running adventure
    private NotificationCompat.Builder    notificationBuilder;// Notification
    /**
     * When set, listeners still get every point but nothing is added to pointBatch.
     */
    private boolean                 paused;             // Update callbacks but don't save points
    private float                   bearing = 0;        // Last-known heading
    /**
     * While true, onLocationChanged drops every fix until reattachListener clears it.
     */
    private boolean                 resumePending;      // Update lists on resume
    private boolean                 replayMode;         // Debug mode
    private final Runnable          pollRunnable;       // Debug repeater thread
    private int                     pointIndex;         // Debug poll state
    private final int               reservedValue;      // Always zero

    // Listener interface
    public interface TrackingListener
    {
        void onGpsStatus(GpsTracker.GpsFix fix);
        void onSatellitesUpdated(SatelliteList satellites);
        void onPoint(TrackPoint point);
        void onGpsDisabled();
    }

    /**
     * Points filter.
     */
    private class PointFilter
    {
        /**
         * Holds at most the 5 most recent accepted points whose speed is at least 0.1.
         */
        private TrackPointList window;
        /**
         * Counts only points that reach the window. Slow points are accepted without being
         * counted.
         */
        private int acceptedCnt;

        /**
         * Constructor.
         */
        public PointFilter()
        {
            window = new TrackPointList();
        }

        /**
         * Clears the filter and makes it ready to reuse.
         */
        public void clear()
        {
            window.clear();
            acceptedCnt = 0;
        }

        /**
         * Tests the given point against several criteria.
         * @param pt track point
         * @return true if the point passed the tests
         */
        public boolean accept(TrackPoint pt)
        {
            // Check against network provider
            if (acceptedCnt > 3 && "network".equals(pt.getProvider())) return false;

            // Test against distance interval, poorer accuracy
            if (lastPoint != null && recording &&
                pt.getAccuracy() > lastPoint.getAccuracy() &&
                pt.distanceTo(lastPoint) < profile.getDInterval())
                return false;

            // Accept points at speed < 0.1
            if (pt.getSpeed() < 0.1f) return true;

            // Network fixes are rejected only once more than 3 moving points were accepted, that
            // is from the 5th on.
            if (acceptedCnt > 3)
            {
                // Get expected speed (not used yet)
                estimateSpeed();
                pt.getSpeed();
            }

            // Add point to window
            synchronized (window)
            {
                window.add(pt);
                if (window.size() > 5) window.remove(0);
            }

            // Update stats
            acceptedCnt++;
            return true;
        }

        /**
         * Estimates a track point's speed from the last 5 points.
         * @return estimated speed
         */
        private float estimateSpeed()
        {
            // A window with no point faster than 0.1 leaves n at 0. The float divisions then give
            // NaN or infinity rather than throwing.
            float speed = 0;
            int n = 0;
            synchronized (window)
            {
                // With speeds 2 and 4 in slots 0 and 1: S=2, SN=6, QN=1, SP=4, n=2. So b1N=-2 and
                // b0N=-1, and the result falls back to Q/n = 3.
                float S = 0; float Q = 0;
                float SN = 0; float QN = 0;
                float SP = 0;
                for (int i = 0; i < window.size(); i++)
                {
                    float s = window.get(i).getSpeed();
                    if (s > 0.1f)
                    {
                        float d = i;
                        S += 1;
                        SN += s;
                        QN += d * d;
                        SP += d * s;
                        Q += s;
                        n++;
                    }
                }
                float b1N = SP - (S * SN / n);
                float b0N = QN - (S * S / n);
                if (b0N > 0) speed = b1N / b0N;
                else speed = Q / n;
            }
            return speed;
        }
    }

    /**
     * Binder instance.
     */
    public class ServiceBinder extends Binder
    {
        /**
         * Returns the live service object, so this only works for clients in the same process.
         */
        public TrackingService getService() { return TrackingService.this; }
    }

    /**
     * Constructor.
     */
    public TrackingService()
    {
        // Initialize
        reservedValue = 0;
        clientNames = new ArrayList<String>();    // Initialize clients
        handler = new Handler();                  // Handler bound to the service's looper

        // Initialize debug poll thread
        pollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                replayNextPoint();
                // Reschedules itself every DebugFlags.getGpsStep() until stopPolling removes it
                // from the handler.
                handler.postDelayed(this, DebugFlags.getGpsStep());
            }
        };

        // Initialize interface callback
        binder = new ServiceBinder();
        listeners = new ArrayList<TrackingListener>();

        // Initialize battery receiver
        batteryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Get battery level
                float batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Level and scale default to -1 when missing. Only the status reaches a decision;
                // a full battery counts as not charging.
                float batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Check if device is charging
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // Notify service
                onBatteryChanged(batteryPct, batteryScale, chargePlug);
            }
        };

        // Replay mode
        replayMode = DebugFlags.isFakeGps();
    }

    /**
     * Called after receiving an update about the charging status of the device.
     * @param batteryPct battery level
     * @param batteryScale battery scale
     * @param chargePlug battery status
     */
    private void onBatteryChanged(float batteryPct, float batteryScale, int chargePlug)
    {
        // True if we are charging
        charging = (chargePlug == BatteryManager.BATTERY_STATUS_CHARGING);

        // Manage updates
        updateBatteryMonitoring();
    }

    /**
     * Called to update the apps with the current position.
     * @param point position
     */
    private void notifyPoint(TrackPoint point)
    {
        // Share the point
        for (TrackingListener l : listeners)
        {
            // Each listener is isolated, so one throwing does not stop the rest from receiving the
            // point.
            try { l.onPoint(point); }
            catch (Exception e) { AppBase.getInstance().getLogger().logError(e, getClass()); }
        }
    }

    /**
     * Re-applies the battery monitoring preferences on the running service.
     */
    public static void refreshBatteryMonitoring()
    {
        // Skip if service is dead
        if (instance == null) return;

        // No-op while the service is not started, since instance is set only in onStartCommand.
        instance.updateBatteryMonitoring();
    }

    /**
     * Starts recording a new track with the given profile.
     */
    private void startNewTrip(ActivityProfile p)
    {
        // Skip if already recording
        if (recording) return;
        // Cleared so the new track saves from its first point.
        paused = false;

        // Start tracking
        profile = p;
        // Needs locationProvider, which only startGps creates. The GPS switches from the
        // preference rate to the profile rate here.
        locationProvider.startWithSettings(profile.getTInterval(), profile.getDInterval());

        // Start foreground service
        showNotification();

        // Prepare for recording
        setRecording(true);
    }

    /**
     * Creates the intent to launch when the user clicks the notification.
     * @param openTrackMenu unused
     * @return intent
     */
    private PendingIntent createContentIntent(boolean openTrackMenu)
    {
        // The flag is ignored; every call yields the same request code 0 with no flags.
        return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), 0);
    }

    /**
     * Reattaches the location listener if a resume is pending.
     */
    public static void resumeTracking()
    {
        // Skip if service is dead
        if (instance == null) return;

        // Resume now
        instance.reattachListener();
    }

    /**
     * Stops the GPS updates if no activities are hooked up and we are not recording.
     * @param makeTheCall if true then we will shutdown regardless
     */
    private void stopGpsIfIdle(boolean makeTheCall)
    {
        // Stop running thread if no one is waiting around
        if (clientNames.size() > 0) return;
        // Attached clients and an active recording keep updates running even when makeTheCall is
        // true.
        if (recording) return;

        // Skip if location updates aren't running
        if (!locationStarted) return;

        // Only the forced path skips the charging and smart-GPS checks below.
        if (!makeTheCall)
        {
            // Keep updates while charging
            if (charging) return;

            // Let's make it low-res just the same
            if (!Preferences.getInstance().isSmartGps())
            {
                // Drops to the fixed 30 / 15f settings instead of stopping; locationStarted stays
                // true.
                locationProvider.startWithSettings(30, 15f);
                return;
            }
        }

        // Unregister
        locationProvider.stopUpdates();
        locationStarted = false;
    }

    /**
     * Enables or disables recording the track.
     * @param record if true means that we're now recording
     */
    private void setRecording(boolean record)
    {
        // Skip if you can't
        if (replayMode) return;

        // Prepare for recording
        if (record)
        {
            // Prepare filter
            if (pointFilter == null) pointFilter = new PointFilter();
            // Reset so the network cutoff and speed window start over for every track.
            pointFilter.clear();

            // Start a new track
            track = new Track();

            // Set track type
            Preferences prefs = Preferences.getInstance();
            TrackingActivity.ActivityType actType = prefs.getActivityType();
            track.setActType(actType.getProfileId());
            // Type comes from preferences first. A running adventure overrides type, adventure
            // type and difficulty below.
            track.setAdvType(Adventure.ActivityType.fromTrackingType(actType).getCode());

            // Set difficulty to default
            track.setTrackTypeDif(1);

            // Set track properties from profile
            track.setColor(profile.getColor());
            track.setWidth(profile.getWidth());

            // Clone adventure params
            if (adventure != null)
            {
                track.setAdventureId(adventure.getId());
                Adventure.ActivityType advType = adventure.getType();
                track.setActType(TrackingActivity.ActivityType.fromAdventureType(advType).getProfileId());
                track.setAdvType(advType.getCode());
                track.setTrackTypeDif(adventure.getDifficulty());
            }
        }
        else adventure = null;

        // Set recording mode
        pointBatch = new TrackPointList();
        // Any unsaved points in the old batch are discarded, so stopTrip must flush before calling
        // this.
        recording = record;
    }

    /**
     * Shows the foreground notification.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    private void showNotification()
    {
        // Stop foreground service
        stopForeground(true);

        // Built once and reused; later calls only re-post it in the foreground.
        if (notificationBuilder == null)
        {
            // Create notification
            String ticker = super.getString(R.string.menu_tracking_notification);
            notificationBuilder = Notifications.createBuilderWithPriority(
                this, NotificationCompat.VISIBILITY_PRIVATE, NotificationManager.IMPORTANCE_MAX,
                NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapLoader.getDefaultIcon(this))
                .setSmallIcon(R.drawable.ic_notify_tracking)
                .setContentTitle(super.getString(R.string.app_name))
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
                .setContentIntent(createContentIntent(false))
                .setAutoCancel(false);
        }

        // Set notification
        startForeground(Shared.requestCodeGps, notificationBuilder.build());
    }

    /**
     * Polling function for the debug replay mode.
     */
    private void replayNextPoint()
    {
        // Skip if we are trying to actually track
        if (!replayMode) return;

        // Retrieve and post next point
        if (recording && pointIndex < track.getPointsCount()) pointIndex++;
        // The index advances only while recording, so otherwise the same point is re-sent every
        // tick. Past the last point get throws; the exception is printed each tick while polling
        // continues.
        try
        {
            TrackPoint pt = track.getPoints().get(pointIndex);
            notifyPoint(pt);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    // ================================== Location support ==========================================

    /**
     * Starts location updates.
     */
    private void startGps()
    {
        Preferences prefs = Preferences.getInstance();

        // Already running: just refresh the update settings unless recording
        if (locationStarted)
        {
            // While recording, the profile intervals set by startNewTrip are kept.
            if (!recording)
                locationProvider.startWithSettings(
                    prefs.getGpsTimeInterval(),
                    prefs.getGpsDistanceInterval());
            return;
        }

        // Check if gps is enabled
        LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        // A disabled GPS only notifies listeners, ignoring their exceptions; the provider is still
        // started.
        if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
            for (TrackingListener l : listeners)
                try
                {
                    l.onGpsDisabled();
                }
                catch (Exception e) { }

        // Start location provider
        locationProvider = new GpsTracker(this);
        locationProvider.setFixCallback(this);
        // Starts at the idle time interval, not getGpsTimeInterval.
        locationProvider.start(this,
            prefs.getGpsIdleTimeInterval(),
            prefs.getGpsDistanceInterval());

        // Grab last point
        lastPoint = locationProvider.getTrackPoint();
        // Seeds lastPoint so the first addPoint has a reference for duplicates and bearing.
        locationStarted = true;
    }

    /**
     * Loads the debug track from the database and starts replaying it.
     */
    private void startReplay()
    {
        // Load track
        pointIndex = 0;
        RetryingDatabase db = DatabaseManager.getAppPrimary();
        track = new Track();
        track.loadPointsByIdOrdered(db, DebugFlags.getTrackId(), DebugFlags.isTrackReverse());
        db.close();

        // Set point source
        for (TrackPoint t : track.getPoints()) t.setProvider("gps");

        // Skip if there are no points
        if (track.getPointsCount() == 0) return;

        // Start ticking
        notifyPoint(track.getPoints().get(0));
        // Point 0 is sent above; run() sends the next one at once and schedules the rest.
        pollRunnable.run();
    }

    /**
     * Stops polling the current track.
     */
    private void stopPolling()
    {
        // Stop looking for next point
        try { handler.removeCallbacks(pollRunnable); }
        catch (Exception e) { }
    }

    /**
     * Closes the current trip and starts waiting for the next to start.
     */
    private void stopTrip()
    {
        // Skip if nothing's going on
        if (!recording) return;

        // Return GPS to the normal update settings
        Preferences prefs = Preferences.getInstance();
        // Restores preference intervals in place of the profile ones.
        locationProvider.startWithSettings(
            prefs.getGpsTimeInterval(),
            prefs.getGpsDistanceInterval());

        // Save remaining points
        flushPoints(true);

        // Disable recording mode
        setRecording(false);
        // setRecording(false) does not clear the filter, so it is reset here.
        pointFilter.clear();

        // Stop foreground service
        stopForeground(true);
    }

    /**
     * Resumes updating the listeners with the next position.
     */
    private void reattachListener()
    {
        // No-op unless it's time
        if (!resumePending) return;
        // Cleared first so fixes from the restarted provider are no longer dropped by
        // onLocationChanged.
        resumePending = false;

        // Share a point immediately
        if (lastPoint != null) addPoint(lastPoint);

        // Recontact the location provider
        if (locationProvider != null)
        {
            locationProvider.startListening(this);
            if (profile != null) locationProvider.startWithSettings(
                                     profile.getTInterval(), profile.getDInterval());
        }
    }

    /**
     * Responds to battery monitoring settings changes.
     */
    private void updateBatteryMonitoring()
    {
        // Turn off if necessary
        if (!Preferences.getInstance().isSmartGps())
        {
            // With smart GPS off, updates always run and battery state is not watched. With it on,
            // the sticky ACTION_BATTERY_CHANGED is delivered right after registering.
            if (!locationStarted) startGps();
            if (batteryReceiverRegistered) unregisterBatteryReceiver();
        }
        else if (!batteryReceiverRegistered) registerBatteryReceiver();
    }

    /**
     * Registers the battery receiver if configured.
     */
    private void registerBatteryReceiver()
    {
        // Skip if not enabled in preferences
        if (!Preferences.getInstance().isSmartGps()) return;

        // Skip if already registered
        if (batteryReceiverRegistered) return;
        try
        {
            // Register battery receiver
            super.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Set only after a successful registration; a failed attempt leaves it false so a
            // later call retries.
            batteryReceiverRegistered = true;
        }
        catch (Exception e) { }
    }

    /**
     * Unregisters the battery receiver if necessary.
     */
    private void unregisterBatteryReceiver()
    {
        // Skip if not registered
        if (!batteryReceiverRegistered) return;
        try { super.unregisterReceiver(batteryReceiver); }
        catch (Exception e) { }
        // Cleared even if unregistering threw, so the next register call is not skipped.
        batteryReceiverRegistered = false;
    }

    /**
     * Called by the locator service to update its listeners about the GPS signal strength.
     * @param stat tracker status
     */
    @Override
    public void onFixLost() { }
    /**
     * A lost fix is not passed on; listeners only hear about updated fixes.
     */
    @Override
    public void onFixUpdated(GpsTracker.GpsFix stat)
    {
        for (TrackingListener l : listeners)
            try
            {
                l.onGpsStatus(stat);
            }
            catch (Exception e) {  AppBase.getInstance().getLogger().logError(e, getClass()); }
    }

    /**
     * Updates the current track and notifies listeners.
     * @param pt new point
     */
    @Override
    public void onLocationChanged(LocationSource src, TrackPoint pt)
    {
        // Avoid sharing the 1st point resumed
        if (resumePending) return;
        addPoint(pt);
    }

    @Override
    public void onProviderDisabled(LocationSource src, String provider) { }

    @Override
    public void onProviderEnabled(LocationSource src, String provider) { }

    @Override
    public void onStatusChanged(LocationSource src, String provider, int status, Bundle extras) { }

    @Override
    public void onSatellitesChanged(SatelliteList satellites)
    {
        for (TrackingListener l : listeners)
            try
            {
                l.onSatellitesUpdated(satellites);
            }
            catch (Exception e) {  AppBase.getInstance().getLogger().logError(e, getClass()); }
    }

    // --------------------------------- Public interface -----------------------------------------

    /**
     * Adds a point to the current trip.
     * @param pt new point
     */
    public void addPoint(TrackPoint pt)
    {
        // Skip of no point given
        if (pt == null) return;

        // Drop points that fail any test
        if (recording)
        {
            // Validity and filter tests apply only while recording; otherwise any non-null point
            // goes on.
            if (!pt.hasFix()) return;
            if (!pointFilter.accept(pt)) return;
        }

        // Estimate bearing for the point
        if (lastPoint == null)
        {
            if (pt.hasBearing()) bearing = pt.getBearing();
        }
        else
        {
            // Skip duplicate points
            if (lastPoint.isSameAs(pt)) return;

            float lastBearing = lastPoint.bearingTo(pt);
            if (lastBearing == 0) lastBearing = pt.getBearing();
            if (lastBearing != 0) bearing = lastBearing;
            // The point's own bearing is overwritten with the service's running bearing.
            pt.setBearing(bearing);
        }

        // Remember last point
        lastPoint = pt;

        // Notify listeners
        notifyPoint(pt);

        // Skip unless recording and not paused
        if (!recording || paused) return;

        // Save point batch 25 points at a time
        if (pointBatch == null) pointBatch = new TrackPointList();
        pointBatch.add(pt);
        // The 25th point triggers a background save of the batch.
        if (pointBatch.size() < 25) return;

        // Save batch
        flushPoints(false);
    }

    /**
     * Saves the given points to the database.
     * @param list point batch
     */
    private void saveTrackPoints(TrackPointList list)
    {
        RetryingDatabase db = DatabaseManager.getSecondarySecondary();
        // Each call opens and closes its own database handle. It runs on whichever thread
        // flushPoints chose.
        for (TrackPoint pt : list) pt.save(db, 0);
        db.close();
    }

    // =================================== Interface =============================================

    /**
     * Adds the given event listener.
     * @param l event listener to add
     */
    public void addListener(TrackingListener l) { listeners.add(l); }

    /**
     * Starts the next trip.
     */
    public void startTrip(ActivityProfile p)
    {
        // Restart the replay in replay mode
        if (replayMode)
        {
            // Replay ignores the profile; it rewinds and sets recording without touching the
            // stored track.
            pointIndex = 0;
            recording = true;
        }
        else startNewTrip(p);
    }

    /**
     * Starts the given adventure.
     * @param p activity profile
     * @param advId adventure id
     */
    public void startAdventure(ActivityProfile p, long advId)
    {
        // Grab the adventure
        adventure = new Adventure(advId);

        // Start tracking
        startTrip(p);
    }

    /**
     * Adds the given client to the stack if it's not already there.
     * @param client client
     */
    public synchronized void addClient(Class<?> client)
    {
        // Matched by class name, so repeated adds leave one entry and a single removeClient undoes
        // them.
        for (String c : clientNames) if (c.equals(client.getName())) return;
        clientNames.add(client.getName());
    }

    /**
     * Stops location updates if no other activities are attached.
     * @param makeTheCall if true then we will shutdown regardless
     */
    public void stopUpdates(boolean makeTheCall)
    {
        if (replayMode) stopPolling();
        else stopGpsIfIdle(makeTheCall);
    }

    /**
     * Removes the given event listener.
     * @param l listener
     */
    public void removeListener(TrackingListener l) { listeners.remove(l); }

    /**
     * Removes the given client from the client stack.
     * @param client client class
     */
    public synchronized void removeClient(Class<?> client)
    {
        // Find matching client
        int at = -1;
        // Removes the one matching entry; an unknown client is ignored.
        for (int c = 0; c < clientNames.size(); c++)
            if (clientNames.get(c).equals(client.getName()))
            {
                at = c;
                break;
            }

        // Ignore it if not in there
        if (at < 0) return;

        // Remove client
        clientNames.remove(at);
    }

    /**
     * Saves all unsaved points to the database.
     * @param forceWait if true the points are saved on the calling thread
     */
    public synchronized void flushPoints(boolean forceWait)
    {
        // Skip if no points to save
        if (pointBatch == null || pointBatch.size() == 0) return;

        // Save points
        final TrackPointList lst = pointBatch;
        // Synchronous save on the caller's thread; pointBatch becomes null and addPoint recreates
        // it.
        if (forceWait)
        {
            pointBatch = null;
            saveTrackPoints(lst);
        }
        else
        {
            // The new thread owns lst; a fresh batch takes its place so later points go elsewhere.
            new Thread(new Runnable()
            {
                public void run() { saveTrackPoints(lst); }
            }).start();
            pointBatch = new TrackPointList();
        }
    }

    /**
     * Enables location tracking.
     */
    public void startTracking()
    {
        if (replayMode) startReplay();
        else startGps();
    }

    /**
     * Shuts down location services.
     */
    public void stopTracking()
    {
        // Outside replay, GPS still stays on while clients remain or a track is recording.
        stopUpdates(true);
    }

    /**
     * Stops recording the track.
     */
    public void stopRecording()
    {
        if (replayMode)
        {
            pointIndex = 0;
            recording = false;
        }
        else stopTrip();
    }

    /**
     * Pauses saving points to the database.
     */
    public void pauseSaving()
    {
        paused = true;
    }

    /**
     * Resumes trip recording.
     */
    public void resumeSaving()
    {
        paused = false;
    }

    /**
     * Clears the current track data.
     */
    public void clearTrack()
    {
        if (replayMode) return;
        track = null;
    }

    /**
     * Retrieves the current track.
     * @return track
     */
    public Track getTrack()
    {
        // In replay mode callers always get a fresh empty track, never the debug track.
        if (replayMode) return new Track();
        return track;
    }

    /**
     * Retrieves the last track position.
     * @return last point
     */
    public TrackPoint getLastPoint() { return lastPoint; }

    /**
     * Returns true while recording the current track.
     * @return true while recording
     */
    public boolean isRecording() { return recording; }

    /**
     * Saves the pending points in the background.
     */
    public void flush() { flushPoints(false); }

    /**
     * Releases the binder.
     */
    public void releaseBinder() { binder = null; }

    @Override
    public IBinder onBind(Intent arg0) { return binder; }

    @Override
    public void onDestroy()
    {
        // Stop recording if still running
        if (recording) stopRecording();

        // Stop location updates
        clientNames.clear();
        stopUpdates(true);

        // Stop the notification
        try { stopForeground(true); }
        catch (Exception e) { }

        // Unregister battery level receiver
        unregisterBatteryReceiver();

        // Turn the light out
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Remember singleton instance
        TrackingService.instance = this;

        // Catch all crashes
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

        // Initialize filter
        pointFilter = new PointFilter();

        // Restart the service if it gets killed
        return START_STICKY;
    }
}
