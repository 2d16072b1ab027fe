/*
 * Builds a SolleRix navigation request and turns its TML answer into route points and bounds. Text
 * of the extent and multiplier tags is stored when each tag closes; when XYZM closes, bounds come
 * from the stored extents and the point list is decoded, so those tags must come first for their
 * values to apply.
 */
package sollerix.lib.routing.parser;

import sollerix.lib.download.BoundingBox;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleDefaults;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Parses SolleRix TML answers: the extent tags give the bounding box, multiplier gives the delta
 * scale, and XYZM gives the point list.
 */
public class SolleRixParser extends RouteParser {

	/**
	 * Scale for point deltas until a multiplier tag replaces it.
	 */
	private double scale = 1E-5;
	boolean capturing = false;
	private StringBuilder text = new StringBuilder();

	private final String xyzmTag = "XYZM";
	private final String multiplierTag = "multiplier";
    private final String extentLeftTag = "extentleft";
    private final String extentRightTag = "extentright";
    private final String extentTopTag = "extenttop";
    private final String extentBottomTag = "extentbottom";

	private double west;
	private double east;
	private double north;
	private double south;
	
	private Route route = null;
	
	SolleRixParser(Route route) {
		this.route = route;
		this.route.setSource(Route.RouteSource.SolleRix);
	}

	/**
	 * Appends the digits 000001 to the five-decimal text, so 8.5 becomes 8.50000000001.
	 */
	private String formatCoordinate(NumberFormat numFormat, double value) {
		return numFormat.format(value) + "000001";
	}

	/**
	 * Returns the index of the last separator (whitespace, control character or comma) in the run
	 * ending the token at fromIndex; the final token returns len - 1, and -1 means nothing is
	 * left. For "1#2 3#4" it returns 3 from 0, 6 from 4, and -1 from 7.
	 */
	private static int findTokenEnd(String data, int fromIndex)
	{
	    int len = data.length();
	    int numberDelimiter = -1;
	    boolean delimiter = false;
	    int i = fromIndex;
	    for (; i < len; i++)
	    {
	        if (data.charAt(i) <= ' ' || data.charAt(i) == ',') {
	        	numberDelimiter = i;
	            delimiter = true; // ignore delimitating characters
	        }
	        else if (delimiter)
	        {
	        	return numberDelimiter;
	        }
	    }
	    if (i == fromIndex || i != len)
	    	return numberDelimiter;
	    
	    return len - 1;
	}
	
	private void parseCoordinates(String data) {
		
		if (data == null)
			return;
		
		data = data.trim();
		
		int offset = 0;
		int partCntr = 0;
		double startLon = 0;
		double startLat = 0;
		double altitude = 0;
		while (true) {
			int startOfNextOne = findTokenEnd(data, offset);
			if (startOfNextOne == -1)
				break;
			// Each token is lon#lat or lon#lat#alt.
			String[] parts = data.substring(offset, startOfNextOne + 1).trim().split("#");
			offset = startOfNextOne + 1;
			// partCntr counts every token, including ones skipped for having fewer than two parts.
			partCntr ++;
			if (parts == null || parts.length < 2)
				continue;
			try {
				// The first token holds absolute values; each later one holds deltas, longitude
				// and latitude scaled by scale, altitude unscaled. With scale 1E-5,
				// "10.5#47.2#300" then "100#-50#2" gives lat, lon, altitude of 47.2, 10.5, 300 and
				// 47.1995, 10.501, 302.
				if (partCntr == 1) {
					startLon = Double.parseDouble(parts[0]);
					startLat = Double.parseDouble(parts[1]);
					altitude = parts.length < 3 ? 0 : Double.parseDouble(parts[2]);
				}
				else {
					startLon += Double.parseDouble(parts[0]) * scale;
					startLat += Double.parseDouble(parts[1]) * scale;
					altitude += parts.length < 3 ? 0 : Double.parseDouble(parts[2]);;
				}
				
				TrackPoint point = new TrackPoint(startLat, startLon);
				point.setTime(point.getTime());
				point.setAltitude(altitude);
				point.setSpeed(0);
				point.setAccuracy(0);
				route.addPoint(point);
			} catch (NumberFormatException e) {
				continue;
			}
		}
	}

	@Override
	public String buildUrl(Route task) {
		
    	NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
    	numFormat.setMaximumFractionDigits(5);
    	numFormat.setMinimumFractionDigits(5);
    	
		// Coordinates are passed longitude first, and the profile comes from the route type's tag.
		return String.format(LocaleDefaults.getDefaultLocale(),
				"http://203.0.113.10/navtest/nav.php?profile=%s&height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s&filetype=TML",
				task.getType().getTag(), 
				"0000", 
				"0",
    			formatCoordinate(numFormat, task.getFrom().getLongitude()), 
    			formatCoordinate(numFormat, task.getFrom().getLatitude()), 
				formatCoordinate(numFormat, task.getTo().getLongitude()), 
				formatCoordinate(numFormat, task.getTo().getLatitude()));
	}

	@Override
	public void onDocumentStart() {
	}
	
	@Override
	public void onStartElement(String tag) {
		
	    if(tag.equalsIgnoreCase(xyzmTag)) {
	        capturing = true;
	    }
	    if(tag.equalsIgnoreCase(multiplierTag)) {
	        capturing = true;
	    }
	    if(tag.equalsIgnoreCase(extentLeftTag)) {
	        capturing = true;
	    }
	    if(tag.equalsIgnoreCase(extentRightTag)) {
	        capturing = true;
	    }
	    if(tag.equalsIgnoreCase(extentTopTag)) {
	        capturing = true;
	    }
	    if(tag.equalsIgnoreCase(extentBottomTag)) {
	        capturing = true;
	    }
	}
	
	@Override
	protected void onAttribute(String tag, String attribute, String value) {
	}
	
	@Override
	public void onEndElement(String tag) {
		
        if(tag.equalsIgnoreCase(xyzmTag)) {
        	route.setBounds(new BoundingBox(south, west, north, east));
            parseCoordinates(this.text.toString());
        }
        if(tag.equalsIgnoreCase(multiplierTag)) {
        	// A malformed number here throws out of the callback and ends the parse in
        	// RouteParser.
        	scale = Double.parseDouble(this.text.toString());
        }     
        if(tag.equalsIgnoreCase(extentLeftTag)) {
        	west = Double.parseDouble(this.text.toString());
        }     
        if(tag.equalsIgnoreCase(extentRightTag)) {
        	east = Double.parseDouble(this.text.toString());
        }     
        if(tag.equalsIgnoreCase(extentTopTag)) {
        	north = Double.parseDouble(this.text.toString());
        }     
        if(tag.equalsIgnoreCase(extentBottomTag)) {
        	south = Double.parseDouble(this.text.toString());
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
