/*
 * Holds one GPX point with the fields a waypoint, route point or track point can carry, kept as
 * read: numbers as BigDecimal or BigInteger and time as an unparsed string. A builder fills it
 * field by field through the setters. Readers use the latitude and longitude getters, which
 * convert to double, plus name, comment and description.
 */
package sollerix.lib.exchange.gpx;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Waypoint implements Serializable
{
	/**
	 * Latitude and longitude must be set before getLatitude or getLongitude is called, or the
	 * doubleValue call throws NullPointerException.
	 */
	protected BigDecimal latitude;
	protected BigDecimal longitude;
	/**
	 * A null elevation means unset, and the route and segment converters turn it into 0.
	 */
	protected BigDecimal elevation;
	protected String time;
	protected BigDecimal magneticVariation;
	protected BigDecimal geoidHeight;
	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	protected List<Link> links;
	protected String symbol;
	protected String urlName;
	protected BigInteger dgpsStationId;
	protected BigDecimal hdop;
	protected BigDecimal vdop;
	protected BigDecimal pdop;
	protected BigDecimal ageOfDgpsData;
	protected String type;
	protected String extensions;

	public String getName()
	{
		return name;
	}

	public void setTime(String v)
	{
		time = v;
	}

	public void setElevation(BigDecimal v)
	{
		elevation = v;
	}

	public void setDgpsStationId(BigInteger v)
	{
		dgpsStationId = v;
	}

	public String getComment()
	{
		return comment;
	}

	public void setName(String v)
	{
		name = v;
	}

	public void setMagneticVariation(BigDecimal v)
	{
		magneticVariation = v;
	}

	public String getDescription()
	{
		return description;
	}

	public void setComment(String v)
	{
		comment = v;
	}

	public void setGeoidHeight(BigDecimal v)
	{
		geoidHeight = v;
	}

	/**
	 * Creates the list and one empty Link when none exist, then returns the last Link. Repeated
	 * calls therefore return the same Link for filling in and add no further entries.
	 */
	public Link getLink()
	{
		if (links == null)
			links = new ArrayList<>();
		if (links.size() == 0)
			links.add(new Link());
		return links.get(links.size() - 1);
	}

	public void setDescription(String v)
	{
		description = v;
	}

	public void setHdop(BigDecimal v)
	{
		hdop = v;
	}

	public double getLatitude()
	{
		// Converting to double keeps about 15 to 17 significant digits, so longer decimal values
		// are rounded.
		return latitude.doubleValue();
	}

	public void setSource(String v)
	{
		source = v;
	}

	public void setVdop(BigDecimal v)
	{
		vdop = v;
	}

	public double getLongitude()
	{
		return longitude.doubleValue();
	}

	public void setSymbol(String v)
	{
		symbol = v;
	}

	public void setPdop(BigDecimal v)
	{
		pdop = v;
	}

	public void setUrlName(String v)
	{
		urlName = v;
	}

	public void setAgeOfDgpsData(BigDecimal v)
	{
		ageOfDgpsData = v;
	}

	public void setType(String v)
	{
		type = v;
	}

	public void setLatitude(BigDecimal v)
	{
		latitude = v;
	}

	public void setExtensions(String v)
	{
		extensions = v;
	}

	public void setLongitude(BigDecimal v)
	{
		longitude = v;
	}
}
