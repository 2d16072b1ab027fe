/*
 * Shows an integer setting as a seek bar. The current value lives in progress. setValue persists
 * it and asks for a redraw only when it changes. onBindView pushes progress into each newly bound
 * bar, and user drags flow back through onProgressChanged into setValue.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;

    private int progress;

    public SeekBarPreference(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_seekbar);
    }

    public void setValue(int value){
        // The value is persisted even when it equals the current progress.
        if (shouldPersist())
            persistInt(value);

        // notifyChanged runs only on a real change, which rebinds the view with the new progress.
        if (value != this.progress) {
            this.progress = value;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        seekBar = (SeekBar)view.findViewById(R.id.seekbar);
        seekBar.setProgress(this.progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // Ignores changes that are not from the user, such as the setProgress call in onBindView,
        // so a rebind does not write the value again.
        if (!fromUser)
            return;

        setValue(progress);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted int is used, falling back to the current progress.
        setValue(restoreValue ? this.getPersistedInt(this.progress) : (Integer) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyChanged();
    }
}
