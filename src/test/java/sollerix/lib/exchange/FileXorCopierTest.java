/*
 * Checks FileXorCopier.xorCopy on files in a temporary folder. The output starts with a
 * three-character extension field, a marker byte 1 and a four-byte key, followed by the content
 * XORed with that key byte by byte in turn. The first test undoes the XOR and compares the result
 * with the source. The second covers names without an extension and a missing source.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileXorCopierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesExtensionMarkerKeyAndXoredContentAcrossBuffers() throws Exception {
		// 5000 bytes of i * 7, wrapped to a byte, so the content does not repeat every few bytes;
		// the test name expects it to span more than one copy buffer.
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		File source = tmp.newFile("track.tml");
		Files.write(source.toPath(), content);
		// The out directory does not exist yet, so the copy succeeds only if the parent directory
		// is created.
		File dest = new File(tmp.getRoot(), "out/track.kml");

		assertTrue(FileXorCopier.xorCopy(dest, source));

		byte[] out = Files.readAllBytes(dest.toPath());
		// Bytes 0 to 2 hold KML, which is the destination's extension in upper case, and byte 3
		// holds the marker 1.
		assertEquals("KML", new String(out, 0, 3));
		assertEquals(1, out[3]);
		byte[] key = Arrays.copyOfRange(out, 4, 8);
		byte[] plain = new byte[out.length - 8];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (out[8 + i] ^ key[i % 4]);
		assertArrayEquals(content, plain);
	}

	@Test
	public void namesWithoutExtensionGetDashesAndMissingSourceFails() throws Exception {
		File source = tmp.newFile("data");
		File dest = new File(tmp.getRoot(), ".kml");
		assertTrue(FileXorCopier.xorCopy(dest, source));
		// With a source named data and a destination named .kml, the three extension bytes are
		// dashes.
		assertEquals("---", new String(Files.readAllBytes(dest.toPath()), 0, 3));

		// A source that does not exist makes the copy return false.
		assertFalse(FileXorCopier.xorCopy(dest, new File(tmp.getRoot(), "missing")));
	}
}
