/*
 * Binds a work item to an edit form supplied by a host: the constructor finds the widgets under
 * the host's root view, fills them from the item, wires listeners and finally sets loaded. Spinner
 * and field listeners call onTypeSelected, onLocationSelected and markChanged, which write through
 * to the same item, and save copies the widgets back into it, stores it with its detail children
 * in the secondary database and reports to the host. Restricted items show a list of detail items
 * instead of the measurement rows, and read-only projects disable the inputs. The host also
 * supplies GPS and map points, photo handling and opening of child items.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.autocomplete.SearchData.SearchType;
import sollerix.lib.signs.work.OptionListAdapter.OptionList;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class WorkItemEditor {
	/**
	 * Callbacks the editor needs from its screen; getItem is read once, in the constructor.
	 */
	public interface WorkItemEditorHost {
		Context getHostContext();
		View getRootView();
		WorkItem getItem();
		TrackPoint getGpsPoint();
		TrackPoint getMapPoint();
		void onAddClicked();
		boolean hasPhotoSupport();
		void onPhotoSelected(ImageView imgPhoto);
		void openItem(WorkItem item);
		void onSaved(WorkItem item);
	}

	private WorkItemEditorHost host;
	private Context context;
	private View rootView;
	private WorkItem item;
	/**
	 * Taken from the item's project; when set, save keeps every field except progress.
	 */
	private boolean readOnly;

	private TextView typeText;
	private Spinner typeSpinner;
	private Spinner subTypeSpinner;
	private Spinner prioritySpinner;
	private TextView sizeLabel;
	private AutoCompleteView nameField;
	private EditText widthField;
	private EditText lengthField;
	private EditText heightField;
	private EditText depthField;
	private EditText slopeField;
	private EditText sizeField;
	private CheckBox railCheck;
	private AutoCompleteView progressField;
	private AutoCompleteView commentsField;
	private Spinner locationSpinner;

	private WorkItemAdapter itemAdapter;
	private ImageView photoView;

	private OptionList locationOptions;

	/**
	 * Becomes true only at the end of the constructor, and only when the host supplied an item.
	 */
	private boolean loaded;
	private boolean changed;
	/**
	 * Set by onLocationSelected; save uses it to reset the distance tracker for items whose type
	 * value is 1.
	 */
	private boolean locationChanged;
	private boolean gpsOption;
	private boolean crossOption;
	private boolean stopOption;

	/**
	 * The default editor offers no GPS or cross option and, because stopOption is true, no stop
	 * option either, so the location row is hidden.
	 */
	public WorkItemEditor(WorkItemEditorHost host) {
		this(host, false, false, true);
	}

	public WorkItemEditor(WorkItemEditorHost host, boolean gpsOption, boolean crossOption, boolean stopOption) {
		this.gpsOption = gpsOption;
		this.crossOption = crossOption;
		this.stopOption = stopOption;
		this.host = host;
		context = host.getHostContext();
		rootView = host.getRootView();
		item = host.getItem();

		readOnly = Work.isReadOnlyById(item.getProjectId());

		typeText = (TextView) rootView.findViewById(R.id.txtType);
		typeSpinner = (Spinner) rootView.findViewById(R.id.spinType);
		subTypeSpinner = (Spinner) rootView.findViewById(R.id.spinSubType);
		prioritySpinner = (Spinner) rootView.findViewById(R.id.spinPriority);
		sizeLabel = (TextView) rootView.findViewById(R.id.lblSize);
		nameField = bindSearchField(R.id.txtName, SearchType.Native);
		widthField = (EditText) rootView.findViewById(R.id.txtWidth);
		lengthField = (EditText) rootView.findViewById(R.id.txtLength);
		heightField = (EditText) rootView.findViewById(R.id.txtHeight);
		depthField = (EditText) rootView.findViewById(R.id.txtDepth);
		slopeField = (EditText) rootView.findViewById(R.id.txtSlope);
		sizeField = (EditText) rootView.findViewById(R.id.txtSize);
		railCheck = (CheckBox) rootView.findViewById(R.id.chkRail);
		progressField = (AutoCompleteView) rootView.findViewById(R.id.txtProgress);
		commentsField = bindSearchField(R.id.txtComments, SearchType.Native);

		// Option ids are fixed (0 stop, 1 GPS, 2 cross) while positions depend on which options
		// are enabled; with only gpsOption and crossOption, position 0 is id 1 and position 1 is
		// id 2.
		locationOptions = OptionList.create();
		if (!stopOption)
			locationOptions.add(0, getStringRes(R.string.point_stop));
		if (gpsOption)
			locationOptions.add(1, getStringRes(R.string.point_gps));
		if (crossOption)
			locationOptions.add(2, getStringRes(R.string.point_cross));

		// When the row is hidden, locationSpinner stays null and onLocationSelected is never
		// reached.
		if ((locationOptions.size() == 0) || readOnly) {
			hideRow(R.id.rowLocationType);
		} else {
			OptionListAdapter locAdapter = new OptionListAdapter(context, locationOptions);
			locationSpinner = (Spinner) rootView.findViewById(R.id.spinLocationType);
			locationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					onLocationSelected(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			locationSpinner.setAdapter(locAdapter);
		}

		// Priority ids 1 to 3 sit at positions 0 to 2, so the code subtracts one on load and adds
		// one on save.
		OptionList priority = OptionList.create();
		priority.add(1, getStringRes(R.string.label_priority_1));
		priority.add(2, getStringRes(R.string.label_priority_2));
		priority.add(3, getStringRes(R.string.label_priority_3));
		prioritySpinner.setAdapter(new OptionListAdapter(context, priority));

		if (item != null) {
			// Restricted items list their detail items and hide all type and measurement rows; the
			// add button is wired only when the project is editable.
			if (item.isRestricted()) {
				hideRow(R.id.rowType);
				hideRow(R.id.rowSubType);
				hideRow(R.id.rowWidth);
				hideRow(R.id.rowLength);
				hideRow(R.id.rowHeight);
				hideRow(R.id.rowDepth);
				hideRow(R.id.rowSlope);
				hideRow(R.id.rowSize);
				hideRow(R.id.rowRail);
				if (!readOnly) {
					Button bn = (Button) rootView.findViewById(R.id.btnAdd);
					bn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							host.onAddClicked();
						}
					});
				}

				// Both a row action and a row tap open the picked detail item through the host.
				itemAdapter = new WorkItemAdapter(context, item.getDetails());
				itemAdapter.setListener(new WorkItemAdapter.Listener() {
					@Override
					public void onItemAction(int position) {
						onItemPicked(position);
					}
				});
				ListView list = (ListView) rootView.findViewById(R.id.listItems);
				list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						onItemPicked(pos);
					}
				});
				list.setAdapter(itemAdapter);
			} else {
				View containerFrame = rootView.findViewById(R.id.frameContainer);
				containerFrame.setVisibility(View.GONE);

				// Selection below matches option ids against item.getSubType(), while
				// onTypeSelected and save store the spinner position as the subtype.
				OptionListAdapter typeAdapter = item.getIconSet(context);

				if (typeAdapter.getCount() == 0) {
					hideRow(R.id.rowType);
					hideRow(R.id.rowSubType);
				} else {
					typeText.setText(item.getTypeLabel());
					typeSpinner.setAdapter(typeAdapter);
					typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							onTypeSelected(pos);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});
				}
				// Sets rows to match the item as loaded; onTypeSelected recomputes them after a
				// type is chosen.
				updateRowVisibility();

				if (typeAdapter.getCount() > 0)
					typeSpinner.setSelection(typeAdapter.indexOfId(item.getSubType()));

				sizeLabel.setText(item.getUnitLabel());

				setIntText(widthField, item.getWidth());
				setIntText(lengthField, item.getLength());
				setIntText(heightField, item.getHeight());
				setIntText(depthField, item.getDepth());
				setIntText(slopeField, item.getSlope());
				setIntText(sizeField, item.getSize());
				railCheck.setChecked(item.getRail());
				progressField.setText(item.getProgress());
				// Priority 1 maps to position 0, so a stored priority of 3 selects position 2.
				prioritySpinner.setSelection(item.getPriority() - 1);
			}

			// Without photo support or a photo, photoView stays null and the photo row is hidden.
			if (host.hasPhotoSupport() && item.hasPhoto()) {
				photoView = (ImageView) rootView.findViewById(R.id.imgPhoto);
				photoView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onPhotoClick();
					}
				});
				loadPhoto();
			} else {
				setRowVisible(R.id.rowPhoto, false);
			}

			nameField.setText(item.getName());
			commentsField.setText(item.getComments());
			// Runs after photoView is assigned so that a read-only form disables the photo as
			// well.
			applyReadOnly();

			// This type and subtype pair hides the type rows even when they were shown above.
			if ((item.getItemTypeValue() == 2) && (item.getSubType() == 3)) {
				hideRow(R.id.rowType);
				hideRow(R.id.rowSubType);
			}

			// The item fills the stub with its own extra views.
			ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.viewStub);
			item.bindStub(viewStub);

			item.isDeletable();

			loaded = true;
		}
	}

	/**
	 * Empty or non-numeric text, including values beyond int range such as 9999999999, yields 0,
	 * which setIntText shows as an empty field again.
	 */
	private int parseIntField(EditText field) {
		String text = field.getText().toString();
		if (text.length() == 0)
			return 0;

		try {
			return Integer.parseInt(text);
		} catch(Exception e) { }

		return 0;
	}

	public void markChanged() {
		// Ignores changes reported while the constructor is still filling the fields, so only
		// later edits set changed.
		if (!loaded) return;

		changed = true;
	}

	private AutoCompleteView bindSearchField(int resId, SearchType type) {
		final AutoCompleteView searchView = (AutoCompleteView) rootView.findViewById(resId);
		// Edits in the field mark the form changed; text chosen by the watcher is written back
		// into the same view.
		searchView.addTextChangedListener(new AutoCompleteWatcher(type, context, searchView, new AutoCompleteWatcher.AutoCompleteListener() {
			@Override
			public void onChanged() {
				markChanged();
			}

			@Override
			public void onTextSet(String text) {
				searchView.setText(text);
			}
		}));
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// "Next" moves focus to the field on the right, or else to the one below
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					int direction = View.FOCUS_RIGHT;

					TextView nextView = (TextView) v.focusSearch(direction);
					if (nextView == null) {
						direction = View.FOCUS_DOWN;
						nextView = (TextView) v.focusSearch(direction);
					}

					// Returns true only when focus actually moved; otherwise false leaves the
					// action to default handling.
					if ((nextView != null) && nextView.requestFocus(direction))
						return true;
				}

				return false;
			}
		});

		return searchView;
	}

	/**
	 * Non-empty values are also passed to SearchData.remember, so each save records the entered
	 * texts.
	 */
	private String readText(AutoCompleteView field) {
		String value = field.getText().toString();
		if (value.length() > 0)
			SearchData.remember(value, "");

		return value;
	}

	/**
	 * Stores the spinner position as the subtype, reloads the subtype spinner from the item's
	 * marker set, reselects the item's third type and recomputes the measurement rows for the new
	 * subtype.
	 */
	private void onTypeSelected(int position) {
		item.setSubType(position);
		setRowVisible(R.id.rowSubType, item.hasProgress());
		subTypeSpinner.setAdapter(item.getMarkerSet(context));
		subTypeSpinner.setSelection(item.getThirdType());
		updateRowVisibility();
	}

	/**
	 * Missing rows are skipped, so the same ids work with layouts that omit some rows.
	 */
	private void setRowVisible(int id, boolean visible) {
		TableRow row = (TableRow) rootView.findViewById(id);
		if (row == null) return;

		row.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Zero is shown as an empty field.
	 */
	private void setIntText(EditText view, int value) {
		view.setText(value == 0 ? "" : Integer.toString(value));
	}

	/**
	 * Maps the position back to an option id; id 0 leaves the coordinates alone. Id 1 prefers the
	 * GPS point and falls back to the map point, and id 2 prefers the map point and falls back to
	 * GPS; if neither point exists the item keeps its coordinates.
	 */
	private void onLocationSelected(int position) {
		TrackPoint trackPoint = null;
		int option = locationOptions.get(position).getId();
		if (option == 0)
			return;
		else if (option == 1)
			trackPoint = host.getGpsPoint();
		else
			trackPoint = host.getMapPoint();

		// A GPS point found directly sets locationChanged; for non-GPS options, the distance check
		// against the sign reminder interval decides it.
		if (trackPoint == null) {
			if (option == 1)
				trackPoint = host.getMapPoint();
			else
				trackPoint = host.getGpsPoint();

			if ((option != 1) && (host.getMapPoint() != null)) {
				double distance = host.getMapPoint().distanceTo(host.getGpsPoint());
				if (distance < Preferences.getInstance().getSignReminderInterval())
					locationChanged = true;
			}
		} else if (option == 1) {
			locationChanged = true;
		}

		if (trackPoint == null)
			return;

		item.setLatitude(trackPoint.getLatitude());
		item.setLongitude(trackPoint.getLongitude());
		item.setAltitude(trackPoint.getAltitude());
	}

	private String getStringRes(int id) {
		return context.getString(id);
	}

	private void hideRow(int id) {
		setRowVisible(id, false);
	}

	private void onItemPicked(int position) {
		host.openItem((WorkItem) itemAdapter.getItem(position));
	}

	/**
	 * Does nothing for editable projects; progress is left enabled, so it can still be edited and
	 * saved.
	 */
	private void applyReadOnly() {
		if (!readOnly) return;

		typeSpinner.setEnabled(false);
		subTypeSpinner.setEnabled(false);
		nameField.setEnabled(false);
		widthField.setEnabled(false);
		lengthField.setEnabled(false);
		heightField.setEnabled(false);
		depthField.setEnabled(false);
		slopeField.setEnabled(false);
		sizeField.setEnabled(false);
		railCheck.setEnabled(false);
		commentsField.setEnabled(false);
		if (photoView != null)
			photoView.setEnabled(false);
		prioritySpinner.setEnabled(false);
	}

	/**
	 * A null bitmap shows a transparent background instead of a photo.
	 */
	public void setPhoto(Bitmap photo) {
		if (photo == null) {
			photoView.setImageResource(R.drawable.button_background_transparent);
			return;
		}

		photoView.setImageBitmap(photo);
	}

	/**
	 * No-op unless the item is restricted, since only then is a detail list adapter created.
	 */
	public void refresh() {
		if (itemAdapter == null) return;
		itemAdapter.notifyDataSetChanged();
	}

	public WorkItemList getWorkItems() {
		return itemAdapter.getItems();
	}

	/**
	 * Leaves the view unchanged when no path is stored or the file is missing; otherwise decodes
	 * the full image in ARGB_8888.
	 */
	private void loadPhoto() {
		String photoPath = item.getPhoto();
		if ((photoPath == null) || (photoPath.length() == 0)) return;

		File photoFile = new File(photoPath);
		if (!photoFile.exists()) return;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
		photoView.setImageBitmap(photo);
	}

	private void onPhotoClick() {
		host.onPhotoSelected(photoView);
	}

	private void updateRowVisibility() {
		setRowVisible(R.id.rowWidth, item.hasWidth());
		setRowVisible(R.id.rowLength, item.hasLength());
		setRowVisible(R.id.rowHeight, item.hasDepth());
		setRowVisible(R.id.rowDepth, item.hasDepth());
		setRowVisible(R.id.rowSlope, item.hasSlope());
		setRowVisible(R.id.rowSize, item.hasSize());
		setRowVisible(R.id.rowRail, item.hasRail());
		setRowVisible(R.id.rowProgress, readOnly);
	}

	/**
	 * Returns without saving or notifying the host when no secondary database is open.
	 */
	public void save() {
		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		if (db == null) return;

		// An unselected spinner reports -1, which is clamped to subtype 0.
		int type = typeSpinner.getSelectedItemPosition();
		if (type < 0) type = 0;

		// Read-only projects skip every field except progress.
		if (!readOnly) {
			item.setSubType(type);
			item.setName(readText(nameField));
			item.setWidth(parseIntField(widthField));
			item.setLength(parseIntField(lengthField));
			item.setHeight(parseIntField(heightField));
			item.setDepth(parseIntField(depthField));
			item.setSlope(parseIntField(slopeField));
			item.setSize(parseIntField(sizeField));
			item.setRail(railCheck.isChecked());
			item.setComments(readText(commentsField));
			item.setThirdType(subTypeSpinner.getSelectedItemPosition());
			item.setPriority(prioritySpinner.getSelectedItemPosition() + 1);
			item.isDeletableUpdate();
		}
		item.setProgress(readText(progressField));

		// The id returned here becomes each detail child's parent_id, keeping the children
		// attached to the stored parent.
		long parentId = item.save(db);

		for (WorkItem child: item.getDetails()) {
			child.setParentId(parentId);
			db.execSql("update workitems set parent_id = " + parentId + " where _id = " + child.getId());
			db.execSql("update workitems set parent_size = " + child.getParentSize() + " where _id = " + child.getId());
		}

		// Resets only for items whose type value is 1, after a location choice set
		// locationChanged.
		if (locationChanged && (item.getItemTypeValue() == 1))
			DistanceTracker.resetDistance();

		// Closed before host.onSaved, so the host's callback runs after this connection is
		// released.
		db.close();

		host.onSaved(item);
	}

	public boolean isChanged() {
		return changed;
	}
}
