/*
 * Reads the backgroundImage attribute and keeps it only if it is a BitmapDrawable. Each size
 * change computes a destination rectangle anchored at the top-left corner, and onDraw paints only
 * that bitmap, never ImageView's own drawable.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * Draws the backgroundImage bitmap scaled to the view height
 */

public class ImageStart extends ImageView {
	private Bitmap image;
	private Rect srcRect;
	private RectF dstRect;

	public ImageStart(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public ImageStart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public ImageStart(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	@SuppressLint("NewApi")
	public ImageStart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageStart);
		Drawable d = a.getDrawable(R.styleable.ImageStart_backgroundImage);
		a.recycle();
		if (d == null) {
			return;
		}
		// Only a bitmap drawable gives the source rectangle; for any other drawable type, image
		// and srcRect stay null and nothing is drawn.
		if (d instanceof BitmapDrawable) {
			image = ((BitmapDrawable) d).getBitmap();
			srcRect = new Rect();
			srcRect.right = image.getWidth();
			srcRect.bottom = image.getHeight();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Both checks are needed: the image comes from attributes, and dstRect exists only after
		// the first onSizeChanged.
		if (image == null) {
			return;
		}
		if (dstRect == null) {
			return;
		}
		canvas.drawBitmap(image, srcRect, dstRect, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (srcRect == null) {
			return;
		}
		dstRect = new RectF();
		// Keeps the aspect ratio: a 200×100 image in a 50 px tall view gets a 100×50 destination.
		dstRect.right = ((float) srcRect.right / (float) srcRect.bottom)
				* h; // width
		dstRect.bottom = h;
		super.invalidate();
	}

}
