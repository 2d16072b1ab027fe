/*
 * Supplies seven list pages to a ViewPager and forwards their events to one optional PageListener.
 * The constructor creates every page up front and gives each the context and page id. getItem
 * returns those same instances, and getCount is the array length. Fragment transactions are
 * handled here: instantiateItem and destroyItem queue add and remove operations on one shared
 * transaction, and finishUpdate commits it and runs it at once. saveState and restoreState keep
 * per-position saved states and fragments in a bundle under "states" and "f<index>" keys.
 * setPrimaryItem makes only the current page's menu visible.
 */
package sollerix.lib.signs.data;

import sollerix.lib.maps.data.list.BasePageFragment;
import sollerix.lib.maps.data.list.TrackListFragment;
import sollerix.lib.maps.data.list.WaypointsFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Адаптер пэйджера для страниц знаков и работ
 */
public class SignsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fixed page instances, indexed by pager position. The constructor fills every index from 0 to
     * 6, and its final loop depends on that because it calls methods on each entry.
     */
    private BasePageFragment[] pages;
    private final FragmentManager fragmentManager;
    /**
     * A pending transaction shared by the instantiateItem and destroyItem calls of one pager
     * update. It is created when first needed and cleared once finishUpdate commits it.
     */
    private FragmentTransaction transaction = null;
    /**
     * Saved fragment states by position. Only restoreState fills this list, and saveState writes
     * it back as the "states" array.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * The fragment attached at each position, or null. The list is padded with nulls so that any
     * index can be set.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment currentFragment = null;
    private PageListener listener;

    /**
     * Events the pages raise, as forwarded by the dispatch helpers below. Each helper returns
     * early when no listener is set, so events raised before setListener are dropped.
     */
    public interface PageListener {
        void onDelete();
        void onEdit();
        void onAdd();
        void onReset();

        void onDeleteItem(long pId);
        void onEditItem(long pId);
        void onAddItem(long pId);
        void onResetItem(long pId);
    }

    private void dispatchDeleteItem(long pId) {
        if (listener == null) return;
        listener.onDeleteItem(pId);
    }

    private void dispatchEditItem(long pId) {
        if (listener == null) return;
        listener.onEditItem(pId);
    }

    private void dispatchAddItem(long pId) {
        if (listener == null) return;
        listener.onAddItem(pId);
    }

    private void dispatchResetItem(long pId) {
        if (listener == null) return;
        listener.onResetItem(pId);
    }

    private void dispatchDelete() {
        if (listener == null) return;
        listener.onDelete();
    }

    private void dispatchEdit() {
        if (listener == null) return;
        listener.onEdit();
    }

    private void dispatchAdd() {
        if (listener == null) return;
        listener.onAdd();
    }

    private void dispatchReset() {
        if (listener == null) return;
        listener.onReset();
    }

    /**
     * Returns the constant 2. The pager itself uses getCount, which is the length of pages.
     */
    public int getPageCount(){
        final int PAGE_COUNT = 2;
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    public SignsPagerAdapter(FragmentManager pFragmentManager, Context context, long pPageId) {
        super(pFragmentManager);
        fragmentManager = pFragmentManager;
        pages = new BasePageFragment[7];
        pages[0] = new WaypointsFragment(); //"Waypoints"
        // Waypoints page: a refresh is forwarded as onReset, a selection as onAddItem with its id,
        // an edit as onEdit and a delete as onDelete.
        pages[0].setListener(new BasePageFragment.PageListener() {
            @Override public void onRefresh() {
                dispatchReset();
            }

            @Override public void onSelect(long pId) {
                dispatchAddItem(pId);
            }

            @Override public void onEdit() {
                dispatchEdit();
            }

            @Override public void onDelete() {
                dispatchDelete();
            }
        });
        pages[1] = new TrackListFragment(); // "Route and tracks"
        // Routes and tracks page: a selection is forwarded as onEditItem, an edit as onAdd and a
        // delete as onDelete.
        pages[1].setListener(new BasePageFragment.PageListener() {
            @Override public void onRefresh() {
                dispatchReset();
            }

            @Override public void onSelect(long pId) {
                dispatchEditItem(pId);
            }

            @Override public void onEdit() {
                dispatchAdd();
            }

            @Override public void onDelete() {
                dispatchDelete();
            }
        });
        // This page comes from the maps list package and gets no listener here, so its events are
        // not forwarded.
        pages[2] = new sollerix.lib.maps.data.list.WorkListFragment();
        pages[3] = new SignsListFragment();
        // Signs page: only selection is forwarded, as onDeleteItem with the entry id. The other
        // events are ignored.
        pages[3].setListener(new BasePageFragment.PageListener() {
            @Override public void onRefresh() {
            }

            @Override public void onSelect(long pId) {
                dispatchDeleteItem(pId);
            }

            @Override public void onEdit() {
            }

            @Override public void onDelete() {
            }
        });
        // The unqualified WorkListFragment here is the class in this package, not the one at index
        // 2. setRepairs(false) makes it list constructions.
        WorkListFragment works = new WorkListFragment(); // "List of works"
        works.setRepairs(false);
        pages[4] = works;
        // Selection on this page, and on the repairs page below, is forwarded as onResetItem. The
        // other events are ignored.
        pages[4].setListener(new BasePageFragment.PageListener() {
            @Override public void onRefresh() {
            }

            @Override public void onSelect(long pId) {
                dispatchResetItem(pId);
            }

            @Override public void onEdit() {
            }

            @Override public void onDelete() {
            }
        });

        WorkListFragment repairs = new WorkListFragment(); // "List of repairs"
        repairs.setRepairs(true);
        pages[5] = repairs;
        pages[5].setListener(new BasePageFragment.PageListener() {
            @Override public void onRefresh() {
            }

            @Override public void onSelect(long pId) {
                dispatchResetItem(pId);
            }

            @Override public void onEdit() {
            }

            @Override public void onDelete() {
            }
        });

        // The certification page gets no listener.
        pages[6] = new CertificationSignsFragment(); // "Certification signs"

        // Each page needs the context and page id before it is shown, because the page fragments
        // load their data from pageId on reload.
        for (BasePageFragment page: pages) {
            page.setContext(context);
            page.setPageId(pPageId);
        }
    }

    /**
     * Every add is queued on the shared transaction and nothing is committed until finishUpdate.
     * This lets the pager batch the changes of one update.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment f = getItem(position);
        // A fragment the manager restored for this position is removed, so only the page instance
        // is shown.
        if (fragments.size() > position && fragments.get(position) != null && fragments.get(position) != f) {
            transaction.remove(fragments.get(position));
        }
        // A state kept by restoreState for this position is applied before the fragment is added.
        // setInitialSavedState throws if the fragment is already active; that exception is
        // swallowed, so the page is still added.
        if (savedStates.size() > position) {
            Fragment.SavedState st = savedStates.get(position);
            if (st != null) {
                try {
                    f.setInitialSavedState(st);
                } catch(Exception e) {
                }
            }
        }
        while (fragments.size() <= position) fragments.add(null);
        fragments.set(position, f);
        // Adds the page into the pager container by its view id.
        transaction.add(container.getId(), f);
        return f;
    }

    public void setListener(PageListener pListener) {
        listener = pListener;
    }

    @Override public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] savedStates1 = bundle.getParcelableArray("states");
            // Both lists are rebuilt only from the bundle, so entries from before the restore are
            // discarded.
            savedStates.clear();
            fragments.clear();
            if (savedStates1 != null) {
                for (int i = 0; i < savedStates1.length; i++) {
                    savedStates.add((Fragment.SavedState) savedStates1[i]);
                }
            }
            // Keys of the form "f<index>" hold fragments the manager restored; for example, key
            // "f3" places its fragment at index 3. Scanning the keys allows gaps between indices.
            // Any key starting with "f" must be followed by a number, because parseInt throws
            // otherwise.
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments start with their menu hidden until setPrimaryItem
                        // shows the current one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    /**
     * commitAllowingStateLoss commits even after the activity has saved its state, but the change
     * may then be missing on restore. executePendingTransactions runs the commit at once, so the
     * fragment views exist when the pager calls isViewFromObject.
     */
    @Override public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }
    /**
     * Clears the slot and queues the removal. The fragment's state is not stored in savedStates
     * here, so that list only ever holds states from restoreState.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        if (fragments.size() > position) {
            fragments.set(position, null);
        }
        transaction.remove(f);
    }
    @Override public boolean isViewFromObject(View view, Object object) {
        // The pager matches a page view to its fragment by comparing the fragment's root view by
        // identity.
        return ((Fragment) object).getView() == view;
    }
    @Override public int getCount() {
        return pages.length; }
    @Override public CharSequence getPageTitle(int position) {
        return pages[position].getTitle(); }

    /**
     * Only the primary page has a visible menu. When the primary page changes, the previous page's
     * menu is hidden first.
     */
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            if (f != null) {
                f.setMenuVisibility(true);
            }
            currentFragment = f;
        }
    }

    /**
     * Depends on the fixed layout: index 3 is the signs page, and 4 and 5 are the constructions
     * and repairs pages.
     */
    public void reloadSigns() {
        pages[3].reload();
    }

    public void reloadWorks() {
        pages[4].reload();
        pages[5].reload();
    }

    /**
     * Returns null when there are no states and no fragments to save. putFragment throws for a
     * fragment that this manager does not hold; such fragments are skipped without a key.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] savedStates1 = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(savedStates1);
            state.putParcelableArray("states", savedStates1);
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
                } catch(Exception e) {
                }
            }
        }
        return state;
    }
}
