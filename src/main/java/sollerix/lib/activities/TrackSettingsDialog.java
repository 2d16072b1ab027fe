/*
 * Edits the time interval, distance interval and color of an ActivityProfile, holding the edits in
 * fields and writing them to the profile only when OK is pressed. setTrackSettings must run before
 * the dialog is created, because it copies the profile's values and onCreateDialog reads the
 * profile. Two spinners backed by IntervalAdapter map labels to numeric value strings, and each
 * selection updates a pending interval; the color comes back through the ColorPickerCallback. OK
 * stores and saves the profile and then notifies the listener, while Cancel notifies the listener
 * and leaves the profile unchanged.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dialog for changing the settings of a track profile
 * 
 * 
 */
public class TrackSettingsDialog extends DialogFragment implements ColorPickerDialog.ColorPickerCallback
{

	/**
	 * Listener for getting cancel/store events from the user
	 * 
	 * 
	 */
	public interface TrackSettingsListener
	{
		public void onSettingsSaved(ActivityProfile trackSettings);

		public void onSettingsCancelled(ActivityProfile trackSettings);
	}

	private Activity activity;
	private ActivityProfile trackSettings;
	/**
	 * Pending distance interval, copied from the profile and changed by the distance spinner;
	 * written back only by saveSettings.
	 */
	private int distanceInterval;
	private int timeInterval;
	private TrackSettingsListener listener;
	private ImageView colorImage;
	/**
	 * Pending color; only saveSettings writes it to the profile, so cancelling leaves the
	 * profile's color as it was.
	 */
	private int color;

	/**
	 * Cancel the current changes
	 */
	private void cancelSettings()
	{
		// The profile is not modified here; the pending field values are simply dropped with the
		// dialog.
		if (listener != null)
			listener.onSettingsCancelled(trackSettings);

		super.dismiss();
	}

	/**
	 * Sets the current color
	 * 
	 * @param color
	 *            The new color
	 */
	private void setColor(int color)
	{
		// colorImage is assigned in onCreateDialog, so this needs the dialog to have been created
		// first.
		this.color = color;
		colorImage.setImageDrawable(new ColorDrawable(color));
		colorImage.invalidate();
	}

	/**
	 * Opens the color picker.
	 */
	private void openColorPicker()
	{
		ColorPickerDialog dlg = new ColorPickerDialog();
		dlg.setColorListener(TrackSettingsDialog.this);
		// The picker opens on the pending color, so a second pick starts from the first pick
		// rather than from the profile's stored color.
		dlg.configure(activity, color);
		dlg.show(activity.getFragmentManager(), "ColorChange");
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

	public void setTrackSettings(ActivityProfile trackSettings)
	{
		this.trackSettings = trackSettings;
		// The pending values start as the profile's own, so saving without touching a control
		// writes them back unchanged.
		timeInterval = this.trackSettings.getTInterval();
		distanceInterval = this.trackSettings.getDInterval();
		color = this.trackSettings.getColor();
	}

	/**
	 * Sets a new time interval
	 * 
	 * @param obj
	 *            The new time interval as string
	 */
	protected void setTimeInterval(Object obj)
	{
		if (obj == null)
			return;
		String newValue = (String) obj;
		// The spinner item is a numeric string from the values array; an item "30" sets
		// timeInterval to 30.
		timeInterval = Integer.parseInt(newValue);
	}

	/**
	 * Sets a new distance interval
	 * 
	 * @param obj
	 *            The new distance interval as string
	 */
	protected void setDistanceInterval(Object obj)
	{
		if (obj == null)
			return;
		String newValue = (String) obj;
		distanceInterval = Integer.parseInt(newValue);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The activity becomes the listener only if it implements the interface; otherwise
			// listener stays null and OK does nothing.
			if (activity instanceof TrackSettingsListener)
				listener = (TrackSettingsListener) activity;
		} catch (ClassCastException e)
		{
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.lockOrientation(activity); // lock the orientation of the screen
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		int index;

		LayoutInflater inflater = LayoutInflater.from(activity);

		View dlgLayout = inflater.inflate(R.layout.dialog_profile, null);

		Resources res = super.getResources();

		// initialize the time gap interval spinner
		final IntervalAdapter adapTimeGap = new IntervalAdapter(activity,
				res.getStringArray(R.array.gps_time_interval_strings),
				res.getStringArray(R.array.gps_time_interval_values));

		Spinner spinner = (Spinner) dlgLayout.findViewById(R.id.spinTime);
		spinner.setAdapter(adapTimeGap);
		// indexOfValue returns 0 when the profile's interval is not among the array values, so the
		// first entry is then preselected.
		index = adapTimeGap.indexOfValue(trackSettings.getTInterval());
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long itemID)
			{
				// getItem yields the value string at that position, not the label shown to the
				// user.
				setTimeInterval(adapTimeGap.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				// nothing to do here
			}
		});

		// initialize the track minimum intervals drop down list
		final IntervalAdapter adapLocGap = new IntervalAdapter(activity,
				res.getStringArray(R.array.gps_distance_interval_strings),
				res.getStringArray(R.array.gps_distance_interval_values));

		spinner = (Spinner) dlgLayout.findViewById(R.id.spinDistance);
		spinner.setAdapter(adapLocGap);
		index = adapLocGap.indexOfValue(trackSettings.getDInterval());
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long itemID)
			{
				setDistanceInterval(adapLocGap.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				// nothing to do here
			}
		});

		// initialize the color selection button
		colorImage = (ImageView) dlgLayout.findViewById(R.id.imgColor);
		// Uses the pending color, which setTrackSettings copied from the profile.
		colorImage.setImageDrawable(new ColorDrawable(color));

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

		// setup the dialog box
		builder = new AlertDialog.Builder(activity);
		builder.setView(dlgLayout);
		// No listener here; the real handler is attached in onShow so that a click on OK does not
		// close the dialog automatically.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						TrackSettingsDialog.this.cancelSettings();
					}
				});
		View v = DialogTitles.createTitleView(
				inflater,
				trackSettings.getIconRes(),
				activity.getString(trackSettings.getCategory()));
		builder.setCustomTitle(v);
		alertDialog = builder.create();
		// Back and outside touches cannot close the dialog, so it ends through OK with a listener
		// set, or through Cancel.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Replacing the OK button's click listener after the dialog is shown bypasses
		// AlertDialog's automatic dismiss, so saveSettings decides whether to close.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				AlertDialog dlg = (AlertDialog) dialog;
				Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						TrackSettingsDialog.this.saveSettings();
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * Save the entered settings
	 */
	private void saveSettings()
	{
		// With no listener the click does nothing and the dialog stays open with its pending
		// values.
		if (listener == null)
			return;

		// save the profile & dismiss the dialog window
		super.dismiss();

		// update the profile
		trackSettings.setTInterval(timeInterval);
		// The pending values reach the profile before save() and before onSettingsSaved, so the
		// listener receives the updated profile.
		trackSettings.setDInterval(distanceInterval);
		trackSettings.setColor(color);
		trackSettings.save();

		listener.onSettingsSaved(trackSettings);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Adapter class for binding the interval values to the layout
	// of the drop down lists
	// ///////////////////////////////////////////////////////////////////////////////////////////

	private class IntervalAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private String[] labels;
		private String[] values;

		/**
		 * labels and values are parallel arrays: position i shows labels[i] and yields values[i].
		 * The count comes from values, so labels must be at least as long.
		 */
		public IntervalAdapter(Context context, String[] labels, String[] values)
		{
			inflater = LayoutInflater.from(context);
			this.labels = labels;
			this.values = values;
		}

		/**
		 * Compares strings, so the entry must match exactly; 5 matches "5" but not "05".
		 */
		public int indexOfValue(int value)
		{
			// find the index of the provided value
			String strVal = Integer.toString(value);
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(strVal))
					return i;
			return 0;
		}

		@Override
		public final int getCount()
		{
			return values.length;
		}

		@Override
		public final Object getItem(int pos)
		{
			return values[pos];
		}

		@Override
		public final long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Reuses a row view passed in by the spinner and inflates a new one only when none is
			// given.
			if (view == null)
				view = inflater.inflate(R.layout.list_item_simple, null);

			TextView text = (TextView) view.findViewById(R.id.txtValue);
			text.setText(labels[position]);

			return view;
		}
	}

	public void onDismiss(DialogInterface dialog)
	{
		// Pairs with the lockOrientation call made in onCreateDialog.
		Shared.unlockOrientation(activity);
		super.onDismiss(dialog);
	}
}
