/*
 * Drives the map screen's share actions under Robolectric and checks what leaves the app. It
 * covers three cases: the shared position as chooser text with a KML attachment, a newly saved way
 * point as a KML file, and the refusal to share before a GPS fix. Each test opens the map through
 * MapPointsTest and feeds fixes through MapTrackingTest.fix. After each click it pumps the main
 * looper so dialogs appear and their handlers run. shareWithoutMapOrPhoto is also used by
 * MapTrackingTest, and it expects the share options dialog to be the latest alert dialog when it
 * is called.
 */
package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.storage.StorageDirs;

@RunWith(RobolectricTestRunner.class)
public class MapShareTest {

	@Test
	public void sharesPositionAsTextAndKml() throws Exception {
		ActivityMap map = MapPointsTest.open(new Intent());
		// With a SIM the user is asked first: share or SMS.
		shadowOf((TelephonyManager) map.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8930");
		// The fix has to come before the share item; without it the map answers with the
		// wait-for-fix dialog that refusesShareWithoutFix checks.
		MapTrackingTest.fix(36.97, 24.74);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
		ShadowLooper.idleMainLooper();
		// txtMail is the row of the first dialog that leads on to the share options; the idle that
		// follows shows the options dialog before shareWithoutMapOrPhoto reads it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.txtMail).performClick();
		ShadowLooper.idleMainLooper();
		String file = shareWithoutMapOrPhoto();
		// The started activity is the chooser, and the actual share intent is wrapped inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(map).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Coordinates are written with six decimals, so 36.97 becomes 36.970000 and 24.74 becomes
		// 24.740000.
		assertEquals("My position: 36.970000, 24.740000", share.getStringExtra(Intent.EXTRA_TEXT));
		// The KML goes as the one attachment (its content URI depends on FileProvider's paths, cached per process).
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
		// The KML text is passed as the assertion message, so a failure prints the whole file.
		assertTrue(file, file.contains("24.74"));
	}

	/** OK on the share options with the map and photo unticked; returns the KML that went out. */
	static String shareWithoutMapOrPhoto() throws Exception {
		// Precondition: the share options dialog must be the latest alert dialog when this is
		// called.
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) options.findViewById(R.id.chkMap)).setChecked(false);
		((CheckBox) options.findViewById(R.id.chkPhoto)).setChecked(false);
		// Idling after OK runs the work the click queued, so the KML exists in the export folder
		// when it is read back.
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Read as UTF-8 text so callers can search it for coordinates or track elements.
		return new String(Files.readAllBytes(Paths.get(StorageDirs.getExportDir(), "my_position.kml")), UTF_8);
	}

	/** A new way point saved with "share" ticked goes out as a KML file through the chooser. */
	@Test
	public void sharesSavedWayPointAsKml() throws Exception {
		ActivityMap map = MapPointsTest.open(new Intent());
		// Centres the map at scale 1 << 14 (16384) before adding, since this test gives no GPS
		// fix.
		map.getMap().setMapPosition(36.97, 24.73, 1 << 14);
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
		// The point dialog is polled for rather than expected after a single idle.
		MapAdventuresTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.txtName)).setText("Spring");
		((CheckBox) dialog.findViewById(R.id.chkShare)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The type and the stream are checked on the intent wrapped in the chooser, not on the
		// chooser itself.
		Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/vnd.google-earth.kml+xml", share.getType());
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
		// The export file is named after the point, here Spring.kml.
		String file = new String(Files.readAllBytes(Paths.get(StorageDirs.getExportDir(), "Spring.kml")), UTF_8);
		assertTrue(file, file.contains("<Placemark>") && file.contains("<name>Spring</name>"));
	}

	@Test
	public void refusesShareWithoutFix() throws Exception {
		ActivityMap map = MapPointsTest.open(new Intent());
		// No fix was given, so the share stops at a message dialog.
		map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
		ShadowLooper.idleMainLooper();
		// The expected message is the string with a newline on each side.
		assertEquals("\n" + map.getString(R.string.msg_wait_for_gps_fix_share) + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
