/*
 * Computes distances over a list of tracks by walking each track's points in order. Each segment
 * length is added to buckets chosen by the types of the segment's end point. One pass fills
 * per-type totals for the visible work types, and another fills two combined totals. All the work
 * happens in the constructor, and the getters only read the results.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Tracker;

public class TrackWorkStats {
	private TrackWorkType[] workTypes = TrackWorkType.getVisibleTypes();
	/**
	 * Indexed in parallel with workTypes.
	 */
	private double[] workTypeDistances = new double[workTypes.length];
	private double[] distances = new double[2];
	
	public TrackWorkStats(TrackList trackList){
		for (Track track : trackList) {
			track.setActType((int) Tracker.typeSpeed);
			accumulateByType(track);
			accumulateDistances(track);
		}
	}
	
	private void accumulateDistances(Track track){
		TrackPointList points = track.getPoints();
		
		// The first iteration measures point 0 against itself, and after that each segment is
		// credited to its later point.
		TrackPoint prevPoint = points.get(0);
		for (int i = 0; i < points.size(); i++) {
			TrackPoint curPoint = points.get(i);
			double distance = prevPoint.distanceTo(curPoint);
			if (curPoint.hasType(1) 
					|| curPoint.hasType(2)){
				distances[0] += distance;
			}

			if ((curPoint.hasType(4)) 
					|| curPoint.hasType(5) 
					|| curPoint.hasType(6)
					|| curPoint.hasType(7)){
				distances[1] += distance;
			}
			
			// For example, a 10-unit segment ending on a point with types 1 and 3 adds 20 to
			// distances[0] and 10 to distances[1].
			if (curPoint.hasType(3)){
				// type 3 counts toward both distances
				distances[0] += distance;
				distances[1] += distance;
			}			
			
			prevPoint = curPoint;
		}
	}
	
	private void accumulateByType(Track track){
		TrackPointList trackPoints = track.getPoints();
		
		TrackPoint prevPoint = trackPoints.get(0);
		for (int i = 0; i < trackPoints.size(); i++) {
			TrackPoint curPoint = trackPoints.get(i);
			double distance = prevPoint.distanceTo(curPoint);
			
			for (int j = 0; j < workTypes.length; j++) {
				if (curPoint.hasType(workTypes[j].getId()))
					workTypeDistances[j] += distance;
			}
			prevPoint = curPoint;
		}
	}
	
	/**
	 * which is 0 or 1, the two combined totals filled by accumulateDistances.
	 */
	public double getDistance(int which){
		return distances[which]; 
	}
	
	/**
	 * Matches types by id, and returns 0.0 for a type that is not among the visible ones.
	 */
	public double getTypeDistance(TrackWorkType type){
		for (int i = 0; i < workTypes.length; i++) {
			if (workTypes[i].getId() == type.getId()){
				return workTypeDistances[i];
			}
				
		}
		return 0.0;
	}
}
