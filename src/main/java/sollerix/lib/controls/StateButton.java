/*
 * An ImageView that adds a custom disabled or checked drawable state, so its background selector
 * can show three looks. setEnabled and setChecked update the two flags and call
 * refreshDrawableState, which makes the framework call onCreateDrawableState again; disabled wins
 * over checked and also clears it.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class StateButton extends ImageView
{
	private boolean enabled = true;
	private boolean checked = false;

	private static final int[] stateDisabledAttrs = new int[] { R.attr.state_button_disabled };
	private static final int[] stateCheckedAttrs = new int[] { R.attr.state_button_checked };

	public StateButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public StateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public StateButton(Context context)
	{
		super(context);
		init();
	}

	@SuppressLint("NewApi")
	public StateButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	/**
	 * In the layout editor a plain translucent colour is used instead of the state drawable.
	 */
	private void init()
	{
		// set background drawable
		if (super.isInEditMode())
			super.setBackgroundColor(0x55000000);
		else
			super.setBackgroundResource(R.drawable.state_button_background);
	}

	public boolean isChecked()
	{
		return this.checked;
	}

	/**
	 * One extra slot is reserved because at most one of the two custom states is merged.
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// reserve room for one additional state
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		// and add any additional states
		if (!enabled)
			mergeDrawableStates(drawableState, StateButton.stateDisabledAttrs);
		else if (checked)
			mergeDrawableStates(drawableState, StateButton.stateCheckedAttrs);

		return drawableState;
	}

	/**
	 * A request made while disabled is stored as false, so a disabled button is never checked.
	 */
	public void setChecked(final boolean checked)
	{
		// if we are not enabled we can't be checked
		this.checked = (!this.enabled) ? false : checked;
		// update drawable state
		refreshDrawableState();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// Kept beside View's own enabled flag for onCreateDrawableState; disabling also unchecks,
		// and enabling again does not restore the earlier checked state.
		this.enabled = enabled;
		if (!enabled)
			checked = false;

		// update drawable state
		refreshDrawableState();
	}
}
