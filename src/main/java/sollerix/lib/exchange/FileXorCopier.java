/*
 * Copies a file into the layout described above, masking its contents with a freshly generated
 * random four-byte key. Returns false if the source is missing or an I/O error occurs, and true
 * otherwise.
 */
package sollerix.lib.exchange;

import sollerix.lib.utils.LocaleDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

// Output layout
// byte[]   upper-case extension of the target file name, or "---"
// byte     0x01
// byte[4]  random XOR key
// byte[]   source contents, XOR'ed with the repeating key

public class FileXorCopier
{
	public static boolean xorCopy(File dest, File source)
	{
		if (!source.exists())
			return false;

		// An existing destination is deleted first; otherwise its parent directories are created.
		if (dest.exists())
			dest.delete();
		else
			dest.getParentFile().mkdirs();

		String name = dest.getName();
		int i = name.lastIndexOf(".");

		// "track.kml" gives "KML"; a name without a dot, or with only a leading dot such as
		// ".kml", gives "---".
		if (i > 0)
			name = name.substring(i + 1).toUpperCase(LocaleDefaults.getDefaultLocale());
		else
			name = "---";

		byte[]
			buffer,
			nameBytes = name.getBytes();

		FileInputStream src = null;
		FileOutputStream dst = null;

		try
		{
			src = new FileInputStream(source);
			dst = new FileOutputStream(dest);

			dst.write(nameBytes, 0, nameBytes.length);
			dst.write(new byte[]{1}, 0, 1);

			byte[] key = new byte[4];
			byte keyIx;

			new Random().nextBytes(key);
			dst.write(key, 0, key.length);

			int size;
			buffer = new byte[4096];

			// keyIx carries over between 4096-byte reads, so the key keeps cycling across chunk
			// boundaries instead of restarting. Copying stops after source.length() bytes, and an
			// early end of stream ends up returning false.
			for (int offset = keyIx = 0; offset < source.length(); offset += size)
			{
				size = src.read(buffer);
				if (size == -1)
					throw new IOException("Something went horribly wrong");

				byte[] out = new byte[size];
				for (i = 0; i < out.length; i++)
				{
					out[i] = (byte)(buffer[i] ^ key[keyIx]);
					keyIx++;
					if (keyIx > 3)
						keyIx = 0;
				}

				dst.write(out, 0, out.length);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			if (src != null)
			{
				try
				{
					src.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			if (dst != null)
			{
				try
				{
					dst.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return true;
	}
}
