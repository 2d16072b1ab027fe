/*
 * Robolectric tests for ActivitySign, the screen that creates, edits and deletes a signpost. Each
 * test first resets the signs tables through SignsSetup.start. It then opens the screen with
 * open(), fills fields, fires menu actions by calling onOptionsItemSelected with a RoboMenuItem,
 * and checks the stored rows with SignsSetup.count queries. Steps that go through dialogs click
 * the dialog buttons and then idle the main looper, so that posted work runs before the next
 * dialog is looked up.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignTest {

	@Before
	public void setUp() throws Exception {
		// start() empties works, signs, sign_items, sign_paths, workitems and lqt_points, so every
		// count below starts from zero.
		SignsSetup.start();
	}

	/**
	 * An id of 0 opens a new sign; a stored id loads that row, as storedSignpostIsDeleted shows by
	 * reading back 'Vathi'. The fix at 36.97, 24.72 is what the save tests later find through lat
	 * > 36.9.
	 */
	private ActivitySign open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySign.class)
				.putExtra("args_sign_id", id)
				.putExtra("args_sign_point_gps", new TrackPoint(36.97, 24.72, 120));
		// setup() runs the activity through create, start and resume, so its views and menu exist
		// before the tests touch them.
		return Robolectric.buildActivity(ActivitySign.class, intent).setup().get();
	}

	private String message() {
		// The message is trimmed because it is compared with a bare string resource.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	@Test
	public void newSignpostIsSavedAndItsNameOfferedNextTime() throws Exception {
		ActivitySign a = open(0);
		((EditText) a.findViewById(R.id.txtName)).setText("Kastro");
		((EditText) a.findViewById(R.id.txtNameEn)).setText("Castle");
		// Saving is fired straight through the options-menu handler, with no menu inflated or
		// shown.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The lat > 36.9 condition shows that the GPS fix from the intent was stored with the
		// sign, along with both names.
		assertEquals(1, SignsSetup.count("select count(*) from signs where name_nat = 'Kastro' and name_en = 'Castle' and lat > 36.9"));

		// A second new sign is opened after the first is saved; its name field must now offer the
		// stored name 'Kastro' as its first suggestion.
		AutoCompleteTextView name = open(0).findViewById(R.id.txtName);
		assertTrue(name.getAdapter().getCount() > 0);
		assertEquals("Kastro", name.getAdapter().getItem(0));
	}

	@Test
	public void directionItemAddedThroughSectorIsSavedWithTheSign() throws Exception {
		ActivitySign a = open(0);
		((EditText) a.findViewById(R.id.txtName)).setText("Kastro");
		// The sector at 90 degrees is tapped to add a side item named 'Faros' before the sign is
		// saved.
		addItemAt(a, 90, "Faros");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		// The join ties the item to the sign it was added to, not merely to any row in sign_items.
		assertEquals(1, SignsSetup.count("select count(*) from sign_items i join signs s on s._id = i.sign_id where i.name_nat = 'Faros' and s.name_nat = 'Kastro'"));
	}

	@Test
	public void complexSignpostKeepsItsItemsOnAChildPerSide() throws Exception {
		// config writes the Shared.AppConfig field by reflection, so every sign opened in this
		// test is of the complex type.
		SignsSetup.config("signType", Sign.Type.Complex);
		ActivitySign a = open(0);
		((EditText) a.findViewById(R.id.txtName)).setText("Kastro");
		addItemAt(a, 90, "Faros");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		// count returns the first column of the first row, so this query yields the root sign's
		// _id rather than a count.
		long root = SignsSetup.count("select _id from signs where name_nat = 'Kastro' and parent = 0");
		// The item is not stored on the root itself but on a child sign whose parent is the root.
		assertEquals(1, SignsSetup.count("select count(*) from sign_items i join signs s on s._id = i.sign_id where i.name_nat = 'Faros' and s.parent = " + root));
	}

	/** Taps a sector of the sign control, adds a side sign of that name and applies the side. */
	private static void addItemAt(ActivitySign a, int degrees, String name) {
		// The tap opens the side's items dialog; the looper is idled so the dialog is showing when
		// it is looked up.
		a.onSectorClick(degrees);
		ShadowLooper.idleMainLooper();
		AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button of the items dialog opens the dialog for one new item.
		items.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog item = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first positive click comes with the name still empty; the following assert proves
		// the dialog refuses it and stays open.
		item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(item.isShowing());
		// The custom panel's first child holds the item fields, and the name field is the first of
		// them.
		ViewGroup fields = (ViewGroup) ((ViewGroup) item.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText(name);
		// This second positive click carries the typed name and closes the item dialog.
		item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the positive button of the outer items dialog applies the side to the sign; without
		// it nothing reaches the save.
		items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pickedPhotoIsStoredUnderTheProjectName() throws Exception {
		// Setting the current project makes the stored photo's file name begin with its name; it
		// is cleared again after the save, so later code does not see it.
		Work.setCurrent(new Work(SignsSetup.work("North", false)));
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		// A real 4x4 JPEG is written, so the copied photo has content and passes the length check.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ActivitySign a = open(0);
		((EditText) a.findViewById(R.id.txtName)).setText("Kastro");
		// The camera button shows a popup menu; its listener is called directly with the
		// select-picture item.
		a.onCameraClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_select_picture));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The chooser intent that was started is answered with RESULT_OK and the picked file's
		// URI, as a gallery app would answer it.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		Work.setCurrent(null);
		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		Cursor c = db.rawQuery("select photo from signs", null);
		c.moveToFirst();
		File photo = new File(c.getString(0));
		c.close();
		db.close();
		// The path kept in signs.photo must name a non-empty file whose name starts with 'North_'.
		// The name is passed as the assert message, so a failure shows it.
		assertTrue(photo.getName(), photo.getName().startsWith("North_") && photo.length() > 0);
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		ActivitySign a = open(0);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		// With no name typed, the save shows the alert_name message and stores nothing.
		assertEquals(a.getString(R.string.alert_name), message());
		assertEquals(0, SignsSetup.count("select count(*) from signs"));
	}

	/** A cleared height keeps the stored one; a sign of default fields saves too. */
	@Test
	public void clearedHeightKeepsTheStoredHeight() throws Exception {
		// A stored sign of height 2 is inserted directly through the secondary database.
		SignsSetup.exec("insert into signs (parent, name_nat, type, lat, lng, height, where_to) values (0, 'Vathi', 1, 36.9, 24.7, 2, 1)");
		// The single row's _id comes back through count's first column.
		ActivitySign a = open(SignsSetup.count("select _id from signs"));
		((EditText) a.findViewById(R.id.txtHeight)).setText("");
		// Saving with the height field emptied still succeeds.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_sign_save));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The stored height stays 2 and is not cleared or zeroed.
		assertEquals(1, SignsSetup.count("select count(*) from signs where name_nat = 'Vathi' and height = 2"));
		// A Sign built only from id 0 saves and returns a nonzero id.
		assertTrue(new Sign(0).save() != 0);
	}

	@Test
	public void storedSignpostIsDeleted() throws Exception {
		SignsSetup.exec("insert into signs (parent, name_nat, type, lat, lng, height, where_to) values (0, 'Vathi', 1, 36.9, 24.7, 2, 1)");
		long id = SignsSetup.count("select _id from signs");
		// A side item is attached to the stored sign, so the delete must remove rows from both
		// tables.
		SignsSetup.exec("insert into sign_items (sign_id, name_nat) values (" + id + ", 'Faros')");
		ActivitySign a = open(id);
		assertEquals("Vathi", ((EditText) a.findViewById(R.id.txtName)).getText().toString());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_data));
		// The delete action only asks first; the positive button of its confirmation does the
		// deleting, and the idle lets it finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The two counts are summed, so a row left in either table fails the test.
		assertEquals(0, SignsSetup.count("select count(*) from signs") + SignsSetup.count("select count(*) from sign_items"));
	}
}
