/*
 * Backs a checkbox list of all sign paths loaded from the database, and marks those whose path
 * text matches a given set. Selections are stored on the SignPath objects. getCheckedPaths turns
 * them into a comma-separated string, and selectById reloads the list while keeping and extending
 * the current selection.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

public class SignPathAdapter extends BaseAdapter {
	private SignPathList paths;
	private LayoutInflater inflater;
	
	public SignPathAdapter(Context context, String[] checkedPaths) {
		inflater = LayoutInflater.from(context);
		paths = new SignPathList();
		checkPaths(checkedPaths);
	}
	
	private class SignPathViewHolder {
		public long id;
		public CheckBox checkBox;
	}
	
	/**
	 * Each entry is trimmed and compared with every path's text. Matches are checked and nothing
	 * is ever unchecked, so earlier checks stay. A null array leaves everything as it is.
	 */
	private void checkPaths(String[] checkedPaths){
		if (checkedPaths == null)
			return;
		
		for (String pathText : checkedPaths) {
			pathText = pathText.trim();
			for (SignPath signPath : paths) {
				if (signPath.getPath().equals(pathText))
					signPath.setChecked(true);
			}
		}
	}
	
	/**
	 * Joins the checked paths in list order with commas, e.g. "12,12b,15", and returns "" when
	 * none are checked.
	 */
	public String getCheckedPaths(){
		String result = "";
		for (SignPath signPath : paths) {
			if (signPath.isChecked()){
				if (result.length() > 0)
					result += ",";
				result += signPath.getPath();
			}
		}
		return result;
	}
	
	public void toggleItem(int position){
		paths.get(position).toggle();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Reloading discards the SignPath objects and their flags, so the checked texts are captured
	 * first and reapplied. With nothing checked, the split yields a single "", which matches no
	 * path because every path text starts with a number. An id of 0 only reloads; any other id
	 * also checks the path with that id. Returns the new selection split on commas.
	 */
	public String[] selectById(long id){
		// current selections
		String[] currentCheckedPaths = this.getCheckedPaths().split(",");
		
		paths.reload();
		checkPaths(currentCheckedPaths);

		if (id!= 0){
			for (SignPath path : paths) {
				if (path.getId() == id){
					path.setChecked(true);
					break;
				}
			}
		}
		super.notifyDataSetChanged();

		return this.getCheckedPaths().split(",");
	}

	@Override
	public int getCount() {
		return paths.size();
	}
	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}
	@Override
	public long getItemId(int position) {
		return paths.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SignPath path = paths.get(position);
		SignPathViewHolder holder = null;
		
		// A recycled row is reused only when it was built for the same path id; otherwise a fresh
		// row is inflated.
		if (convertView != null){
			holder = (SignPathViewHolder)convertView.getTag();
			if (holder.id != path.getId())
				convertView = null;
		}

		if (convertView == null){
			convertView = inflater.inflate(R.layout.list_item_sign_path, null);
			holder = new SignPathViewHolder();
			holder.id = path.getId();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkPath);
			convertView.setTag(holder);
		}
		
		holder.checkBox.setChecked(path.isChecked());
		holder.checkBox.setText(path.getPath());
		return convertView;
	}
}
