/*
 * Abstract base for one page of a data pager. onCreateView inflates the layout from getLayoutId(),
 * finds the list and the wait frame, and only then calls initView(), so a subclass can use
 * getListView() and showLoading() from initView() onward. The context and the PageListener are set
 * from outside through setters. Each notify method forwards to the listener and does nothing when
 * no listener is set. The onPage hooks are empty defaults for subclasses to override.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.R;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

public abstract class BasePageFragment extends Fragment {

    /**
     * Null until onCreateView runs; showLoading dereferences both view fields without a check.
     */
    private ListView listView;
    private FrameLayout waitFrame;
    private PageListener listener;
    private Context context;
    /**
     * Subclasses read this directly; WaypointsFragment passes it as the load parameter in
     * reload().
     */
    protected long pageId;

    protected abstract void initView();

    public abstract String getTitle();

    public abstract void checkAll();

    public abstract boolean hasChecked();

    public abstract void showAll();

    public abstract boolean hasItems();

    public abstract void reload();

    public abstract void setAllVisible(boolean visible);

    public abstract boolean isAllVisible(boolean visible);

    public abstract void setAllChecked(boolean checked);

    public abstract boolean isAllChecked(boolean checked);

    public abstract boolean canDelete();

    public abstract int getDeleteMessage();

    public abstract void deleteChecked();

    public void setPageId(long id) {
        pageId = id;
    }

    public void onPageScrolled(int position) {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public void onPageSelected(int position) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives Activity re-creation, so the fields set through the setters
        // stay in place.
        super.setRetainInstance(true);
    }

    public void onPageStateChanged(int state) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the container attach the returned view itself.
        View result = inflater.inflate(this.getLayoutId(), container, false);
        listView = (ListView) result.findViewById(R.id.list);
        waitFrame = (FrameLayout) result.findViewById(R.id.frameWait);
        // Runs after both lookups, so overrides already see non-null views.
        initView();
        return result;
    }

    /**
     * Overridable; WaypointsFragment's override also sets its display mode as a side effect.
     */
    protected int getLayoutId() {
        return R.layout.fragment_data;
    }

    public boolean hasOptions() {
        return false;
    }

    protected ListView getListView() {
        return listView;
    }

    protected Context getHostContext() {
        return context;
    }

    protected void notifySelected(long id) {
        if (listener == null) return;
        listener.onSelect(id);
    }

    protected void notifyRefresh() {
        if (listener == null) return;
        listener.onRefresh();
    }

    protected void notifyDelete() {
        if (listener == null) return;
        listener.onDelete();
    }

    protected void notifyEdit() {
        if (listener == null) return;
        listener.onEdit();
    }

    /**
     * The list becomes INVISIBLE and keeps its layout space, while the wait frame becomes GONE and
     * takes no space.
     */
    protected void showLoading(boolean loading) {
        if (loading) {
            listView.setVisibility(View.INVISIBLE);
            waitFrame.setVisibility(View.VISIBLE);
        } else {
            waitFrame.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public static interface PageListener {
        public abstract void onEdit();

        public abstract void onSelect(long id);

        public abstract void onDelete();

        public abstract void onRefresh();
    }

}
