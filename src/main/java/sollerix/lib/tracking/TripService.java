package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TrackStats;
import sollerix.lib.maps.data.adventures.TripRecord;
import sollerix.lib.statusbar.StatusBarHelper;
import sollerix.lib.utils.Notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Foreground service that binds to TrackingService and accumulates TrackingData from its points.
 * It saves a trip record every 25 accepted points, on reset and on stop.
 */
public class TripService extends Service implements TrackingService.TrackingListener, TrackingCallback, ServiceConnection 
{
    // Instance
    private static TripService instance;
    
    // Fields
    private TrackingService   service = null;    // Tracking service
    private TripBinder        binder;            // Client interface
    private ServiceListener   listener;          // Event listener
    private String            resetAction;       // Reset button action
    private String            stopAction;        // Stop button action
    private NotificationCompat.Builder notification;      // Foreground service notification
    private TrackingData      tripData;          // Trip data
    private int               pointCount;        // Points received so far
    private long              tripId;            // Trip ID

    /**
     * Binder instance.
     */
    public class TripBinder extends Binder
    {
    }
    
    /**
     * Constructor.
     */
    public TripService()
    {
        // Create controls
        binder = new TripBinder();
        
        // Initialize actions
        stopReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { shutdownTrip(); }
		};
		// Created here but registered only in onStartCommand, once the action strings exist.
		resetReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { onResetRequested(); }
		};
	    
        // Create trip
        tripData = new TrackingData();
    }
    
    /**
     * @return the singleton instance or null if not running
     */
    public static TripService getInstance()
    {
    	// Null until onStartCommand runs and again after onDestroy.
    	if (instance == null) return null;
    	return TripService.instance;
    }

    // Receivers for the notification buttons
	private BroadcastReceiver stopReceiver;
	private BroadcastReceiver resetReceiver;
    
	/**
     * Stops the trip, saves it and shows the results.
     */
	private void shutdownTrip()
    {
	    // Stop listening for events
	    if (service != null) service.removeListener(this);
	    // unbindService does not trigger onServiceDisconnected, so service stays set and detach
	    // below still reaches it.
	    super.unbindService(this);
	    
	    // Unregister broadcast receivers
	    try { super.unregisterReceiver(resetReceiver); } 
        catch (Exception e) { }
	    // Wrapped because unregistering a receiver that is not registered throws.
	    try { super.unregisterReceiver(stopReceiver); }
	    catch (Exception e) { }

	    // Disconnect from tracking service
	    detach();
	    
	    // Make sure trip is saved
		saveTripData();
		
		// Bring up results
		Intent result = new Intent(this, ActivityTripComputer.class);
		// Required to start an activity from a service context.
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		result.putExtra("no_anim", true);
		super.startActivity(result);
		
		// Disable the service
	    super.stopForeground(true);
	    super.stopSelf();
	    
	    // Hide all status bars
	    try { StatusBarHelper.setStatusBarExpanded(this, false); }
	    catch (Exception e2) { }
    }
    
    /**
     * Shows the foreground notification with the reset and stop buttons.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    private void showNotification()
    {
		// Stop foreground service
		stopForeground(true);
		
		// Show new notification
		if (notification == null)
		{
			// Create collapsed view
	    	RemoteViews collapsed = new RemoteViews(getPackageName(),
			    R.layout.notification_trip_service_colapsed);
	    	// Both views carry the same reset and stop intents. They differ by action, so request
	    	// code 0 does not merge them.
	    	collapsed.setOnClickPendingIntent(R.id.imgReset, createResetIntent());
	    	collapsed.setOnClickPendingIntent(R.id.imgStop, createStopIntent());

	    	// Create expanded view
	    	RemoteViews expanded = new RemoteViews(getPackageName(),
			    R.layout.notification_trip_service_expanded);
	    	expanded.setOnClickPendingIntent(R.id.imgReset, createResetIntent());
	    	expanded.setOnClickPendingIntent(R.id.imgStop, createStopIntent());

	    	// Create new notification
			notification = Notifications.createBuilderWithPriority(this, NotificationCompat.VISIBILITY_PRIVATE,
					NotificationManager.IMPORTANCE_MAX, NotificationCompat.PRIORITY_MAX)
				.setSmallIcon(R.drawable.ic_notify_tripping)
				.setContentTitle(super.getString(R.string.app_name))
				.setContentIntent(createOpenIntent())
				.setContent(collapsed)
				.setCustomBigContentView(expanded)
				.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setAutoCancel(false);
		}
		
		// Set notification
		super.startForeground(Shared.requestCodeExport, notification.build());
    }
    
    /**
     * Creates the pending intent that is launched by clicking on the notification.
     * @return intent
     */
    private PendingIntent createOpenIntent()
    {
    	// Open the trip computer
    	Intent open = new Intent(this, ActivityTripComputer.class);
    	open.putExtra("no_anim", true);
    	// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
    	// identity.
    	return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Creates the pending intent that is launched by clicking on the reset button.
     * @return intent
     */
    private PendingIntent createResetIntent()
    {
    	// resetAction must already be set, which onStartCommand does before showNotification.
    	return PendingIntent.getBroadcast(this, 0, new Intent(resetAction),
    		PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Creates the pending intent that is launched by clicking on the stop button.
     * @return intent
     */
    private PendingIntent createStopIntent()
    {
    	return PendingIntent.getBroadcast(this, 0, new Intent(stopAction),
    		PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Resets the current trip stats.
     */
	private void onResetRequested() 
	{
		// Save data and reset timer
		saveTripData();
		// Stats up to the reset are saved first, then cleared; the next save starts a new trip.
		tripData.reset();
		tripId = 0;

		// Notify listener
		if (listener != null) listener.disablePermanentMenuKey();
	}
    
    /**
     * Saves the trip data.
     */
    private synchronized void saveTripData()
    {
        // The id returned by saveWithId is kept and passed to the next save.
        tripId = new TripRecord(tripData).saveWithId(tripId);
    }

	@Override
	public void onGpsDisabled() 
	{
	}

	@Override
	public void onGpsStatus(GpsTracker.GpsFix stat) 
	{
	}

	@Override
	public void onSatellitesUpdated(SatelliteList lst) 
	{
	}

	@Override
	public void setListener(ServiceListener listener) 
	{
        this.listener = listener;
	}

	@Override
	public void attach() 
	{
        // No-op until onServiceConnected supplies the tracking service. Failures are ignored.
        if (service == null) return;

		// Request updates from the service
	    try
	    {
            service.addClient(TripService.class);
            service.startTracking();
	    }
	    catch (Exception e) { }
	}

    @Override
    public synchronized void onPoint(TrackPoint pt)
    {
        // Add point to trip and skip it was dropped
        if (!tripData.addPoint(pt)) return;

        // Notify listener
        if (listener != null) listener.onTripPoint(pt, tripData);

        // Save trip every 25 points
        pointCount++;
        // Counts only points TrackingData accepted; the 25th triggers a save and restarts the
        // count.
        if (pointCount < 25) return;
        saveTripData();
        pointCount = 0;
    }

	@Override
	public void detach() 
	{
        // Removes this client and lets TrackingService stop GPS if nothing else needs it.
        if (service == null) return;
		try
		{
	        service.removeClient(TripService.class);
	        service.stopUpdates(false);
		}
		catch (Exception e) { }
	}

	@Override
	public TrackStats getTripData() 
	{
		return getTrackingData();
	}

	/**
	 * @return the trip data
	 */
	public TrackingData getTrackingData()
	{
		return tripData;
	}

	@Override
	public boolean isSuspended() 
	{
		// This service never reports itself suspended.
		return false;
	}

	@Override
	public TrackPoint getLastPoint() 
	{
		return tripData.getTrackPoint();
	}

	@Override
	public IBinder onBind(Intent arg0) 
    {
    	return binder;
    }
    
    @Override
    public void onDestroy() 
    {
    	// Receivers and the binding are released here as well as in shutdownTrip.
    	if (service != null) service.removeListener(this);
    	try { super.unbindService(this); }
    	catch (Exception e) { }
    	try { super.unregisterReceiver(resetReceiver); }
    	catch (Exception e) { }
    	try { super.unregisterReceiver(stopReceiver); }
    	catch (Exception e) { }
    	TripService.instance = null;
    }

    @Override
    public void onServiceConnected(ComponentName service1, IBinder service2) 
    {
        // Grab tracking service
        this.service = ((TrackingService.ServiceBinder)service2).getService();
        // Registered before attach so points from startTracking are not missed.
        service.addListener(this);

    	// Attach listeners
    	attach();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) 
    {
        // Release tracking service
        if (service != null) 
        {
            // Stop listening for events
            service.removeListener(this);

            // After this TrackingService.onBind returns null for later binds.
            service.releaseBinder();
            service = null;
        }
    }

    /**
     * Starts the trip service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	    // Remember service instance
        TripService.instance = this;

    	// Catch all crashes
		Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

        // Build unique broadcast actions
        int actionSuffix = Shared.AppConfig.getUniqueId() + Shared.requestCodeMap;
        // Action names carry the unique id; the receivers match only these exact strings.
        resetAction = "resetTrip" + actionSuffix;
        stopAction = "stopTrip" + actionSuffix;

        // Startup
        showNotification();
		// BIND_AUTO_CREATE creates TrackingService if needed. Binding alone does not run its
		// onStartCommand, so its static instance stays null.
		super.bindService(AppBase.getInstance().newTrackingIntent(), this, Service.BIND_AUTO_CREATE);

    	// Add receivers
    	super.registerReceiver(resetReceiver, new IntentFilter(resetAction));
    	super.registerReceiver(stopReceiver, new IntentFilter(stopAction));

    	// Restart the service if it gets killed
    	return START_STICKY;
    }
}
