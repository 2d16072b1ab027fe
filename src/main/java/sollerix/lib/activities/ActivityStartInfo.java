/*
 * Shows the app's info text in a web view and turns custom link schemes into navigation. The
 * WebViewClient set in onCreate routes URLs by prefix to the POI, adventure, POI-text, photo and
 * gif handlers, and sends any other URL to ACTION_VIEW. AppInfoLoader reads the body of the first
 * help page in the background and passes it to showContent on the UI thread, which swaps the wait
 * frame for the web view.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.HelpPageList;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.data.adventures.HtmlPoi;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ActivityStartInfo extends BaseActivity {
	private TnWebView webView;

	/**
	 * The base URL is null, so relative links in the HTML have no base to resolve against.
	 */
	private void showContent(String html) {
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.setVisibility(View.VISIBLE);
		super.findViewById(R.id.frameWait).setVisibility(View.GONE);
	}

	private void handlePage(String path) {
	}

	private void openPoi(String poiString) {
		Poi poi = new Poi(poiString);
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
		super.startActivity(intent);
		super.finish();
	}

	/**
	 * Returns an empty string when no info file is found; otherwise it returns the body of the
	 * first page parsed from the file.
	 */
	private String loadInfoText() {
		File file = ActivityAppInfo.findInfoFile(this, false, Shared.AppConfig.getApplicationTag());
		if (file == null) {
			return "";
		}
		HelpPageList pageList = new HelpPageList(ActivityAppInfo.readFileContents(file));
		return pageList.get(0).getBody();
	}

	/**
	 * The LIKE pattern adds a leading %, so the path matches any web_path that ends with it; for
	 * example, "a/b" matches "x/a/b". The tn_id of the first row is used; 0 means no match, and
	 * the method then returns after closing the cursor and the database.
	 */
	private void openAdventure(String path) {
		RetryingDatabase database = DatabaseManager.getAppPrimary();
		String sql = "select * from adventures where web_path like ?";
		Cursor cursor = database.rawQuery(sql, new String[]{"%" + path});
		long advTnId = 0;
		if (cursor.moveToFirst()) {
			advTnId = cursor.getLong(cursor.getColumnIndex("tn_id"));
		}
		cursor.close();
		database.close();
		if (advTnId == 0) {
			return;
		}
		Intent intent = new Intent(this, ActivityAdventureDetails.class);
		intent.putExtra("adventure_id", advTnId);
		super.startActivity(intent);
		super.finish();
	}

	private void openPaths() {
	}

	/**
	 * The viewer opens only when the cached image's local file exists; the image fragment becomes
	 * the title.
	 */
	private void openPhoto(String imagePath) {
		CachedImage image = new CachedImage(imagePath);
		File file = new File(image.getLocalPath());
		if (!file.exists()) {
			return;
		}
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", image.getLocalPath());
		intent.putExtra("image_title", image.getFragment());
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}

	private void openGif(String gifPath) {
		String gifTitle = "";
		int charPos = gifPath.indexOf("?");
		if (charPos > 0) {
			gifTitle = WebClient.urlDecode(gifPath.substring(charPos + 1));
			gifPath = gifPath.substring(0, charPos);
		}
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", gifPath);
		intent.putExtra("image_title", gifTitle);
		intent.putExtra("image_description", "");
		super.startActivity(intent);
	}

	/**
	 * One trailing slash is dropped before parsing; the link screen opens only for a parsed POI
	 * that has a name.
	 */
	private void openPoiText(String text) {
		if (text.endsWith("/")) {
			text = text.substring(0, text.length() - 1);
		}
		HtmlPoi poi = HtmlPoi.parse(text);
		if (poi != null && poi.hasName()) {
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			intent.putExtra("poi_id", poi.getPoiId());
			intent.putExtra("args_lat", poi.getLat());
			intent.putExtra("args_lng", poi.getLon());
			super.startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes through BaseActivity.finishActivity.
		if (item.getItemId() == android.R.id.home) {
			return super.finishActivity();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean interceptBackPressed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		super.setTitle(R.string.app_name);
		super.setHomeButtonEnabled(true);
		webView = (TnWebView) super.findViewById(R.id.webViewHelp);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("goto://paths/")) {
					openPaths();
					return true;
				}
				if (url.startsWith("poi://")) {
					openPoi(url.substring(6));
					return true;
				}
				if (url.startsWith("adv://")) {
					openAdventure(url.substring(6));
					return true;
				}
				if (url.startsWith("poitext://")) {
					openPoiText(url.substring(10));
					return true;
				}
				if (url.startsWith("photo://")) {
					openPhoto(url.substring(8));
					return true;
				}
				if (url.startsWith("gif://")) {
					openGif(url);
					return true;
				}
				if (url.startsWith("page://")) {
					handlePage(url.substring(7));
					return true;
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception ex) {
					// nop
				}
				return true;
			}
		});
		new AppInfoLoader().execute(this);
	}

	/**
	 * The activity field is set in doInBackground and read in onPostExecute; AsyncTask runs
	 * onPostExecute after doInBackground, so it is set before it is read.
	 */
	private class AppInfoLoader extends AsyncTask<ActivityStartInfo, Void, String> {
		private ActivityStartInfo activity;

		@Override
		protected String doInBackground(ActivityStartInfo... params) {
			return load(params);
		}

		protected String load(ActivityStartInfo... params) {
			activity = params[0];
			return activity.loadInfoText();
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected void showResult(String result) {
			activity.showContent(result);
		}
	}
}
