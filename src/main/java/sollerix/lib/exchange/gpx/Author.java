/*
 * Holds a GPX author's name, which starts empty, and creates its email and link objects on first
 * access.
 */
package sollerix.lib.exchange.gpx;

/**
 name — name of author
 */

public class Author
{
	protected String name = "";
	protected Email email;
	protected Link link;

	public Email getEmail()
	{
		if (email == null)
			email = new Email();
		return email;
	}

	public void setName(String n)
	{
		name = n;
	}

	public Link getLink()
	{
		if (link == null)
			link = new Link();
		return link;
	}
}
