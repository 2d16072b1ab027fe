// Captures what a VTM MapView shows into a Bitmap by reading its GL frame buffer on the GL thread.
package sollerix.lib.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.oscim.android.MapView;

public class GlScreenshot {

	public interface ScreenshotCallback {
		void onCaptured(Bitmap bitmap);
	}

	/**
	 * The pixels are read on the GL thread and the callback runs on the UI thread. A failed read
	 * hands over null.
	 */
	public static void captureScreen(final Activity activity, MapView mapView, final ScreenshotCallback callback) {
		final int width = mapView.getWidth();
		final int height = mapView.getHeight();
		mapView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					IntBuffer buffer = IntBuffer.allocate(width * height);
					GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
					int[] rgba = buffer.array();
					int[] argb = new int[width * height];
					// GL rows start at the bottom and hold R,G,B,A bytes; a Bitmap wants the top row
					// first and ARGB ints.
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int p = rgba[y * width + x];
							argb[(height - 1 - y) * width + x] = (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF);
						}
					}
					bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onCaptured(result);
					}
				});
			}
		});
	}
}
