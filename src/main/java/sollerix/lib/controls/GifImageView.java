/*
 * Plays an animation stored as separate cached frame images, showing frames in turn on the main
 * looper at a fixed delay. setSource parses a slash-separated path whose last three segments are
 * the frame count, the extension and the delay in ms; the rest becomes the base path. It then
 * shows the next frame at once, and each frame schedules the one after. Frames are read through
 * CachedImage from basePath_index.extension. An optional listener receives a title for each frame
 * that is read. Attaching to a window restarts the loop, and detaching removes pending frame
 * callbacks.
 */
package sollerix.lib.controls;

import sollerix.lib.imagecache.CachedImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView {
	
	public interface TitleChangeListener {
		void onTitleChanged(String newTitle);
	}
	
	private String basePath;
	private String extension;
	private int frameCount;
	private int delayMs;
	private String[] titles;
	/**
	 * One-based index of the frame last loaded. It starts at 0 so the first call loads frame 1.
	 * setSource does not reset it.
	 */
	private int frameIndex = 0;
	private Handler handler;
	
	private TitleChangeListener titleListener;
	
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@SuppressLint("NewApi")
	public GifImageView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	private void nextFrame() {
		frameIndex++;
		// Wraps after the last frame, so with 3 frames the order is 1, 2, 3, 1.
		if (frameIndex > frameCount) {
			frameIndex = 1;
		}
		
		// For example, base "a/b", index 2 and "png" give "a/b_2.png".
		String url = this.basePath + "_" + frameIndex + "." + extension;

		CachedImage img = new CachedImage(url);

		File f = new File(img.getLocalPath());
		// Missing or empty frames are skipped after the frame delay, so the loop keeps polling.
		if (f.length() == 0) {
			//file missing or empty, skip to the next frame
			scheduleNextFrame();
		} else {
			boolean shown = false;
			
			byte[] content = null;
			try { 
				// A read failure is treated the same as no content.
				content = CachedImage.readCachedFile(f); 
			} catch (Exception ex2) {
				content = null;
			}
			
			if (content != null && content.length > 0) { //make sure there's content            	            	
				try {	            		
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					super.setImageBitmap(BitmapFactory.decodeByteArray(content, 0, content.length));
					shown = true;
				} catch (Exception ex2) {
				}
			}
			
			if (!shown) {
				//instead of allowing old bitmap to remain active, just kill it dead
				super.setImageBitmap(null);
			}
			
			// The next frame is scheduled whether or not this one decoded, so the loop continues
			// past bad frames.
			scheduleNextFrame();
			
			// An index outside titles, including when fewer titles than frames were given,
			// produces an empty title.
			if (this.titleListener != null) {
				//important to subtract 1 here since we have incremented frameIndex
				String title = frameIndex - 1 > -1 && frameIndex - 1 < titles.length 
					? titles[frameIndex - 1] 
					: "";
				
				this.titleListener.onTitleChanged(title);
			}
		}
	}
	
	/**
	 * The handler is created on the main looper, so frames are posted to the UI thread whichever
	 * thread called setSource.
	 */
	private void scheduleNextFrame() {
		if (this.handler == null) {
			this.handler = new Handler(Looper.getMainLooper());
		}
		
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Swallowing the exception ends the loop if it is thrown before nextFrame
					// schedules the next frame.
					nextFrame();
				} catch (Exception ex) {
					
				}
			}}, this.delayMs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The loop restarts only once a source exists. Cancelling first prevents two frame chains
		// running at once.
		if (this.basePath != null) {
			cancelFrames();
			scheduleNextFrame();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		cancelFrames();
		super.onDetachedFromWindow();
	}
	
	private void cancelFrames() {
		if (this.handler != null) {
			// A null token removes every pending callback on this handler, which stops the frame
			// chain.
			this.handler.removeCallbacksAndMessages(null);
		}
	}
	
	public void setSource(String path, String[] titles) {
		// Stops any chain left over from the previous source before the new one starts.
		cancelFrames();
		this.titles = titles;
		if (this.titles == null) {
			this.titles = new String[0];
		}
		
		// For example, "x/y/5/png/100" gives base "x/y", 5 frames, extension "png" and a 100 ms
		// delay. A path with fewer than three segments, or non-numeric count or delay segments,
		// throws.
		String[] segments = path.split("/");
		
		String result = "";
		
		for(int i = 0; i < segments.length - 3; i++) {
			result += segments[i] + '/';
		}
		
		// Drops the trailing slash. With exactly three segments the base is empty, so frame paths
		// start with "_".
		basePath = result.length() > 0 ? result.substring(0, result.length() - 1) : result;
		
		frameCount = Integer.parseInt(segments[segments.length - 3]);
		extension = segments[segments.length - 2];
		delayMs = Integer.parseInt(segments[segments.length - 1]);
		
		this.nextFrame();
	}
	
	public void setOnTitleChangeListener(TitleChangeListener tcl) {
		this.titleListener = tcl;
	}	
}
