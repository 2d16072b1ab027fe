/*
 * Builds a short UTM-style position text from WGS84 latitude and longitude. format asks
 * toMgrsParts for the zone, band and grid values and returns an empty string if that computation
 * throws. toMgrsParts finds the longitude zone and the latitude band letter, projects the point
 * with transverse Mercator series on the WGS84 ellipsoid, and turns the 100 km square indices into
 * column and row letters. format uses only the zone string and the full easting and northing, each
 * followed by a hemisphere label from TrackingData.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleDefaults;

import java.text.NumberFormat;

public class MgrsFormatter
{

	public static String format(double latitude, double longitude)
	{
		Object[] parts = null;
		try
		{
			parts = toMgrsParts(latitude, longitude);
		} catch (Exception e)
		{
			return "";
		}

		// The labels follow the sign only, so a value of 0 counts as east or north.
		String WE = longitude < 0 ? TrackingData.getWestLabel() : TrackingData
				.getEastLabel();
		String NS = latitude < 0 ? TrackingData.getSouthLabel() : TrackingData
				.getNorthLabel();

		// Whole numbers with no grouping separator, so an easting of 712345.6 prints as 712346.
		NumberFormat nf = NumberFormat.getInstance(LocaleDefaults
				.getDefaultLocale());
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);

		// The zone-and-band string comes first, then the full easting (index 5) and northing
		// (index 6), each with its label and separated by two spaces; the square letters are not
		// shown.
		String output = parts[0] + "  "
				+ nf.format(parts[5]) + WE + "  "
				+ nf.format(parts[6]) + NS;
		return output;
	}

	// Returns zone, square letters, in-square easting/northing, full easting/northing,
	// latitude band letter and longitude zone number.
	private static Object[] toMgrsParts(double latitude, double longitude)
	{
		double RADIUS_EARTH_M = 6378137;

		// first eccentricity of the WGS84 ellipsoid
		double ECC = Math.sqrt(0.0066943799901413165);

		// Six-degree zones counted from 180 W: longitude 23.7 gives floor(203.7 / 6) + 1 = 34.
		int LongZone = (int) (Math.floor((longitude + 180) / 6) + 1);
		String GridZone = "";

		// Eight-degree bands counted from 80 S, with the sum truncated before dividing: latitude
		// 37.9 gives 117 / 8 = 14, plus 1 makes 15, which is S. Cases 20 and 21 both give X, and
		// 84 lands in 21. A result outside 1 to 21 leaves the letter empty.
		switch ((int) (Math.floor(((int) (latitude + 80)) / 8) + 1))
		{
		case 1:
			GridZone = "C";
			break;
		case 2:
			GridZone = "D";
			break;
		case 3:
			GridZone = "E";
			break;
		case 4:
			GridZone = "F";
			break;
		case 5:
			GridZone = "G";
			break;
		case 6:
			GridZone = "H";
			break;
		case 7:
			GridZone = "J";
			break;
		case 8:
			GridZone = "K";
			break;
		case 9:
			GridZone = "L";
			break;
		case 10:
			GridZone = "M";
			break;
		case 11:
			GridZone = "N";
			break;
		case 12:
			GridZone = "P";
			break;
		case 13:
			GridZone = "Q";
			break;
		case 14:
			GridZone = "R";
			break;
		case 15:
			GridZone = "S";
			break;
		case 16:
			GridZone = "T";
			break;
		case 17:
			GridZone = "U";
			break;
		case 18:
			GridZone = "V";
			break;
		case 19:
			GridZone = "W";
			break;
		case 20:
		case 21:
			GridZone = "X";
			break;
		}

		String LongZoneString = LongZone + GridZone;

		// Central meridian term: zone 34 gives 201, and subtracting 180 below gives 21 degrees.
		double LatCentre = LongZone * 6 - 3;

		double phi = latitude * Math.PI / 180.0;
		double lambda = longitude * Math.PI / 180.0;

		// T is tan^2, C is e'^2 cos^2, and A is the longitude offset from the central meridian in
		// radians times cos(lat); these are the variables of the series below.
		double T = Math.tan(phi) * Math.tan(phi);
		double C = Math.pow(ECC, 2)
				* Math.pow(Math.cos(phi), 2)
				/ (1 - Math.pow(ECC, 2));

		double A = (lambda - ((LatCentre - 180) * Math.PI / 180.0))
				* Math.cos(phi);

		double N = RADIUS_EARTH_M
				/ Math.sqrt(1 - (Math.sin(phi) * Math.sin(phi) * (ECC * ECC)));

		double M = RADIUS_EARTH_M
				* (((1 - (Math.pow(ECC, 2) / 4) - (3 * (Math.pow(ECC, 4)) / 64) - (5 * Math
						.pow(ECC, 6) / 256))
						* phi
						- ((3 * Math.pow(ECC, 2) / 8)
								+ (3 * Math.pow(ECC, 4) / 32) + (45 * Math.pow(
								ECC, 6) / 1024)) * Math.sin(2 * phi)
						+ ((15 * Math.pow(ECC, 4) / 256) + (45 * Math.pow(ECC,
								6) / 1024)) * Math.sin(4 * phi) - (((35 * Math
						.pow(ECC, 6)) / 3072) * Math.sin(6 * phi))));

		// Every term is multiplied by 0 or by sin(0), so M0 is 0 and the northing counts from the
		// equator.
		double M0 = RADIUS_EARTH_M
				* (((1 - (Math.pow(ECC, 2) / 4) - (3 * (Math.pow(ECC, 4)) / 64) - (5 * Math
						.pow(ECC, 6) / 256)) * 0)
						- ((3 * Math.pow(ECC, 2) / 8)
								+ (3 * Math.pow(ECC, 4) / 32) + (45 * Math.pow(
								ECC, 6) / 1024)) * Math.sin(0)
						+ ((15 * Math.pow(ECC, 4) / 256) + (45 * Math.pow(ECC,
								6) / 1024)) * Math.sin(0)
						- (((35 * Math.pow(ECC, 6)) / 3072) * Math.sin(0)));

		double ECCPrime = Math.sqrt((ECC * ECC) / (1 - (ECC * ECC)));

		double Easting = N
				* 0.9996
				* (A + (1 - T + C) * A * A * A / 6
						+ (5 - (18 * T) + (T * T) + (72 * C) - (58 * ECCPrime * ECCPrime))
						* A * A * A * A * A / 120) + 500000;

		double Northing = ((A * A / 2
				+ (5 - T + 9 * C + 4 * C * C) * A * A * A * A / 24
				+ (61 - (T * 58) + (T * T) + (C * 600) - (330 * ECCPrime * ECCPrime))
				* Math.pow(A, 6) / 720)
				* N * Math.tan(phi) + M - M0) * 0.9996;

		if (phi < 0)
		{
			// southern hemisphere false northing
			Northing = Northing + 10000000.0;
		}

		double TenThousandKMSquareID = Math.floor(Easting / 100000);

		double LatBandID = Math.floor(Northing / 100000);

		// The column is offset by (zone mod 3 - 1) * 8, so zone 34 (mod 3 = 1) keeps its index,
		// and an easting of 712,346 gives 7, which is G. Only negative results are wrapped by 24,
		// and a value with no case leaves the letter empty.
		int SquareIDColumn = (int) ((TenThousandKMSquareID + (((double) LongZone - Math
				.floor(LongZone / 3) * 3) - 1) * 8));

		if (SquareIDColumn < 0) SquareIDColumn += 24;

		// The row is the 100 km northing index mod 20, plus 1, so it lies in 1 to 20.
		int SquareIDRow = (int) (LatBandID - Math.floor((LatBandID) / 20) * 20 + 1);

		String StringSquareIDColumn = "";
		String StringSquareIDRow = "";

		switch (SquareIDColumn)
		{
		case 1:
			StringSquareIDColumn = "A";
			break;
		case 2:
			StringSquareIDColumn = "B";
			break;
		case 3:
			StringSquareIDColumn = "C";
			break;
		case 4:
			StringSquareIDColumn = "D";
			break;
		case 5:
			StringSquareIDColumn = "E";
			break;
		case 6:
			StringSquareIDColumn = "F";
			break;
		case 7:
			StringSquareIDColumn = "G";
			break;
		case 8:
			StringSquareIDColumn = "H";
			break;
		case 9:
			StringSquareIDColumn = "J";
			break;
		case 10:
			StringSquareIDColumn = "K";
			break;
		case 11:
			StringSquareIDColumn = "L";
			break;
		case 12:
			StringSquareIDColumn = "M";
			break;
		case 13:
			StringSquareIDColumn = "N";
			break;
		case 14:
			StringSquareIDColumn = "P";
			break;
		case 15:
			StringSquareIDColumn = "Q";
			break;
		case 16:
			StringSquareIDColumn = "R";
			break;
		case 17:
			StringSquareIDColumn = "S";
			break;
		case 18:
			StringSquareIDColumn = "T";
			break;
		case 19:
			StringSquareIDColumn = "U";
			break;
		case 20:
			StringSquareIDColumn = "V";
			break;
		case 21:
			StringSquareIDColumn = "W";
			break;
		case 22:
			StringSquareIDColumn = "X";
			break;
		case 23:
			StringSquareIDColumn = "Y";
			break;
		case 24:
			StringSquareIDColumn = "Z";
			break;
		}

		// even zones shift the row letters by five
		if (LongZone - Math.floor(LongZone / 2) * 2.0 == 0)
			SquareIDRow += 5;
		// Wraps the five-row shift back into 1 to 20; row 18 in zone 34 becomes 23 and then 3,
		// which is C.
		if (SquareIDRow > 20) SquareIDRow = SquareIDRow - 20;

		switch (SquareIDRow)
		{
		case 1:
			StringSquareIDRow = "A";
			break;
		case 2:
			StringSquareIDRow = "B";
			break;
		case 3:
			StringSquareIDRow = "C";
			break;
		case 4:
			StringSquareIDRow = "D";
			break;
		case 5:
			StringSquareIDRow = "E";
			break;
		case 6:
			StringSquareIDRow = "F";
			break;
		case 7:
			StringSquareIDRow = "G";
			break;
		case 8:
			StringSquareIDRow = "H";
			break;
		case 9:
			StringSquareIDRow = "J";
			break;
		case 10:
			StringSquareIDRow = "K";
			break;
		case 11:
			StringSquareIDRow = "L";
			break;
		case 12:
			StringSquareIDRow = "M";
			break;
		case 13:
			StringSquareIDRow = "N";
			break;
		case 14:
			StringSquareIDRow = "P";
			break;
		case 15:
			StringSquareIDRow = "Q";
			break;
		case 16:
			StringSquareIDRow = "R";
			break;
		case 17:
			StringSquareIDRow = "S";
			break;
		case 18:
			StringSquareIDRow = "T";
			break;
		case 19:
			StringSquareIDRow = "U";
			break;
		case 20:
			StringSquareIDRow = "V";
			break;
		}

		// Remainders within the current 100 km square, rounded to whole meters.
		double EastingInSquare = Easting - (Math.floor(Easting / 100000)) * 100000;
		double NorthingInSquare = Northing - (Math.floor(Northing / 100000)) * 100000;

		double easting = Math.round(EastingInSquare);
		double northing = Math.round(NorthingInSquare);

		Object[] output = new Object[]
		{ LongZoneString, StringSquareIDColumn, StringSquareIDRow, easting,
				northing, Easting, Northing, GridZone, LongZone };
		return output;
	}
}
