/*
 * Downloads one user file from the download cache on a pool thread. When its completion callback
 * fires, it posts a file-complete message whose handler calls DownloadManager.dispatch with no
 * adventure and no image, because only the count of finished files is used there.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.download.DownloadCache;

import android.os.Handler;
import android.os.Message;

public class FileDownloadTask implements Runnable {

    private DownloadCache.DownloadItem download;

    public static final int HANDLER_FILE_COMPLETE = 5;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadManager.dispatch(msg.what, null, null);
        }
    };

    public FileDownloadTask(DownloadCache.DownloadItem download) {
        this.download = download;
    }

    private void startDownload() {
        download.download(new DownloadCache.CompletionListener() {
            @Override
            public void onComplete() {
                // The message carries no object; the op code alone moves fileDone forward.
                Message msg = handler.obtainMessage(HANDLER_FILE_COMPLETE, null);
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
        return download.toString();
    }
}
