/*
 * Robolectric tests for the data screen: its selection menus, deleting checked rows, exporting
 * checked data to each offered format, and importing KML and GPX files. Before each test,
 * DataSetup.start empties the data tables; tracks are then added with saveTrack, each holding two
 * points. The menu helper clicks an item and idles the main looper so the dialogs it opens are
 * current. Loads and background work are awaited with waitFor, and results are read back as SQL
 * rows rendered "a,b;c,d;".
 */
package sollerix.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.data.DataSetup.clickRow;
import static sollerix.lib.data.DataSetup.dialogList;
import static sollerix.lib.data.DataSetup.exec;
import static sollerix.lib.data.DataSetup.list;
import static sollerix.lib.data.DataSetup.message;
import static sollerix.lib.data.DataSetup.query;
import static sollerix.lib.data.DataSetup.saveTrack;
import static sollerix.lib.data.DataSetup.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.maps.data.list.TrackListFragment;
import sollerix.lib.routing.RouteList;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataTest {

	/**
	 * Empties tracks, waypoints, routes and related tables, so counts in each test cover only its
	 * own rows.
	 */
	@Before
	public void setUp() throws Exception {
		DataSetup.start();
	}

	/**
	 * Idling after the click runs the work the click posted, so the next
	 * ShadowDialog.getLatestDialog() returns the dialog it opened.
	 */
	static void menu(ActivityData a, int id) {
		shadowOf(a).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsTracksSelectsByColourAndTypeAndDeletesChecked() throws Exception {
		// Different colours and activity types give the select-by-colour and select-by-type
		// dialogs two values each to choose from.
		saveTrack("Red walk", Color.RED, 11);
		saveTrack("Blue ride", Color.BLUE, 31);
		ActivityData a = Robolectric.buildActivity(ActivityData.class).setup().get();
		ListView tracks = list(a, TrackListFragment.class);
		// The track list fills asynchronously; both tracks must be listed before the menus act on
		// them.
		waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 2);

		menu(a, R.id.action_select_none);
		assertEquals("0;0;", query("select checked from tracks order by _id"));

		menu(a, R.id.action_select);
		// Row 0 of the select dialog chooses by colour and opens a second list of the colours in
		// use; their order is not fixed, so the row holding RED is found by its item.
		clickRow(dialogList(), 0);
		ListView colours = dialogList();
		waitFor(() -> colours.getAdapter() != null && colours.getAdapter().getCount() == 2);
		clickRow(colours, ((Integer) colours.getAdapter().getItem(0)) == Color.RED ? 0 : 1);
		assertEquals("Red walk,1;Blue ride,0;", query("select name, checked from tracks order by _id"));

		menu(a, R.id.action_select);
		// Row 1 chooses by type; picking 31 checks Blue ride only and unchecks Red walk, so a
		// selection replaces the previous one.
		clickRow(dialogList(), 1);
		ListView types = dialogList();
		waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
		clickRow(types, ((Integer) types.getAdapter().getItem(0)) == 31 ? 0 : 1);
		assertEquals("0;1;", query("select checked from tracks order by _id"));

		menu(a, R.id.action_select_invert);
		menu(a, R.id.action_show_none);
		// Invert turns "0;1;" into Red walk checked only, and show none clears every visible flag.
		assertEquals("1,0;0,0;", query("select checked, visible from tracks order by _id"));

		menu(a, R.id.action_delete_data);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tracks.getAdapter().getCount() == 1);
		assertEquals("Blue ride;", query("select name from tracks"));
		// Deleting the checked Red walk removes its two points too; the 2 left are Blue ride's.
		assertEquals("2;", query("select count(*) from trackpoints"));
	}

	/**
	 * Waits only for the adapter to exist, so this also works when no track is stored.
	 */
	static ActivityData openWithTracks() throws InterruptedException {
		ActivityData a = Robolectric.buildActivity(ActivityData.class).setup().get();
		ListView tracks = list(a, TrackListFragment.class);
		waitFor(() -> tracks.getAdapter() != null);
		return a;
	}

	@Test
	public void exportsCheckedDataAsKmlAndImportsItBack() throws Exception {
		saveTrack("Red walk", Color.RED, 11);
		// The waypoint is stored directly, so the export holds a track and a waypoint.
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		WayPoint spring = new WayPoint(37.02, 24.72, 80);
		spring.setName("Spring");
		spring.save(db);
		db.close();
		ActivityData a = openWithTracks();
		menu(a, R.id.action_select_all);
		menu(a, R.id.action_data_export);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		// untouched, the file takes the offered name
		File kml = new File(StorageDirs.getDataDir(), "KML/" + ((EditText) name.findViewById(R.id.txtName)).getHint());
		name.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The export runs in the background; the test waits until the file appears.
		waitFor(kml::exists);

		// With the tables emptied, any rows found after the import can only have come from the
		// exported file.
		exec("delete from tracks");
		exec("delete from trackpoints");
		exec("delete from wpoints");
		menu(a, R.id.action_import_data);
		ListView files = dialogList();
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getItem(0) != null);
		clickRow(files, 0);
		// A successful import closes the data screen.
		waitFor(a::isFinishing);
		// The subquery counts all trackpoints, which gives 2 here because the imported track is
		// the only one.
		assertEquals("Red walk,2;", query("select name, (select count(*) from trackpoints) from tracks"));
		assertEquals("Spring,37.02,24.72;", query("select name, lat, lon from wpoints"));
		Intent result = shadowOf(a).getResultIntent();
		// The result intent reports a track change and a boundary for the caller to show.
		assertTrue(result.getBooleanExtra("TRACK_CHANGE", false));
		assertNotNull(result.getStringExtra("BOUNDARY_COMMAND"));
	}

	@Test
	public void exportRefusesWhenNothingCheckedAndAsksBeforeReplacingAFile() throws Exception {
		saveTrack("Red walk", Color.RED, 11);
		ActivityData a = openWithTracks();
		menu(a, R.id.action_data_export);
		// saveTrack leaves the track unchecked, so with no selection the export is refused with a
		// message.
		assertEquals("Export no items", message());

		menu(a, R.id.action_select_all);
		File old = new File(ExchangeFormat.getStorageFile(ExchangeFormat.createFormat(Shared.ExchangeFile.KML)), "walks.kml");
		// An empty file already holds the target name in the KML export folder.
		old.createNewFile();
		menu(a, R.id.action_data_export);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.txtName)).setText("walks");
		name.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("walks.kml already exists. Replace it?", message());
		// The file is still empty, because nothing is written until the replace question is
		// answered.
		assertEquals(0, old.length());
	}

	@Test
	public void importOfAFileWithoutDataStoresNothing() throws Exception {
		File empty = new File(StorageDirs.getImportDir(), "empty.gpx");
		empty.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(empty)) {
			// A valid GPX root with no waypoints, routes or tracks.
			w.write("<gpx version=\"1.1\"></gpx>");
		}
		ActivityData a = openWithTracks();
		menu(a, R.id.action_import_data);
		importFirstGpx();
		// Because the screen must stay open, there is no condition to wait for: 50 rounds of
		// idling and 10 ms sleeps give the import time to run before the checks.
		for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
		assertFalse(a.isFinishing());
		assertEquals("0,0;", query("select (select count(*) from tracks), (select count(*) from wpoints)"));
	}

	/** In the open import dialog: GPX type, first file. */
	static void importFirstGpx() throws InterruptedException {
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinImportType)).setSelection(1);
		// Idling lets the file list reload for the newly chosen GPX type.
		ShadowLooper.idleMainLooper();
		ListView files = dialogList();
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getItem(0) != null);
		clickRow(files, 0);
	}

	@Test
	public void importsGpxTrackAndWayPointsAndFramesTheRoute() throws Exception {
		File gpx = new File(StorageDirs.getImportDir(), "trip.gpx");
		gpx.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(gpx)) {
			// One waypoint with a description, a two-point route, and a track split into two
			// segments of one point each.
			w.write("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
					+ "<wpt lat=\"37.02\" lon=\"24.72\"><name>Spring</name><desc>cold</desc></wpt>"
					+ "<rte><name>Ridge</name><rtept lat=\"37.0\" lon=\"24.7\"/><rtept lat=\"37.1\" lon=\"24.8\"/></rte>"
					+ "<trk><name>Walk</name><trkseg><trkpt lat=\"37.0\" lon=\"24.7\"><ele>120.5</ele></trkpt></trkseg>"
					+ "<trkseg><trkpt lat=\"37.01\" lon=\"24.71\"><ele>140</ele></trkpt></trkseg></trk></gpx>");
		}
		ActivityData a = openWithTracks();
		menu(a, R.id.action_import_data);
		importFirstGpx();
		waitFor(a::isFinishing);
		// Both segments land in the one track Walk, with 2 points and elevations 120.5 and 140;
		// the join counts correctly because there is a single track.
		assertEquals("Walk,2,120.5,140;", query("select name, count(*), min(alt), max(alt) from tracks, trackpoints"));
		assertEquals("Spring,cold,37.02,24.72;", query("select name, comment, lat, lon from wpoints"));
		BoundingBox shown = BoundingBox.parse(shadowOf(a).getResultIntent().getStringExtra("BOUNDARY_COMMAND"));
		// 37.1, 24.8 is only on the route, so the framed boundary covers route points as well as
		// the track and the waypoint.
		assertTrue(shown.contains(new TrackPoint(37.1, 24.8)));
	}

	@Test
	public void exportsATrackToEachOfferedFormatAndReadsItBack() throws Exception {
		saveTrack("Red walk", Color.RED, 11);
		ActivityData a = openWithTracks();
		menu(a, R.id.action_select_all);
		Shared.ExchangeFile[] types = Shared.ExchangeFile.getExportTypes();
		// Spinner position i is taken to be types[i], so the spinner lists the export types in
		// getExportTypes order.
		for (int i = 0; i < types.length; i++) {
			menu(a, R.id.action_data_export);
			AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
			((Spinner) name.findViewById(R.id.cboType)).setSelection(i);
			ShadowLooper.idleMainLooper();
			((EditText) name.findViewById(R.id.txtName)).setText("walks");
			name.getButton(Dialog.BUTTON_POSITIVE).performClick();
			// The expected path comes from the format's storage folder and its type-specific safe
			// file name for "walks".
			File file = new File(ExchangeFormat.getStorageFile(ExchangeFormat.createFormat(types[i])), types[i].toSafeFileName("walks"));
			// Export finishes in the background; the success message with the full path marks it
			// done.
			waitFor(() -> message().equals("Data exported to " + file.getAbsolutePath()));
			ExchangeFormat reader = ExchangeFormat.formatForUri(Uri.fromFile(file));
			if (reader == null) { // ZIP is written but not read: its one entry is the KML
				ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
				assertEquals("walks.kml", zip.getNextEntry().getName());
				assertTrue(new Scanner(zip).useDelimiter("\\A").next().contains("<name>Red walk</name>"));
				continue;
			}
			// Reads the file back with the matching reader into empty lists.
			TrackList tracks = TrackList.createEmpty();
			reader.read(new FileInputStream(file), tracks, WayPointList.createEmpty(), new RouteList());
			// The type prefix names the failing format in the assertion message; 37.01 is the
			// latitude of the second point saveTrack stores.
			assertEquals(types[i] + ": Red walk,2,37.01", types[i] + ": " + tracks.get(0).getName() + ","
					+ tracks.get(0).getPointsCount() + "," + tracks.get(0).getPoints().get(1).getLatitude());
		}
	}
}
