// The app's folders on external storage: a root shared by the provider's apps and a base per app tag.
package sollerix.lib.storage;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The root holds the databases, the debug file and the folders for exchange with the user; the
 * base, root/<tag>, holds the app's downloads, info files, photos and cached images. Folders are
 * created when they are asked for.
 */
public class StorageDirs {

	private static File root;

	/**
	 * A configured storage path is a folder of the external storage. Without one the app's own
	 * external files folder is used, or its internal one when no external storage is mounted.
	 */
	public static void init(Context context, String storagePath) {
		if (storagePath != null && storagePath.length() > 0) {
			root = new File(Environment.getExternalStorageDirectory(), storagePath);
		} else {
			root = context.getExternalFilesDir(null);
			if (root == null) {
				root = context.getFilesDir();
			}
		}
		root.mkdirs();
	}

	private static String folder(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static File getRootDir() {
		return root;
	}

	public static String getRootDirectory() {
		return root.getAbsolutePath();
	}

	public static String getRootPath() {
		return getRootDirectory();
	}

	/**
	 * The sites database (MainDatabaseHelper) is the file root/<tag>, so this folder is root/<tag>_files.
	 */
	public static String getBaseDir() {
		return folder(root, Shared.AppConfig.getApplicationTag() + "_files");
	}

	public static String getBaseDirectory() {
		return getBaseDir();
	}

	public static String getBasePath() {
		return getBaseDir();
	}

	/**
	 * The databases live in the root, so a backup unzipped here replaces them.
	 */
	public static String getDataDir() {
		return getRootDirectory();
	}

	/**
	 * Backups are zip files in root/backup.
	 */
	public static String getBackupDir() {
		return folder(root, "backup");
	}

	public static String getDatabaseDirectory() {
		return getBackupDir();
	}

	/**
	 * Ends with a separator, so a file name can be appended directly.
	 */
	public static String getExportDir() {
		return folder(root, "export") + File.separator;
	}

	public static String getImportDir() {
		return folder(root, "import");
	}

	public static String getDownloadDir() {
		return folder(new File(getBaseDir()), "download");
	}

	public static String getInfoDir() {
		return folder(new File(getBaseDir()), "info");
	}

	/**
	 * The user manual is read where DownloadDialog downloads it.
	 */
	public static String getManualDir() {
		return getDownloadDir();
	}

	/**
	 * A file or folder named name in the base, e.g. the downloaded adventure list "adventures".
	 */
	public static File getDirectory(String name) {
		return new File(getBaseDir(), name);
	}

	public static File getSubDirectory(String name) {
		return getDirectory(name);
	}

	/**
	 * Data file of one adventure, e.g. base/data/12_photos for id 12 and kind "photos".
	 */
	public static File getDataFile(long id, String kind) {
		return new File(folder(new File(getBaseDir()), "data"), id + "_" + kind);
	}

	/**
	 * Photos and cached images share one folder, so a photo cached under its name is found again
	 * by getFile with that name.
	 */
	public static File getFile(String name) {
		return new File(folder(new File(getBaseDir()), "files"), name);
	}

	/**
	 * With makeDirs, the folders above the file are created too (the name may hold some).
	 */
	public static File getFile(String name, boolean makeDirs) {
		File file = getFile(name);
		if (makeDirs) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public static File getPhotoFile(String name) {
		return getFile(name);
	}

	public static File getCacheFile(String address) {
		return getFile(address);
	}
}
