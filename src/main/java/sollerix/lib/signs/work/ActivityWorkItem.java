/*
 * Edits a work item, creating it from a type id and the intent's GPS point or loading it by id.
 * Form building and saving are delegated to a WorkItemEditor presenter that reads the item, points
 * and context back through this host interface. Child items are picked through PointPickerDialog,
 * filled in through WorkItemDialog, and merged into the presenter's list without duplicates.
 * Leaving without saving removes workitems rows whose parent_id is -1 from the secondary database.
 * Delete and save end the screen with the affected id in the result.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.PointPickerDialog;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ActivityWorkItem extends ActivityWorkPhoto implements WorkItemEditor.WorkItemEditorHost {

    private static int MAX_POINTS = 1000000;

    private boolean isNew;
    private WorkItem workItem;
    private Menu menu;

    private TrackPoint point;
    private TrackPoint crossPoint;
    private boolean fromMap;
    private WorkItemEditor presenter;

    /**
     * Attaches an item saved in the dialog to this work item and adds it to the presenter's list
     * unless an entry with the same id is already there. For example, a second save of item 7 adds
     * nothing and marks nothing changed. The view is refreshed in both cases.
     */
    private void addWorkItem(WorkItem item) {
        super.hideKeyboardDelayed(250);

        item.setParentId(workItem.getId());
        WorkItemList items = presenter.getWorkItems();

        // avoids duplicates
        boolean found = false;
        for (WorkItem existing : items) {
            if (existing.getId() == item.getId()) {
                found = true;
                break;
            }
        }

        if (!found) {
            items.add(item);
            presenter.markChanged();
        }

        presenter.refresh();
    }

    /**
     * Starts a child item whose type is the picked point id, with no location and a parent size of
     * 1. The item is added to the list only if the dialog saves it.
     */
    private void onPointSelected(int pointId) {
        WorkItem item = WorkItem.create(pointId, null);
        item.setParentId(workItem.getId());
        item.setParentSize(1);

        WorkItemDialog dialog = new WorkItemDialog();
        dialog.init(new WorkItemDialog.Listener() {
            @Override
            public void onSaved(WorkItem item) {
                addWorkItem(item);
            }
        }, item);
        dialog.show(super.getFragmentManager(), "DialogWorkItem");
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
     * Deletes the item row by id and returns it as "deleted_id". When no secondary database is
     * open it returns without finishing.
     */
    private void deleteItem() {
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        if (db == null) {
            return;
        }

        //noinspection ConstantConditions
        db.execSql("delete from workitems where _id = " + workItem.getId());
        db.close();

        Intent data = new Intent();
        data.putExtra("deleted_id", workItem.getId());
        super.finishWithResult(RESULT_OK, data);
        super.finishWithResultCode(RESULT_OK);
    }

    /**
     * Prompts only when the presenter reports changes. Yes discards and leaves, and no stays on
     * the screen.
     */
    private boolean confirmExit() {
        if (presenter.isChanged()) {
            View titleView = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            //noinspection ConstantConditions
            new AlertDialog.Builder(this) //
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n") //
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            discardAndExit();
                        }
                    }).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();

            return true;
        }

        discardAndExit();
        return true;
    }

    /**
     * Runs on every exit that is not a save. It clears all workitems rows with parent_id -1
     * whenever a database is open, then finishes.
     */
    private void discardAndExit() {
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        if (db != null) {
            //noinspection ConstantConditions
            db.execSql("delete from workitems where parent_id = -1");
            db.close();
        }

        super.finishActivity();
    }

    /**
     * Reopens an existing child item in the same dialog. Saving it goes through the same duplicate
     * check as a new item, so an edited child is not added twice.
     */
    @Override
    public void openItem(WorkItem item) {
        WorkItemDialog dialog = new WorkItemDialog();
        dialog.init(new WorkItemDialog.Listener() {
            @Override
            public void onSaved(WorkItem item) {
                addWorkItem(item);
            }
        }, item);
        dialog.show(super.getFragmentManager(), "DialogWorkItem");
    }

    @Override
    public void onPhotoSelected(ImageView photoView) {
        showPhotoMenu((View) photoView);
    }

    /**
     * Stores the photo path on the item and hands the bitmap to the presenter, which owns the
     * photo view.
     */
    @Override
    protected void onPhotoLoaded(String filename, Bitmap bitmap) {
        workItem.setPhoto(filename);
        presenter.setPhoto(bitmap);
    }

    @Override
    protected boolean interceptBackPressed() {
        return confirmExit();
    }

    /**
     * Host callback with the saved item: it refreshes the map marker when opened from the map and
     * returns the item's id as "id".
     */
    @Override
    public void onSaved(WorkItem item) {
        if (fromMap) {
            ActivityMap.refreshWorkItem(item.getId());
        }

        Intent data = new Intent();
        data.putExtra("id", item.getId());
        finishWithResult(RESULT_OK, data);
    }

    @Override
    protected String disablePermanentMenuKey() {
        return workItem.getPhoto();
    }

    /**
     * The save menu action lands here. It delegates saving to the presenter and always reports the
     * action as handled.
     */
    public boolean findExistingPhoto() {
        presenter.save();
        return true;
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    @Override
    public View getRootView() {
        return super.findViewById(R.id.frameRoot);
    }

    @Override
    public WorkItem getItem() {
        return workItem;
    }

    @Override
    public TrackPoint getGpsPoint() {
        return point;
    }

    @Override
    public TrackPoint getMapPoint() {
        return crossPoint;
    }

    /**
     * Opens the point picker; a picked id is turned into a new child item through onPointSelected.
     */
    @Override
    public void onAddClicked() {
        PointPickerDialog dialog = new PointPickerDialog();
        dialog.configure(true, false);
        dialog.setListener(new PointPickerDialog.Listener() {
            @Override
            public void onPointPicked(int pointId) {
                onPointSelected(pointId);
            }
        });
        dialog.showPicker(super.getSupportFragmentManager(), "SelectPoint");
    }

    @Override
    public boolean hasPhotoSupport() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_workitem);
        Shared.lockOrientation(this);

        super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);

        Intent intent = super.getIntent();
        if (intent == null) {
            return;
        }

        fromMap = intent.getBooleanExtra("from_map", false);
        long parentId;
        isNew = false;

        // A missing extra defaults to 0, and a coordinate counts as present only when both its
        // latitude and longitude are non-zero.
        point = new TrackPoint(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0), intent.getDoubleExtra("alt", 0));
        boolean hasPoint = point.getLatitude() != 0 && point.getLongitude() != 0;
        crossPoint = new TrackPoint(intent.getDoubleExtra("lat_cross", 0), intent.getDoubleExtra("lng_cross", 0));
        boolean hasCrossPoint = crossPoint.getLatitude() != 0 && crossPoint.getLongitude() != 0;

        long id = intent.getLongExtra("id", 0);
        // Id 0 means create from the type extra. Without a type, setup stops before the item and
        // presenter exist.
        if (id == 0) {
            int locTypeId = intent.getIntExtra("type", 0);
            if (locTypeId == 0) {
                return;
            }
            isNew = true;
            workItem = WorkItem.create(locTypeId, point);
            parentId = intent.getLongExtra("id", 0);
            if (parentId > 0) {
                workItem.setParentId(parentId);
            }
        } else {
            workItem = WorkItem.loadById(id);
        }

        // Existing items open with the keyboard hidden.
        if (workItem.getId() > 0) {
            super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        super.setSubtitleRes(workItem.getKind());

        // Built last because the editor is given this host, whose getters return workItem and both
        // points, and these are set above.
        presenter = new WorkItemEditor(this, hasPoint, hasCrossPoint, isNew);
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
            return findExistingPhoto();
        }

        if (id == R.id.actions_work_delete) {
            return confirmDelete();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateDeleteMenu() {
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.actions_work_delete).setVisible(!isNew);
    }
}
