/*
 * Binds rows of a search-suggestion cursor to list items, showing column 1 of each row in a text
 * view inflated from list_item_search.
 */
package sollerix.lib.search;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchCursorAdapter extends CursorAdapter {
    private TextView textView;
    private LayoutInflater inflater;

    public SearchCursorAdapter(Context context, Cursor cursor) {
        // false turns off automatic requery.
        super(context, cursor, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Column 1 is "query" in the MatrixCursor that SearchHistory.search builds.
        textView.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_search, parent, false);
        textView = (TextView) view.findViewById(R.id.text);
        return view;
    }
}
