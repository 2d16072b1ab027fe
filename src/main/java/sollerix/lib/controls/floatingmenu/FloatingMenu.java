// Floating action menu in the map's lower right corner: a button that opens a column of action buttons and reports the chosen id.
package sollerix.lib.controls.floatingmenu;

import sollerix.lib.controls.StateButton;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Items are added in display order and shown once rebuild() is called. setItemVisible takes
 * effect on update() or rebuild(); icon and enabled state change at once.
 */
public class FloatingMenu extends LinearLayout {

	public interface MenuListener {
		void onMenuClosed();

		void onMenuAction(int action);
	}

	private static class Item {
		int id;
		boolean visible;
		StateButton button;
	}

	private final ArrayList<Item> items = new ArrayList<Item>();
	private final LinearLayout itemsLayout;
	private final StateButton menuButton;
	private MenuListener listener;
	private boolean expanded;

	/**
	 * The menu adds itself over the activity's content view, so that view must already be set.
	 */
	public FloatingMenu(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		setGravity(Gravity.RIGHT);
		itemsLayout = new LinearLayout(activity);
		itemsLayout.setOrientation(VERTICAL);
		itemsLayout.setVisibility(GONE);
		addView(itemsLayout);
		menuButton = new StateButton(activity);
		menuButton.setImageResource(android.R.drawable.ic_input_add);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!collapse())
					expand();
			}
		});
		addView(menuButton);
		activity.addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	public void addItem(int id, int iconRes) {
		addItem(id, iconRes, true);
	}

	public void addItem(final int id, int iconRes, boolean visible) {
		Item item = new Item();
		item.id = id;
		item.visible = visible;
		item.button = new StateButton(getContext());
		item.button.setImageResource(iconRes);
		item.button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu closes before the action runs.
				collapse();
				if (listener != null)
					listener.onMenuAction(id);
			}
		});
		items.add(item);
	}

	private Item find(int id) {
		for (Item item : items) {
			if (item.id == id)
				return item;
		}
		return null;
	}

	/**
	 * True when an item with this id was added and is set visible.
	 */
	public boolean hasItem(int id) {
		Item item = find(id);
		return item != null && item.visible;
	}

	// An id that was never added is ignored by the setters below.
	public void setItemVisible(int id, boolean visible) {
		Item item = find(id);
		if (item != null)
			item.visible = visible;
	}

	public void setItemEnabled(int id, boolean enabled) {
		Item item = find(id);
		if (item != null)
			item.button.setEnabled(enabled);
	}

	public void setItemIcon(int id, int iconRes) {
		Item item = find(id);
		if (item != null)
			item.button.setImageResource(iconRes);
	}

	/**
	 * Puts the item buttons into the menu again, in the order they were added.
	 */
	public void rebuild() {
		itemsLayout.removeAllViews();
		for (Item item : items) {
			itemsLayout.addView(item.button);
		}
		update();
	}

	public void update() {
		for (Item item : items) {
			item.button.setVisibility(item.visible ? VISIBLE : GONE);
		}
	}

	public void expand() {
		expanded = true;
		itemsLayout.setVisibility(VISIBLE);
		menuButton.setChecked(true);
	}

	/**
	 * Returns false when the menu was not open; only closing an open menu reports onMenuClosed.
	 */
	public boolean collapse() {
		if (!expanded)
			return false;
		expanded = false;
		itemsLayout.setVisibility(GONE);
		menuButton.setChecked(false);
		if (listener != null)
			listener.onMenuClosed();
		return true;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
