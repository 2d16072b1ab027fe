/*
 * Shows an Android dialog for creating, editing or viewing a map waypoint: its name, comment,
 * icon, coordinates, altitude and an attached picture. A caller passes the point to configure or
 * configureWithTracks, and onCreateDialog then builds the views from it. The OK, Cancel and Delete
 * actions read the fields back into the point, write to the wpoints table through DatabaseManager
 * and report to a PointListener. Camera and gallery requests go out through startActivityForResult
 * and come back in onActivityResult. The static SavedState copies the point, mode and picture path
 * so a recreated fragment can restore them at the start of onCreateDialog.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.MgrsFormatter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.OptionListAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointAdapter;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gestisce l'inserimento/modifica di un punto su mappa
 */
public class PointDialogFragment extends android.support.v4.app.DialogFragment {

    // attributi e membri privati
    private PointListener listener;
    /**
     * The waypoint on show. readFields, applyLocationType and loadPicture change it in place, and
     * every PointListener call is handed this same object.
     */
    private WayPoint point;
    /**
     * When true, the dialog has no "keep position" option, locate button or Delete button. It
     * shows the share checkbox, ignores back and outside touches, and a blank name falls back to
     * the hint.
     */
    private boolean readOnly;
    /**
     * Candidate position from configureWithTracks. It may be null, and then its option is left out
     * of the location spinner.
     */
    private TrackPoint gpsPoint;
    private TrackPoint crossPoint;
    /**
     * Path of the picture being captured or picked. createPictureFile gives it a "file:" prefix,
     * while a gallery pick stores getImagePath's result, which may be null. loadPicture drops
     * everything up to the first colon.
     */
    private String imageUri;

    /**
     * This is static so it outlives a recreated fragment instance, whose own fields start empty.
     * configureWithTracks creates it, and savePoint and deletePoint clear it. onCreateDialog(Bundle) calls
     * isSaved on it in read-only mode, so it must not be null there.
     */
    private static SavedState savedState;

    /**
     * Host activity, set at the start of onCreateDialog. Dialog, content resolver and orientation
     * helpers all use it, so they need onCreateDialog to have run.
     */
    private Activity activity;
    /**
     * Icon id picked in colorSpinner. readFields copies it into the point's symbol and savePoint
     * stores it as the last icon. It is 1 until the spinner reports a selection.
     */
    private int colorIndex = 1;
    /**
     * This is false only after readFields rejects an empty name, and only until savePoint or
     * onDismiss sets it back to true.
     */
    private boolean saveOnDismiss = true;
    /**
     * True while SavedState.save reads the fields, so no alert is shown and no field is cleared.
     */
    private boolean quietRead;

    /**
     * In UTM mode this one field holds the whole grid reference, and latitudeEdit is hidden.
     */
    private EditText longitudeEdit;
    private EditText latitudeEdit;
    private EditText altitudeEdit;
    private TextView nameView;
    private TextView commentView;
    private Spinner colorSpinner;
    private Spinner typeSpinner;
    private WayPointAdapter colorAdapter;
    /**
     * Options of the location spinner. Ids are 0, 1 or 2, but positions depend on which options
     * were added.
     */
    private OptionListAdapter.OptionList typeList;
    private ImageView pictureView;
    private CheckBox shareCheck;

    /**
     * configureWithTracks sets this from whether gpsPoint was given. The default true only holds
     * if it is never called.
     */
    private boolean hasGps = true;
    private boolean hasCross = true;
    /**
     * Read from preferences in onCreateDialog. Only DD leaves the coordinate fields editable and
     * parsed back by readFields.
     */
    private Shared.CoordinatesType coordinatesType;

    /**
     * Legge una coordinata da un campo di input
     * Visualizza un messaggio d'errore se il valore non può essere letto
     */
    private double readCoordinate(EditText edit, int message) {
        // A failed parse leaves 0, so callers cannot tell bad text from a typed 0. Both count as
        // rejected. For example, "abc" throws, result stays 0, and the field is cleared with an
        // alert.
        double result = 0;
        try {
            String text = edit.getText().toString();
            // A comma, with or without a following space, becomes a dot. "45, 5" and "45,5" both
            // read as 45.5.
            result = Double.parseDouble(text.replace(", ", ".").replace(',', '.'));
        } catch (Exception e) {
        }
        // SavedState.save sets quietRead, so a background read never clears a field or pops up an
        // alert.
        if (result == 0 && !quietRead) {
            edit.setText("");
            showMessage(message);
        }
        return result;
    }

    @SuppressLint("NewApi")
    private String getImagePath(final Uri uri) {
        if (uri == null)
            return null;

        String filePath = null;
        String filePathColumn[] = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;

        if (Build.VERSION.SDK_INT >= 19) {
            String wholeID;
            try {
                // Any exception here ends the lookup with null; no direct query is tried.
                wholeID = DocumentsContract.getDocumentId(uri);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // Split at colon, use second item in the array
            String[] idParts = wholeID.split(":");
            // A document id such as "image:42" is split at the colon, and "42" is matched against
            // _ID in external images. An id without a colon queries the Uri itself.
            if (idParts.length > 1) {
                String id = idParts[1];

                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = activity.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                filePathColumn, sel, new String[]{id}, null);
            } else {
                cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
            }
        } else {
            cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        }

        // The cursor is closed in finally. An empty result or a missing column leaves filePath
        // null.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Visualizza in numero le cordinate nel formato scelto
     */
    private void updateCoordinateViews() {
        // The point, not the fields, is the source. applyLocationType relies on this after
        // changing the point.
        double lat = point.getLat();
        double lon = point.getLon();

        if (coordinatesType == Shared.CoordinatesType.UTM) {
            // UTM puts the whole MgrsFormatter string into the longitude field. The hidden
            // latitude field stays untouched.
            longitudeEdit.setText(MgrsFormatter.format(lat, lon));
        } else {
            if (coordinatesType == Shared.CoordinatesType.EGSA) {
                CoordinateConverter converter = new CoordinateConverter();
                // Converts with wgs84ToGr87 and shows y as latitude and x as longitude. A null
                // result leaves the WGS84 values on show.
                CoordinateConverter.Point3D gr87 = converter.wgs84ToGr87(lat, lon);
                if (gr87 != null) {
                    lat = gr87.y;
                    lon = gr87.x;
                }
            }
            latitudeEdit.setText(CoordinateFormatter.formatCoordinate(coordinatesType, lat, true));
            longitudeEdit.setText(CoordinateFormatter.formatCoordinate(coordinatesType, lon, false));
        }

        // readFields only parses DD back, so other formats are shown read-only. Each
        // onCreateDialog inflates new views, so nothing needs re-enabling.
        if (coordinatesType != Shared.CoordinatesType.DD) {
            longitudeEdit.setEnabled(false);
            latitudeEdit.setEnabled(false);
        }

        // The altitude is shown as an integer. readFields parses it back with Integer.parseInt.
        altitudeEdit.setText(Integer.toString(point.getAlt()));
    }

    /**
     * Applica la posizione relativa al tipo indicato
     */
    private void applyLocationType(int position) {
        // The ids come from onCreateDialog(Bundle): 0 keeps the current position, 1 uses the GPS point and 2
        // uses the cross point.
        int type = typeList.get(position).getId();

        // Id 0 ("keep position") changes nothing, so fields typed by the user survive.
        if (type == 0)
            return;

        TrackPoint trackPoint;

        if (type == 1)
            trackPoint = gpsPoint;
        else
            trackPoint = crossPoint;

        // If the chosen source is null, the other one is used. For example, id 1 with no gpsPoint
        // takes crossPoint. With both null, nothing changes.
        if (trackPoint == null)
            trackPoint = (type == 1) ? crossPoint : gpsPoint;

        if (trackPoint == null)
            return;

        point.setLat(trackPoint.getLatitude());
        point.setLon(trackPoint.getLongitude());
        // The cast truncates toward zero, so 123.9 becomes 123.
        point.setAlt((int)trackPoint.getAltitude());

        // The point is updated first so the refresh shows the new position. This overwrites
        // anything typed into the coordinate fields.
        updateCoordinateViews();
    }

    /**
     * Seleziona l'icona del puntatore
     */
    private void setColorIndex(long colorIndex) {
        // The spinner id is a long, and the cast keeps its low 32 bits.
        this.colorIndex = (int) colorIndex;
    }

    /**
     * Mostra l'immagine associata al punto
     */
    private void showPicture(File pictureFile) {
        // Opens ActivityImageViewer on the absolute path, flagged as a local file.
        Intent intent = new Intent(activity, ActivityImageViewer.class);
        intent.putExtra("image_filename", pictureFile.getAbsolutePath());
        intent.putExtra("is_local", true);
        super.startActivity(intent);
    }

    /**
     * Carica una immagine e la imposta come immagine di riferiento per il punto selezionato
     */
    private void loadPicture(String uriString) {
        // Accepts "file:/path" or a plain path. "file:/sdcard/Pictures/a.jpg" becomes
        // "/sdcard/Pictures/a.jpg". A path with no colon, or a colon at index 0, is used as it is.
        try {
            // Null or empty clears the point's picture and restores the camera icon.
            if (TextUtils.isEmpty(uriString)) {
                point.setImage("");
                pictureView.setImageResource(R.drawable.ic_btn_camera);
                return;
            }
            int pos = uriString.indexOf(":");
            if (pos > 0) {
                uriString = uriString.substring(pos + 1);
            }

            File destFile = new File(uriString);
            // A missing file returns with the point's image and the view unchanged.
            if (!destFile.exists()) {
                return;
            }
            FileUtils.scanFile(destFile);

            Bitmap bitmap;
            int height = 48;
            int width = 48;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uriString, options);

            int ratioWidth = options.outWidth / width;
            int ratioHeight = options.outHeight / height;
            // Takes the smaller of the two integer ratios to a 48-pixel target. For 4000x3000 that
            // is min(83, 62) = 62. The decoder rounds that down to 32, giving about 125x93. Images
            // under 48 pixels give 0, which the decoder treats as 1.
            int ratio = Math.min(ratioWidth, ratioHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = ratio;
            bitmap = BitmapFactory.decodeFile(uriString, options);

            // Only a decodable file is recorded as the point's image. Otherwise the image is
            // cleared.
            if (bitmap != null) {
                point.setImage(uriString);
                pictureView.setImageBitmap(bitmap);
            } else {
                point.setImage("");
                pictureView.setImageResource(R.drawable.ic_btn_camera);
            }
        } catch (Exception ex) {
            // Errors are logged, and the point and view stay as they were when the failure
            // happened.
            ex.printStackTrace();
            AppBase.getInstance().getLogger().logError(ex, this.getClass());
        }
    }

    /**
     * Imposta il punto in visualizzazione sulla mappa e notifica l'evento
     */
    private void selectPoint() {
        // A hidden point is made visible both in memory and in the wpoints row before listeners
        // are told.
        if (!point.isVisible()) {
            point.toggleVisible();
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            db.execSql("update wpoints set visible = 1 where _id = " + point.getId());
            db.close();
        }
        if (listener != null) {
            listener.onPointSelected(point);
        }
        // In read-only mode the dialog stays open after the listener is notified.
        if (readOnly) {
            return;
        }
        super.dismiss();
    }

    /**
     * Restituisce il nome dell'eventuale file immagine se memorizzata sulla memoria del dispositivo
     */
    private File getPictureFile() {
        // Returns null for no point, an empty path or a file that no longer exists.
        // showPictureMenu uses this to hide the Show item.
        if (point == null) {
            return null;
        }
        String picturePath = point.getImage();
        if (picturePath == null || picturePath.length() == 0) {
            return null;
        }
        File pictureFile = new File(picturePath);

        // mostra il file solo se fisicamente esistente
        if (pictureFile.exists()) {
            return pictureFile;
        }
        return null;
    }

    /**
     * Visualizza un messaggio
     */
    private void showMessage(int message) {
        // Opens a separate alert above this dialog, titled with the app name. Its OK button only
        // closes it.
        View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setCustomTitle(titleView)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Prepara il file per la memorizzazione
     */
    private void prepareFile(File file) {
        // Recreates the file empty and writable by everyone, since the camera app writes the
        // capture into it. Failures are swallowed, so the caller still gets the File.
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            file.setWritable(true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Mostra il menu relativo all'immagine associata al punto
     */
    private void showPictureMenu() {
        // The file is captured when the menu opens, and the Show action uses that value.
        final File pictureFile = getPictureFile();
        boolean hasPicture = (pictureFile != null);
        PopupMenu popupMenu = new PopupMenu(activity, pictureView);

        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.picture, menu);
        if (!hasPicture) {
            menu.findItem(R.id.action_show_picture).setVisible(false);
        }

        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.action_select_picture) {
                            selectPicture();
                        } else if (id == R.id.action_take_picture) {
                            takePicture();
                        } else if (id == R.id.action_show_picture) {
                            showPicture(pictureFile);
                        }
                        // Returning true marks every click as handled, whichever item it was.
                        return true;
                    }
                });
        popupMenu.show();
    }

    /**
     * Salva un'immagine dalla fotocamera
     */
    private boolean takePicture() {
        try {
            boolean ret = false;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens unless some app can handle the capture intent. In that case the
            // method returns false.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // createPictureFile also sets imageUri, which onActivityResult reads back for
                    // request 2001.
                    photoFile = createPictureFile();
                } catch (Exception e) {
                    AppBase.getInstance().getLogger().logError(e, this.getClass());
                }
                if (photoFile != null) {
                    Uri uri = Build.VERSION.SDK_INT > 19 ? FileUtils.getUriForFile(activity, photoFile) : FileUtils.getUriForFile(activity, photoFile);
                    // EXTRA_OUTPUT asks the camera app to write the full image to this Uri instead
                    // of returning a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, 2001);
                    ret = true;
                }
                // Fields are stored before the camera opens. If the host is recreated meanwhile,
                // onCreateDialog restores the point, mode and imageUri.
                if (savedState != null) {
                    savedState.save(this);
                }
            }
            // True only when the camera activity was actually started.
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppBase.getInstance().getLogger().logError(ex, this.getClass());
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private File createPictureFile() {
        // The name uses the yyyyMMdd_HHmmss pattern plus ".jpg" inside the public Pictures
        // directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = timeStamp + ".jpg";
        File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File result = new File(storageDirectory, fileName);
        prepareFile(result);
        // The "file:" prefix is removed again by loadPicture and by onActivityResult.
        imageUri = "file:" + result.getAbsolutePath();
        return result;
    }

    /**
     * Selezione un'immagine dalla galleria
     */
    private void selectPicture() {
        // Offers a chooser for any image type. The answer arrives as request 2002 with a content
        // Uri, which getImagePath resolves.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)), 2002);
    }

    /**
     * Interpreta il contenuto dei diversi campi editabili
     */
    private boolean readFields() {
        // Validates everything first and only then writes to the point, so an early return leaves
        // it untouched.
        String name = nameView.getText().toString();
        // A read-only point may keep the suggested name shown as the hint.
        if (readOnly && name.length() == 0) {
            name = nameView.getHint().toString();
        }
        // Each early return leaves every field of the point unchanged and reports false.
        if (name.length() == 0) {
            if (!quietRead) {
                showMessage(R.string.alert_name);
                saveOnDismiss = false;
            }
            return false;
        }

        // For non-DD formats the fields are disabled, so the point's own coordinates are kept.
        double latitude = point.getLat();
        double longitude = point.getLon();

        if (coordinatesType == Shared.CoordinatesType.DD) {
            // A value of exactly 0 counts as unreadable, and the point is not changed.
            latitude = readCoordinate(latitudeEdit, R.string.alert_latitude);
            if (latitude == 0) {
                return false;
            }
            longitude = readCoordinate(longitudeEdit, R.string.alert_longitude);
            if (longitude == 0) {
                return false;
            }
        }

        int altitude;
        try {
            // Empty or non-integer altitude text becomes 0 rather than a rejection. For example,
            // "12.5" gives 0.
            altitude = Integer.parseInt(altitudeEdit.getText().toString());
        } catch (Exception e) {
            altitude = 0;
        }

        point.setName(name);
        point.setComment(commentView.getText().toString());
        // The symbol comes from the spinner's colorIndex, not from the point's earlier symbol.
        point.setSymbol(colorIndex);
        point.setAlt(altitude);
        point.setLat(latitude);
        point.setLon(longitude);
        return true;
    }

    /**
     * Conferma il salvataggio del punto e notifica l'evento
     */
    private void savePoint() {
        // A refused field keeps the dialog open; readFields has shown why.
        if (!readFields()) {
            return;
        }
        // With symbol 0 the database and preferences are skipped, but the dialog still closes and
        // the listener is still told.
        if (point.getSymbol() != 0) {
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            point.save(db);
            db.close();
            // The icon is remembered as the default for the next read-only point (see onCreateDialog(Bundle)).
            Preferences.getInstance().setLastPointIcon(colorIndex);
        }
        // Clearing savedState stops a later onCreateDialog from restoring this finished edit.
        saveOnDismiss = true;
        savedState = null;

        // Without a listener, the point is still written but the dialog stays open.
        if (listener == null) {
            return;
        }
        // The dialog is dismissed before the listener runs, so the listener sees it closed.
        super.dismiss();
        listener.onPointSaved(point, shareCheck.isChecked());
    }

    /**
     * Copia le coordinate negli appunti in formato numerico
     */
    @SuppressWarnings("deprecation")
    private void copyCoordinates() {
        // Copies the text on show, not the point's values. DD gives "45.5, 9.2, 120", while UTM
        // gives "grid, altitude".
        String text = (coordinatesType != Shared.CoordinatesType.UTM)? latitudeEdit.getText().toString() + ", " : "";
        text += longitudeEdit.getText().toString() + ", ";
        text += altitudeEdit.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) AppBase.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("coordinates", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(AppBase.getContext(), R.string.action_copy_coordinates_msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Annulla le modifiche e notifica l'evento
     */
    private void cancelEdit() {
        // The fields are not read. Changes already made to the point by the location spinner or by
        // loading a picture stay in it.
        if (listener != null) {
            listener.onPointCancelled(point);
        }
        super.dismiss();
    }

    /**
     * Chiede conferma per eliminare il punto
     */
    private boolean confirmDelete() {
        // The question is asynchronous; deletion happens only in the Yes callback.
        View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setCustomTitle(titleView)
                .setMessage(activity.getString(R.string.msg_delete_point, point.getName()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePoint();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        // The method returns before the user answers, so false tells nothing about the choice.
        return false;
    }

    /**
     * Elimina il punto e notifica l'evento
     */
    private void deletePoint() {
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        // Removes the row by id, then notifies, clears savedState and closes. deletePoint
        // dismisses the dialog itself.
        db.execSql("delete from wpoints where _id = " + point.getId());
        db.close();

        if (listener != null) {
            listener.onPointDeleted(point);
        }
        savedState = null;
        super.dismiss();
    }

    /**
     * Inizializza la maschera di inserimento/gestione del punto
     */
    @SuppressWarnings("deprecation")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is stored first because every helper below uses it.
        activity = super.getActivity();
        // Runs before anything reads point, readOnly or imageUri. After recreation these fields
        // are empty and restore fills them. Before any save it does nothing.
        if (savedState != null) {
            savedState.restore(this);
        }

        // Locked here and unlocked in onDismiss, so the screen cannot rotate while the dialog is
        // open.
        Shared.lockOrientation(activity);
        // The preference is stored as a numeric string and parsed into a type code.
        coordinatesType = Shared.CoordinatesType.fromCode(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput()));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dialog_point, null);

        // Ids must match applyLocationType, but positions shift. A read-only point with only a
        // cross point has id 2 at position 0.
        typeList = OptionListAdapter.OptionList.create();
        if (!readOnly) {
            typeList.add(0, getString(R.string.point_stop));
        }
        if (hasGps) {
            typeList.add(1, getString(R.string.point_gps));
        }
        if (hasCross) {
            typeList.add(2, getString(R.string.point_cross));
        }
        // With no option at all, the whole location frame is hidden and typeSpinner stays null.
        if (typeList.size() == 0) {
            dialogLayout.findViewById(R.id.framePoint).setVisibility(View.GONE);
        } else {
            OptionListAdapter typeAdapter = new OptionListAdapter(activity, typeList);
            typeSpinner = (Spinner) dialogLayout.findViewById(R.id.spinLocationType);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int index, long id) {
                    applyLocationType(index);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // A Spinner reports its first selection once laid out, so the first option is applied
            // on opening. For a read-only point with GPS, that replaces the point's position.
            typeSpinner.setAdapter(typeAdapter);
        }
        nameView = (TextView) dialogLayout.findViewById(R.id.txtName);
        // A fresh read-only point gets the last used icon and shows its name only as a hint. After
        // a restore, the name is real text.
        if (readOnly && !savedState.isSaved()) {
            point.setSymbol(Preferences.getInstance().getLastPointIcon());
            nameView.setHint(point.getName());
        } else {
            nameView.setText(point.getName());
        }

        commentView = (TextView) dialogLayout.findViewById(R.id.txtComment);
        commentView.setText(point.getComment());

        longitudeEdit = (EditText) dialogLayout.findViewById(R.id.txtX);
        latitudeEdit = (EditText) dialogLayout.findViewById(R.id.txtY);
        altitudeEdit = (EditText) dialogLayout.findViewById(R.id.txtZ);

        // UTM shows a single "xy:" field, hiding the latitude field and its label.
        if (coordinatesType == Shared.CoordinatesType.UTM) {
            ((TextView) dialogLayout.findViewById(R.id.lblX)).setText("xy:");
            latitudeEdit.setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.lblY).setVisibility(View.GONE);
        }
        // Must follow the findViewById calls, because it writes into these fields.
        updateCoordinateViews();

        colorAdapter = new WayPointAdapter(activity, readOnly);
        colorSpinner = (Spinner) dialogLayout.findViewById(R.id.spinnerColor);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int index, long id) {
                setColorIndex(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Selecting the point's symbol makes the spinner report it, which sets colorIndex.
        colorSpinner.setSelection(colorAdapter.positionOf(point.getSymbol()));
        ImageView locateButton = (ImageView) dialogLayout.findViewById(R.id.imgSelectPoint);
        if (readOnly) {
            locateButton.setVisibility(View.GONE);
        } else {
            locateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPoint();
                }
            });
        }
        ImageView copyButton = (ImageView) dialogLayout.findViewById(R.id.imgCopy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCoordinates();
            }
        });

        pictureView = (ImageView) dialogLayout.findViewById(R.id.imgCamera);
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureMenu();
            }
        });

        shareCheck = (CheckBox) dialogLayout.findViewById(R.id.chkShare);
        // The share flag passed to onPointSaved is only offered for read-only points.
        shareCheck.setVisibility(readOnly ? View.VISIBLE : View.GONE);

        // imposta il layout
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        // A null listener here, plus a replacement on the button in onShow, keeps OK from closing
        // the dialog automatically. That lets savePoint keep it open on bad input.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelEdit();
            }
        });
        if (!readOnly) {
            builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmDelete();
                }
            });
        }
        if (readOnly) {
            // Consuming the BACK key-up keeps back from closing a read-only dialog.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int kc, KeyEvent e) {
                    return (kc == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP);
                }
            });
        }
        // visualizza l'immagine di riferimento
        loadPicture(point.getImage());
        // visualizza la finestra di dialogo sopra la sreen
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, point.getName()));
        final AlertDialog dialog = builder.create();
        // These flags go on the dialog itself. Together with the key listener, they make a
        // read-only dialog close only through its buttons.
        dialog.setCancelable(!readOnly);
        dialog.setCanceledOnTouchOutside(!readOnly);
        // The keyboard starts hidden so the form is visible when it opens.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePoint();
                    }
                });
                Button deleteButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // confirmDelete returns false, so this handler only shows the
                        // confirmation, and deletePoint closes the dialog itself.
                        if (confirmDelete()) {
                            savedState = null;
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Imposta la classe/activity che riceverà gli eventi del dialogo
     */
    public void setListener(PointListener listener) {
        // onAttach replaces this when the host activity implements PointListener, so the later of
        // the two calls wins.
        this.listener = listener;
    }

    /**
     * Prepara l'oggetto in input
     */
    public void configure(WayPoint point, boolean readOnly) {
        // Without track points, the location spinner offers only "keep position", or nothing in
        // read-only mode.
        configureWithTracks(point, readOnly, null, null);
    }

    @SuppressWarnings("hiding")
	public void configureWithTracks(WayPoint point, boolean readOnly, TrackPoint gpsPoint, TrackPoint crossPoint) {
        // A fresh SavedState discards any earlier one. This must run before the dialog is shown,
        // since onCreateDialog reads it.
        savedState = new SavedState();
        this.point = point;
        this.readOnly = readOnly;

        this.gpsPoint = gpsPoint;
        this.crossPoint = crossPoint;

        this.hasGps = this.gpsPoint != null;
        this.hasCross = this.crossPoint != null;
    }

    /**
     * Imposta la classe/activity che riceverà gli eventi del dialogo
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The instanceof check means the cast cannot fail.
            if (activity instanceof PointListener) {
                listener = (PointListener) activity;
            }
        } catch (ClassCastException ex) {
        }
    }

    /**
     * Visualizza l'immagine
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Request 2001 is the camera. On success the prepared file is loaded; otherwise the
            // point's image is cleared and the empty file is deleted.
            if (requestCode == 2001) {
                if (resultCode == Activity.RESULT_OK) {
                    loadPicture(imageUri);
                } else {
                    point.setImage("");
                    try {
                        // rimuove il prefisso "file:" per ottenere il percorso
                        String path = imageUri.substring(imageUri.indexOf(":") + 1);
                        new File(path).delete();
                    } catch (Exception ex) {
                        AppBase.getInstance().getLogger().logError(ex, this.getClass());
                    }
                }
            }
            // Request 2002 is the gallery. A null path from getImagePath makes loadPicture reset
            // to the camera icon.
            if (requestCode == 2002) {
                if (intent != null && intent.getData() != null) {
                    imageUri = getImagePath(intent.getData());
                    loadPicture(imageUri);
                }
            }
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logError(ex, this.getClass());
        }
    }

    /**
     * Gestisce l'evento alla chiusura della finestra di dialogo
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // An empty-name rejection is forgotten once the dialog closes.
        this.saveOnDismiss = true;
        // Undoes the lock taken in onCreateDialog.
        Shared.unlockOrientation(activity);
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // savePoint and deletePoint set savedState to null, so a finished dialog stores nothing.
        if (savedState != null) {
            savedState.save(this);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Notifica degli eventi
     */
    public interface PointListener {
        /**
         * Sent by the locate button once the point has been made visible.
         */
        void onPointSelected(WayPoint point);

        /**
         * share is the checkbox state, which is only shown for read-only points.
         */
        void onPointSaved(WayPoint point, boolean share);

        /**
         * Sent after the wpoints row has been removed.
         */
        void onPointDeleted(WayPoint point);

        /**
         * Sent by Cancel with the point as it is, without reading the fields.
         */
        void onPointCancelled(WayPoint point);
    }

    private static class SavedState {
        /**
         * Stays false until save runs, so restore and isSaved tell a fresh dialog from a recreated
         * one.
         */
        private boolean saved;
        /**
         * Holds the same WayPoint object, so later edits to it are seen here too.
         */
        private WayPoint point;
        private boolean readOnly;
        private String imageUri;

        void save(PointDialogFragment fragment) {
            // A quiet readFields writes the current field text into the point, so a recreated
            // dialog shows the edits. If a field is invalid, the point keeps its earlier values.
            fragment.quietRead = true;
            fragment.readFields();
            fragment.quietRead = false;
            point = fragment.point;
            readOnly = fragment.readOnly;
            imageUri = fragment.imageUri;
            saved = true;
        }

        boolean isSaved() {
            return saved;
        }

        void restore(PointDialogFragment fragment) {
            // Before the first save there is nothing to put back, and the fragment keeps what
            // configureWithTracks set.
            if (!saved) {
                return;
            }
            fragment.point = point;
            fragment.readOnly = readOnly;
            fragment.imageUri = imageUri;
        }
    }

}
