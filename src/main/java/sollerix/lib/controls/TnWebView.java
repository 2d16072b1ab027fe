/*
 * A WebView that every constructor makes non-focusable and non-clickable, and that consumes the
 * back key when it has no page to go back to. onConfigurationChanged only forwards to WebView.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class TnWebView extends WebView
{
	public TnWebView(final Context context, final AttributeSet attrs, final int defStyle, final boolean privateBrowsing)
	{
		super(context, attrs, defStyle, privateBrowsing);

		applyFocusSettings();
	}

	public TnWebView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		applyFocusSettings();
	}

	public TnWebView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		applyFocusSettings();
	}

	public TnWebView(final Context context)
	{
		super(context);

		applyFocusSettings();
	}

	@SuppressLint("NewApi")
	public TnWebView(final Context application, final AttributeSet attributeSet, final int defStyle, final int flags)
	{
		super(application, attributeSet, defStyle, flags);

		applyFocusSettings();
	}

	/**
	 * Runs after each super constructor, so these settings hold whichever constructor is used.
	 */
	private void applyFocusSettings()
	{
		// set webView to NOT focusable and NOT clickable
		super.setFocusable(false);
		super.setClickable(false);
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// With no page to go back to, the back key is marked handled here; otherwise WebView's own
		// key handling decides.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!super.canGoBack()))
			return true;

		return super.onKeyDown(keyCode, event);
	}
}
