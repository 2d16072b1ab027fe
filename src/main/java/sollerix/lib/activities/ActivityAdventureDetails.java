/*
 * Shows one adventure with a photo pager, a favourite toggle, previous/next navigation and links
 * to map, route and POI screens. onCreate wires the views and starts GPS and orientation tracking,
 * then after 750 ms runs LoadAdventureTask for the intent's current id. That task loads the
 * adventure and its thumbnails off the UI thread, and bindAdventure applies the result. When the
 * NavigationState is empty, bindAdventure starts CollectIdsTask, which fills in ids from the
 * adventure list and passes the state to setSelection so the nav buttons can be updated. Location
 * and heading updates are forwarded to the pager adapter, and opening the map for an adventure,
 * route or POI finishes this activity.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.LocationSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoList;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.adapters.AdventurePagerAdapter;
import sollerix.lib.maps.data.adventures.adapters.BaseAdventureFragment;
import sollerix.lib.maps.data.adventures.adapters.DescriptionFragment;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteDialogFragment;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.NavigationState;
import sollerix.lib.utils.OrientationTracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ActivityAdventureDetails extends BaseActivity implements GpsListener, BaseAdventureFragment.AdventureHost, RouteDialogFragment.RouteDialogCallback, OrientationTracker.HeadingListener
{
    /**
     * Set in onCreate and cleared in onDestroy. The static accessor below returns it, so it is
     * null whenever no instance is alive.
     */
    private static ActivityAdventureDetails instance;
    private GpsTracker locationTracker;
    /**
     * Last accepted fix. It is replaced only when a new fix is at least 10 m from it, or when it
     * is still null.
     */
    private TrackPoint currentPoint;

    /**
     * Reference point for the reload distance. The first fix received sets it, and each reload
     * moves it to the fix that caused the reload.
     */
    private TrackPoint anchorPoint;
    private OrientationTracker sensorMonitor;
    private FrameLayout waitFrame;
    /**
     * Built in onCreate from the intent extra "adventure_id". It is replaced by the state returned
     * from CollectIdsTask.
     */
    private NavigationState selection;
    private View previousButton;
    private View nextButton;
    private View previousDisabledButton;
    private View nextDisabledButton;
    private ImageView favoriteIcon;
    private Adventure adventure;

    /**
     * Thumbnail edge in pixels: the height dimension minus the margin, or the width dimension
     * minus the margin if the height is 0. The background task reads it when building the photo
     * drawables.
     */
    private int thumbSize;
    private AdventurePagerAdapter photoAdapter;

    /**
     * Runs on the UI thread from LoadAdventureTask.onPostExecute. A null adventure (no id, or a
     * failed load) clears the shown adventure and keeps the generic subtitle, and the adapter
     * receives null as well. Either way the wait frame is hidden and the nav buttons are
     * recomputed from the current selection.
     */
    private void bindAdventure(Adventure adventure)
    {
        String subtitle = super.getString(R.string.label_adventures);

        if (adventure != null)
        {
            this.adventure = adventure;
            subtitle = this.adventure.getName();
            refresh();
        }
        else
        {
            this.adventure = null;
        }

        super.setTitle(R.string.app_name);
        super.setSubtitle(subtitle);
        photoAdapter.setAdventure(this.adventure);
        updateNavButtons();
        setWaitVisible(false);

        // Adventure ids are collected only while the selection reports empty, so later loads reuse
        // the collected ids.
        if (!selection.isEmpty())
        {
            return;
        }

        CollectIdsTask task = new CollectIdsTask(this);
        task.execute(selection);
    }

    /**
     * Receives the state filled by CollectIdsTask. The buttons are refreshed because hasPrevious
     * and hasNext depend on the ids it now holds.
     */
    private void setSelection(NavigationState selection)
    {
        this.selection = selection;
        updateNavButtons();
    }

    /**
     * Used when the user accepts the tile download prompt: the download starts first, then the
     * route map opens.
     */
    private void prepareRoute(Route route)
    {
        route.startTileDownload(this);
        openRouteMap(route);
    }

    private void setWaitVisible(boolean visible)
    {
        waitFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sends the route id as the "ROUTE_COMMAND" extra and closes this screen.
     */
    private void openRouteMap(Route route)
    {
        Intent intent = new Intent(this, ActivityMap.class);

        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);
        super.finish();
    }

    public static ActivityAdventureDetails disablePermanentMenuKey()
    {
        return instance;
    }

    /**
     * Flips the in-memory flag first, then writes it to the secondary database if one is returned,
     * then redraws the icon. With no database, only the in-memory flag and the icon change.
     */
    private void toggleFavorite()
    {
        if (adventure == null)
        {
            return;
        }

        adventure.setFavorite(!adventure.isFavorite());

        RetryingDatabase db = DatabaseManager.getAppSecondary();

        if (db != null)
        {
            // Stores 1 or 0 in the row matched by the adventure's database id (getDbId), not by
            // getId.
            db.execSql("update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0") + " where " + "_id" + " = " + adventure.getDbId());
            db.close();
        }

        refresh();
    }

    private void showRouteDialog()
    {
        if (adventure == null)
        {
            return;
        }

        RouteDialogFragment rf = new RouteDialogFragment();

        rf.setAdventure(adventure);
        rf.show(getFragmentManager(), "Routes");
    }

    private void openAdventureMap()
    {
        if (adventure == null)
        {
            return;
        }

        Intent intent = new Intent(this, ActivityMap.class);

        intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
        super.startActivity(intent);
        super.finish();
    }

    /**
     * The wait frame stays visible until bindAdventure hides it after the load. showNext works the
     * same way in the other direction.
     */
    private void showPrevious()
    {
        if (!selection.hasPrevious())
        {
            return;
        }

        setWaitVisible(true);
        LoadAdventureTask task = new LoadAdventureTask(this);

        task.execute(selection.previous());
    }

    private void showNext()
    {
        if (!selection.hasNext())
        {
            return;
        }

        setWaitVisible(true);
        LoadAdventureTask task = new LoadAdventureTask(this);

        task.execute(selection.next());
    }

    /**
     * Each direction has an active and a disabled view, and exactly one of the two is visible. The
     * disabled view shows when the selection has no neighbour in that direction.
     */
    private void updateNavButtons()
    {
        previousDisabledButton.setVisibility(selection.hasPrevious() ? View.GONE : View.VISIBLE);
        previousButton.setVisibility(selection.hasPrevious() ? View.VISIBLE : View.GONE);
        nextDisabledButton.setVisibility(selection.hasNext() ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(selection.hasNext() ? View.VISIBLE : View.GONE);
    }

    /**
     * Heading changes are posted to the UI thread before reaching the adapter as its progress
     * value.
     */
    @Override
    public void onHeadingChanged(final float heading)
    {
        if (photoAdapter == null)
        {
            return;
        }

        super.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                photoAdapter.setProgress(heading);
            }
        });
    }

    /**
     * Example: the first fix becomes the anchor. A later fix 150 m from the anchor moves the
     * anchor there and reloads the current adventure without touching currentPoint or the adapter.
     * Otherwise, a fix 5 m from currentPoint is dropped, while one 20 m away replaces currentPoint
     * and is passed to the adapter.
     */
    @Override
    public void onLocationChanged(LocationSource locationSource, TrackPoint trackPoint)
    {
        if (photoAdapter == null)
        {
            return;
        }

        // Reload once the user has moved more than 100 m away from the anchor point
        if (anchorPoint == null)
        {
            anchorPoint = trackPoint;
        }
        else if (anchorPoint.distanceTo(trackPoint) > 100f)
        {
            anchorPoint = trackPoint;
            LoadAdventureTask task = new LoadAdventureTask(this);

            // An id of 0 makes loadAdventure resolve the id of the adventure currently shown.
            task.execute(0L);

            return;
        }

        // Ignore movements of less than 10 m
        if (currentPoint != null && currentPoint.distanceTo(trackPoint) < 10)
        {
            return;
        }

        currentPoint = trackPoint;

        if (photoAdapter == null)
        {
            LoadAdventureTask task = new LoadAdventureTask(this);

            task.execute();

            return;
        }

        photoAdapter.setTrackPoint(trackPoint);
    }

    @Override
    public void onProviderDisabled(LocationSource locationSource, String s)
    {
    }

    @Override
    public void onProviderEnabled(LocationSource locationSource, String s)
    {
    }

    @Override
    public void onStatusChanged(LocationSource locationSource, String s, int i, Bundle bundle)
    {
    }

    @Override
    public void onSatellitesChanged(SatelliteList satelliteList)
    {
    }

    @Override
    protected boolean interceptBackPressed()
    {
        return false;
    }

    /**
     * Does nothing without a current adventure or a POI. Otherwise it builds an HtmlPoi from the
     * POI's coordinates and TnId. If that has a name, ActivityLinkPoi opens with its id and
     * coordinates and this screen stays open. If not, the POI goes to openPoiOnMap.
     */
    @Override
    public void showPoi(Poi poi)
    {
        if (adventure == null)
        {
            return;
        }

        if (poi == null)
        {
            return;
        }

        HtmlPoi htmlPoi = new HtmlPoi(poi.getLatitude(),
                                      poi.getLongitude(),
                                      poi.getTnId());

        if (htmlPoi.hasName())
        {
            Intent intent = new Intent(this,
                                  ActivityLinkPoi.class);

            intent.putExtra("poi_id", htmlPoi.getPoiId());
            intent.putExtra("args_lat", htmlPoi.getLat());
            intent.putExtra("args_lng", htmlPoi.getLon());
            super.startActivity(intent);
        }
        else
        {
            openPoiOnMap(poi);
        }
    }

    /**
     * A null route only shows the no-routes message. If the tile download service is already
     * active, the route map opens directly. Otherwise the user is asked: yes downloads tiles for
     * the route before opening the map, and no opens the map without downloading.
     */
    @Override
    public void onRouteSelected(final Route route)
    {
        if (route == null)
        {
            super.showMessageRes(R.string.msg_no_routes);

            return;
        }

        if (AdventureTileDownloadService.isActive())
        {
            openRouteMap(route);
        }
        else
        {
            LayoutInflater li = super.getLayoutInflater();

            View view = DialogTitles.createTitleView(li,R.drawable.ic_launcher, super.getString(R.string.app_name));

            new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prepareRoute(route);
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openRouteMap(route);
                    }
                })
                .setCustomTitle(view).show();
        }
    }

    /**
     * A coordinate of exactly 0 on either axis counts as missing. For example, latitude 0 with
     * longitude 2.5 is ignored. Valid POIs go to the map with their id, coordinates, image and
     * name, and this screen closes.
     */
    public void openPoiOnMap(Poi poi)
    {
        if (poi == null)
        {
            return;
        }

        if (poi.getLatitude() == 0 || poi.getLongitude() == 0)
        {
            return;
        }

        Intent intent = new Intent(this, ActivityMap.class);

        intent.putExtra("poi_id", poi.getTnId());
        intent.putExtra("args_lat", poi.getLatitude());
        intent.putExtra("args_lng", poi.getLongitude());
        intent.putExtra("args_img", poi.getImage());
        intent.putExtra("args_name", poi.getName());
        super.startActivity(intent);
        super.finish();
    }

    /**
     * Needs a loaded adventure and a position within its photo list. The viewer receives the
     * absolute path of the file from getAdventurePhoto together with the photo's title and
     * description.
     */
    @Override
    public void showPhoto(int position)
    {
        AdventurePhoto photo = adventure.getPhotos().get(position);
        Intent intent = new Intent(this, ActivityImageViewer.class);

        intent.putExtra("image_filename", Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
        intent.putExtra("image_title", photo.getTitle());
        intent.putExtra("image_description", photo.getDescription());
        super.startActivity(intent);
    }

    @Override
    public void onDismissed()
    {
    }

    @Override
    public Resources getAdventureResources()
    {
        return super.getResources();
    }

    /**
     * Delegates to the pager adapter's previous photo. The next three methods likewise delegate to
     * getNextPhoto, hasPrevious and hasNext. photoAdapter is created in onCreate, so all four need
     * onCreate to have run.
     */
    public DescriptionFragment.PhotoItem getVisibleTiles()
    {
        return photoAdapter.getPreviousPhoto();
    }

    public DescriptionFragment.PhotoItem getOverlayTiles()
    {
        return photoAdapter.getNextPhoto();
    }

    public boolean hasOfflineTiles()
    {
        return photoAdapter.hasPrevious();
    }

    public boolean hasOnlineTiles()
    {
        return photoAdapter.hasNext();
    }

    @Override
    public void onPageLoaded()
    {
    }

    /**
     * Sets the favourite icon from the flag. It is called after binding and after each toggle, and
     * does nothing without an adventure.
     */
    @Override
    public void refresh()
    {
        if (adventure == null)
        {
            return;
        }

        favoriteIcon.setImageResource(adventure.isFavorite() ? R.drawable.ic_start_favorite_on :
                                                               R.drawable.ic_start_favorite_off);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passing null discards any saved state. Together with the empty restore and save
        // overrides below, each creation rebuilds the screen from the intent alone.
        super.onCreate(null);
        setContentView(R.layout.activity_adventure_details);
        locationTracker = new GpsTracker(this);
        locationTracker.start(this,0,0f);
        // Seeds currentPoint so the 10 m filter in onLocationChanged has the tracker's current
        // point to compare the first update against.
        currentPoint = locationTracker.getTrackPoint();
        photoAdapter = new AdventurePagerAdapter(super.getSupportFragmentManager(), this);

        photoAdapter.setPoiListener(new AdventurePagerAdapter.AdventurePoiListener()
        {
            @Override
            public void onPoiSelected(Poi poi)
            {
                ActivityAdventureDetails.this.showPoi(poi);
            }
        });

        ViewPager vp = (ViewPager)super.findViewById(R.id.pager);
        vp.setAdapter(photoAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });
        instance = this;
        // Navigation state starts from the intent's "adventure_id" extra.
        selection = new NavigationState(super.getIntent(), "adventure_id");
        super.enableHomeUp();
        previousDisabledButton = super.findViewById(R.id.imgPreviousD);
        previousButton = super.findViewById(R.id.imgPrevious);

        previousButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showPrevious();
            }
        });

        nextButton = super.findViewById(R.id.imgNext);
        nextDisabledButton = super.findViewById(R.id.imgNextD);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showNext();
            }
        });

        super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openAdventureMap();
            }
        });

        super.findViewById(R.id.imgFavorites).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleFavorite();
            }
        });

        View navigation = super.findViewById(R.id.imgNavigation);

        // The route button responds only when product navigation is enabled. Otherwise it gets the
        // disabled icon and is turned off.
        if (Shared.AppConfig.isProductNavigation())
        {
            navigation.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showRouteDialog();
                }
            });
        }
        else
        {
            ImageView image = (ImageView)super.findViewById(R.id.imgNavigationInner);

            image.setImageResource(R.drawable.ic_start_navigation_disable);
            navigation.setEnabled(false);
        }

        favoriteIcon = (ImageView)super.findViewById(R.id.imgFavoritesInner);
        waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
        Resources res = super.getResources();
        // Example: a height of 120 px and a margin of 8 px give a thumbSize of 112. If the height
        // dimension is 0, the width dimension is used instead.
        int adMargin = res.getDimensionPixelSize(R.dimen.photo_thumb_margin);
        thumbSize = res.getDimensionPixelSize(R.dimen.photo_thumb_height);

        if (thumbSize == 0)
        {
            thumbSize = res.getDimensionPixelSize(R.dimen.photo_thumb_width);
        }

        thumbSize -= adMargin;
        sensorMonitor = new OrientationTracker(this, this, 5f);

        // The wait frame shows at once, and the first load is posted 750 ms later through a
        // handler on this thread, using the selection's current id.
        setWaitVisible(true);
        Handler hand = new Handler();

        hand.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                LoadAdventureTask task = new LoadAdventureTask(ActivityAdventureDetails.this);

                task.execute(selection.getCurrentId());
            }
        }, 750);

        // The pager starts on its second page, index 1.
        vp.setCurrentItem(1);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static reference before teardown so the accessor no longer returns a
        // destroyed activity.
        instance = null;
        Shared.unlockOrientation(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            return super.finishActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the location updates and the orientation sensor and releases the orientation lock.
     * onResume restarts them and locks orientation again, so tracking runs only while the screen
     * is in the foreground.
     */
    @Override
    protected void onPause()
    {
        if (locationTracker != null)
        {
            locationTracker.stopUpdates();
        }

        sensorMonitor.stop();
        Shared.unlockOrientation(this);
        super.onPause();
    }


    /**
     * Restoring is intentionally empty here, matching the discarded state in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    public void onRestoreInstanceState(Bundle inState, PersistableBundle outState)
    {
    }

    @Override
    protected void onResume()
    {
        // Listening restarts only when a tracker exists and is not already running, which avoids a
        // second registration after the start in onCreate.
        if (locationTracker != null && !locationTracker.isRunning())
        {
            locationTracker.startListening(this);
        }

        sensorMonitor.start();
        Shared.lockOrientation(this);
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistableState)
    {
    }

    /**
     * Loads an adventure in doInBackground and hands it to bindAdventure on the UI thread in
     * onPostExecute. It holds the activity so it can read thumbSize and the current adventure.
     */
    private static class LoadAdventureTask extends AsyncTask<Long, Void, Adventure>
    {
        private ActivityAdventureDetails activity;

        public LoadAdventureTask(ActivityAdventureDetails activity)
        {
            this.activity = activity;
        }

        /**
         * Returns null when there is no argument, or when id 0 is given and no usable current
         * adventure id exists. Otherwise it loads the adventure's info, then builds a thumbnail of
         * thumbSize for every photo so the pager can show the images without further loading.
         */
        protected Adventure loadAdventure(Long... selections)
        {
            if (selections == null || selections.length == 0)
            {
                return null;
            }

            long id = selections[0];

            // An id of 0 means: reload the adventure currently shown
            if (id == 0)
            {
                if (activity.adventure == null)
                {
                    return null;
                }

                id = activity.adventure.getId();
            }

            // Also covers a current adventure whose own id is 0.
            if (id == 0)
            {
                return null;
            }

            Adventure adventure = new Adventure(id);

            adventure.loadInfo(false);

            AdventurePhotoList photos = adventure.getPhotos();

            for (int i = 0; i < photos.size(); i++)
            {
                AdventurePhoto photo = photos.get(i);

                photo.setDrawable(adventure.getThumbnail(photo, activity.thumbSize));
            }

            return adventure;
        }

        protected void onAdventureLoaded(Adventure adventure)
        {
            activity.bindAdventure(adventure);
        }

        @Override
        protected Adventure doInBackground(Long... params)
        {
            return loadAdventure(params);
        }

        @Override
        protected void onPostExecute(Adventure adventure)
        {
            onAdventureLoaded(adventure);
        }
    }

    /**
     * Loads the full adventure list, copies each id in list order into the given NavigationState,
     * and returns that same object to setSelection on the UI thread.
     */
    private static class CollectIdsTask extends AsyncTask<NavigationState, Void, NavigationState>
    {
        private ActivityAdventureDetails activity;

        CollectIdsTask(ActivityAdventureDetails activity)
        {
            this.activity = activity;
        }

        protected NavigationState collectAdventureIds(NavigationState... params)
        {
            // With no state passed in there is nothing to fill, and null is returned.
            if (params == null || params.length == 0)
            {
                return null;
            }

            NavigationState selection = params[0];
            AdventureList adventures = new AdventureList(true);
            long[] ids = new long[adventures.size()];

            for (int i = 0; i < ids.length; i++)
            {
                ids[i] = adventures.get(i).getId();
            }

            // The ids keep the order of the adventure list, which is the order that previous and
            // next step through.
            selection.setIds(ids);

            return selection;
        }

        protected void onIdsCollected(NavigationState ids)
        {
            activity.setSelection(ids);
        }

        @Override
        protected NavigationState doInBackground(NavigationState... navigationStates)
        {
            return collectAdventureIds(navigationStates);
        }

        @Override
        protected void onPostExecute(NavigationState navigationState)
        {
            onIdsCollected(navigationState);
        }
    }
}
