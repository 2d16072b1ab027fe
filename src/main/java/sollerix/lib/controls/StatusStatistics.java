/*
 * A status strip that inflates a one-field layout and shows a speed in it. updateSpeed converts
 * the raw speed through TrackingData into the display unit, formats it with exactly one decimal
 * using the default locale's NumberFormat, and appends the unit label.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Shows the current speed
 * 
 */
public class StatusStatistics extends RelativeLayout
{
	private TextView speedText;

	/**
	 * Created once in init for the default locale and set up again before each use.
	 */
	private NumberFormat numberFormat;

	public StatusStatistics(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public StatusStatistics(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public StatusStatistics(Context context)
	{
		super(context);
		init(context, null);
	}

	@SuppressLint("NewApi")
	public StatusStatistics(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	@SuppressLint("InlinedApi")
	private void init(Context context, AttributeSet attrs)
	{
		numberFormat = NumberFormat.getInstance();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.controls_statistics, this, true);

		// The inflated child is vertically centred and end-aligned, with ALIGN_END from API 17 and
		// ALIGN_RIGHT before it.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule((Build.VERSION.SDK_INT > 16)?RelativeLayout.ALIGN_END:RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
		layout.setLayoutParams(layoutParams);

		speedText = (TextView) layout.findViewById(R.id.txtStatusSpeed);
	}

	private void setNumberFormating(final int iFraction)
	{
		// Equal minimum and maximum fix the digit count, so 12 formats as 12.0 and 12.345 as 12.3
		// in a locale that uses a decimal point.
		numberFormat.setMinimumFractionDigits(iFraction);
		numberFormat.setMaximumFractionDigits(iFraction);
	}

	public void updateSpeed(final TrackPoint trackPoint, final float speed)
	{
		// trackPoint is only checked for null; the shown value comes from speed alone.
		if (trackPoint == null)
			return;

		setNumberFormating(1);
		speedText.setText(numberFormat.format(TrackingData.convertSpeed(speed)) + TrackingData.getSpeedUnit());
	}
}
