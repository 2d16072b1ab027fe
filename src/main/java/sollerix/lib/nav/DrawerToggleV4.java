/*
 * Adapts the support-v4 ActionBarDrawerToggle to the NavDrawerListener interface. While a drawer
 * is open it replaces the action bar title and subtitle with the app name and the drawer_open
 * string, saving the previous ones and restoring them on close. Open, close and slide events go to
 * the optional Callback. Title swapping can be turned off with disableTitleUpdates.
 */
package sollerix.lib.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class DrawerToggleV4 extends ActionBarDrawerToggle implements sollerix.lib.nav.NavDrawerListener {
    private ActionBar _actionBar;
    private CharSequence _title;
    private CharSequence _subtitle;
    private boolean _titleEnabled;
    private sollerix.lib.nav.NavDrawerListener.Callback _listener;

    /**
     * The initial title and subtitle are captured here so a close before any open restores them.
     * label_null is used for both the open and close descriptions.
     */
    public DrawerToggleV4(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, sollerix.lib.R.drawable.ic_drawer, sollerix.lib.R.string.label_null, sollerix.lib.R.string.label_null);
        _actionBar = activity.getActionBar();
        if (_actionBar != null) {
            _title = _actionBar.getTitle();
            _subtitle = _actionBar.getSubtitle();
        }
        _titleEnabled = true;
    }

    /**
     * Calls onDrawerToggled only when a callback is set.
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
    public void setCallback(sollerix.lib.nav.NavDrawerListener.Callback callback) {
        _listener = callback;
    }

    @Override
    public void handleConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Restores the saved title and subtitle, then reports onDrawerToggled(false), then
     * onDrawerVisibilityChanged(false).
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
     * Visibility is reported as true for any offset above 0, so a partly opened drawer counts as
     * visible. It is false only at offset 0.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        if (_listener != null)
            _listener.onDrawerVisibilityChanged(drawerView.getId(), slideOffset > 0);
    }

    /**
     * The value is saved so the next close restores it, and it is also shown on the bar right
     * away.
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
     * Afterwards, open and close leave the action bar title untouched. Callbacks still fire.
     */
    @Override
    public void disableTitleUpdates() {
        _titleEnabled = false;
    }

    /**
     * The listener is notified before the title check, so callbacks run even with title updates
     * disabled. The current title is re-read here so changes made since construction are restored
     * on close.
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
