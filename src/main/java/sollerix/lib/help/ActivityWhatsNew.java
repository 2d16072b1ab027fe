/*
 * Shows a "What's New" page in a WebView. loadContent reads the help.htm template and a localized
 * whats_new_<lang>.htm body from assets, and falls back to English when the localized body is
 * empty. It fills the {name} and {version} placeholders, then expands {li} from list lines that
 * loadWhatsNew parses out of whats_new_<lang>.txt. Error lines from the same text file are
 * appended as a heading plus a paragraph. onCreate builds the page and wires the close button,
 * which just finishes the activity.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.utils.LocaleDefaults;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/*
 * Activity to open "What's New?" help
 */
public class ActivityWhatsNew extends Activity {
    /**
     * Joins the asset's lines with no separator, so line breaks are dropped. A missing file gives
     * "", and a read error gives whatever was read so far, because the IOException is swallowed.
     */
    private String readAssetText(AssetManager assetManager, String file) {
        String pageText = "";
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
                pageText += line;

            }
            bufReader.close();
        } catch (IOException ex) {
        }

        // Closes the raw stream even when an exception skipped bufReader.close, so the asset is
        // released on both paths.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e1) {
                // ignore
            }
        }

        return pageText;
    }

    private String readLocalizedAsset(AssetManager assetManager, String name, String language) {
        // Builds the asset name, e.g. "whats_new" and "de" give "whats_new_de.htm".
        return readAssetText(assetManager, name + "_" + language + ".htm");
    }

    private void loadContent() {
        String language = LocaleDefaults.getDefaultLocale().getLanguage();
        super.getActionBar().hide();
        super.setContentView(R.layout.activity_whatsnew);
        AssetManager assetManager = getAssets();

        Resources resources = getResources();
        // Resolves "app_name" by resource name in the running package, so the text comes from
        // whichever app hosts this activity.
        CharSequence name = resources.getText(resources.getIdentifier("app_name", "string", getPackageName()));
        String version;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the {version} placeholder is replaced by an empty string.
            version = "";
        }

        String htmlTemplate = readAssetText(assetManager, "help.htm");
        String htmlContent = readLocalizedAsset(assetManager, "whats_new", language);
        // A missing localized file reads as "", which triggers the English fallback.
        if (htmlContent == null || htmlContent.equals("")) {
            htmlContent = readLocalizedAsset(assetManager, "whats_new", "en");
        }
        if (htmlContent == null || htmlContent.equals("")) {
            htmlContent = "";
        }

        // replace {name} and {version} placeholders
        htmlContent = htmlContent.replace("{name}", name).replace("{version}", version);

        WhatsNewContent whatsNew = loadWhatsNew(assetManager, "whats_new", language);
        if (whatsNew != null) {
            // Same English fallback for list items; if English has none either, whatsNew is
            // cleared and {li} is left in the page unreplaced.
            if (whatsNew.hasItems() == false) {
                whatsNew = loadWhatsNew(assetManager, "whats_new", "en");
            }
            if (whatsNew.hasItems() == false) {
                whatsNew = null;
            }
        }

        if (whatsNew != null) {
            String li = "";
            for (String text : whatsNew.items) {
                // Items are inserted as raw HTML, so markup in the text file is rendered.
                li += "<li>" + text + "</li>";
            }
            htmlContent = htmlContent.replace("{li}", li);

            // error notes
            if (whatsNew.errors.size() > 1) {
                htmlContent += "<br/><hr/>";
                htmlContent += "<h2 class=\"wheader_error\">" + whatsNew.errors.get(0) + "</h2>";
                htmlContent += "<p class=\"wtext_error\">";

                int i = 1;
                while (i < whatsNew.errors.size()) {
                    htmlContent += whatsNew.errors.get(i) + "<br/>";
                    i++;
                }
                htmlContent += "</p>";
            }
        }

        // wrapBody appends the closing body and html tags after template plus content.
        String content = HelpHtml.wrapBody(htmlTemplate, htmlContent);

        WebView wvHelp = (WebView)findViewById(R.id.webViewHelp);
        wvHelp.setWebChromeClient(new WebChromeClient());
        wvHelp.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    /**
     * Filled by loadWhatsNew: items feed the {li} list and errors feed the appended error block.
     */
    private static class WhatsNewContent {
        public ArrayList<String> items = new ArrayList<>();
        public ArrayList<String> errors = new ArrayList<>();

        public boolean hasItems() {
            return (items.size() > 0);
        }
    }

    /**
     * Reads name_language.txt as a small state machine. "?list" switches to collecting items and
     * "error" switches to collecting errors; other lines go to the current mode, and lines before
     * any marker are dropped. E.g. "?list","Faster maps","error","Known issues" gives items
     * [Faster maps] and errors [Known issues]. A missing file returns an empty holder.
     */
    private WhatsNewContent loadWhatsNew(AssetManager assetManager, String name, String language) {
        WhatsNewContent whatsNew = new WhatsNewContent();
        String line;
        InputStream stream = null;
        BufferedReader bufReader;

        final int STATE_NORMAL	= 0;
        final int STATE_LIST	= 1;
        final int STATE_ERROR	= 2;

        int state = STATE_NORMAL;

        try {
            stream = assetManager.open(name + "_" + language + ".txt");
            if (stream == null) {
                return whatsNew;
            }
            bufReader = new BufferedReader(new InputStreamReader(stream));
            while ((line = bufReader.readLine()) != null) {
                // Blank lines are skipped in every state and do not change the mode.
                if (!line.equals("")) {
                    if (line.equals("?list")) {
                        state = STATE_LIST;
                    } else if (line.equals("error")) {
                        state = STATE_ERROR;
                    } else {
                        if (state == STATE_LIST) {
                            whatsNew.items.add(line);
                        }
                        if (state == STATE_ERROR) {
                            whatsNew.errors.add(line);
                        }
                    }
                }
            }
            bufReader.close();
        } catch (IOException ex) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e1) {
                // ignore
            }
        }
        return whatsNew;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while building the page is swallowed, so the activity still opens and the
        // close button still gets its handler.
        try {
            loadContent();
        } catch (Exception ex) {
            // ignore
        }

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWhatsNew.this.finish();
            }
        });
    }
}
