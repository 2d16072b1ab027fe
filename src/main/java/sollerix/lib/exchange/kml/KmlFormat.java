// KML reader and writer for tracks and waypoints; KMZ and ZIP hold the same KML as their one entry.
package sollerix.lib.exchange.kml;

import sollerix.lib.Shared;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.FileUtils;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;
import org.oscim.utils.IOUtils;

/**
 * Each waypoint is a Placemark with a Point, each track a Placemark with a LineString and its
 * colour in a LineStyle. KML has no routes, so read adds none.
 */
public class KmlFormat extends ExchangeFormat {

    /**
     * Chooses both the extension of written files and whether read and write go through a zip
     * stream.
     */
    private Shared.ExchangeFile fileType;

    public KmlFormat(Shared.ExchangeFile fileType) {
        this.fileType = fileType;
    }

    /**
     * "KML", "KMZ" or "ZIP".
     */
    @Override
    protected String getFileName() {
        // Drops the leading character of the extension and upper-cases with a fixed locale, so the
        // result does not change with the device language.
        return fileType.getExtension().substring(1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Writes into dirPath, or into this format's storage folder when dirPath is null. Returns the
     * file's path, or null on any failure.
     */
    @Override
    public String write(File dirPath, TrackList tracks, WayPointList waypoints, String projectName) {
        File dir = dirPath != null ? dirPath : getStorageFile(this);
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws and the catch returns null.
        dir.mkdirs();
        File file = new File(dir, fileType.toSafeFileName(projectName));
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            ZipOutputStream zip = null;
            if (fileType != Shared.ExchangeFile.KML) {
                // For KMZ and ZIP the file holds one entry named like the KML file; out is
                // reassigned so writeKml writes into that entry and close finishes the zip and the
                // file together.
                zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry(Shared.ExchangeFile.KML.toSafeFileName(projectName)));
                out = zip;
            }
            writeKml(out, tracks, waypoints, projectName);
            if (zip != null) {
                // The entry must be closed before the stream, or the zip would lack the entry's
                // end data.
                zip.closeEntry();
            }
            out.close();
            // The file is scanned only after it is closed and complete.
            FileUtils.scanFile(file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // out points at the zip stream when one was made, so this closes it as well as the
            // file; the partial file is then deleted.
            IOUtils.closeQuietly(out);
            file.delete();
        }
        return null;
    }

    private void writeKml(OutputStream out, TrackList tracks, WayPointList waypoints, String name) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out, "UTF-8");
        // Turns on indented output, so the written KML has line breaks and indentation.
        s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        s.startDocument("UTF-8", true);
        s.startTag(null, "kml");
        s.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
        s.startTag(null, "Document");
        textTag(s, "name", name);
        // A null list writes nothing; waypoints always come before tracks in the output.
        if (waypoints != null) {
            for (WayPoint wp : waypoints) {
                s.startTag(null, "Placemark");
                textTag(s, "name", wp.getName());
                // An empty or null comment writes no description element.
                if (wp.getComment() != null && wp.getComment().length() > 0) {
                    textTag(s, "description", wp.getComment());
                }
                s.startTag(null, "Point");
                textTag(s, "coordinates", formatPoint(wp.getLat(), wp.getLon(), wp.getAlt()));
                s.endTag(null, "Point");
                s.endTag(null, "Placemark");
            }
        }
        if (tracks != null) {
            for (Track track : tracks) {
                s.startTag(null, "Placemark");
                textTag(s, "name", track.getName());
                s.startTag(null, "Style");
                s.startTag(null, "LineStyle");
                // KML writes colours as aabbggrr.
                textTag(s, "color", String.format("%08x", swapColorChannels(track.getColor())));
                textTag(s, "width", Integer.toString(track.getWidth()));
                s.endTag(null, "LineStyle");
                s.endTag(null, "Style");
                s.startTag(null, "LineString");
                textTag(s, "tessellate", "1");
                StringBuilder coordinates = new StringBuilder();
                for (TrackPoint tp : track.getPoints()) {
                    coordinates.append(formatPoint(tp.getLatitude(), tp.getLongitude(), tp.getAltitude())).append(' ');
                }
                // Points are joined by single spaces and the trailing one is trimmed; a track
                // without points writes an empty coordinates element.
                textTag(s, "coordinates", coordinates.toString().trim());
                s.endTag(null, "LineString");
                s.endTag(null, "Placemark");
            }
        }
        s.endTag(null, "Document");
        s.endTag(null, "kml");
        s.endDocument();
        s.flush();
    }

    private static void textTag(XmlSerializer s, String tag, String text) throws IOException {
        s.startTag(null, tag);
        // A null value is written as an empty element rather than failing.
        s.text(text == null ? "" : text);
        s.endTag(null, tag);
    }

    /**
     * Each Point of a Placemark becomes a waypoint and each LineString a track, both named after
     * the Placemark. Read failures are printed, and what was read until then is kept.
     */
    @Override
    public void read(InputStream is, TrackList tracks, WayPointList pois, RouteList routes) {
        try {
            // A KMZ is read from its first .kml entry.
            if (fileType != Shared.ExchangeFile.KML) {
                ZipInputStream zip = new ZipInputStream(is);
                ZipEntry entry = zip.getNextEntry();
                // Entries are skipped until one whose lower-cased name ends in ".kml"; if none
                // does, nothing is added.
                while (entry != null && !entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".kml")) {
                    entry = zip.getNextEntry();
                }
                if (entry == null) {
                    return;
                }
                is = zip;
            }
            Document doc = parseXml(is);
            if (doc == null) {
                return;
            }
            // getElementsByTagName searches all descendants in document order, so Placemarks
            // inside Folders are found too.
            NodeList placemarks = doc.getElementsByTagName("Placemark");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Element placemark = (Element) placemarks.item(i);
                String name = firstText(placemark, "name");
                String description = firstText(placemark, "description");

                NodeList points = placemark.getElementsByTagName("Point");
                for (int p = 0; p < points.getLength(); p++) {
                    // Only the first tuple of a Point is used; KML orders it lon,lat,alt, so
                    // "8.5,47.3,410" gives lat 47.3, lon 8.5 and altitude 410, with a fractional
                    // altitude truncated by the int cast.
                    String[] tuple = firstText((Element) points.item(p), "coordinates").split("\\s+")[0].split(",");
                    if (tuple.length < 2) {
                        continue;
                    }
                    WayPoint wp = new WayPoint(Double.parseDouble(tuple[1]), Double.parseDouble(tuple[0]),
                            tuple.length > 2 ? (int) Double.parseDouble(tuple[2]) : 0);
                    // An empty name leaves the waypoint's own default name in place.
                    if (name.length() > 0) {
                        wp.setName(name);
                    }
                    wp.setComment(description);
                    pois.add(wp);
                }

                NodeList lines = placemark.getElementsByTagName("LineString");
                for (int l = 0; l < lines.getLength(); l++) {
                    Track track = new Track();
                    track.setName(name);
                    String color = firstText(placemark, "color");
                    // Only an eight-character colour is used: Long.parseLong("ff0000ff", 16) fits,
                    // and the int cast keeps its 32 bits; any other length gives DEFAULT_COLOR.
                    track.setColor(color.length() == 8 ? swapColorChannels((int) Long.parseLong(color, 16)) : Track.DEFAULT_COLOR);
                    // firstText trims, so the split has no empty leading token; an empty
                    // coordinates element gives [""], which the length check skips.
                    for (String text : firstText((Element) lines.item(l), "coordinates").split("\\s+")) {
                        String[] tuple = text.split(",");
                        if (tuple.length < 2) {
                            continue;
                        }
                        double lat = Double.parseDouble(tuple[1]);
                        double lon = Double.parseDouble(tuple[0]);
                        track.getPoints().add(tuple.length > 2 ? new TrackPoint(lat, lon, Double.parseDouble(tuple[2])) : new TrackPoint(lat, lon));
                    }
                    // Statistics are computed once all points are added and before the track
                    // enters the list.
                    track.computeStatistics(0.0F);
                    tracks.add(track);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric coordinate, ends the whole read; tracks and
            // waypoints added before it stay in the lists.
            e.printStackTrace();
        }
    }

    private static String firstText(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        // Returns "" when no descendant has the tag, else the trimmed text of the first one in
        // document order.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
