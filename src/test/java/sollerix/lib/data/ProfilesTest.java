/*
 * Checks the tracking profiles page: it lists one profile per activity type and stores only the
 * profiles whose settings dialog is confirmed. setUp downloads the adventures from the stub
 * server, as a user would, so that the activity types exist. The helpers open a row's dialog and
 * read a row's detail text. Each test then drives the time and distance spinners and the colour
 * picker and reads the profiles table.
 */
package sollerix.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.data.DataSetup.clickRow;
import static sollerix.lib.data.DataSetup.press;
import static sollerix.lib.data.DataSetup.query;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.tracking.ProfileList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripComputerTest.Gps.class)
public class ProfilesTest {

	/** There is a profile per activity type of the adventures the app has: they are downloaded first, as the user does. */
	@Before
	public void setUp() throws Exception {
		DataSetup.start();
		// The licence check and the stub server are both needed for the adventures download to go
		// through.
		TestApp.passLicence();
		TestApp.useStubServer();
		ActivityAdventures adventures = Robolectric.buildActivity(ActivityAdventures.class).setup().get();
		VersionChecker versions = VersionChecker.getInstance();
		// The download menu item is clicked only once the remote version information is valid.
		DataSetup.waitFor(() -> versions.getRemote().isValid());
		shadowOf(adventures).clickMenuItem(R.id.actions_adventures_download);
		ListView list = adventures.findViewById(R.id.list);
		// The download is finished when the adventures list holds three rows.
		DataSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
	}

	static AlertDialog edit(ListView list, int row) {
		// Clicking a row opens its settings dialog, which is then the latest dialog.
		clickRow(list, row);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String details(ListView list, int row) {
		// The row view is built fresh from the adapter, so the text reflects what is stored now.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtDetails)).getText().toString();
	}

	@Test
	public void listsAProfilePerActivityAndStoresAnEditedOne() {
		ActivityProfiles a = Robolectric.buildActivity(ActivityProfiles.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		// The page shows exactly as many rows as ProfileList holds, and more than one.
		assertEquals(new ProfileList().size(), list.getAdapter().getCount());
		assertTrue(list.getAdapter().getCount() > 1);

		// Time selection 3 and distance selection 2 are stored as 10 s and 10 m, as the query
		// below expects.
		AlertDialog settings = edit(list, 1);
		((Spinner) settings.findViewById(R.id.spinTime)).setSelection(3);
		((Spinner) settings.findViewById(R.id.spinDistance)).setSelection(2);
		settings.findViewById(R.id.rangeColors).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.seekBarBrightness)).setProgress(0);
		press(picker, Dialog.BUTTON_POSITIVE);
		press(settings, Dialog.BUTTON_POSITIVE);
		// The row's adapter id is the profile_id written for it.
		long id = list.getAdapter().getItemId(1);
		assertEquals(id + ",10,10," + Color.BLACK + ";", query("select profile_id, t_interval, d_interval, color from profiles"));
		// The row's detail text shows the new intervals once the dialog is saved.
		assertEquals("Every 10 s or 10 m", details(list, 1));
	}

	@Test
	public void cancelKeepsTheProfileAndAutomaticDistanceStoresTheMinimum() {
		ActivityProfiles a = Robolectric.buildActivity(ActivityProfiles.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		AlertDialog settings = edit(list, 0);
		((Spinner) settings.findViewById(R.id.spinTime)).setSelection(1);
		press(settings, Dialog.BUTTON_NEGATIVE);
		// An empty result means no rows at all, so Cancel wrote nothing.
		assertEquals("", query("select * from profiles"));

		settings = edit(list, 0);
		((Spinner) settings.findViewById(R.id.spinDistance)).setSelection(0);
		press(settings, Dialog.BUTTON_POSITIVE);
		assertEquals("3;", query("select d_interval from profiles"));
	}
}
