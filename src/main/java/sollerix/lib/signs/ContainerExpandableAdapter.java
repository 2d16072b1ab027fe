/*
 * Shows signs grouped by container in a two-level expandable list, with one group row per
 * container and one child row per sign holding a visibility icon and a selection checkbox. Each
 * child icon writes its toggled flag to the secondary database, flips the flag in memory,
 * refreshes the list and tells the optional ToggleListener. The bulk select, deselect, invert,
 * show and hide methods change only in-memory flags and refresh, and the query methods read those
 * same flags. Signs in Alone containers have no visibility control, so the visibility queries and
 * bulk visibility methods skip those containers.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ContainerExpandableAdapter extends BaseExpandableListAdapter
{
	/**
	 * Backing data: group positions index into this list, and child positions index into each
	 * container.
	 */
	private ContainerList containers;
	/**
	 * Localized count labels are read once in the constructor; the plural one is a format string
	 * that receives the count.
	 */
	private String countOneLabel;
	private String countManyLabel;
	private Context context;
	private LayoutInflater inflater;
	private ToggleListener listener;

	public ContainerExpandableAdapter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		containers = new ContainerList();

		countOneLabel = context.getString(R.string.label_signs_count_one);
		countManyLabel = context.getString(R.string.label_signs_count_many);
	}
	/**
	 * Flips the sign's enabled flag and stores it in the visible column. The where clause follows
	 * the container type: Adventure matches adv_id to the sign's id, Track matches track_id, and
	 * any other type matches the rows where both are zero. For example, an enabled Adventure sign
	 * with id 7 produces "update signs set visible = 0 where adv_id = 7". The in-memory flag
	 * changes only after execSql returns, and the handle is closed straight after the write.
	 */
	private void toggleVisible(SignProperties sign)
	{
		boolean enabled = !sign.isEnabled();

		String sql = "update signs set visible = " + (enabled ? 1 : 0) + " where ";
		if (sign.getContainerType() == ContainerType.Adventure)
			sql += "adv_id = " + sign.getId();
		else if (sign.getContainerType() == ContainerType.Track)
			sql += "track_id = " + sign.getId();
		else
			sql += "adv_id = 0 and track_id = 0";

		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		db.execSql(sql);
		db.close();

		sign.setEnabled(enabled);
		notifyDataSetChanged();
		if (listener == null)
			return;

		listener.onVisibilityChanged();
	}
	/**
	 * Works like toggleVisible, but for the fixed flag, which is stored in the selected column and
	 * reported through onSelectionChanged.
	 */
	private void toggleSelected(SignProperties sign)
	{
		boolean fixed = !sign.isFixed();

		String sql = "update signs set selected = " + (fixed ? 1 : 0) + " where ";
		if (sign.getContainerType() == ContainerType.Adventure)
			sql += "adv_id = " + sign.getId();
		else if (sign.getContainerType() == ContainerType.Track)
			sql += "track_id = " + sign.getId();
		else
			sql += "adv_id = 0 and track_id = 0";

		RetryingDatabase db = DatabaseManager.getCurrentSecondary();
		db.execSql(sql);
		db.close();

		sign.setFixed(fixed);
		notifyDataSetChanged();
		if (listener == null)
			return;

		listener.onSelectionChanged();
	}
	public ContainerList getContainers()
	{
		return containers;
	}
	public void setListener(ToggleListener listener)
	{
		this.listener = listener;
	}
	/**
	 * True when every sign in every container is fixed. With no signs at all, both this and
	 * noneSelected return true.
	 */
	public boolean areAllSelected()
	{
		for (SignContainer container : containers)
		{
			for (SignProperties sign : container.getSigns())
			{
				if (!sign.isFixed())
					return false;
			}
		}

		return true;
	}
	public boolean noneSelected()
	{
		for (SignContainer container : containers)
		{
			for (SignProperties sign : container.getSigns())
			{
				if (sign.isFixed())
					return false;
			}
		}

		return true;
	}
	/**
	 * Ignores Alone containers, whose signs carry no visibility toggle, and returns true when no
	 * other signs exist.
	 */
	public boolean areAllVisible()
	{
		for (SignContainer container : containers)
		{
			if (container.getType() == ContainerType.Alone)
				continue;

			for (SignProperties sign : container.getSigns())
			{
				if (!sign.isEnabled())
					return false;
			}
		}

		return true;
	}
	public boolean noneVisible()
	{
		for (SignContainer container : containers)
		{
			if (container.getType() == ContainerType.Alone)
				continue;

			for (SignProperties sign : container.getSigns())
			{
				if (sign.isEnabled())
					return false;
			}
		}

		return true;
	}
	/**
	 * Changes only the in-memory fixed flags; unlike toggleSelected, it writes nothing to the
	 * database and does not call the ToggleListener.
	 */
	public void selectAll()
	{
		for (SignContainer container : containers)
		{
			for (SignProperties sign : container.getSigns())
			{
				sign.setFixed(true);
			}
		}

		super.notifyDataSetChanged();
	}
	public void deselectAll()
	{
		for (SignContainer container : containers)
		{
			for (SignProperties sign : container.getSigns())
			{
				sign.setFixed(false);
			}
		}

		super.notifyDataSetChanged();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return containers.get(groupPosition).get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return containers.get(groupPosition).get(childPosition).getId();
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final SignProperties properties = containers.get(groupPosition).get(childPosition);

		// A recycled row is reused only when its tag holds a ChildHolder built for the same sign
		// id; otherwise a fresh row is inflated and tagged.
		ChildHolder holder = null;
		if (convertView != null)
		{
			holder = (ChildHolder) convertView.getTag();
			if (holder == null || holder.id != properties.getId())
				convertView = null;
		}

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_sign_inner, null);

			holder = new ChildHolder();
			holder.id = properties.getId();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.countView = (TextView) convertView.findViewById(R.id.txtCount);
			holder.visibleView = (ImageView) convertView.findViewById(R.id.imgView);
			holder.checkedView = (ImageView) convertView.findViewById(R.id.imgChecked);

			convertView.setTag(holder);
		}

		holder.nameView.setText(properties.getText());
		int count = properties.getCount();
		// A count of exactly one uses the singular label. Any other count, zero included, is
		// formatted into the plural label; for example, 3 gives String.format(countManyLabel, 3).
		if(count == 1)
			holder.countView.setText(countOneLabel);
		else
			holder.countView.setText(String.format(countManyLabel, count));
		holder.visibleView.setImageResource(properties.isEnabled() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
		holder.checkedView.setImageResource(properties.isFixed() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		// Alone signs hide the visibility icon, while the checkbox below is wired for every sign.
		if(properties.getContainerType() == ContainerType.Alone)
		{
			holder.visibleView.setVisibility(View.GONE);
		}
		else
		{
			// Listeners are reattached on every bind, so each click acts on the sign this row
			// currently shows.
			holder.visibleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggleVisible(properties);
				}
			});
		}

		holder.checkedView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSelected(properties);
			}
		});

		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return containers.get(groupPosition).size();
	}
	@Override
	public Object getGroup(int groupPosition)
	{
		return containers.get(groupPosition);
	}
	@Override
	public int getGroupCount()
	{
		return containers.size();
	}
	@Override
	public long getGroupId(int groupPosition)
	{
		// The group id is the container type's id, which getGroupView also compares when matching
		// recycled headers.
		return containers.get(groupPosition).getType().getId();
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		SignContainer container = containers.get(groupPosition);

		GroupHolder holder = null;
		if (convertView != null)
		{
			holder = (GroupHolder) convertView.getTag();
			if (holder == null || holder.id != container.getType().getId())
				convertView = null;
		}

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_header_poi, null);

			holder = new GroupHolder();
			holder.id = container.getType().getId();
			holder.expandView = (ImageView) convertView.findViewById(R.id.imgExpand);
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);

			convertView.setTag(holder);
		}

		// The header text comes from the container type's label resource, and the arrow icon
		// follows the expanded state passed in by the list.
		holder.nameView.setText(context.getText(container.getType().getLabelRes()));
		holder.expandView.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);

		return convertView;
	}
	/**
	 * Flips every sign's fixed flag in memory only; for example, two of five fixed becomes three
	 * of five fixed.
	 */
	public void invertSelection()
	{
		for (SignContainer container : containers)
		{
			for (SignProperties sign : container.getSigns())
			{
				sign.setFixed(!sign.isFixed());
			}
		}

		super.notifyDataSetChanged();
	}
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	/**
	 * Skips Alone containers and sets enabled in memory only, with no database write and no
	 * listener call.
	 */
	public void showAll()
	{
		for(SignContainer container : containers)
		{
			if(container.getType() == ContainerType.Alone)
				continue;

			for(SignProperties sign : container.getSigns())
			{
				sign.setEnabled(true);
			}
		}

		super.notifyDataSetChanged();
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	public void hideAll()
	{
		for (SignContainer container : containers)
		{
			if (container.getType() == ContainerType.Alone)
				continue;

			for (SignProperties sign : container.getSigns())
			{
				sign.setEnabled(false);
			}
		}

		super.notifyDataSetChanged();
	}
	/**
	 * Flips enabled for signs outside Alone containers, in memory only.
	 */
	public void invertVisibility()
	{
		for (SignContainer container : containers)
		{
			if (container.getType() == ContainerType.Alone)
				continue;

			for (SignProperties sign : container.getSigns())
			{
				sign.setEnabled(!sign.isEnabled());
			}
		}

		super.notifyDataSetChanged();
	}

	/**
	 * Callbacks fired only by the per-row toggles, after the database write and the list refresh.
	 */
	public interface ToggleListener
	{
		void onVisibilityChanged();
		void onSelectionChanged();
	}
	/**
	 * Cached views of one sign row, together with the id of the sign they were built for.
	 */
	private class ChildHolder
	{
		public ImageView checkedView;
		public TextView countView;
		public long id;
		public TextView nameView;
		public ImageView visibleView;
	}
	/**
	 * Cached views of one header row, keyed by the container type id.
	 */
	private class GroupHolder
	{
		public ImageView expandView;
		public long id;
		public TextView nameView;
	}
}
