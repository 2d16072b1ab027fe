/*
 * Imports a downloaded JSON file: stores user files and text, builds adventures against the
 * primary database, and saves POI groups, POIs and app entries. It then deletes this app's rows
 * from the secondary database's adventures table, reloads the adventures from the file as a list
 * and saves their order. The extent comes from the file's extent object when it parses, and
 * otherwise from the union of the loaded adventures' boxes. It is stored as the adventure boundary
 * preference and returned with the list.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AppList;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DataImporter {
	
	/**
	 * Returns null when the file yields no JSON; after that, each section is optional and skipped
	 * when absent.
	 */
	public static ImportResult importFile(File f) {
		
		JSONObject json = JsonDataObject.getJson(f);
		if (json == null) {
			return null;
		}
		
		readUserData(json);
		ArrayList<Adventure> downloaded = new ArrayList<Adventure>();
		
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		
		JSONObject advs = (JSONObject) getOrNull(json, "advs");
		if (advs != null) {
			for (String key : new JsonKeys(advs.keys())) {
				try {
					JSONObject j = (JSONObject) advs.get(key);
					Adventure a = new Adventure(db, j);
					// Entries that throw or have no positive id are skipped without stopping the
					// loop.
					if (a.getId() > 0) downloaded.add(a);
				} catch (Exception ex) {
				}
			}
		}
		
		// The primary database is closed before the secondary one is opened further down.
		if (db != null) db.close();
		
		JSONObject extentJson = (JSONObject) getOrNull(json, "extent");
		BoundingBox extent = (extentJson != null) ? BoundingBox.fromJson(extentJson) : null;
		
		JSONObject groups = (JSONObject) getOrNull(json, "poi_groups");
		if (groups != null) {
			PoiGroups groupList = new PoiGroups(groups);
			groupList.validateNames();
			groupList.saveAll();
		}
		
		JSONObject pois = (JSONObject) getOrNull(json, "pois");
		if (pois != null) {
			Pois poilist = new Pois(pois);
			poilist.validateNames();
			poilist.saveAll();
		}
		
		JSONObject apps = (JSONObject) getOrNull(json, "apps");
		AppList.save(apps);
		
		if (extent != null) {
			Preferences.getInstance().setAdventureBoundary(extent);
		}
		
		/*
		 * Remove this app's adventures from the secondary database
		 */
		db = DatabaseManager.getAppSecondary();
		db.execSql("delete from adventures where app_id = " + Shared.AppConfig.getUniqueId());
		db.close();
		
		AdventureList l = new AdventureList(f);
		// The boundary is written again here, so with adventures loaded a missing extent is
		// replaced by their union; with none, the file's extent set above stays.
		if (l.size() != 0) {
			l.saveOrder(false);
			
			if (extent == null) {
				for (Adventure a : l) {
					extent = BoundingBox.extendWithAdventure(extent, a);
				}
			}
			
			Preferences.getInstance().setAdventureBoundary(extent);
		}
		
		return new ImportResult(l, extent);
	}
	
	private static Object getOrNull(JSONObject j, String key) {
		try {
			return j.get(key);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * When user_data or its description is absent, null is still passed on to DownloadCache, and
	 * files read before the failure are kept.
	 */
	private static void readUserData(JSONObject json) {
		String userData = null;
		JSONObject files = null;
		
		try {
			JSONObject userDataJson = json.getJSONObject("user_data");
			files = userDataJson.optJSONObject("pdf");
			if (userDataJson != null) {
				userData = userDataJson.getString("description");
			}
		} catch (Exception ex) {
		}
		
		DownloadCache.saveUserFiles(files);
		DownloadCache.saveUserData(userData);
	}
	
	public static class ImportResult {
		private AdventureList adventures;
		private BoundingBox extent;
		
		private ImportResult(AdventureList adventures, BoundingBox extent) {
			this.adventures = adventures;
			this.extent = extent;
		}
		
		public AdventureList getAdventures() {
			return adventures;
		}
		
		public BoundingBox getExtent() {
			return extent;
		}
		
	}

}
