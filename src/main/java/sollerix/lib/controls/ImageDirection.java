/*
 * An ImageView that remembers which drawable resource it shows, so repeated calls with the same id
 * do nothing.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageDirection extends ImageView {
	private int imageResId = 0;
	
	public ImageDirection(Context context) {
		super(context);
	}

	public ImageDirection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("NewApi")
	public ImageDirection(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageResId) {
		// Zero is recorded as the current id but leaves the image shown before in place.
		if (this.imageResId == imageResId) {
			return;
		}
		this.imageResId = imageResId;
		if (this.imageResId == 0) { return; }
		super.setImageResource(this.imageResId);
	}

}
