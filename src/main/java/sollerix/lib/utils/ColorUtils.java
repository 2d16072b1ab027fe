// Colour helpers: resource colours, the theme colours, darker and translucent variants, parsing and hex text.
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class ColorUtils {

	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int resId) {
		if (Build.VERSION.SDK_INT < 23) {
			return context.getResources().getColor(resId);
		}
		return context.getColor(resId);
	}

	public static int getThemeLightColor() {
		return getColor(AppBase.getContext(), R.color.appthemelight_color);
	}

	public static int getThemePrimaryColor() {
		return getColor(AppBase.getContext(), R.color.appthemelight_material_primary_dark);
	}

	/**
	 * Scales red, green and blue by factor and keeps alpha, e.g. 0.5 halves each channel.
	 */
	public static int darken(int color, float factor) {
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
				(int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
	}

	/**
	 * The same colour with alpha replaced, 0 transparent to 255 opaque.
	 */
	public static int withAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * Parses "#RRGGBB", "#AARRGGBB" or a colour name; null or unreadable text gives fallback.
	 */
	public static int parseColor(String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			return Color.parseColor(text.trim());
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * "#RRGGBB" for HTML; alpha is dropped.
	 */
	public static String toHexString(int color) {
		return String.format("#%06X", color & 0x00FFFFFF);
	}
}
