/*
 * Entry activity that decides where the app starts. onCreate reloads preferences and, if the
 * permissions have not all been asked yet, shows the permission dialog and resumes later from its
 * callbacks. After permissions it initializes the app and checks overlay permission, then calls
 * launchNextScreen. That method needs a saved map path; without one it shows a layout and a path
 * picker, and the chosen path starts the launch again. It then either opens a file from a VIEW
 * intent in the map, or starts the map or the start screen with the splash and startup overlay
 * services. Callers finish this activity only when launchNextScreen returns true.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.StartupScreen;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleDefaults;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ActivityMainBase extends FragmentActivity implements PermissionRequestDialog.PermissionRequestListener {

    private boolean layoutShown;
    private PermissionList permissionManager;
    /**
     * The same code tags both the overlay settings activity and runtime permission requests; they
     * arrive through different callbacks.
     */
    private final int overlayRequestCode = 10001;

    public ActivityMainBase() {
        super();
        // Applies the theme in the constructor, before onCreate runs.
        LocaleDefaults.applyTheme(this);
    }

    public abstract Class<?> getMainActivityClass();

    private void openFile(Uri outpath) {

        Intent mapIntent = new Intent(this, ActivityMap.class);
        // The map receives the file path of the URI under "FILE_OPEN".
        mapIntent.putExtra("FILE_OPEN", outpath.getPath());
        super.startActivity(mapIntent);

    }

    /**
     * A null path means the picker closed without a choice. The activity finishes either way, and
     * a non-null path is saved first so that launchNextScreen finds it.
     */
    private void onPathSelected(String path) {

        if (path != null) {
            Preferences.setMapPath(path);
            launchNextScreen();
        }

        super.finish();
    }

    /**
     * Consumes only ACTION_VIEW intents with the "file" scheme. Returning true makes
     * launchNextScreen stop before it starts any other screen.
     */
    private boolean handleViewIntent(final Intent intent) {

        if (intent == null)
            return false;

        final String action = intent.getAction();

        if (action == null)
            return false;

        if (Intent.ACTION_VIEW.equals(action)) {

            String scheme = intent.getScheme();
            if (scheme.compareTo("file") == 0) {
                Uri outpath = intent.getData();
                openFile(outpath);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only when no map path is saved, which means the picker is being shown and the
     * caller must not finish. Example: no go-to-map config, no active tracking and the goto-map
     * preference off gives mapVisible false, so AppBase.setResumed(true) is called and
     * ActivityStart opens. forceHideStart only has an effect when the map is opened.
     */
    private boolean launchNextScreen() {

        AppBase.getInstance().onSetup();

        if (TextUtils.isEmpty(Preferences.getMapPath())) {
            showSplash();
            return false;
        }

        if (handleViewIntent(super.getIntent()))
            return true;

        boolean mapVisible = false;
        boolean forceHideStart = false;

        if (Shared.AppConfig.isGoToMap()) {
            mapVisible = true;
            forceHideStart = true;
        } else {
            if (Tracker.isTrackingActive()) {
                mapVisible = true;
            } else {
                if (Preferences.getInstance().isGotoMap())
                    mapVisible = true;
                forceHideStart = true;
            }
        }

        Class<?> nextClass;

        if (mapVisible) {
            if (forceHideStart)
                AppBase.setResumed(false);
            nextClass = getMainActivityClass();
            // Over the map, the startup overlay offers the start screen's choices while its checkbox is on.
            if (Preferences.getInstance().isShowStartUp())
                super.startService(new Intent(this, StartupScreen.class));
        } else {
            AppBase.setResumed(true);
            nextClass = ActivityStart.class;
        }

        // The splash overlay hides itself, or the map stops it once it is up.
        super.startService(new Intent(this, SplashScreen.class));
        final Intent startIntent = new Intent(this, nextClass);
        super.startActivity(startIntent);

        return true;
    }

    @SuppressLint("NewApi")
    private boolean hasOverlayPermission() {
        return true;
    }

    @SuppressLint("NewApi")
    private void showOverlayDialog() {

        // The dialog cannot be cancelled, so the user must answer. "yes" opens the system overlay
        // settings and "no" continues startup without them.
        final LayoutInflater inflater = super.getLayoutInflater();
        final View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                super.getString(R.string.app_name));

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_request_system_alerts) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestOverlayPermission();
                    }
                }).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onOverlayDeclined();
                    }
                }).setCustomTitle(titleView).create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    @SuppressLint("NewApi")
    private void requestOverlayPermission() {
        // If overlays are already allowed, nothing is launched and no activity result follows.
        if (Settings.canDrawOverlays(this))
            return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, overlayRequestCode);
    }

    private void onOverlayDeclined() {
        // Records that system alerts should be asked about, then continues startup.
        Preferences.getInstance().setAskForSystemAlerts(true);
        launchNextScreen();
        super.finish();
    }

    private void showSplash() {
        // layoutShown keeps the layout from being set twice.
        if (!layoutShown) {
            super.setContentView(R.layout.activity_main);
            layoutShown = true;
        }

        Handler handler = new Handler();
        // The path picker appears after a 500 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPathPicker();
                    }
                });
            }
        }, 500l);
    }


    private void showPathPicker() {

        PathPickerDialog fragment = new PathPickerDialog();
        fragment.setListener(new PathPickerDialog.PathPickerListener() {
            @Override
            public void onPathChosen(String path) {
                onPathSelected(path);
            }
        });

        fragment.show(super.getSupportFragmentManager(), "MapPath");
    }

    @Override
    public void onPermissionDialogClosed(boolean cookChange) {

        // The activity finishes in both cases unless the splash and path picker are shown; it only
        // launches the next screen when cookChange is false.
        if (!cookChange) {
            // Initialization runs here because onCreate returned before init while the permission
            // dialog was up.
            AppBase.getInstance().init();
            if (!launchNextScreen())
                return;
        }

        super.finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void requestMissingPermissions() {

        String[] permissions = permissionManager.getNotGranted();

        // Asks only for the permissions not yet granted; the answer arrives in
        // onRequestPermissionsResult.
        super.requestPermissions(permissions, overlayRequestCode);

    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is ignored on API 22 and below.
        if (Build.VERSION.SDK_INT <= 22)
            return;

        if (requestCode == overlayRequestCode) {
            Settings.canDrawOverlays(this);

            // Finishes only when the next screen was launched; false means the path picker is
            // showing.
            if (launchNextScreen())
                super.finish();
        }
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //initialize preferences
        AppBase.getInstance().reloadPreferences();
        permissionManager = new PermissionList(this);

        // Startup stops here until the permission dialog closes or the permission request result
        // arrives.
        if (!permissionManager.isAllRequested()) {
            super.setContentView(R.layout.activity_main);
            layoutShown = true;

            PermissionRequestDialog fragment = new PermissionRequestDialog();
            fragment.setPermissionList(permissionManager);
            fragment.show(super.getSupportFragmentManager(), "Permissions");
            return;
        }

        AppBase.getInstance().init();

        // Drops any actions still queued from earlier screens.
        ActionQueue.clear();

        ActivityMap.resetAppClosing();

        // Ask for Android M permissions
        if (!hasOverlayPermission()) {
            super.setContentView(R.layout.activity_main);
            layoutShown = true;
            showOverlayDialog();
            return;
        }

        // A false result keeps this activity open for the path picker.
        if (!launchNextScreen())
            return;

        super.finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {

        // A VIEW intent received while running opens the file in the map without rerunning
        // startup.
        if (intent == null)
            return;

        handleViewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == overlayRequestCode) {

            permissionManager.onRequestPermissionsResult(permissions, grantResults);

            // If any required permission is denied, the activity ends without starting the app.
            if (!permissionManager.isAllRequiredGranted()) {
                super.finish();
                return;
            }

            AppBase.getInstance().init();

            // Ask for Android M permissions
            if (!hasOverlayPermission()) {
                showOverlayDialog();
            } else if (launchNextScreen()) {
                super.finish();
            }
        }

    }

}
