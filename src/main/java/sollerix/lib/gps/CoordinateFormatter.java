/*
 * Turns a decimal-degree coordinate into display text in the style chosen by
 * Shared.CoordinatesType: degrees with decimal minutes, degrees-minutes-seconds, a whole number
 * for EGSA, or six decimals otherwise. Only the first two styles add a hemisphere label.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingData;

import java.util.Locale;

public class CoordinateFormatter 
{
	public static String formatCoordinate(Shared.CoordinatesType type, double coordinate, boolean latitude)
	{
		String hemisphere;
		// The sign picks the label from TrackingData, and zero counts as North or East; the later
		// formatting works on the absolute value.
		if (!latitude)
		{
		    hemisphere = coordinate < 0 ? TrackingData.getWestLabel() : 
		    	                          TrackingData.getEastLabel();
		}
		else
		{
			hemisphere = coordinate < 0 ? TrackingData.getSouthLabel() : 
				                          TrackingData.getNorthLabel();
		}

		if (type == Shared.CoordinatesType.DMM)
		{
			String fmt = "%.0f%s %.2f' %s";
		    double deg = Math.floor(Math.abs(coordinate));
		    // Example: -23.5 as latitude gives deg 23 and min 30.00, printed as 23° 30.00'
		    // followed by the south label.
		    double min = (Math.abs(coordinate) - deg) * 60.0;

		    return String.format( Locale.ENGLISH, fmt, deg, '\u00b0', 
		    		              min, hemisphere);
		}
		else if (type == Shared.CoordinatesType.DMS)
		{
			String fmt = "%.0f%s %.0f' %.0f'' %s";
		    double deg = Math.floor(Math.abs(coordinate));
		    double min = (Math.abs(coordinate) - deg) * 60.0;
		    // Example: 37.7561 gives min 45.366 and sec floor(0.366*60) = 21, then min becomes 45;
		    // seconds are truncated, not rounded.
		    double sec = Math.floor((min - Math.floor(min)) * 60.0);
		    min = Math.floor(min);
		    
		    return String.format(Locale.ENGLISH, fmt, deg, '\u00b0', 
		    					 min, sec, hemisphere);
		}
		else if( type == Shared.CoordinatesType.EGSA )
		{
			String fmt = "%.0f";
			return String.format(Locale.ENGLISH, fmt, coordinate);
		}
		else
		{
			String fmt = "%.6f";
		    return String.format(Locale.ENGLISH, fmt, coordinate);
		}
	}
}
