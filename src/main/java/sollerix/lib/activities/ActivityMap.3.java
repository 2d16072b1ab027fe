package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.DefaultMapPosition;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.exchange.location.PositionSharer;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.MgrsFormatter;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.DownloadManager;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.ItemMarkerLayer2;
import sollerix.lib.maps.layers.MapLayerUpdater;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.nav.NavMenuList;
import sollerix.lib.nav.NavSpinnerAdapter;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.SignMarkerLayer;
import sollerix.lib.signs.work.SignPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackSaveTask;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignCache;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;

/**
 * Main map screen. It acts as the listener for GPS, tracking, downloads, adventure playback,
 * project dialogs, time changes and map events, so most callbacks arrive here and update the same
 * views.
 */
public class ActivityMap extends FragmentActivity implements PointDialogFragment.PointListener, ActionQueue.Action,
        AdventureGraph.TouchListener, AvailableUpdatesButton.UpdatesHost, DownloadDialog.DownloadListener,
        PositionSharer.ShareHost, GpsListener, TrackRecorder.TrackListener, AdventurePlayer.PlayerListener,
        DownloadManager.AdventureListener, GestureListener, ProjectSelectDialog.ProjectSelectListener,
        ProjectPickerDialog.ProjectPickListener, Tracker.TrackingListener, TimeReceiver.TimeListener,
        org.oscim.map.c.a, org.oscim.map.c.b {

    private org.oscim.map.c map;
    private Shared.CoordinatesType coordinatesType;
    private boolean coordinatesSwitched;
    private MapLayerUpdater mapLayer;
    private AdventureGraph adventureGraph;
    private VerticalLine verticalLine;
    private TextView adventureName;
    private NumberFormat numberFormat;
    private ImageView trackTypeIcon;
    private ImageView adventureSignImage;
    private LinearLayout adventureInfoFrame;
    private TextView adventureDirectionText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView altitudeText;
    private TextView altitudeText2;
    private TextView distanceText2;
    private TextView distanceText3;
    private TextView speedText;
    private TextView altitudeMaxText;
    private TextView accuracyText;
    private TextView bearingText;
    private TextView remainingDistanceText;
    private Compass compass;
    public ImageView bigDirectionImage;
    private boolean mapReady;
    private boolean boundsPending;
    private boolean mapLocked;
    private Tracker tracker;
    private ItemMarkerLayer2<org.oscim.layers.marker.c> markerLayer3;
    private boolean reverseDirection;
    private Adventure currentAdventure;
    private boolean adventureLoaded;
    private org.oscim.layers.tile.buildings.a buildingLayer;
    public TextView lengthText;
    private Poi currentPoi;
    private AdventurePhoto currentPhoto;
    public TextView ascentTimeText;
    public TextView difficultyText;
    public TextView emulationStartText;
    public TextView emulationStopText;
    private ActivityHooks accessChecker;
    private StateButton photoButton;
    private StateButton largePoiButton;
    private StateButton altPhotoButton;
    private MapMode mode = MapMode.None;
    /**
     * Photo and POI overlays each have their own handler and hide runnable, so restarting one
     * overlay's timer never cancels the other's.
     */
    private final Handler photoHandler;
    private final Runnable hidePhotoRunnable;
    private final Handler poiHandler;
    private final Runnable hidePoiRunnable;

    /**
     * Shows an adventure photo or a POI for 2000 before it hides itself. A photo takes priority
     * over a POI when both are given. Without an adventure the photo is ignored, and with neither
     * item nothing changes.
     */
    private void showPhotoOrPoi(Adventure adventure, AdventurePhoto photo, Poi poi) {
        if (adventure == null) {
            photo = null;
        }

        boolean samePhoto = false;

        // A photo counts as the same when its address matches the one on screen. In that case only
        // the hide timer restarts and the drawable is not loaded again.
        if (photo != null && currentPhoto != null) {
            if (currentPhoto.getAddress().equals(photo.getAddress())) {
                samePhoto = true;
            }
        }

        if (poi != null) {
            // A POI counts as the same by id.
            samePhoto = currentPoi != null && currentPoi.getId() == poi.getId();
        }

        if (photo == null && poi == null) {
            return;
        }

        if (photo != null) {
            hideLabels();

            if (!samePhoto) {
                BitmapDrawable drawable = adventure.getPhoto(photo, false);
                photoButton.setImageDrawable(drawable);
                photoButton.setVisibility(View.VISIBLE);
            }

            // da se postavi novi sat
            photoHandler.removeCallbacks(hidePhotoRunnable);
            // Repeated calls keep pushing the hide back, so the photo disappears 2000 after the
            // last call.
            photoHandler.postDelayed(hidePhotoRunnable, 2000);

            currentPhoto = photo;
        } else {
            hideSecondaryButton();

            if (!samePhoto) {
                BitmapDrawable drawable = poi.getPhotoBitmap();

                StateButton hideButton;

                // A POI with no photo bitmap shows its image resource on the large button. One
                // with a bitmap uses the alternate button. The unused button is hidden so only one
                // of them is visible.
                if (drawable == null) {
                    Drawable d = super.getResources().getDrawable(poi.getImage());
                    largePoiButton.setImageDrawable(d);
                    largePoiButton.setVisibility(View.VISIBLE);
                    hideButton = altPhotoButton;
                } else {
                    altPhotoButton.setImageDrawable(drawable);
                    altPhotoButton.setVisibility(View.VISIBLE);
                    hideButton = largePoiButton;
                }

                hideButton.setVisibility(View.GONE);
            }

            poiHandler.removeCallbacks(hidePoiRunnable);
            poiHandler.postDelayed(hidePoiRunnable, 2000);

            currentPoi = poi;
        }
    }

    /**
     * A null adventure drops back to MapMode.None. Otherwise the simulation mode is entered and
     * the info panel is filled. When updateTile is false only the labels change and the map does
     * not move.
     */
    private void showAdventure(Adventure adventure, boolean updateTile) {
        if (adventure == null) {
            onPointSelected(MapMode.None);
            return;
        }

        onPointSelected(MapMode.AdventureSimulation);

        adventureName.setText(adventure.getName());
        adventureGraph.setAdventure(adventure);

        if (verticalLine != null)
            verticalLine.setRange(0, adventure.getLength());

        bigDirectionImage.setImageResource(adventure.getLoop().getIconResource());

        lengthText.setText(TrackingData.formatAltitude(adventure.getLength()));
        ascentTimeText.setText(formatAscent(adventure.getAscentTime()));
        difficultyText.setText(adventure.getDifficulty() + "/5");

        // In reverse direction the start and end labels are swapped.
        if (reverseDirection) {
            emulationStartText.setText(adventure.getHeader().getEnd());
            emulationStopText.setText(adventure.getHeader().getStart());
        } else {
            emulationStartText.setText(adventure.getHeader().getStart());
            emulationStopText.setText(adventure.getHeader().getEnd());
        }

        trackTypeIcon.setImageBitmap(SvgBitmap.fromAdventure(adventure, SvgBitmap.ViewType.Small));

        adventureSignImage.setImageDrawable(TrailSignCache.getSign(adventure.getMarker()));

        if (!updateTile)
            return;

        // Set even when the adventure has no bounding box, so the pending flag does not depend on
        // an animation actually starting.
        boundsPending = true;

        if (adventure.getBoundingBox() != null) {
            double totalDistance = map.j().g().b(adventure.getBoundingBox().d());
            // Animation time is the distance divided by 35, clamped to 1000..3000, and NaN becomes
            // 1000. For example 70,000 gives 2,000; 10,500 gives 300, raised to 1,000; 140,000
            // gives 4,000, capped at 3,000.
            double animationTime = totalDistance / 35.0;

            if (Double.isNaN(animationTime) || animationTime < 1000) {
                animationTime = 1000;
            } else if (animationTime > 3000) {
                animationTime = 3000;
            }

            animateToBounds((long) animationTime, adjustBounds(adventure.getBoundingBox()));
        }

        if (distanceText2 != null)
            distanceText2.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the arc description in the info frame. Nothing happens without a current adventure, an
     * arc, or a non-empty description.
     */
    private void showArcDescription(Arc arc) {
        if (currentAdventure == null)
            return;

        if (arc == null)
            return;

        String desc = arc.getDescription();

        if (desc == null || desc.length() <= 0)
            return;

        adventureInfoFrame.setVisibility(View.VISIBLE);
        // Each '%' in the description becomes a line break, so "a%b" shows as two lines.
        adventureDirectionText.setText(desc.replaceAll("%", "\n"));
        scheduleHideOverlay();
    }

    /**
     * Ignored while the map is locked or when the mode is OFF. Any other mode is applied after
     * 1000, using the mode captured at call time.
     */
    private void setCompassMode(final Compass.Mode mode) {
        if (mapLocked)
            return;

        if (mode == Compass.Mode.OFF) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                compass.setMode(mode);
            }
        }, 1000);
    }

    private void openSign(Sign sign) {
        if (sign == null)
            return;
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra("args_sign_id", sign.getId());
        // Both the current GPS point and the last point are passed, so the sign screen receives
        // two positions.
        intent.putExtra("args_sign_point_gps", tracker.getCurrentPoint());
        intent.putExtra("args_sign_point_cross", getLastPoint());
        super.startActivity(intent);
    }

    private void openWorkItem(WorkItem item) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", item.getId());
        TrackPoint point = tracker.getCurrentPoint();
        putPointExtras(intent, point);
        // Request code 1006 identifies results coming back from the work item screen.
        super.startActivityForResult(intent, 1006);
    }

    private void onUpdate(SignPoint point) {
        Intent intent = new Intent(this, ActivityLqtPoint.class);
        intent.putExtra("id", point.getId());
        TrackPoint track = tracker.getCurrentPoint();
        putPointExtras(intent, track);
        // Request code 1008 identifies results coming back from the point screen.
        super.startActivityForResult(intent, 1008);
    }

    /**
     * Saves the track in a background task behind a progress dialog. The track layer is created
     * only when the task reports onFinished.
     */
    private void saveTrack(final Track track, final boolean openMap) {
        final DownloadProgressDialog fragment = new DownloadProgressDialog();
        fragment.setTitle(getString(R.string.progress_track_title));
        fragment.show(getFragmentManager(), "TrackSaving");
        // A max of 0 is passed while the database is being initialised.
        fragment.setDescriptionAndMax(getString(R.string.progress_init_database), 0);

        TrackSaveTask trackSaveTask = new TrackSaveTask(this, new TrackSaveTask.TrackSaveListener() {

            @Override
            public void onFinished() {
                createTrackLayer(track);
            }

            @Override
            public void onSaved(RetryingDatabase database) {
            }
        }, fragment, openMap);

        trackSaveTask.execute(track);
    }

    /**
     * Updates the coordinate, altitude and, when forced in Track mode, statistics views. Nothing
     * is updated while the map is locked. Any exception is logged and swallowed so a bad point
     * does not break the screen.
     */
    private void updateTrackInfo(TrackPoint point, TrackingData trackingData, boolean force) {
        if (mapLocked)
            return;

        try {
            TrackPoint trackPoint = getLastPoint();

            if (point != null) {
                // When updateDistance rejects the new point, the last known point is shown
                // instead. If both are null nothing is updated.
                if (!updateDistance(point, trackPoint))
                    point = trackPoint;
            } else {
                point = trackPoint;
            }

            if (point == null)
                return;

            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            Shared.CoordinatesType format = coordinatesType;

            if (format == Shared.CoordinatesType.EGSA) {
                // EGSA is used only for longitude 19..30 and latitude 34..43. Outside that box the
                // display falls back to UTM and coordinatesSwitched is set, so the EGSA labels are
                // restored once the position is back inside.
                if (longitude < 19 || longitude > 30 || latitude < 34 || latitude > 43) {
                    format = Shared.CoordinatesType.UTM;
                    updateCoordinateLabels(format);
                    coordinatesSwitched = true;
                } else if (coordinatesSwitched) {
                    updateCoordinateLabels(format);
                    coordinatesSwitched = false;
                }
            }

            if (format == Shared.CoordinatesType.UTM) {
                if (altitudeText != null)
                    altitudeText.setText(MgrsFormatter.format(latitude, longitude));
            } else {
                if (format == Shared.CoordinatesType.EGSA) {
                    CoordinateConverter converter = new CoordinateConverter();
                    CoordinateConverter.Point3D point3D = converter.wgs84ToGr87(latitude, longitude);

                    if (point3D != null) {
                        latitude = point3D.x;
                        longitude = point3D.y;
                    }
                }

                if (latitudeText != null)
                    latitudeText.setText(CoordinateFormatter.formatCoordinate(coordinatesType, latitude, true));

                if (longitudeText != null)
                    longitudeText.setText(CoordinateFormatter.formatCoordinate(coordinatesType, longitude, false));
            }

            if (altitudeText2 != null) {
                int altitude = (int) point.getAltitude();
                // An altitude of 0 with no altitude fix shows as an empty string rather than "0
                // m".
                String text = (altitude == 0 && !point.hasAltitude()) ? "" : altitude + " " + TrackingData.getMeterUnit();

                altitudeText2.setText(text);
            }

            // Without force, only position and altitude are refreshed.
            if (!force)
                return;

            if (mode != MapMode.Track)
                return;

            // numberFormat is shared, so the fraction digits are set before each group. Here 3.456
            // formats as "3.46".
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);

            bearingText.setText(numberFormat.format(trackingData.getSpeed()) + TrackingData.getSpeedUnit());
            remainingDistanceText.setText(numberFormat.format(trackingData.getAccuracy2()) + TrackingData.getSpeedUnit());

            // Whole numbers from here on, so 1234.6 is rounded to 1235.
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setMinimumFractionDigits(0);

            distanceText3.setText(numberFormat.format(trackingData.getIndex()) + TrackingData.getMeterUnit());
            speedText.setText(numberFormat.format(trackingData.getCurrentAltitude()) + TrackingData.getMeterUnit());
            altitudeMaxText.setText(numberFormat.format(trackingData.getMinLatitude()) + TrackingData.getMeterUnit());
            accuracyText.setText(numberFormat.format(trackingData.getMinLongitude()) + TrackingData.getMeterUnit());
        }
        catch (Exception ex) {
            AppBase.getInstance().getLogger().log(ex, ActivityMap.class);
        }
    }

    private void updateActionBar(ActionBar bar) {
        if (bar == null)
            return;

        // A failure to clear the icon is ignored so the title and subtitle are still set.
        try {
            bar.setIcon((Drawable) null);
        } catch (Exception ex) {
        }

        bar.setTitle(DebugFlags.isDebug() ? "-- DEBUG --" : super.getString(R.string.app_name));

        // With maps disabled the subtitle comes from updateSubtitle and configHandler's title is
        // left unchanged.
        if (!AppBase.getInstance().areMapsEnabled()) {
            updateSubtitle();
            return;
        }

        String title = super.getString(R.string.app_name);
        bar.setSubtitle(title);

        if (configHandler != null)
            configHandler.setTitle(title);
    }

    /**
     * Each pair of extras is added only when its point is non-null, so the receiving screen may
     * get neither, one or both.
     */
    private void putPointExtras(Intent intent, TrackPoint point) {
        if (point != null) {
            intent.putExtra("lat", point.getLatitude());
            intent.putExtra("lng", point.getLongitude());
            intent.putExtra("alt", point.getAltitude());
        }

        TrackPoint cp = getLastPoint();

        if (cp != null) {
            intent.putExtra("lat_cross", cp.getLatitude());
            intent.putExtra("lng_cross", cp.getLongitude());
        }
    }

    /**
     * Applies every command found in the launch arguments; a null bundle does nothing. Missing
     * numeric extras read as 0, so only non-zero (or positive) ids trigger an action.
     */
    private void handleArguments(final Bundle args) {
        if (args == null) {
            return;
        }

        final long trailSource = args.getLong("ADVENTURES_SOURCE", 0);

        // The link is opened after a 500 delay, and runOnUiThread keeps the call on the UI thread.
        if (trailSource != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openAdventureFromLink(trailSource, args.getString("ADVENTURES_POI", ""));
                        }
                    });
                }
            }, 500);
        }
        long poiId = args.getLong("ADVENTURES_POI", 0);

        if (poiId != 0) {
            showPoi(poiId);
        }
        String poi = args.getString("ADVENTURES_POI_STRING");

        if (poi != null && poi.length() > 0) {
            Poi p = new Poi(poi);
            showPoi(p);
        }
        long trackId = args.getLong("TRACK_FOCUS");

        if (trackId > 0) {
            showTrack(trackId);
        }
        long pointId = args.getLong("POINT_FOCUS");

        if (pointId > 0) {
            showTrackPointLocation(pointId);
        }
        long routeId = args.getLong("ROUTE_COMMAND");
        if (routeId > 0) {
            Route route = Route.getCurrent();

            // The current route is reused only when its id matches. Otherwise the route is loaded
            // by id, and its bounds are scaled by 1.1 before animating.
            if (route == null || route.getId() != routeId)
                route = new Route(routeId);
            animateToBounds(1000, route.getBounds().scale(1.1));
        }

        final String fileName = args.getString("FILE_OPEN");
        if (fileName != null && fileName.length() > 0) {
            importDataFile(fileName);
        }

        double lat, lng;

        lat = args.getDouble("args_lat");
        lng = args.getDouble("args_lng");

        // A position is applied only when both coordinates are non-zero.
        if (lat != 0 && lng != 0) {
            int img = args.getInt("args_img", 0);

            // With no image, the map moves to the point, using the zoomed variant when a zoom is
            // given. With an image, a dummy POI is created and shown at that point instead.
            if (img == 0) {
                int zoom = args.getInt("args_zoom", 0);

                if (zoom > 0) {
                    animateToPointRotated(1000, new org.oscim.core.c(lat, lng), zoom);
                } else {
                    animateToPoint(1000, new org.oscim.core.c(lat, lng));
                }
            } else {
                Poi marker = Poi.dummy(args.getString("args_name", ""), lat, lng, img);
                showPoi(marker);
            }
        }

        FcmMessage data = args.getParcelable("USER_LOCATION");

        if (data != null) {
            handleMessage2(data);
        }

        // The boundary command is handled last, after all other arguments.
        handleBoundaryCommand(args);
    }

    /**
     * Exports the tracks and waypoints as KML to the export directory, then offers the file to
     * other apps through a chooser with the KML MIME type.
     */
    private void shareKml(String title, TrackList trackList, WayPointList waypoints) {
        String fileName = ExchangeFormat.export(Shared.ExchangeFile.KML,
                new File(StorageDirs.getExportDirectory()), trackList, waypoints, title);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(this,
                new File(fileName)));
        intent.setType("application/vnd.google-earth.kml+xml");
        startActivity(Intent.createChooser(intent, super.getString(R.string.label_share_choose)));
    }

    /**
     * Start position precedence: the saved map position first, then a valid stored adventure
     * boundary, then the default position. The last two are animated after 2000. boundsPending is
     * set only in the first two cases.
     */
    private void setupMap(MapView mapView) {
        map = mapView.a();

        org.oscim.core.e mapCenter = Preferences.getMapPosition();

        // The saved position is applied at once only when both its h() and i() are non-zero.
        if (mapCenter.h() != 0 && mapCenter.i() != 0) {
            map.a(mapCenter);
            boundsPending = true;
            return;
        }

        final BoundingBox restoredBounds = Preferences.getInstance().getAdventureBoundary();

        if (restoredBounds != null && restoredBounds.isValid()) {
            boundsPending = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            map.m().a(1000, restoredBounds);
                        }
                    });
                }
            }, 2000);
        } else {
            final org.oscim.core.e position = DefaultMapPosition.create();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            map.m().a(1000, position);
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * A null layer is ignored. The layer is disabled before it is removed, and any failure during
     * removal is swallowed.
     */
    private void removeLayer(org.oscim.layers.d layer) {
        if (layer == null)
            return;

        try {
            layer.a(false);
            map.l().remove(layer);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Clears the track and marker layers and moves the map to the given area.
     */
    private void updateDownloadLayer(boolean normal, BoundingBox bounds) {
        // Nothing happens unless normal is true. The layers are cleared even when no bounds are
        // given.
        if (!normal)
            return;

        if (trackLayer != null)
            trackLayer.clearPoints();

        if (markerLayer2 != null)
            markerLayer2.clearItems();

        if (bounds == null)
            return;

        map.m().a(bounds);
    }

    /**
     * Refreshes the path work controls and shows those matching the path type.
     */
    private void updatePathWorks(boolean showPathWorks, PathWorks.PathType pathType) {
        if (pathWorksControl != null) {
            pathWorksControl.refresh();

            if (showPathWorks) {
                // PathType.Both shows both controls. Each control is refreshed even when it ends
                // up hidden.
                boolean visible = pathType == PathWorks.PathType.Normal
                        || pathType == PathWorks.PathType.Both;

                pathWorksControl.setVisibility(visible
                        ? View.VISIBLE : View.GONE);
            } else {
                pathWorksControl.setVisibility(View.GONE);
            }
        }

        if (lqtWorksControl != null) {
            lqtWorksControl.refresh();

            if (showPathWorks) {
                boolean visible = pathType == PathWorks.PathType.Lqt
                        || pathType == PathWorks.PathType.Both;

                lqtWorksControl.setVisibility(visible
                        ? View.VISIBLE : View.GONE);
            } else {
                lqtWorksControl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The spinner changes only when it exists, access requires network and maps are enabled.
     */
    private void updateActivityTypes(TrackingActivity.ActivityType[] allowedTypes) {
        if (navigationSpinner == null) {
            return;
        }

        if (!accessChecker.requiresNetwork())
            return;

        if (!AppBase.getInstance().areMapsEnabled()) {
            return;
        }

        TrackingActivity.ActivityType selectedType = Preferences.getInstance().getActivityType();

        // An empty allowed list builds the full menu. Otherwise the selected type is passed
        // through appendActivityType before the menu is built.
        if (allowedTypes.length == 0) {
            NavMenuList source = TrackingActivity.buildMenu(selectedType);
            navigationSpinner.setAdapter(new NavSpinnerAdapter(this, source),
                    source.getSelected());
        } else {
            allowedTypes = appendActivityType(allowedTypes, selectedType);
            NavMenuList source = TrackingActivity.buildMenu(allowedTypes, selectedType);
            navigationSpinner.setAdapter(new NavSpinnerAdapter(this, TrackingActivity.buildMenu(allowedTypes, selectedType)),
                    source.getSelected());
        }
    }

    /**
     * Persists the choice and shows only the matching panel. A type other than A, B or C leaves
     * all three hidden. Always returns true.
     */
    private boolean setStatisticsType(Shared.StatisticsType type) {
        statisticsType = type;
        Preferences.getInstance().setStatisticsType(type);

        infoLayout.setVisibility(View.INVISIBLE);
        gpsInfoStatus.setVisibility(View.INVISIBLE);
        statusStatistics.setVisibility(View.INVISIBLE);

        if (type == Shared.StatisticsType.TypeA) {
            infoLayout.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeB) {
            gpsInfoStatus.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeC) {
            statusStatistics.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * A tap is not consumed. A long press opens the adventure graph.
     */
    private class AdventureTapListener implements ItemMarkerLayer2.ItemTapListener {

        @Override
        public boolean onTap(int i, Object object) {
            return ignoreAdventure(i, (AdventureMarker) object);
        }

        @Override
        public boolean onLongPress(int i, Object object) {
            return handleAdventureTap(i, (AdventureMarker) object);
        }

        public boolean handleAdventureTap(int i, AdventureMarker adventureMarker) {
            showAdventureGraph(adventureMarker.getAdventure());
            return true;
        }

        public boolean ignoreAdventure(int i, AdventureMarker adventureMarker) {
            return false;
        }
    }

    /**
     * A tap is not consumed. A long press starts the adventure.
     */
    private class AdventureMarkerListener implements AdventureMarkerLayer2.ItemListener {
        @Override
        public boolean onTap(int i, Object object) {
            return onAdventureTapDefault(i, (AdventureMarker) object);
        }

        @Override
        public boolean onLongPress(int i, Object object) {
            return onAdventureTap(i, (AdventureMarker) object);
        }

        public boolean onAdventureTap(int i, AdventureMarker adventureMarker) {
            startAdventure(adventureMarker.getAdventure());
            return true;
        }

        public boolean onAdventureTapDefault(int i, AdventureMarker adventureMarker) {
            return false;
        }
    }

    /**
     * Never consumes taps or long presses on POIs.
     */
    private class AdventureItemTapListener implements PoiMarkerLayer.PoiListener<PoiMarker> {
        @Override
        public boolean onPoiTap(int i, PoiMarker poiMarker) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int i, PoiMarker poiMarker) {
            return false;
        }
    }

    private class AdventureItemListener implements AdventureMarkerLayer.AdventureTapListener<AdventurePhotoItem> {
        @Override
        public boolean onTap(int i, AdventurePhotoItem photoItem) {
            // A photo opens only while recording or while an adventure is active. Otherwise the
            // tap is passed on.
            if (tracker.isRecording() || adventureActive) {
                showAdventurePhoto(photoItem.getAdventure(), photoItem.getPhoto());
                return true;
            }
            return false;
        }

        @Override
        public boolean onLongPress(int i, AdventurePhotoItem photoItem) {
            return false;
        }

        @Override
        public boolean onTap(int i, PoiMarker photoItem) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker photoItem) {
            return false;
        }
    }

    /**
     * A tap opens the sign screen for the marker's sign. Long presses are not consumed.
     */
    private class WorkItemListener implements SignMarkerLayer.MarkerListener<SignMarker> {

        @Override
        public boolean onTap(int itemPosition, SignMarker item) {
            openSign(item.getSign());
            return true;
        }

        @Override
        public boolean onLongPress(int itemPosition, SignMarker item) {
            return false;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            onDrawerItemSelected(i, l);
        }
    }

    /**
     * Never consumes taps or long presses.
     */
    private class EmptyLayerListener implements AppMarkerLayer.AppTapListener<AppMarkerItem> {

        @Override
        public boolean onAppTap(int i, AppMarkerItem item) {
            return false;
        }

        @Override
        public boolean onAppLongPress(int i, AppMarkerItem item) {
            return false;
        }
    }

    /**
     * The current screen mode. Track-mode statistics are drawn only in Track.
     */
    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack;
    }

    /**
     * Holds an adventure list together with its markers so both travel as one value.
     */
    private static class AdventureBundle {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventures;

        AdventureBundle(AdventureList adventureList, ArrayList<AdventureMarker> adventureMarkers) {
            this.adventure = adventureList;
            this.adventures = adventureMarkers;
        }
    }
}
