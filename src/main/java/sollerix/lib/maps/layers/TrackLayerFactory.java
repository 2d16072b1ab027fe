// Builds the line layers of a track: the app hooks' layers when they give any, else one line per track segment.
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

public class TrackLayerFactory {

    private static class TrackLines implements RouteSource {
        private final LineDrawable[] lines;

        TrackLines(LineDrawable[] lines) {
            this.lines = lines;
        }

        @Override
        public boolean hasLayers() {
            return lines.length > 0;
        }

        @Override
        public LineDrawable[] getLayers() {
            return lines;
        }
    }

    /**
     * Lines are drawn in the track's colour at half its width, like a route. A new segment starts
     * where a point belongs to another track row or is marked as a segment boundary; segments with
     * fewer than two points are left out. Saved tracks (id not 0) are kept in RouteCache.
     */
    public static RouteSource createRouteSource(Track track) {
        RouteSource source = AppBase.getInstance().getStorage().createTrackLayer(track);
        if (source != null)
            return source;
        if (track.getId() != 0) {
            source = RouteCache.get(track.getId());
            if (source != null)
                return source;
        }

        Style.Builder builder = Style.builder();
        builder.strokeColor(track.getColor());
        builder.strokeWidth((float) (track.getWidth() / 2));
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);
        Style style = builder.build();

        ArrayList<LineDrawable> lines = new ArrayList<>();
        ArrayList<GeoPoint> segment = new ArrayList<>();
        TrackPoint previous = null;
        for (TrackPoint point : track.getPoints()) {
            if (previous != null && (!point.isSameSegment(previous) || point.isSegmentBoundary())) {
                if (segment.size() > 1)
                    lines.add(new LineDrawable(segment, style));
                segment = new ArrayList<>();
            }
            segment.add(point.getGeoPoint());
            previous = point;
        }
        if (segment.size() > 1)
            lines.add(new LineDrawable(segment, style));

        source = new TrackLines(lines.toArray(new LineDrawable[0]));
        if (track.getId() != 0)
            RouteCache.put(track.getId(), source);
        return source;
    }
}
