/*
 * Shows a help page in a web view. The HTML is built by HelpHtml.buildHelpPage from the intent's
 * "formKey" extra, every link tap is handed to an external ACTION_VIEW intent, and the back key
 * closes the activity with a slide animation.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.utils.LocaleDefaults;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityHelp extends FragmentActivity {

    private TnWebView webView;

    public ActivityHelp() {
        LocaleDefaults.applyTheme(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityMap.onChildActivityStarted();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The intent must carry extras; bundle is used without a null check. A missing key gives
        // "".
        String formKey = bundle.getString("formKey", "");

        getActionBar().hide();

        setContentView(R.layout.activity_help);

        final String html = HelpHtml.buildHelpPage(this, formKey);

        webView = (TnWebView) findViewById(R.id.webViewHelp);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // Open links in an external viewer
                Intent myIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link
                }
                // Returning true keeps the web view on the help page even when no app accepts the
                // link.
                return true;
            }
        });

        // The page is loaded as UTF-8 text without a base URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // The wait frame is hidden right away because the HTML is built synchronously above.
        findViewById(R.id.frameWait).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.back_left, R.anim.back_right);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
