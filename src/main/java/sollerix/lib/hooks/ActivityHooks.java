/*
 * Default hook implementations for the map, project and settings screens. Most methods return a
 * neutral value or do nothing, so a subclass overrides only what it changes. attach stores the
 * ActivityMap that getLaunchIntent uses as context, so attach must run before that call. The
 * record callbacks write a work back through the given database, and resolveUri imports works from
 * a shared file.
 */
package sollerix.lib.hooks;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.exchange.Outcome;
import sollerix.lib.maps.data.adventures.AppTagInfo;
import sollerix.lib.maps.data.adventures.NamedItemList;
import sollerix.lib.maps.layers.RouteSource;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivityProject;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.SignsDatabase;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.Track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.oscim.android.MapView;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityHooks {

	protected ActivityMap map;

	public VersionedDatabase getDataSchema() { return SignsDatabase.create(); }

	public boolean requiresNetwork() { return false; }

	public boolean hasOfflineMode() { return false; }

	/**
	 * Opens the project screen for the chosen work, passing its id and name as extras.
	 */
	public void onProjectSignSelected(ActivityProjects activityProjects, Work work) {
		Intent intent = new Intent(activityProjects, ActivityProject.class);
		intent.putExtra("project_id", work.getId());
		intent.putExtra("project_name", work.getName());
		activityProjects.startActivity(intent);
	}

	public NamedItemList[] wrapAdventures(Context context, NamedItemList itemList) {
		return new NamedItemList[]{itemList};
	}

	public Intent getLaunchIntent() { return new Intent(map, ActivityProjects.class); }

	/**
	 * Returns null by default, so no route layer is built for a track.
	 */
	public RouteSource createTrackLayer(Track track) { return null; }

	/**
	 * Imports a databook (DBX): the XML that ExchangeWriter.exportDatabook writes, behind
	 * FileXorCopier's header (extension, 0x01, 4-byte key) and XOR'ed with that key. Each PROJECT
	 * is stored as a new work, and the list of them is the outcome's value.
	 */
	public Outcome resolveUri(Activity activity, Uri uri) {
		WorkList projects = WorkList.create();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(activity.getContentResolver().openInputStream(uri)));
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			try {
				// Skips header bytes up to and including the first 0x01; a stream that ends first
				// throws, which yields the failure outcome.
				while (in.readByte() != 1) { }
				byte[] key = new byte[4];
				in.readFully(key);
				// The key repeats every four bytes: the body byte at index 5 is XOR'ed with
				// key[1].
				for (int b, i = 0; (b = in.read()) != -1; i++)
					xml.write(b ^ key[i % 4]);
			} finally {
				in.close();
			}
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.toByteArray())).getElementsByTagName("PROJECT");
			// Works go into the current secondary database, which the finally block closes even
			// when parsing a project fails.
			RetryingDatabase db = DatabaseManager.getCurrentSecondary();
			try {
				for (int i = 0; i < nodes.getLength(); i++) {
					Element project = (Element) nodes.item(i);
					// A PROJECT without NAME or COMMENTS throws here; works saved before it stay
					// in the database while the outcome reports failure.
					Work work = new Work(project.getElementsByTagName("NAME").item(0).getTextContent(),
							project.getElementsByTagName("COMMENTS").item(0).getTextContent());
					work.save(db);
					projects.add(work);
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			return new Outcome(false, true);
		}
		return new Outcome(true, projects);
	}

	public void onTabSelected(FragmentActivity activity, int tabIndex) { }

	public boolean isHandlingBack() { return false; }

	/**
	 * Default change handling only saves the work; the removed flag is not consulted.
	 */
	public void onSignRecordChanged(RetryingDatabase database, Work work, boolean removed) { work.save(database); }

	public String transformTitle(String locText) { return locText; }

	public boolean isCompactMode() { return false; }

	public boolean isIncludeArchived() { return false; }

	public AppTagInfo getAppTagInfo() { return null; }

	public void addPreferenceHeaders(ActivityPreference prefs, List<PreferenceActivity.Header> headers) { }

	public void deleteWorkData(RetryingDatabase database, long id) {
		Object[] args = {id};
		// Removes the sign items of every sign in the project, then the project's lqt_points rows;
		// the signs and the project rows themselves are left.
		database.execSql("delete from sign_items where sign_id in (select _id from signs where project_id = ?)", args);
		database.execSql("delete from lqt_points where project_id = ?", args);
	}

	public boolean handleLinkClick(Activity activity, String url, boolean newMap) { return false; }

	public ProductFeatures getDefaultOptions() {
		return new ProductFeatures(true, true, true);
	}

	public void onMapReady(MapView mapView) { }

	public void attach(ActivityMap activity) {
		map = activity;
	}

	public void onHostStart() { }

	/**
	 * Saves the work, then reapplies its current visibility through the same database.
	 */
	public void onSignRecordRemoved(RetryingDatabase database, Work work, boolean added) {
		work.save(database);
		work.applyVisibility(database, work.isVisible());
	}

	public void onActivityReady(Activity activity) { }

	public void onActivityCreated(Activity activity) { }

	public HookConsumer createListController(FragmentActivity activity, ListView listView) { return null; }
}
