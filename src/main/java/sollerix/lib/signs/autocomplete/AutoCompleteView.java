// Text field of the sign and work editors that offers names typed before (see AutoCompleteWatcher).
package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteView extends AutoCompleteTextView {

	public AutoCompleteView(Context context) {
		super(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
