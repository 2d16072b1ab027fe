/*
 * Shows favorites, or, when is_near is set, items near a location within a radius chosen on a seek
 * bar. LoadListTask builds the list's adapter off the UI thread. The location comes from intent
 * extras or, failing that, a GpsTracker, and fixes and compass headings keep the adapter's
 * distance and bearing current. Tapping an entry routes by item type to the map or a detail
 * screen; for adventures and POIs the id is held in pendingKind and pendingId, so onResume can
 * refresh that item's favorite flag on return. The activity sits in ActionQueue while open.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adapters.FavoritesAdapter;
import sollerix.lib.maps.data.adapters.ListEntry;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.OrientationTracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityFavorites
		extends BaseActivity
		implements
			ActionQueue.Action,
			GpsListener,
			FavoritesAdapter.PoiActionListener,
			OrientationTracker.HeadingListener {

	/**
	 * Records which kind of detail screen is open, so only that item's favorite state is reloaded
	 * on return.
	 */
	private enum PendingKind { None, Adventure, Poi }

	private GpsTracker locator;
	private boolean nearMe;
	private ListView list;
	private FrameLayout waitFrame;
	private FavoritesAdapter adapter;
	private TextView nearMeInfo;
	private TrackPoint currentPoint;
	private TrackPoint lastPoint;
	/**
	 * Search radius in meters. It starts at 2 km, matching the seek bar's starting index of 1.
	 */
	private int radiusMeters = 2000;
	private PendingKind pendingKind;
	private OrientationTracker distanceWatcher;
	/**
	 * True only when no position came with the intent; only then are the orientation watcher and
	 * GPS started and stopped in onResume and onPause.
	 */
	private boolean locationRequested;
	private long pendingId;

	/**
	 * Called when the adventure details screen asks for a map. An empty poiId adds no
	 * ADVENTURES_POI extra. The activity finishes and also leaves ActionQueue.
	 */
	private void openMapForSource(long adventuresId, String poiId) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_SOURCE", adventuresId);
		if(poiId!=null && poiId.length()>0)
			intent.putExtra("ADVENTURES_POI", poiId);
		startActivity(intent);
		super.finish();
		ActionQueue.remove(this);
	}

	/**
	 * Reads nearMe, currentPoint and radiusMeters on the background thread when the task runs, so
	 * a fix that arrives before then is included. The adapter is attached in onPostExecute on the
	 * UI thread.
	 */
	private class LoadListTask extends AsyncTask<Void, Integer, FavoritesAdapter> {
		private ActivityFavorites owner;

		public LoadListTask(ActivityFavorites owner) {
			this.owner = owner;
		}

		@Override
		protected FavoritesAdapter doInBackground(Void... params) {
			return buildAdapter(params);
		}

		@Override
		protected void onPostExecute(FavoritesAdapter result) {
			applyAdapter(result);
		}

		protected FavoritesAdapter buildAdapter(Void... params) {
			// Only near-me mode passes the location to the constructor; otherwise it gets null.
			return new FavoritesAdapter(owner, nearMe?currentPoint:null, radiusMeters);
		}

		protected void applyAdapter(FavoritesAdapter adapter) {
			setListAdapter(adapter);
		}
	}

	/**
	 * Position and last heading are copied into each new adapter, because it replaces the previous
	 * one. The wait frame is then hidden and the list shown.
	 */
	private void setListAdapter(FavoritesAdapter adapter) {
		this.adapter = adapter;
		adapter.setLocation(currentPoint);
		adapter.setBearing(distanceWatcher.getLastAngle());
		adapter.setListener(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemSelected(position);
			}
		});
		waitFrame.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}

	/**
	 * Started for result with request code 1001, which onActivityResult checks. The pending id
	 * lets onResume refresh the favorite flag afterwards.
	 */
	private void openAdventure(Adventure adventure) {
		pendingKind = PendingKind.Adventure;
		pendingId = adventure.getId();
		Intent intent = new Intent(this, ActivityAdventureDetails.class);
		intent.putExtra("adventure_id", pendingId);
		startActivityForResult(intent, 1001);
	}

	private void openRoute(Route route) {
		route.setVisible(true);
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ROUTE_COMMAND", route.getId());
		startActivity(intent);
		finish();
	}

	private void openSite(Site site) {
		Intent intent = new Intent(this, ActivityLinkPoi.class);
		intent.putExtra("site_id", site.getRowId());
		startActivity(intent);
		finish();
	}

	private void openTrack(Track track) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("TRACK_FOCUS", track.getId());
		startActivity(intent);
		finish();
	}

	private void openTrackMarker(WayPoint waypoint) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("POINT_FOCUS", waypoint.getId());
		startActivity(intent);
		finish();
	}

	/**
	 * A POI whose HtmlPoi has a name opens ActivityLinkPoi and is remembered for the favorite
	 * refresh. Any other POI is shown on the map instead.
	 */
	private void openPoi(Poi poi) {
		if(poi == null)
			return;
		HtmlPoi hp = new HtmlPoi(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
		if(hp.hasName()) {
			pendingKind = PendingKind.Poi;
			pendingId = poi.getId();
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			intent.putExtra("poi_id", hp.getPoiId());
			intent.putExtra("args_lat", hp.getLat());
			intent.putExtra("args_lng", hp.getLon());
			startActivity(intent);
			return;
		}
		onShowOnMap(poi);
	}

	private void showRadiusLabel(int radiusKm) {
		nearMeInfo.setText(""+radiusKm+TrackingData.getLongDistanceUnit());
	}

	/**
	 * Seek bar index i means i+1 km; for example, index 4 gives 5 km and radiusMeters 5000. The
	 * list is hidden behind the wait frame. Without a position it stays hidden until
	 * onLocationChanged loads it.
	 */
	private void onRadiusChosen(int radiusIndex) {
		int radiusKm = 1 + radiusIndex;
		radiusMeters = radiusKm*1000;
		showRadiusLabel(radiusKm);
		waitFrame.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);
		if(currentPoint == null)
			return;
		new LoadListTask(this).execute();
	}

	/**
	 * Header rows ignore taps, and so do items of none of the listed types.
	 */
	private void onItemSelected(int position) {
		ListEntry entry = (ListEntry)adapter.getItem(position);
		if(entry.isHeader())
			return;
		Object item = entry.getItem();
		if(item instanceof Poi)
			openPoi((Poi)item);
		else if(item instanceof Track)
			openTrack((Track)item);
		else if(item instanceof WayPoint)
			openTrackMarker((WayPoint)item);
		else if(item instanceof Adventure)
			openAdventure((Adventure)item);
		else if(item instanceof Route)
			openRoute((Route)item);
		else if(item instanceof Site)
			openSite((Site)item);
	}

	/**
	 * Takes the boundary's farthest distance from the position in km, floors it, adds one, raises
	 * it to at least 5, and subtracts one to get the largest seek bar index. For 12345 m: 12.345
	 * km gives 12+1 = 13, so index 12. For 3000 m: 4 is raised to 5, so index 4. With no boundary
	 * stored the index is 99, which is 100 km.
	 */
	private int computeMaxRadiusIndex() {
		BoundingBox box = Preferences.getInstance().getAdventureBoundary();
		if(box == null)
			return 99;
		double kmMaxRadius = box.maxDistanceTo(currentPoint)/1000.;
		int maxRadius = (int)(kmMaxRadius - kmMaxRadius%1.) + 1;
		if(maxRadius < 5)
			maxRadius = 5;	// Do not allow less than 5 KM
		return maxRadius-1;	// Convert to range 0-n where n=maxIndex
	}

	/**
	 * Headings before the first adapter exists are dropped. Later ones are posted to the UI
	 * thread, because the adapter feeds the list.
	 */
	@Override
	public void onHeadingChanged(final float heading) {
		if(adapter == null)
			return;
		super.runOnUiThread(new Runnable() {
			public void run() {
				adapter.setBearing(heading);
			}
		});
	}

	@Override
	public void onLocationChanged(LocationSource source, TrackPoint point) {
		// Fixes are ignored while the first list is loading. The first fix after that only
		// seeds lastPoint.
		if(adapter == null && (currentPoint != null || !nearMe))
			return;
		// Without an adapter, a fix is accepted only in near-me mode with no position yet.
		// lastPoint is seeded from it and, since currentPoint is still null, it becomes the
		// position and starts the first load.
		if(lastPoint == null)
			lastPoint = point;
		else if(lastPoint.distanceTo(point)>100) {	// Refresh list only when moved more than 100m
			// Moving over 100 m from lastPoint rebuilds the whole list. Smaller moves fall through
			// to the 10 m check below.
			lastPoint = point;
			currentPoint = point;
			new LoadListTask(this).execute();
			return;
		}
		if(currentPoint!=null && currentPoint.distanceTo(point)<10) // ignore moves under 10m
			return;
		// For a 50 m move there is no reload, since that is not over 100 m from lastPoint. It is
		// 10 m or more from currentPoint, so the adapter only gets the new location.
		currentPoint = point;
		if(adapter == null)
			new LoadListTask(this).execute();
		else
			adapter.setLocation(point);
	}

	@Override
	public void onProviderDisabled(LocationSource source, String provider) {}

	@Override
	public void onProviderEnabled(LocationSource source, String provider) {}

	@Override
	public void onStatusChanged(LocationSource source, String provider, int status, Bundle extras) {}

	@Override
	public void onSatellitesChanged(SatelliteList satellites) {}

	@Override
	public void onShowOnMap(Poi poi) {
		if(poi == null)
			return;
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_POI", poi.getId());
		startActivity(intent);
		super.finish();
	}

	@Override
	protected boolean interceptBackPressed() {
		return false;	// Normal back pressed
	}

	/**
	 * Refreshes the favorite flag of the adventure or POI opened last by reloading it by id and
	 * pushing the value into the adapter. Nothing happens without a pending item or an adapter.
	 */
	public void disablePermanentMenuKey() {
		if(pendingKind == PendingKind.None || pendingId == 0L)
			return;
		if(adapter == null)
			return;
		if(pendingKind == PendingKind.Adventure) {
			Adventure adventure = new Adventure(pendingId);
			adapter.updateAdventureFavorite(pendingId, adventure.isFavorite());
			return;
		}
		if(pendingKind == PendingKind.Poi) {
			Poi poi = new Poi(pendingId);
			adapter.updatePoiFavorite(pendingId, poi.isFavorite());
			return;
		}
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void execute() {
		super.finish();
	}

	/**
	 * Only RESULT_OK results from the adventure details screen (1001) are used. A non-zero
	 * ADVENTURES_SOURCE opens the map on that source, with an optional POI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != 1001)
			return;
		if(resultCode != RESULT_OK)
			return;
		Bundle params = data==null?null:data.getExtras();
		if(params == null)
			return;
		long adventursId = params.getLong("ADVENTURES_SOURCE", 0L);
		if(adventursId != 0L)
			openMapForSource(adventursId, params.getString("ADVENTURES_POI", ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingKind = PendingKind.None;
		setContentView(R.layout.activity_favorites);
		super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);

		Intent intent = super.getIntent();
		if(intent != null) {
			nearMe = intent.getBooleanExtra("is_near", false);
			// A zero latitude or longitude counts as no position, so such a point falls back to
			// GPS.
			double lat = intent.getDoubleExtra("latitude", 0.);
			double lng = intent.getDoubleExtra("longitude", 0.);
			if(lat != 0. && lng != 0.)
				currentPoint = new TrackPoint(lat, lng);
		}
        super.setSubtitleRes(nearMe?R.string.action_nearme:R.string.action_favorites);
		// Without a passed position, GPS is started and its current fix is used, which may be
		// null.
		if(currentPoint == null) {
			locationRequested = true;
			locator = new GpsTracker(this);
			locator.start(this, 0, 0.f);
			currentPoint = locator.getTrackPoint();
		}
		waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
		RelativeLayout controls = (RelativeLayout)super.findViewById(R.id.frameNear);
		if(nearMe) {
			nearMeInfo = (TextView)super.findViewById(R.id.txtNearMeInfo);
			nearMeInfo.setText(""+(radiusMeters/1000)+TrackingData.getLongDistanceUnit());
			SeekBar seekBar = (SeekBar)super.findViewById(R.id.seekBarNear);
			// The bar's range comes from the adventure boundary; progress 1 matches the 2 km
			// default.
			seekBar.setMax(computeMaxRadiusIndex());
			seekBar.setProgress(radiusMeters/1000 - 1);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					showRadiusLabel(progress+1);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					onRadiusChosen(seekBar.getProgress());
				}
			});
		} else {
			controls.setVisibility(View.GONE);
		}
		list = (ListView)super.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemSelected(position);
			}
		});
		ActionQueue.push(this);
		distanceWatcher = new OrientationTracker(this, ActivityFavorites.this, 5.f);
		// In near-me mode without a position, no list is loaded here; the first fix loads it
		// through onLocationChanged.
		if(nearMe && currentPoint == null) {
			waitFrame.setVisibility(View.GONE);
			return;
		}
		new LoadListTask(this).execute();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home finishes with RESULT_OK and no data.
		if(item.getItemId() == android.R.id.home)
			return finishWithResultCode(RESULT_OK);
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		// GPS and orientation run only while the activity is visible; onResume restarts them.
		if(locator != null)
			locator.stopUpdates();
		if(locationRequested)
			distanceWatcher.stop();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(locator!=null && !locator.isRunning())
			locator.startListening(this);
		if(locationRequested)
			distanceWatcher.start();
		// The pending item is cleared after one refresh, so later resumes do not reload it.
		disablePermanentMenuKey();
		pendingKind = PendingKind.None;
		pendingId = 0L;
	}
}
