/*
 * Produces a lowercase hexadecimal SHA-1 digest of a string's UTF-8 bytes, returning "" for null
 * and the input unchanged if hashing fails.
 */
package sollerix.lib.utils;

import java.security.MessageDigest;

public class Hashing {

	public static String sha1Hex(String text) {
		if (text == null) {
			return "";
		}
		byte[] sha1hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] textBytes = text.getBytes("UTF-8");
			md.update(textBytes, 0, textBytes.length);
			sha1hash = md.digest();
		}
		catch (Exception e) {
		}
		if (sha1hash == null) {
			return text;
		}
		return toHex(sha1hash);
	}

	private static String toHex(byte[] arrayBytes) {
		char c;
		StringBuilder hexString = new StringBuilder();
		for (byte data : arrayBytes) {
			// Each byte gives two characters, high nibble first. For 0xAF the high nibble is 10,
			// written as 10-10+97 = 'a', then the low nibble 15 gives 'f'.
			int halftByte = (data >>> 4) & 15;
			int count = 0;
			while (true) {
				if (halftByte < 0 || halftByte > 9) {
					c = (char) ((halftByte - 10) + 97);
				}
				else {
					c = (char) (halftByte + 48);
				}
				hexString.append(c);
				halftByte = data & 15;
				count++;
				if (count > 1) {
					break;
				}
			}
		}
		return hexString.toString();
	}

}
