// The About screen opened from the app settings: app name, version, library and map library versions.
package sollerix.lib.about;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.help.HelpHtml;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shown in the What's New layout: the themed help template with the version lines as its body.
 */
public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsnew);

        String body = "<h1>" + Shared.AppConfig.getAppName() + "</h1>"
                + "<p>Version: " + Shared.AppConfig.getVersionName() + " (" + Shared.AppConfig.getVersionCode() + ")<br/>"
                + "Base Version: " + Shared.AppConfig.getLibVersion() + "<br/>"
                + "VTM Version: " + Shared.AppConfig.getVtmVersion() + "</p>";

        WebView webView = (WebView) findViewById(R.id.webViewHelp);
        webView.loadDataWithBaseURL(null, HelpHtml.wrapBody(HelpHtml.loadThemedTemplate(getAssets()), body), "text/html", "UTF-8", null);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
