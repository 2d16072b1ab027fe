/*
 * Supplies the three adventure detail pages (statistics, description and POI list, in that order)
 * to a ViewPager, keeping one prebuilt fragment per page instead of creating new ones on demand.
 * It runs the state-pager lifecycle itself. instantiateItem and destroyItem queue adds and removes
 * on one shared transaction that finishUpdate commits. destroyItem records each page's instance
 * state for the next instantiateItem, and saveState and restoreState carry both the fragments and
 * those states across recreation. Calls from the activity (adventure, photo navigation, track
 * point, progress) are forwarded to the matching page, and POI links from the description page
 * come back out through AdventurePoiListener.
 */
package sollerix.lib.maps.data.adventures.adapters;

import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class AdventurePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Kept for the transactions, instance-state saving and putFragment/getFragment bundle calls
     * this class makes itself.
     */
    private final FragmentManager fragmentManager;
    private AdventurePoiListener poiListener;
    private Fragment currentFragment = null;
    /**
     * Indexed by page position; getItem returns the same instance for a position every time, and
     * entries can be null only while the list is being padded.
     */
    private ArrayList<BaseAdventureFragment> fragments;
    /**
     * Indexed by page position and filled by destroyItem; a null entry means that page has no
     * saved state to apply.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private FragmentTransaction transaction = null;
    /**
     * Typed references let the forwarding methods reach a page directly; restoreState re-points
     * them at whichever instances it installs.
     */
    private DescriptionFragment descriptionFragment;
    private StatisticsFragment statisticsFragment;
    private PoiListFragment poiListFragment;
    private ActivityAdventureDetails activity;

    public interface AdventurePoiListener {
        void onPoiSelected(Poi poi);
    }

    /**
     * POI links from the description page funnel through here and are dropped while no listener is
     * set.
     */
    private void dispatchPoi(Poi poi) {
        if (poiListener == null)
            return;
        poiListener.onPoiSelected(poi);
    }



    /**
     * The activity must implement BaseAdventureFragment.AdventureHost or the casts below throw
     * ClassCastException; each page gets its host before it can be added.
     */
    public AdventurePagerAdapter(FragmentManager fm, ActivityAdventureDetails activity) {
        super(fm);
        fragmentManager = fm;
        fragments  = new ArrayList<BaseAdventureFragment>();
        this.activity = activity;

        descriptionFragment = new DescriptionFragment();
        descriptionFragment.setHost((BaseAdventureFragment.AdventureHost)activity);
        descriptionFragment.setPoiListener(new DescriptionFragment.PoiSelectListener() {
            @Override public void onPoiSelected(Poi poi) { dispatchPoi(poi); }
        });

        statisticsFragment = new StatisticsFragment();
        statisticsFragment.setHost((BaseAdventureFragment.AdventureHost)activity);

        poiListFragment = new PoiListFragment();
        poiListFragment.setHost((BaseAdventureFragment.AdventureHost)activity);

        // The order of these adds fixes the page positions (0 statistics, 1 description, 2 POI
        // list), which the titles and the saved "f" + index keys rely on.
        fragments.add(statisticsFragment);
        fragments.add(descriptionFragment);
        fragments.add(poiListFragment);
    }

    /**
     * Photo navigation is delegated to the description page, which returns null when there is no
     * photo in that direction.
     */
    public DescriptionFragment.PhotoItem getPreviousPhoto() {
        return descriptionFragment.getPreviousPhoto();
    }

    public DescriptionFragment.PhotoItem getNextPhoto() {
        return descriptionFragment.getNextPhoto();
    }

    public boolean hasPrevious() { return descriptionFragment.hasPrevious(); }
    public boolean hasNext() { return descriptionFragment.hasNext(); }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction is opened on demand and shared by instantiateItem and destroyItem(container,
        // position, object) until finishUpdate(container) clears it.
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();

        Fragment f = getItem(position);

        // State saved by destroyItem for this position is applied before the fragment is added so
        // its view comes back as it was; any exception while applying it is ignored and the
        // fragment is added without it.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                try {
                    f.setInitialSavedState(fss);
                } catch(Exception ex) {
                }
            }
        }

        while (fragments.size() <= position) fragments.add(null);
        // The padding loop above lets set work for any position; the slot then holds the fragment
        // being shown.
        fragments.set(position, (BaseAdventureFragment)f);
        // The add is only queued here; the fragment attaches when finishUpdate commits the
        // transaction.
        transaction.add(container.getId(), f);
        return f;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // The saved states are replaced with what the bundle holds; restored fragments replace
            // the new ones page by page.
            savedStates.clear();
            // The constructor-built fragments are kept aside to fill any page the bundle has no
            // fragment for.
            ArrayList<BaseAdventureFragment> created = new ArrayList<BaseAdventureFragment>(fragments);
            fragments.clear();
            if (fss != null) {
                for (int i=0; i<fss.length; i++) {
                    savedStates.add((Fragment.SavedState)fss[i]);
                }
            }
            // Fragments are stored under "f" followed by their page index.
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    // A key such as "f2" gives index 2; the "states" key does not start with "f"
                    // and is skipped.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) fragments.add(null);
                        // Restored fragments start with their menu hidden; setPrimaryItem turns it
                        // on for the current page.
                        f.setMenuVisibility(false);
                        fragments.set(index, (BaseAdventureFragment)f);
                    }
                }
            }
            // Every position still null gets the constructor-built fragment at the same index,
            // e.g. if only f0 and f1 were restored, page 2 uses the new PoiListFragment.
            for (int i = 0; i < created.size(); i++) {
                if (fragments.size() <= i) fragments.add(null);
                if (fragments.get(i) == null) fragments.set(i, created.get(i));
            }
            // Re-pointing the typed fields makes the forwarding methods reach the instances the
            // pager now shows.
            for (BaseAdventureFragment f : fragments) {
                if (f instanceof DescriptionFragment) descriptionFragment = (DescriptionFragment) f;
                else if (f instanceof StatisticsFragment) statisticsFragment = (StatisticsFragment) f;
                else if (f instanceof PoiListFragment) poiListFragment = (PoiListFragment) f;
            }
        }
    }

    @Override
    public int getCount() {
        // Three after construction, one per page.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // getTitle yields a string resource id, resolved here through the activity.
        return activity.getString(fragments.get(position).getTitle());
    }

    @Override
    public Parcelable saveState() {
        // Returns null when there are no saved states and no fragments; otherwise a bundle with a
        // "states" array and one "f" + index entry per non-null fragment, the layout restoreState
        // reads. A fragment putFragment rejects is left out.
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i=0; i<fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                try {
                    fragmentManager.putFragment(state, key, f);
                } catch (Exception ex) {
                }
            }
        }
        return state;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss avoids an exception when the commit comes after the activity
            // saved its state; executePendingTransactions runs the adds at once so the fragments
            // have views when isViewFromObject compares them.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) savedStates.add(null);
        // The state is captured before removal so a later instantiateItem for this position can
        // restore the page.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BaseAdventureFragment fragment = (BaseAdventureFragment) object;
        // This only acts when the page changes: the old current fragment gets setMenuVisibility(false) and the new
        // one gets setMenuVisibility(true).
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentFragment = fragment;
        }
    }

    /**
     * Forwarded to every page; each one stores it and renders once its view exists.
     */
    public void setAdventure(Adventure adventure) {
        for (BaseAdventureFragment f: fragments)
            f.setAdventure(adventure);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is matched by its fragment's root view, which exists only after the queued add
        // has run.
        return ((Fragment) object).getView() == view;
    }

    public void setPoiListener(AdventurePoiListener listener) {
        poiListener = listener;
    }

    /**
     * Track point and progress go only to the POI list page, and are ignored if there is none.
     */
    public void setTrackPoint(TrackPoint trackPoint) {
        if (poiListFragment == null)
            return;
        poiListFragment.setTrackPoint(trackPoint);
    }

    public void setProgress(float progress) {
        if (poiListFragment == null)
            return;
        poiListFragment.setProgress(progress);
    }
}
