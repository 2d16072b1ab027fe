/*
 * Common base for the adventure detail pages: it holds the AdventureHost given through setHost and
 * gives subclasses null-guarded ways to pass POI and photo selection, page-load and refresh
 * notices to it. Until setHost is called every notice is dropped. Subclasses supply the adventure
 * binding and the title.
 */
package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

public abstract class BaseAdventureFragment extends Fragment {

    private AdventureHost host;

    protected void selectPoi(Poi poi) {
        if (host == null)
            return;
        host.showPoi(poi);
    }

    protected void selectPhoto(int index) {
        if (host == null)
            return;
        host.showPhoto(index);
    }

    public interface AdventureHost {
        void showPoi(Poi poi);
        void showPhoto(int index);
        Resources getAdventureResources();
        void onPageLoaded();
        void refresh();
    }

    protected void notifyPageLoaded() {
        if (host == null)
            return;
        host.onPageLoaded();
    }

    protected void notifyRefresh() {
        if (host == null)
            return;
        host.refresh();
    }

    public void setHost(AdventureHost host) {
        this.host = host;
    }

    protected AdventureHost getAdventureHost() {
        return host;
    }

    public abstract void setAdventure(Adventure adventure);

    /**
     * Returns a string resource id; the pager resolves it into the tab title.
     */
    public abstract int getTitle();
}
