/*
 * Runs on a DownloadManager pool thread, downloads one adventure's summary info, then posts an
 * adventure-complete message to a static Handler. The Handler's handleMessage passes the op code
 * and the adventure to DownloadManager.dispatch on the Looper of the thread that created the
 * Handler, not on the worker thread.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

/*
    Downloads adventure summary info, then reports completion to DownloadManager
*/

public class AdventureInfoTask implements Runnable {

    private Adventure adventure;

    public AdventureInfoTask(Adventure adv) {
        this.adventure = adv;
    }

    public static final int HANDLER_ADVENTURE_COMPLETE = 1;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadManager.dispatch(msg.what, (Adventure) msg.obj, null);
        }
    };

    private void downloadInfo() {
        adventure.downloadAdventureInfo();
        Message msg = handler.obtainMessage(HANDLER_ADVENTURE_COMPLETE, adventure);
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        downloadInfo();
    }

    @Override
    public String toString() {
        return Long.toString(adventure.getId());
    }
}
