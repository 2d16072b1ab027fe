/*
 * Abstract background service that drives one download run of adventures, photos, external points
 * and user files through the DownloadManager singleton, and mirrors its progress in a
 * notification. onStartCommand reads the intent flags, registers itself as the manager's listener,
 * resets the counters and starts the run. The manager's callbacks then feed updateNotification,
 * and onDone stops the service and may start a tile download. Time ticks stop the service once the
 * manager reports nothing pending, and onDestroy cancels the manager's pool.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.utils.BitmapLoader;
import sollerix.lib.utils.LocaleDefaults;
import sollerix.lib.utils.Notifications;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public abstract class AdventureService extends Service implements DownloadManager.DownloadListener, TimeReceiver.TickListener {

    private DownloadManager downloadManager;
    private NotificationCompat.Builder notification;
    private int notificationId;
    private int lastMessageId = 0;
    /**
     * Static so that isRunning can be asked without a bound instance; it is set true at the end of
     * onStartCommand and cleared by cleanup and onDone.
     */
    private static boolean running;
    /**
     * Kept across starts: a null intent, as on a sticky restart, leaves the last value in place.
     */
    private boolean showMap;
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Binder returned from onBind; its only field is a private reference to the service.
     */
    public class ServiceBinder extends Binder {
        private AdventureService service;

        public ServiceBinder(AdventureService service) {
            this.service = service;
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateNotification(int max, int progress, int msgId) {
        // A max of 0, as sent by onStartCommand, drops the foreground state and the builder so a
        // fresh notification is built.
        if (max == 0) {
            stopForeground(true);
            notification = null;
        }
        if (notification == null) {
            notification = Notifications.createBuilder(this)
                    .setLargeIcon(BitmapLoader.getDefaultIcon(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(super.getString(R.string.app_name))
                    .setContentText(super.getString(msgId))
                    .setContentIntent(createContentIntent())
                    .setWhen(0L)
                    .setAutoCancel(false);
        }
        // The text and the big-text style are replaced only when the message resource changes, so
        // repeated progress updates reuse them.
        if (lastMessageId != msgId) {
            String text = super.getString(msgId);
            notification.setContentText(text);
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            lastMessageId = msgId;
        }
        // A max below 1 (0 from onStartCommand, -1 from onStatus) shows an indeterminate bar and
        // puts the service in the foreground. A positive max, such as 12 queued with 5 complete,
        // shows a determinate bar through the Notifications helper without calling
        // startForeground.
        if (max < 1) {
            notification.setProgress(0, 0, true);
            startForeground(notificationId, notification.build());
        }
        else {
            notification.setProgress(max, progress, false);
            Notifications.showBuilderNotification(this, notificationId, notification);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    private void cleanup() {
        running = false;
        if (downloadManager != null) {
            downloadManager.cancel();
            downloadManager = null;
        }
        // Exceptions from stopForeground are swallowed so that cleanup always finishes.
        try {
            stopForeground(true);
        } catch (Exception e) {}
    }

    private PendingIntent createContentIntent() {
        Intent intent = new Intent(this, ActivityMap.class);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    @Override
    public void onTimeTick() {
        // When there is no manager, or none of its adventure or photo counters are outstanding,
        // the service tears down and stops itself.
        if (downloadManager == null || !downloadManager.hasPending()) {
            cleanup();
            super.stopSelf();
        }
    }

    @Override
    public void onDone() {
        super.stopSelf();
        VersionChecker.pushDataVersion();
        running = false;
        // A tile download service is started only when the provider is not the API type and the
        // start intent did not ask to skip the map.
        if (Shared.AppConfig.getProvider() != Shared.ProviderType.Api && showMap) {
            AppBase.toggleService(AppBase.getInstance().newTileDownloadIntent(), true);
        }
    }

    @Override
    public void onStatus(int id) {
        this.updateNotification(-1, 0, id);
    }

    @Override
    public void onAdventureProgress(int queued, int complete) {
        // Progress reports in which complete exceeds queued are dropped and not shown.
        if (complete > queued) return;
        this.updateNotification(queued, complete, R.string.service_download_adventures);
    }

    @Override
    public void onPoiProgress(int queued, int complete) {
        this.updateNotification(queued, complete, R.string.service_download_photos);
    }

    @Override
    public void onExtPoiProgress(int queued, int complete) {
        this.updateNotification(queued, complete, R.string.service_download_adventure_pois);
    }

    @Override
    public void onFileProgress(int queued, int complete) {
        this.updateNotification(queued, complete, R.string.service_download_adventure_files);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        this.cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocaleDefaults.onApplicationInit(super.getApplication());
        boolean photosOnly = false;
        if (intent != null) {
            // SKIP_MAP suppresses the tile download after completion, and photos restricts the run
            // to the pending photos.
            showMap = !intent.getBooleanExtra("SKIP_MAP", false);
            photosOnly = intent.getBooleanExtra("photos", false);
        }
        AdventureList adventures = null;
        if (!photosOnly) {
            adventures = new AdventureList();
            // Outside photos-only mode, an empty adventure list ends the start unless the app type
            // is Sites: the service stops and a repeating alarm is scheduled through
            // AlarmScheduler.scheduleDefault.
            if (adventures.size() == 0 && Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
                super.stopSelf();
                AlarmScheduler.scheduleDefault();
                return START_STICKY_COMPATIBILITY;
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        notificationId = Shared.AppConfig.getUniqueId() + Shared.requestCodeStorage;
        // Relies on DownloadManager.create() having set the singleton beforehand; the listener is
        // set and the counters are reset before the run starts, so progress is counted from zero.
        downloadManager = DownloadManager.getInstance();
        downloadManager.setListener(this);
        downloadManager.reset();
        if (photosOnly) {
            downloadManager.startPhotosOnly();
        }
        else {
            downloadManager.start(adventures);
        }
        updateNotification(0, 0, (photosOnly ? R.string.service_download_photos : R.string.service_download_adventures));
        running = true;
        return START_STICKY_COMPATIBILITY;
    }
}
