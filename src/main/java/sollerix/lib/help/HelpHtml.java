/*
 * Static helpers that assemble help HTML. They read an asset as one string and put the theme's
 * light color in place of the theme_color token in the help.htm template. They pick a localized
 * page with English fallback, expand trail sign placeholders, and close the document with
 * wrapBody. The template must leave the body open, since wrapBody only appends the closing tags.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSignCache;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.LocaleDefaults;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpHtml {
    /**
     * pageSection is body HTML, not a page name; null returns the themed template without closing
     * tags.
     */
    public static String loadHelpPage(Context context, String pageSection) {
        AssetManager assetManager = context.getAssets();
        String helpPage = loadThemedTemplate(assetManager);
        if (pageSection != null) {
            return wrapBody(replaceAllText(helpPage, ColorUtils.toHexString(ColorUtils.getThemeLightColor()), "theme_color"), pageSection);
        } else {
            return helpPage;
        }
    }

    public static String loadThemedTemplate(AssetManager assetManager) {
        int color = ColorUtils.getThemeLightColor();
        String content = readAssetText(assetManager, "help.htm");
        content = replaceAllText(content, ColorUtils.toHexString(color), "theme_color");
        return content;
    }

    /**
     * Joins lines with no separator; an IOException is printed and the partial text is returned.
     */
    public static String readAssetText(AssetManager assetManager, String file) {
        String helpText = "";
        InputStream stream = null;
        BufferedReader bufReader;

        try {
            stream = assetManager.open(file);
            if (stream == null) {
                return "";
            }
            bufReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = bufReader.readLine()) != null) {
                helpText += line;
            }
            bufReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e1) {
                // ignore
            }
        }
        return helpText;
    }

    public static String readLocalizedAsset(AssetManager assetManager, String name, String language) {
        return readAssetText(assetManager, name + "_" + language + ".htm");
    }

    public static String loadAppHelpPage(String pageSection) {
        return loadHelpPage(AppBase.getContext(), pageSection);
    }

    /**
     * E.g. header "<html><body>" and body "<p>x</p>" give "<html><body><p>x</p></body></html>".
     */
    public static String wrapBody(String header, String body) {
        return header + body + "</body></html>";
    }

    /**
     * The replacement comes before the token to find. Each pass rescans from the start, e.g. "a
     * theme_color b" with replacement "#fff" gives "a #fff b".
     */
    public static String replaceAllText(String text, String replace, String find) {
       String result = text;
       for (int iIndex = result.indexOf(find); iIndex >= 0; iIndex = result.indexOf(find)) {
          result = result.substring(0, iIndex) +
                replace +
                result.substring(iIndex + find.length());
       }
       return result;
    }

    public static String buildHelpPage(Context context, String pageName) {
        AssetManager assetManager = context.getAssets();
        String language = LocaleDefaults.getDefaultLocale().getLanguage();

        // load template with theme color
        String template = loadThemedTemplate(assetManager);

        // load page content
        String content = readLocalizedAsset(assetManager, pageName, language);
        // English is used when the localized page is missing or empty.
        if (content == null || content.equals("")) {
            content = readLocalizedAsset(assetManager, pageName, "en");
        }
        if (content == null) {
            content = "";
        }

        // replace trail signs
        for (TrailSign sign : TrailSignCache.getSigns()) {
            String placeholder = sign.getPlaceholder();
            String replacewith = sign.getImageHtml();
            int iIndex = content.indexOf(placeholder);
            while (iIndex > -1) {
                content = content.substring(0, iIndex) +
                          replacewith +
                          content.substring(iIndex + placeholder.length());
                iIndex = content.indexOf(placeholder);
            }
        }

        // load html page by merging the template with the body
        return HelpHtml.wrapBody(template, content);
    }

}
