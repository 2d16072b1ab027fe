/*
 * Holds one snapshot of tracking or navigation state, tagged with a TrackingTypeEnum value. It
 * carries timing, the reference and last points, distance, heading and bearing, up to two Arcs,
 * and at most one nearby photo or Poi. The one-argument constructor leaves every other field at
 * its Java default: null, 0 or false. The full constructor copies its arguments, except that when
 * both a photo and a Poi are given it keeps only the one closer to referencePoint. Fields are
 * written only in constructors, and only getters are exposed.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackingDirections {
    private TrackingTypeEnum type;
    private long timestamp;
    private boolean active;
    private TrackPoint startPoint;
    private long elapsedTime;
    private float heading;
    private TrackPoint lastPoint;
    private TrackPoint referencePoint;
    private long distance;
    private float bearing;
    private long startTime;
    private long endTime;
    private long duration;
    private Arc arc;
    private Arc secondArc;
    private AdventurePhoto photo;
    private Poi poi;

    public enum TrackingTypeEnum {
        Stopped, Initializing, Tracking, TrackingOut, Wait;
    }

    public TrackingDirections(TrackingTypeEnum type) {
        this.type = type;
    }

    public TrackingDirections(TrackingTypeEnum type, long timestamp, boolean active, TrackPoint startPoint,
                              TrackPoint lastPoint, long elapsedTime, float heading, TrackPoint referencePoint, long distance,
                              float bearing, long startTime, long endTime, long duration, Arc arc, Arc secondArc, AdventurePhoto photo, Poi poi) {
        this.type = type;
        this.timestamp = timestamp;
        this.active = active;
        this.startPoint = startPoint;
        this.elapsedTime = elapsedTime;
        this.heading = heading;
        this.lastPoint = lastPoint;
        this.referencePoint = referencePoint;
        this.distance = distance;
        this.bearing = bearing;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.arc = arc;
        this.secondArc = secondArc;
        // keep only whichever of photo and poi is closer to the reference point
        if (poi != null && photo != null) {
            // The photo's position is built with y as the first TrackPoint argument and x as the
            // second. referencePoint must be non-null whenever both a photo and a Poi are passed
            // in.
            boolean isPhoto = referencePoint.distanceTo(new TrackPoint(photo.getY(), photo.getX()))
                    < referencePoint.distanceTo(poi.getPoint());
            // On equal distances isPhoto is false, so the Poi is kept and the photo is dropped.
            if (isPhoto) {
                poi = null;
            } else {
                photo = null;
            }
        }
        this.photo = photo;
        this.poi = poi;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }

    public TrackingTypeEnum getType() {
        return type;
    }

    public TrackPoint getStartPoint() {
        return startPoint;
    }

    public TrackPoint getReferencePoint() {
        return referencePoint;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * The turn ahead at the next route point.
     */
    public float getHeading() {
        return heading;
    }

    public long getDistance() {
        return distance;
    }

    /**
     * The bearing to follow (the turn at the next arc, or toward the route when off it).
     */
    public float getBearing() {
        return bearing;
    }

    public Arc getArc() {
        return arc;
    }

    public Arc getSecondArc() {
        return secondArc;
    }

    public AdventurePhoto getPhoto() {
        return photo;
    }

    public Poi getPoi() {
        return poi;
    }
}
