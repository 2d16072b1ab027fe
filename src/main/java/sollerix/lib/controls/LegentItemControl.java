/*
 * Shows one legend row: an image swatch, a title and an optional statistics line, filled from
 * either a Surface or a Corine value. setSurface and setCorine store the value and call
 * renderLegend. renderLegend can only draw a bitmap once layout has given the image view a nonzero
 * measured size, so onSizeChanged keeps retrying until the rendered flag is set. When both values
 * are set, the Surface branch runs and the Corine is ignored. Statistics are read only during a
 * render, so setStatistics should come before setSurface.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LegentItemControl extends RelativeLayout {


    /**
     * Set only when renderLegend actually produced a bitmap; while false, every size change
     * re-runs renderLegend. Calls from setSurface and setCorine render whatever its value.
     */
    private boolean rendered;

    private Corine corine;
    private Surface surface;
    private Paint fillPaint;
    private ImageView imageView;
    private TextView legendText;
    private TextView statisticsText;
    private double distance, percentage;


    public LegentItemControl(Context context) {
        super(context);
        init(context);
    }


    public LegentItemControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public LegentItemControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Draws one horizontal line across the full width at height h. A null paint is skipped, so a
     * surface lacking a fill or stroke paint still renders the other.
     */
    private void drawDivider(Canvas canvas, Paint paint, int w, int h) {
        if (paint == null)
            return;

        canvas.drawLine(0, h, w, h, paint);

    }


    /**
     * Bitmap.createBitmap rejects a zero width or height, so drawing waits until the image view
     * has been measured.
     */
    private boolean hasMeasuredImage() {

        if (imageView == null)
            return false;

        return (imageView.getMeasuredWidth() > 0 && imageView.getMeasuredHeight() > 0);
    }


    private void init(Context context) {

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.control_legend_item, this);

        imageView = (ImageView) layout.findViewById(R.id.imgLegend);
        legendText = (TextView) layout.findViewById(R.id.txtlegend);
        statisticsText = (TextView) layout.findViewById(R.id.txtStatistics);

        // At construction neither surface nor corine is set, so this call draws nothing and
        // rendered stays false.
        if (rendered)
            return;

        renderLegend();

    }


    private void renderLegend() {

        boolean done = false;

        if (surface != null) {

            if (hasMeasuredImage()) {

                try {
                    // For a measured 40×20 view, h is 10, so both lines run from (0,10) to
                    // (40,10), with the stroke drawn over the fill.
                    Bitmap bitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight() / 2;

                    drawDivider(canvas, this.surface.getFillPaint(), w, h);
                    drawDivider(canvas, this.surface.getStrokePaint(), w, h);

                    imageView.setImageBitmap(bitmap);
                    done = true;

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }


            if (legendText != null) {

                    legendText.setText(this.surface.getTitleRes());

                    // Both values must be nonzero. Otherwise the statistics view keeps its
                    // existing text and visibility, which this branch never hides.
                    if (this.distance != 0.0 && this.percentage != 0.0) {

                        String distanceText;

                        // Distances below 1000 use the altitude formatter. From 1000 up, the
                        // distance-label formatter is used, e.g. 1500 goes through
                        // formatDistanceLabel(1500, false).
                        if (this.distance < 1000)
                            distanceText = TrackingData.formatAltitude(this.distance);
                        else
                            distanceText = TrackingData.formatDistanceLabel(this.distance, false);


                        // One decimal and a literal percent sign: percentage 12.34 gives "12.3%
                        // (", then the distance text, then ")".
                        String text = String.format(LocaleDefaults.getDefaultLocale(), "%.1f%% (%s)", this.percentage, distanceText);

                        statisticsText.setText(text);
                        statisticsText.setVisibility(VISIBLE);

                    }

            }

        }
        else if (corine != null) {

            if (hasMeasuredImage()) {

                // With no icon the swatch is a flat color. done stays false, so later size changes
                // repaint it.
                if (corine.getIconRes() == 0) {
                    imageView.setBackgroundColor(corine.getColor());
                }
                else {

                    imageView.setBackgroundColor(Color.TRANSPARENT);

                    try {

                        Bitmap bitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bitmap);

                        Bitmap bmp = BitmapFactory.decodeResource(super.getResources(), corine.getIconRes());

                        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        fillPaint.setShader(shader);

                        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), fillPaint);

                        imageView.setImageBitmap(bitmap);
                        done = true;

                    } catch (Exception e) {
                        // Any failure while decoding or tiling the icon falls back to the flat
                        // color.
                        imageView.setBackgroundColor(corine.getColor());
                        e.printStackTrace();
                    }

                }

            }

            if (legendText != null) {
                legendText.setText(corine.getNameRes());
                statisticsText.setVisibility(GONE);
            }

        }

        if (done) {
            this.rendered = true;
        }

    }


    /**
     * Only stores the values; nothing is redrawn until the next renderLegend.
     */
    public void setStatistics(double distance, double percentage) {
        this.distance = distance;
        this.percentage = percentage;
    }


    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (rendered)
            return;

        renderLegend();

    }


    /**
     * Skips rendering when the new value has the same code as the current one. The argument must
     * not be null once a value is set, because its code is read.
     */
    public void setCorine(Corine corine) {

        if (this.corine != null)
            if (this.corine.getCode() == corine.getCode())
                return;

        this.corine = corine;
        renderLegend();

    }


    /**
     * Same rule as setCorine, comparing surface codes.
     */
    public void setSurface(Surface surface) {

        if (this.surface != null)
            if (this.surface.getCode() == surface.getCode())
                return;

        this.surface = surface;
        renderLegend();

    }

}
