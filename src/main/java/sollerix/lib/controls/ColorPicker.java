/*
 * Draws a hue ring with a central indicator disc in the chosen colour. Touching anywhere turns the
 * angle around the centre into a position along gradientColors and interpolates a colour from it.
 * That colour paints the indicator and goes to the listener on every down and move event. Only
 * release stores it as the value getColor returns. onSizeChanged sets the centre and disc radius;
 * the field defaults of 150 and 32 apply until it first runs.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {
	public interface ColorChangeListener {
		void onColorChanged(int newColor);
	}
	
	/**
	 * Start values before onSizeChanged replaces them from the measured size.
	 */
	private int centerX = 150;
	private int centerY = 150;
	private int radius = 32;
	
	private Paint ringPaint = null;
	private Paint indicatorPaint = null;

	private ColorChangeListener listener;
	
	private int color;
	
	/**
	 * There are seven stops with red at both ends, so the ring has no seam and ratios 0 and 1 give
	 * the same colour.
	 */
	private final int gradientColors[] = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	public ColorPicker(Context context) {
		super(context);
		this.initPaints();
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPaints();
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initPaints();
	}

	/**
	 * Rounds to the nearest integer, e.g. lerp(0, 255, 0.5f) = 0 + round(127.5) = 128.
	 */
	private int lerp(int a, int b, float f)
	{
	    return a + Math.round(f * (b - a));
	}
	
	/**
	 * Each channel is blended separately between the two stops that surround the ratio. With 7
	 * colours and ratio 0.25, index is 1.5, so colours[1] and colours[2] are mixed half and half.
	 */
	private int interpolateColor(final int[] colors, float ratio)
	{
	    if(ratio <= 0f) return colors[0];
	    // Clamping keeps baseIndex at most length - 2, so baseIndex + 1 stays inside the array.
	    if(ratio >= 1f) return colors[colors.length - 1];

	    float index = (ratio * (colors.length - 1));
	    int baseIndex = (int) index;
	    float frac = index - baseIndex;

	    int argb1 = colors[baseIndex];
	    int argb2 = colors[baseIndex + 1];

	    int a = lerp(Color.alpha(argb1), Color.alpha(argb2), frac);
	    int r = lerp(Color.red(argb1), Color.red(argb2), frac);
	    int g = lerp(Color.green(argb1), Color.green(argb2), frac);
	    int b = lerp(Color.blue(argb1), Color.blue(argb2), frac);

	    return Color.argb(a, r, g, b);
	}
	
	private void initPaints() {
		this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The gradient is centred at the origin because onDraw translates the canvas to the view
		// centre before drawing.
		this.ringPaint.setShader(new SweepGradient(0, 0, this.gradientColors, null));
		this.ringPaint.setStyle(Paint.Style.STROKE);
		this.ringPaint.setStrokeWidth(36.0f);
		
		this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// color is still 0 here, so the disc starts fully transparent until setColor or a touch
		// sets it.
		this.indicatorPaint.setColor(this.color);
		this.indicatorPaint.setStrokeWidth(5.0f);
	}
	
	private void notifyColor(int newColor) {
		if (this.listener == null) {
			return;
		}
		
		this.listener.onColorChanged(newColor);
	}
	
	public int getColor() {
		return this.color;
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// The stroke is centred on the path, so pulling in by half the 36 px width keeps the
		// ring's outer edge at the smaller of centerX and centerY.
		float r = Math.min(this.centerX, this.centerY) - this.ringPaint.getStrokeWidth() * 0.5f;

		canvas.translate(this.centerX, this.centerY); 		
		canvas.drawOval(new RectF(-r, -r, r, r), this.ringPaint);
		canvas.drawCircle(0f, 0f, this.radius, this.indicatorPaint);
		
		// setAlpha changes the paint's colour, so the opaque colour is saved and restored after
		// the halo is drawn.
		int saveColor = this.indicatorPaint.getColor();
		
		this.indicatorPaint.setStyle(Paint.Style.STROKE);
		this.indicatorPaint.setAlpha(128);
		
		// The halo is a half-transparent outline just outside the disc, at radius plus the 5 px
		// stroke width.
		canvas.drawCircle(0f, 0f, this.radius + indicatorPaint.getStrokeWidth(), this.indicatorPaint);
		
		// FILL is restored so the next onDraw fills the disc again.
		this.indicatorPaint.setStyle(Paint.Style.FILL);
		this.indicatorPaint.setColor(saveColor);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.centerX = (w / 2);
		this.centerY = (h / 2);
		
		// The shorter side sets the disc size. A 300x400 view gets centre (150, 200), radius 30
		// and a ring path radius of 150 - 18 = 132.
		int s = h > w ? w : h; 
		this.radius = s / 10;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - this.centerX;
		float y = event.getY() - this.centerY;
		
		float angle;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// atan2 returns -π to π, with 0 pointing right. Because screen y grows downward,
				// angles run clockwise, matching the sweep gradient's start and direction.
				angle = (float)(Math.atan2(y, x));
				
				float unit = (float)(angle / (2 * Math.PI));
				// This maps (-0.5, 0.5] onto 0 to 1. A touch straight above the centre gives
				// -0.25, which becomes 0.75.
				if (unit < 0) {
				  unit += 1;
				}
				
				int newColor = this.interpolateColor(this.gradientColors, unit);
				
				this.indicatorPaint.setColor(newColor);
				this.invalidate();
				
				this.notifyColor(newColor);
				break;
			case MotionEvent.ACTION_UP:
				this.color = this.indicatorPaint.getColor();
				break;
		}
		
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}
	
	/**
	 * Sets both the stored colour and the indicator without calling the listener.
	 */
	public void setColor(int newColor) {
		this.color = newColor;
		
		this.indicatorPaint.setColor(this.color);
		this.invalidate();
	}

	public void setOnColorChange(ColorChangeListener ccl) {
		this.listener = ccl;
	}	
}
