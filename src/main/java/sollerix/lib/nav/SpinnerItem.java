/*
 * A navigation row that hosts a Spinner backed by a NavSpinnerAdapter. It keeps the selected
 * position across view rebinding and reports user selections to an optional OnSelectListener. bind
 * sets the adapter. getView finds the spinner and reapplies the stored position.
 */
package sollerix.lib.nav;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerItem extends NavItem {
    private final int _layoutId = sollerix.lib.R.layout.list_item_nav_tracking_type;
    private NavSpinnerAdapter _adapter;
    private Spinner _spinner;
    /**
     * -1 means no selection. Negative positions are stored but never passed to setSelection.
     */
    private int _position = -1;
    private OnSelectListener _listener;


    /**
     * bind clamps a position past the end to 0, but the raw position is then stored. For example,
     * with 3 items and position 5, _position becomes 5, and the next getView clamps it to 0.
     */
    public SpinnerItem(NavSpinnerAdapter adapter, int position) {
        this.bind(adapter, position);
        this._position = position;
    }

    /**
     * Does nothing until both the adapter and the spinner exist. It clamps positions past the last
     * index to 0, resets the adapter on the spinner, applies the selection, and installs a
     * listener that records later selections.
     */
    private void applySelection(int position) {
        if (_adapter == null)
            return;
        if (_spinner == null)
            return;
        if (position > (_adapter.getCount() - 1))
            position = 0;
        _spinner.setAdapter(_adapter);
        if (position >= 0) {
            try {
                _spinner.setSelection(position);
            } catch (Exception ignore) { }
        }
        _position = position;

        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int selectedPosition, long id) {
                notifySelected(selectedPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Records the position even when no listener is set, so the next rebind restores it.
     */
    private void notifySelected(int position) {
        _position = position;
        if (_listener == null)
            return;
        _listener.onSelected(_adapter, position);
    }

    @Override
    public long getItemId() {
        // Shares the action_sep id with NavSeparatorItem.
        return R.id.action_sep;
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when its id matches the spinner row layout. The spinner is
        // looked up again on every call.
        if (convertView == null || convertView.getId() != _layoutId) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layoutId, null);
        }
        _spinner = (Spinner) convertView.findViewById(sollerix.lib.R.id.spinData);
        applySelection(_position);
        return convertView;
    }

    /**
     * The adapter must be non-null, because its count is read first. With 4 items, a position of 4
     * or more becomes 0. Before getView has run, applySelection returns early because there is no
     * spinner yet.
     */
    public void bind(NavSpinnerAdapter adapter, int position) {
        if (position > (adapter.getCount() - 1))
            position = 0;
        _adapter = adapter;
        applySelection(position);
        _position = position;
    }

    public void setListener(OnSelectListener listener) {
        _listener = listener;
    }

    public interface OnSelectListener {
        void onSelected(NavSpinnerAdapter adapter, int position);
    }

}
