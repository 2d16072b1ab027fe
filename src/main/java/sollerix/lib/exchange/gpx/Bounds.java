package sollerix.lib.exchange.gpx;

import java.math.BigDecimal;

/*
minlat — minimum latitude of the defined area.
minlon — minimum longitude of the defined area.
maxlat — maximum latitude of the defined area.
maxlon — maximum longitude of the defined area.
*/

@SuppressWarnings("unused")
public class Bounds
{
	/**
	 * Each bound stays null until its setter runs, and Metadata.toString then prints the text
	 * "null" for it.
	 */
	protected BigDecimal minLat;
	protected BigDecimal minLon;
	protected BigDecimal maxLat;
	protected BigDecimal maxLon;

	public void setMinLat(BigDecimal v)
	{
		minLat = v;
	}

	public void setMinLon(BigDecimal v)
	{
		minLon = v;
	}

	public void setMaxLat(BigDecimal v)
	{
		maxLat = v;
	}

	public void setMaxLon(BigDecimal v)
	{
		maxLon = v;
	}
}
