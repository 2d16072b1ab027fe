/*
 * Holds process-wide static handles to four databases: the app database, a schema from app
 * storage, a Sites-only main database, and a temp database. init creates them, and does nothing
 * when config says databases aren't supported. The paired getters wrap writable ("Primary") or
 * readable ("Secondary") connections in RetryingDatabase. They return null when a handle was never
 * created, so init must run before any getter is useful.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.VersionedDatabase;

import android.content.Context;

public class DatabaseManager {
    private static AppDatabase appDb;
    private static TempDatabaseHelper secondaryDb;
    private static VersionedDatabase currentDb;
    private static MainDatabaseHelper sitesDb;

    /**
     * The app, current and sites handles are created only while null, so repeated calls keep the
     * existing instances. The temp handle is recreated on every call.
     */
    public static void init(Context context) {
        if (!Shared.AppConfig.isSupportsDatabase()) { return; }

        if (appDb == null) {
            appDb = AppDatabase.create();
        }

        if (currentDb == null) {
            currentDb = AppBase.getInstance().getStorage().getDataSchema();
        }

        // The main database exists only when the app type is Sites. Other app types leave sitesDb
        // null.
        if (sitesDb == null && Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
            sitesDb = MainDatabaseHelper.create(context);
        }

        secondaryDb = TempDatabaseHelper.create();
    }

    /**
     * Always returns two slots: index 0 is the app database path and index 1 the current schema
     * path. A slot stays null if its handle was not created.
     */
    public static String[] getDbNames() {
        String[] names = new String[2];
        if (appDb != null) {
            names[0] = appDb.getPath();
        }
        if (currentDb != null) {
            names[1] = currentDb.getPath();
        }
        return names;
    }

    /**
     * Builds a new store on each call over the current app database. Before init, that database is
     * null.
     */
    public static SettingsStore getSettingsStore() {
        return new SettingsStore(getAppDb());
    }

    public static AppDatabase getAppDb() {
        return appDb;
    }

    public static RetryingDatabase getAppPrimary() {
        if (appDb == null) { return null; }
        return RetryingDatabase.wrap(appDb.getWritableDatabase());
    }

    public static RetryingDatabase getAppSecondary() {
        if (appDb == null) { return null; }
        return RetryingDatabase.wrap(appDb.getReadableDatabase());
    }

    public static TempDatabaseHelper getSecondaryDb() {
        return secondaryDb;
    }

    public static RetryingDatabase getSecondaryPrimary() {
        if (secondaryDb == null) { return null; }
        return RetryingDatabase.wrap(secondaryDb.getWritableDatabase());
    }

    public static RetryingDatabase getSecondarySecondary() {
        if (secondaryDb == null) { return null; }
        return RetryingDatabase.wrap(secondaryDb.getReadableDatabase());
    }

    public static VersionedDatabase getCurrent() {
        return currentDb;
    }

    public static RetryingDatabase getCurrentPrimary() {
        if (currentDb == null) { return null; }
        return RetryingDatabase.wrap(currentDb.getWritableDatabase());
    }

    public static RetryingDatabase getCurrentSecondary() {
        if (currentDb == null) { return null; }
        return RetryingDatabase.wrap(currentDb.getReadableDatabase());
    }

    /**
     * Runs maintenance on the current schema and discards any exception. The handle stays
     * assigned, so the current getters keep working afterwards.
     */
    public static void closeCurrent() {
        if (currentDb == null) { return; }

        try {
            currentDb.runMaintenance();
        } catch (Exception ignore) {

        }
    }

    /**
     * Returns null unless the app type is Sites and init has already created the main database.
     */
    public static RetryingDatabase getSitesPrimary() {
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) { return null; }
        if (sitesDb == null) { return null; }
        return RetryingDatabase.wrap(sitesDb.getWritableDatabase());
    }

    public static RetryingDatabase getSitesSecondary() {
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) { return null; }
        if (sitesDb == null) { return null; }
        return RetryingDatabase.wrap(sitesDb.getReadableDatabase());
    }
}
