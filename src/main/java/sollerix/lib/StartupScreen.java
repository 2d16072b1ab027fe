/*
 * Shows a startup help panel as an overlay window at the bottom of the screen, from a service.
 * onStartCommand inflates the panel once, wires the OK button and three shortcut frames, and adds
 * the panel to the window manager; each shortcut asks the running ActivityMap to open a screen and
 * then dismisses. Dismissing stops the service, stores the checkbox as the show-on-startup
 * preference and removes the overlay. The window manager, layout and params are static, so they
 * outlive a single service instance.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class StartupScreen extends Service {

	private static WindowManager windowManager;
	private static LinearLayout layout;
	private static WindowManager.LayoutParams layoutParams;
	private static boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removeOverlay();
		running = false;
	}

	private void initWindowManager() {
		// Cached statically; removeOverlay removes the layout through this same manager.
		if (windowManager != null) return;
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	}

	private void initLayoutParams() {
		if (layoutParams != null) return;
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Anchors the full-width, content-high panel to the bottom; FLAG_NOT_FOCUSABLE keeps key
		// input going to the window behind it.
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.windowAnimations = R.style.NotificationFadeDialogAnimation;
	}

	private void dismiss() {
		super.stopSelf();
		// startupCheckBox is only assigned in onStartCommand, so dismiss relies on that having run
		// first.
		Preferences.getInstance().setShowStartUp(startupCheckBox.isChecked());
		removeOverlay();
	}

	private void removeOverlay() {
		if (layout != null) {
			windowManager.removeView(layout);
		}
		// Clearing params and layout makes the next onStartCommand inflate and add a fresh panel.
		layoutParams = null;
		layout = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		initWindowManager();
		initLayoutParams();
		boolean addview = false;

		// A repeated start reuses the panel already on screen: listeners are rebound and addView
		// is skipped, so the view is not added twice.
		if (layout == null) {
			// Load the layout
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.help_main, null);
			addview = true;
		}

		startupCheckBox = (CheckBox) layout.findViewById(R.id.chkStartup);
		startupCheckBox.setChecked(true);

		Button okButton = (Button) layout.findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		LinearLayout infoFrame = (LinearLayout) layout.findViewById(R.id.frameInfo);
		infoFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartupScreen.this.openInfo();
			}
		});

		LinearLayout activitiesFrame = (LinearLayout) layout.findViewById(R.id.frameActivities);
		activitiesFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartupScreen.this.openActivities();
			}
		});

		LinearLayout poisFrame = (LinearLayout) layout.findViewById(R.id.framePois);
		poisFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartupScreen.this.openPois();
			}
		});

		if (addview) {
			windowManager.addView(layout, layoutParams);
		}

		return START_NOT_STICKY;
	}

	private CheckBox startupCheckBox;

	private void openInfo() {
		ActivityMap map = ActivityMap.getInstance();
		if (map != null) {
			map.openAppInfo();
		}
		dismiss();
	}

	private void openActivities() {
		ActivityMap map = ActivityMap.getInstance();
		if (map != null) {
			map.openAdventures();
		}
		dismiss();
	}

	private void openPois() {
		ActivityMap map = ActivityMap.getInstance();
		if (map != null) {
			map.openPois();
		}
		dismiss();
	}
}
