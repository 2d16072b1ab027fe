// GPX copyright of a file: holder, year and licence.
package sollerix.lib.exchange.gpx;

/**
 author — copyright holder
 year — year of copyright
 license — link to external file containing license text
 */

public class Copyright
{
	/**
	 * Fields start empty so Metadata.toString prints nothing rather than "null" when unset.
	 */
	protected String author = "";
	protected String year = "";
	protected String license = "";

	public void setAuthor(String a)
	{
		author = a;
	}

	public void setYear(String y)
	{
		year = y;
	}

	public void setLicense(String l)
	{
		license = l;
	}
}
