package sollerix.lib.maps.data.list;

import sollerix.lib.Shared;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed array of pages built once in the constructor. getItem(int) always hands
 * back those same instances, and the adapter keeps its own position-indexed lists of saved states
 * and live fragments.
 */
public class DataPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    private final android.support.v4.app.FragmentManager fragmentManager;
    private BasePageFragment[] pages;
    private android.support.v4.app.FragmentTransaction transaction = null;
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment primaryItem = null;
    private PageActions listener;

    public DataPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
        super(fm);
        fragmentManager = fm;
        // The array has four slots when isTripService() is true, otherwise three. getCount() returns this
        // length, so the page count follows the same flag. Index 0 holds waypoints, 1 tracks, 2
        // routes and 3 trips.
        pages = new BasePageFragment[Shared.AppConfig.isTripService() ? 4 : 3];
        pages[0] = new WaypointsFragment();
        pages[0].setListener(new BasePageFragment.PageListener() {
            @Override
            public void onEdit() {
                dispatchEdit();
            }

            @Override
            public void onSelect(long id) {
                dispatchSelectItem(id);
            }

            @Override
            public void onDelete() {
                dispatchDelete();
            }

            @Override
            public void onRefresh() {
                dispatchRefresh();
            }
        });
        pages[1] = new TrackListFragment();
        // On the track page, onEdit goes to dispatchReload and onSelect to dispatchShowItem. The
        // waypoint page uses dispatchEdit and dispatchSelectItem instead.
        pages[1].setListener(new BasePageFragment.PageListener() {
            @Override
            public void onEdit() {
                dispatchReload();
            }

            @Override
            public void onSelect(long id) {
                dispatchShowItem(id);
            }

            @Override
            public void onDelete() {
                dispatchDelete();
            }

            @Override
            public void onRefresh() {
                dispatchRefresh();
            }
        });
        pages[2] = new RouteListFragment();
        // The route page forwards only selection, as onPick; the trip page below forwards nothing.
        pages[2].setListener(new BasePageFragment.PageListener() {
            @Override
            public void onEdit() {
            }

            @Override
            public void onSelect(long id) {
                dispatchPick(id);
            }

            @Override
            public void onDelete() {
            }

            @Override
            public void onRefresh() {
            }
        });
        if (Shared.AppConfig.isTripService()) {
            pages[3] = new TripListFragment();
            pages[3].setListener(new BasePageFragment.PageListener() {
                @Override
                public void onEdit() {
                }

                @Override
                public void onSelect(long id) {
                }

                @Override
                public void onDelete() {
                }

                @Override
                public void onRefresh() {
                }
            });
        }
        // Every page, including the optional fourth, gets the context before it is attached.
        for (BasePageFragment page : pages) {
            page.setContext(context);
        }
    }

    private void dispatchSelectItem(long id) {
        if (listener == null) return;
        listener.onSelectItem(id);
    }

    private void dispatchShowItem(long id) {
        if (listener == null) return;
        listener.onShowItem(id);
    }

    private void dispatchPick(long id) {
        if (listener == null) return;
        listener.onPick(id);
    }

    private void dispatchEdit() {
        if (listener == null) return;
        listener.onEdit();
    }

    private void dispatchReload() {
        if (listener == null) return;
        listener.onReload();
    }

    private void dispatchRefresh() {
        if (listener == null) return;
        listener.onRefresh();
    }

    private void dispatchDelete() {
        if (listener == null) return;
        listener.onDelete();
    }

    @Override
    public Fragment getItem(int i) {
        return pages[i];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction is opened lazily and shared by every add and remove call until
        // finishUpdate(ViewGroup) commits it, so several page changes go out in one commit.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment result = getItem(position);

        // A fragment the manager restored for this position is removed, so only the page instance
        // is shown.
        if (fragments.size() > position && fragments.get(position) != null && fragments.get(position) != result) {
            transaction.remove(fragments.get(position));
        }

        // Saved states exist only for positions restored in restoreState(Parcelable, ClassLoader) or saved
        // in destroyItem(ViewGroup, int, Object). A state
        // that fails to apply is ignored, and the page keeps its current state.
        if (savedStates.size() > position) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                try {
                    result.setInitialSavedState(savedState);
                } catch (Exception ignore) {
                }
            }
        }

        // Pad with nulls so set(position) works for any position. For example, size 1 and position
        // 3 adds three nulls, giving size 4.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, result);
        transaction.add(container.getId(), result);
        return result;
    }

    public void setListener(PageActions listener) {
        this.listener = listener;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // This reads back what saveState() writes. "states" holds saved states by position, and each
        // "f<i>" key holds a fragment stored through the manager, so "f2" restores into index 2.
        // Both lists are cleared first so entries from before the restore do not mix in.
        if (state != null) {
            Bundle b = (Bundle) state;
            // The class loader is set before reading so the Fragment.SavedState parcelables can be
            // unmarshalled.
            b.setClassLoader(loader);
            Parcelable[] fss = b.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterable<String> keys = b.keySet();
            for (String key : keys) {
                // "states" does not start with "f", so only fragment keys reach parseInt.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(b, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Every restored fragment gets setMenuVisibility(false); only the one later passed to
                        // setPrimaryItem(ViewGroup, int, Object) gets setMenuVisibility(true).
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // This commits and clears the shared transaction. With no transaction open, nothing
        // happens.
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragment is queued on the same pending transaction as the adds. The pages array
        // still holds it, so a later instantiateItem(container, position) returns this same instance.
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (fragments.size() > position) {
            fragments.set(position, null);
        }
        transaction.remove(fragment);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page object belongs to a view only when getView() of that fragment is the very same
        // instance.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getTitle();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // This acts only when the primary changes. The previous primary gets setMenuVisibility(false) and the new
        // one setMenuVisibility(true); a null object clears the primary.
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);

            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public Parcelable saveState() {
        // Returns null when there is neither a saved state nor a live fragment. The "f" + index
        // keys match the parsing in restoreState(Parcelable, ClassLoader). A fragment that fails to store is
        // skipped and the others are still saved.
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                try {
                    fragmentManager.putFragment(state, key, f);
                } catch (Exception ignore) {
                }
            }
        }
        return state;
    }

    public int getStartPage() {
        // The pager opens on index 1, the track page.
        return 1;
    }

    /**
     * This returns the internal array itself, so changes made through it affect the adapter.
     */
    public BasePageFragment[] getPages() {
        return pages;
    }

    public interface PageActions {
        public abstract void onEdit();

        public abstract void onSelectItem(long id);

        public abstract void onShowItem(long id);

        public abstract void onDelete();

        public abstract void onPick(long id);

        public abstract void onRefresh();

        public abstract void onReload();
    }
}
