// Base of the sign and work item editors: takes, picks, shows and loads the photo of the edited record.
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.utils.FileUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.oscim.utils.IOUtils;

public abstract class ActivityWorkPhoto extends BaseActivity {

	private static final int REQUEST_TAKE = 2001, REQUEST_SELECT = 2002;

	/**
	 * File the camera writes into, kept until its result arrives.
	 */
	private String pendingPath;

	private static final String STATE_PENDING_PATH = "pending_photo_path";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PENDING_PATH, pendingPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingPath = savedInstanceState.getString(STATE_PENDING_PATH);
	}

	/**
	 * Called with the new photo path and its bitmap; the bitmap is null when the file can't be decoded.
	 */
	protected abstract void onPhotoLoaded(String path, Bitmap photo);

	/**
	 * Path of the photo of the edited record, or null / empty when it has none.
	 */
	protected abstract String disablePermanentMenuKey();

	/**
	 * A missing or empty path changes nothing.
	 */
	protected void loadPhoto(String path) {
		if (path == null || path.length() == 0 || !new File(path).exists())
			return;
		onPhotoLoaded(path, BitmapFactory.decodeFile(path));
	}

	/**
	 * Popup with take, select and (for an existing photo) show.
	 */
	protected void showPhotoMenu(View anchor) {
		final String current = disablePermanentMenuKey();
		final boolean hasPhoto = current != null && current.length() > 0 && new File(current).exists();
		PopupMenu popupMenu = new PopupMenu(this, anchor);
		popupMenu.getMenuInflater().inflate(R.menu.picture, popupMenu.getMenu());
		popupMenu.getMenu().findItem(R.id.action_show_picture).setVisible(hasPhoto);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_take_picture) {
					takePhoto();
				} else if (id == R.id.action_select_picture) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), REQUEST_SELECT);
				} else if (id == R.id.action_show_picture) {
					Intent intent = new Intent(ActivityWorkPhoto.this, ActivityImageViewer.class);
					intent.putExtra("image_filename", current);
					intent.putExtra("is_local", true);
					startActivity(intent);
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private File createPhotoFile() {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return new File(dir, name);
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null)
			return;
		File file = createPhotoFile();
		pendingPath = file.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(this, file));
		startActivityForResult(intent, REQUEST_TAKE);
	}

	/**
	 * A picked image is copied into the pictures folder, so the record keeps a plain file path.
	 */
	private String copyPicked(Intent data) {
		if (data == null || data.getData() == null)
			return null;
		File file = createPhotoFile();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(data.getData());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (Exception e) {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			file.delete();
			return null;
		}
		FileUtils.scanFile(file);
		return file.getAbsolutePath();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKE) {
			if (resultCode == RESULT_OK) {
				FileUtils.scanFile(new File(pendingPath));
				loadPhoto(pendingPath);
			} else if (pendingPath != null) {
				// the camera was cancelled: its empty file goes
				new File(pendingPath).delete();
			}
			pendingPath = null;
		} else if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK) {
			loadPhoto(copyPicked(data));
		}
	}
}
