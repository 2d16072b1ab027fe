/*
 * Shows live GPS status for the device: it binds to the tracking service, registers itself as a
 * listener, and turns the fix, satellite and track point callbacks into text readouts and a
 * satellite view. An orientation sensor is registered in onResume and unregistered in onPause, and
 * it feeds heading readings through a filter. Each reading becomes one or two rotation arcs queued
 * in a list, which animateNextSegment plays one after another, chaining through each animation's
 * end callback. One NumberFormat is shared by every readout, so each writer sets its fraction
 * digits right before formatting. Binding also registers TripService as a client and starts
 * tracking, and a back press removes that client and unbinds.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.Shared.CoordinatesType;
import sollerix.lib.controls.ArcSegment;
import sollerix.lib.controls.GpsStatusView;
import sollerix.lib.controls.HeadingFilter;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TripService;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * GPS information display activity
 */
public class ActivityGpsInfo extends BaseActivity implements TrackingService.TrackingListener, ServiceConnection {

    private TextView satellitesText;
    private TextView fixTypeText;
    private TextView errorText;
    private TextView headingText;
    private TextView speedText;
    private TextView altitudeText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView dopText;

    private Display display;
    private GpsStatusView gpsStatusView;
    private HeadingFilter headingFilter;

    /**
     * Holds the last filtered heading in degrees; -1000 marks that no heading has been drawn yet,
     * which makes the first reading animate from zero.
     */
    private float lastHeading = -1000;
    /**
     * Default format kept when the stored preference is missing or does not parse as a number.
     */
    private Shared.CoordinatesType coordinatesType = Shared.CoordinatesType.DMM;
    /**
     * Created in onCreate with the US locale, so decimals always use a dot; each caller changes
     * its digit settings before use.
     */
    private NumberFormat numberFormat;
    private TrackPoint lastTrackPoint;
    /**
     * FIFO queue of pending rotations: updateHeading appends at the end and animateNextSegment
     * removes from index 0.
     */
    private ArrayList<ArcSegment> arcs;
    /**
     * When true, animations last eight times longer and ease in and out; nothing shown here sets
     * it to true.
     */
    private boolean smoothAnimation = false;

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only orientation events are handled; any exception from updateHeading is swallowed,
            // so a bad reading is dropped without stopping later ones.
            int sensortype = event.sensor.getType();
            if (sensortype == Sensor.TYPE_ORIENTATION) {
                try {
                    updateHeading(event.values);
                } catch (Exception ignore) {
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int arg1) {
        }
    };

    private TrackingService trackingService = null;
    private boolean serviceBound = false;

    @SuppressWarnings("SameParameterValue")
    private void setTextById(int id, String value) {
        // Views missing from the inflated layout are skipped instead of throwing.
        TextView tv = findTextView(id);
        if (tv == null)
            return;
        tv.setText(value);
    }

    private void updateHeading(float[] values) {
        // Installs the app logger as the default uncaught exception handler on every heading
        // update.
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

        // A -5000 result from the filter returns early, leaving the arcs, lastHeading and heading
        // text unchanged.
        float value = headingFilter.filter(values[0]);

        if (value == -5000)
            return;
        float start, end;
        boolean doublearc = false;

        // Angles handed to the animation are the negated heading, so the view turns opposite to
        // the heading.
        float newvalue = -value;

        if (lastHeading == -1000) {
            // The first reading is animated from 0 (plus the display offset) to minus the new
            // heading.
            lastHeading = 0;
            start = -0.01f;
            end = -359.09f;

        } else {
            start = 0f;
            end = -lastHeading;

            // crossing north is split into two arcs
            if (lastHeading < 90 && value > 270) {
                // Example at rotation 0: lastHeading 30 and value 330 queue -30 to -0.01 and then
                // -359.09 to -330, so the view turns through north instead of back across 300
                // degrees.
                doublearc = true;
                start = -359.09f;
                end = -0.01f;

            }
            if (lastHeading > 270 && value < 90) {
                // Mirror case at rotation 0: lastHeading 330 and value 30 queue -330 to -359.09
                // and then -0.01 to -30.
                doublearc = true;
                start = -0.01f;
                end = -359.09f;
            }
        }

        // The offset (0, -90, -180 or -270) is added to the queued angles; a single arc such as
        // lastHeading 40 to value 50 at rotation 0 queues -40 to -50.
        int rotation = getDisplayRotationOffset();
        if (doublearc) {
            arcs.add(new ArcSegment(-lastHeading + rotation, end));
            arcs.add(new ArcSegment(start + rotation, newvalue + rotation));
        } else
            arcs.add(new ArcSegment(-lastHeading + rotation, newvalue + rotation));

        // Plays the head of the queue now; any further queued segments start from each animation's
        // end callback.
        animateNextSegment();

        lastHeading = value;

        // Both positive branches below give 360 minus diff, and a negative diff is wrapped by
        // adding 360; value 30 at rotation 0 shows 330°, value 30 at rotation -90 shows 240°, and
        // value 0 at rotation 0 shows 0°.
        int diff = (int) (value - rotation);

        if (diff > 0) {
            if (diff > 180)
                diff = 360 - diff;
            else
                diff = -(diff - 360);

        }
        if (diff < 0)
            diff = 360 + diff;
        if (diff == 360)
            diff = 0;

        headingText.setText(String.valueOf(diff) + "°");
    }

    private TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }

    /**
     * Setting min and max to the same count forces exactly that many decimals, e.g. 1 turns 2 into
     * "2.0".
     */
    private void setFractionDigits(int digits) {
        numberFormat.setMinimumFractionDigits(digits);
        numberFormat.setMaximumFractionDigits(digits);
    }

    private void setupGpsView() {
        // Maps the screen size bucket to a scale step from 1 to 4; normal screens pick 2 only when
        // density exceeds 1, and any other bucket leaves 0, which yields a zero icon size and
        // stroke.
        int layoutsize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int size = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        switch (layoutsize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = 3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (metrics.density > 1)
                    size = 2;
                else
                    size = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = 4;
                break;
        }

        int iconsize = 0;
        int strokewidth = 0;

        //noinspection SwitchStatementWithoutDefaultBranch
        switch (size) {
            case 1:
                iconsize = 10;
                strokewidth = 1;
                break;
            case 2:
                iconsize = 11;
                strokewidth = 2;
                break;
            case 3:
                iconsize = 14;
                strokewidth = 2;
                break;
            case 4:
                iconsize = 16;
                strokewidth = 3;
                break;
        }

        // Converts the icon size to pixels, truncating the float product back to int; step 2 with
        // scaledDensity 2.0 gives 22.
        iconsize *= metrics.scaledDensity;

        gpsStatusView = (GpsStatusView) findViewById(R.id.gpsStatusView);
        gpsStatusView.setDimensions(iconsize, strokewidth);

        // Starts with an empty satellite list until the service reports satellites.
        SatelliteList newList = new SatelliteList();
        gpsStatusView.setSatellites(newList);
    }

    private void resetSatellites() {
        // Clears the drawn satellites by handing the view a new empty list.
        SatelliteList newList = new SatelliteList();
        gpsStatusView.setSatellites(newList);
    }

    private void setupEgnosIndicator() {
        gpsStatusView.setEgnos(true);
        gpsStatusView.setEgnosColor(Color.BLUE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onGpsStatus(GpsTracker.GpsFix fix) {
        String dlabel = "";
        // The count gets a D suffix only from 2 upward, e.g. 3 gives "3D"; below that the label is
        // blank.
        if (fix.satelliteCount >= 2)
            dlabel = fix.satelliteCount + "D";
        fixTypeText.setText(dlabel);

        // One decimal for DOP values, and a value not above zero shows "--", e.g. pdop 1.53, hdop
        // 0 and vdop 2 give "1.5/--/2.0".
        setFractionDigits(1);

        String pdop = "--";
        if (fix.pdop > 0)
            pdop = numberFormat.format(fix.pdop);

        String hdop = "--";
        if (fix.hdop > 0)
            hdop = numberFormat.format(fix.hdop);

        String vdop = "--";
        if (fix.vdop > 0)
            vdop = numberFormat.format(fix.vdop);

        dopText.setText(pdop + "/" + hdop + "/" + vdop);
    }

    @Override
    public void onGpsDisabled() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onSatellitesUpdated(SatelliteList satellites) {
        gpsStatusView.setSatellites(satellites);
        // Shows getUsedCount over the list size, e.g. "7/12".
        satellitesText.setText(satellites.getUsedCount() + "/" + satellites.size());

    }

    private void clearReadouts() {
        satellitesText.setText("");
        fixTypeText.setText("");
        errorText.setText("");
        headingText.setText("");
        speedText.setText("");
        altitudeText.setText("");
        latitudeText.setText("");
        longitudeText.setText("");
        // The DOP placeholder matches the "--" slots that onGpsStatus writes.
        dopText.setText("--/--/--");
    }

    private void animateNextSegment() {

        // An empty queue ends the chain started by updateHeading.
        if (arcs.size() == 0)
            return;

        ArcSegment seg = arcs.get(0);
        arcs.remove(0);

        float start = seg.getStart(), end = seg.getEnd();

        // Duration is the absolute angle in milliseconds, e.g. an arc from -40 to -50 lasts 10 ms,
        // or 80 ms with smoothAnimation.
        float delta = start - end;
        // A zero-length arc returns without starting an animation, so no end callback pulls the
        // next queued arc until another call.
        if (delta == 0)
            return;
        if (delta < 0)
            //noinspection SuspiciousNameCombination
            delta = -delta;

        GpsStatusView gpsView = gpsStatusView;

        if (smoothAnimation)
            delta *= 8;

        long duration = (long) delta;

        // Pivot is the view's centre, half its width and half its height.
        RotateAnimation rotateAnimation = new RotateAnimation(
                start, end,
                Animation.RELATIVE_TO_SELF, (float) 0.5,
                Animation.RELATIVE_TO_SELF, (float) 0.5);

        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(0);
        // Fill settings keep the view at the end angle after the animation finishes instead of
        // snapping back.
        rotateAnimation.setFillAfter(true);

        rotateAnimation.setFillEnabled(true);

        if (smoothAnimation) {
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        gpsView.startAnimation(rotateAnimation);

        // Only the last queued arc stores its end angle in the view itself.
        if (arcs.size() < 1)
            gpsView.setGpsRotation(end);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each finished segment starts the next queued one, so a double arc plays as two
                // consecutive rotations.
                animateNextSegment();
            }
        });
    }

    private void configureHeadingFilter() {
        headingFilter.setFilterEnabled(true);
        headingFilter.setFilterLevel(0x02);
    }

    private int getDisplayRotationOffset() {
        // Converts the display rotation to a negative offset in degrees; ROTATION_0 and any other
        // value give 0.
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return -90;
            case Surface.ROTATION_180:
                return -180;
            case Surface.ROTATION_270:
                return -270;
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // Status and navigation bar colouring needs API 21 or later, which SDK_INT > 20 selects.
        if (Build.VERSION.SDK_INT > 20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        // requestFeature must run before setContentView, which the platform enforces by throwing.
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        hideActionBar();

        numberFormat = NumberFormat.getInstance(Locale.US);
        setContentView(R.layout.activity_gps_info);

        // find controls
        errorText = (TextView) findViewById(R.id.txtError);
        fixTypeText = (TextView) findViewById(R.id.txtFixType);
        headingText = (TextView) findViewById(R.id.txtHeading);
        satellitesText = (TextView) findViewById(R.id.txtSatellites);
        speedText = (TextView) findViewById(R.id.txtSpeed);
        altitudeText = (TextView) findViewById(R.id.txtAltitude);
        latitudeText = (TextView) findViewById(R.id.txtLatitude);
        longitudeText = (TextView) findViewById(R.id.txtLongitude);
        dopText = (TextView) findViewById(R.id.txtDop);

        // A missing or non-numeric preference throws here and is ignored, leaving the DMM default.
        try {
            int value = Integer.parseInt(Preferences.getInstance().getCoordinatesOutput());
            this.coordinatesType = CoordinatesType.fromCode(value);
        } catch (Exception ignored) {
        }

        setTextById(R.id.txtCoordinatesFormat, getString(R.string.label_coordinates_format,
                getString(this.coordinatesType.getLabelRes())));

        // Each label gets the trimmed unit from TrackingData appended in parentheses.
        String speedLabel = getString(R.string.label_trip_speed);
        speedLabel += " (" + TrackingData.getSpeedUnit().trim() + ")";
        setTextById(R.id.lblSpeed, speedLabel);

        String altitudeLabel = getString(R.string.label_altitude);
        altitudeLabel += " (" + TrackingData.getMeterUnit().trim() + ")";
        setTextById(R.id.lblAltitude, altitudeLabel);

        // serviceBound records whether binding succeeded, so unbindTracking only unbinds a live
        // binding; the service reference itself arrives later in onServiceConnected.
        serviceBound = bindService(AppBase.getInstance().newTrackingIntent(), this, Context.BIND_AUTO_CREATE);

        // arcs and headingFilter must exist before onResume registers the sensor listener, because
        // updateHeading uses both.
        arcs = new ArrayList<>();

        // setupGpsView assigns gpsStatusView, so it has to precede setupEgnosIndicator.
        setupGpsView();

        headingFilter = new HeadingFilter();

        setupEgnosIndicator();
        configureHeadingFilter();

        // On a new instance lastTrackPoint is still null here, so this clears the readouts.
        showTrackPoint(lastTrackPoint);
    }

    @Override
    protected boolean interceptBackPressed() {
        // Removes the TripService client and stops updates while the service reference is still
        // held, then unbinds.
        stopTripService();
        unbindTracking();
        return false;
    }

    @Override
    protected void onDestroy() {
        // After a back press this call does nothing, because unbindTracking already cleared
        // serviceBound.
        unbindTracking();
        super.onDestroy();
    }

    private void unbindTracking() {
        if (!serviceBound)
            return;
        // serviceBound can be true while trackingService is still null or already cleared by
        // onServiceDisconnected, so the listener is removed only when a reference is held.
        if (trackingService != null)
            trackingService.removeListener(this);
        super.unbindService(this);
        serviceBound = false;
    }

    @Override
    protected void onPause() {
        // Unregisters the orientation listener registered in onResume, so each resume and pause
        // pair adds and removes it once.
        disablePermanentMenuKey();
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Blanks every readout on each resume until new callbacks arrive.
        clearReadouts();

        SensorManager service = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The orientation sensor type is deprecated, hence the suppression; a device without it
        // registers nothing and never updates the heading.
        Sensor orientation = service.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientation != null) {
            service.registerListener(sensorListener, orientation, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void startTripService() {
        // Does nothing before onServiceConnected sets the reference; failures inside are
        // swallowed.
        if (trackingService == null)
            return;

        try {
            trackingService.addClient(TripService.class);
            trackingService.startTracking();
        } catch (Exception ignored) {
        }
    }

    public void stopTripService() {
        if (trackingService == null)
            return;

        try {
            // Undoes startTripService by removing the same client class before stopping updates.
            trackingService.removeClient(TripService.class);
            trackingService.stopUpdates(false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPoint(TrackPoint point) {
        showTrackPoint(point);
    }

    protected void disablePermanentMenuKey() {
        SensorManager service = (SensorManager) getSystemService(SENSOR_SERVICE);
        service.unregisterListener(sensorListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Any focus change, gained or lost, clears the satellite view until the next
        // onSatellitesUpdated.
        resetSatellites();
    }

    protected void showTrackPoint(TrackPoint point) {
        // A null point clears every readout and keeps the previous lastTrackPoint.
        if (point == null) {
            clearReadouts();
            return;
        }

        this.lastTrackPoint = point;

        setFractionDigits(1);
        String strError = TrackingData.formatDistance(point.getAccuracy());
        errorText.setText(strError);

        // Speed is converted to the display unit by TrackingData and shown with the one decimal
        // set above.
        float speed = point.getSpeed();
        speed = TrackingData.convertSpeed(speed);
        strError = numberFormat.format(speed);
        speedText.setText(strError);

        double latitude = point.getLatitude();
        double longitude = point.getLongitude();

        CoordinatesType cType = this.coordinatesType;

        // GR 87 coordinates
        if (cType == CoordinatesType.EGSA) {
            // EGSA is kept only inside longitude 19 to 30 and latitude 34 to 43 degrees; latitude
            // 38, longitude 23 stays EGSA, while latitude 48, longitude 2 falls back to decimal
            // degrees.
            boolean isLocal = longitude >= 19 && longitude <= 30
                    && latitude >= 34 && latitude <= 43;

            if (!isLocal)
                cType = CoordinatesType.DD;
        }

        // UTM readouts are always shown as decimal degrees.
        if (cType == CoordinatesType.UTM)
            cType = CoordinatesType.DD;

        if (cType == CoordinatesType.EGSA) {
            CoordinateConverter converter = new CoordinateConverter();
            // The converter's x goes to longitude and y to latitude; a null result leaves the
            // WGS84 degrees in place, still formatted as EGSA.
            CoordinateConverter.Point3D point3D = converter.wgs84ToGr87(latitude, longitude);
            if (point3D != null) {
                latitude = point3D.y;
                longitude = point3D.x;
            }
        }

        strError = CoordinateFormatter.formatCoordinate(cType, latitude, true);
        latitudeText.setText(strError);

        strError = CoordinateFormatter.formatCoordinate(cType, longitude, false);
        longitudeText.setText(strError);

        // Altitude is blank only when it truncates to 0 and the point has no altitude, e.g. 0.4
        // without the flag; a value of 0 with the flag still shows.
        if ((int) point.getAltitude() == 0 && !point.hasAltitude()) {
            altitudeText.setText("");
        } else {
            setFractionDigits(0);
            strError = numberFormat.format(point.getAltitude());
            if (point.getVerticalAccuracyMeters() > 0) {
                // Vertical accuracy is tripled and inserted through the altitude format string
                // with zero decimals, e.g. 4 prints as 12.
                double vacc = 3 * point.getVerticalAccuracyMeters();
                String sacc = numberFormat.format(vacc);
                strError += " " + String.format(getString(R.string.label_altitude_format), sacc);
            }
            altitudeText.setText(strError);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder type fails this cast; the listener is registered before tracking starts
        // so later points reach onPoint.
        TrackingService.ServiceBinder binder = (TrackingService.ServiceBinder) service;
        trackingService = binder.getService();
        trackingService.addListener(this);
        startTripService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes startTripService and stopTripService do nothing;
        // serviceBound stays true, so unbindTracking still unbinds.
        if (trackingService != null) {
            trackingService.removeListener(this);
            trackingService.releaseBinder();
            trackingService = null;
        }
    }
}
