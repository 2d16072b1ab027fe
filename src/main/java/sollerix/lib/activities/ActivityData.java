/*
 * Lists stored data in a ViewPager of BasePageFragment pages and lets the menu check, show,
 * delete, export and import items on the page currently shown. Actions on page 0 set pointChanged
 * and actions on any other page set trackChanged, while list callbacks store track, point or route
 * ids. buildResultIntent packs these fields into extras that are either returned to the caller or
 * handed to a new ActivityMap. Importing runs through an optional project prompt, a KML/GPX file
 * chooser and an ImportProgressDialog whose callback decides how the activity ends. Menu updates
 * are skipped until onCreateOptionsMenu has stored the menu.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.exchange.ExportDialog;
import sollerix.lib.exchange.ExportNameDialog;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.ImportFileDialog;
import sollerix.lib.exchange.ImportProgressDialog;
import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.maps.data.list.DataPagerAdapter;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.ProjectSelectDialog;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Pushed onto ActionQueue in onCreate; execute() ends it with super.finish(), and isPersistent()
 * reports false.
 */
public class ActivityData
		extends BaseActivity
		implements
			ActionQueue.Action,
			ProjectSelectDialog.ProjectSelectListener,
			ProjectPickerDialog.ProjectPickListener {

	private DataPagerAdapter pagerAdapter;
	private ViewPager pager;
	private Menu menu;
	/**
	 * These two flags are raised when point or track data changes and are sent as POINT_CHANGE and
	 * TRACK_CHANGE, so the receiver can tell what to reload.
	 */
	private boolean trackChanged;
	private boolean pointChanged;
	/**
	 * These ids are set by the list callbacks just before openMapAndFinish. They stay 0 unless a
	 * callback set them, and they are always written as TRACK_FOCUS, POINT_FOCUS and
	 * ROUTE_COMMAND.
	 */
	private long trackFocus;
	private long pointFocus;
	private long routeCommand;
	/**
	 * Holds the text form of the imported file's bounding box. It is null when the import reported
	 * no box, and then BOUNDARY_COMMAND is left out of the result.
	 */
	private String boundaryCommand;
	
	private void setMenuItemVisible(int resId, boolean visible) {
		setMenuItemVisible(resId, visible, false);
	}

	/**
	 * Does nothing when the menu has no such item. toActionbar can only switch an item to
	 * always-shown; passing false never moves it back to the overflow. menu must be non-null,
	 * which updateMenu and updateExportItem check before calling.
	 */
	private void setMenuItemVisible(int resId, boolean visible, boolean toActionbar) {
		MenuItem menuItem = menu.findItem(resId);
		if(menuItem == null)
			return;
		if(toActionbar) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
        menuItem.setVisible(visible);
	}

	/**
	 * Receives the type, name and image choice from ExportNameDialog; the two true flags are
	 * passed to configure unchanged.
	 */
	private void showExportFragment(Shared.ExchangeFile fileType, String filename, boolean addImages) {
		ExportDialog dlg = new ExportDialog();
		dlg.configure(fileType, filename, true, true, addImages);
		dlg.show(getFragmentManager(), "Export");
	}

	/**
	 * Wraps the chosen Uri in an Intent because ImportProgressDialog takes its parameters that
	 * way. The outcome comes back later through onFinished.
	 */
	private void importFromUri(Uri fileUri) {
		Intent intent = new Intent();
		intent.setData(fileUri);

		ImportProgressDialog progress = new ImportProgressDialog();
		progress.setImportParams(intent, new ImportProgressDialog.ImportCallback() {
			@Override
			public void onFinished(boolean success, BoundingBox fileBBox) {
				onImportResult(success, fileBBox);
			}
		});
		progress.show(getFragmentManager(), "IMPORTDATA");
	}

	/**
	 * A failed import leaves the activity open and every flag untouched. On success both change
	 * flags are raised, since one file can carry points and tracks. When the activity was started
	 * from the start screen, the map is opened directly. Otherwise the caller gets RESULT_OK;
	 * isStartedFromStart() is false on that branch, so a plain result intent is built.
	 */
	private void onImportResult(boolean success, BoundingBox fileBBox) {
		if(!success)
			return;
		trackChanged = true;
		pointChanged = true;
		boundaryCommand = fileBBox==null?null:fileBBox.toString();
		if(isStartedFromStart()) {
			startActivity(buildResultIntent(true));
			finishActivity();
		} else {
			finishWithResult(RESULT_OK, buildResultIntent(isStartedFromStart()));
		}
	}

	/**
	 * startMap true targets ActivityMap, so the same extras serve as its launch parameters; false
	 * builds a bare intent for finishWithResult.
	 */
	private Intent buildResultIntent(boolean startMap) {
		Intent resultIntent = startMap?new Intent(this, ActivityMap.class):new Intent();
		resultIntent.putExtra("POINT_CHANGE", pointChanged);
		resultIntent.putExtra("TRACK_CHANGE", trackChanged);
		resultIntent.putExtra("TRACK_FOCUS", trackFocus);
		resultIntent.putExtra("POINT_FOCUS", pointFocus);
		resultIntent.putExtra("ROUTE_COMMAND", routeCommand);
		if(boundaryCommand!=null)
			resultIntent.putExtra("BOUNDARY_COMMAND", boundaryCommand);
		return resultIntent;
	}

	/**
	 * The previous project's visibility is re-applied through the secondary database, which is
	 * closed right after. The new project becomes current and, if hidden, is saved as visible. The
	 * map is refreshed even for a null project, but only a non-null project goes on to the file
	 * chooser.
	 */
	private void applyProject(Work work) {
		Work old = Work.getCurrent();
		if(old != null) {
			RetryingDatabase db = DatabaseManager.getCurrentSecondary();
			old.applyVisibility(db, old.isVisible());
			db.close();
		}
		Work.setCurrent(work);
		if(work != null) {
			if(work.isVisible() == false)
				work.saveVisibility(true);
		}
		ActivityMap.refreshAfterDataChange();
		if(work == null)
			return;
		showExportDialog();
	}

	/**
	 * Acts only on the page on screen. The export item is re-evaluated afterwards, because checks
	 * on any page enable export.
	 */
	private boolean setAllSelected(boolean doCheck) {
		int currentItem = pager.getCurrentItem();
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		pageFragment.setAllChecked(doCheck);
		updateExportItem();
		return true;
	}

	/**
	 * Visibility changes count as data changes, so markChanged flags the point or track side
	 * according to the current page.
	 */
	private boolean setAllVisible(boolean doShow) {
		int currentItem = pager.getCurrentItem();
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		pageFragment.setAllVisible(doShow);
		markChanged();
		return true;
	}
	
	/**
	 * selectBy comes from ItemPickerDialog. A value of 0 opens the color dialog, and any other
	 * value opens the type dialog, with 2 switching it to track types. Type results go to
	 * selectCategory for activity types and to hideCategory for track types.
	 */
	private void showSelectionDialog(int selectBy) {
		if(selectBy==0) {
			ColorSelectDialog dlg = new ColorSelectDialog();
			dlg.setListener(new ColorSelectDialog.ColorSelectListener() {
				@Override
				public void onColorChosen(int currentColor) {
					selectByColor(currentColor);
				}
			});
			dlg.show(getSupportFragmentManager(), "SelectByColor");
		} else {
			TypeSelectDialog dlg = new TypeSelectDialog();
			dlg.setUseTrackTypes(selectBy==2);
			dlg.setListener(new TypeSelectDialog.TypeSelectListener() {
				@Override
				public void onActivityTypeSelected(int activityType) {
					selectCategory(activityType);
				}

				@Override
				public void onTrackTypeSelected(int trackType) {
					hideCategory(trackType);
				}
			});
			dlg.show(getSupportFragmentManager(), "SelectByCategory");
		}
	}

	/**
	 * Forwards the chosen color to the current page through its onPageScrolled method.
	 */
	private void selectByColor(int currentColor) {
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(pager.getCurrentItem());
		pageFragment.onPageScrolled(currentColor);
	}

	/**
	 * Passes the track type from the type dialog to the current page's onPageStateChanged.
	 */
	private void hideCategory(int activityType) {
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(pager.getCurrentItem());
		pageFragment.onPageStateChanged(activityType);
	}

	/**
	 * Ends by launching a new map activity instead of returning a result, calling super.finish()
	 * directly.
	 */
	private void openMapAndFinish() {
		startActivity(buildResultIntent(true));
		super.finish();
	}

	/**
	 * Passes the activity type to the current page's onPageSelected.
	 */
	private void selectCategory(int activityType) {
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(pager.getCurrentItem());
		pageFragment.onPageSelected(activityType);
	}

	/**
	 * The picked project arrives in onProjectPicked, which runs applyProject.
	 */
	private void showProjectSelector() {
		ProjectPickerDialog selectDialog = new ProjectPickerDialog();
		selectDialog.setListener(this);
		selectDialog.show(getSupportFragmentManager(), "Selectproject");
	}

	/**
	 * When the app supports signs and no project is current, the user is asked to pick one first.
	 * Yes leads through showProjectSelector and applyProject to the file chooser; no changes
	 * nothing. Otherwise the file chooser opens at once. Returns true in every case, so the menu
	 * event counts as handled.
	 */
	private boolean onImportClicked() {
		if(Shared.AppConfig.isSupportsSigns() && Work.getCurrent() == null) {
			View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
			new AlertDialog.Builder(this)
					.setMessage("\n"+getString(R.string.msg_select_project_now)+"\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showProjectSelector();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(titleView)
					.show();
			return true;
		}
		showExportDialog();
		return true;
	}

	/**
	 * Offers only KML and GPX files, and hands the chosen file straight to importFromUri.
	 */
	private void showExportDialog() {
		ImportFileAdapter.ImportType[] importTypes = new ImportFileAdapter.ImportType[] {
				ImportFileAdapter.ImportType.KML, ImportFileAdapter.ImportType.GPX };
		ImportFileDialog dlg = new ImportFileDialog();
		dlg.setSelectionListener(new ImportFileDialog.FileSelectListener() {
			@Override
			public void onFileSelected(Uri file) {
				importFromUri(file);
			}
		}, importTypes);
		dlg.show(getFragmentManager(), "EXPORTDATA");
	}

	/**
	 * With nothing checked on the current page, nothing is asked or deleted. The message is
	 * page-specific, and deletion plus markChanged happen only after a yes.
	 */
	private boolean confirmDelete() {
		int currentItem = pager.getCurrentItem();
		final BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		if(pageFragment.hasChecked() == false)
			return true;
		View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
		new AlertDialog.Builder(this)
				.setMessage("\n"+getString(pageFragment.getDeleteMessage())+"\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteSelected();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(titleView)
				.show();
		return true;
	}

	private void deleteSelected() {
		int currentItem = pager.getCurrentItem();
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		pageFragment.deleteChecked();
		markChanged();
	}

	/**
	 * Page index 0 is treated as point data and every other index as track data.
	 */
	private void markChanged() {
		int currentItem = pager.getCurrentItem();
		if(currentItem == 0)
			pointChanged = true;
		else
			trackChanged = true;
	}
	
	/**
	 * Calls checkAll on the current page, then refreshes the export item because the checked set
	 * may have changed.
	 */
	private boolean invertSelection() {
		int currentItem = pager.getCurrentItem();
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		pageFragment.checkAll();
		updateExportItem();
		return true;
	}

	/**
	 * Calls showAll on the current page and flags the change the same way setAllVisible does.
	 */
	private boolean invertVisibility() {
		int currentItem = pager.getCurrentItem();
		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(currentItem);
		pageFragment.showAll();
		markChanged();
		return true;
	}

	/**
	 * Select is shown only for pages with options and items. Select-all and select-none hide when
	 * the page is already in that state. The show actions appear only on pages that allow
	 * deletion. Delete needs a checked item on this page. Import is always shown and pinned to the
	 * action bar.
	 */
	private void updateMenu() {
		if(menu==null)
			return;
		setMenuItemVisible(R.id.action_import_data, true, true);

		BasePageFragment pageFragment = (BasePageFragment)pagerAdapter.getItem(pager.getCurrentItem());

		setMenuItemVisible(R.id.action_select, pageFragment.hasOptions() && pageFragment.hasItems(), false);
		setMenuItemVisible(R.id.action_select_all, !pageFragment.isAllChecked(true));
		setMenuItemVisible(R.id.action_select_none, !pageFragment.isAllChecked(false));
		setMenuItemVisible(R.id.action_select_invert, pageFragment.hasItems());

		if(pageFragment.canDelete()) {
			setMenuItemVisible(R.id.action_show_all, !pageFragment.isAllVisible(true));
			setMenuItemVisible(R.id.action_show_none, !pageFragment.isAllVisible(false));
			setMenuItemVisible(R.id.action_show_invert, pageFragment.hasItems());
		} else {
			setMenuItemVisible(R.id.action_show_all, false);
			setMenuItemVisible(R.id.action_show_none, false);
			setMenuItemVisible(R.id.action_show_invert, false);
		}

		setMenuItemVisible(R.id.action_delete_data, pageFragment.hasChecked(), false);

		updateExportItem();
	}
	
	/**
	 * Scans every page, not just the current one, so export stays visible while items are checked
	 * anywhere. The loop stops at the first page that has checks.
	 */
	private void updateExportItem() {
		if(menu==null)
			return;
		boolean checked = false;
		for(BasePageFragment fragment : pagerAdapter.getPages()) {
			if(fragment.hasChecked()) {
				checked = true;
				break;
			}
		}
		setMenuItemVisible(R.id.action_data_export, checked, true);
	}

	/**
	 * Repeats the all-pages check so a stale menu cannot start an empty export, then asks for a
	 * file name and type before showExportFragment.
	 */
	private boolean exportData() {
		boolean checked = false;
		for(BasePageFragment fragment : pagerAdapter.getPages()) {
			if(fragment.hasChecked()) {
				checked = true;
				break;
			}
		}

		if(checked == false)
			showMessageRes(R.string.msg_export_no_items);
		else {
			ExportNameDialog dlg = new ExportNameDialog();
			dlg.setListener(new ExportNameDialog.ExportListener() {
				@Override
				public void onExport(Shared.ExchangeFile fileType, String filename, boolean addImages) {
					showExportFragment(fileType, filename, addImages);
				}
			});
			dlg.show(getFragmentManager(), "ExportName");
		}
		return true;
	}

	/**
	 * The picked index goes to showSelectionDialog.
	 */
	private boolean openSelection() {
		ItemPickerDialog dlg = new ItemPickerDialog();
		dlg.setListener(new ItemPickerDialog.OnItemPickedListener() {
			@Override
			public void onSelected(int selectedItem) {
				showSelectionDialog(selectedItem);
			}
		});
		dlg.show(getSupportFragmentManager(), "OpenSelection");
		return true;
	}

	@Override
	public void onProjectSelected(Work work) {
		applyProject(work);
	}

	/**
	 * Back ends with RESULT_OK and the collected flags; it never launches the map.
	 */
	@Override
	protected boolean interceptBackPressed() {
		return finishWithResult(RESULT_OK, buildResultIntent(false));
	}

	/**
	 * Its choice returns through onProjectSelected into applyProject.
	 */
	@Override
	public void onSelectProject() {
		ProjectSelectDialog selectDialog = new ProjectSelectDialog();
		selectDialog.setListener(this);
		selectDialog.show(getSupportFragmentManager(), "SelectProject");
	}

	@Override
	public void onProjectPicked(Work work) {
		applyProject(work);
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void execute() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);

		super.setTitle(R.string.app_name);
		super.setSubtitleRes(R.string.menu_data);
        super.setHomeButtonEnabled(true);

		// Reload and edit only raise flags. Show, select and pick store an id and open the map at
		// once. Refresh and delete recompute the menu items.
		pagerAdapter = new DataPagerAdapter(getSupportFragmentManager(), this);
		pagerAdapter.setListener(new DataPagerAdapter.PageActions() {
			@Override
			public void onReload() {
				trackChanged = true;
			}

			@Override
			public void onShowItem(long value) {
				trackFocus = value;
				openMapAndFinish();
			}

			@Override
			public void onEdit() {
				pointChanged = true;
			}

			@Override
			public void onSelectItem(long value) {
				pointFocus = value;
				openMapAndFinish();
			}

			@Override
			public void onRefresh() {
				updateMenu();
			}

			@Override
			public void onPick(long value) {
				routeCommand = value;
				openMapAndFinish();
			}

			@Override
			public void onDelete() {
				updateExportItem();
			}
		});
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// The pager starts on the page the adapter names. Every page switch rebuilds the menu,
		// because item visibility depends on the current page.
		pager.setCurrentItem(pagerAdapter.getStartPage());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateMenu();
			}
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageScrollStateChanged(int i) {}
		});
		
		ActionQueue.push(this);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so updateMenu can reach the menu later from pager and page callbacks.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.data, menu);
		updateMenu();
	    return true;
	}
	
	/**
	 * An item from the menu (overflow or contextual) was selected.
	 * @param item the selected item
	 * @return true if handled
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		final int itemId = item.getItemId();
		// Home ends the same way as back; any unmatched id falls through to the base class.
		if(itemId == android.R.id.home)
			return finishWithResult(RESULT_OK, buildResultIntent(false));
		else if(itemId == R.id.action_select_all)
			return setAllSelected(true);
		else if(itemId == R.id.action_select_none)
			return setAllSelected(false);
		else if(itemId == R.id.action_select_invert)
			return invertSelection();
		else if(itemId == R.id.action_show_all)
			return setAllVisible(true);
		else if(itemId == R.id.action_show_none)
			return setAllVisible(false);
		else if(itemId == R.id.action_show_invert)
			return invertVisibility();
		else if(itemId == R.id.action_data_export)
			return exportData();
		else if(itemId == R.id.action_delete_data)
			return confirmDelete();
		else if(itemId == R.id.action_import_data)
			return onImportClicked();
		else if(itemId == R.id.action_select)
			return openSelection();
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Item states are re-evaluated each time the menu is prepared, since checks and visibility
		// may have changed since it was built.
		this.menu = menu;
		updateMenu();
		return super.onPrepareOptionsMenu(menu);
	}
}
