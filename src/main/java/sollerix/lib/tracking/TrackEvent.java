/*
 * Holds one track event with its points, duration, climb and distance figures, arcs, and at most
 * one of a photo or a POI. All values are set in the constructor and only read afterwards.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackEvent {

	private TrackPoint endPoint;
	private TrackPoint startPoint;
	private TrackPoint last;
	private TrackPoint first;
	
	private long duration;
	private float ascent;
	private float descent;
	private double distance;
	private double length;
	private int trackId;
	private int sequence;
	
	private Arc startArc;
	private Arc endArc;
	private AdventurePhoto photo;
	private Poi poi;
	
	public TrackEvent(int trackId, int sequence, 
			TrackPoint startPoint, TrackPoint endPoint, TrackPoint lastPoint, 
			double totalLength,
			TrackPoint firstPoint, double duration,
			float ascent, 
			double distance, float descent, 
			Arc startArc, Arc endArc,
			AdventurePhoto photo, Poi poi) {
		
		this.trackId = trackId;
		this.sequence = sequence;
		// getStart() returns firstPoint, not startPoint.
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.last = lastPoint;
		// The double duration is truncated toward zero, so 12.9 becomes 12.
		this.duration = (long) duration;
		this.ascent = ascent;
		this.descent = descent;
		this.distance = distance;
		this.length = totalLength;
		this.startArc = startArc;
		this.endArc = endArc;
		this.first = firstPoint;
		
		// When both a photo and a POI are given, only the one nearer to lastPoint is kept; on
		// equal distances the POI stays. lastPoint must then be non-null.
		if(photo!=null && poi!=null) {
			// keep the closest element
			TrackPoint photoPos = new TrackPoint(photo.getY(), photo.getX());
			float distTrackPhoto = lastPoint.distanceTo(photoPos);
			float distTrackPoi = lastPoint.distanceTo(poi.getPoint());
			
			if(distTrackPhoto<distTrackPoi) {
				poi = null;
			}
			else {
				photo = null;
			}
		}
		
		this.photo = photo;
		this.poi = poi;
	}

	public int getTrackId() {
		return trackId;
	}

	public int getSequence() {
		return sequence;
	}

	public TrackPoint getEnd() {
		return endPoint;
	}

	public TrackPoint getStart() {
		return first;
	}

	public long getDuration() {
		return duration;
	}

	public float getAscent() {
		return ascent;
	}

	public float getDescent() {
		return descent;
	}

	public double getDistance() {
		return distance;
	}
	
	/**
	 * last is the lastPoint argument that the constructor used for the photo-or-POI choice.
	 */
	public TrackPoint getLast() {
		return last;
	}

	public double getLength() {
		return length;
	}
	
	public Arc getStartArc() {
		return startArc;
	}

	public Arc getEndArc() {
		return endArc;
	}

	public AdventurePhoto getPhoto() {
		return photo;
	}

	public Poi getPoi() {
		return poi;
	}

}
