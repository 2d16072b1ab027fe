/*
 * Keeps one search type's past queries, loaded from the search table at construction and kept
 * sorted in memory. search turns the queries that begin with the lowercased input into a cursor
 * adapter. recordSearch lowercases a query, remembers it as the last query, and stores it in
 * memory and in the secondary database the first time it appears. Reads go to the primary database
 * and writes to the secondary one.
 */
package sollerix.lib.search;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.utils.LocaleDefaults;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchHistory {

    private String searchType;
    private ArrayList<String> suggestions;
    private String lastQuery = "";
    private Locale locale;

    public SearchHistory(String searchType) {
        this.searchType = searchType;
        this.locale = LocaleDefaults.getDefaultLocale();
        suggestions = loadSearches();
        Collections.sort(suggestions, new StringComparator());
    }

    public static void clearSearches() {
        // Deletes every stored search, whatever its type; the in-memory lists of existing
        // instances are left as they were.
        RetryingDatabase db = DatabaseManager.getAppSecondary();
        db.execSql("delete from search");
        db.close();
    }

    public SearchCursorAdapter search(Context context, String query) {
        String[] cursorCols = new String[] {
                "_id", "query"
        };
        String lowerQuery;

        if (query == null) {
            lowerQuery = "";
        } else {
            lowerQuery = query;
        }

        // Lowercasing with the default locale matches the lowercase form recordSearch stores.
        lowerQuery = lowerQuery.toLowerCase(locale);

        MatrixCursor cursor = new MatrixCursor(cursorCols);

        for (int s = 0; s < suggestions.size(); s++) {
            String suggestion = suggestions.get(s);
            // Example: suggestions "hike", "hotel", "lake" and query "H" give rows (0, "hike") and
            // (1, "hotel"). An empty query matches every entry.
            if (suggestion.startsWith(lowerQuery)) {
                // The _id is the entry's index in the sorted list.
                Object[] colValues = {s, suggestion};
                cursor.addRow(colValues);
            }
        }
        return new SearchCursorAdapter(context, cursor);
    }

    public String recordSearch(String query) {

        String q = query;

        if (query == null) {
            q = "";
        }

        q = q.toLowerCase(locale);

        // lastQuery is updated even when the query is a duplicate or empty.
        lastQuery = q;

        // Check if search text is already in the list
        for (String s : suggestions) {
            if (s.equals(q)) {
                return q;
            }
        }

        // If not there, add it to the list
        if (q.length() > 0) {
            suggestions.add(q);
            // Re-sorting keeps search's row order and _id values in sorted order.
            Collections.sort(suggestions, new StringComparator());
            RetryingDatabase db = DatabaseManager.getAppSecondary();
            ContentValues cv = new ContentValues();
            cv.put("search_type", searchType);
            cv.put("search_value", q);
            db.insert("search", null, cv);
            db.close();
        }
        return q;
    }

    public ArrayList<String> loadSearches() {
        ArrayList<String> searches = new ArrayList<>();
        RetryingDatabase db = DatabaseManager.getAppPrimary();

        Cursor cursor = db.rawQuery("select search_value from search where search_type = ?",
                new String[] {String.valueOf(searchType)});

        while (cursor.moveToNext()) {
            searches.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return searches;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    private class StringComparator implements Comparator {
        public int compareStrings(String s1, String s2) {
            // Natural String order compares by UTF-16 code unit, not by locale collation.
            return s1.compareTo(s2);
        }

        @Override
        public int compare(Object p1, Object p2) {
            return compareStrings((String) p1, (String) p2);
        }
    }
}
