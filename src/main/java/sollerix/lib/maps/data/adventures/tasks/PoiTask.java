/*
 * Downloads one cached photo on a pool thread, then posts a poi-complete message carrying the
 * item. The static Handler passes that message to DownloadManager.dispatch, which moves the photo
 * count forward.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.imagecache.CachedImage;

import android.os.Handler;
import android.os.Message;

/*
    Downloads POI photo
*/

public class PoiTask implements Runnable {

    private CachedImage item;

    public PoiTask(CachedImage item) {
        this.item = item;
    }

    public static final int HANDLER_POI_COMPLETE = 3;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadManager.dispatch(msg.what, null, (CachedImage) msg.obj);
        }
    };

    private void process() {
        // A null item is skipped but still reported, so the photo count still reaches its total.
        if (item != null) item.download();
        Message msg = handler.obtainMessage(HANDLER_POI_COMPLETE, item);
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        process();
    }

    @Override
    public String toString() {
        return item.getKey();
    }
}
