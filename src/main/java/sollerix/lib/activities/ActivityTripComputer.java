/*
 * Shows a live or recorded trip as a dashboard of speed, distance, altitude, elapsed times, a GPS
 * signal icon, a battery icon and a heading. onCreate picks the data source: a TripRecord built
 * from a trip id in the intent, or else the running TripService or Tracker, which gets this
 * activity as its listener so that onTripPoint and onSatellitesUpdated both redraw through
 * updateTrip. Satellite counts and the last bearing stay in fields between updates, and the shared
 * NumberFormat has its decimal count set again before each group of values. The tracker is
 * attached and the battery receiver registered in onResume, and both are undone in onPause.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.DirectionControl;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.GpsTracker.GpsFix;
import sollerix.lib.gps.SatelliteInfo;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TripRecord;
import sollerix.lib.maps.data.adventures.TrackStats;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingCallback;
import sollerix.lib.tracking.TrackingCallback.ServiceListener;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TripService;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class ActivityTripComputer extends BaseActivity implements ServiceListener {
	private TextView timeView, timeMoveView, timeStillView, dist2dView, dist3dView;
	private TextView m5View, m6View, altView, altDescView;
	private TextView txtSpeed, txtSpeedMax, txtSpeedMin, txtSpeedAvg, txtAltMax, txtAltMin, txtAltAsc;
	private TextView txtBearing, txtDirection;
	private NumberFormat numberFormat;
	private DirectionControl directionControl;
	private ImageView batteryImage;
	private ImageView signalImage;
	/**
	 * Last known heading in degrees, starting at 0; a track point without a bearing leaves it
	 * unchanged, so the arrow and label keep the previous heading.
	 */
	private float bearing;
	/**
	 * Stays null when a recorded trip is shown or when neither tracking source exists; in that
	 * case nothing is attached, detached or redrawn from satellite updates.
	 */
	private TrackingCallback tracker;
	/**
	 * Set in onCreate before the first updateTrip call, because battery and signal icons are
	 * looked up by name in this package.
	 */
	private String packageName = "";
	/**
	 * fixCount counts satellites used in the fix and totalFixes counts every satellite listed;
	 * onSatellitesUpdated writes both and updateTrip reads them.
	 */
	private int fixCount = 0;
	private int totalFixes = 0;
	private final static String type = "drawable";
	private final static String lowPrefix = "low_";
	private final static String highPrefix = "high_";
	private final static String emptyPrefix = "";

	private TextView setTextById(int id, String text) {
		TextView tv = (TextView)findViewById(id);
		tv.setText(text);
		return tv;
	}
    
	/**
	 * Takes seconds and splits them into hours, minutes and seconds; negative input shows as
	 * 00:00:00. Example: 3725 gives m=62, h=1, m=2, then d=3725-120-3600=5, so "01:02:05".
	 */
	private String formatDuration(long d) {
		if (d < 0)
			d = 0;
		int m = (int)d / 60;
		int h = m / 60;
		m -= h * 60;
		d -= (m * 60) + h * 3600;
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, d);
	}

	/**
	 * Builds a drawable name from the charge percent and resolves it by name, so a drawable must
	 * exist for each percent that can occur. Example: level 45 of scale 100 gives
	 * "stat_sys_battery_45", or "stat_sys_battery_charge_anim45" while charging.
	 */
	private void updateBattery(float level, float scale, int charging) {
		int battLevel = (int)((level / scale) * 100);
		String s = "stat_sys_battery_" + battLevel;
		if (charging == BatteryManager.BATTERY_STATUS_CHARGING)
			s = "stat_sys_battery_charge_anim" + battLevel;

		// Unknown and full status replace any name built above, whatever the level.
		if (charging == BatteryManager.BATTERY_STATUS_UNKNOWN)
			s = "stat_sys_battery_unknown";
		else if (charging == BatteryManager.BATTERY_STATUS_FULL)
			s = "stat_sys_battery_charge_animfull";

		batteryImage.setImageResource(getResources().getIdentifier(s, type, packageName));
	}

	/**
	 * Registered for the battery-changed broadcast in onResume; that broadcast is sticky, so the
	 * icon gets the current state as soon as the receiver is registered.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			updateBattery(level, scale, status);
		}
	};
	
	private TextView setTextByIdCopy(int id, String text) {
		TextView tv = (TextView)findViewById(id);
		tv.setText(text);
		return tv;
	}
	
	/**
	 * Both distance labels show the short unit below 1000 and the long unit from 1000 up, matching
	 * the scaling in updateTrip.
	 */
	private void updateDistanceUnit(int dist) {
		String s;
		if (dist < 1000)
			s = TrackingData.getAltitudeUnit();
		else
			s = TrackingData.getLongDistanceUnit();
		m5View.setText(s);
		m6View.setText(s);
	}

	private TextView initValueView(int id) {
		return setTextById(id, "0");
	}
	
	/**
	 * Caches every value view and resets it to its starting text; it must run before updateTrip,
	 * which writes through these fields.
	 */
	private void initViews() {
		numberFormat = NumberFormat.getInstance();
		timeView = setTextById(R.id.txtTime, "00:00:00");
		timeMoveView = setTextById(R.id.txtTimeMove, "00:00:00");
		timeStillView = setTextById(R.id.txtTimeStill, "00:00:00");
		txtSpeed = initValueView(R.id.txtSpeed);
		m5View = initValueView(R.id.txtM5);
		m6View = initValueView(R.id.txtM6);		
		dist2dView = initValueView(R.id.txtDist2d);
		dist3dView = initValueView(R.id.txtDist3d);
		txtSpeedMin = initValueView(R.id.txtSpeedMin);
		txtSpeedMax = initValueView(R.id.txtSpeedMax);
		txtSpeedAvg = initValueView(R.id.txtSpeedAvg);
		altView = initValueView(R.id.txtAlt);
		txtAltMin = initValueView(R.id.txtAltMin);
		txtAltMax = initValueView(R.id.txtAltMax);
		altDescView = initValueView(R.id.txtAltDesc);
		txtAltAsc = initValueView(R.id.txtAltAsc);
		initUnitLabels();
		txtBearing = (TextView)findViewById(R.id.txtBearing);
		txtBearing.setText("");
		txtDirection = (TextView)findViewById(R.id.txtDirection);
		txtDirection.setText("");
	}

	private TextView initBlankView(int id) {
		return setTextByIdCopy(id, "");
	}
	
	/**
	 * The speed unit goes on four labels and the meter unit on five; the call at the end sets the
	 * two distance labels to the short unit.
	 */
	private void initUnitLabels() {
		String s = TrackingData.getSpeedUnit();
		initBlankView(R.id.txtKmp).setText(s);
		initBlankView(R.id.txtKmp1).setText(s);
		initBlankView(R.id.txtKmp2).setText(s);
		initBlankView(R.id.txtKmp3).setText(s);
		s = TrackingData.getMeterUnit();
		initBlankView(R.id.txtM).setText(s);
		initBlankView(R.id.txtM1).setText(s);
		initBlankView(R.id.txtM2).setText(s);
		initBlankView(R.id.txtM3).setText(s);
		initBlankView(R.id.txtM4).setText(s);
		updateDistanceUnit(0);
	}
	
	private void openGpsInfo() {
		super.startActivity(new Intent(this, ActivityGpsInfo.class));		
	}
	
	private void setFractionDigits(int i) {
		numberFormat.setMinimumFractionDigits(i);
		numberFormat.setMaximumFractionDigits(i);		
	}

	private void openBatteryUsage() {
		Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		// Starts the battery usage screen only when some activity resolves the intent, so
		// startActivity is not given an intent that nothing can handle.
		if (getPackageManager().resolveActivity(intent, 0) != null)
			super.startActivity(intent);		
	}
	
	@Override
	public void onGpsStatus(GpsFix fix) {
	}
	
	@Override
	public void onSatellitesUpdated(SatelliteList satellites) {
		// totalFixes takes the size of the whole list, and fixCount only the satellites that
		// report being used in the fix.
		totalFixes = satellites.size();
		fixCount = 0;
		for (SatelliteInfo s : satellites) {
			if (s.getUsedInFix())
				fixCount++;
		}
		
		// Without a tracker there is no live point to redraw, so only the counts are stored.
		if (tracker == null)
			return;		
		updateTrip(tracker.getLastPoint(), tracker.getTripData());
	}
	
	/**
	 * Redraws every value from the trip statistics and the given point, falling back to the trip's
	 * own point; with neither there is nothing to draw and all views keep their values.
	 */
	@SuppressLint("SetTextI18n")
	protected void updateTrip(TrackPoint tp, TrackStats trip) {
		if (tp == null)
			tp = trip.getTrackPoint();
		if (tp == null)
			return;

		// By default signal quality comes from the current live fix and the fix counts as good.
		double pdop = GpsTracker.currentFix().pdop;
		boolean fixOk = true;
		float accuracy = -1;

		// While the tracker is suspended, quality comes from the stored point instead: the fix is
		// good only if pdop is between -1 and 30 and accuracy between -1 and 10, both exclusive.
		if (tracker != null && tracker.isSuspended()) {
			pdop = tp.getPdop();
			accuracy = tp.getAccuracy();
			if (pdop > -1 && pdop < 30.0 && accuracy > -1 && accuracy < 10)
				fixOk = true;
			else
				fixOk = false;
		}
		
		// Speeds use exactly one decimal; the same format stays in force for distances from 1000
		// up.
		setFractionDigits(1);
		txtSpeed.setText(numberFormat.format(trip.getSpeed()));
		txtSpeedMin.setText(numberFormat.format(trip.getMinSpeed()));
		txtSpeedAvg.setText(numberFormat.format(trip.getAvgSpeed()));
		txtSpeedMax.setText(numberFormat.format(trip.getMaxSpeed()));

		int distance = trip.getDistance();
		updateDistanceUnit(distance);
		// Below 1000 the value is shown unscaled with no decimals. From 1000 up it is shown in
		// thousands with one decimal, so 2500 shows as 2.5.
		int m = 1000;
		if (distance < 1000)
			m = 1;
		if (m == 1)
			setFractionDigits(0);
		dist2dView.setText(numberFormat.format(distance / (double) m));
		// The 3D distance uses the divisor chosen from the 2D distance, so with 2D 990 and 3D 1010
		// the 3D value shows as 1010 with no decimals, under the short unit.
		dist3dView.setText(numberFormat.format(trip.getDistance3d() / (double) m));
		// Altitudes, ascent and descent are shown as whole numbers.
		setFractionDigits(0);

		altView.setText(numberFormat.format(tp.getAltitude()));		
		txtAltMax.setText(numberFormat.format(trip.getMaxAltitude()));
		txtAltMin.setText(numberFormat.format(trip.getMinAltitude()));		
		txtAltAsc.setText(numberFormat.format(trip.getAscent()));
		altDescView.setText(numberFormat.format(trip.getDescent()));
		// Total time is moving plus stopped time, not a separate clock.
		timeView.setText(formatDuration(trip.getMovingTime() + trip.getStoppedTime()));
		timeMoveView.setText(formatDuration(trip.getMovingTime()));
		timeStillView.setText(formatDuration(trip.getStoppedTime()));
		
		// signal level 0..3 from precision, else accuracy, else satellite count
		int signal = 1;
		// pdop is cut to an integer before comparing, so 5.9 counts as 5 and gives level 2; 2.4
		// gives 3, and 6 or more keeps the starting level 1.
		if (pdop > -1) {
			int qual = (int)pdop;
			if (qual < 3)
				signal = 3;
			if (qual >= 3 && qual <= 5)
				signal = 2;
		} else if (accuracy > -1) {
			// Reached only when pdop is -1 or lower; accuracy is above -1 only when the suspended
			// branch set it. Up to 20 gives 3, 21 to 40 gives 2, and more keeps 1.
			int qual = (int)accuracy;
			if (qual <= 20)
				signal = 3;
			if (qual > 20 && qual <= 40)
				signal = 2;
		} else {
			// With neither precision nor accuracy, the level comes from the number of satellites
			// listed: none gives 0, one to three give 1, more than three give 2.
			signal = 0;
			if (totalFixes > 0) {
				signal = 1;
				if (totalFixes > 3)
					signal = 0;
				// Example: totalFixes 5 is set to 1, then 0 by the check above, then 2 here.
				if (totalFixes > 3 && totalFixes <= 6)
					signal = 2;
				if (totalFixes > 6)
					signal = 2;
			} 
		}
		
		// The high variant needs more than three satellites in the fix and a good fix; level 0
		// drops the prefix.
		String q = lowPrefix;
		if (fixCount > 3 && fixOk)
			q = highPrefix;
		
		if (signal == 0) 
			q = emptyPrefix;
		// Example: pdop 2.4 with 5 satellites in the fix resolves "satellite_signal_high_3".
		signalImage.setImageResource(getResources().getIdentifier("satellite_signal_" + q + signal, type, packageName));
		
		// With a poor stored fix, the heading, arrow and direction label keep their earlier
		// values.
		if (!fixOk)
			return;

		
		if (tp.hasBearing())
			bearing = tp.getBearing();
		directionControl.setOrientation(bearing);

		setFractionDigits(0);		
		txtBearing.setText(numberFormat.format(bearing) + "\u00B0");
		
		int s;
		// Sixteen sectors of 22.5 degrees, each centred on a multiple of 22.5; 348.75 and up wraps
		// to the first label. Example: 100 degrees is at least 78.75 but below 101.25, so
		// label_direction_5.
		if (bearing < 11.25f)
			s = R.string.label_direction_1;
		else if (bearing < 33.75f)
			s = R.string.label_direction_2;
		else if (bearing < 56.25f)
			s = R.string.label_direction_3;
		else if (bearing < 78.75)
			s = R.string.label_direction_4;		
		else if (bearing < 101.25)
			s = R.string.label_direction_5;				
		else if (bearing < 123.75)
			s = R.string.label_direction_6;						
		else if (bearing < 146.25)
			s = R.string.label_direction_7;								
		else if (bearing < 168.75)
			s = R.string.label_direction_8;								
		else if (bearing < 191.25)
			s = R.string.label_direction_9;								
		else if (bearing < 213.75)
			s = R.string.label_direction_10;										
		else if (bearing < 236.25)
			s = R.string.label_direction_11;										
		else if (bearing < 258.75)
			s = R.string.label_direction_12;																
		else if (bearing < 281.25)
			s = R.string.label_direction_13;																
		else if (bearing < 303.75)
			s = R.string.label_direction_14;																
		else if (bearing < 326.25)
			s = R.string.label_direction_15;																
		else if (bearing < 348.75)
			s = R.string.label_direction_16;																	
		else 
			s = R.string.label_direction_1;
		
		txtDirection.setText(s);
	}

	@Override
	protected boolean interceptBackPressed() {
		return false;
	}

	@Override
	public void onTripPoint(TrackPoint trackPoint, TrackStats trip) {
		updateTrip(trackPoint, trip);
	}

	/**
	 * Runs initViews again, so every value view returns to its starting text until the next
	 * update.
	 */
	@Override
	public void disablePermanentMenuKey() {
		initViews();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = super.getWindow(); 

		// API level 21 and up: black status and navigation bars drawn by the window itself.
		if (Build.VERSION.SDK_INT > 20) { 
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); 
	        window.setStatusBarColor(Color.BLACK);
	        window.setNavigationBarColor(Color.BLACK);
		} 
		
		// Window features must be requested before setContentView adds content, or Android throws.
		window.requestFeature(Window.FEATURE_ACTION_BAR);			
		super.hideActionBar();		
		super.setContentView(R.layout.activity_trip_computer);
		
		// Needed before updateTrip below, which resolves the signal drawable in this package.
		packageName = getApplicationInfo().packageName;

		batteryImage = (ImageView)findViewById(R.id.imgBattery);
		batteryImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openBatteryUsage();				
			}
		});
		signalImage = (ImageView)findViewById(R.id.imgSignal);
		signalImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openGpsInfo();				
			}
		});
		
		initViews();
		// Assigned before updateTrip, which sets the arrow orientation through this field.
		directionControl = (DirectionControl)findViewById(R.id.imgDirection);
		directionControl.setArrowHighlight(true);
		Intent intent = super.getIntent();
		TripRecord trip = null;
		if (intent != null) {
			// A trip id of 0 means no recorded trip was asked for, and the live tracker is used.
			long t = intent.getLongExtra("cmd_trip", 0);
			if (t != 0)
				trip = new TripRecord(t);
		}

		if (trip == null) {
			// The tracking service comes first; Tracker is the fallback, and with neither the
			// screen stays at its starting values.
			tracker = TripService.getInstance();
			if (tracker == null)
				tracker = Tracker.getInstance();
			
			if (tracker == null)
				return;
			
			// Draws the current state at once, then registers for further points.
			updateTrip(tracker.getLastPoint(), tracker.getTripData());		
			tracker.setListener(this);				
		} else {
			// A recorded trip is drawn once from its own statistics and point, with no listener.
			updateTrip(null, trip);
		}
	}
	
	@Override
	protected void onPause() {
		// Undoes the attach and registration made in onResume; unregistering a receiver that is
		// not registered throws, so the two methods must stay paired.
		if (tracker != null)
			tracker.detach();
		super.unregisterReceiver(batteryReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tracker != null)
			tracker.attach();
        super.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
	}
}
