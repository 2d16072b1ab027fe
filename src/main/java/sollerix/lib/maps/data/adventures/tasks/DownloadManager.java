/*
 * Singleton that runs a staged download on a fixed thread pool. The stages are adventure info for
 * each queued adventure, then all collected photos, then the external points of each adventure,
 * then the user's download files, then onDone. Worker tasks post completion messages to their own
 * Handlers, which call dispatch. handleMessage counts completions per stage, starts the next stage
 * once a counter reaches its total, and reports progress to one DownloadListener. create must run
 * before getInstance or dispatch are used, and reset and setListener should come before start or
 * startPhotosOnly.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.DownloadCache;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.imagecache.CachedImageList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    public interface AdventureListener {
        public void onAdventureLoaded(Adventure adv);
    }

    public interface DownloadListener {
        public void onStatus(int res);
        public void onPoiProgress(int queued, int complete);
        public void onAdventureProgress(int queued, int complete);
        public void onExtPoiProgress(int queued, int complete);
        public void onFileProgress(int queued, int complete);
        public void onDone();
    }

    /**
     * Each of these is told when an adventure's info finishes downloading, before that adventure's
     * photos are queued.
     */
    private ArrayList<AdventureListener> listeners = new ArrayList<>();
    private DownloadListener listener;
    /**
     * Number of adventures queued for info download; it is also the target for the external-point
     * stage, which reuses adventuresDone after zeroing it.
     */
    private int adventuresQueued;
    private int adventuresDone;
    private int poiTotal;
    private int poiDone;
    private int fileTotal;
    private int fileDone;
    private AdventureList adventures;
    /**
     * Photo list fetched once from the app loader; reset does not clear it, so it is kept across
     * runs, and queueItems appends to it.
     */
    private CachedImageList pending;
    private static DownloadManager instance;
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private boolean photosOnly;

    private ExecutorService executor;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor calls ensurePool; for example, 4 cores give 8 threads.
     */
    private final int threadPoolSize = cpuCount * 2;

    private DownloadManager() {
        ensurePool();
    }

    public static void create() {
        instance = new DownloadManager();
    }
    
    private void notifyStatus(int res) {
        if (listener == null) return;
        try {
            listener.onStatus(res);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void dispatch(int op, Adventure a, CachedImage item) {
        instance.handleMessage(op, a, item);
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    private void queueItems(Adventure adv) {
        loadItems();
        for (AdventurePhoto photo: adv.getPhotos()) {
            pending.add(new CachedImage(photo));
        }
        // Activity photos already come as CachedImage objects, while adventure photos are wrapped
        // above.
        for (CachedImage item: adv.getActivities().collectPhotos()) {
            pending.add(item);
        }
    }

    private void notifyListeners(Adventure adv) {
        for (AdventureListener listener: listeners) {
            listener.onAdventureLoaded(adv);
        }
    }

    private void loadItems() {
        if (pending != null) return;
        pending = AppBase.getInstance().getLoader();
    }

    private void startPhotoTasks() {
        loadItems();
        poiTotal = pending.size();
        poiDone = 0;
        // With no photos, the run goes straight to the external POI stage, or ends in photos-only mode.
        if (poiTotal == 0) {
            if (photosOnly) notifyDone();
            else startExtPoiTasks();
            return;
        }
        for (CachedImage item : pending) {
            PoiTask task = new PoiTask(item);
            executor.execute(task);
        }
    }

    private void startExtPoiTasks() {
        // With no adventures the external-point stage is skipped and the file downloads start
        // directly.
        if (adventures.size() == 0) {
            startFileTasks();
            return;
        }
        adventuresDone = 0;
        for (Adventure adv: adventures) {
            ExtPoisTask task = new ExtPoisTask(adv);
            executor.execute(task);
        }
    }

    private void startFileTasks() {
        DownloadCache.DownloadList files = DownloadCache.loadUserFiles();
        // A missing or empty file list ends the run here.
        if (files == null || files.size() == 0) {
            notifyDone();
            return;
        }
        fileTotal = files.size();
        fileDone = 0;
        for (DownloadCache.DownloadItem item: files) {
            FileDownloadTask task = new FileDownloadTask(item);
            executor.execute(task);
        }
    }

    private void ensurePool() {
        // A pool that cancel has shut down is replaced, so a later start can queue work again.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
        }
    }

    private void notifyAdventureProgress() {
        if (listener == null) return;
        // Listener failures are caught so that a throwing callback cannot interrupt the stage
        // change in handleMessage.
        try {
            listener.onAdventureProgress(adventuresQueued, adventuresDone);
        }
        catch (Exception ex) {}
    }

    private void notifyPoiProgress() {
        if (listener == null) return;
        try {
            listener.onPoiProgress(poiTotal, poiDone);
        }
        catch (Exception ex) {}
    }

    private void notifyExtPoiProgress() {
        if (listener == null) return;
        try {
            listener.onExtPoiProgress(adventuresQueued, adventuresDone);
        }
        catch (Exception ex) {}
    }

    private void notifyFileProgress() {
        if (listener == null) return;
        try {
            listener.onFileProgress(fileTotal, fileDone);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyDone() {
        if (listener == null) return;
        try {
            listener.onDone();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
 

    public void queueAdventure(Adventure adv) {
        ensurePool();
        adventuresQueued++;
        AdventureInfoTask task = new AdventureInfoTask(adv);
        executor.execute(task);
    }

    public void start(AdventureList adventures) {
        this.adventures = adventures;
        photosOnly = false;
        // An empty list skips the info stage and goes straight to photos; otherwise
        // adventuresQueued grows by one per adventure in the list.
        if (adventures.size() == 0) {
            ensurePool();
            startPhotoTasks();
        }
        else for (Adventure adv: adventures) {
            queueAdventure(adv);
        }
    }

    public void addListener(AdventureListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(AdventureListener listener) {
        this.listeners.remove(listener);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void handleMessage(int op, Adventure adv, CachedImage item) {
        switch (op) {
            case AdventureInfoTask.HANDLER_ADVENTURE_COMPLETE:
                notifyListeners(adv);
                adventuresDone += 1;
                notifyAdventureProgress();
                queueItems(adv);
                // Photos start only after the last adventure's info arrives: with 3 queued, the
                // first two completions break here and the third falls through.
                if (adventuresQueued > adventuresDone) {
                    break;
                }
                Preferences.getInstance().clearSelectedTypes();
                ActivityMap.reloadAdventures();
                poiTotal = pending.size();
                startPhotoTasks();
                break;
            case PoiTask.HANDLER_POI_COMPLETE:
                poiDone += 1;
                notifyPoiProgress();
                if (poiTotal <= poiDone) {
                    if (photosOnly) {
                        notifyDone();
                        break;
                    }
                    notifyStatus(R.string.service_download_adventure_pois_init);
                    // The external-point stage is posted 100 ms later on the current thread's
                    // Looper instead of being started inline, after the status text has been sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startExtPoiTasks();
                        }
                    }, 100);
                    ActivityMap.updateMap();
                }
                break;
            case ExtPoisTask.HANDLER_EXT_POIS_COMPLETE:
                // startExtPoiTasks zeroed adventuresDone, so it now counts external-point
                // completions against adventuresQueued: with 3 adventures the completions count 1,
                // 2, 3, and the third starts the file stage.
                adventuresDone++;
                notifyExtPoiProgress();
                if (adventuresQueued <= adventuresDone) {
                    startFileTasks();
                }
                break;
            case FileDownloadTask.HANDLER_FILE_COMPLETE:
                fileDone += 1;
                notifyFileProgress();
                if (fileTotal <= fileDone) notifyDone();
                break;
        }
    }

    /**
     * Zeroes only the counters; the pending photo list, the adventures and the listeners stay as
     * they are.
     */
    public void reset() {
        adventuresQueued = 0;
        adventuresDone = 0;
        poiTotal = 0;
        poiDone = 0;
        fileTotal = 0;
        fileDone = 0;
    }

    public void startPhotosOnly() {
        photosOnly = true;
        ensurePool();
        startPhotoTasks();
    }

    public void cancel() {
        // Interrupts running tasks and drops queued ones; ensurePool builds a new pool on the next
        // start.
        executor.shutdownNow();
    }

    /**
     * Outstanding adventure or photo work counts as pending; the file counters are not checked.
     */
    public boolean hasPending() {
        if (adventuresQueued != adventuresDone) return true;
        if (poiTotal != poiDone) return true;
        return false;
    }
}
