// Route parser for the Y.O.U.R.S. source (and any other): builds its KML request and reads the answer.
package sollerix.lib.routing.parser;

import sollerix.lib.download.BoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Reads the KML answer: distance (km), traveltime (s) and the "lon,lat" tokens of coordinates.
 * The bounding box is computed from the points once the document is read.
 */
public class FallbackRouteParser extends RouteParser {

	boolean capturing = false;
	private StringBuilder text = new StringBuilder();
	private double west, east, north, south;
	private Route route = null;

	FallbackRouteParser(Route route) {
		this.route = route;
	}

	/**
	 * Tokens are separated by whitespace, each "lon,lat[,alt]"; a token with a zero or
	 * unparseable value is skipped.
	 */
	private void parseCoordinates(String data) {
		for (String token : data.trim().split("\\s+")) {
			String[] parts = token.split(",");
			if (parts.length < 2)
				continue;
			double lon = super.parseDoubleOrZero(parts[0]);
			double lat = super.parseDoubleOrZero(parts[1]);
			if (lon == 0 || lat == 0)
				continue;
			if (route.getPoints().size() == 0) {
				west = east = lon;
				north = south = lat;
			}
			west = Math.min(west, lon);
			east = Math.max(east, lon);
			south = Math.min(south, lat);
			north = Math.max(north, lat);
			route.addPoint(new TrackPoint(lat, lon));
		}
	}

	@Override
	public String buildUrl(Route task) {
		NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
		numFormat.setGroupingUsed(false);
		numFormat.setMaximumFractionDigits(6);
		numFormat.setMinimumFractionDigits(6);

		String vehicle = task.getType() == Route.RouteType.Hiking ? "foot" : "motorcar";
		String fast = task.getType() == Route.RouteType.Shortest ? "0" : "1";
		return String.format("http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&flat=%s&flon=%s&tlat=%s&tlon=%s&v=%s&fast=%s&layer=mapnik",
				numFormat.format(task.getFrom().getLatitude()),
				numFormat.format(task.getFrom().getLongitude()),
				numFormat.format(task.getTo().getLatitude()),
				numFormat.format(task.getTo().getLongitude()),
				vehicle, fast);
	}

	/**
	 * Called after parse(): sets the bounds when points were read.
	 */
	@Override
	public void onDocumentStart() {
		if (route.getPoints().size() > 0)
			route.setBounds(new BoundingBox(south, west, north, east));
	}

	@Override
	protected void onStartElement(String tag) {
		if (tag.equalsIgnoreCase("coordinates") || tag.equalsIgnoreCase("distance") || tag.equalsIgnoreCase("traveltime"))
			capturing = true;
	}

	@Override
	protected void onAttribute(String tag, String attribute, String value) {
	}

	@Override
	protected void onEndElement(String tag) {
		if (tag.equalsIgnoreCase("coordinates"))
			parseCoordinates(text.toString());
		else if (tag.equalsIgnoreCase("distance"))
			route.setLength(super.parseDoubleOrZero(text.toString().trim()) * 1000);
		else if (tag.equalsIgnoreCase("traveltime"))
			route.setDuration((int) super.parseDoubleOrZero(text.toString().trim()));

		text.setLength(0);
		capturing = false;
	}

	@Override
	protected void onText(String text) {
		if (capturing)
			this.text.append(text);
	}
}
