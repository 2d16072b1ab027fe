/*
 * Drives the projects list screen of the signs module. It checks selection and visibility toggles,
 * opening a project, and deleting selected projects with their signs and points. It also checks
 * exporting to a databook file that is offered through a share chooser and imported back, an
 * export during a screen turn, an export with nothing selected, and an empty import file. Each
 * test creates its projects with SignsSetup before open builds the screen, and settle lets the
 * screen's background work finish before the assertions.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.storage.StorageDirs;

@RunWith(RobolectricTestRunner.class)
public class ActivityProjectsTest {

	private ActivityProjects activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		SignsSetup.start();
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(ActivityProjects.class).setup().get();
		SignsSetup.settle();
		list = activity.findViewById(R.id.list);
	}

	/**
	 * Builds a fresh row view from the adapter on each call, so clicks run the adapter's listeners
	 * and later calls show the stored state.
	 */
	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void listsProjectsAndTogglesSelectAndShow() throws Exception {
		long north = SignsSetup.work("North", false);
		SignsSetup.work("South", false);
		open();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("North", ((TextView) row(0).findViewById(R.id.txtName)).getText().toString());
		// One tap on each button leaves North selected and hidden, as the query below checks.
		row(0).findViewById(R.id.imgChecked).performClick();
		row(0).findViewById(R.id.imgView).performClick();
		assertEquals(1, SignsSetup.count("select count(*) from works where selected = 1 and visible = 0 and _id = " + north));
		// Select all and Show all are stored as the row buttons store them
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_all));
		// Both rows read as selected after Select all.
		assertTrue(((WorkListAdapter) list.getAdapter()).allSelected(true));
		assertEquals(2, SignsSetup.count("select count(*) from works where selected = 1 and visible = 1"));
		// a tap on a project opens its pages
		row(0).performClick();
		Intent pages = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityProject.class.getName(), pages.getComponent().getClassName());
		assertEquals(north, pages.getLongExtra("project_id", 0));
		assertEquals("North", pages.getStringExtra("project_name"));
	}

	@Test
	public void deletesSelectedProjectWithItsSigns() throws Exception {
		// North is created with true and is the project the delete removes; South is created with
		// false.
		long north = SignsSetup.work("North", true);
		long south = SignsSetup.work("South", false);
		SignsSetup.exec("insert into signs (project_id, name_nat) values (" + north + ", 'A')");
		SignsSetup.exec("insert into signs (project_id, name_nat) values (" + south + ", 'B')");
		// A point belonging to the deleted project, to check that points go with it.
		SignsSetup.exec("insert into lqt_points (project_id, name) values (" + north + ", 'Pole')");
		open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_data));
		// Confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignsSetup.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, SignsSetup.count("select count(*) from works where _id = " + north));
		// Only South's sign B is left.
		assertEquals(1, SignsSetup.count("select count(*) from signs"));
		assertEquals(0, SignsSetup.count("select count(*) from lqt_points"));
	}

	@Test
	public void exportsSelectedProjectsToDatabookSharesAndImportsThemBack() throws Exception {
		SignsSetup.work("North", false);
		SignsSetup.work("South", false);
		open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_data_export));
		SignsSetup.settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(done).getMessage().toString();
		// The file path is cut out of the done message, from its first slash through the .dbx
		// extension.
		File file = new File(message.substring(message.indexOf('/'), message.lastIndexOf(".dbx") + 4));
		assertTrue(file.length() > 0);
		// The positive button shares the file through a chooser intent.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// Clearing the works makes the import the only source of the two rows that follow.
		SignsSetup.exec("delete from works");
		importFirst();
		assertEquals(2, list.getAdapter().getCount());
		// The import also brings back the South project's comments.
		assertEquals(1, SignsSetup.count("select count(*) from works where name = 'South' and comments = 'comment South'"));
	}

	private void importFirst() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_data));
		activity.getFragmentManager().executePendingTransactions();
		SignsSetup.settle();
		// The import lists the files in a dialog, and the first one is picked.
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		files.performItemClick(null, 0, 0);
		activity.getFragmentManager().executePendingTransactions();
		// The Wait fragment is shown right after the pick and is gone once the import has settled.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("Wait"));
		SignsSetup.settle();
		assertNull(activity.getFragmentManager().findFragmentByTag("Wait"));
	}

	@Test
	public void screenTurnedDuringExportExportsOnce() throws Exception {
		SignsSetup.work("North", true);
		ActivityController<ActivityProjects> screen = Robolectric.buildActivity(ActivityProjects.class).setup();
		SignsSetup.settle();
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_data_export));
		screen.get().getSupportFragmentManager().executePendingTransactions();
		// the restored dialog starts no second export, and the first one ends without a crash
		screen.recreate();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("ExportWorks"));
		SignsSetup.settle();
	}

	@Test
	public void exportWithNothingSelectedOnlyTellsSo() throws Exception {
		SignsSetup.work("North", false);
		open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_data_export));
		// With nothing selected no fragment is added; only a message is shown.
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
		assertEquals(activity.getString(R.string.msg_export_no_items), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
	}

	@Test
	public void importOfAnEmptyDatabookAddsNothing() throws Exception {
		File dbx = new File(StorageDirs.getDataDir() + File.separator + "TML", "north.dbx");
		dbx.getParentFile().mkdirs();
		// A zero-length .dbx file placed in the TML folder under the data directory, where the
		// import finds it.
		new FileOutputStream(dbx).close();
		open();
		importFirst();
		// Importing it leaves the works table empty.
		assertEquals(0, SignsSetup.count("select count(*) from works"));
	}
}
