// Popup list of the map's actions that its menu button opens: rows with an icon and a title; a tap reports the row's id.
package sollerix.lib.controls.popupmenu;

import sollerix.lib.controls.StateButton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hidden until its menu button is pressed; the button shows checked while the list is open. A tap
 * on a row closes the list and reports the row.
 */
public class PopupMenu extends LinearLayout {

	public interface Listener {
		void onDismiss();

		void onItemClick(int id);
	}

	private final SparseArray<View> items = new SparseArray<View>();
	private StateButton menuButton;
	private Listener listener;

	public PopupMenu(Context context) {
		super(context);
		init();
	}

	public PopupMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setVisibility(GONE);
	}

	public void setButtonMenu(StateButton button) {
		menuButton = button;
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!close())
					open();
			}
		});
	}

	public void setOnClickListener(Listener listener) {
		this.listener = listener;
	}

	public void addItem(int id, int iconRes, int titleRes) {
		addItemView(id, iconRes, titleRes, true);
	}

	/**
	 * Returns the row, so the caller can set its own click handling on it.
	 */
	public View addItemView(final int id, int iconRes, int titleRes, boolean visible) {
		TextView row = new TextView(getContext());
		row.setText(titleRes);
		row.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setVisibility(visible ? VISIBLE : GONE);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onItemClick(id);
			}
		});
		items.put(id, row);
		addView(row);
		return row;
	}

	public void setItemVisible(int id, boolean visible) {
		View row = items.get(id);
		if (row != null)
			row.setVisibility(visible ? VISIBLE : GONE);
	}

	private void open() {
		setVisibility(VISIBLE);
		if (menuButton != null)
			menuButton.setChecked(true);
	}

	/**
	 * Returns false when the list was not open; only closing an open list reports onDismiss.
	 */
	public boolean close() {
		if (getVisibility() != VISIBLE)
			return false;
		setVisibility(GONE);
		if (menuButton != null)
			menuButton.setChecked(false);
		if (listener != null)
			listener.onDismiss();
		return true;
	}

	public void dismiss() {
		close();
	}
}
