// An ImageView whose image zooms (pinch, double tap) and pans; a single tap reports onDismiss.
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Both gesture detectors see every touch. The scale field tracks the zoom relative to the fitted
 * image, and the matrix takes over from FIT_CENTER at the first zoom.
 */
@SuppressLint("AppCompatCustomView")
public class TouchImageView extends ImageView {

	public interface TouchImageViewListener {
		void onDismiss();
	}

	private static final float MAX_SCALE = 5f;

	private Matrix matrix = new Matrix();
	/**
	 * A scale of 1 means fitted, with the FIT_CENTER scale type and no use of the matrix.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private TouchImageViewListener listener;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new zoom is the current one times the pinch factor, for example 2 × 1.1
				// gives 2.2; zoom then clamps it.
				zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.onDismiss();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap switches between fitted and 2×: at any scale above 1 it goes back to
				// fitted, and at 1 it zooms to 2 about the tapped point.
				zoom(scale > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At fitted size there is nothing to pan, so the scroll is not consumed.
				if (scale <= 1f)
					return false;
				// The detector gives the distance as the previous position minus the current one,
				// so both values are negated to move the image with the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * Scales about the given point, between the fitted size (1) and MAX_SCALE; at 1 the image is
	 * fitted again.
	 */
	private void zoom(float newScale, float x, float y) {
		newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		if (newScale == 1f) {
			resetZoom();
			return;
		}
		// On the first zoom away from fitted, the fitted matrix is copied so that scaling starts
		// from the image as it is drawn.
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		// The matrix already holds the old scale, so only the ratio is applied; going from 2 to 3
		// scales by 1.5 about the focus point.
		matrix.postScale(newScale / scale, newScale / scale, x, y);
		scale = newScale;
		setImageMatrix(matrix);
	}

	private void resetZoom() {
		scale = 1f;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Each new bitmap starts fitted, whatever the zoom was.
		resetZoom();
		super.setImageBitmap(bm);
	}

	public void setOnTouchListener(TouchImageViewListener listener) {
		this.listener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// The view always consumes the touch, so it receives the rest of the gesture after the
		// down event.
		return true;
	}
}
