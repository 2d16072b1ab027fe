/*
 * Parses a sites XML file into a RegionList. The static parse method runs the private constructor,
 * which reads the file as a DOM with external entities switched off and walks the children of a
 * root element named "Document". REGIONS and REGION elements add Region2 entries to the result.
 * POINT and GEOLOGY elements build sites, which are attached to an already added region with a
 * matching id. The tags read for a site depend on Site.getXmlType(). result.register() runs once a
 * document has been read; a missing file or a document that fails to parse leaves the result empty
 * and not registered.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteXmlParser {
	
	/**
	 * Collects the parsed regions; sites are reached only through their region.
	 */
	private RegionList result = new RegionList();

    private ArrayList<String> names = new ArrayList<String>();

	/**
	 * Null, empty or unparseable text gives 0, so "12a" reads as 0 instead of throwing.
	 */
	private int parseIntOrZero(String text) {
		if (text == null || text.length() == 0) return 0;
		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Null, empty or unparseable text gives 0.0.
	 */
	private double parseDoubleOrZero(String text) {
		if (text == null || text.length() == 0) return 0.0;
		double value = 0.0;
		try {
			value = Double.parseDouble(text);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Null, empty or unparseable text gives 0.
	 */
	private long parseLongOrZero(String text) {
		if (text == null || text.length() == 0) return 0;
		long value = 0;
		try {
			value = Long.parseLong(text);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Always returns a list, which is empty when the file is absent or unreadable.
	 */
	public static RegionList parse(File file) {
		return new SiteXmlParser(file).getResult();
	}

	private SiteXmlParser(File file) {
		// A missing file returns before parseStream, so register is never called on the empty
		// result.
		if (!file.exists()) return;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			parseStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally { 
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void parseDocument(Document doc2) {
		Element docEle = doc2.getDocumentElement();
		if (docEle == null) return;
		// A different root tag leaves the result empty, but register still runs.
		if (!docEle.getTagName().equals("Document")) return;
		
		NodeList nl = docEle.getChildNodes();
		// Children are handled in document order, so a POINT finds only regions from REGION or
		// REGIONS elements that come before it.
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node;
			if (el.getTagName().equals("REGIONS")) {
				parseRegions(el);
			} else if (el.getTagName().equals("REGION")) {
				parseRegion(el);
			} else if (el.getTagName().equals("GEOLOGY")) {
				parseGeology(el);
			} else if (el.getTagName().equals("POINT")) {
				parsePoint(el);
			}
		}
	}

	private void parseRegions(Element el) {
		NodeList nl = el.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Non-element children such as whitespace text are rejected inside parseRegion.
			parseRegion(node);
		}
	}

	private void parseRegion(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) return;
		Region2 region = new Region2();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node2 = nl.item(i);
			if (node2.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node2;
			String value = el.getTextContent();
			// A lone "-" is treated as an empty value.
			if (value.equals("-")) {
				value = "";
			}
			if (el.getTagName().equals("ID")) {
				region.setId(parseLongOrZero(value));
			} else if (el.getTagName().equals("GRNAME")) {
				region.setNameGr(value);
			} else if (el.getTagName().equals("ENNAME")) {
				region.setNameEn(value);
			}
		}
		// The region is added even when no ID child was present, in which case setId is never
		// called.
		result.add(region);
	}

	private void parseStream(InputStream is) {
		Document doc;
		try {
			doc = readDocument(is);
			// A null document returns here, before register; only a document that was read reaches
			// register.
			if (doc == null) return;
			parseDocument(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also runs when parseDocument threw partway, so a partly parsed result is registered.
		result.register();
	}
	
	private void parseGeology(Element el) {
		NodeList nl = el.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Each point has its own catch, so one failing point does not stop the rest of the
			// group.
			try {
				parsePoint(nl.item(i));								
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parsePoint(Node node) {
		
		if (node.getNodeType() != Node.ELEMENT_NODE) return;
		
		Site site = AppBase.getInstance().createSite();

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node2 = nl.item(i);
			if (node2.getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) node2;
			String value = el.getTextContent();
			if (value.equals("-")) {
				value = "";
			}

			// Normal mode reads location, name, attributes, extra info and POI type from POS2,
			// NAME, COMMENT, POI_ID and TYPE_POI; the other mode reads the per-field tags below.
			// Tags from the other set are ignored.
			if (Site.getXmlType() == Site.SiteXmlType.Normal) {
				if (el.getTagName().equals("POS2")) {
					site.setLocation(value);
					continue;
				} else if (el.getTagName().equals("NAME")) {
					site.parseName(value);
					continue;
				}
				else if (el.getTagName().equals("COMMENT")) {
					site.parseAttributes(value);
					continue;
				}
				else if (el.getTagName().equals("POI_ID")) {
					site.setExtraInfo(value);
					continue;
				}
				else if (el.getTagName().equals("TYPE_POI")) {
					site.setPoiType(value);
					continue;
				}
			} else {
				if (el.getTagName().equals("ID")) {
					site.setDbId(parseLongOrZero(value));
					continue;
				}
				else if (el.getTagName().equals("TYPE")) {
					site.setPoiType(value);
					continue;
				}
				else if (el.getTagName().equals("GRNAME")) {
					site.setNameGr(value);
					continue;
				}
				else if (el.getTagName().equals("ENNAME")) {
					site.setNameEn(value);
					continue;
				}
				else if (el.getTagName().equals("REGION_ID")) {
					site.setRegionId(Long.valueOf(parseLongOrZero(value)));
					continue;
				}
				else if (el.getTagName().equals("GRSUBREGION")) {
					site.setRegionGr(value);
					continue;
				}
				else if (el.getTagName().equals("ENSUBREGION")) {
					site.setRegionEn(value);
					continue;
				}
				else if (el.getTagName().equals("CENTER_X")) {
					// CENTER_X feeds latitude and CENTER_Y feeds longitude.
					site.setLat(parseDoubleOrZero(value));
					continue;
				}
				else if (el.getTagName().equals("CENTER_Y")) {
					site.setLng(parseDoubleOrZero(value));
					continue;
				}
				else if (el.getTagName().equals("GRTITLE")) {
					site.setTitleGr(value);
					continue;
				}
				else if (el.getTagName().equals("ENTITLE")) {
					site.setTitleEn(value);
					continue;
				}
				else if (el.getTagName().equals("GRDESCRIPTION")) {
					site.setDescGr(value);
					continue;
				}
				else if (el.getTagName().equals("ENDESCRIPTION")) {
					site.setDescEn(value);
					continue;
				}
				else if (el.getTagName().equals("LEVEL")) {
					site.setLevel(parseIntOrZero(value));
					continue;
				}
				else if (el.getTagName().equals("PHOTO")) {
					site.setPhotos(value);
					continue;
				}
				else if (el.getTagName().equals("GRURL")) {
					site.setUrlGr(value);
					continue;
				}
				else if (el.getTagName().equals("ENURL")) {
					site.setUrlEn(value);
					continue;
				}
				else if (el.getTagName().equals("ENHTMLPAGE")) {
					site.setHtmlEn(value);
					continue;
				}
				else if (el.getTagName().equals("GRHTMLPAGE")) {
					site.setHtmlGr(value);
					continue;
				}
				else if (el.getTagName().equals("ELEVATION")) {
					site.setElevation(parseIntOrZero(value));
					continue;
				}
				else if (el.getTagName().equals("ENPAGE_TITLE")) {
					site.setPageEn(value);
					continue;
				}
				else if (el.getTagName().equals("GRPAGE_TITLE")) {
					site.setPageGr(value);
					continue;
				}
			}
		}
		
		// Locate the region of the site. 
		Region2 region = result.findById(site.getRegionId().longValue());
		// A site whose region id matches no parsed region is dropped.
		if (region == null) return;
		region.getSites().add(site);
	}

	public RegionList getResult() {
		return result;
	}

    protected Document readDocument(InputStream instream) {
        Document doc = null;
        // A null stream returns null without trying to parse.
        if(instream == null) {
            return null;
        }       
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities; parsers lacking these features are left as they are
                try {
                    // If the parser rejects these features, the failure is ignored and parsing
                    // continues with its defaults.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(instream);
            } catch(Exception e) {
                // Any parse failure is printed and null is returned, which stops parseStream
                // before register.
                e.printStackTrace();
              }
        return doc;
    }

}
