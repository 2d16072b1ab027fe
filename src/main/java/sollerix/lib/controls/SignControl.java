package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring menu with sectorCount sectors, one per direction, plus an optional centre disc at index
 * sectorCount for the camera. Taps are reported as a direction in degrees or as a camera click.
 */
public class SignControl extends View
{
    /**
     * Τύπος κλάσης για τα events της φόρμας
     */
    public interface SignClickListener
    {
        /**
         * Καλείται στην παραλαβή click στο σύμβολο της πινακίδας.
         * @param direction η κατεύθυνση του συμβόλου
         */
        void onSectorClick(int direction);

        /**
         * Καλείται στην παραλαβή click στο εικονίδιο της φωτογραφίας.
         */
        void onCameraClick();
    }


    /**
     * Τιμή κατεύθυνσης για τον τομέα της κάμερας.
     */
    private final int noneValue = 2003;

    /**
     * Ορίζει τον τύπο της πινακίδας
     */
    private Sign.Type type = Sign.Type.Simple;

    /**
     * Τιμή σε μοίρες για ορισμό κύκλου.
     */
    private final float fullCircle = 359.9999f;

    /**
     * To activity ελέγχου της απάντησης στα events.
     */
    private SignClickListener listener;

    /**
     * Η διαδρομή του τομέα για κάθε σύμβολο στο μενού.
     */
    private Path[] paths;

    /**
     * Η περιοχή αφής για κάθε τομέα στο μενού.
     */
    private Region[] regions;

    /**
     * Η κατεύθυνση προβολής για κάθε σύμβολο στο μενού.
     */
    private int[] angles;

    /**
     * Επιλογέας κατάστασης για κάθε σύμβολο στο μενού.
     */
    private boolean[] filled;

    /**
     * Η εικόνα για κάθε σύμβολο στο μενού.
     */
    private Bitmap[] images;

    /**
     * Το εικονίδιο για κάθε σύμβολο στο μενού.
     */
    private Bitmap[] icons;

    /**
     * Η γωνία κάθε τομέα στο μενού.
     */
    private float sweepAngle;

    /**
     * Το βασικό χρώμα του θέματος.
     */
    private int themeColor;
    /**
     * Το χρώμα πλήρωσης (ανενεργό).
     */
    private int strokeColor;

    /**
     * Το χρώμα πλήρωσης (ενεργό).
     */
    private int fillColor;

    /**
     * Το χρώμα πατήματος.
     */
    private int pressedColor;

    /**
     * Το χρώμα επιλογής.
     */
    private int accentColor;

    /**
     * Η εξωτερική ακτίνα για την πινακίδα.
     */
    private float outerRadius;

    /**
     * Η εσωτερική ακτίνα στο κέντρο για την κάμερα.
     */
    private float innerRadius;

    /**
     * Στυλ χρώματος για τη σκίαση.
     */
    private Paint shadowPaint;

    /**
     * Στυλό για τον εσωτερικό κύκλο.
     */
    private Paint ringPaint;

    /**
     * Στυλό για την πλήρωση στην ανενεργή κατάσταση.
     */
    private Paint normalPaint;

    /**
     * Στυλό για την πλήρωση στην ενεργή κατάσταση.
     */
    private Paint activePaint;

    /**
     * Στυλό για την πλήρωση στην πατημένη κατάσταση.
     */
    private Paint pressedPaint;

    /**
     * Στυλό για την πλήρωση για την επιλογή.
     */
    private Paint selectedPaint;

    /**
     * Το όριο διαστάσεων για την εικόνα στο μενού.
     */
    private RectF bounds;

    /**
     * Αν το πεδίο είναι για τις φωτογραφίες.
     */
    private boolean supportsPhoto;

    /**
     * Η φωτογραφία στο μενού αν υπάρχει.
     */
    private Bitmap photo;

    /**
     * Ο τρέχων αριθμός πατημένου συμβόλου στο μενού.
     */
    private int pressedIndex;

    /**
     * Ο τρέχων αριθμός επιλεγμένου συμβόλου στο μενού.
     */
    private int selectedIndex = -1;

    /**
     * Ο αριθμός των τομέων στο μενού.
     */
    private int sectorCount = 4;

    /**
     * Καλείται από κώδικα για τον ορισμό του πεδίου.
     * @param context το context του πεδίου
     */
    public SignControl(Context context)
    {
        super(context);
        // -1 means no sector is pressed.
        this.pressedIndex = -1;
        // initColors also builds the sector arrays through updateSectorCount, so they exist before
        // the first layout pass.
        this.initColors(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή στην αρχικοποίηση της διάταξης.
     * @param context ο εικονικός χώρος της διάταξης.
     * @param attrs τα χαρακτηριστικά του πεδίου.
     */
    public SignControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.pressedIndex = -1;
        this.initColors(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή στην αρχικοποίηση της διάταξης.
     * @param context ο εικονικός χώρος της διάταξης.
     * @param attrs τα χαρακτηριστικά του πεδίου.
     * @param defStyle το στυλ της διάταξης.
     */
    public SignControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.pressedIndex = -1;
        this.initColors(context);
    }

    /**
     * Καλείται από τον τυπικό κατασκευαστή στην αρχικοποίηση της διάταξης.
     * @param context ο εικονικός χώρος της διάταξης.
     * @param attrs τα χαρακτηριστικά του πεδίου.
     * @param defStyleAttr το στυλ της διάταξης.
     * @param defStyleRes ο πόρος στυλ της διάταξης.
     */
    @SuppressLint("NewApi")
    public SignControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.pressedIndex = -1;
        this.initColors(context);
    }
    /**
     * Δημιουργία στυλό για σχεδίαση πινακίδας.
     * @param color το χρώμα
     * @param fill αν είναι για πλήρωση
     * @return το στυλ
     */
    private Paint createPaint(int color, boolean fill)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle((fill) ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(1.0f);
        return paint;
    }

    /**
     * Μετατρέπει τα χαρακτηριστικά ενός κυκλικού τομέα σε πολυγωνική γραμμή.
     * @param cx το κέντρο στον οριζόντιο άξονα
     * @param cy το κέντρο στον κάθετο άξονα
     * @param innerRadius η εσωτερική ακτίνα του κυκλικού τομέα
     * @param outerRadius η εξωτερική ακτίνα του κυκλικού τομέα
     * @param startAngle η αρχική γωνία του κυκλικού τομέα
     * @param sweepAngle η γωνία του κυκλικού τομέα
     * @return η διαδρομή τύπου πολυγώνου με το σχήμα του τομέα
     */
    private Path createArcPath(float cx, float cy, float innerRadius, float outerRadius,
                               float startAngle, float sweepAngle)
    {
        // Περιορισμός της γωνίας ώστε να μη φτάνει τον πλήρη κύκλο.
        if(sweepAngle > fullCircle) {
            // The sweep is kept just under a full turn because Path.arcTo treats the sweep modulo
            // 360. A full ring must not become a zero-length arc.
            sweepAngle = fullCircle;
        }
        if(sweepAngle < -fullCircle) {
            sweepAngle = -fullCircle;
        }

        // The start is moved back by half a sector (the field value) so that sector i is centred
        // on i * sweepAngle. With 4 sectors, sector 1 (start 90) begins at 45.75°.
        float realStartAngle = startAngle - (this.sweepAngle / 2 - 0.75f);
        RectF oval = new RectF(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
        RectF ovalInner = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
        Path shape = new Path();
        // The straight edges are set 1.5° inside the arc ends.
        shape.moveTo((float) (cx + innerRadius * Math.cos(Math.toRadians(realStartAngle + 1.5f))),
                (float) (cy + innerRadius * Math.sin(Math.toRadians(realStartAngle + 1.5f))));
        shape.lineTo((float) (cx + outerRadius * Math.cos(Math.toRadians(realStartAngle + 1.5f))),
                (float) (cy + outerRadius * Math.sin(Math.toRadians(realStartAngle + 1.5f))));
        shape.arcTo(oval, realStartAngle, sweepAngle);
        float endAngle = realStartAngle + sweepAngle;
        shape.lineTo((float) (cx + innerRadius * Math.cos(Math.toRadians(endAngle - 1.5f))),
                (float) (cy + innerRadius * Math.sin(Math.toRadians(endAngle - 1.5f))));
        // Tracing the inner arc backwards closes the ring sector into one shape for filling and
        // for the touch region.
        shape.arcTo(ovalInner, endAngle, -sweepAngle);
        return shape;
    }

    /**
     * Δημιουργεί ορθογώνιο με κέντρο το σημείο του κυκλικού τομέα για τοποθέτηση του συμβόλου.
     * @param startAngle η αρχική γωνία του κυκλικού τομέα
     * @param cx το κέντρο στον οριζόντιο άξονα
     * @param cy το κέντρο στον κάθετο άξονα
     * @param radius η ακτίνα τοποθέτησης
     * @param length η διάσταση του ορθογωνίου
     * @return το ορθογώνιο
     */
    private RectF createSectorRect(float startAngle, float cx, float cy, float radius, float length)
    {
        // The caller passes the running end angle of the sector. With 4 sectors, sector 1 gets 135
        // - 45 = 90°, its centre. length is a half side, so the rectangle is 2 * length wide.
        float angle = startAngle - (sweepAngle / 2);
        float x = (float) (cx + radius * Math.cos(Math.toRadians(angle)));
        float y = (float) (cy + radius * Math.sin(Math.toRadians(angle)));
        return new RectF(x - length, y - length, x + length, y + length);
    }

    /**
     * Ορίζει το σύνολο των τομέων.
     */
    private void updateSectorCount()
    {
        sectorCount = this.type.getSizeLimit();
        // Integer division: 4 sectors give 90° each, 8 give 45°.
        sweepAngle = 360 / sectorCount;
        // The camera takes the extra last slot.
        int count = (supportsPhoto) ? sectorCount + 1 : sectorCount;
        images = new Bitmap[count];
        icons = new Bitmap[count];
        angles = new int[count];
        filled = new boolean[count];
        paths = new Path[count];
        regions = new Region[count];
        Resources res = super.getResources();
        for(int i = 0; i < sectorCount; i++) {
            // Screen degrees: 0° points right and angles grow clockwise, since y increases
            // downward.
            int angle = (int)(i * sweepAngle);
            loadSectorBitmap(res, i, angle, themeColor);
            // The reported direction is the screen angle plus 90, wrapped to 0..359. The top
            // sector (270) reports 0 and the right one (0) reports 90. The bitmap was loaded with
            // the unshifted angle.
            angle = (angle + 90 < 360) ? angle + 90 : angle + 90 - 360;
            angles[i] = angle;
        }
        // With a Complex app configuration, a Simple sign's sector 2 gets no image and no touch
        // region.
        if(Shared.AppConfig.getSignType() == Sign.Type.Complex && type == Sign.Type.Simple) {
            images[2] = null;
            regions[2] = null;
        }
        if(!supportsPhoto) {
            return;
        }

        int lastIndex = count - 1;
        Bitmap bmCamera = BitmapFactory.decodeResource(res, R.drawable.ic_button_camera_big);
        icons[lastIndex] = bmCamera;
        // In the layout editor the untinted bitmap is shown.
        if(super.isInEditMode()) {
            images[lastIndex] = bmCamera;
            return;
        }

        // The tinted copy is one pixel narrower and shorter than the source. The filter multiplies
        // each channel by the theme colour and adds 1.
        Bitmap bmConverted = Bitmap.createBitmap(bmCamera.getWidth() - 1, bmCamera.getHeight() - 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(themeColor, 1));
        Canvas canvas = new Canvas(bmConverted);
        canvas.drawBitmap(bmCamera, 0, 0, paint);
        images[lastIndex] = bmConverted;
    }

    /**
     * Ειδοποιεί τον listener για τον τομέα που πατήθηκε.
     * @param index ο αριθμός του τομέα
     */
    private void selectSector(int index)
    {
        if(listener == null) {
            return;
        }
        // Indexes outside the arrays are ignored.
        if(index < 0 || index >= angles.length) {
            return;
        }
        // The camera slot is recognised by the noneValue marker set in onSizeChanged, not by its
        // index.
        if(angles[index] == noneValue) {
            listener.onCameraClick();
        } else {
            listener.onSectorClick(angles[index]);
        }
    }

    /**
     * Ορίζει τα χρώματα και τα στυλό σχεδίασης.
     */
    private void initColors(Context context)
    {
        themeColor = sollerix.lib.utils.ColorUtils.getColor(context, R.color.appthemelight_color);
        // The darkened theme colour fills active sectors and tints icons. The plain colour marks
        // selection, and at alpha 165 the pressed state.
        themeColor = ColorUtils.darken(themeColor, 0.70f);
        // Unfilled sectors are white at runtime and black in the layout editor.
        strokeColor = (super.isInEditMode()) ? Color.BLACK : Color.WHITE;
        fillColor = themeColor;
        accentColor = sollerix.lib.utils.ColorUtils.getColor(context, R.color.appthemelight_color);
        pressedColor = ColorUtils.withAlpha(accentColor, 165);
        int shadowColor = ColorUtils.withAlpha(ColorUtils.darken(themeColor, 0.50f), 80);
        this.shadowPaint = this.createPaint(shadowColor, true);
        this.ringPaint = this.createPaint(0xffe2e2e2, true);
        this.normalPaint = this.createPaint(strokeColor, true);
        this.activePaint = this.createPaint(fillColor, true);
        this.pressedPaint = this.createPaint(pressedColor, true);
        this.selectedPaint = this.createPaint(accentColor, true);
        // This must run after the colours are set, because the icons are tinted with themeColor.
        this.updateSectorCount();
    }

    private void loadSectorBitmap(Resources res, int index, int angle, int color)
    {
        Sign.Direction direction = Sign.Direction.fromDegrees(angle);
        // Complex signs show letter icons, others show rotated arrows.
        int resourceId = (type == Sign.Type.Complex) ? direction.getLetterStart() : direction.getIconRotated();
        Bitmap bmSource = BitmapFactory.decodeResource(res, resourceId);
        icons[index] = bmSource;
        if(super.isInEditMode()) {
            images[index] = bmSource;
            return;
        }

        Bitmap bmConverted = Bitmap.createBitmap(bmSource.getWidth() - 1, bmSource.getHeight() - 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 1));
        Canvas canvas = new Canvas(bmConverted);
        canvas.drawBitmap(bmSource, 0, 0, paint);
        images[index] = bmConverted;
    }

    /**
     * Σχεδιάζει την φωτογραφία στο μενού
     * @param canvas η επιφάνεια του πεδίου
     */
    private void drawPhoto(Canvas canvas)
    {
        if(photo == null) {
            return;
        }
        // length is taken from the width of bounds, which onSizeChanged must have set. The
        // inset is half of the empty space, in integer steps: length 200 with a 400x200 photo
        // gives (200 - 100) / 2 = 50 off top and bottom.
        int length = (int)(this.bounds.width());
        RectF bounds = new RectF(this.bounds);
        int bmWidth = photo.getWidth();
        int bmHeight = photo.getHeight();
        if(bmWidth != bmHeight) {
            if(bmWidth > bmHeight) {
                int freex = (length - bmHeight * length / bmWidth) / 2;
                bounds.top += freex;
                bounds.bottom -= freex;
            }
            else {
                int freey = (length - bmWidth * length / bmHeight) / 2;
                bounds.left += freey;
                bounds.right -= freey;
            }
        }
        canvas.drawBitmap(photo, null, bounds, null);
    }

    /**
     * Ορίζει τη διαδρομή και την περιοχή αφής ενός τομέα.
     * @param path το αντικείμενο διαδρομής για τον τομέα
     * @param index ο αριθμός του συμβόλου στο μενού
     */
    private void setSectorPath(Path path, int index) {
        // Indexes beyond the arrays are ignored.
        if(index >= paths.length) {
            return;
        }
        paths[index] = path;
        // Under this condition sector 2 keeps its path for drawing, but no touch region is built.
        boolean isSkipSimple = (Shared.AppConfig.getSignType() == Sign.Type.Complex && type == Sign.Type.Simple);
        if(isSkipSimple && index == 2) {
            return;
        }

        RectF bounds = new RectF();
        // The clip is the path's bounding box, so the region matches the shape exactly.
        path.computeBounds(bounds, true);
        Region region = new Region();
        Region clip = new Region(
                (int)bounds.left,
                (int)bounds.top,
                (int)bounds.right,
                (int)bounds.bottom
        );
        region.setPath(path, clip);
        regions[index] = region;
    }

    public void markSectorFilled(Sign sign)
    {
        // Only the first sector with a matching direction is updated. If none matches, nothing
        // changes and no redraw happens. The camera slot is never touched.
        int direction = sign.getDirection().getDegrees();
        for(int i = 0; i < sectorCount; i++) {
            if(direction == angles[i]) {
                filled[i] = (sign.getItems().size() > 0);
                this.invalidate();
                break;
            }
        }
    }
    /**
     * Ορίζει τα ενεργά σύμβολα στο μενού.
     * @param sign η πινακίδα με τα στοιχεία
     */
    public void updateFilledSectors(Sign sign)
    {
        if(sign == null) {
            return;
        }
        // Every sector is reset first, so directions with no items are cleared. The camera slot's
        // flag is not changed.
        for(int i = 0; i < sectorCount; i++) {
            Sign.Direction direction = Sign.Direction.fromDegrees(angles[i]);
            this.filled[i] = false;
            if(sign.getItems().filterByDirection(direction).size() > 0) {
                this.filled[i] = (sign.getItems().filterByDirection(direction).size() > 0);
            }
        }
        super.invalidate();
    }

    /**
     * Ο τύπος του σύμβολου στο μενού.
     * @return ο τύπος του σύμβολου στο μενού
     */
    public Sign.Type getType()
    {
        return this.type;
    }

    /**
     * Σχεδίαση του control στην οθόνη.
     * @param canvas η επιφάνεια του πεδίου
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        float cx = width / 2;
        float cy = height / 2;
        // Example for width 300: cx 150, outer 142, inner 60, iconRadius 108, sectionSize 27.3, so
        // each icon box is about 55 px.
        float iconRadius = ((cx / 1.5f) + 8);
        // Starting at half a sector puts each icon at the centre of sector i.
        float localSweepAngle = sweepAngle / 2;
        float sectionSize = (outerRadius - innerRadius) / 3;
        // The shadow extends 4 px beyond the sectors.
        canvas.drawCircle(cx, cy, outerRadius + 4, shadowPaint);
        if(!supportsPhoto) {
            canvas.drawCircle(cx, cy, innerRadius - 4, ringPaint);
        }
        // Sectors without a path (before the first size change) are skipped, but the running angle
        // still advances.
        for(int i = 0; i < sectorCount; i++) {
            if(paths[i] != null) {
                if(this.filled[i]) {
                    canvas.drawPath(paths[i], (selectedIndex == i) ? selectedPaint : activePaint);
                    if(!super.isInEditMode()) {
                        // Filled sectors draw the untinted icon on the theme fill. Unfilled ones
                        // draw the tinted image on white.
                        Bitmap bm = icons[i];
                        canvas.drawBitmap(bm, null,
                                createSectorRect(localSweepAngle, cx, cy, iconRadius, sectionSize), null);
                    }
                }
                else {
                    canvas.drawPath(paths[i], (selectedIndex == i) ? pressedPaint : normalPaint);
                    if(!super.isInEditMode() && this.images[i] != null) {
                        Bitmap bm = this.images[i];
                        canvas.drawBitmap(bm, null,
                                createSectorRect(localSweepAngle, cx, cy, iconRadius, sectionSize), null);
                    }
                }
            }
            localSweepAngle += sweepAngle;
        }

        if(!supportsPhoto) {
            return;
        }
        // The camera slot relies on onSizeChanged having set its path and bounds.
        int lastIndex = sectorCount;
        if(this.filled[lastIndex]) {
            canvas.drawPath(paths[lastIndex], (selectedIndex == lastIndex) ? selectedPaint : activePaint);
            if(!super.isInEditMode()) {
                canvas.drawBitmap(icons[lastIndex], null, bounds, null);
            }
        }
        else {
            canvas.drawPath(paths[lastIndex], (selectedIndex == lastIndex) ? pressedPaint : normalPaint);
            if(!super.isInEditMode()) {
                if(photo != null) {
                    drawPhoto(canvas);
                }
                else {
                    canvas.drawBitmap(images[lastIndex], null, bounds, null);
                }
            }
        }
    }

    /**
     * Ορίζει τη διαδρομή των τομέων με αυτόματη αναπροσαρμογή.
     * @param w το πλάτος του πεδίου
     * @param h το ύψος του πεδίου
     * @param oldw το παλιό πλάτος του πεδίου
     * @param oldh το παλιό ύψος του πεδίου
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // No paths are built until the view has a real size.
        if(w == 0 || h == 0) {
            return;
        }

        float cx = w / 2;
        float cy = h / 2;
        // Both radii come from the width only. For width 300: outer 142, inner 60.
        outerRadius = cx - 8;
        innerRadius = cx / 2.5f;
        for(int i = 0; i < sectorCount; i++) {
            Path path = createArcPath(cx, cy, innerRadius, outerRadius, i * sweepAngle, sweepAngle);
            this.setSectorPath(path, i);
        }

        if(!supportsPhoto) {
            return;
        }
        /* Ορισμός μονοπατιού για την φωτογραφία στο μενού*/
        Path path = new Path();
        path.addCircle(cx, cy, innerRadius - 4, Path.Direction.CCW);
        this.setSectorPath(path, sectorCount);
        // This marks the camera slot, so selectSector calls onCameraClick for it.
        angles[sectorCount] = noneValue;
        // The camera image box has a half side of innerRadius / 1.5, for example 40 when the inner
        // radius is 60.
        float size = innerRadius / 1.5f;
        this.bounds = new RectF(cx - size, cy - size, cx + size, cy + size);
    }

    /**
     * Λειτουργίες σχετικές με την αγγίξεις των συμβόλων στο μενού.
     * @param event το σχετικό γεγονός
     * @return αν πραγματοποιήθηκε η ενέργεια
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The highlight is cleared on every event. Only ACTION_DOWN sets it again.
        this.selectedIndex = -1;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first matching region wins. The camera disc, being last, is checked after
                // all sectors.
                for (int i = 0; i < regions.length; i++) {
                    if (regions[i] != null && regions[i].contains(x, y)) {
                        selectedIndex = i;
                        this.pressedIndex = i;
                        invalidate();
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moving over any region keeps the press, not only over the one first pressed.
                // Leaving all regions cancels it.
                if(this.pressedIndex >= 0) {
                    for(int i = 0; i < regions.length; i++) {
                        if(regions[i] != null && regions[i].contains(x, y)) {
                            return true;
                        }
                    }
                    this.selectedIndex = -1;
                    this.pressedIndex = -1;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_OUTSIDE:
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The sector under the finger at release is reported, even if it differs from the
                // one pressed.
                for(int i = 0; i < regions.length; i++) {
                    if(regions[i] != null && regions[i].contains(x, y)) {
                        this.pressedIndex = -1;
                        this.selectSector(i);
                        invalidate();
                        return true;
                    }
                }
                break;
            default:
                // Other actions are not consumed.
                return false;
        }
        return false;
    }

    /**
     * Αντιστοίχιση της συνάρτησης απόκρισης στα events στο μενού.
     * @param listener το activity έλεγχου απόκρισης στο control
     */
    public void setOnSignControlOnClickListener(SignClickListener listener) {
        this.listener = listener;
    }

    /**
     * Ορίζει την φωτογραφία στο μενού.
     * @param bitmap η φωτογραφία
     */
    public void setPhoto(Bitmap bitmap)
    {
        if(!supportsPhoto) {
            return;
        }
        // Ignored unless photo support is on. A null bitmap brings back the camera icon.
        this.photo = bitmap;
        this.invalidate();
    }

    /**
     * Ορίζει την υποστήριξη φωτογραφιών στο control.
     * @param supportsPhoto αν υποστηρίζονται φωτογραφίες
     */
    public void setSupportsPhoto(boolean supportsPhoto)
    {
        this.supportsPhoto = supportsPhoto;
        this.updateSectorCount();
        this.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        this.invalidate();
    }

    /**
     * Ορισμός αν ο τύπος του σύμβολου στο μενού.
     * @param type ο τύπος του σύμβολου στο μενού
     */
    public void setType(Sign.Type type)
    {
        this.type = type;
        // The arrays are rebuilt empty. Paths and regions are only filled in onSizeChanged, so
        // they stay empty until the next size change.
        this.updateSectorCount();
    }
}
