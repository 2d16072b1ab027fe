package sollerix.lib.exchange.gpx;

/**
 type — type of content (as MIME type)
 text — text of hyperlink
 href – URL of hyperlink
 */

public class Link
{
	/**
	 * Fields start empty so Metadata.toString prints nothing rather than "null" when unset.
	 */
	protected String text = "";
	protected String type = "";
	protected String href = "";

	public void setText(String t)
	{
		text = t;
	}

	public void setType(String t)
	{
		type = t;
	}

	public void setHref(String h)
	{
		href = h;
	}
}
