/*
 * Reads and writes named integer settings in the settings table of the given database. Each public
 * call opens a connection, does its query or upsert, and closes the connection before returning.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.VersionedDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingsStore {
    private VersionedDatabase db;

    SettingsStore(VersionedDatabase db) {
        this.db = db;
    }

    /**
     * Returns the row's _id, or 0 when no row has this name. Callers treat 0 as "not found". A
     * null name becomes the string "null" through String.valueOf.
     */
    private long findSettingId(SQLiteDatabase sqLiteDatabase, String name) {
        Cursor cursor = sqLiteDatabase.rawQuery("select _id from settings where name = ?", new String[] { String.valueOf(name) });
        long id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return id;
    }

    /**
     * Works as an upsert: it inserts when findSettingId returns 0 and otherwise updates the found
     * _id. All three columns are written each time.
     */
    private void saveSetting(String name, int numValue, String stringValue) {
        SQLiteDatabase sqLiteDatabase = this.db.getReadableDatabase();
        long id = this.findSettingId(sqLiteDatabase, name);
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("s_value", stringValue);
        contentValues.put("n_value", numValue);
        if (id == 0) {
            sqLiteDatabase.insert("settings", null, contentValues);
        } else {
            sqLiteDatabase.update("settings", contentValues, "_id=" + id, null);
        }
        sqLiteDatabase.close();
    }

    /**
     * Returns 0 when the setting is missing, so a missing setting and a stored 0 read the same.
     */
    public int getIntSetting(String name) {
        int result = 0;
        SQLiteDatabase sqLiteDatabase = this.db.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select n_value from settings where name = ?", new String[] { String.valueOf(name) });
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        sqLiteDatabase.close();
        return result;
    }

    /**
     * Integer settings store an empty string in s_value.
     */
    public void setIntSetting(String name, int value) {
        saveSetting(name, value, "");
    }
}
