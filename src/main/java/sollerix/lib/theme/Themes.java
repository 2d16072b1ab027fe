/*
 * Lists the bundled map render themes, each tied to an XML asset that getRenderThemeAsStream opens
 * through AssetAdapter. findByKey turns a stored key back into a constant and falls back to
 * DEFAULT. The menu-callback and resource-provider hooks of ThemeFile do nothing here: their
 * getters return null and their setters ignore the argument.
 */
package sollerix.lib.theme;

import java.io.InputStream;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

/**
 * Theme entry whose asset file name is built from its key; every constant passes false for the
 * mapsforgeTheme flag.
 */
public enum Themes implements ThemeFile {
	SOLLERIX("Sollerix", "sollerix", false), DEFAULT("Default", "default", false), OSMARENDER("OsmaRender", "osmarender", false),
	TRONRENDER("TronRender", "tronrender", false), NEWTRON("Newtron", "newtron", false), OSMGRAY("OsmaGray", "osmagray", false);

	/**
	 * Shown to users; findByKey never matches on it, so passing "OsmaRender" instead of
	 * "osmarender" yields DEFAULT.
	 */
	private final String title;
	private final String key;
	private final String assetPath;
	/**
	 * Not final, and enum constants exist once per process, so setMapsforgeTheme changes the flag
	 * for every holder of that constant.
	 */
	private boolean mapsforgeTheme;

	Themes(String title, String key, boolean mapsforgeTheme) {
		this.title = title;
		this.key = key;
		// For example the key "tronrender" gives "themes/tronrender.xml", read relative to the
		// asset root.
		assetPath = "themes/" + key + ".xml";
		this.mapsforgeTheme = mapsforgeTheme;
	}

	/**
	 * Null, empty and unknown keys all return DEFAULT, so callers never get null; matching is
	 * exact and case-sensitive.
	 */
	public static Themes findByKey(String key) {
		if (key == null || key.length() == 0) {
			return DEFAULT;
		}
		for (Themes t : Themes.values()) {
			if (t.key.equals(key)) {
				return t;
			}
		}

		return DEFAULT;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	@Override
	public InputStream getRenderThemeAsStream() {
		return AssetAdapter.readFileAsStream(assetPath);
	}

	@Override
	public boolean isMapsforgeTheme() {
		return mapsforgeTheme;
	}

	@Override
	public void setMapsforgeTheme(boolean mapsforgeTheme) {
		this.mapsforgeTheme = mapsforgeTheme;
	}

	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return null;
	}

	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
	}

	@Override
	public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
	}
}
