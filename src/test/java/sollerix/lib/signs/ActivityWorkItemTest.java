/*
 * Robolectric tests for ActivityWorkItem and ActivityLqtPoint, the screens for project work items
 * and lqt points. Both screens are opened with the lat and lng extras from intent(). A 'type'
 * extra opens a new item and an 'id' extra loads a stored one. The tests fill fields, save or
 * delete through the options-menu handler, answer confirmation dialogs and check the workitems and
 * lqt_points tables with SignsSetup.count.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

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

import sollerix.lib.R;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;

@RunWith(RobolectricTestRunner.class)
public class ActivityWorkItemTest {

	@Before
	public void setUp() throws Exception {
		SignsSetup.start();
	}

	private static Intent intent(Class<?> screen) {
		// Every screen gets the same fix, which the save checks find again through lat > 36.9.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lat", 36.97).putExtra("lng", 24.72);
	}

	private static ActivityWorkItem openNew(int type) {
		// Passing a type and no id opens an empty new item of that type.
		return Robolectric.buildActivity(ActivityWorkItem.class, intent(ActivityWorkItem.class).putExtra("type", type)).setup().get();
	}

	@Test
	public void eachWorkItemKindIsSaved() throws Exception {
		// Item types 1 to 15 and 51 to 53 are each opened, named and saved.
		int[] kinds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 51, 52, 53};
		for (int kind : kinds) {
			ActivityWorkItem a = openNew(kind);
			((EditText) a.findViewById(R.id.txtName)).setText("Item " + kind);
			a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
			// The kind is put in each assert message, so a failure names the type that broke.
			assertEquals("kind " + kind, Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals("kind " + kind, 1, SignsSetup.count("select count(*) from workitems where item_type = " + kind + " and name = 'Item " + kind + "' and lat > 36.9"));
		}
	}

	@Test
	public void leavingAskedOnlyAfterAChange() throws Exception {
		ActivityWorkItem a = openNew(1);
		// With nothing changed, the home button finishes the screen at once.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(a.isFinishing());
		a = openNew(1);
		((EditText) a.findViewById(R.id.txtName)).setText("Wall");
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// After a change, home does not finish; it asks with the msg_exit_save dialog instead.
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.msg_exit_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
		// The positive answer leaves the screen without storing anything, as the zero count shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(0, SignsSetup.count("select count(*) from workitems"));
	}

	@Test
	public void doneKeyInNameFieldGetsTheDefaultHandling() throws Exception {
		ActivityWorkItem a = openNew(1);
		EditText name = a.findViewById(R.id.txtName);
		name.setText("Wall");
		// The Done key on the name field must not get in the way; the later save still stores the
		// name.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
		assertEquals(1, SignsSetup.count("select count(*) from workitems where name = 'Wall'"));
	}

	@Test
	public void crossingGetsChildItemsAndIsDeleted() throws Exception {
		// Type 11 is opened because it can hold child items, added through btnAdd.
		ActivityWorkItem a = openNew(11);
		a.findViewById(R.id.btnAdd).performClick();
		ShadowLooper.idleMainLooper();
		// The chooser dialog keeps a grid in its custom panel; the first cell picks the child's
		// kind.
		GridView grid = (GridView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		grid.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		AlertDialog child = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) child.findViewById(R.id.txtName)).setText("Pipe end");
		// Confirming the child dialog adds the child to the screen's list, not yet to the
		// database.
		child.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ListView) a.findViewById(R.id.listItems)).getAdapter().getCount());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
		// count's first column gives the saved parent's _id.
		long parent = SignsSetup.count("select _id from workitems where item_type = 11");
		// The child is stored in the same table, pointing at the parent through parent_id.
		assertEquals(1, SignsSetup.count("select count(*) from workitems where name = 'Pipe end' and parent_id = " + parent));

		// The parent is reopened by id, then deleted through the confirmation dialog.
		ActivityWorkItem edit = Robolectric.buildActivity(ActivityWorkItem.class, intent(ActivityWorkItem.class).putExtra("id", parent)).setup().get();
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, SignsSetup.count("select count(*) from workitems where _id = " + parent));
	}

	@Test
	public void lqtPointIsSavedAndDeleted() throws Exception {
		ActivityLqtPoint a = Robolectric.buildActivity(ActivityLqtPoint.class, intent(ActivityLqtPoint.class).putExtra("type", 11)).setup().get();
		// The label shows the type's name, taken from the lqt_name_11 string.
		assertEquals(a.getString(R.string.lqt_name_11), ((android.widget.TextView) a.findViewById(R.id.lblTypeName)).getText().toString());
		((EditText) a.findViewById(R.id.txtName)).setText("Pole 7");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
		// The stored point's _id is read through count and used to reopen it for editing.
		long id = SignsSetup.count("select _id from lqt_points where name = 'Pole 7' and item_type = 11 and lat > 36.9");
		ActivityLqtPoint edit = Robolectric.buildActivity(ActivityLqtPoint.class, intent(ActivityLqtPoint.class).putExtra("id", id)).setup().get();
		// The reopened screen shows the stored name.
		assertEquals("Pole 7", ((EditText) edit.findViewById(R.id.txtName)).getText().toString());
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the confirmed delete, no lqt point is left.
		assertEquals(0, SignsSetup.count("select count(*) from lqt_points"));
	}

	@Test
	public void doneKeyInLqtPointNameGetsTheDefaultHandling() throws Exception {
		ActivityLqtPoint a = Robolectric.buildActivity(ActivityLqtPoint.class, intent(ActivityLqtPoint.class).putExtra("type", 11)).setup().get();
		EditText name = a.findViewById(R.id.txtName);
		name.setText("Pole 8");
		// As with work items, the Done key is followed by a normal save that must still store the
		// point.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.actions_work_save));
		assertEquals(1, SignsSetup.count("select count(*) from lqt_points where name = 'Pole 8'"));
	}
}
