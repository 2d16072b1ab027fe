/*
 * Displays a single push message as an HTML page in a web view. The message comes from the
 * launching intent, either as a parcelled object or as an id from which a message is built. A
 * later intent or a call to deliverIfVisible replaces the page and shows a short toast. While the
 * activity is resumed it is held in a static field, so deliverIfVisible can hand a message from
 * any thread to the visible instance, which renders it on the UI thread. Links tapped in the page
 * are opened by other apps instead of inside the web view.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.utils.DateTime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ActivityMessage extends BaseActivity
{
    private TnWebView webView;

    // The activity currently in the foreground, if any
    private static ActivityMessage currentInstance;

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Reuses this instance for the new message; passing false makes showMessage announce it
        // with a toast.
        showFromIntent(intent, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showMessage(FcmMessage message, boolean firstTime)
    {
        String htmlFile = "";
        String title = message.getTitle();
        // An empty title gets no heading, so the page then starts with the bold timestamp.
        if (title.length() > 0)
            title = "<h1>" + title + "</h1>";
        title += "<b>" + new DateTime(message.getTime()).formatDateTimeLong(this) + "</b>";
        title += "<br/><hr/><br/>";
        htmlFile += title;
        htmlFile += "<p>" + message.getMessage() + "</p>";

        // The themed template supplies the start of the document; the message markup is appended
        // and the body and html tags are closed here.
        String sampleHelp = HelpHtml.loadThemedTemplate(super.getAssets());
        sampleHelp += htmlFile;
        sampleHelp += "</body></html>";

        WebView browser = webView;
        browser.loadDataWithBaseURL("same://message", sampleHelp, "text/html", "utf-8", null);

        // Only updates to an already open screen get the toast; the first display from onCreate
        // stays silent.
        if (firstTime) return;

        Toast.makeText(this, R.string.msg_new_message, Toast.LENGTH_SHORT).show();
    }

    public static boolean deliverIfVisible(FcmMessage message)
    {
        if (currentInstance == null) return false;

        try {
            // Posting through runOnUiThread lets callers on background threads use this; any
            // exception while posting is reported as not delivered.
            currentInstance.showOnUiThread(message);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void showOnUiThread(final FcmMessage message)
    {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showMessage(message, false);
            }
        });
    }

    private boolean showFromIntent(Intent intent, boolean firstTime)
    {
        if (intent == null) return false;
        long id = (intent != null) ? intent.getLongExtra("args_id", 0) : 0;
        // An id of 0 means none was passed, so the message must come from the parcelled
        // args_object extra; any other id builds the message from that id.
        FcmMessage message = (id == 0) ?
                (FcmMessage) intent.getParcelableExtra("args_object") :
                new FcmMessage(id);
        if (message == null) return false;

        showMessage(message, firstTime);
        return true;
    }

    @Override
    protected boolean interceptBackPressed()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        webView = (TnWebView) findViewById(R.id.webViewHelp);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link is handed to an ACTION_VIEW intent and true is returned, so the web
                // view itself never navigates away from the message.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link
                }
                return true;
            }
        });

        // Without an intent or a message there is nothing to show, so the activity closes right
        // away.
        if (! showFromIntent(super.getIntent(), true))
            super.finish();
    }


    @Override
    protected void onDestroy()
    {
        currentInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Clearing here as well as in onDestroy keeps currentInstance non-null only between
        // onResume and onPause, so deliverIfVisible never targets a screen that is not in the
        // foreground.
        currentInstance = null;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        currentInstance = this;
    }
}
