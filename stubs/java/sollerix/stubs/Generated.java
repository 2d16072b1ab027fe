// Part of the stand-in for the app's servers (StubServer): the binary answers it draws or builds at run time
// (map tiles, photos, icons, the tile archive, an empty vector map, a one-page PDF).
package sollerix.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

final class Generated {

	private Generated() {
	}

	/** Global Mercator pixel x of a longitude at zoom z for tiles of the given size. */
	static double pixelX(double lon, int z, int size) {
		return (lon + 180) / 360 * (size << z);
	}

	static double pixelY(double lat, int z, int size) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (size << z);
	}

	static int tileX(double lon, int z) {
		return (int) Math.floor(pixelX(lon, z, 1));
	}

	static int tileY(double lat, int z) {
		return (int) Math.floor(pixelY(lat, z, 1));
	}

	/**
	 * A tile: sea, with each island drawn as the ellipse inside its box {minLon, minLat, maxLon, maxLat},
	 * a frame and "z/x/y" written on it. style: "terrain", "road", "aerial", "hybrid" or "overlay"
	 * (transparent but for the frame and label); format "png" or "jpeg".
	 */
	static byte[] tile(int z, int x, int y, int size, String style, String format, List<double[]> islands)
			throws IOException {
		boolean overlay = style.equals("overlay");
		BufferedImage image = new BufferedImage(size, size,
				overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean dark = style.equals("aerial") || style.equals("hybrid");
		if (!overlay) {
			g.setColor(dark ? new Color(0x1d3f5e) : new Color(0xaad3df));
			g.fillRect(0, 0, size, size);
			g.setColor(dark ? new Color(0x5b6b3a) : style.equals("road") ? new Color(0xf2efe9) : new Color(0xe3d6b5));
			for (double[] box : islands) {
				double left = pixelX(box[0], z, size) - (double) x * size;
				double right = pixelX(box[2], z, size) - (double) x * size;
				double top = pixelY(box[3], z, size) - (double) y * size;
				double bottom = pixelY(box[1], z, size) - (double) y * size;
				g.fill(new Ellipse2D.Double(left, top, right - left, bottom - top));
			}
		}
		g.setColor(dark || overlay ? Color.WHITE : new Color(0x555555));
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, size - 1, size - 1);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, size / 16)));
		String label = z + "/" + x + "/" + y;
		g.drawString(label, (size - g.getFontMetrics().stringWidth(label)) / 2, size / 2);
		g.dispose();
		return encode(image, format);
	}

	/** A photo-sized picture with the file name written on it, coloured by the name. */
	static byte[] photo(String name, String format) throws IOException {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color color = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
		g.setPaint(new java.awt.GradientPaint(0, 0, color, 0, 480, color.darker()));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(name, (640 - g.getFontMetrics().stringWidth(name)) / 2, 250);
		g.dispose();
		return encode(image, format);
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			throw new IOException("no image writer for " + format);
		return out.toByteArray();
	}

	/** A round SVG icon, its colour and letter taken from the icon name. */
	static byte[] svgIcon(String name) {
		String color = String.format("#%06x", Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.75f) & 0xffffff);
		String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
				+ "<circle cx=\"24\" cy=\"24\" r=\"22\" fill=\"" + color + "\" stroke=\"#ffffff\" stroke-width=\"3\"/>"
				+ "<text x=\"24\" y=\"32\" font-size=\"22\" font-family=\"sans-serif\" font-weight=\"bold\" "
				+ "text-anchor=\"middle\" fill=\"#ffffff\">" + letter + "</text></svg>\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The tile archive MapDownloader.MapFileReader reads, big-endian: int size (the archive's byte count),
	 * int name length, name, byte min zoom, byte max zoom, then per tile int z, int x, int y, int length,
	 * PNG bytes, and int 0 at the end. Tiles cover box {minLon, minLat, maxLon, maxLat} on each zoom.
	 */
	static byte[] tileArchive(String name, double[] box, int minZoom, int maxZoom, int tileSize) throws IOException {
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(tiles);
		for (int z = minZoom; z <= maxZoom; z++)
			for (int x = tileX(box[0], z); x <= tileX(box[2], z); x++)
				for (int y = tileY(box[3], z); y <= tileY(box[1], z); y++) {
					byte[] png = tile(z, x, y, tileSize, "terrain", "png", List.of(box));
					out.writeInt(z);
					out.writeInt(x);
					out.writeInt(y);
					out.writeInt(png.length);
					out.write(png);
				}
		out.writeInt(0);
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(all);
		head.writeInt(4 + 4 + nameBytes.length + 2 + tiles.size());
		head.writeInt(nameBytes.length);
		head.write(nameBytes);
		head.writeByte(minZoom);
		head.writeByte(maxZoom);
		tiles.writeTo(head);
		return all.toByteArray();
	}

	/**
	 * A valid mapsforge map file (version 3) of box {minLon, minLat, maxLon, maxLat} with no tags and one
	 * sub-file (base zoom 14, zooms 12..21) whose tile index marks every tile empty.
	 */
	static byte[] emptyVectorMap(double[] box, long date) throws IOException {
		int base = 14;
		int tiles = (tileX(box[2], base) - tileX(box[0], base) + 1) * (tileY(box[1], base) - tileY(box[3], base) + 1);
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(fields);
		int headerLength = 20 + 4 + 72;
		long fileSize = headerLength + 5L * tiles;
		f.writeInt(3);
		f.writeLong(fileSize);
		f.writeLong(date);
		f.writeInt((int) Math.round(box[1] * 1e6));
		f.writeInt((int) Math.round(box[0] * 1e6));
		f.writeInt((int) Math.round(box[3] * 1e6));
		f.writeInt((int) Math.round(box[2] * 1e6));
		f.writeShort(256);
		f.writeByte(8);
		f.write("Mercator".getBytes(StandardCharsets.US_ASCII));
		f.writeByte(0); // no optional fields
		f.writeShort(0); // POI tags
		f.writeShort(0); // way tags
		f.writeByte(1); // sub-files
		f.writeByte(base);
		f.writeByte(12);
		f.writeByte(21);
		f.writeLong(headerLength);
		f.writeLong(5L * tiles);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(fields.size());
		fields.writeTo(out);
		// every index entry points at the end of the index: each tile block is empty
		for (int i = 0; i < tiles; i++) {
			out.writeByte(0);
			out.writeInt(5 * tiles);
		}
		if (file.size() != fileSize)
			throw new IllegalStateException("map header length " + file.size());
		return file.toByteArray();
	}

	/** A one-page PDF showing the given line of text. */
	static byte[] pdf(String text) {
		String safe = text.replaceAll("[()\\\\]", " ");
		String stream = "BT /F1 24 Tf 72 720 Td (" + safe + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
						+ "/Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = b.length();
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = b.length();
		b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			b.append(String.format("%010d 00000 n \n", offset));
		b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
