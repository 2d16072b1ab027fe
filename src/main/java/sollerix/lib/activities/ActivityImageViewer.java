package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.GifImageView;
import sollerix.lib.controls.TouchImageView;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.adapters.DescriptionFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *
 * Image viewer activity
 */
public class ActivityImageViewer extends BaseActivity implements TouchImageView.TouchImageViewListener {

    private TextView titleView;
    private TextView descriptionView;
    private TouchImageView imageView;
    private GifImageView gifView;
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * When true the file is read as plain bytes; when false it is read through CachedImage.
     */
    private boolean isLocal;
    private boolean isGif;
    /**
     * Frame titles for the GIF, split from the intent title on "!".
     */
    private String[] gifTitles;
    /**
     * Source of the items behind the navigation buttons; when null, both buttons are hidden and
     * their handlers return at once.
     */
    private ActivityAdventureDetails adventureDetails;

    /**
     * The buffer is sized from the file length, so a missing file yields an empty array. A failed
     * open or read returns null.
     */
    private byte[] readFileBytes(File file) {
        byte[] b = new byte[(int) file.length()];
        BufferedInputStream stream = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            stream = new BufferedInputStream(fis);
            //noinspection ResultOfMethodCallIgnored
            stream.read(b, 0, b.length);
        } catch (Exception ignored) {
            b = null;
        } finally {
            // Each stream is closed in its own try, so an IOException closing one still lets the
            // other close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        return b;
    }

    private void updateNavButtons() {
        // INVISIBLE hides the buttons but keeps their layout space.
        previousButton.setVisibility(adventureDetails == null || !adventureDetails.hasOfflineTiles() ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(adventureDetails == null || !adventureDetails.hasOnlineTiles() ? View.INVISIBLE : View.VISIBLE);
    }

    public void showImage(String title, String description, String path) {

        titleView.setText(title);
        descriptionView.setText(description);

        // The GIF branch skips the file checks, deletion and navigation update.
        if (this.isGif) {
            gifView.setSource(path, gifTitles);
            gifView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        } else {
            File f = new File(path);

            boolean success = false;
            // A missing or empty file skips decoding and leaves both views as they were; an
            // existing empty file is then deleted because success stays false.
            if (f.length() != 0) {
                byte[] bytes = null;
                if (this.isLocal)
                    bytes = readFileBytes(f);
                else {
                    try {
                        bytes = CachedImage.readCachedFile(f);
                    } catch (Exception ignored) {
                    }
                }
                // success is set before decoding, so a null or empty byte array clears the image
                // yet keeps the file; only a decode that returns null or throws marks failure.
                success = true;
                if (bytes != null && bytes.length > 0) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // decodeByteArray returns null for bytes it cannot decode, which makes
                        // success false and leads to deletion.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        success = (bitmap != null);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        success = false;
                    }
                } else {
                    imageView.setImageBitmap(null);
                }

                gifView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }

            // Button visibility is refreshed after every static image, whether it was shown or
            // not.
            updateNavButtons();

            // drop files that could not be shown
            if (!success && f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    protected void disablePermanentMenuKey() {
        if (adventureDetails == null)
            return;
        // Shows the item from getOverlayTiles; a null details instance or null item keeps the
        // current image.
        DescriptionFragment.PhotoItem item = adventureDetails.getOverlayTiles();
        if (item == null)
            return;
        showImage(item.getTitle(), item.getDescription(), item.getPath());
    }

    protected void showPreviousImage() {
        if (adventureDetails == null)
            return;
        // Shows the item from getVisibleTiles; a null details instance or null item keeps the
        // current image.
        DescriptionFragment.PhotoItem item = adventureDetails.getVisibleTiles();
        if (item == null)
            return;
        showImage(item.getTitle(), item.getDescription(), item.getPath());
    }

    @Override
    public void onDismiss() {
        // Reached from the touch view through the listener registered in onCreate.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is logged and the activity stays open with whatever had been
        // set up.
        try {
            // Fetched before the intent checks and may be null, which updateNavButtons and both
            // navigation methods handle.
            adventureDetails = ActivityAdventureDetails.disablePermanentMenuKey();

            Intent intent = getIntent();
            if (intent == null) {
                this.finish();
                return;
            }

            String filename = intent.getStringExtra("image_filename");
            // A missing or empty filename ends the activity immediately.
            if (TextUtils.isEmpty(filename)) {
                this.finish();
                return;
            }

            this.isLocal = intent.getBooleanExtra("is_local", false);
            String title = intent.getStringExtra("image_title");
            if (title == null)
                title = "";
            isGif = filename.startsWith("gif://");
            if (isGif) {
                filename = filename.substring("gif://".length());
                if (title.length() > 0)
                    gifTitles = title.split("!");
                else
                    gifTitles = new String[]{};

                title = "";
            }

            // Both window changes must come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_image_viewer);

            previousButton = (ImageView) findViewById(R.id.imgPrevious);
            previousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showPreviousImage();
                }
            });
            nextButton = (ImageView) findViewById(R.id.imgNext);
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    disablePermanentMenuKey();
                }
            });

            imageView = (TouchImageView) findViewById(R.id.imageViewer);
            // Passes this activity to the image view as its listener; onDismiss comes back through
            // it.
            imageView.setOnTouchListener(this);

            gifView = (GifImageView) findViewById(R.id.gifViewer);
            gifView.setOnTitleChangeListener(new GifImageView.TitleChangeListener() {

                @Override
                public void onTitleChanged(String newTitle) {
                    // Uses titleView, which is assigned just below, before showImage hands the GIF
                    // its source.
                    titleView.setText(newTitle);
                }
            });

            titleView = (TextView) findViewById(R.id.txtTitle);

            String description = intent.getStringExtra("image_description");

            // A missing description shows as empty text.
            if (description == null)
                description = "";

            descriptionView = (TextView) findViewById(R.id.txtDescription);

            // Scrolling movement plus selection lets a long description scroll inside its view,
            // with faded vertical edges.
            descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
            descriptionView.setSelected(true);
            descriptionView.setVerticalFadingEdgeEnabled(true);

            showImage(title, description, filename);

        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logError(ex, this.getClass());
        }
    }
}
