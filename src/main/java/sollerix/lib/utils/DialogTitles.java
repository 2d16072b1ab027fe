/*
 * Builds custom dialog title views from an icon, a title and an optional subtitle. Callers pass
 * either a drawable resource id or a Bitmap. Both paths pick a one-line or two-line layout by
 * whether the subtitle has text, then fill the icon and text views by fixed ids.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogTitles {

	public static View createTitleView(LayoutInflater inflator, int resIdImage, String sTitle) {
		return createTitleViewWithSubtitle(inflator, resIdImage, sTitle, null);
	}

	public static View createTitleViewWithSubtitle(LayoutInflater inflator, int resIdImage, String sTitle,
			String sSubTitle) {
		boolean bIncludeSubTitle;
		View viewTitle;
		// An id of 0 means no icon was chosen, so the launcher icon is used instead.
		if (resIdImage == 0) {
			resIdImage = R.drawable.ic_launcher;
		}
		// Null and empty subtitles both select the single-line layout, and its alertSubTitle view
		// is then not looked up.
		if (sSubTitle == null || sSubTitle.equals("")) {
			bIncludeSubTitle = false;
		}
		else {
			bIncludeSubTitle = true;
		}
		// Inflated with no parent, so the caller attaches it, for example through
		// AlertDialog.Builder.setCustomTitle.
		viewTitle = inflator.inflate(bIncludeSubTitle ? R.layout.dialog_title_double
				: R.layout.dialog_title_single, null);
		((ImageView) viewTitle.findViewById(R.id.alertIcon)).setImageDrawable(BitmapLoader
				.getDrawable(viewTitle.getContext(), resIdImage));
		((TextView) viewTitle.findViewById(R.id.alertTitle)).setText(sTitle);
		if (bIncludeSubTitle) {
			((TextView) viewTitle.findViewById(R.id.alertSubTitle)).setText(sSubTitle);
		}
		return viewTitle;
	}

	public static View createBitmapTitleView(LayoutInflater inflator, Bitmap bitmapImage, String sTitle) {
		return createBitmapTitleViewWithSubtitle(inflator, bitmapImage, sTitle, null);
	}

	public static View createBitmapTitleViewWithSubtitle(LayoutInflater inflator, Bitmap bitmapImage, String sTitle,
			String sSubTitle) {
		boolean bIncludeSubTitle;
		View viewTitle;
		if (sSubTitle == null || sSubTitle.equals("")) {
			bIncludeSubTitle = false;
		}
		else {
			bIncludeSubTitle = true;
		}
		// Unlike the resource variant, no default icon is substituted here; the bitmap goes to the
		// ImageView as given.
		viewTitle = inflator.inflate(bIncludeSubTitle ? R.layout.dialog_title_double
				: R.layout.dialog_title_single, null);
		((ImageView) viewTitle.findViewById(R.id.alertIcon)).setImageBitmap(bitmapImage);
		((TextView) viewTitle.findViewById(R.id.alertTitle)).setText(sTitle);
		if (bIncludeSubTitle) {
			((TextView) viewTitle.findViewById(R.id.alertSubTitle)).setText(sSubTitle);
		}
		return viewTitle;
	}

	public static View createDefaultTitleView(LayoutInflater inflator, String sTitle) {
		return createTitleViewWithSubtitle(inflator, R.drawable.ic_launcher, sTitle, null);
	}

}
