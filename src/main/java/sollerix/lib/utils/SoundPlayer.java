/*
 * Plays one short sound at a time through a single static MediaPlayer. Each play call stops and
 * releases the previous player before starting a new one. The completion listener releases the
 * player and clears the shared reference. RawType maps named sounds to raw resources.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Field;

public class SoundPlayer {

	private static MediaPlayer player;

	public static void play(Context ctx, int resourceID) {
		MediaPlayer currentPlayer;
		// Errors while stopping or releasing the old player are ignored, so a new one is still
		// created.
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
			catch (Exception e) {

			}
		}
		currentPlayer = createPlayer(ctx, resourceID);
		// Stored before start so that a later call can stop this sound while it plays.
		player = currentPlayer;
		// Any failure here, including a null player from MediaPlayer.create, is swallowed and no
		// sound plays.
		try {
			currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					releasePlayer();
				}
			});
			currentPlayer.start();
		}
		catch (Exception e) {

		}
	}

	public static void playRaw(Context ctx, RawType type) {
		play(ctx, type.getResId());
	}

	private static MediaPlayer createPlayer(Context ctx, int resID) {
		MediaPlayer mediaPlayer;
		// A resource id of 0 yields an empty player with no data source. From API 19 it gets a
		// SubtitleController through reflection on hidden framework classes, with a Handler on the
		// calling thread. Any reflective failure returns the plain player.
		if (resID != 0) {
			return MediaPlayer.create(ctx, resID);
		}
		mediaPlayer = new MediaPlayer();
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
				Class subtitleControllerClass = Class
						.forName("android.media.SubtitleController");
				Class subtitleAnchorClass = Class
						.forName("android.media.SubtitleController$Anchor");
				Class subtitleListenerClass = Class
						.forName("android.media.SubtitleController$Listener");
				Object subtitleController = subtitleControllerClass
						.getConstructor(
								new Class[] { Context.class, mediaTimeProviderClass,
										subtitleListenerClass }).newInstance(
								new Object[] { ctx, null, null });
				Field f = subtitleControllerClass.getDeclaredField("mHandler");
				f.setAccessible(true);
				try {
					f.set(subtitleController, new Handler());
				}
				catch (IllegalAccessException e) {
					return mediaPlayer;
				}
				finally {
					f.setAccessible(false);
				}
				mediaPlayer.getClass()
						.getMethod(
								"setSubtitleAnchor",
								new Class[] {
										subtitleControllerClass, subtitleAnchorClass })
						.invoke(mediaPlayer, new Object[] { subtitleController, null });
			}
			catch (Exception e) {
			}
		}
		return mediaPlayer;
	}

	private static void releasePlayer() {
		player = null;
	}

	public enum RawType {
		Alert(R.raw.alert), Arp(R.raw.arp), Arpeggio(R.raw.arpeggio), Demonstrative(R.raw.demonstrative), Success(
				R.raw.success);

		private int resId;

		private RawType(int resId) {
			this.resId = resId;
		}

		public int getResId() {
			return resId;
		}
	}

}
