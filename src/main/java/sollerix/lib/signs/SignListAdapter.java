/*
 * Backs a drag-and-sort list of side signs, where each row shows the native name, a tinted
 * direction icon and a delete icon. The delete icon asks for confirmation first, while the list's
 * own remove callback deletes at once; both go through removeSign, which tells the DeleteListener.
 * Dropping a dragged row moves the sign, renumbers every sign's position from zero, saves each
 * sign with update and tells the ChangeListener. insertSign, removeSignAt and drop notify the
 * ChangeListener, while addSign and removeSign only refresh the list.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignListAdapter extends BaseAdapter implements DragSortListView.DragSortListener
{
	private ChangeListener changeListener;
	private DeleteListener deleteListener;
	private SignItemList signs;
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * The theme color darkened by ColorUtils.darken with 0.7, used as the multiply color for
	 * direction icons.
	 */
	private int tintColor;
	private Resources resources;

	public void setChangeListener(ChangeListener changeListener)
	{
		this.changeListener = changeListener;
	}
	public void setDeleteListener(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}
	public SignListAdapter(Activity activity, SignItemList signs)
	{
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.signs = signs;
		resources = activity.getResources();
		tintColor = ColorUtils.darken(ColorUtils.getColor(activity, R.color.appthemelight_color), 0.7f);
	}
	/**
	 * Refreshes the list and then calls the ChangeListener. Plain super calls elsewhere refresh
	 * the list without telling the listener.
	 */
	private void notifyChanged()
	{
		super.notifyDataSetChanged();

		notifyChangeListener();
	}
	private void notifyChangeListener()
	{
		if (changeListener == null)
			return;

		changeListener.onChanged();
	}
	/**
	 * Shows a yes/no dialog; only Yes removes the sign, and No just closes the dialog.
	 */
	private void confirmDelete(final SideSign sign)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("\n" + activity.getString(R.string.sign_delete_msg) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				removeSign(sign);
			}
		}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleView).show();
	}
	private void removeSign(SideSign sign)
	{
		signs.remove(sign);
		super.notifyDataSetChanged();

		if(deleteListener == null)
			return;

		deleteListener.onSignRemoved(sign);
	}
	@Override
	public void remove(int which)
	{
		SideSign sign = signs.get(which);

		removeSign(sign);
	}
	@Override
	public void drag(int from, int to)
	{
	}
	public void insertSign(int position, SideSign sign)
	{
		signs.add(position, sign);
		notifyChanged();
	}
	public void addSign(SideSign sign)
	{
		signs.add(sign);
		super.notifyDataSetChanged();
	}
	/**
	 * Ignores a null list and any position outside 0 to size minus 1.
	 */
	public void removeSignAt(int position)
	{
		if (signs == null)
			return;

		if (position < 0 || position >= signs.size())
			return;

		signs.remove(position);
		notifyChanged();
	}
	/**
	 * Removes the sign and reinserts it, so "to" indexes the list without the moved sign. For
	 * example, moving from 3 to 0 among five signs brings the fourth sign to the front and
	 * renumbers positions 0 to 4. Every sign, not only the moved one, is saved with update. The
	 * ChangeListener fires from removeSignAt, insertSign and the final call, three times per drop.
	 */
	@Override
	public void drop(int from, int to)
	{
		// Read before removal, because afterwards this position holds a different sign.
		SideSign sign = (SideSign) getItem(from);

		removeSignAt(from);
		insertSign(to, sign);
		for (int i = 0; i < signs.size(); i++)
		{
			signs.get(i).setPosition(i);
			signs.get(i).update();
		}

		notifyChanged();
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
		// Ids are positions, so they change whenever signs move.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		final SideSign sign = signs.get(position);
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is reused only when it was built for the same position.
			if (holder == null || holder.position != position)
				convertView = null;
		}
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_sign_item_drag, null);

			holder = new ViewHolder();
			holder.position = position;
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.imgDelete);
			// The click listener is attached only when the row is inflated, and it captures the
			// sign at that position at that time.
			holder.deleteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					confirmDelete(sign);
				}
			});
			holder.directionView = (ImageView) convertView.findViewById(R.id.imgDirection);
		}

		holder.nameView.setText(sign.getNameNat());

		// tint the direction icon with the theme color
		int icon = sign.getDirection().getIcon();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, icon);
		// The copy is one pixel narrower and one pixel shorter than the icon, so drawing at 0,0
		// drops the icon's last column and last row.
		Bitmap cropped = Bitmap.createBitmap(bitmap.getWidth() - 1, bitmap.getHeight() - 1, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Each RGB channel is multiplied by the tint's channel scaled to 0..1, and then 1 is
		// added. White areas take the tint color and black stays almost black.
		LightingColorFilter colorFilter = new LightingColorFilter(tintColor, 1);
		paint.setColorFilter(colorFilter);
		Canvas canvas = new Canvas(cropped);
		// Draws the icon onto the copy through the filter, which tints it.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		holder.directionView.setImageBitmap(cropped);
		holder.directionView.setVisibility(View.VISIBLE);

		return convertView;
	}
	private class ViewHolder
	{
		public ImageView deleteView;
		public ImageView directionView;
		/**
		 * The position this row was inflated for, compared by getView before reuse.
		 */
		public int position;
		public TextView nameView;
	}
	public interface ChangeListener
	{
		void onChanged();
	}
	public interface DeleteListener
	{
		void onSignRemoved(SideSign sign);
	}
}
