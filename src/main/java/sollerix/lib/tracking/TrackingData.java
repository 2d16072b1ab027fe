/*
 * Builds statistics for a recorded track from a stream of TrackPoints and formats measurements in
 * metric or imperial units. addPoint screens each point, then processPoint updates speeds, moving
 * and stopped time, 2D and 3D distance, and altitude extremes and totals. Each accepted point
 * joins a window of up to five recent points, which is used to detect standing still. Totals stay
 * in meters and km/h and are converted only when getters read them. Unit labels, the unit choice
 * and the NumberFormat are static, so every instance sees the last initUnits call, which the
 * constructor makes through refreshUnits.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.TrackStats;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.content.Context;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TrackingData implements TrackStats {
    private static String longDistanceUnit;
    /**
     * Shared by all format methods, so each one sets its fraction digits right before formatting
     * instead of relying on what an earlier call left.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    private static String meterUnit;
    private static String altitudeUnit;
    private static String westLabel;
    private static String eastLabel;
    private static String northLabel;
    private static String southLabel;
    private static String speedUnit;

    private static SpeedType speedType = SpeedType.Kilometers;
    private static UnitType unitType;

    /**
     * Used both as the maximum number of points kept in the window and as the 5 m radius in
     * distanceFromRecent.
     */
    private final int windowSize = 5;

    private ArrayList<TrackPoint> points;

    private long firstTime = 0;
    private long sessionStart = 0;

    private int distanceSum = 0;
    private int distance3d = 0;

    private float currentSpeed = 0f;
    private float averageSpeed = 0f;
    private float maxSpeed = 0f;
    private float minSpeed = 0f;

    /**
     * -5000 means no altitude has been recorded yet, and the altitude getters report 0 while it
     * stays.
     */
    private double currentAltitude = -5000;
    private double maxAltitude = -5000;
    private double minAltitude = -5000;
    private double totalAscent = 0;
    private double totalDescent = 0;
    private TrackPoint firstPoint;
    private TrackPoint latestPoint;
    private long movingTime = 0;
    private long stoppedTime = 0;

    public TrackingData() {
        points = new ArrayList<>();
        refreshUnits();
    }

    private TrackPoint getLastPoint() {
        if (points.size() == 0) return null;
        return points.get(points.size() - 1);
    }

    /**
     * Takes km/h. Kilometers mode multiplies by 0.621388 for imperial, so 100 km/h becomes about
     * 62.1. Meters mode divides by 3.6 and then applies 3.2808 for imperial, so 36 km/h becomes 10
     * or about 32.8.
     */
    public static float convertSpeed(float value) {
        if (value == 0) return 0;
        if (speedType == SpeedType.Kilometers) {
            if (unitType == UnitType.Imperial) value = value * 0.621388f;
        } else {
            value = value / 3.6f;
            if (unitType == UnitType.Imperial) value = value * 3.2808f;
        }
        return value;
    }

    private float computeSpeedFromDistance(long timeDiff, double meters) {
        // Meters over seconds times 3.6 gives km/h: 100 m in 20 s gives 18. A zero time gives NaN
        // or infinity, which is turned into 0.
        float result = (float) ((3.6f * meters) / timeDiff);
        if (Float.isNaN(result) || Float.isInfinite(result)) result = 0f;
        return result;
    }

    private float speedBetween(long time1, long time2, double meters) {
        // A zero timestamp counts as missing, so no speed is derived from it.
        if (time1 == 0 || time2 == 0) return 0;
        long diff = time2 - time1;
        return computeSpeedFromDistance(diff, meters);
    }


    public static String formatDistance(double meters) {
        setFractionDigits(0);
        return numberFormat.format(convertToDisplay(meters)) + meterUnit;
    }

    public static String formatDistanceLabel(double meters, boolean multiLine) {
        String breakChar = "";
        if (multiLine) breakChar = "\n";
        return formatKilometers(meters) + breakChar + longDistanceUnit;
    }

    private static void setFractionDigits(int fractionDigits) {
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
    }

    /**
     * A preference value of 0 selects Kilometers or Metric, and any other value selects the
     * alternative. Each unit label starts with a space so it can be appended straight after a
     * number.
     */
    public static void initUnits(Context context) {
        westLabel = context.getString(R.string.label_west);
        eastLabel = context.getString(R.string.label_east);
        northLabel = context.getString(R.string.label_north);
        southLabel = context.getString(R.string.label_south);

        Preferences preferences = Preferences.getInstance();
        speedType = preferences.getSpeedSystem() == 0 ? SpeedType.Kilometers : SpeedType.Meters;
        unitType = preferences.getUnitSystem() == 0 ? UnitType.Metric : UnitType.Imperial;
        if (unitType == UnitType.Metric) {
            meterUnit = " " + context.getString(R.string.meters);
            altitudeUnit = " " + context.getString(R.string.meters);
            longDistanceUnit = " " + context.getString(R.string.kilometers);
            if (speedType == SpeedType.Kilometers) {
                speedUnit = " " + context.getString(R.string.kilometers_hour);
            } else {
                speedUnit = " " + context.getString(R.string.meters_hour);
            }
        } else {
            meterUnit = " " + context.getString(R.string.feet);
            altitudeUnit = " " + context.getString(R.string.feet);
            longDistanceUnit = " " + context.getString(R.string.miles);
            if (speedType == SpeedType.Kilometers) {
                speedUnit = " " + context.getString(R.string.miles_hour);
            } else {
                speedUnit = " " + context.getString(R.string.feet_hour);
            }
        }
    }

    private int convertInt(int value) {
        // Imperial converts to feet and truncates, so 1000 m becomes 3280.
        if (value == 0) return value;
        if (unitType == UnitType.Imperial) {
            value = (int) (value * 3.2808f);
        }
        return value;
    }

    public static String formatValue(double meters) {
        setFractionDigits(0);
        if (unitType == UnitType.Imperial) meters = meters * 3.2808f;
        return numberFormat.format(meters);
    }

    /**
     * Returns -1 as a "standing still" signal when the window is full and the point is within 5 m
     * horizontally and 5 m vertically of the oldest kept point. Otherwise it returns the distance
     * to the newest kept point, or 0 when the window is empty.
     */
    private float distanceFromRecent(TrackPoint point) {
        int size = points.size();
        if (size == 0) return 0;
        if (size >= windowSize && point.distanceTo(points.get(0)) < windowSize) {
            if (Math.abs(point.getAltitude() - points.get(0).getAltitude()) < 5) {
                return -1;
            }
        }
        return point.distanceTo(points.get(size - 1));
    }

    public static String formatAltitude(double meters) {
        setFractionDigits(0);
        // formatValue already converts to the display unit
        return formatValue(meters) + altitudeUnit;
    }

    public static String formatKilometers(double meters) {
        setFractionDigits(1);
        // For 12345 m, metric gives "12.3" and imperial gives 12.345 × 0.621388 ≈ 7.67, shown as
        // "7.7".
        double km = meters / 1000d;
        if (unitType == UnitType.Imperial) km = km * 0.621388f;
        return numberFormat.format(km);
    }

    private boolean processPoint(TrackPoint point) {
        // Times are handled in whole seconds from here on.
        long time = new DateTime(point.getTime()).getTimeInMillis() / 1000;
        if (firstTime == 0) firstTime = time;

        float dist = distanceFromRecent(point);
        // A standing-still point updates no totals except firstTime. It only zeroes the current
        // speed.
        if (dist == -1) {
            currentSpeed = 0;
            return false;
        }

        float speed;
        if (point.hasSpeed()) {
            speed = point.getSpeed();
        } else {
            speed = 0;
        }
        //filter
        if (speed > 0 && pointCount > 20 && averageSpeed > 0.1f && speed < averageSpeed / 10)
            speed = 0;
        // The interval since the previous processed point is counted as moving when the reported
        // speed, after filtering, is at least 0.1, and as stopped otherwise. The first point only
        // sets previousTime.
        if (previousTime > 0) {
            if (speed >= 0.1f) {
                movingTime += time - previousTime;
            } else {
                stoppedTime += time - previousTime;
            }
        }
        previousTime = time;

        // latestPoint is set by addPoint only from the second accepted point on, so distance
        // starts to accumulate with the third. The 3D step is the hypotenuse of the horizontal
        // step and the altitude change.
        if (latestPoint != null) {
            double diffAltitude = point.getAltitude() - latestPoint.getAltitude();
            if (diffAltitude < 0) diffAltitude = -diffAltitude;
            double pow = Math.pow(dist, 2);
            double pow2 = Math.pow(diffAltitude, 2);
            float total = (float) Math.sqrt(pow + pow2);
            // Both sums are ints, so the fraction of each step's meters is dropped.
            distanceSum += dist;
            distance3d += total;
        }
        // Speeds of 0.1 or less are left out of the min and max. A minSpeed of 0 means none has
        // been seen yet.
        currentSpeed = computeInstantSpeed(point);
        if (currentSpeed > 0.1f) {
            if (minSpeed == 0 || currentSpeed < minSpeed) minSpeed = currentSpeed;
            if (currentSpeed > maxSpeed) maxSpeed = currentSpeed;
        }
        // Average speed is total distance over moving time only, so stopped intervals do not lower
        // it.
        averageSpeed = computeSpeedFromDistance(movingTime, distanceSum);

        currentAltitude = point.getAltitude();
        if (minAltitude == -5000 || currentAltitude < minAltitude)
            minAltitude = currentAltitude;
        if (maxAltitude == -5000 || currentAltitude > maxAltitude)
            maxAltitude = currentAltitude;

        // Ascent and descent add up every altitude change between consecutive processed points. A
        // drop of 3 m adds 3 to totalDescent, and an unchanged altitude adds 0.
        if (previousAltitude > -5000) {
            if (currentAltitude > previousAltitude) {
                totalAscent += currentAltitude - previousAltitude;
            } else {
                totalDescent += previousAltitude - currentAltitude;
            }
        }
        previousAltitude = currentAltitude;
        return true;
    }

    private float computeInstantSpeed(TrackPoint point) {
        if (point == null) return 0;
        TrackPoint lastPoint = getLastPoint();
        // With no earlier point to compare against, the point's own reported speed is used.
        if (lastPoint == null) return point.hasSpeed() ? point.getSpeed() : 0;
        long startTime = lastPoint.getTime() / 1000;
        long endTime = point.getTime() / 1000;
        return speedBetween(startTime, endTime, lastPoint.distanceTo(point));
    }

    public static String formatDistanceLines(double meters) {
        return formatDistanceLabel(meters, true);
    }

    private static double convertToDisplay(double meters) {
        if (meters == 0) return 0;
        if (unitType == UnitType.Imperial) meters = meters * 3.2808f;
        return meters;
    }

    public static void refreshUnits() {
        initUnits(AppBase.getContext());
    }

    public static String getWestLabel() {
        return westLabel;
    }

    public static String getEastLabel() {
        return eastLabel;
    }

    public static String getNorthLabel() {
        return northLabel;
    }

    public static String getSouthLabel() {
        return southLabel;
    }

    public static UnitType getUnitType() {
        return unitType;
    }

    public static String getMeterUnit() {
        return meterUnit;
    }

    public static String getAltitudeUnit() {
        return altitudeUnit;
    }

    public static String getLongDistanceUnit() {
        return longDistanceUnit;
    }

    public static String getSpeedUnit() {
        return speedUnit;
    }

    @Override
    public int getDistance(){
        return convertInt(distanceSum);
    }

    private int pointCount;
    private double previousAltitude = -5000;
    private long previousTime = 0;

    public boolean addPoint(TrackPoint point) {
        // Points without an altitude or a fix, or with a vertical accuracy worse than 40 m, are
        // dropped before counting.
        if (point == null || !point.hasAltitude()) return false;
        if (!point.hasFix()) return false;
        if (point.getVerticalAccuracyMeters() > 40) return false;
        pointCount++;
        // pointCount is raised before this check, so among the first three counted points any
        // speed above 10 is treated as a bad reading and rejected.
        if (point.getSpeed() > 10 && pointCount < 4) return false;

        boolean accepted = processPoint(point);

        // A standing-still point fills the window while it has room. Once the window is full, it
        // replaces the newest point only if its accuracy value is smaller.
        if (!accepted) {
            if (points.size() < windowSize) {
                points.add(point);
            } else if (points.get(points.size() - 1).getAccuracy() > point.getAccuracy()) {
                points.remove(points.size() - 1);
                points.add(point);
            }

            return false;
        } else {
            // The window is then trimmed from the oldest end back to five points.
            points.add(point);
            while (points.size() > windowSize) {
                points.remove(0);
            }
            if (firstPoint == null) {
                firstPoint = point;
            } else {
                latestPoint = point;
            }
        }
        return true;
    }

    @Override
    public int getDistance3d(){
        return convertInt(distance3d);
    }

    /**
     * Adds the time since the last processed point to stoppedTime. Nothing is added until
     * processPoint has set previousTime once.
     */
    void updateStoppedTime(TrackPoint point) {
        long time = new DateTime(point.getTime()).getTimeInMillis() / 1000;
        if (firstTime == 0) firstTime = time;
        if (previousTime == 0) return;
        stoppedTime += time - previousTime;
        previousTime = time;
    }

    @Override
    public float getSpeed(){
        return convertSpeed(currentSpeed);
    }

    @Override
    public float getAvgSpeed(){
        return convertSpeed(averageSpeed);
    }

    @Override
    public float getMaxSpeed(){
        return convertSpeed(maxSpeed);
    }

    @Override
    public float getMinSpeed(){
        return convertSpeed(minSpeed);
    }

    @Override
    public double getMaxAltitude(){
        // A missing reading is reported as 0 rather than the -5000 marker.
        if (maxAltitude == -5000) return 0;
        return convertToDisplay(maxAltitude);
    }

    @Override
    public double getMinAltitude(){
        if (minAltitude == -5000) return 0;
        return convertToDisplay(minAltitude);
    }

    @Override
    public double getAscent(){
        return convertToDisplay(totalAscent);
    }

    @Override
    public double getDescent(){
        return convertToDisplay(totalDescent);
    }

    @Override
    public long getMovingTime(){
        return movingTime;
    }

    @Override
    public long getStoppedTime(){
        return stoppedTime;
    }

    @Override
    public TrackPoint getTrackPoint(){
        return latestPoint;
    }


    /**
     * Clears every total and the window, and stamps sessionStart with the current time in seconds.
     * The static unit settings are left unchanged.
     */
    public void reset() {
        firstPoint = null;
        latestPoint = null;
        pointCount = 0;
        previousAltitude = -5000;
        previousTime = 0;
        firstTime = 0;
        sessionStart = 0;
        distanceSum = 0;
        distance3d = 0;
        currentSpeed = 0;
        averageSpeed = 0;
        maxSpeed = 0;
        minSpeed = 0;
        currentAltitude = -5000;
        maxAltitude = -5000;
        minAltitude = -5000;
        totalAscent = 0;
        totalDescent = 0;
        movingTime = 0;
        stoppedTime = 0;
        sessionStart = new DateTime().getTimeInMillis() / 1000;

        points.clear();
    }

    public double getCurrentAltitude() {
        if (currentAltitude == -5000) return 0;
        return convertToDisplay(currentAltitude);
    }

    public TrackPoint getFirstPoint() {
        return firstPoint;
    }

    public enum UnitType {
        Metric, Imperial
    }

    public enum SpeedType {
        Kilometers, Meters
    }
}
