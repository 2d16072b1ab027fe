/*
 * A status strip that inflates a fixed layout of GPS indicators into itself and updates them from
 * three independent feeds. setStatus turns a track point's bearing into a compass label and
 * rotates the direction control, setStatusNmea picks a quality icon from the fix's PDOP and shows
 * the raw value, and setStatusSatellites shows used against total satellites. They share only the
 * view references found in init, so they can be called in any order after construction.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.tracking.TrackPoint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the important GPS status
 * 
 */
public class StatusGpsInfo extends RelativeLayout
{
	private TextView satellitesText;
	private ImageView satellitesIcon;
	private TextView pdopText;
	private ImageView pdopIcon;
	private DirectionControl directionView;
	private TextView directionText;

	/**
	 * Package used in setStatusNmea to look up quality icons by name.
	 */
	private String packageName;

	/**
	 * Last bearing received; kept when a later point has none.
	 */
	private float bearing = 0;

	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public StatusGpsInfo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public StatusGpsInfo(Context context)
	{
		super(context);
		init(context, null);
	}

	@SuppressLint("NewApi")
	public StatusGpsInfo(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	@SuppressLint("InlinedApi")
	private void init(Context context, AttributeSet attrs)
	{
		packageName = context.getPackageName();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.controls_gps_info, this, true);

		// The inflated child is vertically centred and aligned to the end edge, with ALIGN_END
		// from API 17 and ALIGN_RIGHT before it.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule((Build.VERSION.SDK_INT > 16)?RelativeLayout.ALIGN_END:RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
		layout.setLayoutParams(layoutParams);

		satellitesIcon = (ImageView) layout.findViewById(R.id.imgSatellites);
		satellitesText = (TextView) layout.findViewById(R.id.txtStatusSatellites);
		pdopIcon = (ImageView) layout.findViewById(R.id.imgPdop);
		pdopText = (TextView) layout.findViewById(R.id.txtStatusPdop);
		directionView = (DirectionControl) layout.findViewById(R.id.imgStatusDirections);
		directionText = (TextView) layout.findViewById(R.id.txtStatusDirections);
	}

	public void setStatus(final TrackPoint trackPoint)
	{
		if (trackPoint == null)
			return;

		// Check if there is a new information about the bearing direction
		if (trackPoint.hasBearing())
		{
			bearing = trackPoint.getBearing();
			// Sixteen 22.5-degree bins centred on multiples of 22.5; 95 is below 101.25 and gets
			// label_direction_5. Bearings from 348.75 up match no branch and keep
			// label_direction_1, the initial value, so the first bin wraps around 0.
			int resourceId = R.string.label_direction_1;
			if ((bearing < 11.25f))
				resourceId = R.string.label_direction_1;
			else if ((bearing < 33.75f))
				resourceId = R.string.label_direction_2;
			else if ((bearing < 56.25f))
				resourceId = R.string.label_direction_3;
			else if ((bearing < 78.75))
				resourceId = R.string.label_direction_4;
			else if ((bearing < 101.25))
				resourceId = R.string.label_direction_5;
			else if ((bearing < 123.75))
				resourceId = R.string.label_direction_6;
			else if ((bearing < 146.25))
				resourceId = R.string.label_direction_7;
			else if ((bearing < 168.75))
				resourceId = R.string.label_direction_8;
			else if ((bearing < 191.25))
				resourceId = R.string.label_direction_9;
			else if ((bearing < 213.75))
				resourceId = R.string.label_direction_10;
			else if ((bearing < 236.25))
				resourceId = R.string.label_direction_11;
			else if ((bearing < 258.75))
				resourceId = R.string.label_direction_12;
			else if ((bearing < 281.25))
				resourceId = R.string.label_direction_13;
			else if ((bearing < 303.75))
				resourceId = R.string.label_direction_14;
			else if ((bearing < 326.25))
				resourceId = R.string.label_direction_15;
			else if ((bearing < 348.75))
				resourceId = R.string.label_direction_16;

			directionView.setOrientation(bearing);
			directionText.setText(resourceId);
		}
		else
		{ // If there is no bearing information the direction text is cleared
			// The direction control keeps its last orientation; only the text is cleared.
			directionText.setText("");
		}
	}

	public void setStatusNmea(final GpsTracker.GpsFix gpsFix)
	{
		// Shown unformatted through Double.toString, so 3.2 appears as 3.2.
		final double pdop = gpsFix.getPdop();
		final String pdopStatus = Double.toString(pdop);

		// set status icon
		int state = 1;
		// Lower PDOP means better satellite geometry and a higher state: above 25 gives 1, above
		// 15 gives 2, above 5 gives 3, above 2 gives 4, else 5; 3.2 gives state 4 and drawable
		// ic_satellite_4. An invalid fix keeps state 1.
		if (gpsFix.isValid())
		{
			if (pdop > 25)
				state = 1;
			else if (pdop > 15)
				state = 2;
			else if (pdop > 5)
				state = 3;
			else if (pdop > 2)
				state = 4;
			else
				state = 5;

			String rscName = "ic_satellite_" + Integer.toString(state);
			// Looked up by name in the app's package; getIdentifier returns 0 when no such
			// drawable exists.
			final int color = getResources().getIdentifier(rscName, "drawable", packageName);

			pdopIcon.setImageResource(color);
		}
		else
		{
			final int color = getResources().getIdentifier("ic_satellite_" + Integer.toString(state), "drawable", packageName);

			pdopIcon.setImageResource(color);
		}

		// set status text
		pdopText.setText(pdopStatus);
	}

	public void setStatusSatellites(final SatelliteList satelliteInfo)
	{
		// The text reads used/total, such as 7/12; the icon changes only on whether any satellite
		// is used.
		if (satelliteInfo.getUsedCount() == 0)
		{
			satellitesIcon.setImageResource(R.drawable.ic_satellite_0);
		}
		else
		{
			satellitesIcon.setImageResource(R.drawable.ic_satellite_nums);
		}

		satellitesText.setText(satelliteInfo.getUsedCount() + "/" + satelliteInfo.size());
	}
}
