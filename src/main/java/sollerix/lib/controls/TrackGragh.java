/*
 * Plots a track's altitude profile: the view's x axis is cumulative distance and its y axis is
 * altitude. setTrack reads the track's extremes and total distance into fields. onDraw asks
 * buildChart for the chart, and buildChart sets the plot margins, picks grid steps in
 * computeScale, then draws the gradient fill, altitude grid, distance ticks, track line and
 * min/max markers into one bitmap. computeScale widens minAltitude and maxAltitude in place, so
 * both must be reloaded from the track before each rebuild.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plots a track's altitude against cumulative distance. The chart is drawn once into a bitmap and
 * reused until setTrack or a size change clears it.
 */
public class TrackGragh 
	extends View 
{
	 private static final Typeface labelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	 /**
	  * Gap in pixels between labels and the plot or view edges, also reserved under the distance
	  * labels.
	  */
	 private final int padding = 5;
	
	 private Track track;
	 private int width;
	 private int height;
	 /**
	  * Label text size in pixels; it also sizes the bottom margin and drives drawMarker's flip
	  * test.
	  */
	 private int textSize;
	 
	 private Paint backgroundPaint;
	 private Paint gridPaint;
	 private Paint tickPaint;
	 private Paint labelPaint;
	 private Paint trackPaint;
	 private Path fillPath;
	 private Path linePath;
	 private Paint markerPaint;
	 /**
	  * Wider light stroke drawn beneath markerPaint so that markers and their labels get a halo.
	  */
	 private Paint highlightPaint;
	 
	 /**
	  * Altitude gap between horizontal grid lines and distance gap between vertical ticks, both
	  * chosen by computeScale.
	  */
	 private double altitudeStep;
	 private double distanceStep;
	 
	 /**
	  * updateBounds sets only left, right and bottom; top stays 0, so the plot starts at the
	  * view's top edge.
	  */
	 private RectF plotBounds;
	 /**
	  * After computeScale these hold the padded axis range, not the track's own extremes.
	  */
	 private double minAltitude = Double.MAX_VALUE;
	 private double maxAltitude = Double.MIN_VALUE;
	 private double totalDistance;
	 
	 private Bitmap cacheBitmap;
	 
	 private final int defaultColor = 0xFF4A0F00;
	 private final int gradientStartColor = 0xFA8B4513;
	 private final int gradientEndColor = 0xB222A622;

	    public TrackGragh(Context context) {
	        super(context);
	        initialize(context);
	    }

	    public TrackGragh(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        initialize(context);
	    }

	    public TrackGragh(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initialize(context);
	    }

	    @SuppressLint("NewApi")
		public TrackGragh(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	        super(context, attrs, defStyleAttr, defStyleRes);
	        initialize(context);
	    }
	    
	    private Paint createFillPaint() {
	    	return createTextPaint(Color.BLACK, 1, true);
	    }
	    
	    private Paint createGradientPaint(float fillTop) {
	    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	paint.setAntiAlias(true);
	    	paint.setDither(true);
	    	paint.setStyle(Paint.Style.FILL); 	
	    	// The gradient runs vertically from fillTop down to the view bottom; CLAMP keeps the
	    	// end colours beyond that span.
	    	paint.setShader(new LinearGradient(0, fillTop, 0, height, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
	    	return paint;
	    }
	    
	    private Paint createTextPaint(int color, int width, boolean fill) {
	    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	paint.setColor(color);
	    	paint.setAntiAlias(true);
	    	paint.setDither(true);
	    	paint.setStrokeWidth(width);
	    	paint.setTextSize(textSize);
	    	paint.setTypeface(labelTypeface);
	    	paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE); 	
	    	return paint;
	    }


	    private void initialize(Context context) {
	    	plotBounds = new RectF();
	        
	    	textSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);
	        	    	
	    	final int gridColor = Color.argb(100, 0, 0, 0);

	    	labelPaint = createFillPaint();

	    	backgroundPaint = createStrokePaint(gridColor, 1, false);

	    	gridPaint = createStrokePaint(gridColor, 1, false);
	    
	    	tickPaint = createStrokePaint(gridColor, 1, false);

	    	trackPaint = createStrokePaint(defaultColor, 2 , false);
	    	trackPaint.setStyle(Paint.Style.STROKE);

	        fillPath = new Path();
	        linePath = new Path();

	        markerPaint = createTextPaint(0xFF0076A4, 2, true);
	    	highlightPaint = createTextPaint(0xFFE4E4E4, 6, false);
	        
	    }
	    
	    /**
	     * Skips drawing when no paint is given and prints, rather than throws, any exception from
	     * drawPath.
	     */
	    private void safeDrawPath(Canvas canvas, Path path, Paint paint) {
	    	if (paint == null) return;

	    	try {
	     		canvas.drawPath(path, paint);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

	    /**
	     * Draws a dot at the point with a 100 px stem and the value label at the stem's end. The
	     * stem points down unless its space would reach the plot bottom. With bottom 400 and
	     * textSize 20, y=150 gives 150+200+20=370, so the stem ends at 250 and the label baseline
	     * is at 275. y=200 gives 420, so the stem flips up to 100 with the label at 95.
	     */
	    private void drawMarker(Canvas canvas, PointF screen, double altitude) {
	    	String label = TrackingData.formatValue(altitude);
			int offset = 100;
			int dir = 1;
			int txtOffset = 25;
			if (screen.y+offset*2+textSize >= plotBounds.bottom) { 
				dir = -1; 
				txtOffset = -5; 
			}
			
			float txtWidth = markerPaint.measureText(label)/2f;
			
	    	// The halo is drawn first and 2 px longer so that the marker stroke lies on top of it.
	    	canvas.drawLine(screen.x, screen.y, screen.x, screen.y+dir*offset+2, highlightPaint);
	    	canvas.drawCircle(screen.x, screen.y, 4, highlightPaint);

	    	canvas.drawCircle(screen.x, screen.y, 4, markerPaint);
	    	canvas.drawLine(screen.x, screen.y, screen.x, screen.y+dir*offset, markerPaint);
	    	
			float txtX = screen.x-txtWidth;
			// Keeps the whole label inside the plot horizontally, even when the point is near an
			// edge.
			if (txtX < plotBounds.left) txtX = plotBounds.left;
			if (txtX > (plotBounds.right-txtWidth*2)) txtX = plotBounds.right-txtWidth*2;

			canvas.drawText(label, txtX, screen.y+dir*offset+txtOffset, highlightPaint);
			canvas.drawText(label, txtX, screen.y+dir*offset+txtOffset, markerPaint);

	    }
	    
	    
        private Paint createStrokePaint(final int color, final int strokeWidth, final boolean fill) {
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	   paint.setColor(color);
    	   paint.setAntiAlias(true);
    	   paint.setDither(true);
    	   paint.setStrokeWidth(strokeWidth);
    	   paint.setStrokeJoin(Paint.Join.ROUND);
    	   paint.setStrokeCap(Paint.Cap.ROUND);
    	   paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE); 	
    	   return paint;
       }

       private void updateBounds() {
        	this.plotBounds.left = 0;
        	this.plotBounds.right = width;
        	this.plotBounds.bottom = height;

        	// The left margin is as wide as the text "0000.", leaving room for right-aligned
        	// four-digit altitude labels.
        	plotBounds.left = labelPaint.measureText("0000.");

        	plotBounds.bottom = height-textSize-padding;
       }
    
       private Bitmap buildChart() {
    	   PointF markerMax = new PointF();
    	   PointF markerMin = new PointF();
    	
    	   // Only setTrack and onSizeChanged clear this cache.
    	   if (cacheBitmap != null) return cacheBitmap;
    	
    	   // Width and height stay 0 until onSizeChanged runs, so nothing can be drawn before
    	   // layout.
    	   if ((width == 0) || (height == 0)) return null;
        	
    	   cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	   Canvas canvas = new Canvas(cacheBitmap);
         	
    	   // Bounds and scale must be set before any drawing, because every coordinate below comes
    	   // from them.
    	   updateBounds();
    	   computeScale();

    	   final float left = plotBounds.left;
    	   final float bottom = plotBounds.bottom - 1;

    	   float plotWidth = width - plotBounds.left;
    	   // Because the plot top is 0, the plot height equals the bottom bound.
    	   float plotHeight = plotBounds.bottom;
         	
    	   canvas.drawRect(plotBounds.left, 0, width - 1, bottom, backgroundPaint);

    	   if (track == null) return null;

    	   float yTop = Integer.MAX_VALUE;
    	   fillPath.reset();
    	   linePath.reset();

    	   double dist = 0;
    	   boolean firstPoint = true;

    	   TrackPointList list = track.getPoints();
    	   // An empty track leaves only the background frame in the cached bitmap.
    	   if (list.size() == 0) {
    		   return cacheBitmap;
    	   }
    	   
    	   for (TrackPoint point : list) {
    		   dist += point.getDistance();
    		   // x is the running distance as a fraction of the total distance, spread across the
    		   // plot width.
    		   float xTrack =  left + (float)(plotWidth * dist / totalDistance);
    		   float yTrack = altitudeToY(plotHeight, point.getAltitude(), maxAltitude, minAltitude);

    		   // Matching is exact against the track's extremes, and the last matching point wins;
    		   // a marker with no match stays at (0,0).
    		   if (point.getAltitude() == track.getMinAltitude()) {
    			   markerMin.x = xTrack;
    			   markerMin.y = yTrack;
    		   }
    		   if (point.getAltitude() == track.getMaxAltitude()) {
    			   markerMax.x = xTrack;
    			   markerMax.y = yTrack;
    		   }
    		   
    		   if (yTrack < yTop) yTop = yTrack;
    		   if (firstPoint) {
    			   firstPoint = false;
    			   fillPath.moveTo(xTrack, yTrack);
    			   linePath.moveTo(xTrack, yTrack);
    		   }
    		   else {
    			   fillPath.lineTo(xTrack, yTrack);
    			   linePath.lineTo(xTrack, yTrack);
    		   }
    	   }

    	   // The fill closes down to the bottom right, along the bottom and back to the start, so
    	   // it covers the area under the curve.
    	   fillPath.lineTo(width - 1, bottom);
    	   fillPath.lineTo(left, bottom);
    	   fillPath.close();

    	   // Starts the gradient a little below the highest point; with height 400 and yTop 40 it
    	   // begins at 40+440/12≈76.7.
    	   float fillTop = yTop + (height+yTop) / 12f; 

    	   safeDrawPath(canvas, fillPath,  createGradientPaint(fillTop));

    	   double max = maxAltitude;

    	   // Converts one altitudeStep into pixels over the padded range; the step is 0/0 = NaN
    	   // when both step and range are 0, and the next line then disables the grid.
    	   float altYStep = (float)(altitudeStep * plotHeight / (max - minAltitude));
    	   double dblAltitude = minAltitude;
    	   
    	   if (Double.isNaN(altYStep)) altYStep = 0;


    	   float y = plotBounds.bottom;

    	   final int halfText = textSize /2 ;
    	   boolean draw = true;
    	   if (altYStep != 0) {
    		   // Steps upward from the plot bottom, one line per altitude step, until it passes
    		   // the top edge. Labels go on every second line, and only when the text fits below
    		   // the top.
    		   for (;;) {
    			   y -= altYStep;
    			   if (y < 0) break;

    			   dblAltitude += altitudeStep;
    			   float x = plotBounds.left;
    			
    			   final int alt = (int)(dblAltitude);
    			   final Paint pp = gridPaint;
    			   canvas.drawLine(x, y, width, y, pp);
    			   if (draw && (y-halfText > 0)) {
    				   String txt = Integer.toString(alt); 
    				   // Right-aligns the label against the plot's left edge.
    				   canvas.drawText(txt, x - labelPaint.measureText(txt) - padding, y + halfText - padding, labelPaint);
    			   }
    			   draw = !draw;
    		   }
    	   }

    	   boolean lessOneKm = totalDistance < 1200.0;

    	   // Pixels per distanceStep; if the step is 0 or the value is not a number, the loop's
    	   // `!(distStep > 0)` test stops the loop before it draws anything.
    	   float distStep = (float)(distanceStep * plotWidth / totalDistance);

    	   double dblDistance = 0;

    	   // the label alternation continues from the altitude grid
    	   boolean startLabel = true;

    	   float x = left;
    	   
    	   for (;;) {
    		   x += distStep;

    		   dblDistance += distanceStep;
    		   if (x > width || !(distStep > 0)) break;

    		   canvas.drawLine(x, 0, x, plotHeight + 0, tickPaint);

    		   if (draw) {
    			   String txtDistance;
    			   // The first label drawn uses the longer format and later ones the shorter one;
    			   // startLabel is cleared only once a label actually fits.
    			   if (startLabel) {
    				   if (lessOneKm) txtDistance = TrackingData.formatDistance(dblDistance);
    				   else txtDistance = TrackingData.formatDistanceLabel(dblDistance, false);
    			   }
    			   else {
    				   if (lessOneKm) txtDistance = TrackingData.formatValue(dblDistance);
    				   else txtDistance = TrackingData.formatKilometers(dblDistance);
    			   }
    			   float textWidth = labelPaint.measureText(txtDistance)/2;
    			   // Drops a label whose right half would pass the view's right edge.
    			   if (x + textWidth < width) {
    				   canvas.drawText(txtDistance, x - textWidth, height - padding, labelPaint);
    				   startLabel = false;
    			   }
    		   }
    		   draw = !draw;
    	   }
    	   // The track line is drawn after the fill, grid and ticks so that it lies on top of
    	   // them; the markers are drawn last.
    	   safeDrawPath(canvas, linePath, trackPaint);

    	   // The int cast truncates the altitude toward zero before it is formatted.
    	   drawMarker(canvas, markerMin, (int)track.getMinAltitude());
    	   drawMarker(canvas, markerMax, (int)track.getMaxAltitude());
    
           return cacheBitmap;
       }
       
       /**
        * Picks the largest table step below a quarter of the altitude range and the largest below
        * a tenth of the distance, then snaps and pads the axis. With min 310, max 850 and distance
        * 7300, the range is 135, giving altitudeStep 100, and 730 gives distanceStep 500. The axis
        * then becomes 300..800 and is padded to 200..1000. With a range of 1 or less, no step
        * matches and altitudeStep keeps its earlier value, which is 0 at first.
        */
       private void computeScale() {
           if ((track == null) || (track.getPoints().size() == 0)) return;

           double range = (maxAltitude - minAltitude) / 4;

           final int[] steps = new int[] {
                   5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1
           };

           for (int step : steps) {
               if (range > step) {
               	 altitudeStep = step;
                   break;
               }
           }

           double dist = totalDistance / 10;

           for (int step : steps) {
               if (dist > step) {
                   this.distanceStep = step;
                   break;
               }
           }

           // Snaps both ends to a multiple of the step; Java's remainder keeps the dividend's
           // sign, so -37 with step 10 becomes -30.
           this.minAltitude -= minAltitude % altitudeStep;
           this.maxAltitude -= maxAltitude % altitudeStep;

           // With altitudeStep 0 the remainder is NaN; these reset it to 0, and the check below
           // then forces a ±1 range.
           if (Double.isNaN(minAltitude)) this.minAltitude = 0;
           if (Double.isNaN(maxAltitude)) this.maxAltitude = 0;

           this.maxAltitude += altitudeStep * 2;
           this.minAltitude -= altitudeStep;

           if ((this.maxAltitude == 0.0) && (this.minAltitude == 0.0)) {
               this.maxAltitude = 1.0;
               this.minAltitude = -1.0;
           }
       }
       
       /**
        * Maps min to the plot bottom and max to the top; with plotHeight 300, range 200..1000 and
        * altitude 600, it returns 300-150=150.
        */
       protected float altitudeToY(float plotHeight, double altitude, double max, double min) {
           return -(float)(plotHeight * (altitude - min) / (max - min)) + plotHeight;
       }

       @Override
       protected void finalize() throws Throwable {
    	   // Frees the bitmap's pixel memory when the view is garbage-collected.
    	   if (cacheBitmap != null) {
    		   cacheBitmap.recycle();
    		   cacheBitmap = null;
    	   }

    	   super.finalize();
       }

       public Track getTrack() {
           return this.track;
       }

       @Override
       protected void onDraw(Canvas canvas) {
    	   Bitmap chart = buildChart();
    	   // A null chart means the view is not sized yet or has no track, so nothing is drawn.
    	   if (chart == null) return;
           canvas.drawBitmap(chart,0,0,null);
       }

       @Override
       protected void onSizeChanged(int w, int h, int oldw, int oldh) {
           super.onSizeChanged(w, h, oldw, oldh);
           // Records the size and drops the cached chart so it is rebuilt at the new size.
           this.width = w;
           this.height = h;

           // computeScale adjusts the extremes in place, so they are reloaded before the rebuild.
           if (this.track != null) {
               this.maxAltitude = this.track.getMaxAltitude();
               this.minAltitude = this.track.getMinAltitude();
           }
           this.cacheBitmap = null;
       }

       public void setTrack(Track track) {
           this.track = track;
           // The statistics are computed first so that the extremes and distance read next come
           // from them.
           this.track.computeStatistics(Tracker.typeSpeed);
           
           this.maxAltitude = this.track.getMaxAltitude();
           this.minAltitude = this.track.getMinAltitude();
           this.totalDistance = this.track.getDistance();

           // rebuild the chart for the new track
           this.cacheBitmap = null;

           // Schedules onDraw, which rebuilds the now-empty cache.
           super.invalidate();
       }

}
