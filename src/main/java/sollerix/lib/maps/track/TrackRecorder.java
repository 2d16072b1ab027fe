// Records a line of points tapped on the map (measuring): adds, inserts and drags its vertices and reports its length.
package sollerix.lib.maps.track;

import sollerix.lib.maps.data.adventures.FlaggedLocation;
import sollerix.lib.maps.layers.RouteEditLayer;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.MarkerItem;

/**
 * The line is drawn on a path layer and its vertices and midpoints on a RouteEditLayer. Only one
 * recorder is active at a time; the static checks tell the map layers whether it is.
 */
public class TrackRecorder implements RouteEditLayer.RouteEditListener<FlaggedLocation> {

	public interface TrackListener {
		void onSelected();

		void onDeselected();

		void onModified();

		void onOrientationRestore();

		void onDistanceChanged(double distance);

		void onPointList(TrackPointList pointList);
	}

	private static TrackRecorder active;

	private final PathLayer line;
	private final RouteEditLayer<MarkerItem> editLayer;
	private final TrackListener listener;
	private final TrackPointList points = new TrackPointList();
	private int selected = -1;

	public TrackRecorder(PathLayer line, RouteEditLayer<MarkerItem> editLayer, TrackListener listener) {
		this.line = line;
		this.editLayer = editLayer;
		this.listener = listener;
	}

	/**
	 * True while a line is being recorded; isEditing and isRecording say the same.
	 */
	public static boolean isModified() {
		return active != null;
	}

	public static boolean isEditing() {
		return isModified();
	}

	public static boolean isRecording() {
		return isModified();
	}

	/**
	 * True while a vertex is held for dragging.
	 */
	public static boolean hasSelection() {
		return active != null && active.selected >= 0;
	}

	/**
	 * Starts a new, empty line and makes this recorder the active one.
	 */
	public void start() {
		active = this;
		editLayer.setListener(this);
		reset();
		listener.onModified();
	}

	public void addPoint(double latitude, double longitude) {
		GeoPoint point = new GeoPoint(latitude, longitude);
		points.add(new TrackPoint(latitude, longitude));
		editLayer.appendVertex(point);
		update();
	}

	public void dragTo(GeoPoint point) {
		if (selected < 0)
			return;
		points.set(selected, new TrackPoint(point.getLatitude(), point.getLongitude()));
		editLayer.moveVertex(selected, point);
		update();
	}

	public void endDrag() {
		selected = -1;
		listener.onDeselected();
	}

	/**
	 * Hands a line of two points or more to the listener as a point list and starts over.
	 */
	public void clear() {
		if (points.size() > 1) {
			TrackPointList list = new TrackPointList();
			list.addAll(points);
			listener.onPointList(list);
		}
		reset();
	}

	/**
	 * Ends recording and removes the line.
	 */
	public void finish() {
		reset();
		if (active == this)
			active = null;
		listener.onOrientationRestore();
	}

	public void close() {
		finish();
	}

	@Override
	public boolean onVertexTap(int index, FlaggedLocation item) {
		return true;
	}

	/**
	 * A long press holds the vertex; dragTo then moves it until endDrag.
	 */
	@Override
	public boolean onVertexLongPress(int index, FlaggedLocation item) {
		if (index < 0 || index >= points.size())
			return false;
		selected = index;
		listener.onSelected();
		return true;
	}

	@Override
	public boolean onMidpointInserted(int index, FlaggedLocation item) {
		GeoPoint point = item.getPoint();
		points.add(index, new TrackPoint(point.getLatitude(), point.getLongitude()));
		update();
		return true;
	}

	private void reset() {
		selected = -1;
		points.clear();
		editLayer.reset();
		update();
	}

	private void update() {
		line.setPoints(points.toGeoPoints());
		double distance = 0;
		for (int i = 1; i < points.size(); i++)
			distance += points.get(i - 1).distanceTo(points.get(i));
		listener.onDistanceChanged(distance);
	}
}
