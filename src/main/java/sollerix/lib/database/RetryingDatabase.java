/*
 * Runs SQLite updates, inserts, raw queries and statements through an SQLiteDatabase, repeating a
 * call that throws up to ten times with a 250 ms pause after each failure. update, insert and
 * rawQuery return 0 or null once every attempt fails, while execSql rethrows the last exception. A
 * null database turns every call into a no-op that returns the default.
 */
package sollerix.lib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps a database and retries failed operations, waiting between attempts.
 */
public class RetryingDatabase {
    private SQLiteDatabase database;
    private final int maxRetries = 10;

    private RetryingDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public static RetryingDatabase wrap(SQLiteDatabase database) {
        return new RetryingDatabase(database);
    }

    /**
     * An interruption ends the pause early and is ignored, so the next attempt still runs.
     */
    private void waitBeforeRetry() {
        try {
            Thread.sleep(250);
        } catch (Exception e) {
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int affectedRows = 0;
        if (database == null) return affectedRows;

        // In the worst case there are ten failures with a pause after each, about 2.5 seconds, and
        // then 0 is returned.
        for (int retries = 0; retries < maxRetries; retries++) {
            try {
                affectedRows = database.update(table, values, whereClause, whereArgs);
                break;
            } catch (Exception e) {
                waitBeforeRetry();
            }
        }

        return affectedRows;
    }

    public long insert(String table, String nullColumnHack, ContentValues initialValues) {
        long rowID = 0;
        if (database == null) return rowID;

        for (int retries = 0; retries < maxRetries; retries++) {
            try {
                // SQLiteDatabase.insert reports most SQL errors by returning -1 instead of
                // throwing, so such a result ends the loop without a retry.
                rowID = database.insert(table, nullColumnHack, initialValues);
                break;
            } catch (Exception e) {
                waitBeforeRetry();
            }
        }

        return rowID;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        if (database == null) return cursor;

        for (int retries = 0; retries < maxRetries; retries++) {
            try {
                cursor = database.rawQuery(sql, selectionArgs);
                break;
            } catch (Exception e) {
                waitBeforeRetry();
            }
        }

        return cursor;
    }

    public void close() {
        if (database == null) return;
        try {
            database.close();
        } catch (Exception e) {
        }
    }

    /**
     * Gives no result. After ten failed attempts the last exception is thrown to the caller.
     */
    public void execSql(String sql) {
        execSql(sql, new Object[0]);
    }

    public void execSql(String sql, Object[] bindArgs) {
        if (database == null) return;

        for (int retries = 0; retries < maxRetries; retries++) {
            try {
                database.execSQL(sql, bindArgs);
                break;
            } catch (Exception e) {
                // On the tenth failure the exception is rethrown without a pause, so waiting
                // totals at most nine pauses, about 2.25 seconds.
                if (retries == maxRetries - 1) throw e;
                waitBeforeRetry();
            }
        }
    }
}
