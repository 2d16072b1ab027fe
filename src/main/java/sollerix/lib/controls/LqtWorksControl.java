/*
 * Binds eight toggle buttons to path-works flags in Tracker, using flag ids 1, 2, 3, 4, 51, 52, 6
 * and 7. A click writes one flag, then every button is re-read from Tracker, so the buttons mirror
 * the stored flags rather than their own toggle state. Buttons 51 and 52 start disabled and are
 * enabled only while button 1, 2 or 3 is checked.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LqtWorksControl extends LinearLayout {

    private StateButton trackButton1, trackButton2, trackButton3, trackButton4, trackButton51, trackButton52, trackButton6, trackButton7;


    public LqtWorksControl(Context context) {
        super(context);
        init(context);
    }


    public LqtWorksControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public LqtWorksControl(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public LqtWorksControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * Returns null, with no listener attached, when the id is absent from the layout. init calls
     * setEnabled on buttons 51 and 52, so those ids must exist.
     */
    private StateButton bindButton(int resourceId, final int buttonType) {

        final StateButton button = (StateButton) super.findViewById(resourceId);

        if (button==null)
            return button;

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonToggled(button, buttonType);
            }

        });

        return button;
    }


    private void onButtonToggled(StateButton button, int buttonType) {

        // The flag becomes the opposite of the checked state read at click time; e.g. an unchecked
        // button 4 sets flag 4 to true.
        Tracker.setPathWorksFlag(buttonType, !button.isChecked());

        trackButton1.setChecked(Tracker.checkPathWorksFlag(1));
        trackButton2.setChecked(Tracker.checkPathWorksFlag(2));
        trackButton3.setChecked(Tracker.checkPathWorksFlag(3));
        trackButton4.setChecked(Tracker.checkPathWorksFlag(4));
        trackButton51.setChecked(Tracker.checkPathWorksFlag(51));
        trackButton52.setChecked(Tracker.checkPathWorksFlag(52));
        trackButton6.setChecked(Tracker.checkPathWorksFlag(6));
        trackButton7.setChecked(Tracker.checkPathWorksFlag(7));

        // Checking only button 2 enables 51 and 52; unchecking it disables them again. Disabling
        // them does not clear their own flags in Tracker.
        boolean activeTrackingActive = trackButton1.isChecked() || trackButton2.isChecked() || trackButton3.isChecked();

        this.trackButton51.setEnabled(activeTrackingActive);
        this.trackButton52.setEnabled(activeTrackingActive);

    }


    private void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.control_path_lqt, this, true);

        trackButton1 = bindButton(R.id.btnA1, 1);
        trackButton2 = bindButton(R.id.btnA2, 2);
        trackButton3 = bindButton(R.id.btnA3, 3);
        trackButton4 = bindButton(R.id.btnA4, 4);
        trackButton51 = bindButton(R.id.btnA51, 51);
        trackButton52 = bindButton(R.id.btnA52, 52);
        trackButton6 = bindButton(R.id.btnA6, 6);
        trackButton7 = bindButton(R.id.btnA7, 7);

        trackButton51.setEnabled(false);
        trackButton52.setEnabled(false);

    }


    /**
     * Uncheck all of the controls buttons.
     */
    public void uncheckAll() {

        // Only the buttons change. Tracker flags and the enabled state of 51 and 52 stay as they
        // were, so the next click resyncs every button from Tracker.
        this.trackButton1.setChecked(false);
        this.trackButton2.setChecked(false);
        this.trackButton3.setChecked(false);
        this.trackButton4.setChecked(false);
        this.trackButton51.setChecked(false);
        this.trackButton52.setChecked(false);
        this.trackButton6.setChecked(false);
        this.trackButton7.setChecked(false);

    }

}
