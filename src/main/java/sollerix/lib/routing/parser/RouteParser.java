/*
 * Base for source-specific route parsers: forRoute picks the subclass from the route's source, the
 * subclass builds the request URL, and parse walks the XML answer with a pull parser, turning each
 * start tag, attribute, text run and end tag into a callback the subclass uses to fill the Route.
 */
package sollerix.lib.routing.parser;

import sollerix.lib.routing.Route;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class RouteParser {

	public static RouteParser forRoute(Route route) {
		if (route.getSource() == Route.RouteSource.SolleRix)
			return new SolleRixParser(route);
		else if (route.getSource() == Route.RouteSource.OpenRouteService)
			return new OpenRouteServiceParser(route);
		else 
			return new FallbackRouteParser(route);
	}

	public abstract String buildUrl(Route task);
	
	public abstract void onDocumentStart();
	
	protected abstract void onStartElement(String tag);

	protected abstract void onAttribute(String tag, String attribute, String value);

	protected abstract void onEndElement(String tag);

	protected abstract void onText(String text);
	
	public void parse(String response) {
		
		// Null or empty answers produce no callbacks.
		if (response == null || response.length() == 0)
			return;
		
		InputStream streamToParse = null;
		// Any error is caught and printed; points and values set before it stay in the route.
		try {
			streamToParse = new ByteArrayInputStream(response.getBytes("UTF-8"));
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(streamToParse, null);
		    
		    int eventType = xpp.getEventType();
		    while(eventType != XmlPullParser.END_DOCUMENT) {
		       // Attributes are reported right after their start tag, in document order.
		       if(eventType == XmlPullParser.START_TAG) {
		           String tag = xpp.getName();
		           onStartElement(tag);
		           for(int i = 0; i < xpp.getAttributeCount(); i++) {
		        	   onAttribute(tag, xpp.getAttributeName(i), xpp.getAttributeValue(i));
		           }
		       }
		       if(eventType == XmlPullParser.TEXT) {
		           onText(xpp.getText());
		       }
		       if(eventType==XmlPullParser.END_TAG) {
		           onEndElement(xpp.getName());
		       }
		       eventType = xpp.next();
		    }
		} catch (Exception e) {
			  // catches all parsing errors
			  e.printStackTrace();
		} finally {
			if (streamToParse != null) {
				try {
					streamToParse.close();
				} catch (IOException e) {
				}
			}
		}
		
		return;
	}

	/**
	 * Returns 0 for null or unparseable text, so callers cannot tell it from a real 0.
	 */
	protected double parseDoubleOrZero(String data) {
		try {
			return Double.parseDouble(data);
		} catch (Exception e) {
			return 0;
		}
	}

}
