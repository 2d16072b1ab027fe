/*
 * A started service that shows the app name and version in a centred overlay window, then stops
 * itself after 7000 ms. All state is static, so repeated starts reuse one view: each start
 * refreshes the texts and restarts the timer. The overlay is removed either by the timer, through
 * hideSplash, or by onDestroy. A TYPE_PHONE window needs the system overlay permission.
 */
package sollerix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends Service {

    /**
     * These statics outlive individual service instances for as long as the process lives.
     * removeSplash clears all of them except the window manager.
     */
    private static WindowManager windowManager;

    private static RelativeLayout splashView;

    private static WindowManager.LayoutParams params;

    private static Handler handler;

    private static Runnable runnable;


    /**
     * Obtained from the first instance that runs and reused afterwards.
     */
    private void initWindowManager() {

        if (windowManager != null) {
            return;
        }

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

    }

    /**
     * The overlay is sized to its content. Because it is not focusable, key input stays with the
     * window underneath.
     */
    private void createLayoutParams() {

        if (params != null) {
            return;
        }

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

    }

    /**
     * stopSelf leads to onDestroy, which calls removeSplash again. By then the fields are null, so
     * the second call does nothing.
     */
    private void hideSplash() {
        super.stopSelf();
        removeSplash();
    }

    /**
     * The view is removed only if one exists. Clearing params makes the next start build them
     * again.
     */
    private void removeSplash() {

        if (splashView != null) {
            windowManager.removeView(splashView);
        }

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        handler = null;
        runnable = null;
        params = null;
        splashView = null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        removeSplash();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        initWindowManager();
        createLayoutParams();

        boolean addView = false;

        // The view is inflated and added only when none exists. This avoids adding an already
        // attached view, which WindowManager rejects.
        if (splashView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            splashView = (RelativeLayout) inflater.inflate(R.layout.splash, null);
            addView = true;
        }

        String logo = getString(R.string.app_name);
        String version = "";

        // The version stays empty if the package lookup fails.
        try {
            version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        TextView txtLogo = (TextView) splashView.findViewById(R.id.txtLogo);
        if (txtLogo != null) {
            txtLogo.setText(logo);
        }

        TextView txtVersion = (TextView) splashView.findViewById(R.id.txtVersion);
        if (txtVersion != null) {
            txtVersion.setText(version);
        }

        TextView txtClient = (TextView) splashView.findViewById(R.id.txtClient);
        if (txtClient != null) {
            // INVISIBLE hides the client text but keeps its space in the layout.
            txtClient.setVisibility(View.INVISIBLE);
        }

        if (addView) {
            windowManager.addView(splashView, params);
        }

        // Cancels any pending hide so that only the latest start's timer fires.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        // The Handler binds to the calling thread's looper; onStartCommand runs on the main
        // thread, so the hide runs there too.
        handler = new Handler();
        runnable = new Runnable() {

            @Override
            public void run() {
                hideSplash();
            }

        };

        handler.postDelayed(runnable, 7000);

        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;

    }

}
