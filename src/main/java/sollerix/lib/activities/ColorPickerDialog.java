/*
 * Edits a colour as hue, saturation and brightness held in one hsv array: the hue wheel sets only
 * the hue, the two seek bars set saturation and brightness from 0 to 100, and each change repaints
 * the preview. configure supplies the starting colour; when it was not called, originalColor keeps
 * its sentinel value and the colours come from the saved state. OK sends the opaque colour built
 * from hsv to the callback, Reset sends a reset, and Cancel closes with no callback. The callback
 * is the one set with setColorListener, or the host activity when it implements the interface.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.controls.ColorPicker;
import sollerix.lib.controls.ColorPicker.ColorChangeListener;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class ColorPickerDialog extends DialogFragment {
	private ColorPickerCallback listener;
	/**
	 * Integer.MAX_VALUE marks that configure has not run, so onCreateDialog reads the saved state
	 * instead.
	 */
	private int originalColor = Integer.MAX_VALUE;
	private String colorName;
    private int currentColor;
    private ColorPicker picker;
    private SeekBar saturationBar;
    private SeekBar brightnessBar;
    private ImageView oldColorView;
    private ImageView currentColorView;
    private boolean showReset;
    /**
     * Current colour as hue, saturation and value; created in initColor, and read by every setter
     * and onSaveInstanceState.
     */
    private float[] hsv;

	private final String colorNameKey = "colorName";
	private final String currentColorKey = "currentColor";
	private final String originalColorKey = "originalColor";


	public interface ColorPickerCallback {
		void onColorReset();
		void onColorPicked(int color);
	}
   
	private void applyColor() {
        if (listener != null)
        	listener.onColorPicked(Color.HSVToColor(255, hsv));
    	getDialog().dismiss();
	}

    /**
     * Keeps only the hue of the colour picked on the wheel; saturation and brightness in hsv stay
     * as set by the bars.
     */
    private void setHue(int color) {
    	float[] h = new float[3];
    	Color.colorToHSV(color, h);
    	hsv[0] = h[0];
    	currentColorView.setBackgroundColor(Color.HSVToColor(255, hsv));
    }

   
    private void resetColor() {
    	if (listener != null)
    		listener.onColorReset();
    	getDialog().dismiss();
    }

    private void setSaturation(int progress) {
    	// Bar progress 0 to 100 maps to 0.0 to 1.0, so 50 gives 0.5.
    	hsv[1] = progress / 100.0f;
    	currentColorView.setBackgroundColor(Color.HSVToColor(255, hsv));
    }
    
    private void setBrightness(int progress) {
    	hsv[2] = progress / 100.0f;
    	currentColorView.setBackgroundColor(Color.HSVToColor(255, hsv));
	}

	/**
	 * The wheel gets the hue at full saturation and brightness, and the bars get the colour's own
	 * values truncated to whole percent, so a saturation of 0.537 puts the bar at 53. hsv is
	 * created first because changing a bar's progress calls setSaturation or setBrightness, which
	 * write into it.
	 */
	private void initColor(int color) {
		hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float[] hsv2 = {hsv[0], 1.0f, 1.0f};
		picker.setColor(Color.HSVToColor(255, hsv2));
		saturationBar.setProgress((int)(hsv[1] * 100));
		brightnessBar.setProgress((int)(hsv[2] * 100));
		currentColorView.setBackgroundColor(color);
	}

	public void setColorListener(ColorPickerCallback listener) {
		this.listener = listener;
    }
    
    public void configure(Context context, int color) {
    	configure(context, color, false);
    }
    
    public void configure(Context context, int color, boolean showReset) {
    	originalColor = color;
    	currentColor = color;
    	this.showReset = showReset;
    }

    /**
     * An activity that implements the callback becomes the listener and replaces any set earlier
     * through setColorListener.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
    		if (activity instanceof ColorPickerCallback)
    			listener = (ColorPickerCallback)activity;
    	} catch (ClassCastException e) {

    	}
    }
       
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		// Without configure this relies on a saved state; a missing original colour falls back to
		// the saved current colour.
		if (originalColor == Integer.MAX_VALUE) {
			colorName = savedInstanceState.getString(colorNameKey);
	    	currentColor = savedInstanceState.getInt(currentColorKey, 0);
	    	originalColor = savedInstanceState.getInt(originalColorKey, currentColor);
		}
		
	    LayoutInflater inflater = LayoutInflater.from(activity);
	    View view = inflater.inflate(R.layout.dialog_color, null);
		picker = (ColorPicker)view.findViewById(R.id.colorPicker);
		picker.setOnColorChange(new ColorChangeListener() {
			@Override
			public void onColorChanged(int color) {
	    		setHue(color);				
			}
		});
		
		saturationBar = (SeekBar)view.findViewById(R.id.seekBarSaturation);
		saturationBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSaturation(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		brightnessBar = (SeekBar)view.findViewById(R.id.seekBarBrightness);
		brightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setBrightness(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		oldColorView = (ImageView)view.findViewById(R.id.imgColorOld);
		oldColorView.setBackgroundColor(originalColor);
		oldColorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the old colour brings the controls and preview back to the starting
				// colour.
				initColor(originalColor);
			}
		});
		currentColorView = (ImageView)view.findViewById(R.id.imgColorCurrent);
		currentColorView.setBackgroundColor(currentColor);
		// Runs after every view field is assigned, since setting the bars calls back into methods
		// that repaint currentColorView.
		initColor(currentColor);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setView(view);
	    
	    builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		applyColor();
	    	}
	    }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		// cancel closes the dialog without calling the callback.
	    		ColorPickerDialog.this.getDialog().cancel();
	    	}
	    });
	    
	    if (showReset)
	    	builder.setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			resetColor();
	    		}
	    	});

	    builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.label_color_picker)));
	    return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString(colorNameKey, colorName);
	    // Stores the colour being edited, built from hsv, so a recreated dialog resumes from it
	    // rather than from the colour first given.
	    outState.putInt(currentColorKey, Color.HSVToColor(255, hsv));
	    outState.putInt(originalColorKey, originalColor);
	    super.onSaveInstanceState(outState);
	}
}
