/*
 * Static file helpers for FileProvider URIs, UTF-8 text reads and writes, media-scanner
 * broadcasts, directory creation, sorting, recursive size and recursive deletion. writeText
 * announces each written file through scanFile, which uses the application context from AppBase.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileUtils {

	/**
	 * Orders files by String.compareTo on either the bare name or the absolute path, so the order
	 * is case-sensitive: B.txt sorts before a.txt.
	 */
	private static class PathComparator implements Comparator {
		private boolean useFullPath = false;

		PathComparator(boolean bUseFullPath) {
			useFullPath = bUseFullPath;
		}

		@Override
		public int compare(Object objL, Object objR) {
			return compareFiles((File) objL, (File) objR);
		}

		public int compareFiles(File f1, File f2) {
			String strFile1;
			String strFile2;
			if (useFullPath) {
				strFile1 = f1.getAbsolutePath();
				strFile2 = f2.getAbsolutePath();
			}
			else {
				strFile1 = f1.getName();
				strFile2 = f2.getName();
			}
			return strFile1.compareTo(strFile2);
		}
	}

	public static Uri getUriForFile(Context context, File file) {
		try {
			String packageName = context.getPackageName();
			// The authority is the package name plus .fileprovider and must match a provider
			// declared in the manifest. Any exception, such as one for a file outside the
			// provider's configured paths, yields null.
			return FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static void scanFile(File file) {
		broadcastMediaScan(AppBase.getContext(), file);
	}

	public static void ensureDirectoryForPath(String sPath) {
		ensureDirectory(new File(sPath));
	}

	public static void sortFiles(ArrayList<File> arrFiles, boolean bUseFullPath) {
		Collections.sort(arrFiles, new PathComparator(bUseFullPath));
	}

	public static boolean writeText(File file, String sMessage) {
		if (sMessage == null) {
			return false;
		}
		// Text is trimmed first, so whitespace-only input counts as empty and returns false
		// without touching the file.
		sMessage = sMessage.trim();
		if (sMessage.length() == 0) {
			return false;
		}
		// An existing file is deleted before writing; if deletion fails the old content is kept
		// and false is returned.
		if (file.exists() && !file.delete()) {
			return false;
		}
		FileOutputStream out = null;
		BufferedOutputStream bout = null;
		byte[] bytearray = null;
		try {
			bytearray = sMessage.getBytes("UTF-8");
		}
		catch (Exception e) {

		}
		try {
			out = new FileOutputStream(file);
			bout = new BufferedOutputStream(out);
			bout.write(bytearray);
			scanFile(file);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// The buffered stream is closed first so it flushes into out; close errors are
			// ignored.
			if (bout != null) {
				try {
					bout.close();
				}
				catch (IOException e2) {

				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e3) {
				}
			}
		}
	}

	/**
	 * A missing file gives "". A read error returns whatever was read so far. The bytes are
	 * decoded as UTF-8.
	 */
	public static String readText(File file) {
		String sMessage = "";
		if (file.exists()) {
			FileInputStream in = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				in = new FileInputStream(file);
				// Copies one byte per read for as long as available() reports more.
				while (in.available() > 0) {
					int c = in.read();
					buf.write(c);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e2) {

					}
				}
			}
			sMessage = new String(buf.toByteArray(), Charset.forName("UTF-8"));
		}
		return sMessage;
	}

	public static void broadcastMediaScan(Context ctx, File file) {
		Intent intent;
		// From API 19 a single-file scan request is sent; older versions get a media-mounted
		// broadcast for the file URI.
		if (Build.VERSION.SDK_INT >= 19) {
			intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			intent.setData(Uri.fromFile(file));
		}
		else {
			intent = new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://"
					+ file.getAbsolutePath()));
		}
		ctx.sendBroadcast(intent);
	}

	public static void ensureDirectory(File file) {
		File directory;
		// For a missing path isFile() is false, so the path itself is created as a directory along
		// with its parents: ensureDirectoryForPath("/x/y/notes.txt") makes a directory named
		// notes.txt.
		if (file.exists()) {
			return;
		}
		if (file.isFile()) {
			directory = file.getParentFile();
		}
		else {
			directory = file;
		}
		if (directory.exists()) {
			return;
		}
		directory.mkdirs();
		directory.mkdir();
	}

	public static long sizeOf(File file) {
		long size = 0;
		if (file == null) {
			return 0;
		}
		// A plain file returns its length. A directory sums its children recursively, and a
		// directory that cannot be listed counts as 0.
		if (file.isFile()) {
			return file.length();
		}
		File[] children = file.listFiles();
		if (children == null) {
			return 0;
		}
		for (File child : children) {
			if (child.isFile()) {
				size += child.length();
			}
			else {
				size += sizeOf(child);
			}
		}
		return size;
	}

	public static void deleteRecursively(File file) {
		if (!file.exists()) {
			return;
		}
		// Children are deleted first because File.delete only removes empty directories; the
		// results of the deletes are ignored.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		file.delete();
	}

}
