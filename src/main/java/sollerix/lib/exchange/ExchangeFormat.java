/*
 * Reads and writes exchange files of tracks, waypoints and routes, choosing a concrete format
 * subclass from a file path suffix or from a Shared.ExchangeFile value. parseUri opens the content
 * stream and formatForUri picks the subclass. parseStream then hands fresh empty lists to that
 * subclass's read and wraps them in a ParseResult. export goes through createFormat and calls the
 * subclass's write, while subclasses share helpers for colour conversion, coordinate text and XML
 * parsing with external entities switched off.
 */
package sollerix.lib.exchange;

import sollerix.lib.Shared;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.exchange.gpx.GpxExchange;
import sollerix.lib.exchange.kml.KmlFormat;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.oscim.utils.IOUtils;

public abstract class ExchangeFormat {

    /**
     * Holds the lists that one parse filled; combine derives the map area that covers everything
     * in them.
     */
    public static class ParseResult {

        private TrackList tracks;
        private WayPointList pois;
        private RouteList routes;

        public ParseResult(TrackList tracks, WayPointList pois, RouteList routes) {
            this.tracks = tracks;
            this.pois = pois;
            this.routes = routes;
        }

        /**
         * True when at least one track or waypoint was parsed; the importer uses it to stop before
         * touching the database.
         */
        boolean hasData() {
            if (tracks.size() > 0) {
                return true;
            }
            if (pois.size() > 0) {
                return true;
            }
            return false;
        }

        public TrackList getTracks() {
            return tracks;
        }

        public WayPointList getPois() {
            return pois;
        }

        /**
         * Starts from null and passes the running box to each extend call, tracks first, then
         * waypoints, then routes. The result is whatever the last call returned, and null when all
         * three lists are empty.
         */
        public BoundingBox combine() {
            BoundingBox boundingBox = null;
            for (Track track : tracks) {
                boundingBox = BoundingBox.extendWithTrack(boundingBox, track);
            }
            for (WayPoint wayPoint : pois) {
                boundingBox = BoundingBox.extendWithCoordinate(boundingBox, wayPoint);
            }
            for (Route route : routes) {
                boundingBox = BoundingBox.extendWithRoute(boundingBox, route);
            }
            return boundingBox;
        }
    }

    /**
     * Exchanges the lowest and third bytes of an int colour while keeping the top and second
     * bytes, turning ARGB into ABGR and back; for example 0xFF112233 becomes 0xFF332211.
     */
    protected static int swapColorChannels(int color) {
        return (color & ~0xFF00FF)
                + ((color & 0xFF) << 16)
                + ((color & 0xFF0000) >> 16);
    }

    /**
     * Returns null for an unknown format or an unopened stream, otherwise a result whose lists may
     * still be empty if read found nothing.
     */
    private static ParseResult parseStream(ExchangeFormat format, InputStream stream) {
        if (format == null || stream == null) {
            return null;
        }
        TrackList trackList = TrackList.createEmpty();
        WayPointList wayPointList = WayPointList.createEmpty();
        RouteList routeList = new RouteList();

        format.read(stream, trackList, wayPointList, routeList);

        return new ParseResult(trackList, wayPointList, routeList);
    }

    /**
     * A failure to open the URI is only logged, leaving stream null so parseStream returns null;
     * the finally block closes the stream whether parsing returns or throws.
     */
    static ParseResult parseUri(Uri uri, Context context) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            return parseStream(formatForUri(uri), stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Takes the text from the last dot of the path, dot included and lowercased, so
     * "/data/Trip.KMZ" gives ".kmz". A missing path or a path without a dot yields null, and only
     * the KML, KMZ and GPX suffixes map to a format.
     */
    public static ExchangeFormat formatForUri(Uri uri) {
        String uriPath = uri.getPath();
        if (uriPath == null) {
            return null;
        }
        int dotPos = uriPath.lastIndexOf(".");
        if (dotPos < 0) {
            return null;
        }

        String extension = uriPath.substring(dotPos).toLowerCase(LocaleDefaults.getDefaultLocale());
        Shared.ExchangeFile fileType = Shared.ExchangeFile.fromExtension(extension);

        if (fileType == Shared.ExchangeFile.KML || fileType == Shared.ExchangeFile.KMZ) {
            return new KmlFormat(fileType);
        }
        if (extension.equals(Shared.ExchangeFile.GPX.getExtension())) {
            return new GpxExchange();
        }

        return null;
    }

    static File getFile(Shared.ExchangeFile fileType) {
        return getStorageFile(createFormat(fileType));
    }

    public static File getStorageFile(ExchangeFormat format) {
        if (format == null) {
            return null;
        }
        // The storage location is a directory under the app data directory, named by the format
        // and created on first use.
        File dir = new File(StorageDirs.getDataDir(), format.getFileName());
        if (!dir.exists()) {
            dir.mkdirs();
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Writes longitude before latitude with six decimals each, and elevation with one;
     * Locale.ENGLISH keeps the dot as decimal separator on any device locale. For example (48.5,
     * 9.25, 312.04) gives "9.250000,48.500000,312.0".
     */
    protected static String formatPoint(double lat, double lng, double elevation) {
        Formatter formatter = new Formatter();
        formatter.format(Locale.ENGLISH, "%f,%f,%.1f", lng, lat, elevation);
        String str = formatter.toString();
        formatter.close();
        return str;
    }

    /**
     * Returns null for a file type with no format, otherwise whatever the format's write returns.
     */
    public static String export(Shared.ExchangeFile fileType, File dirPath, TrackList tracks, WayPointList waypoints, String projectName) {
        ExchangeFormat exchangeFormat = createFormat(fileType);
        return exchangeFormat == null ? null : exchangeFormat.write(dirPath, tracks, waypoints, projectName);
    }

    /**
     * Unlike formatForUri, this accepts ZIP and hands it to the KML format.
     */
    public static ExchangeFormat createFormat(Shared.ExchangeFile fileType) {
        if (fileType == Shared.ExchangeFile.KML || fileType == Shared.ExchangeFile.KMZ
                || fileType == Shared.ExchangeFile.ZIP) {
            return new KmlFormat(fileType);
        }
        if (fileType == Shared.ExchangeFile.GPX) {
            return new GpxExchange();
        }

        return null;
    }

    abstract protected String getFileName();

    public abstract String write(File dirPath, TrackList tracks, WayPointList waypoints, String projectName);

    /**
     * Any setup or parse failure is logged and yields null, so callers must check the result.
     */
    protected Document parseXml(InputStream stream) {
        Document xmlDocument = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            xmlDocument = factory.newDocumentBuilder().parse(stream, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlDocument;
    }

    // Imported files are untrusted; parsers that don't know a feature keep their defaults
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Implementations append what they parse to the given lists, which parseStream creates empty
     * for each call.
     */
    public abstract void read(InputStream is, TrackList tracks, WayPointList pois, RouteList routes);
}
