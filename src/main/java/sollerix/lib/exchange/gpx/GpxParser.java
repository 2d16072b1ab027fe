// Reads a parsed GPX file (1.0 or 1.1) into a GpxDocument: metadata, waypoints, routes and tracks.
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ExchangeDocument;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tag names are matched without a namespace prefix. Values stay as text or BigDecimal, as the
 * document classes keep them. A point without a valid lat and lon is left out.
 */
public class GpxParser
{
	/**
	 * The DOM given to the constructor; parse reads only from its root element's direct children.
	 */
	private Document xml;
	/**
	 * Null until parse runs, so getDocument returns null before that; each parse call replaces it
	 * with a fresh GpxDocument.
	 */
	private GpxDocument document;

	public GpxParser(Document xml)
	{
		this.xml = xml;
	}

	public ExchangeDocument getDocument()
	{
		return document;
	}

	public void parse()
	{
		document = new GpxDocument();

		// Children with tags not listed below are skipped without error.
		for (Element e : children(xml.getDocumentElement()))
		{
			String tag = tagName(e);

			if (tag.equals("metadata"))
				parseMetadata(document.getMetadata(), e);
			else if (tag.equals("wpt"))
			{
				Waypoint w = parsePoint(e);
				if (w != null)
					document.getWaypoints().add(w);
			}
			else if (tag.equals("rte"))
			{
				// The empty route is added to the list first, then parseRoute fills it in place
				// through getLastRoute; trk below follows the same order.
				document.getRoutes().add(new GpxRoute());
				parseRoute(document.getLastRoute(), e);
			}
			else if (tag.equals("trk"))
			{
				document.getTracks().add(new GpxTrack());
				parseTrack(document.getLastTrack(), e);
			}
			// GPX 1.0 keeps these at the top level instead of in metadata.
			else if (tag.equals("name"))
				document.setName(text(e));
			else if (tag.equals("time"))
				document.setTime(text(e));
			else if (tag.equals("keywords"))
				document.setKeywords(text(e));
		}
	}

	private void parseMetadata(Metadata metadata, Element element)
	{
		for (Element e : children(element))
		{
			String tag = tagName(e);

			if (tag.equals("name"))
				metadata.setName(text(e));
			else if (tag.equals("desc"))
				metadata.setDescription(text(e));
			else if (tag.equals("author"))
				parseAuthor(metadata.getAuthor(), e);
			else if (tag.equals("copyright"))
			{
				Copyright copyright = metadata.getCopyright();
				copyright.setAuthor(e.getAttribute("author"));
				for (Element c : children(e))
				{
					if (tagName(c).equals("year"))
						copyright.setYear(text(c));
					else if (tagName(c).equals("license"))
						copyright.setLicense(text(c));
				}
			}
			else if (tag.equals("link"))
				parseLink(metadata.getLink(), e);
			else if (tag.equals("time"))
				metadata.setTime(text(e));
			else if (tag.equals("keywords"))
				metadata.setKeywords(text(e));
			else if (tag.equals("bounds"))
			{
				Bounds bounds = metadata.getBounds();
				// A missing or non-numeric bound attribute makes decimal return null, so only that
				// bound is left null.
				bounds.setMinLat(decimal(e.getAttribute("minlat")));
				bounds.setMinLon(decimal(e.getAttribute("minlon")));
				bounds.setMaxLat(decimal(e.getAttribute("maxlat")));
				bounds.setMaxLon(decimal(e.getAttribute("maxlon")));
			}
			else if (tag.equals("extensions"))
				metadata.setExtensions(text(e));
		}
	}

	private void parseAuthor(Author author, Element element)
	{
		for (Element e : children(element))
		{
			String tag = tagName(e);

			if (tag.equals("name"))
				author.setName(text(e));
			else if (tag.equals("email"))
			{
				// GPX gives the address as id and domain attributes; a missing one is stored as
				// "".
				author.getEmail().setId(e.getAttribute("id"));
				author.getEmail().setDomain(e.getAttribute("domain"));
			}
			else if (tag.equals("link"))
				parseLink(author.getLink(), e);
		}
	}

	private void parseLink(Link link, Element element)
	{
		// href comes from the attribute, text and type from child elements, so a link without href
		// keeps "" there.
		link.setHref(element.getAttribute("href"));
		for (Element e : children(element))
		{
			if (tagName(e).equals("text"))
				link.setText(text(e));
			else if (tagName(e).equals("type"))
				link.setType(text(e));
		}
	}

	private void parseRoute(GpxRoute route, Element element)
	{
		for (Element e : children(element))
		{
			String tag = tagName(e);

			if (tag.equals("name"))
				route.setName(text(e));
			else if (tag.equals("cmt"))
				route.setComment(text(e));
			else if (tag.equals("desc"))
				route.setDescription(text(e));
			else if (tag.equals("src"))
				route.setSource(text(e));
			else if (tag.equals("link"))
			{
				// The links list is created on the first link only, so a route without links keeps
				// a null list.
				if (route.links == null)
					route.links = new ArrayList<>();
				route.links.add(new Link());
				parseLink(route.getLastLink(), e);
			}
			else if (tag.equals("number"))
				route.setNumber(integer(text(e)));
			else if (tag.equals("type"))
				route.setType(text(e));
			else if (tag.equals("rtept"))
			{
				Waypoint w = parsePoint(e);
				if (w != null)
					route.getPoints().add(w);
			}
		}
	}

	private void parseTrack(GpxTrack track, Element element)
	{
		for (Element e : children(element))
		{
			String tag = tagName(e);

			if (tag.equals("name"))
				track.setName(text(e));
			else if (tag.equals("cmt"))
				track.setComment(text(e));
			else if (tag.equals("desc"))
				track.setDescription(text(e));
			else if (tag.equals("src"))
				track.setSource(text(e));
			else if (tag.equals("link"))
			{
				if (track.links == null)
					track.links = new ArrayList<>();
				track.links.add(new Link());
				parseLink(track.getLastLink(), e);
			}
			else if (tag.equals("number"))
				track.setNumber(integer(text(e)));
			else if (tag.equals("type"))
				track.setType(text(e));
			else if (tag.equals("trkseg"))
			{
				// Every trkseg adds a segment, even one left empty because none of its trkpt has a
				// valid lat and lon; other children of trkseg are skipped.
				track.getSegments().add(new GpxTrackSegment());
				for (Element p : children(e))
				{
					if (!tagName(p).equals("trkpt"))
						continue;
					Waypoint w = parsePoint(p);
					if (w != null)
						track.getLastSegment().getPoints().add(w);
				}
			}
		}
	}

	/**
	 * Reads a wpt, rtept or trkpt. Returns null when lat or lon is missing or not a number.
	 */
	private Waypoint parsePoint(Element element)
	{
		Waypoint w = new Waypoint();
		w.setLatitude(decimal(element.getAttribute("lat")));
		w.setLongitude(decimal(element.getAttribute("lon")));
		// For example lat="abc" gives null here, so the whole point is dropped and its children
		// are never read.
		if (w.latitude == null || w.longitude == null)
			return null;

		for (Element e : children(element))
		{
			String tag = tagName(e);

			if (tag.equals("ele"))
				w.setElevation(decimal(text(e)));
			else if (tag.equals("time"))
				w.setTime(text(e));
			else if (tag.equals("magvar"))
				w.setMagneticVariation(decimal(text(e)));
			else if (tag.equals("geoidheight"))
				w.setGeoidHeight(decimal(text(e)));
			else if (tag.equals("name"))
				w.setName(text(e));
			else if (tag.equals("cmt"))
				w.setComment(text(e));
			else if (tag.equals("desc"))
				w.setDescription(text(e));
			else if (tag.equals("src"))
				w.setSource(text(e));
			else if (tag.equals("link"))
			{
				if (w.links == null)
					w.links = new ArrayList<>();
				// A new Link is appended before parseLink fills the one getLink returns.
				w.links.add(new Link());
				parseLink(w.getLink(), e);
			}
			// GPX 1.0 gives the link as url and urlname.
			else if (tag.equals("url"))
				w.getLink().setHref(text(e));
			else if (tag.equals("urlname"))
				w.setUrlName(text(e));
			else if (tag.equals("sym"))
				w.setSymbol(text(e));
			else if (tag.equals("type"))
				w.setType(text(e));
			else if (tag.equals("hdop"))
				w.setHdop(decimal(text(e)));
			else if (tag.equals("vdop"))
				w.setVdop(decimal(text(e)));
			else if (tag.equals("pdop"))
				w.setPdop(decimal(text(e)));
			else if (tag.equals("ageofdgpsdata"))
				w.setAgeOfDgpsData(decimal(text(e)));
			else if (tag.equals("dgpsid"))
				w.setDgpsStationId(integer(text(e)));
			else if (tag.equals("extensions"))
				w.setExtensions(text(e));
		}
		return w;
	}

	/**
	 * Only element nodes are kept, so text, whitespace and comments between tags never reach the
	 * tag checks; a null element gives an empty list.
	 */
	private static List<Element> children(Element element)
	{
		List<Element> list = new ArrayList<>();
		if (element == null)
			return list;
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) nodes.item(i));
		}
		return list;
	}

	/**
	 * "gpx:wpt" and "wpt" both give "wpt".
	 */
	private static String tagName(Element element)
	{
		String name = element.getNodeName();
		// Without a colon indexOf returns -1 and substring(0) keeps the whole name; for "gpx:wpt"
		// it is 3, so substring(4) gives "wpt".
		return name.substring(name.indexOf(':') + 1);
	}

	private static String text(Element element)
	{
		// getTextContent joins the text of all descendants, so extensions lose their inner tags;
		// trim drops the indentation around values.
		return element.getTextContent().trim();
	}

	private static BigDecimal decimal(String value)
	{
		try
		{
			// " 12.5 " gives 12.5; a null value throws NullPointerException on trim, and that,
			// like a NumberFormatException, is caught and gives null.
			return new BigDecimal(value.trim());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static BigInteger integer(String value)
	{
		try
		{
			// "7" gives 7, while "7.5" or "" throws and gives null.
			return new BigInteger(value.trim());
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
