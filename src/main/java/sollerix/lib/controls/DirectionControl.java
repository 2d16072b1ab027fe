/*
 * Shows a bitmap arrow filling the layout and turns it with rotate animations toward a given
 * orientation in degrees. setOrientation turns each change into one or two ArcSegments queued in
 * pendingRotations, offset by the display rotation in 90-degree steps. animateNext plays the head
 * of the queue, and its end callback plays the next, so segments run one after another. A change
 * that crosses the 0/360 boundary is split in two, so the arrow passes through 0 instead of
 * swinging back around the dial. currentOrientation holds the last requested orientation and
 * becomes the start of the next segment.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DirectionControl extends RelativeLayout {
	private ArrowView arrow;
	
	/**
	 * Last orientation passed to setOrientation. It starts at 0.
	 */
	private float currentOrientation = 0;
	
	/**
	 * Null when the context is not an Activity. No rotation offset is added then.
	 */
	private Display display;
	
	/**
	 * Draws its bitmap stretched to the view's current bounds, which onSizeChanged keeps at (0, 0,
	 * w, h).
	 */
	private class ArrowView extends View {
		private Rect bounds = new Rect();
		private Bitmap bitmap;
		
		public ArrowView(Context context) {
			super(context);
		}
		
		public void setBitmap(Bitmap bitmap)
		{
			this.bitmap = bitmap;
		}
		
		@Override
		protected void finalize () throws Throwable {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			
			super.finalize();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if (bitmap == null) {
				return;
			}

			try {
				// The source is the whole bitmap and the target is the view bounds, so the aspect
				// ratio is not kept.
				Rect bmpBounds = new Rect();
				bmpBounds.right = bitmap.getWidth();
				bmpBounds.bottom = bitmap.getHeight();
				canvas.drawBitmap(bitmap, bmpBounds, bounds, null);
			} catch (Exception e) {
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			this.bounds.right = w;
			this.bounds.bottom = h;
			
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	/**
	 * A first-in first-out queue of rotations still to animate. animateNext removes each one as it
	 * starts.
	 */
	private ArrayList<ArcSegment> pendingRotations; 
	
	public DirectionControl(Context context) {
		super(context);
		this.init(context);
	}

	public DirectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}
	
	public DirectionControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init(context);
	}
	
	private void animateNext() {
		if (pendingRotations.size() == 0) {
			return;
		}
		
		ArcSegment segment = pendingRotations.get(0);
		pendingRotations.remove(0);
		
		float degrees = segment.getStart();
		float newDegrees = segment.getEnd();
		
		float diff = degrees - newDegrees;
		
		// A zero-length segment is dropped without starting an animation, so no end callback
		// follows it. Segments behind it run only when setOrientation next calls animateNext.
		if (diff == 0) {
			return;
		}
		
		// The duration in ms equals the angle swept, so a 90-degree turn takes 90 ms.
		float formula = (diff < 0 ? -diff : diff);
		
		ArrowView view = this.arrow;
		
		// Pivots around the arrow's centre.
		RotateAnimation anim = new RotateAnimation(degrees, newDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration((long)formula);
		anim.setRepeatCount(0);
		// RotateAnimation does not change the view's properties, so fill-after is what keeps the
		// arrow at the end angle.
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		
		view.startAnimation(anim);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {		
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the next queued segment, so segments added while this one runs are still
				// played.
				animateNext();
			}
		});
	}
	
	private void init(Context context) {
		if (context == null) {
			return;
		}
		
		this.pendingRotations = new ArrayList<ArcSegment>();
		
		this.arrow = new ArrowView(context);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, 
			LayoutParams.MATCH_PARENT
		);
		
		this.arrow.setLayoutParams(params);
		
		// Loads the default bitmap before the view is added.
		setArrowHighlight(false);
		
		super.addView(this.arrow);
		
		if ((context instanceof Activity) == false) {
			return;
		}
		
		Activity activity = (Activity)context;
		this.display = activity.getWindowManager().getDefaultDisplay();
	}
	
	public void setArrowHighlight(boolean state) {
		// true shows the arrow drawable and false shows ic_status_direction. A new bitmap is
		// decoded on each call.
		this.arrow.setBitmap(
			BitmapFactory.decodeResource(
				this.getResources(), 
				state ? R.drawable.arrow : R.drawable.ic_status_direction
			)
		);
		this.arrow.invalidate();
	}
	
	public void setOrientation(float newOrientation) {
		float degrees = this.currentOrientation;
		// Edge values just inside 360 and 0 mark where a wrapping turn stops and resumes.
		float safeOrientation = 359.09f;
		float resumeDegrees = 0;
		
		boolean multiple = false;
		
		if (degrees == -1000) {
			safeOrientation = newOrientation > 180 ? 359.09f : 0.01f;
		} else {
			// For example, 10 to 350 queues 10 to 0.01, then 359.09 to 350.
			if (this.currentOrientation < 90 && newOrientation > 270) {
				degrees = 0.01f;
				resumeDegrees = 359.09f;
				
				multiple = true;
			}
			
			// For example, 350 to 10 queues 350 to 359.09, then 0.01 to 10.
			if (this.currentOrientation > 270 && newOrientation < 90) {
				resumeDegrees = 0.01f;
				
				multiple = true;
			} else {
				// After the first wrap case this also runs and sets safeOrientation to 0.01, the
				// edge the first segment ends on.
				safeOrientation = degrees;
			}
		}
		
		// getRotation returns 0 to 3, so a device turned to ROTATION_90 adds 90 to every angle.
		int direction = this.display == null ? 0 : this.display.getRotation() * 90; 
		
		if (multiple) {
			// wrap across 0/360: rotate to the edge first, then continue from the opposite edge
			this.pendingRotations.add(new ArcSegment(
				this.currentOrientation + direction,
				safeOrientation + direction
			));
			
			this.pendingRotations.add(new ArcSegment(
				resumeDegrees + direction,
				direction + newOrientation
			));
		} else {
			this.pendingRotations.add(new ArcSegment(
				this.currentOrientation + direction,
				direction + newOrientation
			));
		}
		
		Animation running = this.arrow.getAnimation();
		// An animation that never started (the view is not drawn) is replaced, so the queue does not pile up.
		if (running == null || !running.hasStarted() || running.hasEnded()) {
			this.animateNext();
		}
		
		// Set after queueing, so the next call starts from this target even while the animation is
		// still turning.
		this.currentOrientation = newOrientation;
	}
}
