/*
 * Holds application-level locale hooks whose bodies do nothing, and reports the JVM default
 * locale, which Localization copies as its fallback.
 */
package sollerix.lib.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleDefaults {

	public static void onApplicationInit(Application application) {
	}

	public static void onApplicationConfigChanged(Application application, Configuration newConfig) {
	}

	public static void applyTheme(ContextThemeWrapper ctw) {
	}

	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}

}
