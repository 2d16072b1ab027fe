// GPX email address of an author, split into id and domain.
package sollerix.lib.exchange.gpx;

/**
 id — id half of email address (billgates2004)
 domain — domain half of email address (hotmail.com)
 */

public class Email
{
	/**
	 * Fields start empty so Metadata.toString prints nothing rather than "null" when unset.
	 */
	protected String id = "";
	protected String domain = "";

	public void setId(String i)
	{
		id = i;
	}

	public void setDomain(String d)
	{
		domain = d;
	}
}
