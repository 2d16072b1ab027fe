/*
 * Supplies the locale used for calendars: a custom locale when one is set, otherwise a copy of the
 * default locale taken once when the class is loaded.
 */
package sollerix.lib.utils;

import java.util.Locale;

public class Localization {

	private static Locale defaultLocale;
	private static Locale customLocale;

	static {
		initDefaultLocale();
	}

	public static void initDefaultLocale() {
		if (defaultLocale != null) {
			return;
		}
		defaultLocale = (Locale) LocaleDefaults.getDefaultLocale().clone();
	}

	public enum LocaleFormat {
		Short, Medium, Long, Full
	}

	public static Locale getLocale() {
		if (customLocale == null) {
			return defaultLocale;
		}
		else {
			return customLocale;
		}

	}

}
