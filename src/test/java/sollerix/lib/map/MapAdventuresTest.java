package sollerix.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import sollerix.adventures.sifnos.AdventureServiceSifnos;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;

@RunWith(RobolectricTestRunner.class)
public class MapAdventuresTest {

	/** The app started behind the licence gate, the adventure list downloaded and imported from the adventures screen. */
	static AdventureList importAdventures() throws Exception {
		AppBase.getInstance().init();
		TestApp.passLicence();
		TestApp.useStubServer();
		ActivityAdventures screen = Robolectric.buildActivity(ActivityAdventures.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityAdventures.class)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.actions_adventures_download);
		ListView list = screen.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The import started the adventure service, which downloads each adventure's details.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(AdventureServiceSifnos.class, started).create().startCommand(0, 1);
		waitFor(() -> new AdventureList().stream().allMatch(Adventure::hasDetails));
		MapScreenTest.bindTracking();
		return new AdventureList();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	static ActivityMap openMap(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), ActivityMap.class);
		return Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
	}

	/** Where the map's running animation ends (VTM's getEndPosition holds the change from the start). */
	static GeoPoint target(ActivityMap map) {
		MapPosition end = map.getMap().getMapPosition(), delta = map.getMap().animator().getEndPosition();
		end.x += delta.x;
		end.y += delta.y;
		return end.getGeoPoint();
	}

	@Test
	public void showsAdventureFromList() throws Exception {
		AdventureList adventures = importAdventures();
		assertEquals(3, adventures.size());
		Adventure adventure = adventures.get(0);
		ActivityMap map = openMap(new Intent().putExtra("ADVENTURES_SOURCE", adventure.getId()));
		waitFor(() -> map.getMap().animator().isActive());
		assertEquals(adventure.getName(), ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString());
		assertTrue(adventure.getBoundingBox().contains(target(map)));
	}

	@Test
	public void playsReversesAndStopsAdventure() throws Exception {
		Adventure adventure = importAdventures().get(0);
		ActivityMap map = openMap(new Intent().putExtra("ADVENTURES_SOURCE", adventure.getId()));
		waitFor(() -> map.getMap().animator().isActive());
		TextView start = map.findViewById(R.id.txtEmulationStart);
		String end = ((TextView) map.findViewById(R.id.txtEmulationStop)).getText().toString();
		map.findViewById(R.id.imgAdventureReverse).performClick();
		assertEquals(end, start.getText().toString());
		map.findViewById(R.id.imgAdventureRunBig).performClick();
		TextView walked = map.findViewById(R.id.txtDistanceLeftBig);
		TextView direction = map.findViewById(R.id.txtAdventureDirection);
		waitFor(() -> walked.getText().toString().matches("[1-9].* m") && !direction.getText().toString().startsWith("Adventure"));
		System.out.println("DBG " + walked.getText() + " / " + direction.getText());
		assertTrue(walked.getText().toString().matches("[1-9].* m"));
		map.findViewById(R.id.imgAdventureRunBig).performClick();
		assertEquals(View.INVISIBLE, map.findViewById(R.id.frameAdventureEmulationBig).getVisibility());
		map.findViewById(R.id.imgAdventureDetailsBig).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(adventure.getId(), details.getLongExtra("adventure_id", 0));
	}
}
