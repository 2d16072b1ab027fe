/*
 * Draws an adventure's elevation profile as a custom view, rendered once into a cached bitmap that
 * onDraw copies to the screen. updateAdventure stores the adventure, computeRanges derives the
 * elevation and distance scales and grid steps, and renderBitmap builds the cache by filling the
 * area under the profile per Corine code and stroking the profile line per surface category, then
 * optionally adds a grid and labels. updateAdventure and onSizeChanged both drop the cache, so
 * width, height and the ranges must be set before a render. Touches become tap and horizontal
 * progress callbacks on a TouchListener.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.PointSeries;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class AdventureGraph extends View {
    private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private Adventure adventure;
    private Bitmap cache;
    private Paint bgPaint;
    private Paint gridPaint;
    private Paint vertGridPaint;
    private Paint borderPaint;
    private Paint textPaint;
    private Paint fillPaint;
    private Paint gradientPaint;
    private Paint shaderPaint;
    private Paint simplePaint;
    private Path areaPath;
    private Path categoryPath;
    private TouchListener touchListener;
    private boolean drawAll;
    private boolean simple;
    private double totalDistance;
    private int textSize;
    /**
     * minZ and maxZ bound the vertical scale; computeRanges resets them and widens them to
     * multiples of yStep before toScreenY uses them.
     */
    private double minZ = Double.MAX_VALUE;
    private double maxZ = Double.MIN_VALUE;
    private int width;
    private int height;
    /**
     * yStep and xStep are grid spacings in elevation and distance units, chosen by computeRanges
     * from a fixed list of round values; they keep their previous value when no listed value fits.
     */
    private double yStep;
    private double xStep;
    /**
     * Area of the view that holds the plot; updatePlotBounds shrinks it on the left and bottom to
     * leave room for labels when drawAll is set.
     */
    private RectF plotBounds;
    /**
     * Time in milliseconds of the last update that passed throttle; 0 until the first one.
     */
    private long lastRedraw;

    private final int padding = 5;

    public AdventureGraph(Context context) {
        super(context);
        init(context);
    }

    public AdventureGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdventureGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public AdventureGraph(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Reuses the single gradientPaint, replacing its shader with a vertical fade of the code's
     * color from alpha 250 at the top to 150 at the bottom of the view. gradientPaint is first
     * created in computeRanges, so this relies on that having run.
     */
    private Paint gradientPaintFor(int corine) {
        int color = Corine.fromCode(corine).getColor();

        gradientPaint.setShader(new LinearGradient(0, 0, 0, height,
                ColorUtils.withAlpha(color, 250), ColorUtils.withAlpha(color, 150), Shader.TileMode.CLAMP));
        return gradientPaint;
    }

    /**
     * Creates a paint
     *
     * @param color - color to be used
     * @param strokeWidth - stroke width to be used
     * @param fillAndStroke - fill and stroke if true, stroke only otherwise
     * @return Paint
     */
    private Paint createPaint(int color, int strokeWidth, boolean fillAndStroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(fillAndStroke ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

        return paint;
    }

    /**
     * With drawAll, the left edge moves right by the width of "0000." so elevation labels fit, and
     * the bottom rises by textSize plus 5 pixels for distance labels; otherwise the plot fills the
     * view.
     */
    private void updatePlotBounds() {
        plotBounds.left = 0;
        plotBounds.right = width;
        plotBounds.bottom = height;

        if (drawAll) {
            plotBounds.left = textPaint.measureText("0000.");
            plotBounds.bottom = height - textSize - 5;
        }
    }

    private void notifyProgress(float x) {
        if (touchListener == null) return;
        // 0..100, (100 = right)
        int progress = (int)(x * 100) / width;
        touchListener.onProgress(progress);
    }

    private void init(Context context) {
        // Ensure loading all surface paints
        Surface.initAllPaints();

        // The rect desired to draw the graph to
        plotBounds = new RectF();

        // Font size for the text
        textSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);

        textPaint = createTextPaint();
        bgPaint = createPaint(Color.argb(50, 0, 0, 0), 1, true);
        borderPaint = createPaint(Color.argb(100, 0, 0, 0), 1, false);
        gridPaint = createPaint(0xFF6D4736, 1, false);
        vertGridPaint = createPaint(0xFF36546D, 1, false);
        simplePaint = createPaint(0xFFFFFFFF, 2, false);
        // shaderPaint gets its gradient in onSizeChanged, once the height is known; it fills the
        // area in simple mode.
        shaderPaint = new Paint();

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        areaPath = new Path();
        categoryPath = new Path();
    }

    /**
     * In simple mode the shared areaPath is filled with shaderPaint. Otherwise a Corine code with
     * an icon resource is filled with that bitmap tiled in both directions; with no icon, or if
     * decoding throws, it falls back to the gradient for the code.
     */
    private void drawArea(Canvas canvas, int corine, Path area) {
        if (simple) {
            canvas.drawPath(areaPath, shaderPaint);
            return;
        }

        Corine c = Corine.fromCode(corine);
        if (c.getIconRes() != 0) {
            try {
                Bitmap texture = BitmapFactory.decodeResource(super.getResources(), c.getIconRes());
                BitmapShader tiling = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                fillPaint.setShader(tiling);
                canvas.drawPath(area, fillPaint);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        canvas.drawPath(areaPath, gradientPaintFor(corine));
    }

    /**
     * Skips a null paint and logs any exception from drawPath, so one surface paint that fails
     * does not stop the rest of the render.
     */
    private void drawSafe(Canvas canvas, Path path, Paint paint) {
        if (paint == null) return;
        try {
            canvas.drawPath(path, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeRanges() {
        // With no points the previous ranges stay as they are.
        if (adventure.getPoints().size() == 0) return;

        // Scans every point for the lowest and highest z and sums the per-point distances into
        // totalDistance.
        totalDistance = 0;
        minZ = Double.MAX_VALUE;
        maxZ = -Double.MAX_VALUE;
        for (Point p : adventure.getPoints()) {
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getZ() > maxZ) maxZ = p.getZ();
            totalDistance += p.getDistance();
        }

        // The grid step is the largest listed value below a quarter of the elevation span. For z
        // from 120 to 480, free is 90 and yStep becomes 50.
        double free = (maxZ - minZ) / 4;
        int[] ranges = { 5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1 };
        for (int range : ranges) {
            if ((double)range < free) {
                yStep = range;
                break;
            }
        }

        // For X
        free = totalDistance / 10;
        // Same search for the distance step against a tenth of totalDistance: a total of 8000
        // gives free 800 and xStep 750.
        for (int range : ranges) {
            if ((double)range < free) {
                xStep = range;
                break;
            }
        }

        // Rounds both bounds down to a multiple of yStep: 120 becomes 100 and 480 becomes 450. If
        // yStep is still 0, the remainder is NaN and the bounds are reset to 0 below.
        minZ = minZ - (minZ % yStep);
        maxZ = maxZ - (maxZ % yStep);
        if (Double.isNaN(minZ)) minZ = 0;
        if (Double.isNaN(maxZ)) maxZ = 0;
        // A lower bound of 0 is pushed one step down, and the top gets two steps of headroom, so
        // 450 becomes 550. With yStep 0 both end up 0, and the last check widens them to -1..1 so
        // divisions by maxZ - minZ stay finite.
        if (minZ == 0) minZ = minZ - yStep;
        maxZ = maxZ + yStep * 2;
        if (maxZ == 0 && minZ == 0) {
            maxZ = 1;
            minZ = -1;
        }

        // gradientPaint is rebuilt here with a default brown fade over the view height;
        // gradientPaintFor later replaces its shader per code.
        gradientPaint = createPaint(0xFFAA5500, 1, true);
        gradientPaint.setShader(new LinearGradient(0, 0, 0, height,
                Color.argb(250, Color.red(0xFF873B00), Color.green(0xFF873B00), Color.blue(0xFF873B00)),
                Color.argb(180, Color.red(0xFF873B00), Color.green(0xFF873B00), Color.blue(0xFF873B00)),
                Shader.TileMode.CLAMP));
    }

    private boolean throttle() {
        long now = Calendar.getInstance().getTimeInMillis();

        // Passes the first call and any call at least 1000 ms after the last one that passed,
        // recording its time; with lastRedraw at 10000, a call at 10400 fails and one at 11000
        // passes and becomes the new mark.
        if (lastRedraw > 0 && now - lastRedraw < 1000)
            return false;
        else
            lastRedraw = now;

        return true;
    }

    /**
     * Creates a text paint
     *
     * @return Paint
     */
    private Paint createTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        return paint;
    }

    private Bitmap renderBitmap() {
        // The cache is only rebuilt after updateAdventure or a size change clears it. setDrawAll
        // and setSimple do not show until the next update.
        if (cache != null) return cache;
        // A view that has not been laid out yet has no size, so there is nothing to draw into.
        if (width == 0 || height == 0) return null;

        // Create the bitmap
        cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cache);
        float right; // Right canvas drawing x point
        float bottom; // Bottom y point for canvas drawing

        updatePlotBounds();

        // right is the plot width in pixels, from the left of plotBounds to the view's right edge.
        right = width - plotBounds.left;
        bottom = plotBounds.bottom;

        // Background - translucent
        canvas.drawRect(plotBounds.left, 0, width, bottom, bgPaint);
        // Border
        canvas.drawRect(plotBounds.left, 0, width - 1, bottom - 1, borderPaint);
        // Plot

        if (adventure == null) return null;

        // Both paths are shared fields and are cleared before each render.
        areaPath.reset();
        categoryPath.reset();

        if (adventure.getPoints().size() == 0)
            return cache;

        if (adventure != null) {

            float ptx = plotBounds.left, x = 0, y = 0;
            double distance = 0;
            boolean needsClose = false;
            int lastCode;

            // On-foot types compare surfaces by their group code and running types by their base
            // code; other types compare raw category codes.
            boolean sportSurface = adventure.getType().isOnFootType();
            boolean nonSportSurface = adventure.getType().isRunningType();

            if (adventure.getPoints().size() > 0) {

                PointSeries points = adventure.getPoints();

                // Surface categories
                lastCode = points.get(0).getCorine();
                int lastCategory = points.get(0).getCategory();
                if (sportSurface)
                    lastCategory = Surface.fromCode(lastCategory).getGroupCode();
                else if (nonSportSurface)
                    lastCategory = Surface.fromCode(lastCategory).getBaseCode();

                // Each point's distance is added to a running total, so x is the fraction of
                // totalDistance covered, scaled across the plot; y comes from toScreenY.
                for (Point point : points) {

                    distance += point.getDistance();
                    x = (float)(right * distance / totalDistance) + plotBounds.left;
                    y = toScreenY(bottom, point.getZ(), maxZ, minZ);

                    if (needsClose) {
                        areaPath.lineTo(x,y);
                    } else {
                        needsClose = true;
                        areaPath.moveTo(x,y);
                    }

                    // When the Corine code changes, the area walked so far is closed down to the
                    // bottom edge and back to ptx, where this segment started, and filled with the
                    // previous code's texture or gradient. A new segment then starts at the
                    // current point so adjacent areas meet.
                    if (!simple && point.getCorine() != lastCode) {
                        areaPath.lineTo(x,  bottom - 1);  // Close the path
                        areaPath.lineTo(ptx, bottom - 1);
                        areaPath.close();

                        if (!simple) {
                            Corine c = Corine.fromCode(lastCode);
                            if (simple || c.getIconRes() == 0) {
                                canvas.drawPath(areaPath, gradientPaintFor(lastCode));
                            } else
                                drawArea(canvas, lastCode, areaPath);
                        }

                        areaPath.reset();

                        areaPath.moveTo(x, y);

                        ptx = x;
                        lastCode = point.getCorine();
                    }
                }

                // The final segment is closed at the right edge of the view rather than at the
                // last point's x.
                areaPath.lineTo(width - 1, bottom - 1);  // Close the path
                areaPath.lineTo(ptx, bottom - 1);
                areaPath.close();

                Corine c = Corine.fromCode(lastCode);
                if (!simple && c.getIconRes() == 0) {
                    canvas.drawPath(areaPath, gradientPaintFor(lastCode));
                } else
                    drawArea(canvas, lastCode, areaPath);

                // Category surface line
                distance = 0;
                needsClose = false;

                // Second pass over the same points builds the profile line, split where the
                // grouped surface category changes; each finished piece is drawn with the fill and
                // stroke paints of its category.
                for (Point point : points) {
                    distance += point.getDistance();
                    x = (float)(right * distance / totalDistance + plotBounds.left);
                    y = toScreenY(bottom, point.getZ(), maxZ, minZ);

                    if (needsClose) {
                        categoryPath.lineTo(x,y);
                    } else {
                        needsClose = true;
                        categoryPath.moveTo(x,y);
                    }

                    int nextCategory = point.getCategory();
                    if (sportSurface)
                        nextCategory = Surface.fromCode(nextCategory).getGroupCode();
                    else if (nonSportSurface)
                        nextCategory = Surface.fromCode(nextCategory).getBaseCode();

                    if (!simple && nextCategory != lastCategory) {
                        drawSafe(canvas, categoryPath, Surface.fromCode(lastCategory).getFillPaint());
                        drawSafe(canvas, categoryPath, Surface.fromCode(lastCategory).getStrokePaint());
                        categoryPath.reset();
                        categoryPath.moveTo(x, y);
                        lastCategory = nextCategory;
                    }

                }

                // In simple mode the line was never split, so the whole profile is stroked with
                // the white paint.
                if (simple) {
                    canvas.drawPath(categoryPath, simplePaint);
                    canvas.drawPath(categoryPath, simplePaint);
                } else {
                    drawSafe(canvas, categoryPath, Surface.fromCode(lastCategory).getFillPaint());
                    drawSafe(canvas, categoryPath, Surface.fromCode(lastCategory).getStrokePaint());
                }
            }
        }

        // Grid and labels
        if (drawAll) {
            // X-Grid
            float ypos;
            // unit is the pixel height of one yStep. Example: yStep 50, bottom 200 and range
            // 100..550 give 50 * 200 / 450, about 22 pixels per row.
            float unit = (float)(yStep * bottom / (maxZ - minZ));
            if (Double.isNaN(unit))
                unit = 0;

            // Draw the rows; only the first row that fits gets a label
            float border = textSize / 2;
            int lastValue = (int)minZ;
            boolean draw = true;
            if (unit != 0) {
                // Rows are drawn upward from the bottom, and lastValue climbs by yStep with each
                // row so it matches the elevation at ypos.
                for (ypos = bottom - unit; ypos >= 0; ypos = ypos - unit) {
                    lastValue = (int)(lastValue + yStep);
                    canvas.drawLine(plotBounds.left, ypos, width, ypos, gridPaint);

                    if (draw && ypos - border > 0) {
                        String s = Integer.toString(lastValue);

                        float width = textPaint.measureText(s);

                        // Labels are right-aligned against the plot's left edge, padding pixels
                        // away from it.
                        canvas.drawText(s,
                                plotBounds.left - width - padding,
                                ypos + border - padding,
                                textPaint);

                        draw = !draw;
                    }
                }
            }

            // Short adventures use a different distance format
            boolean km = totalDistance < 1200;

            // unit is the pixel width of one xStep across the plot width right.
            unit = (float)(xStep * right/ totalDistance);

            draw = true;
            double distance = 0;

            boolean force = true;
            // Every column gets a line, every second one a label. Without an xStep, unit is 0 and
            // no column is drawn.
            for (float x = plotBounds.left + unit; unit > 0 && x <= width; x = x + unit) {
                // distance is the cumulative value at this column, one xStep per column.
                distance += xStep;

                canvas.drawLine(x, 0, x, bottom, vertGridPaint);

                if (draw) {
                    String s = km ? TrackingData.formatKilometers(distance) : TrackingData.formatDistance(distance);

                    // The first labelled column uses formatDistanceLabel instead of the plain
                    // formatter; force is cleared on the first column either way, so only that
                    // column can get it.
                    if (force) {
                        force = false;
                        if (km)
                            s = TrackingData.formatDistanceLabel(distance, false);
                        else
                            s = TrackingData.formatDistanceLabel(distance, false);
                    }

                    float myWidthS = textPaint.measureText(s) / 2;

                    // The label is centred on its line and left out when its right half would pass
                    // the view edge.
                    if (x + myWidthS < width)
                        canvas.drawText(s, (x - myWidthS), height - padding, textPaint);

                } else
                    force = false;
                draw = !draw;
            }
        }

        return cache;
    }

    private void notifyTap() {
        if (touchListener == null) return;
        touchListener.onTap();
    }

    /**
     * Maps z linearly so minZ lands on height and maxZ on 0. With height 200 and range 100..550, z
     * 325 gives 200 * 225 / 450 = 100, and -(100 - 200) = 100.
     */
    protected float toScreenY(float height, double z, double maxZ, double minZ) {
        return -((float)(height * (z - minZ) / (maxZ - minZ)) - height);
    }

    /**
     * Updates the data to show in the graph.
     * <p>
     *  Unless forced, a graph may not be updated more than 1 time per second. Data change will be stored, but not
     *  rendered or recalculated until delay is finished.
     * </p>
     * @param adventure the adventure to show
     * @param force if true, the update is not throttled
     */
    public void updateAdventure(Adventure adventure, boolean force) {
        // Remove cache
        if (cache != null) {
            cache.recycle();
            cache = null; // Clear older drawings
        }

        this.adventure = adventure;

        // The old bitmap is released and the new adventure stored before the throttle check, so a
        // throttled update still drops the cache; the next draw then rebuilds it with the new
        // points but the ranges of the last update that passed.
        if (!force && !throttle()) return;

        computeRanges();
        invalidate(); // Force a redraw
    }

    @Override
    protected void finalize() throws Throwable {
        if (cache != null) {
            cache.recycle();
            cache = null;
        }

        super.finalize();
    }

    public boolean getDrawAll() {
        return drawAll;
    }

    public boolean getSimple() {
        return simple;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bmp;

        bmp = renderBitmap();
        if (bmp == null) return;

        // The whole plot is the cached bitmap, so drawing costs one bitmap copy until the cache is
        // dropped.
        canvas.drawBitmap(bmp, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // The cached bitmap is dropped so it is rebuilt at the new size.
        cache = null;
        // The simple-mode fade runs from alpha 250 at the top to 100 at the bottom of the view, so
        // it is rebuilt whenever the height changes.
        shaderPaint.setShader(new LinearGradient(0, 0, 0, height,
                ColorUtils.withAlpha(0xFF964202, 250), ColorUtils.withAlpha(0xFF964202, 100), Shader.TileMode.CLAMP));
    }

    /**
     * touchStartX is -1 until a first press, and moved records whether the current press has
     * dragged.
     */
    boolean dragging;
    boolean moved;
    float touchStartX = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the event unconsumed, so simple graphs and graphs without a
        // listener do not take touches.
        if (simple || touchListener == null)
            return false;

        final float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the touch started
                touchStartX = x;
                dragging = true;
                break;

            case MotionEvent.ACTION_UP:
                // A release without a drag counts as a tap; the cases below then end the drag as
                // well.
                if (!moved)
                    notifyTap();
                // fall through
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // stop dragging
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // A move counts as a drag only after a press and once x is at least 5 pixels from
                // where it started; smaller moves return false and leave moved unchanged.
                if (!(touchStartX < 0 || (Math.abs(touchStartX - x) < 5))) {
                    dragging = true;
                    moved = true;
                    notifyProgress(event.getX());
                    return true;
                }
                return false;
            default:
                return true;
        }

        // Reached after down, up, cancel and outside, so moved is cleared for the next gesture;
        // drag moves return earlier and keep it set until the release.
        moved = false;
        return true;
    }

    public void setAdventure(Adventure adventure) {
        // Always bypasses the throttle.
        updateAdventure(adventure, true);
    }

    public void setDrawAll(boolean drawAll) {
        this.drawAll = drawAll;
    }

    public void setOnTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    /**
     * Touch listener
     */
    public interface TouchListener {
        /**
         * Raised when the touch is interpret as a tap (click) action.
         */
        void onTap();

        /**
         * Raised when the touch moves horizontally
         * @param progress 0.. 100
         */
        void onProgress(int progress);
    }

}
