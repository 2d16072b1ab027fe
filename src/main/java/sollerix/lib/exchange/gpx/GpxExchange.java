/*
 * Converts between the app's tracks and waypoints and GPX 1.1 XML files. write streams waypoints
 * and then tracks through an XmlSerializer into a file in this format's storage folder. It gives
 * every wpt and trk a name that differs from every name this instance has written, and returns the
 * file path or null. read parses a stream into a DOM and lets GpxParser build a GpxDocument, then
 * copies its tracks, waypoints and routes into the lists passed in. Errors in either direction are
 * printed and not rethrown.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.Shared;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.FileUtils;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;
import org.oscim.utils.IOUtils;

public class GpxExchange extends ExchangeFormat
{
	/**
	 * Every name handed out by makeUniqueName, shared by waypoints and tracks and never cleared,
	 * so names stay distinct across all write calls on this instance.
	 */
	private ArrayList<String> usedNames = new ArrayList<>();

	/**
	 * Returns base, or base followed by _1, _2 and so on, whichever first matches no used name
	 * when case is ignored, and records it. Example: with Walk and walk_1 used, Walk hits walk and
	 * becomes Walk_1, which hits walk_1 and becomes Walk_2, which is free. Any match restarts the
	 * scan, since the new suffix may clash with an earlier entry.
	 */
	private String makeUniqueName(String base)
	{
		String n = base;
		int i = 0;

		while (true)
		{
			boolean found = false;

			for (String fn : usedNames)
			{
				if (fn.equalsIgnoreCase(n))
				{
					i++;
					n = base + "_" + i;
					found = true;
					break;
				}
			}

			if (found)
				continue;

			break;
		}

		usedNames.add(n);
		return n;
	}

	@Override
	public String getFileName()
	{
		return "GPX";
	}

	@Override
	public String write(File storageFile, TrackList trackList, WayPointList wayPointList
		, String name)
	{
		// Writes into the format's storage folder under a safe form of name, and an existing file
		// of that name is replaced.
		File storage = ExchangeFormat.getStorageFile(this);
		File file = new File(storage, Shared.ExchangeFile.GPX.toSafeFileName(name));
		if (file.exists())
			file.delete();
		// The English locale keeps a dot as decimal separator. Coordinates get exactly six
		// decimals, so 52.5 becomes 52.500000, and track elevation gets two decimals without
		// grouping, so 1234.5 becomes 1234.50.
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMinimumFractionDigits(6);
		nf.setMaximumFractionDigits(6);
		NumberFormat altNf = NumberFormat.getInstance(Locale.ENGLISH);
		altNf.setGroupingUsed(false);
		altNf.setMinimumFractionDigits(2);
		altNf.setMaximumFractionDigits(2);
		FileOutputStream fs = null;
		try
		{
			// Times are epoch milliseconds rendered in UTC in the ISO form GPX uses, so 1000 ms
			// becomes 1970-01-01T00:00:01Z.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			fs = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fs, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", Shared.AppConfig.getApplicationId());
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			// Waypoints are written before tracks, as the GPX 1.1 schema puts wpt before trk.
			if (wayPointList != null)
			{
				for (WayPoint wp : wayPointList)
				{
					String n = wp.getName();
					n = makeUniqueName(n);

					serializer.startTag(null, "wpt");
					serializer.attribute(null, "lat", nf.format(wp.getLat()));
					serializer.attribute(null, "lon", nf.format(wp.getLon()));
					// Waypoint altitude is an integer written without decimals. A zero altitude
					// counts as unset and omits ele, just as a zero time omits time.
					if (wp.getAlt() != 0)
					{
						serializer.startTag(null, "ele");
						serializer.text(Integer.toString(wp.getAlt()));
						serializer.endTag(null, "ele");
					}
					if (wp.getTime() != 0)
					{
						serializer.startTag(null, "time");
						serializer.text(sdf.format(wp.getTime()));
						serializer.endTag(null, "time");
					}
					serializer.startTag(null, "name");
					serializer.text(n);
					serializer.endTag(null, "name");
					if (wp.getComment().length() > 0)
					{
						serializer.startTag(null, "cmt");
						serializer.text(wp.getComment());
						serializer.endTag(null, "cmt");
					}
					serializer.startTag(null, "sym");
					serializer.text("Waypoint");
					serializer.endTag(null, "sym");
					serializer.startTag(null, "type");
					serializer.text("user");
					serializer.endTag(null, "type");
					serializer.endTag(null, "wpt");
				}
			}
			if (trackList != null)
			{
				for (Track track : trackList)
				{
					String n = track.getName();
					n = makeUniqueName(n);
					serializer.startTag(null, "trk");
					serializer.startTag(null, "name");
					serializer.text(n);
					serializer.endTag(null, "name");
					serializer.startTag(null, "trkseg");
					for (TrackPoint tp : track.getPoints())
					{
						serializer.startTag(null, "trkpt");
						serializer.attribute(null, "lat", nf.format(tp.getLatitude()));
						serializer.attribute(null, "lon", nf.format(tp.getLongitude()));
						// A track point gets ele only if it has an altitude and that altitude is
						// nonzero, and time is written only when it is positive.
						if (tp.hasAltitude() && tp.getAltitude() != 0)
						{
							serializer.startTag(null, "ele");
							serializer.text(altNf.format(tp.getAltitude()));
							serializer.endTag(null, "ele");
						}
						if (tp.getTime() > 0)
						{
							serializer.startTag(null, "time");
							serializer.text(sdf.format(tp.getTime()));
							serializer.endTag(null, "time");
						}
						serializer.endTag(null, "trkpt");
					}
					serializer.endTag(null, "trkseg");
					serializer.endTag(null, "trk");
				}
			}
			serializer.endTag(null, "gpx");
			// The stream is closed before scanFile, so the scanned file is complete.
			serializer.flush();
			serializer.endDocument();
			fs.close();
			FileUtils.scanFile(file);
			return file.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			file.delete();
		}
		finally
		{
			// This close covers the failure path, where fs.close above was never reached.
			IOUtils.closeQuietly(fs);
		}
		// Any exception gives null, and the partly written file is deleted.
		return null;
	}

	@Override
	public void read(InputStream fis, TrackList trackList, WayPointList wayPointList,
		RouteList routeList)
	{
		try
		{
			// A null document ends reading with the lists unchanged. An exception later on leaves
			// whatever was already added in place.
			Document doc = super.parseXml(fis);
			if (doc == null)
				return;
			GpxParser gpxParser = new GpxParser(doc);
			gpxParser.parse();
			GpxDocument gpxD = (GpxDocument) gpxParser.getDocument();

			/*
			 * Access to trk
		 	 */
			List<GpxTrack> rawDocTrk = gpxD.getRawTracks();
			if (rawDocTrk != null)
			{
				// Each GPX track becomes one Track. Its type string is parsed as a color, with the
				// default color as fallback, and all its segments are joined into a single point
				// list.
				for (GpxTrack gpxTrk : rawDocTrk)
				{
					Track track = new Track();
					track.setName(gpxTrk.getName());
					track.setColor(ColorUtils.parseColor(gpxTrk.getType(), Track.DEFAULT_COLOR));
					for (GpxTrackSegment trkSeg : gpxTrk.getSegments())
					{
						List<TrackPoint> points = trkSeg.getTrackPoints();
						for (TrackPoint tp : points)
							track.getPoints().add(tp);
					}
					// Statistics are computed once all points are in, before the track is added to
					// trackList.
					track.computeStatistics(0.0F);
					trackList.add(track);
				}
			}

			/**
			 * Access to wpt
		 	 */
			List<Waypoint> rawWaypoint = gpxD.getRawWaypoints();
			if (rawWaypoint != null)
			{
				for (Waypoint w : rawWaypoint)
				{
					// The comment falls back to the description and then to an empty string, so
					// the WayPoint never gets a null comment.
					WayPoint wp = new WayPoint(w.getLatitude(), w.getLongitude());
					wp.setName(w.getName());
					String s = w.getComment();
					if (TextUtils.isEmpty(s))
					{
						s = w.getDescription();
						if (TextUtils.isEmpty(s))
							s = "";
					}
					wp.setComment(s);
					wayPointList.add(wp);
				}
			}

			/**
			 * Access to rte
			 */
			List<GpxRoute> rawDocRoute = gpxD.getRoutes();
			if (rawDocRoute != null)
			{
				for (GpxRoute rte : rawDocRoute)
				{
					Route route = new Route();
					route.setName(rte.getName());
					for (TrackPoint tp : rte.getTrackPoints())
						route.getPoints().add(tp);
					routeList.add(route);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
