/*
 * Shows the length of a track being edited, with a stop button and a convert button. Both buttons
 * forward clicks to one EditTrackListener and are ignored while no listener is set. setDistance
 * updates the label and hides convert when the distance is zero.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EditTrackControl extends FrameLayout {
	
	/**
	 * One listener receives both button actions, so setOnStopListener also decides who handles
	 * convert.
	 */
	public interface EditTrackListener {
		void onStop();
		void onConvert();
	}
	
	private EditTrackListener stopListener;
	TextView distanceView;
	TextView convertButton;
	
	public EditTrackControl(Context context) {
		super(context);
		init(context);
	}

	public EditTrackControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public EditTrackControl(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public EditTrackControl(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private void onStopClicked() {
		if (stopListener == null) {
			return;
		}
		
		stopListener.onStop();
	}
	
	private void init(final Context ctx) {
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View c = li.inflate(R.layout.control_edit_line, this);
		
		this.distanceView = (TextView)c.findViewById(R.id.txtDistance);
		
		// The stop button is only wired here and not kept in a field.
		View btn = c.findViewById(R.id.btnStop);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onStopClicked();
			}
		});
		
		this.convertButton = (TextView)c.findViewById(R.id.btnConvert);
		this.convertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onConvertClicked();
			}
		});
	}
	
	private void onConvertClicked() {
		if(stopListener == null) {
			return;
		}
		
		stopListener.onConvert();
	}

	public void setDistance(double distance) {
		// Only a distance of exactly 0 hides convert.
		this.convertButton.setVisibility(distance == 0 ? GONE : VISIBLE);
		// Distances above 1000 use formatDistanceLabel with false. Up to and including 1000,
		// formatDistance is used, so 1500 takes the first path and 1000 the second.
		this.distanceView.setText(distance > 1000 ? TrackingData.formatDistanceLabel(distance,  false) : TrackingData.formatDistance(distance));
	}
	
	public void setOnStopListener(EditTrackListener listener) {
		this.stopListener = listener;
	}
}
