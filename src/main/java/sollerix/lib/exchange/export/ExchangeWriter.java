/*
 * Writes adventures, tracks, signs and work projects into one XML exchange document with a tml
 * root and a Document element, then can wrap the result in a zip or pass it through FileXorCopier.
 * The two export methods build the header with createSerializer, write each record with the write*
 * helpers and close with writeFooter, which also closes the stream that createSerializer opened.
 * Coordinates are written either as plain degrees or projected through CoordinateConverter, and
 * the constructor makes that choice. Photos met while writing are collected in exportedFiles only
 * in DBZ mode, and are zipped together with the document.
 */
package sollerix.lib.exchange.export;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.deviceid.DeviceIdentifier;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.exchange.FileXorCopier;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SideSign;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.signs.work.SignPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.ZipUtils;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;
import org.oscim.utils.IOUtils;

/**
 * One writer holds a single open output stream and one list of exported files at a time, so each
 * instance should run one export at a time.
 */
public class ExchangeWriter {

	/**
	 * Callbacks are optional: the notify helpers do nothing when no listener is set.
	 */
	public interface ProgressListener {
		void onStatus(int messageId);
		void onProgress(int totalSteps, int currentStep);
		void onError();
	}

	private final int scale = 1000000;
	/**
	 * Always the inverse of projected: extended output keeps degrees and adds the extra per-point
	 * track attributes, while projected output drops them.
	 */
	private boolean extended;
	private boolean projected;
	private Shared.ExchangeFile exchangeFile;
	private CoordinateConverter converter;
	/**
	 * Stays null unless the export is DBZ, and addFile ignores every file while it is null.
	 */
	private ArrayList<String> exportedFiles;
	/**
	 * Grows over the writer's lifetime and is never cleared, so a second export adds to the first
	 * one's messages.
	 */
	private String log = "";
	/**
	 * Element name for every sign: "WORK" when the configured sign type is Simple, otherwise
	 * "SIGNPOST".
	 */
	private String typeName;
	private ProgressListener listener;
	/**
	 * Shared by every formatTime call, which resets its time on each use, so its default time zone
	 * decides the HHmmss text.
	 */
	private Calendar calendar;
	/**
	 * Set by createSerializer and cleared by closeOutput, so writeFooter or an error path must run
	 * before the next document is started.
	 */
	private FileOutputStream output;

	public ExchangeWriter(Shared.ExchangeFile exchangeFile) {
		this(exchangeFile, true);
	}
	
	/**
	 * Passing extended=false creates the converter, and formatPoint and formatTrackPoint then
	 * switch to projected two-decimal output.
	 */
	public ExchangeWriter(Shared.ExchangeFile exchangeFile, boolean extended) {
		this.exchangeFile = exchangeFile;
		projected = !extended;
		if (projected) {
			converter = new CoordinateConverter();
		}
		this.extended = extended;
		calendar = Calendar.getInstance();
		boolean type = Shared.AppConfig.getSignType() == Sign.Type.Simple;
		typeName = type ? "WORK" : "SIGNPOST";
	}

	public String getLog() {
		return log;
	}

	/**
	 * Gives "x#y#z#0#0" with x as longitude. For example, lon 23.5, lat 38.1 and alt 120 in
	 * degrees give "23.500000#38.100000#120.0#0#0"; in projected mode the converted easting and
	 * northing get two decimals.
	 */
	protected String formatPoint(Point v) {
		Formatter formatter = new Formatter();
		double longitude = v.getX();
		double latitude = v.getY();
		double altitude = v.getZ();
		// Latitude goes in first, and p.x/p.y come back as the horizontal pair used in place of
		// longitude/latitude.
		if (converter != null) {
			CoordinateConverter.Point3D p = converter.wgs84ToGr87(latitude, longitude);
			longitude = p.x;
			latitude = p.y;
			formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#0#0", longitude, latitude, altitude);
		}
		else {
			formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#0#0", longitude, latitude, altitude);
		}

		String s = formatter.toString();
		formatter.close();
		return s;
	}

	/**
	 * Same layout as formatPoint, but the last two fields carry the point's date and HHmmss time
	 * instead of zeros; the last parameter does not change the text.
	 */
	protected String formatTrackPoint(TrackPoint tp, TrackPoint last) {
		Formatter formatter = new Formatter();
		double longitude = tp.getLongitude();
		double latitude = tp.getLatitude();
		double altitude = tp.getAltitude();
		String date = formatDate(tp.getTime());
		String time = formatTime(tp.getTime());
		if (converter != null) {
			CoordinateConverter.Point3D p = converter.wgs84ToGr87(latitude, longitude);
			longitude = p.x;
			latitude = p.y;
			formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", longitude, latitude, altitude, date, time);
		}
		else {
			Object[] args = last==null
				? new Object[]{longitude, latitude, altitude, date, time}
				: new Object[]{longitude, latitude, altitude, date, time};
				
			formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s",  args);
		}
		String s = formatter.toString();
		formatter.close();
		
		// Extended output appends two more '#' groups whose values are separated by '$', so a
		// reader must split on '#' first and then on '$'.
		if (extended) {
			s += "#" + tp.getArc() +"$"+tp.getCorine()+"$"+tp.getDistance() + "$" + tp.getCategory() + "$" + tp.getTrackType()+"$"+tp.getSpeedIndex()+"$"+tp.getAccuracyIndex();
			s += "#" + tp.getGrade() +"$"+tp.getVerticalSpeed()+"$"+tp.getTrackTypeDif();
		}
		
		return s;
	}

	/**
	 * Null or empty text is ignored; any other text is stored followed by a newline, so log
	 * entries stay on separate lines.
	 */
	protected void appendLog(String s) {
		if (TextUtils.isEmpty(s))
			return;
		if (s.length() > 0)
			s += "\n";
		log += s;
	}

	/**
	 * Returns null after logging when the file cannot be opened or the header fails; on success
	 * the Document element is still open and writeFooter must close it.
	 */
	protected XmlSerializer createSerializer(File file, String type, String desc, BoundingBox box) {
		try {
			XmlSerializer serializer;
			// The stream is also kept in the output field so that writeFooter and the error paths
			// can close it later.
			FileOutputStream writer = output = new FileOutputStream(file);
			serializer = Xml.newSerializer();
			serializer.setOutput(writer, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);

			serializer.startTag(null, "tml");
			serializer.attribute(null, "xmlns", "http://maps.example/tml/1.0");
			serializer.startTag(null, "Document");
			writeElement(serializer, "type", type);
			// Subclasses can add header elements here; they land after "type" and before the
			// device details.
			writeHeaderExtras(serializer);
			String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
			writeElement(serializer, "deviceName", model);
			String deviceId = DeviceIdentifier.getEncodedId(AppBase.getContext());
			writeElement(serializer, "deviceSerial", deviceId);
			writeElement(serializer, "androidVersion", Build.VERSION.RELEASE);
			writeElement(serializer, "name", file.getName());
			writeElement(serializer, "description", desc);
			// The spatial reference, plus the multiplier element in projected mode, tells the
			// reader how to read every POS2 and VERTICES value that follows.
			if (projected) {
				writeElement(serializer, "spatialref", "EPSG:2100");
				writeElement(serializer, "coordinates", "ABS");
				writeElement(serializer, "multiplier", "10");
			}
			else {
				writeElement(serializer, "spatialref", "EPSG:4326");
				writeElement(serializer, "coordinates", "ABS");
			}
			writeElement(serializer, "linearunits", "Meters");
			// The extent is always written in degrees with six decimals, even when the points
			// themselves are projected.
			if (box != null) {
				NumberFormat nf = NumberFormat.getInstance(Locale.US);
				nf.setGroupingUsed(false);
				nf.setMaximumFractionDigits(6);
				nf.setMinimumFractionDigits(6);
				writeElement(serializer, "extentleft", nf.format(box.getMinLongitude()));
				writeElement(serializer, "extentright", nf.format(box.getMaxLongitude()));
				writeElement(serializer, "extenttop", nf.format(box.getMaxLatitude()));
				writeElement(serializer, "extentbottom", nf.format(box.getMinLatitude()));
			}
			return serializer;
		} catch (Exception e) {
			// The partly opened stream is closed before null is returned so the file is not held
			// open.
			appendLog("Error while saving file\n" + e.getMessage());
			closeOutput();
			return null;
		}
	}
	
	/**
	 * Empty hook for subclasses; createSerializer calls it once per document.
	 */
	protected void writeHeaderExtras(XmlSerializer serializer) {
	}

	/**
	 * The stream is closed even when ending the tags throws; in that case the error is only logged
	 * and the file may be left truncated.
	 */
	protected void writeFooter(XmlSerializer serializer) {
		try {
			serializer.endTag(null, "Document");
			serializer.endTag(null, "tml");
			serializer.flush();
			serializer.endDocument();
		} catch (Exception e) {
			appendLog("Error while saving file\n" + e.getMessage());
		}
		closeOutput();
	}

	private void closeOutput() {
		IOUtils.closeQuietly(output);
		output = null;
	}

	/**
	 * A null value becomes an empty element and any other value is trimmed, so callers can pass
	 * nullable getters directly.
	 */
	protected void writeElement(XmlSerializer serializer, String tagName, String value) throws IOException {
		if (value == null)
			value = "";
		else
			value = value.trim();
		serializer.startTag(null, tagName);
		serializer.text(value);
		serializer.endTag(null, tagName);
	}

	/**
	 * VERTICES holds one formatPoint string per vertex on its own indented line, each followed by
	 * a comma except the last.
	 */
	private void writeAdventure(Adventure a, XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "ADVENTURE");
		writeElement(serializer, "NAME", a.getName(true));
		writeElement(serializer, "ADVENTURE_ID", Long.toString(a.getId()));
		serializer.startTag(null, "VERTICES");
		StringBuilder builder = new StringBuilder();
		builder.append("\r\n\t\t\t");
		int count = a.getPoints().size();
		int index = 0;
		for (Point p : a.getPoints()) {
			builder.append(formatPoint(p));
			index++;
			// With three points the text reads p1, CRLF p2, CRLF p3 and a final CRLF with two
			// tabs, so the closing tag sits one level out.
			builder.append(index < count ? ",\r\n\t\t\t" : "\r\n\t\t");
		}
		serializer.text(builder.toString());
		serializer.endTag(null, "VERTICES");
		serializer.endTag(null, "ADVENTURE");
	}

	/**
	 * Sign elements use typeName as their tag; PROJECT_ID and PROJECT_NAME appear only when the
	 * sign is written inside a databook project.
	 */
	private void writeSign(Sign s, XmlSerializer serializer, Work workItem) throws IOException {
		serializer.startTag(null, typeName);

		if (workItem != null) {
			writeElement(serializer, "PROJECT_ID", Long.toString(workItem.getId()));
			writeElement(serializer, "PROJECT_NAME", workItem.getName());
		}
		writeElement(serializer, "TYPE", Integer.toString(s.getTypeId()));
		writeElement(serializer, "POS2", formatPoint(new Point(s.getPoint())));
		writeElement(serializer, "NAME", s.getNameNat());
		writeElement(serializer, "NAME_EN", s.getNameEn());
		writeElement(serializer, "COMMENT", s.getComment());
		writeElement(serializer, "HEIGHT", Integer.toString(s.getHeight()));
		writeElement(serializer, "WHERE", Integer.toString(s.getWhereTo()));
		writeElement(serializer, "PICON", "0");
		writeElement(serializer, "ICON", "0");

		writeSpecs(serializer);
		
		// Only the file name goes into PHOTO; the full path is handed to addFile so the image can
		// travel inside the zip.
		String photoFile = "";
		String sourcePhoto = s.getPhoto();
		if (sourcePhoto != null && sourcePhoto.length()>0) {
			File f = new File(sourcePhoto);
			photoFile = f.getName();
			addFile(f);
		}
		writeElement(serializer, "PHOTO", photoFile);
		writeElement(serializer, "PROJECTED", s.isProjected() ? "1" : "0");
		writeElement(serializer, "ADVENTURE_ID", Long.toString(s.getAdvId()));
		writeElement(serializer, "TRACK_ID", Long.toString(s.getTrackId()));
		
		// Complex signs write one SIDE_x element per child, while simple signs write their own
		// items plus fixed default fields.
		if (Shared.AppConfig.getSignType() == Sign.Type.Complex) {
			// save sides
			for (Sign child : s.getChildren()) {
				// A direction of 90, 180 or 270 maps to B, C or D; any other direction, including
				// 0, falls back to A.
				String side = "A";
				if (child.getDirection() == Sign.Direction.Dec_90)
					side = "B";
				else if (child.getDirection() == Sign.Direction.Dec_180)
					side = "C";
				else if (child.getDirection() == Sign.Direction.Dec_270)
					side = "D";
				serializer.startTag(null, "SIDE_" + side);
				serializer.startTag(null, "SIGNS");

				// save sign dabulet items
				
				for (SideSign sideSign : child.getItems()) {
					serializer.startTag(null, "SIGN");
					writeElement(serializer, "ARROW", Integer.toString(sideSign.getArrow().getCode()));
					writeElement(serializer, "NAME", sideSign.getNameNat());
					writeElement(serializer, "NAME_EN", sideSign.getNameEn());
					writeElement(serializer, "COMMENT", sideSign.getComment());
					writeElement(serializer, "ICON", Integer.toString(sideSign.getIcon()));
					writeElement(serializer, "PATHS", sideSign.getPaths());
					writeElement(serializer, "SORT", Integer.toString(sideSign.getSort()));
					serializer.endTag(null, "SIGN");
				}
				serializer.endTag(null, "SIGNS");
				serializer.endTag(null, "SIDE_" + side);
			}
		}
		else {
			serializer.startTag(null, "SIGNS");
			for (SideSign sideSign : s.getItems()) {
				serializer.startTag(null, "SIGN");
				writeElement(serializer, "ARROW", Integer.toString(sideSign.getArrow().getCode()));
				writeElement(serializer, "NAME", sideSign.getNameNat());
				writeElement(serializer, "NAME_EN", sideSign.getNameEn());
				writeElement(serializer, "COMMENT", sideSign.getComment());
				writeElement(serializer, "ICON", Integer.toString(sideSign.getIcon()));
				writeElement(serializer, "PATHS", sideSign.getPaths());
				writeElement(serializer, "SORT", Integer.toString(sideSign.getSort()));
				writeElement(serializer, "DIST", "");
				writeElement(serializer, "ELEV", "");
				writeElement(serializer, "PICON", "0");
				writeElement(serializer, "TIME", "0");
				writeElement(serializer, "DIFF", "1");
				writeElement(serializer, "AEST", "3");
				serializer.endTag(null, "SIGN");
			}
			serializer.endTag(null, "SIGNS");
		}
		
		serializer.endTag(null, typeName);
	}

	/**
	 * Sub-items are written inside WORKS only when the item has details, so an item with no
	 * details has no empty WORKS element.
	 */
	private void writeWork(WorkItem wi, XmlSerializer serializer, Work workItem) throws IOException {
		serializer.startTag(null, "WORK");
		writeElement(serializer, "TYPE", Integer.toString(wi.getTypeId()));
		writeElement(serializer, "POS2", formatPoint(new Point(wi.getTrackPoint())));
		writeElement(serializer, "NAME", wi.getName());
		writeElement(serializer, "COMMENT", wi.getComments());
		writeElement(serializer, "SPECS", wi.toDimensionString());
		writeElement(serializer, "PRIORITY", Integer.toString(wi.getPriority()));
		String photoFile = "";
		String sourcePhoto = wi.getPhoto();
		if (sourcePhoto != null && sourcePhoto.length()>0) {
			File f = new File(sourcePhoto);
			photoFile = f.getName();
			addFile(f);
		}
		writeElement(serializer, "PHOTO", photoFile);
		// The item then writes its own extra elements inside the same WORK element, after PHOTO
		// and before any WORKS block.
		wi.writeXml(serializer);
		
		WorkItemList children = wi.getDetails();
		if (children.size() > 0) {
			serializer.startTag(null, "WORKS");
			for (WorkItem item : children) {
				serializer.startTag(null, "ITEM");
				writeElement(serializer, "TYPE", Integer.toString(item.getTypeId()));
				writeElement(serializer, "NAME", item.getName());
				writeElement(serializer, "COMMENT", item.getComments());
				writeElement(serializer, "SPECS", item.toDimensionString());
				serializer.endTag(null, "ITEM");
			}
			serializer.endTag(null, "WORKS");
		}
		serializer.endTag(null, "WORK");
	}

	/**
	 * DATE is empty when the creation time is zero, because formatDate returns "" for zero.
	 */
	private void writeLqtPoint(SignPoint sp, XmlSerializer serializer, Work workItem) throws IOException {
		serializer.startTag(null, "LQT_POINT");
		writeElement(serializer, "NAME", sp.getUserName());
		writeElement(serializer, "TYPE", Integer.toString(sp.getType()));
		writeElement(serializer, "POS2", formatPoint(new Point(sp.getPoint())));
		writeElement(serializer, "DATE", formatDate(sp.getCreatedTime()));
		serializer.endTag(null, "LQT_POINT");
	}
	
	/**
	 * A location plus the distinct track types whose segments start or end there.
	 */
	private class PointGroup {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		TrackPoint point;
		
		PointGroup(TrackPoint point, int trackType) {
			this.point = point;
			indices.add(trackType);
		}
		
		/**
		 * Duplicate types are dropped, so adding 3, 5 and 3 leaves the list [3, 5].
		 */
		void addIndex(int trackType) {
			for (Integer value : indices) {
				if (value == trackType) {
					return;
				}
			}
			indices.add(trackType);
		}
		
		/**
		 * Joins the types with '+', so the list [2, 5] becomes "2+5"; this text is used as the
		 * WORKPOINT name.
		 */
		@Override
		public String toString() {
			String s = "";
			for (int i : indices) {
				if (s.length() > 0)
					s += "+";
				s += i;
			}
			return s;
		}
	}

	/**
	 * Groups points that share exactly the same latitude and longitude, using a linear search on
	 * each add.
	 */
	@SuppressWarnings("serial")
	private class PointGroupList extends ArrayList<PointGroup> {
		synchronized void addPoint(TrackPoint p, int trackType) {
			if (p == null)
				return;
			for (PointGroup x : this) {
				// Coordinates are compared with ==, so two points only share a group when their
				// doubles match exactly.
				if (x.point.getLatitude() == p.getLatitude() && x.point.getLongitude() == p.getLongitude()) {
					x.addIndex(trackType);
					return;
				}
			}
			super.add(new PointGroup(p, trackType));
		}
	}
	
	/**
	 * For each track and each type 1 to 7, records the first and the last point of every run of
	 * consecutive points carrying that type, merges equal locations, then writes one WORKPOINT per
	 * location.
	 */
	private void writeClusters(TrackList tracks, XmlSerializer serializer, Work workItem) throws IOException {
		PointGroupList list = new PointGroupList();
		final int N = 7; // Max track types
		for (Track track : tracks) {
			for (int i=1; i<N+1; i++) {
				boolean inTrack = false;
				TrackPoint last = null;
				for (TrackPoint p : track.getPoints()) {
					// With points p0 and p1 of type 1 and p2 without it, p0 is added when the run
					// opens and p1 (the previous point) when p2 closes it.
					if (p.hasType(i)) {
						if (!inTrack) {
							list.addPoint(p, i);
							inTrack = true;
						}
					}
					else if (inTrack) {
						list.addPoint(last, i);
						inTrack = false;
					}
					
					last = p;
				}
				// A run still open at the end of the track is closed at the track's final point.
				if (inTrack) {
					list.addPoint(last, i);
				}
			}
		}
		for (PointGroup p : list) {
			writeWorkPoint(serializer, p, workItem);
		}
	}
	
	/**
	 * Writes the type list of the group as NAME and its location as POS2.
	 */
	private void writeWorkPoint(XmlSerializer serializer, PointGroup p, Work workItem) throws IOException {
		serializer.startTag(null, "WORKPOINT");
		if (p == null)
			return;
		writeElement(serializer, "NAME", p.toString());
		writeElement(serializer, "POS2", formatPoint(new Point(p.point)));
		serializer.endTag(null, "WORKPOINT");
	}

	/**
	 * The image string is written exactly as stored and is not passed to addFile, unlike sign and
	 * work photos.
	 */
	private void writePoint(WayPoint p, XmlSerializer serializer, Work workItem) throws IOException {
		serializer.startTag(null, "POINT");
		writeElement(serializer, "NAME", p.getName());
		writeElement(serializer, "COMMENT", p.getComment());
		writeElement(serializer, "POS2", formatPoint(new Point(p.toTrackPoint())));
		writeElement(serializer, "SYMBOL", "255#15#125");
		String photo = p.getImage();
		if (photo == null)
			photo = "";
		writeElement(serializer, "PHOTO", photo);
		writeElement(serializer, "DATE", formatDate(p.getTime()));
		serializer.endTag(null, "POINT");
	}
	
	/**
	 * Filters by default; callers that must keep the track's points as they are use the
	 * four-argument form.
	 */
	protected void writeTrack(Track track, XmlSerializer serializer, Work workItem) throws IOException {
		writeTrack(track, serializer, workItem, true);
	}
	
	/**
	 * filterPoints runs first, so the length, bounds and vertices below are all read after it.
	 */
	protected void writeTrack(Track track, XmlSerializer serializer, Work workItem, boolean filter) throws IOException {
		if (filter)
			track.filterPoints(true);
		serializer.startTag(null, "POLYLINE");
		writeElement(serializer, "NAME", track.getName());
		String trackId = Long.toString(track.getId());
		writeElement(serializer, "TRACK_ID", trackId);
		writeElement(serializer, "CATEGORY", Integer.toString(track.getTrackType()));
		writeElement(serializer, "VISIBLE", "1");
		// Colour is swapped to BGR order and placed with the line width inside the fixed SYMBOL
		// template.
		String color = toBgrString(track.getColor());
		writeElement(serializer, "SYMBOL", String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", color, track.getWidth()));
		writeElement(serializer, "DATE", formatDate(track.getTimeStamp()));
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		writeElement(serializer, "LENGTH", nf.format(track.getDistance()));
		nf.setMaximumFractionDigits(6);
		nf.setMinimumFractionDigits(6);
		BoundingBox box = track.getBounds();
		writeElement(serializer, "EXTLEFT", nf.format(box.getMinLongitude()));
		writeElement(serializer, "EXTRIGHT", nf.format(box.getMaxLongitude()));
		writeElement(serializer, "EXTTOP", nf.format(box.getMaxLatitude()));
		writeElement(serializer, "EXTBOTTOM", nf.format(box.getMinLatitude()));
		org.oscim.core.GeoPoint pc = box.getCenterPoint();
		writeElement(serializer, "CENTROID", nf.format(pc.getLongitude()) +"#"+nf.format(pc.getLatitude()));
		writeElement(serializer, "PARAMS", "32$2$1$3$No_marks$1$0$1$1,,,16711680,0,5$0$");

		serializer.startTag(null, "VERTICES");
		StringBuilder builder = new StringBuilder();
		// The vertex text uses the same CRLF-and-tab layout as writeAdventure, but with
		// formatTrackPoint strings.
		builder.append("\r\n\t\t\t");
		int count = track.getPoints().size();
		int index = 0;

		TrackPoint last = null;
		for (TrackPoint p : track.getPoints()) {
			String point = formatTrackPoint(p, last);
			if (point == null)
				continue;
			builder.append(point);
			index++;
			builder.append(index < count ? ",\r\n\t\t\t" : "\r\n\t\t");
			last = p;
		}
		serializer.text(builder.toString());

		serializer.endTag(null, "VERTICES");
		serializer.endTag(null, "POLYLINE");
	}

	/**
	 * Packs the colour as b*65536 + g*256 + r and drops alpha: pure red (255,0,0) gives "255" and
	 * pure blue gives "16711680".
	 */
	private String toBgrString(int value) {
		int r = Color.red(value);
		int g = Color.green(value);
		int b = Color.blue(value);
		value = b * 65536 + g * 256 + r;
		return Integer.toString(value);
	}

	/**
	 * Zero means no timestamp and gives an empty string. The text is in UTC, as its 'Z' says.
	 */
	private String formatDate(long timeStamp) {
		if (timeStamp == 0)
			return "";
		Date date = new Date(timeStamp);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
	
	/**
	 * Zero gives "000000"; otherwise hour, minute and second are each padded to two digits, so
	 * 9:05:03 gives "090503".
	 */
	private String formatTime(long timeStamp) {
		if (timeStamp == 0)
			return "000000";
		calendar.setTimeInMillis(timeStamp);
		String s = pad2(calendar.get(Calendar.HOUR_OF_DAY)) + pad2(calendar.get(Calendar.MINUTE));
		s += pad2(calendar.get(Calendar.SECOND));
		return s;
	}
	
	/**
	 * Pads only one-digit values, so 7 becomes "07" and 12 stays "12".
	 */
	private String pad2(int i) {
		String s = Integer.toString(i);
		if (s.length() < 2)
			s = "0"+s;
		return s;
	}

	/**
	 * Adds a file only when collecting is on and the file exists, and skips a path already listed,
	 * so a photo shared by several signs is zipped once.
	 */
	private void addFile(File f) {
		if (exportedFiles == null)
			return;
		if (!f.exists())
			return;
		String path = f.getAbsolutePath();
		for (String name : exportedFiles) {
			if (name.equals(path))
				return;
		}
		exportedFiles.add(path);
	}

	/**
	 * Zips every collected path into zipPath; when that fails, the zipper's own log is copied into
	 * this writer's log.
	 */
	private boolean zipExportedFiles(String zipPath) {
		ZipUtils zipper = new ZipUtils();
		boolean zipped = zipper.zipList(exportedFiles, zipPath);
		if (!zipped)
			appendLog(zipper.getLog());
		return zipped;
	}
	
	/**
	 * Writes the default dimensions as SPECS; any exception is swallowed, so the element may be
	 * missing or cut off without a log entry.
	 */
	private void writeSpecs(XmlSerializer serializer) {
		try {
			writeElement(serializer, "SPECS", WorkItem.getDefaultDimensions());
		} catch(Exception e) {
		}
	}
	
	/**
	 * Each notify method forwards to the listener only when one is set.
	 */
	protected void notifyStatus(int status) {
		if (listener == null)
			return;
		listener.onStatus(status);
	}

	protected void notifyProgress(int count, int value) {
		if (listener == null)
			return;
		listener.onProgress(count, value);
	}

	protected void reportError() {
		if (listener == null)
			return;
		listener.onError();
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes all adventures, then tracks, then signs, reporting progress per section. Returns true
	 * for a plain file once writing ends, or the zip result for DBZ; on any exception it logs,
	 * closes the stream, reports an error and returns false.
	 */
	public boolean exportSignpost(File outTml, AdventureList adventures, TrackList tracks, SignList signs) {

		notifyStatus(R.string.label_exporting);
		boolean rslt = false;
		boolean inZip = false;
		String fileName = outTml.getAbsolutePath();

		// For DBZ, the XML goes to a temporary file with the DBK extension, and the requested name
		// is used for the zip.
		if (exchangeFile == Shared.ExchangeFile.DBZ) {
			outTml = new File(Shared.ExchangeFile.DBK.replaceExtension(fileName));
			exportedFiles = new ArrayList<String>();
			inZip = true;
		}

		// An existing file is replaced; otherwise the parent folders are created so the stream can
		// be opened.
		if (outTml.exists())
			outTml.delete();
		else
			outTml.getParentFile().mkdirs();

		// The box starts as null and each helper extends the previous result, so the extent covers
		// every adventure, track and sign point.
		BoundingBox box = null;
		for (Adventure a : adventures)
			box = BoundingBox.extendWithAdventure(box, a);

		for (Track t1 : tracks)
			box = BoundingBox.extendWithTrack(box, t1);

		for (Sign s : signs)
			box = BoundingBox.extendWithTrackPoint(box, s.getPoint());
		
		try {
			XmlSerializer serializer = createSerializer(outTml, "SIGNPOST", "Toponavigator7 SIGNPOST file", box);

			notifyStatus(R.string.label_exporting_adventures);
			int count = adventures.size();
			int index = 0;
			for (Adventure item : adventures) {
				writeAdventure(item, serializer);
				index++;
				notifyProgress(count, index);
			}

			notifyStatus(R.string.label_exporting_tracks);
			count = tracks.size();
			index = 0;
			for (Track item : tracks) {
				writeTrack(item, serializer, null);
				index++;
				notifyProgress(count, index);
			}

			notifyStatus(R.string.label_exporting_signs);
			count = signs.size();
			index = 0;
			for (Sign item : signs) {
				writeSign(item, serializer, null);
				index++;
				notifyProgress(count, index);
			}

			writeFooter(serializer);

			// The XML itself is added last to the collected photos, then zipped, and the temporary
			// DBK file is removed whether or not zipping succeeded.
			if (inZip) {
				notifyStatus(R.string.label_exporting_save);
				addFile(outTml);
				rslt = zipExportedFiles(fileName);
				
				if (outTml.exists())
					outTml.delete();
			}
			// Without zipping this is true even when writeFooter only logged an error.
			return !inZip || rslt;

		} catch (Exception e) {
			// Only the temporary file is deleted here; in plain mode a partly written file stays
			// in place.
			appendLog("Error while saving file\n" + e.getMessage());
			closeOutput();
			if (inZip)
				outTml.delete();
			reportError();
		}
		return rslt;
	}

	/**
	 * Writes one PROJECT per work project with its tracks, signs, work items, waypoints, summary
	 * points and track-type clusters in that order. DBZ zips the XML with its photos, and DBX
	 * passes it through FileXorCopier; both use a temporary DBK-named file.
	 */
	public boolean exportDatabook(File outTml, WorkList items) {

		notifyStatus(R.string.label_exporting);
		boolean rslt = false;
		boolean inZip = false;
		String fileName = outTml.getAbsolutePath();
		// DBX also writes the XML to a DBK-named file first; FileXorCopier is then called with the
		// requested name and that file.
		boolean isDbx = exchangeFile == Shared.ExchangeFile.DBX; 

		if (exchangeFile == Shared.ExchangeFile.DBZ) {
			outTml = new File(Shared.ExchangeFile.DBK.replaceExtension(fileName));
			exportedFiles = new ArrayList<String>();
			inZip = true;
		}
		else if (isDbx) {
			outTml = new File(Shared.ExchangeFile.DBK.replaceExtension(fileName));
		}

		if (outTml.exists())
			outTml.delete();
		else
			outTml.getParentFile().mkdirs();
		
		// The document extent covers every project, and each project then writes its own extent
		// below.
		BoundingBox box = null;
		for (Work project : items) {
			box = BoundingBox.extendWithMapData(box, project);
		}
		try {
			XmlSerializer serializer = createSerializer(outTml, "DATABOOK", "Toponavigator7 SIGNPOST file", box);

			notifyStatus(R.string.label_exporting_works);
			int count = items.size();
			int index = 0;
			for (Work project : items) {
				// totallength and the extent elements are written only when the project has map
				// data that yields a box.
				BoundingBox box2 = BoundingBox.extendWithMapData(null, project);
				serializer.startTag(null, "PROJECT");
				writeElement(serializer, "ID", Long.toString(project.getId()));
				writeElement(serializer, "NAME", project.getName());
				writeElement(serializer, "COMMENTS", project.getComments());
				if (box2 != null) {
					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					nf.setGroupingUsed(false);
					nf.setMaximumFractionDigits(1);
					nf.setMinimumFractionDigits(1);
					writeElement(serializer, "totallength", nf.format(project.getTracks().totalDistance()));
					nf.setMaximumFractionDigits(6);
					nf.setMinimumFractionDigits(6);
					writeElement(serializer, "extentleft", nf.format(box2.getMinLongitude()));
					writeElement(serializer, "extentright", nf.format(box2.getMaxLongitude()));
					writeElement(serializer, "extenttop", nf.format(box2.getMaxLatitude()));
					writeElement(serializer, "extentbottom", nf.format(box2.getMinLatitude()));
				}
				// layers
				for (Track item : project.getTracks()) {
					// Tracks inside a databook are filtered as well, since the three-argument
					// writeTrack is used.
					writeTrack(item, serializer, project);
				}
				for (Sign item : project.getSigns()) {
					writeSign(item, serializer, project);
				}
				for (WorkItem item : project.getWorkItems()) {
					writeWork(item, serializer, project);
				}
				for (WayPoint item : project.getWpoints()) {
					writePoint(item, serializer, project);
				}
				for (SignPoint item : project.getWorkSummary()) {
					writeLqtPoint(item, serializer, project);
				}
				// extras
				writeClusters(project.getTracks(), serializer, project);

				serializer.endTag(null, "PROJECT");
				index++;
				notifyProgress(count, index);
			}

			writeFooter(serializer);

			if (inZip) {
				notifyStatus(R.string.label_exporting_save);
				addFile(outTml);
				rslt = zipExportedFiles(fileName);
				if (outTml.exists())
					outTml.delete();
			}
			// In both DBZ and DBX the DBK-named file is removed after the final file has been
			// produced.
			if (isDbx) {
				notifyStatus(R.string.label_exporting_save);
				rslt = FileXorCopier.xorCopy(new File(fileName), outTml);
				if (outTml.exists())
					outTml.delete();
			}
			// In plain mode this is true once writing ends; in DBZ or DBX mode it is the result of
			// the zip or copy step.
			return !(inZip || isDbx) || rslt;

		} catch (Exception e) {
			// On failure the stream is closed and any temporary file is deleted before the
			// listener's onError is called.
			appendLog("Error while saving file\n" + e.getMessage());
			closeOutput();
			if (inZip || isDbx)
				outTml.delete();
			reportError();
		}
		return rslt;
	}
}
