package sollerix.lib.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;

/** Test support: the app started with empty user data, tracks saved the app's way, rows and dialogs read back. */
final class DataSetup {

	static void start() throws Exception {
		AppBase.getInstance().init();
		// FileProvider keeps the folders of the sandbox's first test: each test has its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// the databases stay open across tests in one sandbox: start each test empty
		for (String table : new String[] {"tracks", "trackpoints", "wpoints", "routes", "routepoints", "trips", "profiles"})
			exec("delete from " + table);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static long saveTrack(String name, int color, int actType) {
		Track t = new Track();
		t.setName(name);
		t.setColor(color);
		t.setActType(actType);
		t.getPoints().add(new TrackPoint(37.00, 24.70, 100));
		t.getPoints().add(new TrackPoint(37.01, 24.71, 150));
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		long id = t.saveWithPoints(db, true, null);
		db.close();
		return id;
	}

	/** Rows as "a,b;c,d;". */
	static String query(String sql) {
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				b.append(i == 0 ? "" : ",").append(c.getString(i));
			b.append(';');
		}
		c.close();
		db.close();
		return b.toString();
	}

	static void exec(String sql) {
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		db.execSql(sql);
		db.close();
	}

	/** The list of a data screen page. */
	static ListView list(ActivityData a, Class<?> page) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (page.isInstance(f))
				return f.getView().findViewById(R.id.list);
		throw new AssertionError(page);
	}

	static void clickRow(ListView list, int row) {
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a page's rows and taps one; returns the dialog it opens. */
	static AlertDialog openRow(ActivityData a, Class<?> page, int row) throws InterruptedException {
		ListView rows = list(a, page);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > row);
		clickRow(rows, row);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static ListView dialogList() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim();
	}
}
