package sollerix.lib.signs;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;

/**
 * The Sifnos build config turns databases and signs off, so these tests start the app, then set the
 * config values a signs app carries (SupportsDatabase, DatabaseSecond, SupportsSigns) and open the
 * databases the way AppBase.init does.
 */
final class SignsSetup {

	static void start() throws Exception {
		AppBase.getInstance().init();
		config("supportsDatabase", true);
		config("databaseSecond", "signs.db");
		config("supportsSigns", true);
		DatabaseManager.init(AppBase.getInstance());
		// FileProvider keeps the roots of the first test's temporary folders: forget them
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// the databases stay open across tests in one sandbox: start each test empty
		for (String table : new String[] {"works", "signs", "sign_items", "sign_paths", "workitems", "lqt_points"})
			exec("delete from " + table);
	}

	static void config(String name, Object value) throws Exception {
		Field f = Shared.AppConfig.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static long work(String name, boolean selected) {
		Work w = new Work(name, "comment " + name);
		w.setSelected(selected);
		return w.saveAndGetId();
	}

	static int count(String sql) {
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		android.database.Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	static void exec(String sql) {
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		db.execSql(sql);
		db.close();
	}

	/** Runs the main looper while background tasks finish: until it stays quiet for 0.5 s, at most 3 s. */
	static void settle() throws InterruptedException {
		for (int i = 0, quiet = 0; i < 60 && quiet < 10; i++) {
			quiet = Shadows.shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
