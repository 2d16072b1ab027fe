/*
 * Splits one NMEA sentence into a type, taken from characters 3 to 5, and the comma-separated
 * fields after the header, with the checksum removed. Input that is empty, shorter than 7
 * characters or not starting with $ gives Unknown and no fields.
 */
package sollerix.lib.gps;

import android.text.TextUtils;

public class NmeaData
{
	public enum NmeaType
	{
		Unknown, GGA, RMC, GSA, Other
	}

	private NmeaType type;
	private String[] fields;

	public NmeaData(String data)
	{
		super();
		type = NmeaType.Unknown;

		if (TextUtils.isEmpty(data))
		{
			reset();
			return;
		}
		if (data.length() < 7)
		{
			reset();
			return;
		}
		if (!data.startsWith("$"))
		{
			reset();
			return;
		}

		String sentence = data.substring(3, 6);
		type = sentence.equals("GGA") ? NmeaType.GGA
				: sentence.equals("RMC") ? NmeaType.RMC
						: sentence.equals("GSA") ? NmeaType.GSA : NmeaType.Other;

        // Drops the 7-character header such as "$GPGGA,", so fields[0] is the first data field.
        data = data.substring(7);

        // strip the checksum part
        int iCs = data.lastIndexOf("*");
        if (iCs > 0) data = data.substring(0,iCs);

        fields = data.split(",");
	}

	public static double parseValue(String data)
	{
		// Returns -1 both for empty text and for text that cannot be parsed.
		if (data.equals("")) return -1;
		try
		{
			return Double.parseDouble(data);
		} catch (Exception e)
		{
		}
		return -1;
	}

	private void reset()
	{
		type = NmeaType.Unknown;
		fields = new String[] {};
	}

	public NmeaType getType()
	{
		return type;
	}
	
	public String[] getFields()
	{
		return fields;
	}
}
