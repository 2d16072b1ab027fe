/*
 * Foreground service that downloads raster map tiles covering an adventure or route, chosen by an
 * id in the start intent. For the zip-tile map format it downloads a map archive through
 * MapDownloader and then extracts it. For other formats a background thread computes TileLevels
 * and hands them to the main thread. Worker chains then fetch tiles one by one from the network
 * and store them in a file cache. While the static active flag is set, a main-thread ticker
 * refreshes a progress notification every second. A stop action, a failed download or an exhausted
 * tile set clears the flag, releases resources and stops the service.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.maps.providers.NetworkTileSource;
import sollerix.lib.maps.providers.TileFileCache;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapLoader;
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

public class AdventureTileDownloadService extends Service
{
    private final int updateIntervalMs = 500;
    /**
     * Also the number of worker chains that startWorkers starts. Each chain adds one to
     * failureCount when it ends, so reaching this count means every chain has ended.
     */
    private final int maxFailures = 2;
    /**
     * Static, so every instance shares it and isActive can read it; workers and the ticker stop
     * once it is false.
     */
    private static boolean active;
    private BoundingBox boundary;
    private Adventure adventure;
    private Route route;
    private MapTileSource mapSource;
    private DownloadSource source;
    private int notificationId;
    private String stopAction;
    private Shared.MapFormat mapFormat;
    private DownloadProgress progress;
    private NetworkTileSource tileProvider;
    private TileFileCache tileWriter;
    private TileLevels tileLevels;
    private NumberFormat numberFormat;
    private NotificationCompat.Builder notificationBuilder;
    private Preferences prefs;
    /**
     * Shared by both worker threads and changed only through the synchronized incrementFailures;
     * it is never reset in this service.
     */
    private int failureCount = 0;

    /**
     * Receives the broadcast from the notification's stop action; onStartCommand registers it
     * under stopAction.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Records the user's stop in preferences before releasing resources.
            Preferences.getInstance().setDownloadStopped(true);
            shutdown();
        }
    };

    /**
     * A null intent gives First; otherwise fromCode maps the start_command extra, which defaults
     * to 0.
     */
    private TileLevels.StartCommand parseStartCommand(Intent intent)
    {
        if (intent == null)
        {
            return TileLevels.StartCommand.First;
        }
        int code = intent.getIntExtra("start_command", 0);
        return TileLevels.StartCommand.fromCode(code);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void showNotification(int max, int progress, int messageId, boolean continueDownloadInUI)
    {
        // A first notification with no progress drops any earlier foreground notification and
        // builder, so the builder below is created fresh; ticker calls pass true and keep the
        // existing builder.
        if (max == 0 && !continueDownloadInUI)
        {
            super.stopForeground(true);
            notificationBuilder = null;
        }

        if (notificationBuilder == null)
        {
            int iconRes = R.drawable.ic_notify_download;
            String cancelString = super.getString(R.string.action_map_stop_download);
            String appName = super.getString(R.string.app_name);
            notificationBuilder = Notifications.createBuilder(this).setLargeIcon(BitmapLoader.getDefaultIcon(this))
                    .setSmallIcon(iconRes)
                    .setContentTitle(appName)
                    .setContentIntent(createContentIntent())
                    .addAction(R.drawable.ic_notify_action_stop, cancelString, createStopIntent())
                    .setWhen(0L)
                    .setAutoCancel(false);
        }

        // A max of 0 shows an indeterminate bar and puts the service in the foreground.
        if (max == 0)
        {
            String desc = super.getString(messageId);
            notificationBuilder.setContentText(desc);
            notificationBuilder.setProgress(0, 0, true);
            super.startForeground(notificationId, notificationBuilder.build());
        }
        else
        {
            // Zip downloads fill the message with the percent done and 100. Tile downloads fill it
            // with the fetched and total tile counts, formatted without fraction digits. Here
            // progress is the parameter, not the field.
            Object[] values = mapFormat == Shared.MapFormat.ZipTiles ?
                    new Object[]{progress, max} :
                    new Object[]{numberFormat.format(tileLevels.getFetchedCount()), numberFormat.format(tileLevels.getTotalSize())};

            String desc = super.getString(messageId, values);
            notificationBuilder.setContentText(desc);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc));
            notificationBuilder.setProgress(max, progress, false);
            Notifications.showBuilderNotification(this, notificationId, notificationBuilder);
        }
    }

    private void deliverLevels(final TileLevels levels)
    {
        // Posts to the main looper, so tileLevels is set and the workers start on the main thread,
        // the same thread the progress ticker runs on.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                onLevelsReady(levels);
            }
        };
        handler.post(runnable);
    }

    private void startDownload(final BoundingBox bounds, final int minZoom, final int maxZoom, final TileLevels.StartCommand command, boolean postWorkerStart)
    {
        // Passing false for postWorkerStart resets the notification builder before the init
        // message is shown.
        showNotification(0, 0, R.string.service_download_map_tiles_init, postWorkerStart);
        if (mapFormat == Shared.MapFormat.ZipTiles)
        {
            startDownloadTask();
        }
        else
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    // With null bounds the thread ends without delivering levels, so no workers
                    // start.
                    if (bounds == null)
                    {
                        return;
                    }
                    TileLevels levels = new TileLevels(bounds, minZoom, maxZoom, command);
                    // Tiles are added for the adventure or route only when the level set is not
                    // already complete.
                    if (!levels.isComplete())
                    {
                        if (source == DownloadSource.Adventure)
                        {
                            levels.addTilesForAdventure(adventure);
                        }
                        else
                        {
                            levels.addTilesForRoute(route);
                        }
                    }
                    deliverLevels(levels);
                }
            }).start();
        }
    }

    public static boolean isActive()
    {
        return active;
    }

    /**
     * Continues a worker chain by starting a new thread that runs processNextTile; once active is
     * false it returns false and the chain ends.
     */
    private boolean scheduleTile(TileRef tile)
    {
        if (!active)
        {
            return false;
        }
        new Thread(new Runnable()
        {
            public void run()
            {
                processNextTile();
            }
        }).start();
        return true;
    }

    /**
     * Runs on the main thread. It is ignored after shutdown, and null levels stop the service.
     */
    private void onLevelsReady(TileLevels levels)
    {
        if (!active)
        {
            return;
        }
        if (levels == null)
        {
            shutdown();
            return;
        }
        tileLevels = levels;
        startWorkers();
    }

    private void downloadTile(TileRef tile)
    {
        if (tile == null)
        {
            scheduleTile(null);
            return;
        }
        org.oscim.core.Tile location = new org.oscim.core.Tile(tile.getX(), tile.getY(), (byte) tile.getZoom());
        byte[] data = null;
        // Up to 5 attempts per tile. Data under 512 bytes counts as a failed fetch, and the loop
        // exits early only when requestCompleted runs on data of at least 512 bytes.
        for (int i = 0; i < 5; i++)
        {
            try
            {
                tileProvider.loadTile(location, false);
                data = tileProvider.getTileData();
            }
            catch (IOException e)
            {
                continue;
            }
            try
            {
                tileProvider.requestCompleted(true);
                if (data != null && data.length >= 512)
                {
                    break;
                }
            }
            catch (Exception e)
            {
            }
        }
        // After five failed or short fetches the tile is skipped without being stored, and the
        // chain moves on to the next tile.
        if (data == null || data.length < 512)
        {
            scheduleTile(null);
            return;
        }
        // Stores the tile under its zoom, x and y with the map source's tile size, then continues
        // the chain.
        tileWriter.storeTile(data, mapSource.getTileSize(), tile.getZoom(), tile.getX(), tile.getY());
        scheduleTile(tile);
    }

    private boolean processNextTile()
    {
        if (!active)
        {
            return false;
        }
        // Having no levels or no network access ends this chain; the second chain to end shuts the
        // service down.
        boolean cancelled = tileLevels == null || !prefs.canUseNetwork();
        if (cancelled)
        {
            if (incrementFailures() >= this.maxFailures)
            {
                return shutdown();
            }
            return false;
        }

        // Example: with two chains, the first to find no tile returns false and ends, making the
        // count 1. The second to find none brings the count to 2 and calls handleExhausted.
        TileRef tile = tileLevels.nextTile();
        if (tile == null)
        {
            if (incrementFailures() >= this.maxFailures)
            {
                return handleExhausted(true);
            }
            return false;
        }
        downloadTile(tile);
        return true;
    }


    /**
     * Synchronized because both worker chains call it, each from its own thread.
     */
    private synchronized int incrementFailures()
    {
        failureCount += 1;
        return failureCount;
    }

    /**
     * A complete tile set stops the service. Otherwise tileLevels is cleared and the service
     * stops as well, since every worker chain has ended by the time the limit is reached.
     */
    private boolean handleExhausted(boolean canQueueMore)
    {
        if (tileLevels.isComplete())
        {
            shutdown();
            return true;
        }
        tileLevels = null;
        return shutdown();
    }

    /**
     * Starts the progress ticker at once, then maxFailures worker chains, each of which begins
     * with processNextTile on its own thread.
     */
    private void startWorkers()
    {
        handler.postDelayed(progressTicker, 0);
        for (int i = 0; i < this.maxFailures; i++)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    processNextTile();
                }
            }).start();
        }
    }

    /**
     * Returns true so that processNextTile can return its result directly.
     */
    private boolean shutdown()
    {
        releaseResources();
        super.stopSelf();
        return true;
    }

    /**
     * Called from shutdown and again from onDestroy. The try blocks absorb the exceptions from
     * stopping the foreground state or unregistering a receiver a second time.
     */
    private void releaseResources()
    {
        active = false;
        MapDownloader.cancel();
        // Removes any queued ticker run, so the notification is not shown again after
        // stopForeground.
        handler.removeCallbacks(progressTicker);
        try
        {
            super.stopForeground(true);
        }
        catch (Exception exception)
        {
        }
        try
        {
            super.unregisterReceiver(stopReceiver);
        }
        catch (Exception exception)
        {
        }
    }

    private PendingIntent createContentIntent()
    {
        int requestCode = 0;
        int flags = 0;
        Intent notifyIntent = new Intent(this, ActivityMap.class);
        return PendingIntent.getActivity(this, requestCode, notifyIntent, flags);
    }

    private PendingIntent createStopIntent()
    {
        int requestCode = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The action string includes notificationId and matches the filter that stopReceiver is
        // registered with. FLAG_UPDATE_CURRENT updates any existing matching PendingIntent instead
        // of creating another.
        Intent broadcastIntent = new Intent(stopAction);
        return PendingIntent.getBroadcast(this, requestCode, broadcastIntent, flags);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Covers a stop by the system or by stopSelf; releaseResources tolerates running twice.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Shared.AppType appType = Shared.AppConfig.getAppType();
        if (appType == Shared.AppType.Sites && !Shared.AppConfig.isMapOverrideRegionDownload())
        {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        // Sends uncaught exceptions from any thread, the workers included, to the app logger.
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

        DownloadSettings.setEnabled(true, 0);

        // adv_command takes priority, and route_command is read only when adv_command is missing
        // or 0; 0 in both stops the service. Example: adv_command 0 and route_command 42 download
        // for route 42.
        long commandId = intent.getLongExtra("adv_command", 0);
        source = DownloadSource.Adventure;
        if (commandId == 0)
        {
            commandId = intent.getLongExtra("route_command", 0);
            source = DownloadSource.Route;
        }
        if (commandId == 0)
        {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        String sourceId = Preferences.getTileSource();
        mapSource = MapRegistry.getInstance().getMap(sourceId);
        // Only raster sources are downloaded; any other map type stops the service.
        if (mapSource.getMapType() != Shared.MapType.Raster)
        {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        mapFormat = Shared.AppConfig.getMapFormat();

        prefs = Preferences.getInstance();
        if (!prefs.canUseNetwork())
        {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        // init properties
        if (source == DownloadSource.Adventure)
        {
            adventure = new Adventure(commandId);
        }
        else
        {
            route = new Route(commandId);
        }

        notificationId = Shared.AppConfig.getUniqueId() + Shared.requestCodeMap + 2;
        // The stop action is built from the notification id, so the receiver matches only this
        // service's stop intent.
        stopAction = "stopDownload" + notificationId;

        boundary = source == DownloadSource.Adventure ? adventure.getBoundary() : route.getBounds();
        if (boundary == null || !boundary.isValid())
        {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        else
        {
            // The widened box is the one passed to startDownload.
            boundary = boundary.widen();
        }
        numberFormat = NumberFormat.getInstance(LocaleDefaults.getDefaultLocale());
        // With no fraction digits, tile counts print as whole numbers with the locale's grouping.
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // The network provider and file cache exist only for the tile-by-tile path; zip downloads
        // never use them.
        if (mapFormat != Shared.MapFormat.ZipTiles)
        {
            tileProvider = new NetworkTileSource(mapSource);
            tileWriter = new TileFileCache();
        }

        super.registerReceiver(stopReceiver, new IntentFilter(stopAction));

        // Set before startDownload, because the workers, the ticker and onLevelsReady all return
        // early while it is false.
        active = true;

        startDownload(boundary, mapSource.getMinZoom(), mapSource.getMaxZoom(), parseStartCommand(intent), false);
        // Not sticky, so the system does not recreate the service after the process is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Created on the thread that constructs the service, which is the main thread, so
     * progressTicker runs there.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms for as long as updateProgress reports the service as active.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (updateProgress())
            {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private boolean updateProgress()
    {
        boolean result = active;
        if (!result)
        {
            return result;
        }

        if (mapFormat == Shared.MapFormat.ZipTiles)
        {
            if (progress == null || progress.total == 0)
            {
                showNotification(0, 0, R.string.service_download_map_tiles_init, true);
            }
            else
            {
                // done and total are longs, so the division is whole-number: done 250 of total
                // 1000 gives 25, shown as 25 of 100.
                double dDone = progress.done * 100 / progress.total;
                dDone -= dDone % 1;
                showNotification(100, (int) dDone, progress.messageId, true);
            }
        }
        else
        {
            // Any exception while building the notification is swallowed, and the ticker still
            // reposts.
            try
            {
                if (tileLevels == null)
                {
                    showNotification(0, 0, R.string.service_download_map_tiles_init, true);
                }
                else
                {
                    showNotification(100, tileLevels.getPercent(), R.string.service_download_map_tiles, true);
                }
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }


    /**
     * Holds the latest total and done counts reported by MapDownloader, plus the message resource
     * used to format the percent.
     */
    private class DownloadProgress
    {
        long total;
        long done;
        int messageId;

        DownloadProgress(int messageId)
        {
            this.messageId = messageId;
        }
    }

    private void startDownloadTask()
    {
        handler.postDelayed(progressTicker, 0);
        // On success the archive is extracted next; on failure the service stops.
        new MapDownloader(mapSource).download(new MapDownloader.DownloadListener()
        {
            public void onStart()
            {
                active = true;
            }

            @Override
            public void onProgress(long total, long done)
            {
                if (progress == null)
                {
                    progress = new DownloadProgress(R.string.service_download_map_percent);
                }
                progress.total = total;
                progress.done = done;
            }

            @Override
            public void onFinished(boolean success, int httpStatus)
            {
                // Clearing progress makes the ticker show the init message until extraction
                // reports its first counts.
                progress = null;
                if (success)
                {
                    startExtractTask();
                }
                else
                {
                    active = false;
                    releaseResources();
                    stopSelf();
                }
            }
        });
    }

    private void startExtractTask()
    {
        handler.postDelayed(progressTicker, 0);
        // Extraction stops the service when it finishes, whether or not it succeeded.
        new MapDownloader(mapSource).loadCached(new MapDownloader.DownloadListener()
        {
            public void onStart()
            {
                active = true;
            }

            @Override
            public void onProgress(long total, long done)
            {
                if (progress == null)
                {
                    progress = new DownloadProgress(R.string.service_extract_map_percent);
                }
                progress.total = total;
                progress.done = done;
            }

            @Override
            public void onFinished(boolean success, int httpStatus)
            {
                progress = null;
                active = false;
                releaseResources();
                stopSelf();
            }
        });
    }


    private enum DownloadSource
    {
        Adventure,
        Route
    }
}
