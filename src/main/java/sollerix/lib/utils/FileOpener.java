/*
 * Opens a local file in another app by sharing it as a FileProvider content URI through a view
 * intent. openFile guesses the MIME type from the extension, checks that some activity can handle
 * it and starts it. A failure ends silently or with a short toast, or, for PDF files, with a
 * dialog offering to install a reader from the store.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class FileOpener {

	private void showInstallReaderDialog(final Activity activity) {
		View alertTitle = DialogTitles.createTitleView(activity.getLayoutInflater(),
				R.drawable.ic_launcher, activity.getString(R.string.app_name));
		// The message is the app name framed by blank lines; Yes opens the store listing and No
		// only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(
				"\n" + activity.getString(R.string.app_name) + "\n").setPositiveButton(
				R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						FileOpener.this.openReaderInStore(activity);
					}
				});
		builder.setNegativeButton(R.string.label_no, null).setCustomTitle(alertTitle).show();
	}

	private void openReaderInStore(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The market scheme is tried first. If starting it throws, the same listing is opened as a
		// web URL, and a failure there propagates to the caller.
		i.setData(Uri.parse("market://details?id=" + "com.adobe.reader"));
		try {
			activity.startActivity(i);
		}
		catch (Exception e) {
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + "com.adobe.reader"));
			activity.startActivity(i);
		}
	}

	public void openFile(Activity activity, File file) {
		if (!file.exists()) {
			return;
		}
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// For /sdcard/doc.pdf the extension is pdf and the MIME type application/pdf; an unknown
		// extension leaves type null, which is replaced by the wildcard type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		String type = mime.getMimeTypeFromExtension(extension);
		if (type == null) {
			type = "*/*";
		}
		Intent intent = null;
		try {
			String packageName = activity.getPackageName();
			Uri uri = FileUtils.getUriForFile(activity, file);
			if (uri == null) {
				return;
			}
			activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, type);
			// setFlags replaces any earlier flags; NO_HISTORY keeps the viewer out of the back
			// stack once the user leaves it.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> lstActivities = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// With no handler, non-PDF files are dropped silently, unlike the toast shown for a
			// failed start below.
			if (lstActivities.size() == 0) {
				if (!type.equals("application/pdf")) {
					return;
				}
				showInstallReaderDialog(activity);
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached with a null intent when setup threw, which counts as an error just like
		// ActivityNotFoundException.
		boolean bError = false;
		try {
			if (intent != null) {
				activity.startActivity(intent);
			}
			else {
				bError = true;
			}
		}
		catch (ActivityNotFoundException e2) {
			bError = true;
		}

		if (bError && !type.equals("application/pdf")) {
			Toast.makeText(activity, activity.getString(R.string.label_no_application), Toast.LENGTH_SHORT).show();
		}
		else {
			if (bError) {
				showInstallReaderDialog(activity);
			}
		}

	}

	public void openFileAtPath(Activity activity, String sFullPath) {
		openFile(activity, new File(sFullPath));
	}
}
