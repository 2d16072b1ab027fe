/*
 * Opens the settings screen under Robolectric and clicks through its pages. It checks that
 * preference changes are stored, that the database tools archive, restore and optimize, that those
 * tools refuse to run while a trip is being tracked, and how the account entry behaves with and
 * without an account. init resets the database statics, the app and the cached account before each
 * test. open builds the activity and opens one header's page, click taps a preference row and
 * optionally a list choice, and waitFor gives background work time to finish. Tests call open
 * before dialog, because dialog looks its fragments up in the activity that open stores.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.authentication.AccountConstants;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.SettingsStore;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingService;

/** The settings pages and the database tools. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The activity built by the latest call to open; dialog looks up fragments in it.
	 */
	private ActivityPreference activity;

	@Before
	public void init() throws Exception {
		// The code keeps its databases in statics: start each test from a fresh install's.
		for (String db : new String[] { "appDb", "currentDb" }) {
			Field field = DatabaseManager.class.getDeclaredField(db);
			field.setAccessible(true);
			// Null is written into the static fields themselves, so the next access builds new
			// databases.
			field.set(null, null);
		}
		AppBase.getInstance().init();
		TestApp.useStubServer();
		UserAccount.clearInstance(); // the account of an earlier test, cached in the shared sandbox
	}

	/** Opens the page of the header at index by a click on the header. */
	private PreferenceFragment open(int index) {
		activity = Robolectric.buildActivity(ActivityPreference.class).setup().get();
		// The header list is clicked by index, so the indices used in the tests follow the header
		// order.
		shadowOf(activity.getListView()).performItemClick(index);
		// Runs the pending fragment transaction now, so the page's fragment is attached by the
		// time it is fetched.
		activity.getFragmentManager().executePendingTransactions();
		// Takes the first fragment, which works only while the page is the one fragment the
		// manager holds.
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** Clicks the row of the preference key, then the list item choice if one is given. */
	private static Preference click(PreferenceFragment page, String key, int... choice) {
		Preference pref = page.findPreference(key);
		ListAdapter rows = page.getPreferenceScreen().getRootAdapter();
		ListView list = page.getView().findViewById(android.R.id.list);
		// The row is found by identity among the root adapter's items, because category rows shift
		// positions away from the order of the preferences.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == pref)
				shadowOf(list).performItemClick(i);
		if (choice.length > 0) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The choice index counts the items of the list dialog from zero.
			shadowOf(dialog).clickOnItem(choice[0]);
			// ListPreference posts its dismiss to the decor view, which waits for a window attach here.
			dialog.dismiss();
		}
		// Lets the change listeners and summary updates posted by the click run.
		ShadowLooper.idleMainLooper();
		return pref;
	}

	/** An account on the device, as the sign-in screen stores it. */
	private static void addAccount(String mail) {
		UserAccount user = new UserAccount();
		user.setMail(mail);
		// The password and the user bundle are stored with the account, so the app can read it
		// back as a signed-in user.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account(user.getAccountName(), AccountConstants.getAccountType()), "pw", UserAccount.toBundle(user));
	}

	@Test
	public void eachPageOpensAndStoresAChange() {
		Preferences prefs = Preferences.getInstance();
		click(open(0), "gotoMap");
		assertTrue(prefs.isGotoMap());

		addAccount("anna@example.org");
		PreferenceFragment account = open(1);
		// The interval stays disabled until sharing is switched on, which the next click does.
		assertFalse(account.findPreference("shareLocationInterval").isEnabled());
		click(account, "shareLocation");
		assertTrue(prefs.isShareLocation());
		click(account, "shareLocationInterval", 5);
		// Choice 5 of the interval list stores 60.
		assertEquals(60, prefs.getShareLocationInterval());

		// The third entry of the time interval list stores 5, and the summary shows that value.
		assertTrue(click(open(3), "gps_time_interval", 2).getSummary().toString().endsWith("value 5 s"));
		assertEquals(5, prefs.getGpsTimeInterval());
		click(open(4), "vectorMapTheme", 2);
		assertEquals("osmarender", prefs.getVectorMapTheme().getKey());
		assertTrue(click(open(5), "gps_pdop_limit_tracking", 3).getSummary().toString().endsWith("value 30"));
		assertEquals(30, prefs.getGpsPdopLimitTracking());
	}

	/** Runs the main looper until the condition holds, for at most five seconds of background work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms sleep make the five seconds; the looper is idled each round so
		// results posted from background threads reach the UI.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private AlertDialog dialog(String tag) {
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void archiveThenRestoreBringsBackTheDatabase() throws Exception {
		SettingsStore store = DatabaseManager.getSettingsStore();
		store.setIntSetting("probe", 1);
		PreferenceFragment page = open(2);
		Preference restore = page.findPreference("pref_herrco_database_restore");
		// Restore starts disabled while the backup folder holds no backup.
		assertFalse(restore.isEnabled());
		click(page, "pref_herrco_database_archive");
		((EditText) dialog("BackupName").findViewById(R.id.txtName)).setText("before.db");
		dialog("BackupName").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The archive runs off the main thread; restore becomes enabled once a backup exists.
		waitFor(() -> restore.isEnabled());
		// The name typed as before.db is stored as before.zip.
		assertTrue(new File(StorageDirs.getBackupDir(), "before.zip").length() > 0);

		// A changed value that the restore must undo.
		store.setIntSetting("probe", 2);
		click(page, "pref_herrco_database_restore");
		// Answers the first dialog of the restore with its negative button, after which the
		// Restore file list appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ListView files = dialog("Restore").findViewById(R.id.list);
		for (int i = 0; i < files.getCount(); i++)
			if (((File) files.getItemAtPosition(i)).getName().equals("before.zip"))
				shadowOf(files).performItemClick(i);
		ShadowLooper.idleMainLooper();
		// The restore has ended once its RestoreWait dialog fragment is gone.
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("RestoreWait") == null);
		// The archived value 1 is back in place of 2.
		assertEquals(1, store.getIntSetting("probe"));
	}

	@Test
	public void optimizeRunsEveryStepThenCloses() throws Exception {
		PreferenceFragment page = open(2);
		click(page, "db_optimize");
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !progress.isShowing());
		// The progress bar ends on 3, the number of steps the optimize runs.
		assertEquals(3, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		// A write followed by a read after optimizing shows the settings store still works.
		DatabaseManager.getSettingsStore().setIntSetting("probe", 3);
		assertEquals(3, DatabaseManager.getSettingsStore().getIntSetting("probe"));
	}

	@Test
	public void toolsAreRefusedWhileTracking() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = AppBase.getInstance().newTrackingIntent();
		TrackingService service = Robolectric.buildService(TrackingService.class, intent).create().get();
		// Routes bindService for this exact intent to the service, so the Tracker's bind reaches
		// it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, TrackingService.class), service.onBind(intent));
		// Building a Tracker on a bare activity binds it to the service, whose state
		// isTrackingActive then reports.
		new Tracker(Robolectric.buildActivity(FragmentActivity.class).setup().get(), null, null);
		ShadowLooper.idleMainLooper();
		service.startTrip(new ActivityProfile(TrackingActivity.ActivityType.Hike));
		assertTrue(Tracker.isTrackingActive());
		try {
			// A backup file enables the restore entry, so its click reaches the refusal instead of
			// being ignored as disabled.
			new File(StorageDirs.getBackupDir(), "old.zip").createNewFile();
			int backups = new File(StorageDirs.getBackupDir()).list().length;
			PreferenceFragment page = open(2);
			waitFor(() -> page.findPreference("pref_herrco_database_restore").isEnabled());
			String[] keys = { "db_optimize", "pref_herrco_database_archive", "pref_herrco_database_restore" };
			// Optimize has its own refusal message, while archive and restore share one.
			int[] refusals = { R.string.msg_wait_db_tracking, R.string.msg_wait_db_tracking_restore,
					R.string.msg_wait_db_tracking_restore };
			for (int i = 0; i < keys.length; i++) {
				click(page, keys[i]);
				assertEquals(activity.getString(refusals[i]),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
				ShadowAlertDialog.getLatestAlertDialog().dismiss();
			}
			// Only the page fragment remains, so no tool dialog fragment was added.
			assertEquals(1, activity.getFragmentManager().getFragments().size());
			// No backup was written or removed.
			assertEquals(backups, new File(StorageDirs.getBackupDir()).list().length);
		} finally {
			// Ends the recording even when an assertion fails, so the trip does not outlive the
			// test.
			service.stopRecording();
		}
	}

	@Test
	public void removingTheAccountAsksThenClearsItAndTurnsSharingOff() {
		addAccount("bea@example.org");
		PreferenceFragment page = open(1);
		assertEquals("bea@example.org", page.findPreference("edit_account").getSummary());
		click(page, "edit_account");
		// The positive button of the confirmation removes the account.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, AccountManager.get(activity).getAccountsByType(AccountConstants.getAccountType()).length);
		// Without an account the entry turns into the add-account row, and location sharing is
		// disabled.
		assertEquals(activity.getString(R.string.prefs_account_add), page.findPreference("edit_account").getTitle());
		assertFalse(page.findPreference("shareLocation").isEnabled());
	}

	@Test
	public void accountEntryWithoutAccountOpensSignIn() {
		click(open(1), "edit_account");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityAuthentication.class.getName(), started.getComponent().getClassName());
		// The extra tells the sign-in screen it was opened from the settings.
		assertTrue(started.getBooleanExtra("args_from_settings", false));
	}
}
