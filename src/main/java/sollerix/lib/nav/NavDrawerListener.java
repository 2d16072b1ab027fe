// What a drawer toggle (DrawerToggleV4, DrawerToggleV7) offers to the activity that hosts the drawer.
package sollerix.lib.nav;

import android.content.res.Configuration;
import android.view.MenuItem;

/**
 * Drawer toggle seen by its activity. The toggle also is the DrawerLayout.DrawerListener.
 */
public interface NavDrawerListener {
    void syncDrawerState();

    void setCallback(Callback callback);

    void handleConfigurationChanged(Configuration newConfig);

    void setSubtitle(String newSubtitle);

    boolean handleOptionsItemSelected(MenuItem item);

    void disableTitleUpdates();

    /**
     * Told when a drawer opens or closes, then whether it is visible.
     */
    interface Callback {
        void onDrawerToggled(int viewId, boolean isOpen);

        void onDrawerVisibilityChanged(int viewId, boolean visible);
    }
}
