/*
 * Splits a point series into runs of equal category and sums each run's length into one
 * SurfaceStat per Surface, held in the list itself. The track type decides whether a category is
 * kept as is or folded to its group or base code, so different categories can share one stat.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class AdventureStatistics extends ArrayList<SurfaceStat> {

  private double weight;

  public AdventureStatistics(TrackType trackType, double weight, PointSeries points) {
    if (points == null) return;
    this.weight = weight;
    Point previous = null;
    int currentCat = 0;
    double distance = 0.0;
    // The step from the last point of one category to the first point of the next is counted under
    // the new category: for categories 1, 1, 2 the first step goes to 1 and the second to 2.
    for (Point point : points) {

      if (previous == null) {
        currentCat = point.getCategory();
      } else if (point.getCategory() != currentCat) {
        addDistance(trackType, currentCat, distance);
        distance = previous.distanceTo(point);
        currentCat = point.getCategory();
      } else {
        distance += previous.distanceTo(point);
      }

      previous = point;
    }
    // Flushes the last run; an empty series still adds 0.0 under category 0.
    addDistance(trackType, currentCat, distance);
  }

  public SurfaceStat findBySurface(Surface surface) {
    for (SurfaceStat stat : this) {
      if (stat.getSurface() == surface) {
        return stat;
      }
    }
    return null;
  }

  public void addDistance(TrackType trackType, int refCat, double distance) {
    Surface surface = Surface.fromCode(refCat);

    if (trackType == TrackType.Foot) {
      surface = Surface.fromCode(surface.getGroupCode());
    } else if (trackType == TrackType.Running) {
      surface = Surface.fromCode(surface.getBaseCode());
    }

    SurfaceStat stat = findBySurface(surface);
    if (stat == null) {
      stat = new SurfaceStat(surface, weight);
      super.add(stat);
    }
    stat.addDistance(distance);
  }

  public enum TrackType {
    Normal, Foot, Running;

    public static TrackType fromActivity(Adventure.ActivityType activity) {
      if (activity.isOnFootType()) {
        return Foot;
      } else if (activity.isRunningType()) {
        return Running;
      }
      return Normal;
    }
  }
}
