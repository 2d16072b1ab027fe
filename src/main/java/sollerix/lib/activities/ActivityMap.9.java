package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.AppEvents;
import sollerix.lib.exchange.share.ShareController;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.activities.AdventureLoader;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureRouteLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.AutoZoomController;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.GestureTileLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SingleMarkerLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.TrackingMarkerItem;
import sollerix.lib.maps.layers.TrackingMarkerLayer;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.MarkerBubble;
import sollerix.lib.maps.track.TrackRecorder;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.SignMarker;
import sollerix.lib.signs.work.WorkLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Map screen activity. It receives tracking, GPS, playback, download, share, project and map input
 * callbacks itself, and several of them share the flags below, so their order matters.
 */
public class ActivityMap extends FragmentActivity implements ActionQueue.Action, AppEvents.AppEventListener,
        AdventureGraph.TouchListener, AvailableUpdatesButton.UpdatesHost, DownloadDialog.DownloadListener,
        ShareController.ShareHost, GpsListener, TrackRecorder.Listener, AdventurePlayer.PlayerListener,
        AdventureLoader.AdventureListener, GestureListener, ProjectSelectDialog.ProjectSelectListener,
        ProjectPickerDialog.ProjectPickListener, Tracker.TrackingListener, TimeReceiver.TimeListener,
        org.oscim.map.c.a, org.oscim.map.c.b {

    private PowerManager.WakeLock wakeLock;
    private ImageDirection directionArrow;
    private TextView directionText;
    private RelativeLayout directionsLayout;
    private TextView distanceText;
    private TextView remainingText;
    private TextView altitudeText;
    private StateButton photoButton;
    private StateButton largePoiButton;
    private StateButton altPhotoButton;
    private StateButton adventureButton;
    private AvailableAdventuresButton availableAdventuresButton;
    private ImageDirection compassArrow;
    private TextView completedText;
    private TextView summaryText;
    private RelativeLayout controlsLayout;
    private TextView adventureName;
    private ImageView trackTypeIcon;
    private VerticalLine verticalLine;
    private AdventureGraph adventureGraph;
    private TextView lengthText;
    private TextView difficultyText;
    public TextView statusText;
    public TextView infoText;
    private TrackingDirections.TrackingTypeEnum trackingType;
    private boolean awaitingFix;
    private boolean followPending;
    /**
     * Becomes true on the first non-network fix and stays true.
     */
    private boolean initialFixReceived;
    private String unitSuffix;
    private String labelPrefix;
    private StatusStatistics statusStatistics;
    private StatusGpsInfo gpsInfoStatus;
    private NumberFormat numberFormat;
    private PopupMenu popupMenu;
    private Tracker tracker;
    private org.oscim.map.c map;
    private GestureTileLayer mapLayers;
    private AutoZoomController autoZoomController;
    private TracksLayer trackLayer;
    private TrackLayer markerLayerHolder;
    private TrackingMarkerLayer<org.oscim.layers.marker.c> wayPointLayer;
    private PoiLayer<org.oscim.layers.marker.c> poiLayer;
    private SignMarkerLayer<org.oscim.layers.marker.c> signMarkerLayer;
    private SingleMarkerLayer<org.oscim.layers.marker.c> adventureRouteLayer;
    private AdventureRouteLayer routeLayer;
    /**
     * Time in ms of the last map event the position handler fully processed; it feeds the 100 ms
     * throttle in both map handlers.
     */
    private long lastRecordedTime;
    /**
     * Re-entry guard for the map event handlers.
     */
    private boolean handlingEvent;
    private long lastUpdateTime;
    /**
     * Set by click code 0 and cleared by code 1; while true, the position handler ignores events.
     */
    private boolean mapMoving;
    private boolean adventureActive;
    private boolean adventureLoaded;
    private boolean firstDirectionShown;
    private boolean autoFollow;
    private Adventure currentAdventure;
    private Poi currentPoi;
    private AdventurePhoto currentPhoto;
    private LqtWorksControl lqtWorksControl;

    /**
     * The 500 ms delay runs runOnUiSafe(true) after the selector is shown and the progress dialog
     * is gone. new Handler() binds to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    public void showAdventures(ArrayList<Adventure> adventures) {
        showAdventureSelector(adventures);
        dismissProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiSafe(true);
            }
        }, 500L);
    }

    /**
     * Closes any open bubble and places the route marker at the start point before the adventure
     * is shown.
     */
    @Override
    public void onStart(AdventurePlayer.PlaybackState state) {
        availableAdventuresButton.setState(false);
        MarkerBubble.hideAll();
        adventureRouteLayer.setPoint(state.point);
        showAdventureOnUi(state);
    }

    /**
     * The route marker moves on the calling thread; the photo or poi display is posted to the UI
     * thread, which alone may touch views.
     */
    @Override
    public void onPoint(final AdventurePlayer.PlaybackState state, Arc arc) {
        adventureRouteLayer.setPoint(state.point);
        notifyArcChanged(state, arc);
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPhotoOrPoi(currentAdventure, state.photo, state.poi);
            }
        });
    }

    @Override
    public void onProjectSelected(Work sign) {
        selectSign(sign);
    }

    /**
     * Reloads the saved row by id so the layer gets the stored track with its points. If the row
     * is missing nothing is added, but show-all is still turned on.
     */
    @Override
    public void onTrackSaved(Track track) {
        RetryingDatabase database = DatabaseManager.getAppPrimary();
        Cursor cursor = database.rawQuery("select * from tracks where _id = " + track.getId(), null);
        if (cursor.moveToFirst()) {
            track = new Track(cursor);
            track.loadPoints(database);
            trackLayer.addTrack(track);
        }
        // Cursor and database are closed on both paths.
        cursor.close();
        database.close();
        trackLayer.setShowAll(true);
    }

    /**
     * Ends a running fix session: leaves screen pinning where enabled, hides the direction and
     * photo/poi controls, re-enables the adventure button and clears the follow flags.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPosition(TrackPoint point) {
        Preferences preferences = Preferences.getInstance();
        // Lock task exists only above API 20; stopping it throws when the screen is not pinned,
        // hence the empty catch.
        if (preferences.isGpsScreenPin() && Build.VERSION.SDK_INT > 20) {
            try {
                super.stopLockTask();
            } catch (Exception ex) {
                // the screen may not be pinned
            }
        }
        updateFollowPosition(point);
        directionsLayout.setVisibility(View.INVISIBLE);
        photoButton.setVisibility(View.GONE);
        largePoiButton.setVisibility(View.GONE);
        altPhotoButton.setVisibility(View.GONE);
        adventureButton.setEnabled(true);
        adventureButton.setVisibility(View.VISIBLE);
        adventureLoaded = false;
        refreshTrackingState();
        awaitingFix = false;
        autoFollow = false;
        Shared.applyAutoRotate(this, true);
        setNavigationActive(false);
        updatePopupButtons();
    }

    /**
     * Null points are ignored. Network or provider-less fixes update status and speed only and
     * never move the position or start a track.
     */
    @Override
    public void onTrackPointData(TrackPoint trackPoint, TrackingData trackingData) {
        if (trackPoint == null) {
            return;
        }
        try {
            String provider = trackPoint.getProvider();
            if (provider == null || provider.equals("network")) {
                // only non-network fixes move the position
            } else {
                checkTrackStart(trackPoint);
                // Center lock is applied once, on the first non-network fix, because
                // initialFixReceived is set right after.
                if (!initialFixReceived && Preferences.getInstance().isCenterLocation()) {
                    setLocationLock(true, false);
                }
                updateFollowPosition(trackPoint);
                initialFixReceived = true;
            }

            ensureShareLocationItem();
            gpsInfoStatus.setStatus(trackPoint);
            // While tracking, the tracker's computed speed is shown; otherwise the fix's own
            // speed.
            statusStatistics.updateSpeed(trackPoint, tracker.isTracking() ? trackingData.getSpeed() : trackPoint.getSpeed());
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
    }

    @Override
    public void onDirections(TrackingDirections directions) {
        // Wait updates are ignored completely. Stopped tears down the navigation UI and returns
        // before any view below is touched.
        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Wait) {
            return;
        }
        TrackType.TrackTypeEnum arcType;
        TrackType.TrackTypeEnum track = TrackType.TrackTypeEnum.None;
        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Stopped) {
            stopAdventureOnUi();
            controlsLayout.setVisibility(View.GONE);
            if (verticalLine != null) {
                verticalLine.setRange(0.0, 1.0);
            }
            setMapMode(MapMode.None);
            resetTracking();
            autoZoomController.setEnabled(false);
            return;
        }
        distanceText.setText(labelPrefix + directions.getElapsedTime() + unitSuffix);
        boolean veryClose = false;
        String message = "";
        // First pick uses the heading. The arc branch below replaces it with one from the bearing
        // and the very-close flag.
        DirectionResources arrow = getResources(directions.getHeading(), veryClose);
        compassArrow.setImageResId(arrow.iconRes);
        Bitmap arrowBitmap;
        // Initializing and TrackingOut rotate the base arrow by the bearing around its centre into
        // a new bitmap of the same size.
        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Initializing) {
            Bitmap original = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            arrowBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(arrowBitmap);
            canvas.rotate(directions.getBearing(), original.getWidth() / 2, original.getHeight() / 2);
            canvas.drawBitmap(original, 0, 0, null);
            message = super.getString(R.string.nav_go_to, directionString(directions.getBearing()), Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
            applyTimestamps(directions.getTimestamp(), -1L);
            setTrackingType(tracker.adjustAccuracy(Tracker.accuracyInitializing, null), directions.getType());
        } else if (directions.getType() == TrackingDirections.TrackingTypeEnum.TrackingOut) {
            trackingType = directions.getType();
            Bitmap original = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
            arrowBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(arrowBitmap);
            canvas.rotate(directions.getBearing(), original.getWidth() / 2, original.getHeight() / 2);
            canvas.drawBitmap(original, 0, 0, null);
            message = super.getString(R.string.nav_go_to, directionString(directions.getBearing()), Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
            applyTimestamps(directions.getTimestamp(), -1L);
            setTrackingType(tracker.adjustAccuracy(Tracker.accuracyTrackingOut, null), directions.getType());
        } else {
            trackingType = directions.getType();
            long distance = directions.getDistance();
            // Inclusive threshold: if minSamples were 10, distances 0 to 10 count as very close
            // and pick the close-range arrow and label.
            veryClose = distance < Tracker.minSamples + 1;
            arrow = getResources(directions.getBearing(), veryClose);
            arrowBitmap = BitmapFactory.decodeResource(super.getResources(), arrow.iconRes);
            Arc arc = directions.getArc();
            Arc nextArc = directions.getSecondArc();
            // The message is only built when a next arc exists. Otherwise it stays empty and the
            // direction text keeps its previous value.
            if (nextArc != null) {
                arcType = TrackType.TrackTypeEnum.fromCode(nextArc.getCategory());
                if (nextArc.isLast()) {
                    // arrive at endpoint
                    message = super.getString(R.string.label_direction_string_end, Long.toString(distance));
                } else if (veryClose) {
                    // close to the turn: only the direction label
                    message = super.getString(arrow.labelRes);
                } else {
                    message = super.getString(R.string.label_direction_string, Long.toString(distance), super.getString(arrow.labelRes), super.getString(arcType.getNameRes()));
                }
                // An active arc's own description replaces the computed message.
                if (arc != null && directions.isActive()) {
                    message = arc.getDescription();
                    applyTimestampsQuiet(directions.getTimestamp(), 0L, true);
                } else if (distance < Tracker.minSamples + 1) {
                    applyTimestamps(directions.getTimestamp(), Tracker.minSamples);
                } else if (distance < Tracker.smallDistance + 1 && distance > Tracker.smallDistance / 2) {
                    applyTimestamps(directions.getTimestamp(), Tracker.smallDistance);
                } else if (distance < Tracker.initialDistance + 1) {
                    int d = Tracker.initialDistance/2;
                }
            }
        }
        directionArrow.setImageBitmap(arrowBitmap);
        // Text changes only for a non-empty message, and only before the first direction is shown
        // or while the directions are active.
        if ((!firstDirectionShown || directions.isActive()) && !TextUtils.isEmpty(message)) {
            directionText.setText(message);
        }
        // Completed part of the route: with duration 600 and end time 150, completed is 450 and
        // remaining is 150.
        long totalTime = directions.getDuration() - directions.getEndTime();
        if (verticalLine != null) {
            verticalLine.setRange(totalTime, directions.getDuration());
        }
        completedText.setText(numberFormat.format(totalTime) + unitSuffix);
        if (remainingText != null) {
            remainingText.setText(numberFormat.format(directions.getEndTime()) + unitSuffix);
        }
        altitudeText.setText(numberFormat.format(directions.getStartPoint().getAltitude()) + unitSuffix);
        Arc arc = directions.getArc();
        if (arc != null) {
            arcType = TrackType.TrackTypeEnum.fromCode(arc.getCategory());
            // A None arc type leaves name and icon unchanged. An icon resource of 0 falls back to
            // the hike icon.
            if (arcType != TrackType.TrackTypeEnum.None) {
                adventureName.setText(arcType.getName());
                int iconRes = arcType.getIconRes();
                if (iconRes == 0) {
                    iconRes = R.drawable.ic_tracktype_hike;
                }
                trackTypeIcon.setImageResource(iconRes);
            }
        }
        controlsLayout.setVisibility(View.VISIBLE);
        currentPhoto = directions.getPhoto();
        if (currentPhoto == null) {
            // hide photo button
            photoButton.setVisibility(View.GONE);
            photoButton.setTag("");
        } else {
            // The tag must be a String; it is only ever set to "" or a photo address.
            String currentTag = (String) photoButton.getTag();
            // A photo is loaded only while the tag is null or empty. Once one is shown, the button
            // keeps it until an update without a photo resets the tag to "".
            if ((currentTag != null && currentTag.length() > 0) || currentPhoto.getAddress().equals(currentTag)) {
                // do nothing
            } else {
                // photo to show, see if it has been loaded (tag == "")
                notifyTrackEvent((long) Tracker.minSamples, false, true, false);
                photoButton.setTag(currentPhoto.getAddress());
                BitmapDrawable photoBitmap = tracker.getCurrentAdventure().getPhoto(currentPhoto, true);
                photoButton.setImageDrawable(photoBitmap);
                photoButton.setVisibility(View.VISIBLE);
            }
        }
        currentPoi = directions.getPoi();
        if (currentPoi == null) {
            largePoiButton.setVisibility(View.GONE);
            largePoiButton.setTag(0);
            altPhotoButton.setVisibility(View.GONE);
        } else {
            // The tag must already hold an Integer; it is set to 0 when no poi is shown, because
            // unboxing a null tag throws.
            int currentTag = (Integer) largePoiButton.getTag();
            // After a poi is shown the tag holds the button's own view id, and 0 after clearing.
            // This tells whether any poi is shown, not which one, so a new poi replaces a shown
            // one only after a poi-less update.
            if (largePoiButton.getId() == currentTag) {
                // do nothing
            } else {
                notifyTrackEvent((long) Tracker.minSamples, true, false, false);
                largePoiButton.setTag(largePoiButton.getId());
                BitmapDrawable photoDrawable = currentPoi.getPhotoBitmap();
                if (photoDrawable != null) {
                    // the poi's photo replaces its icon
                    altPhotoButton.setImageDrawable(photoDrawable);
                    altPhotoButton.setVisibility(View.VISIBLE);
                    largePoiButton.setVisibility(View.GONE);
                } else {
                    Drawable drawable = super.getResources().getDrawable(currentPoi.getImage());
                    largePoiButton.setImageDrawable(drawable);
                    largePoiButton.setVisibility(View.VISIBLE);
                    altPhotoButton.setVisibility(View.GONE);
                }
            }
        }
        // Auto zoom follows the reference point only while initializing or tracking out; every
        // other type turns it off.
        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Initializing || directions.getType() == TrackingDirections.TrackingTypeEnum.TrackingOut) {
            autoZoomController.setEnabled(directions.getReferencePoint());
        } else {
            autoZoomController.setEnabled(false);
        }
    }

    /**
     * Wraps the received points in a new, unsaved track with typeSpeed activity and opens the edit
     * dialog. Only saving is acted on; the other callbacks do nothing.
     */
    @Override
    public void onPointList(TrackPointList pointList) {
        Track adventure = new Track();
        adventure.setPoints(pointList);
        adventure.setActType(Tracker.typeSpeed);
        TrackEditDialog aed = new TrackEditDialog();
        aed.setTrack(adventure, true);
        aed.setButtons(false, false);
        aed.setListener(new TrackEditDialog.TrackEditListener() {
            @Override
            public void onTrackSelected(Track track) {
            }

            @Override
            public void onTrackSaved(Track track, boolean share) {
                saveTrack(track, share);
            }

            @Override
            public void onTrackDeleted(Track track) {
            }

            @Override
            public void onTrackResumed(Track track) {
            }

            @Override
            public void onTrackCancelled(Track track) {
            }
        });
        aed.show(super.ac(), "NewTrack");
    }

    @Override
    public void onPointSelected(WayPoint point) {

    }

    /**
     * Symbol 0 waypoints are treated as track points and never shared. Others become markers, and
     * only these can be shared.
     */
    @Override
    public void onPointSaved(WayPoint wpt, boolean shouldShare) {
        if (wpt.getSymbol() == 0) {
            onTrackPointUpdate(wpt.toTrackPoint());
        } else {
            TrackingMarkerItem item = new TrackingMarkerItem(wpt, this);
            wayPointLayer.addItem(item);
            map.e();
            if (shouldShare) {
                // shareKml takes a list, so a single waypoint is wrapped in its own list.
                WayPointList singleItem = WayPointList.createEmpty();
                singleItem.add(wpt);
                shareKml(wpt.getName(), null, singleItem);
            }
        }
    }

    @Override
    public void onAdventureName(String message) {
        Preferences preferences = Preferences.getInstance();
        if (preferences.isGpsNavigationVibrate()) {
            Vibrator v = (Vibrator) ActivityMap.this.getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                // Delay, then alternating on and off times in ms: 0 delay, buzz 100, pause 85,
                // buzz 100, pause 85, buzz 350, 720 ms in all. -1 means no repeat.
                long[] foot = new long[]{0, 100, 85, 100, 85, 350};
                v.vibrate(foot, -1);
            }
        }
        if (preferences.isGpsNavigationSound()) {
            SoundPlayer.playRaw(this, SoundPlayer.RawType.Arpeggio);
        }
        DialogHelper dialog = new DialogHelper(this);
        dialog.setTitle(message);
        dialog.setPositiveResId(R.string.label_ok);
        dialog.setMessageResId(R.string.msg_adventure_started);
        // The dialog closes itself after 10 seconds if not confirmed.
        dialog.setTimeoutSeconds(10);
        dialog.show();
    }

    /**
     * Skipped while the map is moving or while an earlier event is still being handled. Bubbles
     * close for every event except org.oscim.map.c.f.
     */
    @Override
    public void a(org.oscim.event.a event, org.oscim.core.e point) {
        if (mapMoving) {
            return;
        }
        if (handlingEvent) {
            return;
        }
        long currentTime = 0;
        try {
            if (event != org.oscim.map.c.f) {
                MarkerBubble.hideAll();
            }
            if (tracker == null) {
                return;
            }
            currentTime = Calendar.getInstance().getTimeInMillis();
            // skip updates closer than 100 ms to the previous one
            if (lastRecordedTime > 0 && currentTime - lastRecordedTime < 100L) {
                return;
            }
            // handlingEvent is set only after every early return, so those returns leave it false.
            // Being reset after the catch, an exception cannot leave it stuck.
            handlingEvent = true;
            updateTrackInfo(tracker.getLastPoint(), tracker.getTrackingData(), false);
            resolveTrackPointAt(null, false, point);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logException(ex, ActivityMap.class);
        }
        // Throttled returns exit before this line, so the 100 ms window counts from the last
        // handled event. Handled at 1000 ms, events at 1050 and 1090 are dropped and one at 1100
        // is handled.
        lastRecordedTime = currentTime;
        handlingEvent = false;
    }

    /**
     * Code 2 either drags the recorder's selection or cancels auto follow and resolves the track
     * point. Code 0 sets mapMoving, code 1 clears it, and any other code returns without closing
     * the popup menu.
     */
    @Override
    public void a(org.oscim.event.a event, org.oscim.event.e clickData) {
        if (clickData.a() == 2) {
            if (TrackRecorder.hasSelection()) {
                org.oscim.core.c toPoint = map.k().b(clickData.b(), clickData.c());
                editController.dragTo(toPoint);
                return;
            }
            autoFollow = false;
            if (followPending) {
                awaitingFix = false;
                followPending = false;
                updatePopupButtons();
            }
            if (handlingEvent) {
                return;
            }
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Stored in seconds, while the throttle below compares milliseconds.
            lastUpdateTime = currentTime / 1000L;
            // Same 100 ms window as the other handler, measured from lastRecordedTime, which only
            // that handler writes.
            if (lastRecordedTime > 0 && currentTime - lastRecordedTime < 100L) {
                return;
            }
            handlingEvent = true;
            resolveTrackPoint(null, false);
            updateHintVisibility();
            handlingEvent = false;
        } else {
            if (clickData.a() == 0) {
                mapMoving = true;
            } else {
                if (clickData.a() != 1) {
                    return;
                }
                if (TrackRecorder.hasSelection()) {
                    editController.endDrag();
                    return;
                }
                mapMoving = false;
            }
            popupMenu.dismiss();
        }
    }

    @Override
    public void onPausedChanged(boolean paused) {
        pauseButton.setImageResource(paused ? R.drawable.ic_run : R.drawable.ic_btn_pause_white);
    }

    /**
     * A tap that closes a bubble does nothing else. Points are added only while the recorder holds
     * changes, and the tap is always consumed.
     */
    @Override
    public boolean onMapTap(double x, double y, org.oscim.event.e clickData) {
        closeMenus();
        if (MarkerBubble.hideAll()) {
            return true;
        }
        if (TrackRecorder.isModified()) {
            editController.addPoint(x, y);
        }
        return true;
    }

    /**
     * Coordinate and statistics codes return their setter's result. Every other code reaches the
     * compass part, where an unknown code turns the compass OFF.
     */
    public boolean handleActionItem(final int actionCode) {
        // coordinate and statistics items select a display type, the rest set the compass mode
        if (actionCode == R.id.action_coordinates_type_dd) {
            return setCoordinatesType(Shared.CoordinatesType.DD);
        }
        if (actionCode == R.id.action_coordinates_type_dmm) {
            return setCoordinatesType(Shared.CoordinatesType.DMM);
        }
        if (actionCode == R.id.action_coordinates_type_dms) {
            return setCoordinatesType(Shared.CoordinatesType.DMS);
        }
        if (actionCode == R.id.action_coordinates_type_egsa) {
            return setCoordinatesType(Shared.CoordinatesType.EGSA);
        }
        if (actionCode == R.id.action_coordinates_type_utm) {
            return setCoordinatesType(Shared.CoordinatesType.UTM);
        }
        if (actionCode == R.id.action_statistics_type_a) {
            return setStatisticsType(Shared.StatisticsType.TypeA);
        }
        if (actionCode == R.id.action_statistics_type_b) {
            return setStatisticsType(Shared.StatisticsType.TypeB);
        }
        if (actionCode == R.id.action_statistics_type_c) {
            return setStatisticsType(Shared.StatisticsType.TypeC);
        }
        Compass.Mode mode = Compass.Mode.OFF;
        if (actionCode == R.id.action_compass_disable) {
            mode = Compass.Mode.OFF;
            map.k().a(0.0);
            map.k().b(0.0F);
        } else if (actionCode == R.id.action_compass_enable_2d) {
            map.k().b(0.0F);
            mode = Compass.Mode.C2D;
        } else if (actionCode == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        }
        compass.setMode(mode);
        // The chosen mode is saved. 3D also starts tracking and OFF clears the compass offset.
        Preferences.getInstance().setCompassMode(mode);
        if (mode == Compass.Mode.C3D) {
            startTrackingFromMenu();
        } else if (mode == Compass.Mode.OFF) {
            compass.setOffset(0.0F, 0.0F);
        }
        refreshMapView();
        return true;
    }

    @Override
    public void onSelectProject() {
        ProjectSelectDialog psd = new ProjectSelectDialog();
        psd.setListener((ProjectSelectDialog.ProjectSelectListener) this);
        psd.show(super.ac(), "SelectProject");
    }

    /**
     * Ignored when no adventure is playing.
     */
    @Override
    public void onProgress(int progress) {
        if (activeAdventure == null) {
            return;
        }
        activeAdventure.seek(progress);
    }

    private static class AdventureBundle {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventures;

        AdventureBundle(AdventureList adventure, ArrayList<AdventureMarker> adventures) {
            this.adventure = adventure;
            this.adventures = adventures;
        }
    }

    /**
     * A fresh instance starts with the _0 arrow icon and the _315 label.
     */
    private static class DirectionResources {
        public int iconRes = R.drawable.ic_navigation_arrow_0;
        public int labelRes = R.string.label_direction_string_315;
    }

    private enum CompassMode {
        Compass,
        Coordinates,
        Statistics,
    }

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            onDrawerItemSelected(position, id);
        }
    }

    private class WorkItemListener implements WorkLayer.WorkListener<SignMarker> {

        @Override
        public boolean onTap(int index, SignMarker item) {
            openSign(item.getSign());
            return true;
        }

        @Override
        public boolean onLongPress(int index, SignMarker item) {
            return false;
        }
    }

    /**
     * Photo taps are handled only while tracking or while an adventure is active; otherwise, and
     * for poi markers, the tap is reported as unhandled.
     */
    private class AdventureItemListener implements AdventureMarkerLayer.AdventureTapListener<AdventurePhotoItem> {
        @Override
        public boolean onTap(int index, AdventurePhotoItem item) {
            if (!tracker.isTracking() && !adventureActive) {
                return false;
            }
            showAdventurePhoto(item.getAdventure(), item.getPhoto());
            return true;
        }

        @Override
        public boolean onLongPress(int index, AdventurePhotoItem item) {
            return false;
        }

        @Override
        public boolean onTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, PoiMarker item) {
            return false;
        }
    }

    private class PoiItemListener implements PoiLayer.PoiListener<PoiMarker> {

        @Override
        public boolean onPoiTap(int index, PoiMarker item) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, PoiMarker item) {
            return false;
        }
    }

    /**
     * A plain tap is never handled; only a long press opens the adventure's graph.
     */
    private class AdventureTapListener implements AdventuresLayer.TapListener {

        public boolean handleAdventureTap(int index, AdventureMarker item) {
            showAdventureGraph(item.getAdventure());
            return true;
        }

        @Override
        public boolean onTap(int index, Object item) {
            return ignoreAdventure(index, (AdventureMarker) item);
        }

        public boolean ignoreAdventure(int index, AdventureMarker item) {
            return false;
        }

        // a long press opens the adventure's graph
        @Override
        public boolean onLongPress(int index, Object item) {
            return handleAdventureTap(index, (AdventureMarker) item);
        }
    }

    /**
     * Reports every tap and long press as unhandled.
     */
    private class EmptyLayerListener implements AppMarkerLayer.AppTapListener<AppMarkerItem> {

        @Override
        public boolean onAppTap(int index, AppMarkerItem item) {
            return false;
        }

        @Override
        public boolean onAppLongPress(int index, AppMarkerItem item) {
            return false;
        }
    }
}
