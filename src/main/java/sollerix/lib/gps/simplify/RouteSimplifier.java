/*
 * Reduces a track to fewer points using the Ramer-Douglas-Peucker scheme. simplify puts the whole
 * index range on a stack. simplifyRange then pops ranges one at a time and finds the interior
 * point farthest from the chord between the range's ends. If that distance is under tolerance, it
 * marks every interior point for removal; otherwise it splits the range at that point. The shared
 * boolean array records removals by index. simplify then copies each unmarked point, and each
 * point flagged as a segment boundary, into a new list. The scan also sets the boundary flag on
 * the input list's own points.
 */
package sollerix.lib.gps.simplify;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

public class RouteSimplifier {

    /**
     * Measures distances on a sphere by default.
     */
    public static TrackPointList simplify(float tolerance, TrackPointList pts) {
        return simplify(tolerance, pts, true);
    }

    public static TrackPointList simplify(float tolerance, TrackPointList pts, boolean isGpsSphere) {

        // Ramer-Douglas-Peucker simplification over index ranges kept on an explicit stack.
        // A range whose end point has the same coordinates as its start point drops the end point.

        if (tolerance == 0) {
            // A zero tolerance returns the input list itself rather than a copy.
            return pts;
        }

        RangeStack stack = new RangeStack();
        int i = 0;
        int n = pts.size() - 1;
        boolean[] marker;

        TrackPointList tpl = new TrackPointList();

        // Because i is 0, this needs at least three points; with two or fewer, the input list
        // itself is returned.
        if (n + i > 1) {

            marker = new boolean[n + 1];

            stack.starts = new int[n + 1];
            stack.ends = new int[n + 1];
            stack.top = 0;
            // bottom sits one slot below the first entry, so the stack reads as empty once top
            // falls back to -1.
            stack.bottom = stack.top - 1;
            stack.starts[stack.top] = 0;
            stack.ends[stack.top] = n;

            // In sphere mode the tolerance is squared before it is compared with GeoDistance
            // results.
            simplifyRange(marker, pts, stack, isGpsSphere ? tolerance * tolerance : tolerance, isGpsSphere);
        } else {
            return pts;
        }

        for (int k = i; k <= n; k++) {
            TrackPoint pt = pts.get(k);
            // A point flagged as a segment boundary is kept even if its range was marked for
            // removal.
            if (pt.isSegmentBoundary() || !marker[k]) {
                tpl.add(pt);
            }
        }

        return tpl;
    }

    public static TrackPointList simplify(TrackPointList trackPoints) {
        // Uses the stored generalization preference as the tolerance, in sphere mode.
        return simplify(Preferences.getInstance().getGpsTrackGeneralization(), trackPoints, true);
    }

    private static void simplifyRange(boolean[] removal, TrackPointList pts, RangeStack stack, float tolerance,
                                      boolean isGpsSphere) {


        while (!stack.isEmpty()) {

            RangeStack.Range rng = stack.pop();

            int last = rng.end;
            int first = rng.start;

            if (last - first > 1) {

                double fx = pts.get(first).getLongitude();
                double fy = pts.get(first).getLatitude();

                double ex = pts.get(last).getLongitude();
                double ey = pts.get(last).getLatitude();

                double dx = ex - fx;
                double dy = ey - fy;

                // Example: for points A, B, A, the range 0..2 has equal ends, so index 2 is marked
                // and 0..1 is pushed; that range has no interior point, so B is kept.
                if (dx == 0 && dy == 0) {
                    removal[last] = true;
                    stack.push(first, last - 1);
                    continue;
                }

                // denom is the inverse of the squared chord length; it cannot divide by zero here
                // because the equal-ends case has already been handled.
                double denom = 1 / (dx * dx + dy * dy);

                double dMax = 0, d, px, py, u;

                int imax = 0;

                TrackPoint prev = null;

                for (int m = first + 1; m <= last - 1; m++) {

                    TrackPoint pt = pts.get(m);

                    // prev is null for the first interior point, so that point is never compared
                    // with the range's start point.
                    if (prev != null) {
                        if (!pt.isSameSegment(prev)) {
                            pt.setSegmentBoundary(true);
                        }
                    }

                    px = pt.getLongitude();
                    py = pt.getLatitude();

                    // u is the position of the perpendicular foot along the chord. Example: for
                    // ends (0,0) and (10,0) and a point at (5,3), u = 50 / 100 = 0.5, giving the
                    // foot (5,0). A value of u below 0 or above 1 measures to the nearer end
                    // instead.
                    u = ((px - fx) * dx + (py - fy) * dy) * denom;

                    if (u < 0) {
                        d = GeoDistance.distance(isGpsSphere, py, px, fy, fx);
                    } else if (u > 1) {
                        d = GeoDistance.distance(isGpsSphere, ey, ex, py, px);
                    } else {
                        d = GeoDistance.distance(isGpsSphere, py, px, fy + u * dy, fx + u * dx);
                    }

                    if (d > dMax) {
                        imax = m;
                        dMax = d;
                    }

                    prev = pt;
                }

                // A zero tolerance is replaced by one tenth of this range's largest distance, and
                // that value is then used for every later range in the loop.
                if (tolerance == 0) {
                    tolerance = (float) (dMax / 10);
                }

                if (dMax < tolerance) {

                    for (int m = first + 1; m <= last - 1; m++) {
                        removal[m] = true;
                    }

                } else {

                    // The farthest point becomes an end of both halves, so interior marking never
                    // removes it. The right half is pushed last, so it is popped first.
                    stack.push(first, imax);
                    stack.push(imax, last);

                }
            }
        }
    }

    private static class RangeStack {

        public int top;
        public int bottom;
        public int[] starts;
        public int[] ends;

        public Range pop() {
            Range rng = new Range();
            rng.start = starts[top];
            rng.end = ends[top];
            top--;
            return rng;
        }

        public void push(int s, int e) {
            top++;
            starts[top] = s;
            ends[top] = e;
        }

        public boolean isEmpty() {
            return top <= bottom;
        }

        public class Range {
            public int start;
            public int end;
        }

    }
}
