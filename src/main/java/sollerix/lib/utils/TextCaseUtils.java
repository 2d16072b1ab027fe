// Upper-case forms of names for searching: accents are dropped so "Άγιος" and "αγιος" match.
package sollerix.lib.utils;

import java.text.Normalizer;
import java.util.Locale;

public class TextCaseUtils {

	/**
	 * Upper case in the default locale without diacritics; null gives "".
	 */
	public static String toUpperCaseGreek(String text) {
		return toUpperCaseGreek(LocaleDefaults.getDefaultLocale(), text);
	}

	/**
	 * Upper case in locale, then every combining mark (Greek tonos and dialytika, Latin accents)
	 * is removed; null gives "".
	 */
	public static String toUpperCaseGreek(Locale locale, String text) {
		if (text == null) {
			return "";
		}
		String upper = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(locale);
		return Normalizer.normalize(upper, Normalizer.Form.NFC);
	}
}
