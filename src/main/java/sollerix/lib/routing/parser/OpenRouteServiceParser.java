/*
 * Builds an OpenRouteService request for a route and fills that Route from the XML answer through
 * the RouteParser callbacks. Text is collected only inside tags that start capturing and is
 * cleared at every end tag. A state value decides whether gml:pos belongs to the bounding box,
 * whose two corners are kept, or to the route geometry, whose positions become route points.
 */
package sollerix.lib.routing.parser;

import sollerix.lib.download.BoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

public class OpenRouteServiceParser extends RouteParser {

	/**
	 * 0 outside, 1 in the bounding box, 2 in the route geometry.
	 */
	private int state;
	boolean capturing = false;
	private StringBuilder text = new StringBuilder();
	private TrackPoint startPoint;
	private TrackPoint endPoint;
	private Route route = null;
	
	OpenRouteServiceParser(Route route) {
		this.route = route;
		this.route.setSource(Route.RouteSource.OpenRouteService);
	}

	private void addWaypoint(String text) {
		
		TrackPoint point = parsePosition(text);
		if (point == null)
			return;

		route.addPoint(point);
	}
	
	/**
	 * Returns whole seconds from an ISO 8601 duration of hours, minutes and seconds.
	 * "PT2H15M30S" gives 8130, and null or text not starting with "PT" gives 0.
	 */
	private int parseIsoDuration(String data) {
		if (data == null)
			return 0;
		if (!data.startsWith("PT"))
			return 0;
		
		// Only hour, minute and second parts are read; a unit letter with no digits before it is
		// skipped, and a part that is not a whole number, such as 30.5S, adds 0.
		data = data.substring(2);
		
		int res = 0;
		
		int delimiter = data.indexOf("H");
		if (delimiter > 0) {
			res += parseIntOrZero(data.substring(0, delimiter)) * 3600;
			data = data.substring(delimiter + 1);
		}
		
		delimiter = data.indexOf("M");
		if (delimiter > 0) {
			res += parseIntOrZero(data.substring(0, delimiter)) * 60;
			data = data.substring(delimiter + 1);
		}
		
		delimiter = data.indexOf("S");
		if (delimiter > 0)
			res += parseIntOrZero(data.substring(0, delimiter));
		
		return res;
	}

	private int parseIntOrZero(String data) {
		try {
			return Integer.parseInt(data);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Splits at the first space: the text after it becomes TrackPoint's first argument and the
	 * text before it the second, the order SolleRixParser uses for latitude then longitude.
	 * Unparseable text and a value of exactly 0 both reject the point.
	 */
	private TrackPoint parsePosition(String data) {
		
		if (data == null)
			return null;
		
		data = data.replace("\n", "").trim();
		int separator = data.indexOf(" ");
		if (separator < 0)
			return null;
		
		double x = super.parseDoubleOrZero(data.substring(separator + 1));
		if (x == 0)
			return null;
		
		double y = super.parseDoubleOrZero(data.substring(0, separator));
		if (y == 0)
			return null;
		
		return new TrackPoint(x, y);
	}
	
	@Override
	public String buildUrl(Route task) {
		
    	// Locale.US with exactly six decimals keeps a dot as separator whatever the device locale.
    	NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
    	numFormat.setMaximumFractionDigits(6);
    	numFormat.setMinimumFractionDigits(6);
    	
    	String url;
    	String weight;
    	
    	// Hiking asks for a pedestrian route with recommended weighting; any other type asks for a
    	// car route, weighted Fastest for Fastest and Shortest otherwise.
    	if (task.getType() == Route.RouteType.Hiking) {
    		url = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s5&end=%s,%s&via=&lang=%s&distunit=M&routepref=Pedestrian&weighting=%s&avoidAreas=&useTMC=false&noMotorways=true&noTollways=false&noUnpavedroads=false&noSteps=false&noFerries=false&instructions=true";
    		weight = "Recommended";
    	}
    	else {
    		url = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s5&end=%s,%s&via=&lang=%s&distunit=M&routepref=Car&weighting=%s&avoidAreas=&useTMC=false&noMotorways=false&noTollways=false&noUnpavedroads=true&noSteps=true&noFerries=false&instructions=true";
    	    weight = task.getType() == Route.RouteType.Fastest ? "Fastest" : "Shortest";
    	}
    	
    	return String.format(url, 
    						 numFormat.format(task.getFrom().getLongitude()),
    						 numFormat.format(task.getFrom().getLatitude()),
    						 numFormat.format(task.getTo().getLongitude()),
    						 numFormat.format(task.getTo().getLatitude()),
    						 "en", weight);
	}

	@Override
	public void onDocumentStart() {
		// Bounds are set only when both bounding-box corners were parsed.
		if (startPoint != null && endPoint != null)
			route.setBounds(new BoundingBox(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude()));
	}
	
	@Override
	public void onStartElement(String tag) {
		
		if (tag.equalsIgnoreCase("xls:RouteGeometry")) {
			state = 2;
		}
		else if (tag.equalsIgnoreCase("xls:TotalTime")) {
			this.capturing = true;
		}
		else if (tag.equalsIgnoreCase("xls:BoundingBox")) {
			state = 1;
			this.capturing = true;
		}
		else if (tag.equalsIgnoreCase("gml:pos")) {
			this.capturing = true;
		}
	}
	
	@Override
	protected void onAttribute(String tag, String attribute, String value) {
		
		// A distance that fails to parse leaves the route length unchanged.
		if (tag.equalsIgnoreCase("xls:TotalDistance") && attribute.equalsIgnoreCase("value")) {
			try {
				route.setLength(Double.parseDouble(value));
			} catch (Exception e) {
			}
			return;
		}
	}
	
	@Override
	public void onEndElement(String tag) {

		if (tag.equalsIgnoreCase("xls:RouteGeometry")) {
			state = 0;
		}
		else if (tag.equalsIgnoreCase("xls:TotalTime")) {
			route.setDuration(parseIsoDuration(this.text.toString()));
		}
		else if (tag.equalsIgnoreCase("gml:pos")) {
			// The first position in the bounding box is one corner and the second the other; state
			// then returns to 0, so later positions are ignored until the geometry begins.
			if (state == 1) {
				if (startPoint == null)
					startPoint = parsePosition(this.text.toString());
				else {
					endPoint = parsePosition(this.text.toString());
					state = 0;
				}
			}
			else if (state == 2) {
				addWaypoint(this.text.toString());
			}
		}
		
		text.setLength(0);
		capturing = false;
	}

	@Override
	public void onText(String text) {
	     if(capturing) 
	         this.text.append(text);
	}
}
