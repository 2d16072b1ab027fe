/*
 * Holds process-wide debug switches read from a key=value text file named debug.txt in the storage
 * root. loadDebugFile reads the file line by line, parseLine splits each line, and applySetting
 * stores the value in a static field that the getters return. Until loadDebugFile runs, or when
 * the file is absent, every flag is false, trackId is 0 and gpsStep is 1000.
 */
package sollerix.lib;

import sollerix.lib.storage.StorageDirs;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebugFlags {

	private static boolean debug;
	private static boolean fakeGps;
	private static long trackId;
	private static boolean trackReverse;
	private static int gpsStep;
	private static boolean tileComplete;
	private static boolean overrideStore;
	private static boolean tileLimit;

	static {
		// This default holds only while no gpsstep line is read; any gpsstep line replaces it,
		// with 0 if the value is not an integer.
		gpsStep = 1000;
	}

	public static void loadDebugFile() {
		String debugFilePath = StorageDirs.getRootPath() + File.separator + "debug.txt";
		File debugFile = new File(debugFilePath);
		if (!debugFile.exists()) return;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(debugFile));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines apply in file order, so a key that appears twice keeps its last value.
				parseLine(line);
			}
			reader.close();
		} catch (IOException ignored) { }
	}

	@SuppressLint("DefaultLocale")
	private static void parseLine(String line) {
		// Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c". Both sides are
		// trimmed and lower-cased, so keys match regardless of case and "TRUE" reads as true.
		int separator = line.indexOf("=");
		if (separator < 0) return;
		String key = line.substring(0, separator).trim().toLowerCase();
		String value = line.substring(separator + 1).trim().toLowerCase();
		applySetting(key, value);
	}

	private static void applySetting(String key, String value) {
		// Keys outside this list are ignored without error.
		if (key.equals("debug")) {
			debug = parseBool(value);
		} else if (key.equals("fakegps")) {
			fakeGps = parseBool(value);
		} else if (key.equals("trackid")) {
			trackId = parseIntSafe(value);
		} else if (key.equals("trackreverse")) {
			trackReverse = parseBool(value);
		} else if (key.equals("gpsstep")) {
			gpsStep = parseIntSafe(value);
		} else if (key.equals("tilecomplete")) {
			tileComplete = parseBool(value);
		} else if (key.equals("overridestore")) {
			overrideStore = parseBool(value);
		} else if (key.equals("tilelimit")) {
			tileLimit = parseBool(value);
		}
	}

	/**
	 * Any non-integer text, such as "1.5" or an empty value, yields 0.
	 */
	private static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isFakeGps() {
		return fakeGps;
	}

	private static boolean parseBool(String value) {
		try {
			return value.equals("true");
		} catch (Exception e) {
			return false;
		}
	}

	public static long getTrackId() {
		return trackId;
	}

	public static boolean isTrackReverse() {
		return trackReverse;
	}

	public static int getGpsStep() {
		return gpsStep;
	}

	public static boolean isTileComplete() {
		return tileComplete;
	}

	public static boolean isTileLimit() {
		return tileLimit;
	}
}
