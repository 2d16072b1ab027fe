package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Dialog for specifying the details and statistics of a route.
 * 
 * 
 */
public class RouteDetailsDialog extends DialogFragment implements ColorPickerDialog.ColorPickerCallback
{
	/**
	 * Listener interface to pass route events to the activity
	 * 
	 * 
	 */
	public interface RouteListener
	{
		public void onRouteSaved(Route route, boolean zoomToRoute);

		public void onRouteDeleted(Route route);

		public void onRouteCancelled(Route route);

		public void onRouteSelected(Route route);
	}

	private Activity activity;
	private RouteListener listener;
	private Route route;
	/**
	 * These statistics start at zero and are only ever added to or set in computeStatistics. An
	 * empty route leaves them all at zero.
	 */
	private double ascent;
	private double descent;
	private double minAltitude;
	private double maxAltitude;
	private double distance3d;
	private TextView nameField;
	private TextView sizeText;
	private ImageView colorImage;
	private boolean nameValid = true; // false after a save attempt with an empty name

	/**
	 * Return a formatted time string
	 * 
	 * @param totalSec The number of seconds
	 * @param format The format to use
	 * @return The formatted time string
	 */
	private String formatDuration(long totalSec, String format)
	{
		// compute minute and seconds
		int sec = (int) (totalSec % 60);
		int min = (int) (totalSec / 60);

		return String.format(format, min, sec);
	}

	/**
	 * Compute the statistics for the elevation gain, loss, and heights
	 * 
	 * @param pointList
	 *            the list of route points
	 */
	private void computeStatistics(TrackPointList pointList)
	{
		// calculate all statistics for the text view
		if (pointList == null || pointList.size() == 0)
			return;

		// The first point seeds both the minimum and the maximum, so a single else-if per point is
		// enough.
		TrackPoint prev = pointList.get(0);

		this.maxAltitude = prev.getAltitude();
		this.minAltitude = prev.getAltitude();

		for (int i = 1; i < pointList.size(); i++)
		{
			TrackPoint pt = pointList.get(i);

			double curHeight = pt.getAltitude();

			// compute the max and min height
			if (curHeight > this.maxAltitude)
			{
				this.maxAltitude = curHeight;
			} else if (curHeight < this.minAltitude)
			{
				this.minAltitude = curHeight;
			}

			// The altitude change counts toward ascent or descent by sign. For example, 100 m to
			// 130 m to 110 m gives an ascent of 30 and a descent of 20.
			double altDiff = curHeight - prev.getAltitude();

			// compute ascent and descent
			if (altDiff > 0)
				this.ascent += altDiff;
			else if (altDiff < 0)
				this.descent -= altDiff;

			// compute horizontal distance
			float dist2m = prev.distanceTo(pt);

			// no altitude change
			if (altDiff == 0)
			{
				this.distance3d += dist2m;
			} else
			{
				// Slope length from the horizontal and vertical legs. For example, 3 m horizontal
				// and 4 m of altitude change adds 5 m.
				this.distance3d += (float) Math.sqrt(
						Math.pow(dist2m, 2)
								+ Math.pow(Math.abs(altDiff), 2));
			}

			prev = pt;
		}
	}

	/**
	 * Cancel the route, notify listener afterwards
	 */
	private void cancelRoute()
	{
		if (this.listener != null)
			this.listener.onRouteCancelled(this.route);

		super.dismiss();
	}

	/**
	 * Sets the width of the route
	 * 
	 * @param size
	 *            The new width
	 */
	private void setWidth(int size)
	{
		this.route.setWidth(size);
		// label_width is a format string that receives the width after the route has stored it.
		this.sizeText.setText(String.format(this.activity
				.getString(R.string.label_width), this.route.getWidth()));
	}

	/**
	 * Sets the new color of the route
	 * 
	 * @param color
	 *            The new color
	 */
	private void setColor(int color)
	{
		this.route.setColor(color);
		this.colorImage.setImageDrawable(new ColorDrawable(color));
		this.colorImage.invalidate();
	}

	/**
	 * Shows the confirmation for deleting the current route. If confirmed, the
	 * route is deleted through the listener
	 * 
	 * @return always false, the deletion happens in the confirmation callback
	 */
	private boolean confirmDelete()
	{
		View v;
		AlertDialog.Builder builder;

		v = DialogTitles.createTitleView(this.activity.getLayoutInflater(),
				R.drawable.ic_launcher,
				this.activity.getString(R.string.app_name));

		builder = new AlertDialog.Builder(this.activity);
		builder.setCustomTitle(v);
		// The route name is passed as a format argument to getString.
		builder.setMessage(
				this.activity.getString(R.string.msg_delete_track,
				this.route.getName()));
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int i)
					{
						RouteDetailsDialog.this.deleteRoute();
					}
				});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();

		return false;
	}

	/**
	 * User confirmed, delete the route, inform the listener
	 */
	private void deleteRoute()
	{
		if (this.listener == null)
			return;

		this.listener.onRouteDeleted(this.route);

		super.dismiss();
	}

	/**
	 * Opens the color picker.
	 */
	private void openColorPicker()
	{
		ColorPickerDialog dlg = new ColorPickerDialog();

		dlg.setColorListener(this);
		dlg.configure(this.activity, this.route.getColor());

		dlg.show(this.activity.getFragmentManager(), "ColorChange");
	}

	/**
	 * Informs the listener that the user selected this route as the selected
	 * routet. This also sets the visibility of the route on.
	 */
	private void selectRoute()
	{
		// toggleVisible is only called while the route is hidden, so selecting never hides it.
		if (!this.route.isVisible())
			this.route.toggleVisible();

		if (this.listener != null)
			this.listener.onRouteSelected(this.route);

		super.dismiss();
	}

	@Override
	public void onColorReset()
	{
		// nothing to do
	}

	@Override
	public void onColorPicked(int color)
	{
		setColor(color);
	}

	/**
	 * Set the listener to get all the events.
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setListener(RouteListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			if (activity instanceof RouteListener)
				this.listener = (RouteListener) activity;
		} catch (ClassCastException e)
		{
		}
	}

	/**
	 * Sets the route to show details for.
	 * 
	 * @param route The route for which to show the details
	 */
	public void setRoute(Route route)
	{
		this.route = route;
		// A null route skips loading and statistics, but onCreateDialog still reads the route.
		if (this.route == null)
			return;

		// The points are loaded before computeStatistics reads them through getPoints.
		this.route.loadPoints();
		computeStatistics(this.route.getPoints());
	}

	/**
	 * Saves the dialog changes and closes it. Updates the listener afterwards.
	 */
	private void saveRoute()
	{
		AlertDialog.Builder builder;
		View v;
		String name = this.nameField.getText().toString();

		// An empty name shows an alert and leaves the dialog open for correction.
		if (name.length() == 0)
		{
			v = DialogTitles.createTitleView(
					this.activity.getLayoutInflater(),
					R.drawable.ic_launcher,
					this.activity.getString(R.string.app_name));

			builder = new AlertDialog.Builder(this.activity);
			builder.setCustomTitle(v);
			builder.setMessage(R.string.alert_name);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			this.nameValid = false;

			return;
		}

		this.route.setName(name);

		this.nameValid = true;

		// Without a listener, the name is stored but the dialog stays open.
		if (this.listener == null)
			return;

		super.dismiss();
		this.listener.onRouteSaved(this.route, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.activity = super.getActivity();
		Shared.lockOrientation(this.activity); // lock the orientation of the
												// screen
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		String msg;

		// Zero fraction digits, so 1234.6 is shown as 1235, with grouping by locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);

		LayoutInflater inflater = LayoutInflater.from(this.activity);

		View dlgLayout = inflater
				.inflate(R.layout.dialog_route, null);

		// initialize the name field
		this.nameField = (TextView) dlgLayout
				.findViewById(R.id.txtName);
		this.nameField.setText(this.route.getName());

		// initiate the size field and the seek bar for adjusting the size
		SeekBar seekBar = (SeekBar) dlgLayout
				.findViewById(R.id.progSize);
		// The seek bar's progress 0 corresponds to width 5. The same offset of 5 is added back in
		// onProgressChanged.
		seekBar.setProgress(this.route.getWidth() - 5);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Only user drags change the width. The initial setProgress call above does not.
				if (fromUser)
					setWidth(progress + 5);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// nothing to do
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// nothing to do
			}
		});
		this.sizeText = (TextView) dlgLayout
				.findViewById(R.id.txtSize);
		// Fills the width label with the route's current width.
		setWidth(this.route.getWidth());

		// initialize the color selection button
		this.colorImage = (ImageView) dlgLayout
				.findViewById(R.id.imgColor);
		setColor(this.route.getColor());

		FrameLayout frameColor = (FrameLayout) dlgLayout
				.findViewById(R.id.rangeColors);
		frameColor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openColorPicker();
			}
		});

		// initialize the labels for the statistics
		msg = this.activity.getString(R.string.label_distance);
		((TextView) dlgLayout.findViewById(R.id.txtDist2d)).setText(String.format(msg, nf.format(this.route.getLength())));
		((TextView) dlgLayout.findViewById(R.id.txtDist3d)).setText(String.format(msg, nf.format(this.distance3d)));
		((TextView) dlgLayout.findViewById(R.id.txtAltMax)).setText(String.format(msg, nf.format(this.maxAltitude)));
		((TextView) dlgLayout.findViewById(R.id.txtAltMin)).setText(String.format(msg, nf.format(this.minAltitude)));
		((TextView) dlgLayout.findViewById(R.id.txtAltAsc)).setText(String.format(msg, nf.format(this.ascent)));
		((TextView) dlgLayout.findViewById(R.id.txtAltDiff)).setText(String.format(msg, nf.format(this.ascent + this.descent)));
		((TextView) dlgLayout.findViewById(R.id.txtAltDesc)).setText(String.format(msg, nf.format(this.descent)));

		msg = this.activity.getString(R.string.label_ascent_time);
		((TextView) dlgLayout.findViewById(R.id.txtTimeDur)).
			setText(formatDuration(this.route.getDuration(), msg));

		// install the click listener on the image button for selecting the
		// route
		ImageView imgSelect = (ImageView) dlgLayout
				.findViewById(R.id.imgSelectTrack);
		imgSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectRoute();
			}
		});

		// setup the dialog box
		builder = new AlertDialog.Builder(this.activity);
		builder.setView(dlgLayout);
		// Null here on purpose. onShow installs the real handler so that an invalid name keeps the
		// dialog open.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int i)
					{
						RouteDetailsDialog.this.cancelRoute();
					}
				});
		builder.setNeutralButton(R.string.label_delete,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int i)
					{
						RouteDetailsDialog.this.confirmDelete();
					}
				});
		builder.setCustomTitle(DialogTitles.createTitleView(inflater,
				R.drawable.ic_launcher, this.route.getName()));

		alertDialog = builder.create();

		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dlg)
			{
				AlertDialog dialog = (AlertDialog) dlg;

				Button b = dialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						RouteDetailsDialog.this.saveRoute();
					}
				});

				b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				// Replaces the builder's neutral handler so that the dialog stays open while the
				// delete confirmation is showing. confirmDelete returns false, so dlg.dismiss is
				// not reached.
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (RouteDetailsDialog.this.confirmDelete())
							dlg.dismiss();
					}
				});
			}
		});

		return alertDialog;
	}

	public void onDismiss(DialogInterface dialog)
	{
		// A save attempt with an empty name is forgotten once the dialog closes.
		this.nameValid = true;

		Shared.unlockOrientation(this.activity);
		super.onDismiss(dialog);
	}
}
