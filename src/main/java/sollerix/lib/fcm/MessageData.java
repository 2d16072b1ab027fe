/*
 * Reads typed values from a push's string map, trimming text and giving "" or 0 instead of
 * failing.
 */
package sollerix.lib.fcm;

import java.util.Map;

public class MessageData
{
	private Map<String, String> value;

	public MessageData(Map<String, String> values)
	{
		this.value = values;
	}

	public String getString(String name)
	{
		String s = null;

		try
		{
			s = value.get(name);
		}
		catch (Exception e) {}

		if (s == null)
			return "";
		else
			return s.trim();
	}

	/**
	 * Missing, blank or unparsable values give 0: " 42 " is trimmed to 42, while "4.5" gives 0
	 * here but 4.5 from getDouble.
	 */
	public int getInt(String name)
	{
		String s = getString(name);

		if (s.length() == 0)
			return 0;

		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e) {}

		return 0;
	}

	public long getLong(String name)
	{
		String s = getString(name);

		if (s.length() == 0)
			return 0;

		try
		{
			return Long.parseLong(s);
		}
		catch (Exception e) {}

		return 0;
	}

	public double getDouble(String name)
	{
		String s = getString(name);

		if (s.length() == 0)
			return 0;

		try
		{
			return Double.parseDouble(s);
		}
		catch (Exception e) {}

		return 0;
	}
}
