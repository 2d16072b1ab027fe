/*
 * Adapts the support-v7 ActionBarDrawerToggle to the NavDrawerListener interface, with the same
 * behavior as the v4 variant. While a drawer is open, the action bar shows the app name and
 * drawer_open subtitle. On close, the saved title and subtitle return. Events go to the optional
 * Callback.
 */
package sollerix.lib.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

public class DrawerToggleV7 extends ActionBarDrawerToggle implements NavDrawerListener {
    private ActionBar _actionBar;
    private CharSequence _title;
    private CharSequence _subtitle;
    private boolean _titleEnabled;
    private NavDrawerListener.Callback _listener;

    public DrawerToggleV7(Activity activity, DrawerLayout drawerLayout) {
        // The v7 base constructor takes no drawer icon, only the two descriptions (both
        // label_null). The initial title is captured for restoring on close.
        super(activity, drawerLayout, sollerix.lib.R.string.label_null, sollerix.lib.R.string.label_null);
        _actionBar = activity.getActionBar();
        if (_actionBar != null) {
            _title = _actionBar.getTitle();
            _subtitle = _actionBar.getSubtitle();
        }
        _titleEnabled = true;
    }

    /**
     * Skips notification when no callback has been set.
     */
    private void notifyListener(int viewId, boolean isOpen) {
        if (_listener == null)
            return;
        _listener.onDrawerToggled(viewId, isOpen);
    }

    @Override
    public void syncDrawerState() {
        super.syncState();
    }

    @Override
    public void setCallback(NavDrawerListener.Callback callback) {
        _listener = callback;
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Restores the title only if title updates are enabled and an action bar exists. Both
     * callbacks then report the drawer as closed.
     */
    @Override
    public void onDrawerClosed(View view) {
        if (_titleEnabled && _actionBar != null) {
            _actionBar.setTitle(_title);
            _actionBar.setSubtitle(_subtitle);
        }
        notifyListener(view.getId(), false);
        if (_listener == null)
            return;
        _listener.onDrawerVisibilityChanged(view.getId(), false);
    }

    /**
     * Any offset above 0 reports the drawer as visible. Offset 0 reports it as hidden.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        if (_listener != null)
            _listener.onDrawerVisibilityChanged(drawerView.getId(), slideOffset > 0);
    }

    /**
     * Saved for the next restore on close, and applied to the bar immediately when one exists.
     */
    @Override
    public void setSubtitle(String newSubtitle) {
        _subtitle = newSubtitle;
        if (_actionBar == null)
            return;
        _actionBar.setSubtitle(newSubtitle);
    }

    @Override
    public boolean handleOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops open and close from changing the title. Listener calls continue.
     */
    @Override
    public void disableTitleUpdates() {
        _titleEnabled = false;
    }

    /**
     * Captures the title currently on the bar before replacing it, so whatever was showing at open
     * time comes back on close.
     */
    @Override
    public void onDrawerOpened(View view) {
        notifyListener(view.getId(), true);
        if (!_titleEnabled)
            return;
        if (_actionBar != null) {
            _title = _actionBar.getTitle();
            _subtitle = _actionBar.getSubtitle();
            _actionBar.setTitle(sollerix.lib.R.string.app_name);
            _actionBar.setSubtitle(sollerix.lib.R.string.drawer_open);
        }
    }
}
