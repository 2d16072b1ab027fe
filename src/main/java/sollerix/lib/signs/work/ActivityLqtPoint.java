/*
 * Edits one point record from a points table: it takes GPS and cross coordinates from the
 * launching intent and either creates a new point of the requested type or loads an existing one
 * by id. The record is kept in lqtPoint, and the user can rename it, pick which coordinate to use
 * and attach a photo. The flags isNew, modified and editable decide which menu entries, prompts
 * and change tracking apply. onCreate must run first, because every other handler reads the point,
 * views and flags it sets up. Saving or deleting ends the screen with a result intent that carries
 * the affected id.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class ActivityLqtPoint extends ActivityWorkPhoto {

    private static int MAX_POINTS = 1000000;

    private boolean isNew;
    private SignPoint lqtPoint;
    private Menu menu;
    private boolean modified;
    private boolean editable;
    private TrackPoint crossPoint;
    private ImageView photoView;

    private AutoCompleteView nameInput;
    private Spinner locationSpinner;
    private OptionListAdapter.OptionList locationTypes;
    private TrackPoint point;
    private boolean fromMap;
    private boolean typeLocked;

    /**
     * Wires an autocomplete name field so that each watcher change goes through markModified. That
     * call is ignored until editable is set, so text set during setup does not count as an edit.
     */
    private AutoCompleteView createNameInput(int layoutResId, SearchData.SearchType searchType) {
        final AutoCompleteView txt = (AutoCompleteView) findViewById(layoutResId);
        txt.addTextChangedListener(new AutoCompleteWatcher(searchType, this, txt, new AutoCompleteWatcher.AutoCompleteListener() {

            @Override
            public void onChanged() {
                markModified();
            }

            @Override
            public void onTextSet(String value) {
                txt.setText(value);
            }
        }));
        //noinspection ConstantConditions
        txt.setOnEditorActionListener(new TextView.OnEditorActionListener()

        {
            @Override
            public boolean onEditorAction(TextView txt, int actionId, KeyEvent event) {
                // The keyboard Next action moves focus to the field on the right if there is one,
                // otherwise to the field below. It returns true only when focus actually moved, so
                // the default handling still runs when no neighbour accepts focus.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    boolean handled = false;
                    int direction = View.FOCUS_RIGHT;
                    //noinspection ConstantConditions
                    TextView field = (TextView) txt.focusSearch(View.FOCUS_RIGHT);
                    if (field == null) {
                        direction = View.FOCUS_DOWN;
                        field = (TextView) txt.focusSearch(View.FOCUS_DOWN);
                        if (field != null) {
                            handled = field.requestFocus(direction);
                        }
                    } else {
                        handled = field.requestFocus(direction);
                    }

                    if (handled) {
                        return true;
                    }
                }

                return false;
            }
        });
        return txt;
    }

    private void setRowVisible(int rowId, boolean visible) {
        TableRow row = (TableRow) super.findViewById(rowId);
        if (row == null) {
            return;
        }
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the spinner choice to the point: option 0 (stop) keeps the stored location. Option 1
     * prefers the GPS point and falls back to the cross point, and option 2 does the reverse. For
     * example, choosing 2 while crossPoint is null stores the GPS point instead.
     */
    private void onLocationSelected(int pos) {
        int locType = locationTypes.get(pos).getId();
        if (locType == 0) {
            // stop
            return;
        }

        // Any id other than 1 is treated as the cross choice here.
        TrackPoint selectedPoint = locType == 1 ? point : crossPoint;
        if (selectedPoint == null) {
            selectedPoint = locType == 1 ? crossPoint : point;
        }
        // With neither coordinate available the point keeps its current location.
        if (selectedPoint == null) {
            return;
        }

        lqtPoint.setPoint(selectedPoint);
    }

    private void hideRow(int rowId) {
        setRowVisible(rowId, false);
    }

    /**
     * Shows the point's stored photo. Nothing happens when no filename is recorded or the file no
     * longer exists on disk.
     */
    private void loadPhoto() {
        String filename = lqtPoint.getPhoto();
        if (filename == null || filename.length() == 0) {
            return;
        }

        File photo = new File(filename);
        if (!photo.exists()) {
            return;
        }

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap resizedBitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), bmpFactoryOptions);
        photoView.setImageBitmap(resizedBitmap);
    }

    /**
     * Called from both onCreate and onCreateOptionsMenu, because either may run first. Delete is
     * shown only for points that already exist.
     */
    private void updateDeleteMenu() {
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.actions_work_delete).setVisible(!isNew);
    }

    private boolean confirmDelete() {
        View titleView = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        //noinspection ConstantConditions
        new AlertDialog.Builder(this) //
                .setMessage("\n" + getString(R.string.delete_selected) + "\n") //
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem();
                    }
                }).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
        return true;
    }

    /**
     * Removes the row by id from the secondary database and returns the id as "deleted_id". When
     * no database is open it returns without finishing the screen.
     */
    private void deleteItem() {
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        if (db == null) {
            return;
        }

        //noinspection ConstantConditions
        db.execSql("delete from lqt_points where _id = " + lqtPoint.getId());
        db.close();

        Intent data = new Intent();
        data.putExtra("deleted_id", lqtPoint.getId());
        super.finishWithResult(RESULT_OK, data);
        super.finishWithResultCode(RESULT_OK);
    }

    /**
     * Asks before leaving only when the user has made changes. Answering yes leaves without
     * saving, and no keeps the screen open. Either way the event counts as handled.
     */
    private boolean confirmExit() {
        if (isModified()) {
            View titleView = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            //noinspection ConstantConditions
            new AlertDialog.Builder(this) //
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n") //
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishActivity();
                        }
                    }).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();

            return true;
        }

        finishActivity();
        return true;
    }

    /**
     * Records the new photo path on the point. A null bitmap shows the transparent placeholder
     * instead of leaving the old image on screen.
     */
    @Override
    protected void onPhotoLoaded(String filename, Bitmap bitmap) {
        lqtPoint.setPhoto(filename);
        if (bitmap == null) {
            photoView.setImageResource(R.drawable.button_background_transparent);
        } else {
            photoView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected boolean interceptBackPressed() {
        return confirmExit();
    }

    @Override
    protected String disablePermanentMenuKey() {
        return lqtPoint.getPhoto();
    }

    public void onPhotoClicked() {
        showPhotoMenu(photoView);
    }

    /**
     * Copies the typed name into the point before saving, so edits made since setup are stored.
     * When the screen was opened from the map, that marker is refreshed. The saved id goes back as
     * "id".
     */
    public boolean saveAndFinish() {
        lqtPoint.setUserName(nameInput.getText().toString());
        lqtPoint.save();

        if (fromMap) {
            //noinspection ConstantConditions
            ActivityMap.refreshSignPoint(lqtPoint.getId());
        }

        Intent data = new Intent();
        data.putExtra("id", lqtPoint.getId());
        finishWithResult(RESULT_OK, data);

        return true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Edits are tracked only while the point is editable, so a locked project never triggers the
     * exit prompt.
     */
    public void markModified() {
        if (!editable) {
            return;
        }

        modified = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved instance state is restored; everything is rebuilt from the
        // intent.
        super.onCreate(null);
        setContentView(R.layout.activity_lqt_point);
        Shared.lockOrientation(this);

        super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);

        Intent intent = super.getIntent();
        // Without an intent, setup stops before any point or view is prepared.
        if (intent == null) {
            return;
        }

        fromMap = intent.getBooleanExtra("from_map", false);
        nameInput = createNameInput(R.id.txtName, SearchData.SearchType.Native);
        isNew = false;

        point = new TrackPoint(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0), intent.getDoubleExtra("alt", 0));
        // A coordinate counts as present only when both latitude and longitude are non-zero. For
        // example, lat 0 with lng 5 is treated as missing.
        boolean hasPoint = point.getLatitude() != 0 && point.getLongitude() != 0;
        crossPoint = new TrackPoint(intent.getDoubleExtra("lat_cross", 0), intent.getDoubleExtra("lng_cross", 0));
        boolean hasCrossPoint = crossPoint.getLatitude() != 0 && crossPoint.getLongitude() != 0;

        // An id of 0 means a new point, which then needs a non-zero type extra. If the type is
        // also missing, setup stops and no point is created.
        long id = intent.getLongExtra("id", 0);
        if (id == 0) {
            int locTypeId = intent.getIntExtra("type", 0);
            if (locTypeId == 0) {
                return;
            }
            isNew = true;
            lqtPoint = new SignPoint(super.getResources(), locTypeId, point);
        } else {
            lqtPoint = new SignPoint(id);
        }

        // Existing records open with the keyboard hidden, since the user is more likely reviewing
        // than typing.
        if (lqtPoint.getId() > 0) {
            super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        super.setSubtitle(lqtPoint.getUserName());
        // A read-only project locks the location choice and disables change tracking below.
        typeLocked = Work.isReadOnlyById(lqtPoint.getProjectId());

        // locations: 0 = stop, 1 = gps, 2 = cross
        locationTypes = OptionListAdapter.OptionList.create();
        // Stop (0) is offered only for existing points, because a new point has no stored location
        // to keep. For an existing point it is the first entry, so the spinner's initial selection
        // leaves the location untouched.
        if (!isNew) {
            locationTypes.add(0, getString(R.string.point_stop));
        }
        if (hasPoint) {
            locationTypes.add(1, getString(R.string.point_gps));
        }
        if (hasCrossPoint) {
            locationTypes.add(2, getString(R.string.point_cross));
        }

        // The location row is hidden when there is nothing to choose or the project is read-only.
        if (locationTypes.size() == 0 || typeLocked) {
            hideRow(R.id.rowLocationType);
        } else {
            OptionListAdapter locationAdapter = new OptionListAdapter(this, locationTypes);
            locationSpinner = (Spinner) super.findViewById(R.id.spinLocationType);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    onLocationSelected(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            locationSpinner.setAdapter(locationAdapter);
        }

        nameInput.setText(lqtPoint.getUserName());
        // Set only after the initial name is placed in the field, so filling it does not mark the
        // point modified.
        editable = !typeLocked;
        ((TextView) super.findViewById(R.id.lblTypeName)).setText(lqtPoint.getTitle());
        ((TextView) super.findViewById(R.id.lblTypeDescription)).setText(lqtPoint.getDescription());

        photoView = (ImageView) super.findViewById(R.id.imgPhoto);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClicked();
            }
        });

        loadPhoto();
        updateDeleteMenu();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.work, menu);
        this.menu = menu;
        updateDeleteMenu();
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return confirmExit();
        }

        if (id == R.id.actions_work_save) {
            return saveAndFinish();
        }

        if (id == R.id.actions_work_delete) {
            return confirmDelete();
        }

        return super.onOptionsItemSelected(item);
    }
}
