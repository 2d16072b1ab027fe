/*
 * Plays an endless horizontal scroll of a panorama built from image layers read from app storage,
 * with the image path taken from the launching intent. Once the screen height is known, either
 * from the display or after the first layout pass, startPanorama loads the numbered images, sizes
 * every layer to that height using the first image's aspect ratio, and drives their horizontal
 * offsets from one repeating linear ValueAnimator. On KitKat and later, previous, next and pause
 * buttons change the animator's direction or pause it; on older versions a tap on the panorama
 * reverses it. The animator is cancelled when the activity is destroyed.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.storage.StorageDirs;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class ActivityPanorama extends BaseActivity
{
    /**
     * Tracks which way the scroll was last asked to go; Next matches the animator's initial run
     * from 1 to 0.
     */
    private enum Direction
    {
        Previous,
        Next
    }

    /**
     * Pairs a layer's image view with its decoded drawable; a null drawable stands for a missing
     * or empty image file and reports a size of 0.
     */
    private class PanoramaLayer
    {
        ImageView view;
        Drawable drawable;

        private PanoramaLayer(ImageView view, Drawable drawable)
        {
            this.view = view;
            this.drawable = drawable;
        }

        int getWidth()
        {
            if (drawable == null) return 0;
            return drawable.getIntrinsicWidth();
        }

        int getHeight()
        {
            if (drawable == null) return 0;
            return drawable.getIntrinsicHeight();
        }

        void setOffset(float offset)
        {
            view.setTranslationX(offset);
        }

        /**
         * Only sets the view's size inside the frame layout; its horizontal position comes from
         * setOffset.
         */
        void setLayout(int width, int height, int index)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(params);
        }
    }

    private boolean started;
    private Direction direction = Direction.Next;
    private ValueAnimator animator;
    private final View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            moveToPrevious();
        }
    };
    private final View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            moveToNext();
        }
    };

    private ImageView pauseButton;
    private final View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            togglePause();
        }
    };

    @Override
    protected boolean interceptBackPressed()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panorama);
        super.getActionBar().hide();

        int rootHeight = disablePermanentMenuKey();
        final FrameLayout panoramaLayout = (FrameLayout) super.findViewById(R.id.panorama);
        if (panoramaLayout == null) return;

        // A height of 0 means the display reported no size, so the panorama is started from the
        // root view's height after the first global layout.
        if (rootHeight == 0) {
            // Wait for the layout to know the height
            final ViewTreeObserver observer = panoramaLayout.getRootView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onGlobalLayout()
                        {
                            try {
                                // The listener removes itself first so the start runs once; both
                                // steps swallow exceptions, so a failure leaves an empty screen
                                // instead of a crash.
                                observer.removeOnGlobalLayoutListener(this);
                            } catch (Exception ex) {
                            }
                            try {
                                startPanorama(panoramaLayout.getRootView().getHeight(), panoramaLayout);
                            } catch (Exception ex) {
                            }
                        }
                    });
        } else {
            startPanorama(rootHeight, panoramaLayout);
        }
    }

    private PanoramaLayer createLayer(int layoutId, String folder, int num, String extension, int height)
    {
        // Images are named folder_num.extension in app storage; for folder a/b, num 2 and
        // extension jpg the file is a/b_2.jpg.
        ImageView view = (ImageView) findViewById(layoutId);
        // Get the file name
        File file = StorageDirs.getFile(folder + "_" + num + "." + extension, true);

        BitmapDrawable drawable = null;

        // A file that does not exist leaves the view empty and yields a layer with a null drawable
        // and width 0.
        if (file.exists()) {
            byte[] bytes = CachedImage.readCachedFile(file);
            if (bytes == null || bytes.length == 0)
                return new PanoramaLayer(view, null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length );
            drawable = new BitmapDrawable(AppBase.getContext().getResources(), bitmap);
            view.setImageDrawable(drawable);
        }

        return new PanoramaLayer(view, drawable);
    }

    private ImageView bindClickButton(int layoutId, View.OnClickListener listener)
    {
        ImageView view =  (ImageView) super.findViewById(layoutId);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(listener);
        return view;
    }

    private void startPanorama(int rootHeight, final FrameLayout panoramaLayout)
    {
        if (rootHeight == 0) return;
        // The started flag makes sure the layers are set up and animated only once, even if both
        // start paths run.
        if (started) return;

        started = true;

        // Get the image
        String url = "";
        Bundle extras = super.getIntent().getExtras();
        if (extras != null)
            url = extras.getString("image_panorama", "");
        if (url.length() == 0) return;

        // The path needs at least three segments: the last is used as the file extension, the
        // second to last is skipped and the rest form the folder, so a/b/c/jpg gives folder a/b
        // and extension jpg.
        String[] parts = url.split("/");
        if (parts.length<3) return;

        String imageFile = parts[parts.length-1];

        String folder = "";
        // Get the folder
        for (int i = 0; i < parts.length-2; i++) {
            if (folder.length()>0)
                folder += "/";
            folder += parts[i];
        }

        // The layers
        final PanoramaLayer layerRefs[] = new PanoramaLayer[] {
                createLayer(R.id.background_one, folder, 1, imageFile, rootHeight),
                createLayer(R.id.background_two, folder, 2, imageFile, rootHeight),
                createLayer(R.id.background_three, folder, 3, imageFile, rootHeight),
                createLayer(R.id.background_four, folder, 4, imageFile, rootHeight),
                createLayer(R.id.background_five, folder, 1, imageFile, rootHeight)
        };

        // Only the first image's size sets the scale, and if it is missing or empty nothing is
        // animated. Example: a screen 1920 high and an image 1000 by 800 give scaledWidth
        // 1920*1000/800 = 2400.
        int width = layerRefs[0].getWidth();
        int height = layerRefs[0].getHeight();
        if (width == 0 || height == 0) return;
        final int scaledWidth = rootHeight * width / height;

        for (int i=0; i<layerRefs.length; i++) {
            layerRefs[i].setLayout(scaledWidth, rootHeight, i);
        }

        // duration is the total travel in pixels, four layer widths; the animator runs for four
        // times that many milliseconds, so scaledWidth 2400 gives 9600 pixels over 38400 ms.
        final int duration = scaledWidth * 4;

        animator = ValueAnimator.ofFloat(1, 0);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration*4);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float step = (Float) animation.getAnimatedValue();
                // The animated value falls from 1 to 0, so angle falls from duration to 0. The
                // layers sit side by side one scaledWidth apart: at angle = duration the first
                // layer is at 0 and the fifth at 4*scaledWidth, and at angle 0 the fifth is at 0.
                // Because the fifth layer shows image 1 again, the end of each pass matches its
                // start when the animation repeats.
                float angle = duration * step;

                layerRefs[0].setOffset(angle - duration);
                layerRefs[1].setOffset(angle - scaledWidth*3);
                layerRefs[2].setOffset(angle - scaledWidth*2);
                layerRefs[3].setOffset(angle - scaledWidth);
                layerRefs[4].setOffset(angle);
            }
        });
        animator.start();

        // Animator pause, resume and isPaused need API 19 (KitKat), so older devices only get
        // tap-to-reverse, and pauseButton is assigned only where updatePauseIcon can be reached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (panoramaLayout == null) return;
            panoramaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    reverseAnimation();
                }
            });
        } else {
            // Bind the button and control the animation
            bindClickButton(R.id.imgPrevious, previousListener);
            bindClickButton(R.id.imgNext, nextListener);
            pauseButton = bindClickButton(R.id.imgPause, pauseListener);
        }
    }

    @SuppressLint("NewApi")
    private void moveTo(Direction direction)
    {
        // Choosing a direction always unpauses; the animator is reversed only when the requested
        // direction differs from the last one, so pressing the same button twice does not flip it
        // back.
        if (animator.isPaused())
            animator.resume();
        if (this.direction != direction) {
            this.direction = direction;
            // The reversal is posted 10 ms later, after the resume above, and runs on the UI
            // thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            animator.reverse();
                        }
                    });
                }
            }, 10);
        }

        updatePauseIcon();
    }

    private int disablePermanentMenuKey()
    {
        // Returns the display height in pixels, falling back to the display metrics when getSize
        // reports 0; a result of 0 makes onCreate wait for layout.
        int rootHeight = 0;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        rootHeight = size.y;
        if (rootHeight == 0)
            rootHeight = super.getResources().getDisplayMetrics().heightPixels;
        return rootHeight;
    }

    @SuppressLint("NewApi")
    private void updatePauseIcon()
    {
        // Shows the play icon while paused and the pause icon while running.
        pauseButton.setImageResource(animator.isPaused() ?
                R.drawable.ic_btn_play_white : R.drawable.ic_btn_pause_white);
    }

    private void moveToPrevious()
    {
        moveTo(Direction.Previous);
    }

    private void moveToNext()
    {
        moveTo(Direction.Next);
    }

    @SuppressLint("NewApi")
    private void togglePause()
    {
        if (animator.isPaused())
            animator.resume();
        else
            animator.pause();
        updatePauseIcon();
    }

    private void reverseAnimation()
    {
        // Used only before KitKat; it leaves direction unchanged, which is only read by the
        // buttons bound on later versions.
        animator.reverse();
    }

    @Override
    protected void onDestroy()
    {
        // The animator is null when startPanorama returned early, for example with no image path
        // or an empty first image.
        if (animator != null)
            animator.cancel();
        super.onDestroy();
    }
}
