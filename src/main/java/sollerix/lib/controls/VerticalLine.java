/*
 * Draws one vertical line whose horizontal position is value divided by maxValue, taken as a
 * fraction of the view width. setRange stores both numbers and requests a redraw; onSizeChanged
 * records the size that onDraw needs. For example, value 30 with max 120 in a 400 px view puts the
 * line at x=100.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VerticalLine 
	extends View 
{
	
	private Paint linePaint;

	private int width;
	private int height;

	private double maxValue;
	private double value;
	
	
	public VerticalLine(Context context) {
		super(context);
		initPaint();
	}

	public VerticalLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public VerticalLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@SuppressLint("NewApi")
	public VerticalLine(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
		super(context, attrs, defStyle, defStyleAttr);
		initPaint();
	}
	
	
	private void initPaint()
	{
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.argb(200, 255, 255, 255));
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		// A 6 px, mostly opaque white stroke.
		linePaint.setStrokeWidth(6);
		linePaint.setStyle(Paint.Style.STROKE);
	}
	
	public void setRange(double value, double max) {
		this.value = value;
		this.maxValue = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The size is 0 until onSizeChanged runs, so nothing is drawn before layout.
		if ((width == 0) || (height == 0)) return;
		
		float x = (float) (value * width / maxValue);
		// The line is inset 2 px from the top and bottom edges.
		canvas.drawLine(x, 2, x, height-2, linePaint);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    this.width = w;
	    this.height = h;
	}
}
