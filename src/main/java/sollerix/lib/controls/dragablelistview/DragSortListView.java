// ListView whose rows are reordered by a long press and drag, or removed by dragging them sideways.
package sollerix.lib.controls.dragablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/**
	 * Set as the adapter, it hears the drag steps, the drop and the removals.
	 */
	public interface DragSortListener {
		void drag(int from, int to);
		void drop(int from, int to);
		void remove(int which);
	}

	private DragSortListener listener;
	private int dragFrom = INVALID_POSITION, dragTo = INVALID_POSITION;
	private float startX;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener == null)
					return false;
				dragFrom = dragTo = position;
				return true;
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		listener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			startX = ev.getX();
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION && position != dragTo) {
					dragTo = position;
					listener.drag(dragFrom, dragTo);
				}
				break;
			case MotionEvent.ACTION_UP:
				// a row dragged sideways over half the width is removed, otherwise it is dropped
				if (Math.abs(ev.getX() - startX) > getWidth() / 2)
					listener.remove(dragFrom);
				else if (dragTo != dragFrom)
					listener.drop(dragFrom, dragTo);
				dragFrom = dragTo = INVALID_POSITION;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragFrom = dragTo = INVALID_POSITION;
				break;
		}
		return true;
	}
}
