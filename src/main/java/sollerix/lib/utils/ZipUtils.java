// Zips files into one archive (each under its own name) and unzips an archive into a folder.
package sollerix.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	private StringBuilder log = new StringBuilder();

	/**
	 * The messages of the failures so far, one a line.
	 */
	public String getLog() {
		return log.toString();
	}

	/**
	 * Null entries are skipped. False, with the reason in the log, when any file can't be added.
	 */
	public boolean zipFiles(String[] paths, String archivePath) {
		return zipList(Arrays.asList(paths), archivePath);
	}

	public boolean zipList(List<String> paths, String archivePath) {
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(archivePath));
			for (String path : paths) {
				if (path == null) {
					continue;
				}
				File file = new File(path);
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, zip);
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
			zip.close();
			return true;
		} catch (IOException e) {
			log.append(e.getMessage()).append('\n');
			try {
				if (zip != null) {
					zip.close();
				}
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	/**
	 * Writes every entry into destDir, replacing files of the same name.
	 */
	public void unzip(String archivePath, String destDir) throws IOException {
		File dest = new File(destDir);
		String destPath = dest.getCanonicalPath();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(zip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
