/*
 * Picks one of several candidate texts according to the active language mode, treating null and
 * the literal "null" as empty.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

public abstract class PreferenceReader {

	protected String normalize(String text) {
		if (text == null) return "";
		if ("null".equals(text)) return "";
		return text.trim();
	}

	public String getString(String primary, String fallback) {
		return getString(primary, fallback, "", "");
	}

	public String getString(String primary, String fallback, String french) {
		return getString(primary, fallback, french, "");
	}

	public String getString(String primary, String fallback, String french, String german) {
		String result = normalize(primary);
		String base = normalize(fallback);
		String fr = normalize(french);
		String de = normalize(german);

		// Greek mode keeps primary unless it is empty. French and German use their own text, or
		// else fallback, and ignore primary. Any other mode uses fallback unless it is empty. For
		// example, ("a", "b", "") in French mode gives "b".
		if (Preferences.isGreekMode()) {
			if (result.length() == 0) result = base;
		} else if (Preferences.isFrenchMode()) {
			if (fr.length() != 0) {
				result = fr;
			} else {
				result = base;
			}
		} else if (Preferences.isGermanMode()) {
			if (de.length() != 0) {
				result = de;
			} else {
				result = base;
			}
		} else {
			if (base.length() != 0) result = base;
		}

		if (result == null) result = "";
		if ("null".equals(result)) result = "";
		return result;
	}
}
