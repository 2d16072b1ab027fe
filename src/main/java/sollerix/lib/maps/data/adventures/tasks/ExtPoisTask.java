/*
 * Starts the external point download for one adventure on a pool thread. The download reports back
 * through a callback, which posts an ext-pois-complete message to a static Handler. The Handler
 * forwards the op code and the adventure to DownloadManager.dispatch on the Handler's Looper
 * thread.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

/* 
    Downloads external POIs of an adventure
*/

public class ExtPoisTask implements Runnable {

    private Adventure adventure;

    public ExtPoisTask(Adventure adv) {
        this.adventure = adv;
    }

    public static final int HANDLER_EXT_POIS_COMPLETE = 4;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadManager.dispatch(msg.what, (Adventure) msg.obj, null);
        }
    };

    private void startDownload() {
        // The external-point counter in DownloadManager moves forward only when this callback
        // fires.
        adventure.downloadExtPois(new Adventure.DownloadListener() {
            @Override
            public void onComplete() {
                Message msg = handler.obtainMessage(HANDLER_EXT_POIS_COMPLETE, adventure);
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void run() {
        startDownload();
    }

    @Override
    public String toString() {
        return Long.toString(adventure.getId());
    }
}
