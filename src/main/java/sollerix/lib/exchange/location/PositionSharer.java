/*
 * Builds a text describing a position and sends it through an Android chooser, optionally with a
 * KML export, a map screenshot and a photo. shareLocation formats the coordinates and, when a SIM
 * is present, first offers SMS or share. showShareOptions opens DialogShareOptions, and
 * onShareOptionsChosen then routes to the photo menu, to map capture, or straight to
 * sendShareIntent. Photo requests use startActivityForResult, so the host must pass their results
 * to onPhotoResult or resolvePhotoPath to continue. shareData carries the choices across all of
 * these asynchronous steps.
 */
package sollerix.lib.exchange.location;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.DialogSendTo;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.MgrsFormatter;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.GlScreenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

public class PositionSharer {
    // fields
    private FragmentActivity activity;
    private ShareHost host;
    /**
     * False when the host was null, since the constructor then returns early, or when the activity
     * or map is missing; shareLocation then does nothing.
     */
    private boolean canShare;
    /**
     * True only if a tracker exists and reports suspended; it decides both whether the track box
     * is offered and whether a track can be exported.
     */
    private boolean hasTrack;

    private Map mapView;
    /**
     * Created by showShareOptions and read by every later step, which assume it is not null.
     */
    private ShareData shareData;
    /**
     * Wait dialog opened only on the map path and closed in sendShareIntent just before the
     * chooser starts.
     */
    private AlertDialog shareDialog;

    public PositionSharer(ShareHost host) {
        if (host == null) return;
        this.host = host;
        this.activity = host.getActivity();
        this.mapView = this.host.getMapView().map();

        Tracker tracker = host.getTracker();
        hasTrack = tracker != null && tracker.isSuspended();

        // delete any leftover file
        File f = getPositionFile();
        // Removes a screenshot left over from an earlier share.
        if (f.exists()) f.delete();

        canShare = (activity != null) && (mapView != null);
    }

    // methods
    public void shareLocation(TrackPoint position, Shared.CoordinatesType format) {
        if (!canShare) return;
        if (position == null) return;

        double cLat, cLng;
        String shareMsg;

        cLat = position.getLatitude();
        cLng = position.getLongitude();
        // MGRS output is used as the whole message, with no string-resource template around it.
        if (format == Shared.CoordinatesType.UTM) {
            shareMsg = MgrsFormatter.format(cLat, cLng);
        } else {
            int resId = R.string.label_share_body;
            if (format == Shared.CoordinatesType.EGSA) {
                resId = R.string.label_share_body_egsa;
                CoordinateConverter converter = new CoordinateConverter();
                // The converter puts the longitude-derived value in x and the latitude-derived
                // value in y, so they are written back crosswise. If it returns null, the WGS84
                // degrees are formatted with the EGSA template.
                CoordinateConverter.Point3D p3d = converter.wgs84ToGr87(cLat, cLng);
                // the x-y are corresponding cLng-cLat in converter
                if (p3d != null) {
                    cLat = p3d.y;
                    cLng = p3d.x;
                }
            }
            // The first value is formatted with the flag true and the second with false, filling
            // the template's two placeholders in that order.
            shareMsg = activity.getString(resId, CoordinateFormatter.formatCoordinate(format, cLat, true),
                    CoordinateFormatter.formatCoordinate(format, cLng, false));
        }

        // SMS is offered only when a SIM serial can be read; otherwise sharing goes straight to
        // the options dialog.
        if (!hasSimCard()) {
            showShareOptions(position, shareMsg);
        } else {
            DialogSendTo dlgSendTo = new DialogSendTo();
            final TrackPoint point = position;
            final String message = shareMsg;
            dlgSendTo.setSendToListener(new DialogSendTo.SendToInterface() {
                @Override
                public void onSendToSelected(SendToType selected) {
                    if (selected == SendToType.Share)
                        showShareOptions(point, message);
                    else
                        sendSms(message);
                }
            });
            dlgSendTo.show(activity.getSupportFragmentManager(), "SendTo");
        }
    }

    /**
     * A fresh ShareData each time discards the choices and photo from any earlier share.
     */
    private void showShareOptions(TrackPoint position, String text) {
        shareData = new ShareData();
        shareData.position = position;
        shareData.text = text;

        DialogShareOptions optionsDlg = new DialogShareOptions();
        optionsDlg.setListener(new DialogShareOptions.ShareOptionsListener() {
            @Override
            public void onOptionsChosen(boolean withMap, boolean withPhoto, boolean withTrack) {
                onShareOptionsChosen(withMap, withPhoto, withTrack);
            }
        }, hasTrack);

        optionsDlg.show(activity.getSupportFragmentManager(), "ShareOptions");
    }

    @SuppressLint("DefaultLocale")
    private void sendShareIntent(Bitmap mapBitmap) {
        // The waypoint list always holds exactly the shared position.
        WayPointList wayPoints = WayPointList.createEmpty();
        wayPoints.add(new WayPoint(shareData.position));
        TrackList tracks = null;
        // Recording is stopped before all points are loaded. A track is exported only with at
        // least two points; otherwise tracks stays null and the KML holds just the waypoint.
        if (hasTrack && shareData.withTrack) {
            host.getTracker().stopRecording();
            Track currentTrack = Track.loadAllPoints();
            if (currentTrack.getPoints().size() > 1) {
                tracks = TrackList.createEmpty();
                tracks.add(currentTrack);
            }
        }

        ArrayList<Uri> uris = new ArrayList<>();
        String kmlPath = ExchangeFormat.export(Shared.ExchangeFile.KML, new File(StorageDirs.getExportDir()), tracks,
                wayPoints, "my_position");
        // export returns a path or null; the file is attached only if it actually exists.
        if (kmlPath != null) {
            File kmlFile = new File(kmlPath);
            if (kmlFile.exists()) uris.add(FileUtils.getUriForFile(activity, kmlFile));
        }

        if (mapBitmap != null) {
            File mapFile = saveBitmapToFile(mapBitmap);
            if (mapFile != null && mapFile.exists()) uris.add(FileUtils.getUriForFile(activity, mapFile));
        }

        if (shareData.photo != null && shareData.photo.exists())
            uris.add(FileUtils.getUriForFile(activity, shareData.photo));

        // The action follows the attachment count, e.g. KML plus map gives 2 URIs and
        // SEND_MULTIPLE, KML alone gives SEND, and none gives SEND with text only.
        Intent shareIntent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.label_share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareData.text);
        // EXTRA_HTML_TEXT is added on API 16 and above. Locale.US keeps dots as decimal marks: lat
        // 37.9838, lng 23.7275 and accuracy 12.7 give "geo:37.983800,23.727500;u=12", with the
        // accuracy truncated by the int cast.
        if (Build.VERSION.SDK_INT > 15) {
            String extra =
                    "<html><body><p>" + shareData.text.replace("\n", "<br/>") + String.format(Locale.US,
                            "<br/><br/><a href=\"geo:%.6f,%.6f;u=%s\">%s</a></p></body></html>",
                            shareData.position.getLatitude(), shareData.position.getLongitude(),
                            (int) shareData.position.getAccuracy(),
                            activity.getString(R.string.label_share_body_link));

            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(extra));
        }
        shareIntent.setType("text/html");
        // A single URI goes as one Parcelable, several as a list, matching the action chosen
        // above.
        if (uris.size() == 1)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else if (uris.size() > 1)
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // close the wait dialog shown while the map was captured
        if (shareDialog != null) shareDialog.dismiss();

        // onShareFinished runs right after the chooser is launched, not when the receiving app
        // completes.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.label_share_choose)));
        // notify the listener
        if (host != null) host.onShareFinished();
    }

    @SuppressLint("SetWorldWritable")
    private void prepareFile(File file) {
        try {
            if (file.exists())
                file.delete();

            file.createNewFile();
            file.setWritable(true, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the messaging app with the body filled in and no recipient.
     */
    private void sendSms(String message) {
        Intent sms = new Intent(Intent.ACTION_VIEW);
        sms.setData(Uri.parse("sms:"));
        sms.putExtra("sms_body", message);
        activity.startActivity(sms);
    }

    /**
     * Photo takes priority: the photo path later calls waitThenCapture, which still captures the
     * map if withMap is set. Map alone captures right away, and neither sends with no bitmap.
     */
    private void onShareOptionsChosen(boolean withMap, boolean withPhoto, boolean withTrack) {
        shareData.withMap = withMap;
        shareData.withPhoto = withPhoto;
        shareData.withTrack = withTrack;

        if (withPhoto) {
            attachPhoto();
        } else if (withMap) {
            waitThenCapture();
        } else {
            sendShareIntent(null);
        }
    }

    /**
     * Always writes to the same my_position.png, overwriting it. PNG is lossless, so the quality
     * value 100 does not matter. On IOException it returns null and the share continues without a
     * map.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null) return null;
        File file = getPositionFile();
        if (file.exists()) file.delete();

        FileOutputStream out;
        try {
            out = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    private void waitThenCapture() {
        // withMap is checked again because the photo path also ends here, whatever was chosen.
        if (shareData.withMap) {
            shareDialog = new AlertDialog.Builder(activity).setMessage("\n" + activity.getString(R.string.msg_wait) + "\n")
                    .setCustomTitle(null).show();

            // center the map on the shared position
            MapPosition newPos = mapView.getMapPosition();
            newPos.setPosition(shareData.position.getGeoPoint());
            // The map animates for 1000 ms and capture runs after 2000 ms, leaving about a second
            // after the animation ends. The Handler binds to the calling thread's looper.
            mapView.animator().animateTo(1000L, newPos);
            // wait before capturing the map
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureMap();
                }
            }, 2000);
        } else
            sendShareIntent(null);
    }

    private File getPositionFile() {
        // The export dir string is joined with no separator added, so the file lands inside that
        // directory only if the string ends with one.
        return new File(StorageDirs.getExportDir() + "my_position.png");
    }

    private void captureMap() {
        // The screenshot bitmap arrives through a callback and goes straight to sendShareIntent,
        // which skips the map when it is null.
        GlScreenshot.captureScreen(activity, host.getMapView(), new GlScreenshot.ScreenshotCallback() {
            @Override
            public void onCaptured(Bitmap bitmap) {
                sendShareIntent(bitmap);
            }
        });
    }

    /**
     * A SIM counts as present when its serial is non-empty. A null manager or any exception, such
     * as a denied phone-state permission, gives false.
     */
    private boolean hasSimCard() {
        boolean result = false;
        try {
            TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
            if (telMgr == null) return false;
            String simSerial = telMgr.getSimSerialNumber();
            result = (simSerial != null) && (simSerial.length() != 0);
        } catch (Exception ignored) {
        }
        return result;
    }

    // photo methods
    private void attachPhoto() {
        showPhotoMenu();
    }

    /**
     * Select picture leads to pickPicture and Take picture to capturePicture; other ids are
     * ignored.
     */
    private void showPhotoMenu() {
        ContextMenu popup = new ContextMenu();
        popup.setActivity(activity);
        popup.addItem(R.id.action_select_picture, R.drawable.ic_menu_photo_black, R.string.label_select_picture);
        popup.addItem(R.id.action_take_picture, R.drawable.ic_menu_camera_black, R.string.label_take_picture);
        popup.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int menuId, ContextMenu.CheckState checkState) {
                if (menuId == R.id.action_select_picture)
                    pickPicture();
                else if (menuId == R.id.action_take_picture)
                    capturePicture();
            }
        });

        // This menu uses the framework fragment manager, while the dialogs use the support one.
        popup.show(activity.getFragmentManager(), "CompasContextMenu");
    }

    /**
     * Request code 3002 returns a content URI, which the host passes to resolvePhotoPath.
     */
    private void pickPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_select_picture)),
                3002);
    }

    /**
     * Request code 3001 is answered through onPhotoResult. If no camera app exists or the file
     * cannot be created, it returns silently, no request is started and the share goes no further.
     */
    private void capturePicture() {
        try {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (captureIntent.resolveActivity(activity.getPackageManager()) == null) return;

            // Create the File where the photo should go
            File file = null;
            try {
                file = createImageFile();
            } catch (Exception ex) {
                // Error occurred while creating the File
                AppBase.getInstance().getLogger().logException(ex);
            }

            // Continue only if the File was successfully created
            if (file == null) return;

            if (Build.VERSION.SDK_INT > 19)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(activity, file));
            else
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(activity, file));
            activity.startActivityForResult(captureIntent, 3001);

            // Recorded after launch; onPhotoResult deletes this file if the capture fails.
            shareData.photo = file;
        } catch (Exception e) {
            e.printStackTrace();
            AppBase.getInstance().getLogger().logException(e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() {
        // The pattern gives year, month and day, an underscore, then hours, minutes and seconds,
        // plus .jpg. Two captures in the same second map to the same file, which prepareFile
        // deletes and recreates.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName =  timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File file =  new File(storageDir, imageFileName);
        prepareFile(file);

        return file;
    }

    /**
     * Turns a picked image URI into a file path through the MediaStore DATA column. On API 19 and
     * above, a document id such as "image:42" is split on the colon and "42" is queried as _id in
     * external images. An id with no colon queries the URI itself. If getDocumentId throws, the
     * method returns before waitThenCapture, so nothing is sent.
     */
    public void resolvePhotoPath(Uri uri) {
        if (uri == null) return;
        Cursor cursor;
        String[] proj = {MediaStore.Images.Media.DATA};
        if (Build.VERSION.SDK_INT >= 19) {
            String id;
            try {
                id = DocumentsContract.getDocumentId(uri);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            String[] idParts = id.split(":");
            if (idParts.length > 1) {
                String _id = idParts[1];
                cursor = activity.getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_id=?", new String[]{_id}, null);
            } else {
                cursor = activity.getContentResolver().query(uri, proj, null, null, null);
            }
        } else {
            cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        }

        // The path stays null if the cursor is empty, which leaves shareData.photo unchanged while
        // the flow still continues.
        String path = null;
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
                cursor.close();
            } catch (NullPointerException ignored) {
            }

            if (path != null)
                shareData.photo = new File(path);
        }
        waitThenCapture();
    }

    /**
     * On failure, the empty file prepared for the camera is deleted, so sendShareIntent's exists()
     * check leaves it out. The flow continues either way.
     */
    public void onPhotoResult(boolean result) {
        // cancelled or failed
        if (!result && shareData.photo != null && shareData.photo.exists()) {
            shareData.photo.delete();
        }
        waitThenCapture();
    }

    // classes
    public interface ShareHost {

        FragmentActivity getActivity();

        /**
         * May return null, in which case hasTrack is false.
         */
        Tracker getTracker();

        /**
         * Used both to centre the map and as the view for the screenshot.
         */
        MapView getMapView();

        /**
         * Called once the chooser has been started.
         */
        void onShareFinished();
    }

    /**
     * Holds one share's text, position, checkbox choices and photo file between asynchronous
     * steps; photo stays null until a picture is taken or resolved.
     */
    private class ShareData {
        TrackPoint position;
        String text;
        boolean withMap;
        boolean withPhoto;
        boolean withTrack;
        File photo;
    }

}
