/*
 * Drives the app in a Robolectric test the way a host would: it grants permissions, binds
 * services, launches the launcher activity, then follows each started activity, dialog or scripted
 * tap and captures every screen. Unlike Android, it grants every requested permission without
 * asking, accepts a showing dialog by its first list item or visible positive button, and stops
 * after 20 steps.
 */
package sollerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the Android host: Robolectric boots the Application named in AndroidManifest.xml,
 * grants what the app asks, starts the launcher activity and follows the screens it opens: an
 * activity started, else a dialog's positive button (or first item of a list), else the next tap given in -Dtap=x,y;x,y (a
 * user's touch on the screen). Bound services get their binder and started services run, as Android
 * does. It saves a PNG of each screen and dialog under target/screens and
 * prints its visible texts. Run: mvn -B test -Dtest=AppHost [-Dtap=...] [-Dserver=http://127.0.0.1:PORT].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	private static final int W = 480, H = 800;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int shot, startId;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null)
			shadowOf(app).grantPermissions(permissions);
		String server = System.getProperty("server", "");
		if (server.length() > 0)
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server).commit();
		bindServices(app);
		Deque<String> taps = new ArrayDeque<>();
		for (String tap : System.getProperty("tap", "").split(";"))
			if (tap.trim().length() > 0)
				taps.add(tap.trim());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(app, launchers.get(0).activityInfo.name);
		Activity activity = null;
		for (int step = 0; step < 20; step++) {
			if (intent != null) {
				activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
				settle();
				show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
			}
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				continue;
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				show(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
				Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
				boolean list = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null;
				if (list || (ok != null && ok.getVisibility() == View.VISIBLE)) {
					if (list)
						shadowOf((AlertDialog) dialog).clickOnItem(0);
					else
						ok.performClick();
					settle();
					intent = shadowOf(activity).getNextStartedActivity();
					continue;
				}
			}
			if (taps.isEmpty())
				break;
			String[] xy = taps.poll().split(",");
			tap(activity.getWindow().getDecorView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			settle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** Android hands a bound service's binder to its client: each manifest service that binds gets it. */
	private void bindServices(Application app) throws Exception {
		// Android creates a service only when a client binds to it; here every manifest service is
		// created up front and destroyed again if onBind returns null.
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			Intent intent = new Intent().setClassName(app, info.name);
			try {
				ServiceController<? extends Service> service = Robolectric.buildService(
						Class.forName(info.name).asSubclass(Service.class), intent).create();
				IBinder binder = service.get().onBind(intent);
				if (binder == null) {
					service.destroy();
					continue;
				}
				services.put(info.name, service);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(app, info.name), binder);
			} catch (Exception | LinkageError e) {
				System.out.println("Service " + info.name + " not bindable here: " + e);
			}
		}
	}

	/** Runs the main looper, and the services the app started, as Android would. */
	private void settle() {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Unlike Android, a started service that bindServices did not keep is dropped here
				// instead of being created and run.
				ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
				if (service != null)
					service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	private static void tap(View root, float x, float y) {
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void show(String name, View root) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, W, H);
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, ++shot + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen " + shot + ": " + name + " -> " + png);
		System.out.println(texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
