/*
 * Shows one project's signs and work items as pages in a ViewPager and keeps the options menu in
 * step with the page on screen. Callbacks from the pager adapter's listener set the change flags
 * and focus ids, and they open a sign, a work item or the map. buildResultIntent copies that state
 * into the result returned on Home, or into the intent that starts ActivityMap. When a started
 * activity returns RESULT_OK, the request code picks whether the adapter reloads signs or works.
 * The menu field stays null until the system creates or prepares the options menu, so updateMenu
 * does nothing before then.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.signs.data.SignsPagerAdapter;
import sollerix.lib.signs.work.ActivityWorkItem;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

public class ActivityProject extends BaseActivity implements ActionQueue.Action {

    /**
     * Item ids reported by the page callbacks. They stay 0 until onEditItem or onAddItem sets
     * them, and are sent as TRACK_FOCUS and POINT_FOCUS.
     */
    private long trackFocus;
    private long pointFocus;

    private ViewPager pager;
    private Menu menu;
    /**
     * Set by onAdd and onEdit and never cleared here, so once one is set it is carried by every
     * later result intent.
     */
    private boolean trackChanged;
    private boolean pointChanged;
    
    private SignsPagerAdapter pagerAdapter;
    
    private void setItemVisible(int id, boolean visible){
        setItemVisibleAsAction(id, visible, false);
    }
    
    /**
     * findItem returns null for an id missing from the current menu, and the call then does
     * nothing. showAlways can only switch an item to SHOW_AS_ACTION_ALWAYS and never switches it
     * back.
     */
    private void setItemVisibleAsAction(int id, boolean visible, boolean showAlways) {
        MenuItem item = menu.findItem(id);
        if(item == null)
            return;
        if(showAlways) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(visible);
    }
    
    /**
     * Hides the export and import entries while pinning them as always-shown actions. It runs at
     * the end of every updateMenu and on the adapter's onReset.
     */
    private void disablePermanentMenuKey(){
        setItemVisibleAsAction(R.id.action_data_export, false, true);
        setItemVisibleAsAction(R.id.action_import_data, false, true);
    }
    
    private final int signRequestCode = 1001;
    
    /**
     * The sign of the id picks the target. For example, -42 opens ActivityWorkItem with "id"=42,
     * and 42 opens ActivitySign with "args_sign_id"=42. Both use signRequestCode, so returning
     * from either reloads signs.
     */
    private void openItem(long itemId){
        Intent intent;
        String idParam;
        // Negative ids denote work items
        if(itemId < 0){
            intent = new Intent(this, ActivityWorkItem.class);
            itemId = -itemId;
            idParam = "id";
        }else{
            intent = new Intent(this, ActivitySign.class);
            idParam = "args_sign_id";
        }
        intent.putExtra(idParam, itemId);
        super.startActivityForResult(intent, signRequestCode);        
    }
    
    private final int workRequestCode = 1002;
    
    /**
     * Uses its own request code so that onActivityResult reloads works instead of signs.
     */
    private void openWorkItem(long itemId){
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", itemId);
        super.startActivityForResult(intent, workRequestCode);        
    }
    
    /**
     * Both branches carry the same four extras. Only the map case names an explicit target
     * activity.
     */
    private Intent buildResultIntent(boolean startingMap){
        Intent result;
        if(startingMap){            
            result = new Intent(this, ActivityMap.class);
        }else{
            result = new Intent();
        }
        result.putExtra("POINT_CHANGE", pointChanged);
        result.putExtra("TRACK_CHANGE", trackChanged);
        result.putExtra("TRACK_FOCUS", trackFocus);
        result.putExtra("POINT_FOCUS", pointFocus);
        return result;
    }
    
    /**
     * Finishing after the map starts removes this screen from the back stack.
     */
    private void openMapAndFinish(){
        Intent mapIntent = buildResultIntent(true);
        super.startActivity(mapIntent);
        super.finish();
    }
    
    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void execute() {
        super.finishActivity();
    }
    
    /**
     * Reads flags from the fragment at the pager's current position. Select-all is hidden once
     * everything is checked. The show actions appear only when the page reports canDelete. Delete
     * appears when any item is checked.
     */
    private void updateMenu(){
        if(menu == null)
            return;
        BasePageFragment fragment = (BasePageFragment)pagerAdapter.getItem(pager.getCurrentItem());
        setItemVisible(R.id.action_select_all, !fragment.isAllChecked(true));
        setItemVisible(R.id.action_select_none, !fragment.isAllChecked(false));
        setItemVisible(R.id.action_select_invert, fragment.hasItems());
        
        if(fragment.canDelete()){            
            setItemVisible(R.id.action_show_all, !fragment.isAllVisible(true));
            setItemVisible(R.id.action_show_none, !fragment.isAllVisible(false));
            setItemVisible(R.id.action_show_invert, fragment.hasItems());
        }else{
            setItemVisible(R.id.action_show_all, false);
            setItemVisible(R.id.action_show_none, false);
            setItemVisible(R.id.action_show_invert, false);
        }
        
        setItemVisibleAsAction(R.id.action_delete_data, fragment.hasChecked(), false);
        disablePermanentMenuKey(); 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        String projectName = super.getString(R.string.label_project);
        Intent intent = super.getIntent();
        long trackId = 0;
        if (intent != null) {
            trackId = intent.getLongExtra("project_id", 0);
            projectName = intent.getStringExtra("project_name");
        }
        
        super.setTitle(R.string.app_name);
        super.setSubtitle(projectName);
        super.setHomeButtonEnabled(true);
        
        pagerAdapter = new SignsPagerAdapter(getSupportFragmentManager(), this, trackId);
        pagerAdapter.setListener(new SignsPagerAdapter.PageListener() {
            
            @Override
            public void onAdd() {
                trackChanged = true;
            }
            
            @Override
            public void onDeleteItem(long itemId) {                
                openItem(itemId);
            }
            
            @Override
            public void onEdit() {
                pointChanged = true;
            }
            
            @Override
            public void onResetItem(long itemId) {
                openWorkItem(itemId);                
            }
            
            @Override
            public void onDelete() {
                updateMenu();
            }
            
            @Override
            public void onEditItem(long itemId) {
                trackFocus = itemId;
                openMapAndFinish();
            }
            
            @Override
            public void onReset() {
                disablePermanentMenuKey();
            }
            
            @Override
            public void onAddItem(long itemId) {
                pointFocus = itemId;
                openMapAndFinish();
            }
        });
        
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Starts at the position given by getPageCount(). ViewPager clamps a position past the end
        // to its last page.
        pager.setCurrentItem(pagerAdapter.getPageCount());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {                
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {                
            }
            
            @Override
            public void onPageSelected(int position) {         
                updateMenu();       
            }
        });

        // Registers this activity with ActionQueue. Its execute() finishes the activity.
        ActionQueue.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed child activity leaves the pages untouched.
        if(resultCode != RESULT_OK){
            return;
        }
        if(requestCode == signRequestCode){
            pagerAdapter.reloadSigns();
        }else if(requestCode == workRequestCode){
            pagerAdapter.reloadWorks();
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home returns the flags and focus ids as the result without starting the map.
        if (item.getItemId() == android.R.id.home) {
            Intent resultIntent = buildResultIntent(false);
            return this.finishWithResult(RESULT_OK, resultIntent);            
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refreshes the stored menu before recomputing visibility, so updateMenu sees the current
        // instance.
        this.menu = menu;        
        updateMenu();
        
        return super.onPrepareOptionsMenu(menu);
    }
}
