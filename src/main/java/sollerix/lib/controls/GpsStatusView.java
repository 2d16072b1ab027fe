/*
 * Draws a square GPS sky plot: a cached dial of rings and a north/south needle, with one circle
 * and one rotated number label per satellite from the current SatelliteList. The order of calls
 * matters. setDimensions sets the radius and unit size and builds the paints, setEgnosColor builds
 * the paints for tracked satellites, and onMeasure/onSizeChanged record the view size in bounds.
 * onDraw then takes a bitmap from createDialBitmap, lets drawSatellites paint into it, and centres
 * it on the view canvas. Every paint's text size comes from unitSize, so paints built before
 * setDimensions get text size zero.
 */
package sollerix.lib.controls;

import sollerix.lib.gps.SatelliteInfo;
import sollerix.lib.gps.SatelliteList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GpsStatusView extends View {
	public final static int COLOR_RED = Color.argb(0xFF, 0xFF,0x00,0x00);
	public final static int COLOR_ORANGE = Color.argb(0xFF, 0xFF,0xA6,0x00);
	public final static int COLOR_YELLOW = Color.argb(0xFF, 0xFF,0xFF,0x00);
	public final static int COLOR_LIGHT_GREEN = Color.argb(0xFF, 0xA6,0xE1,0x00);
	public final static int COLOR_GREEN = Color.argb(0xFF, 0x00,0xFF,0x00);
	public final static int COLOR_BLACK = Color.argb(0xFF, 0x00,0x00,0x00);
	/**
	 * One monospace typeface is shared by every paint that createPaint builds, so all labels and
	 * dial strokes use the same font.
	 */
	private static final Typeface labelTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	private boolean initialized = false;
	private int radius = 0;
	private float unitSize = 0;
	private int strokeWidth = 0;
	private SatelliteList satellites;
	private RectF bounds = new RectF();
	private Paint redStrokePaint;
	private Paint orangeStrokePaint;
	private Paint yellowStrokePaint;
	private Paint lightGreenStrokePaint;
	private Paint greenStrokePaint;
	private Paint redFillPaint;
	private Paint orangeFillPaint;
	private Paint yellowFillPaint;
	private Paint lightGreenFillPaint;
	private Paint greenFillPaint;
	/**
	 * Holds the negation of the value given to setGpsRotation; each label bitmap is rotated by
	 * this angle, and getRotation negates it back.
	 */
	private float gpsRotation = 0.0f;
	private Matrix rotationMatrix;
	/**
	 * When false, drawSatellite skips every satellite whose getTracked() is true instead of
	 * drawing it with the egnos paints.
	 */
	private boolean egnos = true;
	private int egnosColor;
	private Paint egnosStrokePaint;
	private Paint egnosFillPaint;
	private Paint textPaint;
	private Bitmap dialBitmap;
	private boolean paintAntialias = true;
	PaintFlagsDrawFilter drawFilter;

	public GpsStatusView(Context context) {
		super(context);
	}

	public GpsStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GpsStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Text size is twice unitSize, so a paint made before setDimensions has text size 0. With fill
	 * true the style is FILL_AND_STROKE, which gives solid discs; otherwise only the outline is
	 * drawn.
	 */
	private Paint createPaint(int color, int strokeWidth, boolean fill) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setAntiAlias(paintAntialias);
		if (paintAntialias == true) {
			paint.setDither(true);
		}
		paint.setStrokeWidth(strokeWidth);
		paint.setTextSize(unitSize * 2);
		paint.setTypeface(labelTypeface); 
		paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		return paint;
	}

	private void initPaints() {
		// unitSize is zero until setDimensions runs, so no paints exist before then. The
		// initialized flag builds them once, and setPaintAntialias clears it to force a rebuild
		// with the new antialias setting.
		if (unitSize == 0.0f) { return; }
		if (initialized == true) {
			return;
		}
		initialized = true;
		if (paintAntialias == true) {
			drawFilter = new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}
		// Outline and label strokes are capped at 2 px: strokeWidth 1 gives 1, while strokeWidth 3
		// or 10 gives 2.
		int shadowStrokeWidth = strokeWidth < 2 ? 1 : 2;
		rotationMatrix = new Matrix();
		redStrokePaint = createPaint(COLOR_RED, shadowStrokeWidth, false);
		orangeStrokePaint = createPaint(COLOR_ORANGE, shadowStrokeWidth, false);
		yellowStrokePaint = createPaint(COLOR_YELLOW, shadowStrokeWidth, false);
		lightGreenStrokePaint = createPaint(COLOR_LIGHT_GREEN, shadowStrokeWidth, false);
		greenStrokePaint = createPaint(COLOR_GREEN, shadowStrokeWidth, false);
		redFillPaint = createPaint(COLOR_RED, 1, true);
		orangeFillPaint = createPaint(COLOR_ORANGE, 1, true);
		yellowFillPaint = createPaint(COLOR_YELLOW, 1, true);
		lightGreenFillPaint = createPaint(COLOR_LIGHT_GREEN, 1, true);
		greenFillPaint = createPaint(COLOR_GREEN, 1, true);
		textPaint = createPaint(COLOR_BLACK, shadowStrokeWidth, true);
	}
	
	private void drawSatellites(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (satellites == null) {
			return;
		}
		int width;
		// The plot side is the view height, falling back to the width, which is then also written
		// into bounds.bottom so later code reads the same side.
		if ((int) bounds.bottom > 0) {
			width = (int) bounds.bottom;
		} else {
			width = (int) bounds.right;
			bounds.bottom = width;
		}
		if (width <= 0) {
			return;
		}
		float cx = width / 2;
		Canvas c = new Canvas(bitmap);
		// Elevation degrees become pixels out from the centre. Example: side 300 and radius 18
		// give cx 150 and (150-18)/90 ≈ 1.47 px per degree, so elevation 45 lands about 66 px from
		// the centre.
		float distanceUnit = (cx - radius) / (float)90.0;
		for (SatelliteInfo satellite : satellites) {
			drawSatellite(c, satellite, cx, distanceUnit);
		}
	}
	
	private void drawSatellite(Canvas canvas, SatelliteInfo satellite, float cx, float distanceUnit) {
		if (initialized == false) {
			return;
		}
		// A satellite whose getTracked() is true takes the egnos paints and ignores SNR. This
		// local hides the field of the same name, which is read below as this.egnos.
		boolean egnos = satellite.getTracked();
		if (egnos == true && this.egnos == false) {
			return;
		}
		boolean usedInFix = satellite.getUsedInFix();
		Paint paint = usedInFix ? redFillPaint : redStrokePaint;
		int snr = satellite.getSnr();
		if (egnos == true) {
			paint = usedInFix ? egnosFillPaint : egnosStrokePaint;
		} else {
			// SNR bands: up to 10 red, 11–20 orange, 21–30 yellow, 31–40 light green, above 40
			// green. For example, SNR 25 matches only the second test and becomes yellow. A
			// satellite used in the fix gets the filled variant, others get an outline.
			if (snr > 10 && snr < 21) {
				paint = usedInFix ? orangeFillPaint : orangeStrokePaint;
			}
			if (snr > 20 && snr < 31) {
				paint = usedInFix ? yellowFillPaint : yellowStrokePaint;
			}
			if (snr > 30 && snr < 41) {
				paint = usedInFix ? lightGreenFillPaint : lightGreenStrokePaint;
			}
			if (snr > 40)
			{
				paint = usedInFix ? greenFillPaint : greenStrokePaint;
			}
		}
		float elevation = satellite.getElevation();
		float azimuth = satellite.getAzimuth();
		// Azimuth is passed straight to Math.cos and Math.sin, so it is treated as radians, with
		// angle 0 pointing along +x from the centre.
		float x = (float) (cx + ((double) (elevation * distanceUnit)) * Math.cos(azimuth));
		float y = (float) (cx + ((double) (elevation * distanceUnit)) * Math.sin(azimuth));
		canvas.drawCircle(x, y, radius, paint);
		String label = String.valueOf(satellite.getPrnLabel());
		// Labels of satellites used in the fix are drawn in black over the filled disc; the others
		// keep the circle's own colour.
		paint = usedInFix ? textPaint : paint;
		int textWidth = (int) paint.measureText(label);
		// The label is first drawn into its own bitmap, as wide as the measured text and
		// 2×unitSize tall, with the baseline 2 px above its bottom edge.
		Bitmap textBitmap = Bitmap.createBitmap(textWidth, (int) unitSize * 2, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(textBitmap);
		c.drawText(label, 0, textBitmap.getHeight() - 2, paint);
		rotationMatrix.reset();
		rotationMatrix.postRotate(gpsRotation);
		Bitmap rotated = null;
		try {
			// Rotating the label bitmap by gpsRotation keeps numbers readable when the view is
			// turned. If the rotated copy cannot be made, the label is dropped but the circle
			// stays.
			rotated = Bitmap.createBitmap(textBitmap, 0, 0, textWidth, (int) unitSize * 2, rotationMatrix, true);
		} catch (Exception e) {
		}
		if (rotated == null) {
			return;
		}
		// Subtracting half the rotated bitmap's size centres the label on the satellite circle,
		// whatever bounding size the rotation produced.
		canvas.drawBitmap(rotated, x - rotated.getWidth() / 2, y - rotated.getHeight() / 2, null);
	}

	/**
	 * The dial is drawn once and kept in dialBitmap; later calls skip the drawing until the size or dimensions change.
	 */
	private Bitmap createDialBitmap() { 
		if (dialBitmap == null) {
			int width = (int) bounds.bottom;
			if (width <= 0) {
				width = (int) bounds.right;
				bounds.bottom = width;
			}
			if (width <= 0) {
				return null;
			}
			// Outer ring radius is half the side minus the satellite radius, so circles at the rim
			// stay inside the bitmap. Example: side 300, radius 18 gives rings of 132, 88 and 44
			// px.
			int cx = width / 2;
			cx = cx - radius;
			int color = Color.argb(120, 168, 162, 131);
			dialBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dialBitmap);
			Paint paint = createPaint(color, 3, false);
			c.drawCircle(width / 2, width / 2, cx, paint);
			paint = createPaint(color, 2, false);
			c.drawCircle(width / 2, width / 2, (float) (cx / 1.5), paint);
			c.drawCircle(width / 2, width / 2, cx / 3, paint);
			c.drawLine(width / 2 - cx, width / 2, cx + width / 2, width / 2, paint);
			// N
			Path path = new Path();
			path.reset();
			// The north needle runs from radius/2 below the top edge down to the centre, on a 12
			// px wide base.
			path.moveTo(width / 2, radius / 2);
			path.lineTo(width / 2 - 6, width / 2);
			path.lineTo(width / 2 + 6, width / 2);
			path.lineTo(width / 2, radius / 2);
			path.close();
			paint = createPaint(Color.argb(255, 150, 00, 00), 1, true);
			c.drawPath(path, paint);
			// S
			path.reset();
			path.moveTo(width / 2, bounds.bottom - radius / 2);
			path.lineTo(width / 2 - 6, width / 2 - 1);
			path.lineTo(width / 2 + 6, width / 2 - 1);
			path.lineTo(width / 2, bounds.bottom - radius / 2);
			path.close();
			paint = createPaint(Color.argb(255, 00, 00, 255), 1, true);
			c.drawPath(path, paint);
		}
		if (dialBitmap == null) {
			return null;
		}
		// onDraw draws satellites into the bitmap returned here rather than into dialBitmap
		// itself.
		return Bitmap.createBitmap(dialBitmap);
	}

	public void setDimensions(int radius, int strokeWidth) {
		this.radius = radius;
		// Example: radius 18 gives unitSize 10 and a label text size of 20. Clearing dialBitmap
		// makes the next onDraw redraw the dial with the new radius.
		this.unitSize = (float) radius / (float) 1.8;
		this.strokeWidth = strokeWidth; 
		dialBitmap = null;
		initPaints();
	}
	
	public boolean getEgnos() {
		return egnos;
	}

	public int getEgnosColor() {
		return egnosColor;
	}
	
	public boolean getPaintAntialias() {
		return paintAntialias;
	}
	
	@Override
	public float getRotation() {
		// Returns the value last passed to setGpsRotation, since the field stores its negation.
		return -gpsRotation;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The filter adds antialias and bitmap filtering to every draw on this canvas, including
		// the dial bitmap.
		if (paintAntialias == true) {
			canvas.setDrawFilter(drawFilter);
		}
		Bitmap bmp = createDialBitmap();
		if (bmp == null) {
			return;
		}
		drawSatellites(bmp);
		// Centres the square plot bitmap inside a view that may be wider than it is tall.
		int cx = (int) ((bounds.right - bmp.getWidth()) / 2);
		int cy = (int) ((bounds.bottom - bmp.getHeight()) / 2);
		canvas.drawBitmap(bmp, cx, cy, null);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both spec sizes are taken as they are and stored in bounds, which later fixes the plot
		// side.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
		try {
			this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		} catch (Exception e) {
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		bounds.right = width;
		bounds.bottom = height;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bounds.right = w;
		bounds.bottom = h;
		// Dropping the cached dial makes the next onDraw rebuild it at the new size.
		dialBitmap = null;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setEgnos(boolean egnos) {
		this.egnos = egnos;
	}
	
	public void setEgnosColor(int egnosColor) {
		this.egnosColor = egnosColor;
		// Reads strokeWidth and unitSize, so calling this before setDimensions yields a 1 px
		// outline and zero-size label text.
		int shadowStrokeWidth = strokeWidth < 2 ? 1 : 2;
		egnosStrokePaint = createPaint(egnosColor, shadowStrokeWidth, false);
		egnosFillPaint = createPaint(egnosColor, 1, true);
	}
	
	public void setGpsRotation(float gpsRotation) {
		// Stored negated; invalidate makes the labels redraw at the new angle.
		this.gpsRotation = -gpsRotation;
		invalidate();
	}
	
	public void setPaintAntialias(boolean paintAntialias) {
		this.paintAntialias = paintAntialias;
		// Clearing initialized lets initPaints rebuild all paints with the new flag. If
		// setDimensions has not run yet, the rebuild waits for it.
		initialized = false;
		initPaints();
		invalidate();
	}

	public void setSatellites(SatelliteList satellites) {
		this.satellites = satellites;
		invalidate();
	}

}
