/*
 * Downloads one map file, named by the starting intent, into the map directory while running as a
 * foreground service. A worker thread streams the file to a .part copy, renames it into place and
 * adds to the volatile downloadedBytes and totalBytes counters. Meanwhile a Handler created on the
 * calling thread re-renders the progress notification once a second. When the worker ends, finish
 * stops the ticking and the service, and only on success stores the new map version and calls
 * ActivityMap.refreshInstance.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VectorMapDownloader extends Service {

	private final String downloadUrlBase = "http://maps.example/files/";
	private volatile int downloadedBytes;
	private volatile int totalBytes;

	private int mapVersion;
	private String remoteFile;
	private String localFile;

	private Handler handler;
	private NotificationCompat.Builder notification;
	private int notificationId;

	public VectorMapDownloader() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mapVersion = intent.getIntExtra("args_version", 0);
		remoteFile = intent.getStringExtra("args_remote_file");

		String cachedFileName = intent.getStringExtra("args_map_name");
		localFile = VectorMapProvider.getMapDirectory() + File.separator + cachedFileName + ".map";

		// A zero version or a missing or empty remote file stops the service before any
		// notification or thread is started.
		if (mapVersion == 0 || remoteFile == null || remoteFile.length() == 0) {
			super.stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		notificationId = Shared.AppConfig.getUniqueId() + Shared.requestCodeImport;
		// Showing the notification with a zero byte count makes it indeterminate and promotes the
		// service to the foreground right away.
		updateNotification(0, 0, R.string.service_download_map);

		final MapDownloadTask downloadTask = new MapDownloadTask(this, remoteFile, localFile);
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				boolean result = downloadTask.download();
				finish(result);
			}
		};

		new Thread(worker).start();

		this.handler = new Handler();

		tickProgress();
		return Service.START_NOT_STICKY;
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	private void updateNotification(int downloadedBytes, int totalBytes, int titleId) {

		if (notification == null) {
			notification = sollerix.lib.utils.Notifications.createBuilder(this)
							.setChannelId(Shared.AppConfig.getApplicationId())
							.setSmallIcon(R.drawable.ic_notify_download)
							.setContentTitle(super.getString(R.string.app_name))
							.setContentText(super.getString(titleId))
							.setContentIntent(createContentIntent())
							.setWhen(0L)
							.setAutoCancel(false)
			;
		}

		// notifiedTextRes starts at 0, so the first call always sets the text. After that, the
		// text and big-text style are rebuilt only when titleId changes.
		if (notifiedTextRes != titleId) {
			String downloadingMap = super.getString(titleId);
			notification.setContentText(downloadingMap);
			notification.setStyle(new NotificationCompat.BigTextStyle().bigText(downloadingMap));
			notifiedTextRes = titleId;
		}

		// A zero first argument shows an indeterminate bar and goes through startForeground. Any
		// other value shows a determinate bar through the shared notification helper.
		if (downloadedBytes == 0) {
			notification.setProgress(0, 0, true);
			super.startForeground(notificationId, notification.build());
		} else {
			notification.setProgress(downloadedBytes, totalBytes, false);
			sollerix.lib.utils.Notifications.showBuilderNotification(this, notificationId, notification);
		}
	}

	private void finish(boolean result) {
		// Runs on the worker thread. The stored map version changes only on success, so a failed
		// download leaves the previous version recorded.
		cancelTick();
		super.stopForeground(true);
		super.stopSelf();
		if (result) {
			VectorMapProvider.setMapVersion(mapVersion);
			ActivityMap.refreshInstance();
		}
	}

	private void tickProgress() {
		refreshNotification();
		// Each tick re-posts itself after 1000 ms, so the loop runs until cancelTick removes
		// progressTicker.
		handler.postDelayed(progressTicker, 1000);
	}

	private void cancelTick() {
		try {
			handler.removeCallbacks(progressTicker);
		} catch (Exception ex) {
		}
	}

	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			tickProgress();
		}
	};
	private int notifiedTextRes = 0;

	private PendingIntent createContentIntent() {
		Intent intent = new Intent(this, sollerix.lib.activities.ActivityMap.class);
		return PendingIntent.getActivity(this, 0, intent, 0);
	}

	public void refreshNotification() {
		// totalBytes is passed first, so the bar stays indeterminate until the worker has stored
		// the content length.
		updateNotification(totalBytes, downloadedBytes, R.string.service_download_map);
	}

	private class MapDownloadTask {

		private VectorMapDownloader owner;
		private String remotePath;
		private String localPath;

		MapDownloadTask(VectorMapDownloader owner, String remotePath, String localPath) {
			this.owner = owner;
			this.remotePath = remotePath;
			this.localPath = localPath;
		}

		public boolean download() {
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;

			Preferences pref = Preferences.getInstance();
			int connectTimeout = pref.getConnectionTimeOut();
			int readTimeout = pref.getScriptTimeOut();

			try {
				URL url = new URL(downloadUrlBase + remotePath);
				conn = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
				conn.connect();

				// Any status other than 200 counts as failure and leaves any existing map file
				// untouched.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}

				// getContentLength returns -1 when the server sends no length.
				owner.totalBytes = conn.getContentLength();
				File localFile = new File(localPath);
				// Data goes to a .part file first, so localPath only changes once the whole body
				// has been read.
				File tempFile = new File(localPath + ".part");
				if (tempFile.exists()) {
					// delete leftover partial file
					tempFile.delete();
				}

				inputStream = conn.getInputStream();
				outputStream = new FileOutputStream(tempFile);

				byte[] buffer = new byte[2048];
				int bytesRead;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					// write the chunk to output stream
					owner.downloadedBytes += bytesRead;
					outputStream.write(buffer, 0, bytesRead);
				}

				// The stream is closed before the rename so the data is written out, and set to
				// null so the finally block does not close it again.
				outputStream.close();
				outputStream = null;
				if (localFile.exists()) {
					// delete previous version of file
					localFile.delete();
				}
				return tempFile.renameTo(localFile);

			} catch (Exception ex) {
				return false;
			} finally {
				try {
					if (outputStream != null) outputStream.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
