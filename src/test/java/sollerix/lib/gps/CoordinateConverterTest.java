package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CoordinateConverterTest {

	@Test
	public void convertsToGreekGridOnlyInsideGreece() {
		CoordinateConverter converter = new CoordinateConverter();
		// On the grid's central meridian (24 E) the easting is the false easting, give or take the
		// datum shift; the northing is the meridian arc times the scale factor.
		CoordinateConverter.Point3D p = converter.wgs84ToGr87(37.0, 24.0);
		assertEquals(500000, p.x, 300);
		assertEquals(4095800, p.y, 1500);
		// Sifnos lies east of the central meridian.
		CoordinateConverter.Point3D sifnos = converter.wgs84ToGr87(36.97, 24.72);
		assertEquals(564000, sifnos.x, 2000);

		assertNull(converter.wgs84ToGr87(45.0, 24.0));
		assertNull(converter.wgs84ToGr87(37.0, 17.0));
	}
}
