package sollerix.lib.hooks;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.exchange.Outcome;
import sollerix.lib.maps.data.adventures.AppTagInfo;
import sollerix.lib.maps.data.adventures.NamedItemList;
import sollerix.lib.maps.layers.RouteSource;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.SignsDatabase;
import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.List;

import org.oscim.android.MapView;

public class ActivityHooks {

	protected ActivityMap map;

	public VersionedDatabase getDataSchema() { return SignsDatabase.create(); }

	public boolean requiresNetwork() { return false; }

	public boolean hasOfflineMode() { return false; }

	public void onProjectSignSelected(ActivityProjects activityProjects, Work work) { }

	public NamedItemList[] wrapAdventures(Context context, NamedItemList itemList) {
		return new NamedItemList[]{itemList};
	}

	public Intent getLaunchIntent() { return null; }

	public RouteSource createTrackLayer(Track track) { return null; }

	public Outcome resolveUri(Activity activity, Uri uri) { return new Outcome(false, true); }

	public void onTabSelected(FragmentActivity activity, int tabIndex) { }

	public boolean isHandlingBack() { return false; }

	public void onSignRecordChanged(RetryingDatabase database, Work work, boolean removed) { }

	public String transformTitle(String locText) { return locText; }

	public boolean isCompactMode() { return false; }

	public boolean isIncludeArchived() { return false; }

	public AppTagInfo getAppTagInfo() { return null; }

	public void addPreferenceHeaders(ActivityPreference prefs, List<PreferenceActivity.Header> headers) { }

	public void deleteWorkData(RetryingDatabase database, long id) { }

	public boolean handleLinkClick(Activity activity, String url, boolean newMap) { return false; }

	public ProductFeatures getDefaultOptions() {
		return new ProductFeatures(true, true, true);
	}

	public void onMapReady(MapView mapView) { }

	public void attach(ActivityMap activity) {
		map = activity;
	}

	public void onHostStart() { }

	public void onSignRecordRemoved(RetryingDatabase database, Work work, boolean added) { }

	public void onActivityReady(Activity activity) { }

	public void onActivityDestroyed(Activity activity) { }

	public HookConsumer createListController(FragmentActivity activity, ListView listView) { return null; }
}
