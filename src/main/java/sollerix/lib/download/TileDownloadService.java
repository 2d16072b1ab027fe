/*
 * Runs a foreground Android service that fetches map tiles for offline use and shows its progress
 * in a notification. onStartCommand checks preferences and the selected raster map, picks a
 * boundary, then starts either a whole-map archive download followed by extraction (ZipTiles) or a
 * tile-by-tile fetch. For tiles, a background thread builds the TileLevels list and posts it to
 * the main thread, which may ask the user before starting two chains of worker threads that each
 * fetch, store and requeue one tile at a time. The static running flag, tileLevels and the
 * attempts counter are shared by these threads and the main-thread progress updater, and cleanup
 * clears running before the service stops itself.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.NetworkTileSource;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapLoader;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.LocaleDefaults;
import sollerix.lib.utils.Notifications;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.text.NumberFormat;

public abstract class TileDownloadService extends Service {
	/**
	 * Holds archive download or extraction progress reported by MapDownloader; messageResId
	 * selects which percent string the notification shows, and it is created lazily on the first
	 * progress callback.
	 */
	private class DownloadProgress {
		int messageResId;
		long total;
		long done;

		DownloadProgress(int resId) {
			this.messageResId = resId;
		}
	}

	/**
	 * Static, so isRunning reports the state of whichever instance last set it; workers and the
	 * progress updater stop once it turns false.
	 */
	private static boolean running = false;

	private Preferences preferences;
	private NumberFormat numberFormat;

	private Shared.MapFormat mapFormat;
	private MapTileSource mapInfo;
	private BoundingBox boundary;

	private TileLevels tileLevels;
	private int startLevel;
	private int notificationId;
	private String stopAction;
	private NotificationCompat.Builder notification;

	private DownloadProgress progress;

	/**
	 * 25 * 60 = 1500 tiles; larger additional downloads ask the user first.
	 */
	private final int manyTilesThreshold = 25 * 60;
	/**
	 * Also the number of worker chains started, so the counter below reaches this value only after
	 * every chain has run out of tiles.
	 */
	private final int maxAttempts = 2;
	private int attempts = 0;

	/**
	 * Each call counts one chain that found no work; only the call that brings the count to
	 * maxAttempts returns true, so exactly one chain finishes the download.
	 */
	private synchronized boolean attemptsExhausted() {
		return ++attempts >= maxAttempts;
	}

	private NetworkTileSource tileProvider;
	private TileFileCache tileSaver;

	private boolean showErrors = true;

	/*
	 * default constructor
	 */
	public TileDownloadService() {
	}

	/**
	 * Region downloads, or a start level of zero or less, take the pass type from the
	 * "start_command" extra (First when there is no intent or the code is unknown); otherwise a
	 * Default pass is used.
	 */
	private TileLevels.StartCommand getStartCommand(Intent intent) {
		if (Shared.AppConfig.isMapRegionDownload() || startLevel <= 0) {
			if (null == intent)
				return TileLevels.StartCommand.First;

			return TileLevels.StartCommand
					.fromCode(intent.getIntExtra("start_command", 0));
		}

		return TileLevels.StartCommand.Default;
	}

	/**
	 * maxProgress 0 shows an indeterminate bar and puts the service in the foreground; any other
	 * value updates the same notification with a determinate bar.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	private void updateNotification(int maxProgress, int currentProgress,
			int messageResId, boolean ongoing) {
		// Dropping the builder here forces a fresh notification, so a new non-ongoing start does
		// not reuse the previous text and actions.
		if (maxProgress == 0 && !ongoing) {
			stopForeground(true);
			notification = null;
		}

		if (null == notification) {
			notification = Notifications.createBuilder(this)
					.setLargeIcon(BitmapLoader.getDefaultIcon(this))
					.setSmallIcon(R.drawable.ic_notify_download)
					.setContentTitle(super.getString(R.string.service_download_map_tiles_header,
									mapInfo.getName()))
					.setContentIntent(createContentIntent())
					.addAction(R.drawable.ic_notify_action_stop,
							super.getString(R.string.action_map_stop_download),
							createStopIntent()).setWhen(0L).setAutoCancel(false);
		}

		if (maxProgress == 0) {
			String text = super.getString(messageResId);
			notification.setContentText(text);
			notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			notification.setProgress(0, 0, true);

			super.startForeground(notificationId, notification.build());
		} else {
			// ZipTiles shows the percent and 100, while tile mode shows fetched and total tile
			// counts, formatted with no fraction digits.
			String text = super.getString(
					messageResId,
					mapFormat == Shared.MapFormat.ZipTiles ? new Object[] {
							Integer.valueOf(currentProgress),
							Integer.valueOf(maxProgress) }
							: new Object[] {
									numberFormat
											.format(tileLevels.getFetchedCount()),
									numberFormat.format(tileLevels
											.getTotalSize()) });
			notification.setContentText(text);
			notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			notification.setProgress(maxProgress, currentProgress, false);
			Notifications.showBuilderNotification(this, notificationId,
					notification);
		}
	}

	/**
	 * TileLevels is built off the main thread, and onLevelsReady must run on the main looper
	 * because it can show a dialog and uses the main handler.
	 */
	private void postDownloadLevels(final TileLevels levels) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				TileDownloadService.this.onLevelsReady(levels);
			}
		});
	}

	private void startDownload(final BoundingBox boundary,
			final int startLevel, final TileLevels.StartCommand startCommand,
			boolean ongoing) {
		updateNotification(0, 0, R.string.service_download_map_tiles_init,
				ongoing);

		// The archive path ignores the boundary and start level.
		if (mapFormat == Shared.MapFormat.ZipTiles) {
			startMapDownload();
			return;
		}

		(new Thread(new Runnable() {
			public void run() {
				// With no boundary nothing is posted, so the service stays in its init
				// notification.
				if (null == boundary)
					return;
				TileLevels levels = new TileLevels(boundary, startLevel,
						startCommand);
				postDownloadLevels(levels);
			}
		})).start();
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Marking the download stopped makes later onStartCommand calls return early until the flag is
	 * cleared.
	 */
	protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Preferences.getInstance()
					.setDownloadStopped(true);
			finishDownload();
		}
	};

	/**
	 * Saves the position of the tile just stored so a later pass can resume from it, then
	 * continues the chain on a new thread; a null task continues without saving.
	 */
	private boolean queueTile(final TileRef task) {
		if (!running) {
			return false;
		}

		if (null != task) {
			DownloadSettings.save(task.getZoom(), task.getX(), task.getY());
		}

		new Thread(new Runnable() {
			public void run() {
				processNextTile();
			}
		}).start();

		return true;
	}

	/**
	 * Runs on the main thread once the levels are built; any instance still running decides
	 * whether to finish, stop or start workers.
	 */
	private void onLevelsReady(TileLevels levels) {
		if (!running) {
			return;
		}

		if (null != levels) {
			tileLevels = levels;
		}

		// A null result, or a non-zero start level when additional downloads are off, ends without
		// the error dialog.
		if (null == levels
				|| (!Shared.AppConfig.isMapAdditionalDownload() && startLevel > 0)) {
			showErrors = false;
			finishDownload();
			return;
		}

		// Download state is already recorded as enabled, so there is nothing to fetch.
		if (DownloadSettings.isEnabled()) {
			super.stopSelf();
			return;
		}

		int totalTiles = levels.getTotalSize();

		if (Shared.AppConfig.isMapAdditionalDownload()
				&& levels.getStartCommand() != TileLevels.StartCommand.First
				&& totalTiles > manyTilesThreshold) {
			final DialogHelper helper = new DialogHelper();
			if (!helper.canShow()) {
				finishDownload();
				return;
			}

			// Estimates 25 KB per tile and scales up through MB and GB; for example 2000 tiles
			// give 50000 KB, then 48.83 MB.
			float totalSizeKb = totalTiles * 25;
			String totalSizeUnit = " KB";

			if (totalSizeKb > 1024.0F) {
				totalSizeKb /= 1024.0F;
				totalSizeUnit = " MB";
			}

			if (totalSizeKb > 1024.0F) {
				totalSizeKb /= 1024.0F;
				totalSizeUnit = " GB";
			}

			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			String totalSizeString = numberFormat.format(totalSizeKb)
					+ totalSizeUnit;
			// Restores the zero-fraction format used for tile counts in the notification.
			numberFormat.setMaximumFractionDigits(0);
			numberFormat.setMinimumFractionDigits(0);

			helper.setMessage(super.getString(R.string.msg_many_tiles,
							numberFormat.format(totalTiles), totalSizeString));

			helper.setPositiveNegativeResIds(R.string.label_yes, R.string.label_no);
			helper.setCallback(new DialogHelper.DialogListener() {
				@Override
				public void onPositive() {
					// Accepting resets the saved start level to 0 and starts the workers on the
					// levels already built.
					preferences.setStartLevel(0);
					startWorkers();
				}

				@Override
				public void onNegative() {
					final Preferences prefs = Preferences.getInstance();
					prefs.setDownloadStopped(true);
					// Declining marks the download stopped and resets the start level to the
					// configured default.
					prefs.setStartLevel(Shared.AppConfig.getDefaultStartLevel());
					finishDownload();
				}

				@Override
				public void onNeutral() {
					preferences.setStartLevel(0);
					Preferences.getInstance()
							.setDownloadStopped(true);
					finishDownload();
				}
			});

			helper.show();
		} else {
			startWorkers();
		}
	}

	/**
	 * Each tile gets up to five fetches; a reply shorter than 512 bytes counts as a failure, and a
	 * tile that still fails is skipped, not stored.
	 */
	private void downloadTile(TileRef task) {
		if (null == task) {
			queueTile((TileRef) null);
			return;
		}

		byte[] data = null;
		org.oscim.core.Tile tile = new org.oscim.core.Tile(task.getX(),
				task.getY(), (byte) task.getZoom());

		for (int retries = 0; retries < 5; ++retries) {
			try {
				tileProvider.loadTile(tile, false);
				data = tileProvider.getTileData();
				tileProvider.requestCompleted(true);
				// An IOException simply moves on to the next try.
				if (null != data && data.length >= 512)
					break;
			} catch (IOException ignored) {
			}
		}

		if (null == data || data.length < 512) {
			queueTile((TileRef) null);
			return;
		}

		tileSaver.storeTile(data, mapInfo.getTileSize(), task.getZoom(), task.getX(),
				task.getY());

		queueTile(task);
	}

	/**
	 * Entry point of each worker chain; returns true only when a tile was fetched.
	 */
	private boolean processNextTile() {
		if (!running) {
			return false;
		} else if (null == tileLevels || preferences.isDownloadStopped(false)) {
			if (attemptsExhausted()) {
				return finishDownload();
			}

			return false;
		}

		TileRef task = tileLevels.nextTile();
		if (null == task) {
			if (attemptsExhausted()) {
				// DownloadSettings is enabled unless a First pass stopped short of the end level
				// or another level set follows.
				if ((tileLevels.getStartCommand() != TileLevels.StartCommand.First
						&& !Shared.AppConfig.isMapAdditionalDownload())
						|| tileLevels.isComplete()) {
					DownloadSettings.setEnabled(true, 0);
				}

				return finishOrContinue(true);
			}

			return false;
		}

		downloadTile(task);
		return true;
	}

	/**
	 * For additional downloads whose levels stopped before the end level because of the size
	 * limit, starts a new Default pass from the next level and keeps the notification; otherwise
	 * finishes.
	 */
	private boolean finishOrContinue(boolean cleanup) {
		if (Shared.AppConfig.isMapAdditionalDownload()) {
			if (!tileLevels.isComplete()) {
				startDownload(
						boundary,
						tileLevels.getCurrentLevel() + 1,
						TileLevels.StartCommand.Default,
						true);
				// Cleared so the progress updater shows the init text until the next pass posts
				// its levels.
				tileLevels = null;
				return true;
			}
		}

		finishDownload();
		return true;
	}

	/**
	 * Created while the service is constructed on the main thread, so the progress updater runs
	 * there.
	 */
	private Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (updateProgress()) {
				// Repeats every second until updateProgress returns false once running is cleared.
				handler.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Starts the progress updates and the download worker threads.
	 */
	private void startWorkers() {
		// Resets the count so the new set of chains can each report running dry.
		attempts = 0;
		handler.postDelayed(progressUpdater, 0);

		for (int i = 0; i < maxAttempts; i++) {
			Thread worker = new Thread(new Runnable() {
				public void run() {
					processNextTile();
				}
			});

			worker.start();
		}
	}

	/**
	 * A First pass records the highest level it reached as the last downloaded zoom before the
	 * service stops.
	 */
	private boolean finishDownload() {
		if (null != tileLevels
				&& tileLevels.getStartCommand() == TileLevels.StartCommand.First) {
			Preferences.getInstance()
					.setLastDownloadMaxZoom(tileLevels.getCurrentLevel());
		}

		// showErrors stays true unless onLevelsReady cleared it, so every other finish, including
		// user stops and completed passes, shows this dialog.
		if (showErrors) {
			DialogHelper helper = new DialogHelper();
			helper.setMessage(super.getString(R.string.msg_download_tiles_general));
			helper.setPositiveResId(R.string.label_ok);
			helper.show();
		}

		cleanup();
		super.stopSelf();

		return true;
	}

	/**
	 * May run twice, from finishDownload and again from onDestroy, hence the guarded calls.
	 */
	private void cleanup() {
		VersionChecker.pushMapVersion();

		running = false;
		MapDownloader.cancel();
		handler.removeCallbacks(progressUpdater);

		try {
			super.stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// unregisterReceiver throws if the receiver is not registered, as on the second cleanup.
		try {
			super.unregisterReceiver(stopReceiver);
		} catch (Exception e) {
		}
	}

	private PendingIntent createContentIntent() {
		return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), 0);
	}

	/**
	 * The action includes notificationId, matching the filter registered in onStartCommand, so the
	 * stop button reaches only this download's receiver.
	 */
	private PendingIntent createStopIntent() {
		Intent intent = new Intent(stopAction);
		return PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns false to end the repeating updates once running is false.
	 */
	private boolean updateProgress() {
		if (!running) {
			return false;
		}

		if (mapFormat == Shared.MapFormat.ZipTiles) {
			if (null != progress && progress.total != 0) {
				// Integer division gives a whole percent, e.g. 350 done of 1000 gives 35.
				double progressPercent = progress.done * 100 / progress.total;
				progressPercent = progressPercent
						- progressPercent % 1;
				updateNotification(100, (int) progressPercent,
						progress.messageResId, true);
			} else {
				updateNotification(0, 0, R.string.service_download_map_tiles_init,
						true);
			}
		} else {
			try {
				if (null == tileLevels) {
					updateNotification(0, 0,
							R.string.service_download_map_tiles_init, true);
				} else {
					updateNotification(100, tileLevels.getPercent(),
							R.string.service_download_map_tiles, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Downloads the map archive; on success it is extracted, and on failure the service cleans up
	 * and stops.
	 */
	private void startMapDownload() {
		handler.postDelayed(progressUpdater, 0);

		(new MapDownloader(mapInfo))
				.download(new MapDownloader.DownloadListener() {
					@Override
					public void onStart() {
						// running is set only when the downloader reports a start.
						running = true;
					}

					@Override
					public void onProgress(long total, long done) {
						if (null == progress) {
							progress = new DownloadProgress(
									R.string.service_download_map_percent);
						}

						progress.total = total;
						progress.done = done;
					}

					@Override
					public void onFinished(boolean success, int mapCode) {
						progress = null;

						if (success) {
							startExtract();
						} else {
							running = false;
							cleanup();
							TileDownloadService.this.stopSelf();
						}
					}
				});
	}

	private void startExtract() {
		(new MapDownloader(mapInfo)).loadCached(new MapDownloader.DownloadListener() {
			@Override
			public void onStart() {
				running = true;
			}

			@Override
			public void onProgress(long total, long done) {
				if (null == progress) {
					progress = new DownloadProgress(
							R.string.service_extract_map_percent);
				}

				progress.total = total;
				progress.done = done;
			}

			@Override
			public void onFinished(boolean success, int mapCode) {
				if (success) {
					// On success the map code is saved with the enabled state.
					DownloadSettings.setEnabled(true, mapCode);
				}
				progress = null;
				running = false;
				cleanup();
				TileDownloadService.this.stopSelf();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		cleanup();
		super.onDestroy();
	}

	/**
	 * Every path returns START_STICKY_COMPATIBILITY, including the early stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Providers other than Ubicarta need a valid remote version before any download.
		if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
			VersionChecker versionChecker = VersionChecker.getInstance();

			if (null != versionChecker
					&& !versionChecker.getRemote().isValid()) {
				super.stopSelf();
				return START_STICKY_COMPATIBILITY;
			}
		}

		LocaleDefaults.onApplicationInit(super.getApplication());

		if (!Shared.AppConfig.isMapFirstDownload()) {
			super.stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		// Replaces the uncaught-exception handler for all threads of the process, including the
		// worker threads.
		Thread.setDefaultUncaughtExceptionHandler(
				AppBase.getInstance().getLogger());

		if (DebugFlags.isTileComplete()) {
			super.stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		startLevel = Preferences.getInstance().getStartLevel();

		preferences = Preferences.getInstance();
		mapInfo = MapRegistry.getInstance().getMap(Preferences.getTileSource());

		// Only raster maps are downloaded.
		if (mapInfo.getMapType() != Shared.MapType.Raster) {
			super.stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		mapFormat = Shared.AppConfig.getMapFormat();

		// Tile mode stops when the saved state is already enabled; ZipTiles skips that check.
		if (mapFormat != Shared.MapFormat.ZipTiles) {
			DownloadSettings.load();

			if (DownloadSettings.isEnabled()) {
				super.stopSelf();
				return START_STICKY_COMPATIBILITY;
			}
		}

		if (preferences.isDownloadStopped(false)) {
			super.stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		// The id is reused for the foreground notification and the stop action.
		notificationId = Shared.AppConfig.getUniqueId() + Shared.requestCodeMap;
		stopAction = "stopDownload" + notificationId;

		// Region downloads take the boundary from the "args_boundary" extra; otherwise the saved
		// adventure boundary is widened, and a missing or invalid one stops tile mode but not
		// ZipTiles.
		if (Shared.AppConfig.isMapRegionDownload()) {
			String boundsString = intent == null ? null : intent.getStringExtra("args_boundary");
			if (null != boundsString && boundsString.length() > 0) {
				boundary = BoundingBox.parse(boundsString);
			}
		} else {
			boundary = Preferences.getInstance().getAdventureBoundary();

			if (null == boundary || !boundary.isValid()) {
				if (mapFormat != Shared.MapFormat.ZipTiles) {
					super.stopSelf();
					return START_STICKY_COMPATIBILITY;
				}
			} else {
				boundary = boundary.widen();
			}
		}

		numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);

		// Only tile mode fetches and stores single tiles.
		if (mapFormat != Shared.MapFormat.ZipTiles) {
			tileProvider = new NetworkTileSource(mapInfo);
			tileSaver = new TileFileCache();
		}

		super.registerReceiver(stopReceiver, new IntentFilter(stopAction));

		// Must be set before startDownload, because onLevelsReady, queueTile and updateProgress
		// all check it.
		running = true;
		startDownload(boundary, startLevel, getStartCommand(intent), false);

		return START_STICKY_COMPATIBILITY;
	}
}
