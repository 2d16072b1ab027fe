/*
 * Lists the files available for import of one chosen type, for display in a list view. loadFiles
 * clears the list and recursively scans two directories: a type-specific folder under the data
 * directory, then the import directory. Matching readable files are collected and sorted, and each
 * visited directory path is recorded for getScanLog. When nothing matches, a single null entry is
 * added so the list shows one row with the empty message.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImportFileAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private String dirsHeader, emptyMessage;
	/**
	 * Newline-separated paths of the directories visited by the last scan, prefixed with
	 * dirsHeader when not empty.
	 */
	private String pathLog = "";
	private ArrayList<File> files;

	private class ViewHolder
	{
		long position;
		TextView textView;
	}

	/**
	 * type names the folder under the data directory, so DBK and DBX both look in "TML".
	 */
	public enum ImportType
	{
		KML(0, R.string.label_import_file_type_kml, ".kml", "KML"),
		GPX(1, R.string.label_import_file_type_gpx, ".gpx", "GPX"),
		DBK(2, R.string.label_import_file_type_dbk, ".dbk", "TML"),
		DBX(3, R.string.label_import_file_type_dbx, ".dbx", "TML");

		private int index, labelRes;
		private String extension, type;

		ImportType(int index, int labelRes, String extension, String type)
		{
			this.index = index;
			this.labelRes = labelRes;
			this.extension = extension;
			this.type = type;
		}

		public int getLabelRes()
		{
			return labelRes;
		}

		public String getExtension()
		{
			return extension;
		}

		public String getType()
		{
			return type;
		}
	}

	public ImportFileAdapter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		dirsHeader = context.getString(R.string.action_import_inform_dirs);
		emptyMessage = context.getString(R.string.action_import_no_files);
		files = new ArrayList<File>();
	}

	/**
	 * Each directory path is logged before the existence check, so folders that are missing still
	 * appear in the scan log. Subdirectories are searched at any depth.
	 */
	private void scanDirectory(File directory, String extension, boolean isRootDir)
	{
		pathLog += '\n' + directory.getAbsolutePath();
		if (!(directory.exists() && directory.isDirectory()))
			return;

		File[] allFiles = directory.listFiles();
		Locale defaultLocale = LocaleDefaults.getDefaultLocale();

		// listFiles() yields null for directories that cannot be read
		if (allFiles == null)
			return;

		for (File file : allFiles)
		{
			if (file.isDirectory())
			{
				scanDirectory(file, extension, false);
				continue;
			}

			// Skips files that cannot be read and files for which FileUtils produces no URI.
			if (!file.canRead() || FileUtils.getUriForFile(context, file) == null)
				continue;

			String fileName = file.getName();
			int i = fileName.lastIndexOf(".");
			if (i < 0)
				continue;

			// The suffix keeps its dot and is lower-cased in the default locale, so "Route.GPX"
			// yields ".gpx" and is collected for the GPX type.
			fileName = fileName.substring(i);
			if (extension.endsWith(fileName.toLowerCase(defaultLocale)))
				files.add(file);
		}
	}

	public String getScanLog()
	{
		return pathLog;
	}

	public void loadFiles(ImportType importType)
	{
		pathLog = "";
		files.clear();

		String extension = importType.getExtension();
		// For GPX this is the data directory, a separator and "GPX".
		String root = StorageDirs.getDataDir() + File.separator + importType.getType();
		scanDirectory(new File(root), extension, true);
		scanDirectory(new File(StorageDirs.getImportDir()), extension, true);

		if (pathLog.length() > 0)
			pathLog = dirsHeader + pathLog;

		// With no matches, getCount returns 1 and getItem(0) returns null, so callers must treat a
		// null item as meaning there are no files.
		if (files.size() == 0)
			files.add(null);
		else
			FileUtils.sortFiles(files, false);

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return files.size();
	}

	@Override
	public Object getItem(int index)
	{
		return files.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	/**
	 * Reuses a row view only when its holder's position matches; the null placeholder entry is
	 * shown as emptyMessage.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		File file = files.get(position);
		ViewHolder holder = null;

		if (view != null)
		{
			holder = (ViewHolder)view.getTag();
			if (holder.position != position)
				view = null;
		}

		if (view == null)
		{
			view = inflater.inflate(R.layout.list_item_simple, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.textView = (TextView)view.findViewById(R.id.txtValue);
			view.setTag(holder);
		}

		if (file == null)
			holder.textView.setText(emptyMessage);
		else
			holder.textView.setText(file.getName());

		return view;
	}
}
