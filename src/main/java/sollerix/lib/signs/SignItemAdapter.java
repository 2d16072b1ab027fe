/*
 * Lists a SignList as simple rows, each showing a sign's native name and a delete icon. The
 * adapter removes nothing itself: pressing delete passes the sign's id to the optional
 * DeleteListener, and any removal or refresh is left to that listener.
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

public class SignItemAdapter extends BaseAdapter
{
	/**
	 * The caller's list is held by reference, so changes made to it appear after
	 * notifyDataSetChanged.
	 */
	private SignList signs;
	private LayoutInflater inflater;
	private DeleteListener listener;

	public SignItemAdapter(Context context, SignList signs)
	{
		inflater = LayoutInflater.from(context);

		this.signs = signs;
	}
	/**
	 * Does nothing when no listener is set.
	 */
	private void notifyDelete(long signId)
	{
		if (listener == null)
			return;

		listener.onDelete(signId);
	}
	public void setListener(DeleteListener listener)
	{
		this.listener = listener;
	}
	@Override
	public int getCount()
	{
		return signs.size();
	}
	@Override
	public Object getItem(int position)
	{
		return signs.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return signs.get(position).getId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		final Sign sign = signs.get(position);
		// A recycled row is kept only if its holder was built for the same sign id; otherwise a
		// new row is inflated.
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
			if (holder.id != sign.getId())
				convertView = null;
		}
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_sign_item, null);

			holder = new ViewHolder();
			holder.id = sign.getId();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.imgDelete);

			convertView.setTag(holder);
		}

		holder.nameView.setText(sign.getNameNat());
		// Rebound on every call, so the click reports the sign currently at this position.
		holder.deleteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				notifyDelete(sign.getId());
			}
		});

		return convertView;
	}
	private class ViewHolder
	{
		public ImageView deleteView;
		public long id;
		public TextView nameView;
	}
	public interface DeleteListener
	{
		void onDelete(long signId);
	}
}
