/*
 * Shows works in a list with either a compact or a full row layout; the full layout adds select
 * and visibility icons. Tapping a row reports a click. Tapping an icon flips that flag on the
 * Work, saves it to the database, redraws the list and then notifies the optional listener. Helper
 * queries summarize selection and visibility across the whole list.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkListAdapter extends BaseAdapter {

	private WorkList works;
	private boolean fullLayout;
	private int layoutId; 
	private LayoutInflater inflater;
	
	private WorkActionListener listener;

	public interface WorkActionListener{
		void onWorkClicked(Work work);

		void onVisibilityToggled(Work work);

		void onSelectToggled(Work work);
	}
	
	private void notifyClicked(Work work){
		if (listener == null)
			return;
		
		listener.onWorkClicked(work);
	}
	
	private void toggleSelected(Work work){
		work.setSelected(!work.isSelected());
		work.saveAndGetId();
		super.notifyDataSetChanged();

		if (listener == null)
			return;
		
		listener.onSelectToggled(work);
	}

	/**
	 * Visibility is written twice. saveAndGetId writes the work row, and then persistVisibility
	 * writes it again and updates the child tables.
	 */
	private void toggleVisible(Work work){
		work.setVisible(!work.isVisible());
		work.saveAndGetId();
		work.persistVisibility();
		super.notifyDataSetChanged();

		if (listener == null)
			return;
		
		listener.onVisibilityToggled(work);
	}
	
	public WorkListAdapter(Context context, WorkList works, boolean fullLayout) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.works = works;
		this.fullLayout = fullLayout;
		this.layoutId = fullLayout ? R.layout.list_item_project_full : R.layout.list_item_project;
	}

	public WorkList getWorks() {
		return works;
	}
	
	public void setListener(WorkActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * True when every work's selected flag equals the argument; an empty list returns true.
	 */
	public boolean allSelected(boolean selected) {
        for (Work work : works) {
            if (work.isSelected() != selected) {
                return false;
            }
        }
        return true;
	}
	
	/**
	 * Returns the name only when exactly one work is selected; with none selected, or with more
	 * than one, it returns null. The count > 1 branch returns as soon as the second selected work
	 * is found.
	 */
	public String getOnlySelectedName() {
        if (!anySelected()) {
            return null;
        }
        String result = null;
        int count = 0;
        for (Work work : works) {
            if (work.isSelected()) {
                count++;
                if (count == 1) {
                    result = work.getName();
                } else if (count > 1) {
                	return null;
				}
            }
        }
        return result;
	}
	
	public boolean allVisible(boolean visible){
		for (Work work : works) {
			if (work.isVisible() != visible)
				return false;
		}
		return true;
	}
	
	public boolean anySelected() {
        for (Work work : works) {
            if (work.isSelected()) {
                return true;
            }
        }
        return false;
	}
	
	@Override
	public int getCount() {
		return works.size();
	}
	@Override
	public Object getItem(int position) {
		return works.get(position);
	}
	@Override
	public long getItemId(int position) {
		return works.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Work work = works.get(position);
		WorkViewHolder holder = null;
		
		if (convertView != null){
			holder = (WorkViewHolder)convertView.getTag();
			// Rows are reused only for the same work id, because the click listeners below capture
			// the Work they were created for.
			if (holder != null && holder.id != work.getId())
				convertView = null;
		}
		
		if (convertView == null){
			convertView = inflater.inflate(layoutId, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyClicked(work);
				}
			});
			holder = new WorkViewHolder();
			holder.id = work.getId();
			holder.nameView = (TextView)convertView.findViewById(R.id.txtName);
			holder.commentsView = (TextView)convertView.findViewById(R.id.txtComments);
			
			// The icons and their listeners exist only in the full layout, and the compact holder
			// leaves them null. For that reason they are only touched under this flag.
			if (fullLayout){
				holder.checkView = (ImageView)convertView.findViewById(R.id.imgChecked);
				holder.checkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleSelected(work);
					}
				});
				
				holder.viewView = (ImageView)convertView.findViewById(R.id.imgView);
				holder.viewView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleVisible(work);
					}
				});
			}
			convertView.setTag(holder);
		}
		holder.nameView.setText(work.getName());
		holder.commentsView.setText(work.getComments());

		if (fullLayout){
			holder.viewView.setImageResource(work.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			holder.checkView.setImageResource(work.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		}
		return convertView;
	}
	
	/**
	 * id records which work the row's listeners were bound to.
	 */
	private class WorkViewHolder{
		long id;
		TextView nameView;
		TextView commentsView;
		ImageView checkView;
		ImageView viewView;
	}
}
