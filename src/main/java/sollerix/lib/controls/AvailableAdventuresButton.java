/*
 * Shows a count badge for a list of adventures and, when tapped, hands that list to the map
 * activity. setAdventures and setState both run refresh, which hides the view when there are no
 * adventures or the control is inactive, and otherwise shows the number of adventures. refresh
 * also compares the new count with the last one it saw. While the control is active, a change in
 * the count makes it vibrate and/or play a sound, depending on the preferences, but only if the
 * map activity instance exists. init inflates the layout and finds the count view before the first
 * refresh runs.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.SoundPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AvailableAdventuresButton extends FrameLayout {
	private TextView countView;
	
	/**
	 * When false, the button stays invisible and changes in the count raise no vibration or sound.
	 */
	private boolean active = true;
	private ArrayList<Adventure> adventures;
	/**
	 * Count from the previous refresh. It starts at 0, so the refresh in init with no list set
	 * raises no alert.
	 */
	private int lastCount;
	
	public AvailableAdventuresButton(Context context) {
		super(context);
		init(context);
	}

	public AvailableAdventuresButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AvailableAdventuresButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public AvailableAdventuresButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void refresh() {
		
		// A null list counts as zero adventures.
		int size = adventures != null ? adventures.size() : 0;
		
		if (size == 0 || !active) {
			super.setVisibility(View.INVISIBLE);
		} else {
			super.setVisibility(View.VISIBLE);
			
			countView.setText(Integer.toString(size));
		}
		
		// Only inequality is tested, so both 2 to 3 and 3 to 0 adventures trigger the alert.
		if (lastCount != size && active) {
			ActivityMap map = ActivityMap.getInstance();
			if (map != null) {
				Preferences p = Preferences.getInstance();
				if (p.isGpsNavigationVibrate()) {
					Vibrator v = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern {0, 250} means no delay, then 250 ms of vibration. A repeat index of
					// -1 plays it once.
					v.vibrate(new long[]{0, 250}, -1); //we don't loop at all, even though we need an array for the vibrate to repeat
				}

				if (p.isGpsNavigationSound()) {
					SoundPlayer.playRaw(map, SoundPlayer.RawType.Arpeggio);
				}
			}
		}
		
		// This is stored even while inactive, so a count that changed during inactivity raises no
		// alert when setState(true) later refreshes with the same size.
		lastCount = size;
	}
	
	private void init(Context context) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View c = li.inflate(R.layout.control_available_activities, this);
		
		this.countView = (TextView) c.findViewById(R.id.txt);
		this.countView.setShadowLayer(200.0f, 0.0f, 0.0f, Color.argb(255, 255, 255, 255));
		
		this.refresh();
		
		super.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAdventures();
			}
		});
	}
	
	private void openAdventures() {
		// A tap on an empty or missing list does nothing, although the view is already invisible
		// in that case.
		if (adventures == null || adventures.size() == 0) {
			return;
		}
		
		ActivityMap map = ActivityMap.getInstance();
		if (map == null) {
			return;
		}
		
		map.showAdventures(adventures);
	}

	public void setAdventures(ArrayList<Adventure> adventures) {
		this.adventures = adventures;
		this.refresh();
	}

	public void setState(boolean state) {
		this.active = state;
		this.refresh();
	}
}
