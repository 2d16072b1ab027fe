/*
 * Robolectric tests for ActivitySigns, which groups the stored signs by container. setUp saves a
 * track named 'Walk', stores two visible signs on it and one on track 0, opens the screen and
 * waits for its background loading. One test checks the grouping, the visibility toggle and the
 * way through ActivitySignsList to ActivitySign. The other exports all signs and checks the
 * written file and its date.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.tracking.Track;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignsTest {

	private ActivitySigns activity;
	private ExpandableListView list;
	/**
	 * Holds the id the saved track returned, used as track_id for the first two signs.
	 */
	private long track;

	@Before
	public void setUp() throws Exception {
		SignsSetup.start();
		Track t = new Track();
		t.setName("Walk");
		// The track lives in the app's secondary database, which is closed again once the track is
		// saved.
		RetryingDatabase app = DatabaseManager.getAppSecondary();
		track = t.save(app);
		app.close();
		// The two signs with this track_id are the ones the 'Walk' row counts; 'Apollonia' on
		// track 0 is not among them.
		SignsSetup.exec("insert into signs (track_id, adv_id, parent, name_nat, selected, visible) values (" + track + ", 0, 0, 'Kastro', 0, 1)");
		SignsSetup.exec("insert into signs (track_id, adv_id, parent, name_nat, selected, visible) values (" + track + ", 0, 0, 'Vathi', 0, 1)");
		SignsSetup.exec("insert into signs (track_id, adv_id, parent, name_nat, selected, visible) values (0, 0, 0, 'Apollonia', 0, 1)");
		activity = Robolectric.buildActivity(ActivitySigns.class).setup().get();
		// The list fills in the background, so the main looper is run until it stays quiet before
		// the views are read.
		SignsSetup.settle();
		list = activity.findViewById(R.id.list);
	}

	@Test
	public void groupsSignsByContainerAndOpensSignsList() throws Exception {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// With signs on one track and on none, the adapter shows two groups; the first group's
		// first child is the 'Walk' row.
		assertEquals(2, adapter.getGroupCount());
		View track = adapter.getChildView(0, 0, false, null, list);
		assertEquals("Walk", ((TextView) track.findViewById(R.id.txtName)).getText().toString());
		assertEquals("2 signs", ((TextView) track.findViewById(R.id.txtCount)).getText().toString());
		track.findViewById(R.id.imgView).performClick();
		// The eye button on the track row hides both of its signs, while 'Apollonia' stays
		// visible.
		assertEquals(2, SignsSetup.count("select count(*) from signs where visible = 0"));

		// The click at flat position 1 starts ActivitySignsList; its intent is then built into a
		// real activity and checked.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySignsList.class.getName(), intent.getComponent().getClassName());
		ActivitySignsList signs = Robolectric.buildActivity(ActivitySignsList.class, intent).setup().get();
		// The signs list is the first child of the content view.
		ListView rows = (ListView) ((ViewGroup) signs.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Kastro", rows.getAdapter().getItem(0));
		// Tapping the first sign opens ActivitySign for it.
		rows.performItemClick(null, 0, 0);
		assertEquals(ActivitySign.class.getName(), shadowOf(signs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exportsSelectedSignsUnderOfferedName() throws Exception {
		// All signs are selected first, so the export has something to write.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_data_export));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The OK click below leaves the name field empty, so the file is named from the offered
		// hint, which the result message must contain.
		String offered = ((EditText) dialog.findViewById(R.id.txtName)).getHint().toString();
		TimeZone zone = TimeZone.getDefault();
		// The default zone is moved away from UTC so that the date check below proves the date is
		// written in UTC. The finally block restores the zone for the tests that follow.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The export runs in the background, and the result alert appears only after it ends.
			SignsSetup.settle();
		} finally {
			TimeZone.setDefault(zone);
		}
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains(offered));
		// The file path is cut from the message, from its first '/' up to the first '. '.
		File file = new File(message.substring(message.indexOf('/'), message.indexOf(". ")));
		// the track's date, taken as it loads, is written in UTC, as its Z says, whatever the device's zone
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The 6 skips past the six characters of the opening tag.
		String date = xml.substring(xml.indexOf("<DATE>") + 6, xml.indexOf("</DATE>"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Parsed as UTC, the date must lie within one minute of now. A local Athens time written
		// with a Z would be off by hours.
		assertTrue(date, Math.abs(utc.parse(date).getTime() - System.currentTimeMillis()) < 60000);
	}
}
