/*
 * Lists the stored projects (Work items) and offers bulk selection and visibility toggles, delete,
 * export and import from the options menu. Loading runs off the UI thread. disablePermanentMenuKey
 * shows the wait frame and starts LoadProjectsTask, which calls WorkList.loadAll and passes the
 * result to showProjects. Loading runs after creation, deletion, deactivation and most import
 * outcomes. Each bulk toggle opens the current secondary database, updates each Work, passes it to
 * the storage hooks, then closes the database and refreshes the list. Menu visibility is
 * recomputed from the adapter in updateMenuItems, which does nothing until both the adapter and
 * the menu exist.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.WaitDialog;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.ImportFileDialog;
import sollerix.lib.exchange.Outcome;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;

public class ActivityProjects extends BaseActivity implements ActionQueue.Action {

    /**
     * Null until the first load completes. A new adapter replaces it on every reload.
     */
    private WorkListAdapter projectAdapter;
    private ListView listView;
    private Menu menu;    
    private FrameLayout waitFrame;
    
    private void setItemVisible(int id, boolean visible){
        setItemVisibleAsAction(id, visible, false);
    }
    
    private void setItemVisibleAsAction(int id, boolean visible, boolean showAlways) {
        MenuItem item = menu.findItem(id);
        if(item == null)
            return;
        // Only ever switches an item to always-shown and never reverts it. Items missing from the
        // menu are skipped.
        if(showAlways) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(visible);
    }

    private void showExportDialog(Shared.ExchangeFile format, String name, boolean singleFile){
        ExportDialog dialog = new ExportDialog();
        dialog.configure(format, name, true, true, singleFile);
        dialog.show(super.getFragmentManager(), "Export");        
    }
    
    private void showExportResult(boolean success, final String fileName){
        // On success, asks whether to share the exported file. Yes passes the same file name to
        // shareExportFile. On failure, shows a message containing the name.
        if (success) {
            LayoutInflater inflater = super.getLayoutInflater();
            final View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                    super.getString(R.string.app_name));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\n" + super.getString(R.string.label_export_all_success, fileName) + "\n")
                   .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           shareExportFile(fileName);
                       }
                   })
                   .setNegativeButton(R.string.label_no, null)
                   .setCustomTitle(titleView)
                   .show();        
        }else{
            super.showMessage(super.getString(R.string.label_export_signs_failed, fileName));
        }
    }
    
    /**
     * A failed outcome returns without reloading the list. A missing or non-WorkList value, or a
     * list of at most 4 projects, only reloads. With 5 or more, the user is asked: Yes hides every
     * project after the first and then reloads, No just reloads.
     */
    private void handleImportResult(Outcome outcome){
        if(!outcome.getSuccess()){
            return;
        }
        Object result = outcome.getValue();
        if(result == null || !(result instanceof WorkList)){            
            disablePermanentMenuKey();
            return;
        }
        final WorkList projects = (WorkList)result;
        if(projects.size()<=4){
            disablePermanentMenuKey();
            return;
        }
        LayoutInflater inflater = super.getLayoutInflater();
        final View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\n" + super.getString(R.string.msg_too_many_projects) + "\n")
               .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       deactivateAllButFirst(projects);
                   }
               })
               .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       disablePermanentMenuKey();
                   }
               })
               .setCustomTitle(titleView)
               .show();        
    }
    
    private void startImport(Uri dataPack){
        // The wait dialog is shown before the task starts and is dismissed in onImportFinished, on
        // the UI thread.
        WaitDialog dialog = new WaitDialog();
        dialog.setMessageResId(R.string.action_import_data);
        dialog.show(getFragmentManager(), "Wait");
        new ImportProjectsTask(this, dialog).execute(dataPack);        
    }
    
    private void runItemAction(Work item){
        // The storage hooks decide what a click on a project does.
        AppBase.getInstance().getStorage().onProjectSignSelected(this, item);
    }
    
    private void refreshMenu(){
        updateMenuItems();
    }
    
    private void shareExportFile(String fileName){
        File pictureFile = new File(fileName);
        // Returns silently when the file no longer exists.
        if (!pictureFile.exists()) {       
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/html");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.app_name) + " - " + pictureFile.getName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, "DATABOOK " + pictureFile.getName());
        // FileUtils supplies the URI, which is attached as EXTRA_STREAM to a chooser-wrapped
        // ACTION_SEND.
        Uri uri = FileUtils.getUriForFile(this, pictureFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);        
        super.startActivity(Intent.createChooser(shareIntent, super.getString(R.string.label_share_choose)));        
    }
    
    private void showProjects(WorkList projects){
        projectAdapter = new WorkListAdapter(this, projects, true);
        // Selection and visibility toggles on a row only refresh the menu. Clicks go to
        // runItemAction.
        projectAdapter.setListener(new WorkListAdapter.WorkActionListener() {

            @Override
            public void onWorkClicked(Work item) {
                runItemAction(item);            
            }

            @Override
            public void onSelectToggled(Work item) {
                refreshMenu();                
            }

            @Override
            public void onVisibilityToggled(Work work) {
                refreshMenu();                
            }
        });
        listView.setAdapter(projectAdapter);
        
        // Swaps the wait frame back for the list, undoing what disablePermanentMenuKey set before
        // the load.
        waitFrame.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        updateMenuItems();
    }

    /**
     * doInBackground runs WorkList.loadAll on a worker thread. onPostExecute then hands the list
     * to the activity on the UI thread.
     */
    private class LoadProjectsTask extends AsyncTask<Void, Void, WorkList>{
        
        private ActivityProjects activity;
        
        LoadProjectsTask(ActivityProjects activity){
            this.activity = activity;
        }
        
        @Override
        protected WorkList doInBackground(Void... params) {
            return loadProjects(params);
        }

        protected WorkList loadProjects(Void... params){
            return WorkList.loadAll();
        }
        
        @Override
        protected void onPostExecute(WorkList result) {
            onProjectsLoaded(result);
        }
        
        protected void onProjectsLoaded(WorkList list){
            activity.showProjects(list);            
        }
    }
    
    /**
     * Resolves the data pack through the storage hooks on a worker thread. The outcome is handled
     * on the UI thread after the wait dialog closes.
     */
    private class ImportProjectsTask extends AsyncTask<Uri, Void, Outcome>{

        private ActivityProjects activity;
        private WaitDialog progressDialog;
        
        ImportProjectsTask(ActivityProjects activity, WaitDialog dialog){
            this.activity = activity;
            this.progressDialog = dialog;
        }
        
        @Override
        protected Outcome doInBackground(Uri... params) {
            return importInBackground(params);
        }

        protected Outcome importInBackground(Uri... params){            
            // Only the first Uri passed to execute is used.
            return AppBase.getInstance().getStorage().resolveUri(activity, params[0]);
        }
        
        @Override
        protected void onPostExecute(Outcome result) {
            onImportFinished(result);
        }
        
        protected void onImportFinished(Outcome result){
            progressDialog.dismiss();
            activity.handleImportResult(result);
        }  
    }
    
    /**
     * Starts at index 1, so the first project keeps its visibility. For example, with 6 projects,
     * entries 1 to 5 are hidden and each is passed to onSignRecordRemoved with false. One database
     * handle serves the whole loop, and the list reloads afterwards.
     */
    private void deactivateAllButFirst(WorkList projects){
        ActivityHooks hooks = AppBase.getInstance().getStorage();        
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(int i=1;i<projects.size();i++){
            Work floor = projects.get(i);
            floor.setVisible(false);
            hooks.onSignRecordRemoved(db, floor, false);
        }
        db.close();
        disablePermanentMenuKey();
    }
    
    /**
     * Sets every project's selected flag to value and passes the same value to
     * onSignRecordRemoved. Returns true so the menu event counts as handled.
     */
    private boolean setAllSelected(boolean value){
        ActivityHooks hooks = AppBase.getInstance().getStorage();        
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(Work floor : projectAdapter.getWorks()){
            floor.setSelected(value);
            hooks.onSignRecordRemoved(db, floor, value);
        }
        db.close();
        projectAdapter.notifyDataSetChanged();
        return true;
    }
    
    private boolean setAllVisible(boolean visible){
        ActivityHooks hooks = AppBase.getInstance().getStorage();        
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(Work floor : projectAdapter.getWorks()){
            floor.setVisible(visible);
            hooks.onSignRecordRemoved(db, floor, visible);
        }
        db.close();
        projectAdapter.notifyDataSetChanged();
        return true;
    }
    
    /**
     * Flips each project's flag on its own, so a mixed selection stays mixed but reversed. Unlike
     * the other bulk actions, this one reports through onSignRecordChanged.
     */
    private boolean invertSelection(){
        ActivityHooks hooks = AppBase.getInstance().getStorage();        
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(Work floor : projectAdapter.getWorks()){
            boolean selected = !floor.isSelected();
            floor.setSelected(selected);
            hooks.onSignRecordChanged(db, floor, selected);
        }
        db.close();
        projectAdapter.notifyDataSetChanged();
        return true;
    }
    
    /**
     * Flips each visibility separately and passes the new value to the hook.
     */
    private boolean invertVisibility(){
        ActivityHooks hooks = AppBase.getInstance().getStorage();        
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(Work floor : projectAdapter.getWorks()){
            boolean visible = !floor.isVisible();
            floor.setVisible(visible);
            hooks.onSignRecordRemoved(db, floor, visible);
        }
        db.close();
        projectAdapter.notifyDataSetChanged();
        return true;
    }
    
    private boolean importData(){
        // Only the DBX import type is offered in the file dialog.
        final ImportFileAdapter.ImportType[] exportFormats = {ImportFileAdapter.ImportType.DBX};
        ImportFileDialog dialog = new ImportFileDialog();
        dialog.setSelectionListener(new ImportFileDialog.FileSelectListener() {
            
            @Override
            public void onFileSelected(Uri dataPack) {
                startImport(dataPack);
            }
        }, exportFormats);
        dialog.show(super.getFragmentManager(), "EXPORTDATA");
        return true;
    }
    
    private boolean exportProjects(){
        // With nothing selected, shows a message and still reports the menu event as handled.
        if(!projectAdapter.anySelected()){
            super.showMessageRes(R.string.msg_export_no_items);
            return true;
        }
        final String workName = projectAdapter.getOnlySelectedName();
        // singleFile is true only when every project is selected. workName comes from the
        // adapter's single-selection lookup.
        final boolean singleFile = projectAdapter.allSelected(true);
        // When the storage hook returns true it has taken over the export, and no dialog is shown.
        if(AppBase.getInstance().getStorage().handleLinkClick(this, workName, singleFile))
            return true;
        // Apps configured for simple signs use SignExportDialog2, whose onFinish feeds
        // showExportResult. Other apps pick a format and name first, then open ExportDialog.
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            SignExportDialog2 dlg = new SignExportDialog2();
            dlg.configure(new SignExportDialog2.SignExportListener() {
                
                @Override
                public void onFinish(boolean succeeded, String outputFile, boolean silent) {
                    showExportResult(succeeded, outputFile);
                }
                
                @Override
                public void onBegin() {                    
                }
            }, workName);
            dlg.show(super.getSupportFragmentManager(), "ExportWorks");
        }else{
            ExportNameDialog dialog = new ExportNameDialog();
            dialog.setListener(new ExportNameDialog.ExportListener() {
                
                @Override
                public void onExport(Shared.ExchangeFile format, String name, boolean singleFile) {
                    showExportDialog(format, name, singleFile);        
                }
            });
            dialog.show(super.getFragmentManager(), "ExportName");
        }  
        return true;
    }
    
    /**
     * Deletion runs only after the user confirms with Yes. The method itself always returns true.
     */
    private boolean confirmDelete(){
        LayoutInflater inflater = super.getLayoutInflater();
        final View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\n" + super.getString(R.string.msg_delect_work) + "\n")
               .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       deleteSelected();
                   }
               })
               .setNegativeButton(R.string.label_no, null)
               .setCustomTitle(titleView)
               .show();
        return true;            
    }
    
    private void deleteSelected(){
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        for(Work floor : projectAdapter.getWorks()){
            if(floor.isSelected()){
                // Clears the current work when it is about to be deleted.
                if(Work.getCurrentId() == floor.getId())
                    Work.setCurrent(null);
                // Child records are removed before the works row itself, using the same database
                // handle.
                floor.deleteChildren(db);
                // The numeric id is concatenated into the SQL text. One statement is run per
                // selected project.
                String deleteWork = "delete from works where _id = " + floor.getId();
                db.execSql(deleteWork);
            }
        }
        db.close();
        disablePermanentMenuKey();        
    }
    
    private void updateMenuItems(){
        if(projectAdapter == null)
            return;
        // Both the adapter and the menu must exist. Loading and menu creation can finish in either
        // order, and each one calls this method.
        if(menu == null){
            return;
        }
        
        setItemVisible(R.id.action_select_all, !projectAdapter.allSelected(true));
        setItemVisible(R.id.action_select_none, !projectAdapter.allSelected(false));
        setItemVisible(R.id.action_select_invert, projectAdapter.getCount() > 0);
        
        setItemVisible(R.id.action_show_all, !projectAdapter.allVisible(true));
        setItemVisible(R.id.action_show_none, !projectAdapter.allVisible(false));
        setItemVisible(R.id.action_show_invert, projectAdapter.getCount() > 0);
        
        // Delete and export need at least one selection. Import shows only when the storage
        // reports compact mode.
        setItemVisibleAsAction(R.id.action_delete_data, projectAdapter.anySelected(), false);
        setItemVisibleAsAction(R.id.action_data_export, projectAdapter.anySelected(), true);
        setItemVisibleAsAction(R.id.action_import_data, AppBase.getInstance().getStorage().isCompactMode(), true);
    }
    
    /**
     * Hides the list behind the wait frame and starts a fresh background load. showProjects
     * restores the list when the load finishes.
     */
    public void disablePermanentMenuKey(){
        waitFrame.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        new LoadProjectsTask(this).execute();
    }
    
    @Override
    protected boolean interceptBackPressed() {
        // Finishes with RESULT_OK and consumes the back press. Home in the options menu takes this
        // same path.
        finishWithResultCode(RESULT_OK);        
        return true;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void execute() {
        super.finishActivity();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_data);
        
        super.setTitle(R.string.app_name);
        super.setSubtitleRes(R.string.menu_projects);
        super.setHomeButtonEnabled(true);
        
        listView = (ListView) super.findViewById(R.id.list);
        waitFrame = (FrameLayout) super.findViewById(R.id.frameWait);        
        // Starts the first load while the wait frame is on screen.
        disablePermanentMenuKey();
        
        ActionQueue.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        updateMenuItems();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
            return interceptBackPressed();
        if (itemId == R.id.action_select_all)
            return setAllSelected(true);
        if (itemId == R.id.action_select_none)
            return setAllSelected(false);
        if (itemId == R.id.action_select_invert)
            return invertSelection();
        if (itemId == R.id.action_show_all)
            return setAllVisible(true);
        if (itemId == R.id.action_show_none)
            return setAllVisible(false);
        if (itemId == R.id.action_show_invert)
            return invertVisibility();
        if (itemId == R.id.action_data_export)
            return exportProjects();
        if (itemId == R.id.action_delete_data)
            return confirmDelete();
        if (itemId == R.id.action_import_data)
            return importData();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = super.getMenuInflater();
        // The menu is cleared and reinflated on every prepare, so visibility is always rebuilt
        // from the adapter's current state.
        menu.clear();
        inflater.inflate(R.menu.data, menu);
        updateMenuItems();                
        
        return super.onPrepareOptionsMenu(menu);
    }


}
