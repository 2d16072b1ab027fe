package sollerix.lib.exchange.gpx;

/**
 This is the container for metadata about the file.
 */

public class Metadata
{
	/**
	 * Text fields start empty, so toString prints an empty element rather than "null" when a
	 * setter never ran.
	 */
	protected String name = "";
	protected String description = "";
	protected Author author;
	protected Copyright copyright;
	protected Link link;
	protected String time = "";
	protected String keywords = "";
	protected Bounds bounds;
	/**
	 * Extensions text is placed between the tags exactly as stored.
	 */
	protected String extensions = "";

	public Author getAuthor()
	{
		if (author == null)
			author = new Author();
		return author;
	}

	public void setName(String n)
	{
		name = n;
	}

	public Copyright getCopyright()
	{
		if (copyright == null)
			copyright = new Copyright();
		return copyright;
	}

	public void setDescription(String d)
	{
		description = d;
	}

	public Link getLink()
	{
		if (link == null)
			link = new Link();
		return link;
	}

	public void setTime(String t)
	{
		time = t;
	}

	public Bounds getBounds()
	{
		if (bounds == null)
			bounds = new Bounds();
		return bounds;
	}

	public void setKeywords(String k)
	{
		keywords = k;
	}

	public void setExtensions(String e)
	{
		extensions = e;
	}

	@Override
	public String toString()
	{
		// The author part first goes through getAuthor, which creates the object, before the bare
		// author field is used for its link. Java evaluates the concatenation left to right, so
		// the field is set by then. Moving the author link ahead of those getAuthor calls would
		// throw NullPointerException on a fresh Metadata.
		String result = new String("<metadata>\n" +
											  "   <name>" +
											  name +
											  "</name>\n" +
											  "   <desc>" +
											  description +
											  "</desc>\n" +
											  "   <author>\n" +
											  "      <name>" +
											  this.getAuthor().name +
											  "</name>\n" +
											  "      <email\n" +
											  "          id='" +
											  this.getAuthor().getEmail().id +
											  "'\n" +
											  "          domain='" +
											  this.getAuthor().getEmail().domain +
											  "'\n" +
											  "      />\n" +
											  "      <link href='" +
											  author.getLink().href +
											  "'>\n" +
											  "          <text>" +
											  author.getLink().text +
											  "</text>\n" +
											  "          <type>" +
											  author.getLink().type +
											  "</type>\n" +
											  "      </link>\n" +
											  "   </author>\n" +
											  "   <copyright author='" +
											  getCopyright().author +
											  "'>\n" +
											  "       <year>" +
											  getCopyright().year +
											  "</year>\n" +
											  "       <license>" +
											  getCopyright().license +
											  "</license>\n" +
											  "   </copyright>\n" +
											  "   <link href='" +
											  getLink().href +
											  "'>\n" +
											  "       <text>" +
											  getLink().text +
											  "</text>\n" +
											  "       <type>" +
											  getLink().type +
											  "</type>\n" +
											  "   </link>\n" +
											  "   <time>" +
											  time +
											  "</time>\n" +
											  "   <keywords>" +
											  keywords +
											  "</keywords>\n" +
											  "   <bounds\n" +
											  "       minlat='" +
											  getBounds().minLat +
											  "'\n" +
											  "       minlon='" +
											  getBounds().minLon +
											  "'\n" +
											  "       maxlat='" +
											  getBounds().maxLat +
											  "'\n" +
											  "       maxlon='" +
											  getBounds().maxLon +
											  "'/>\n" +
											  "   <extensions>" +
											  extensions +
											  "</extensions>\n" +
											  "</metadata>\n");
		return result;
	}
}
