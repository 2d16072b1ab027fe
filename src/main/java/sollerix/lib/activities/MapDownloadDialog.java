package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegistry;
import sollerix.lib.maps.map.VectorMapProvider;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the dialog explaining how to download maps
 * 
 * 
 */
public class MapDownloadDialog extends DialogFragment
{
	private Activity activity;

	/**
	 * Sets HTML for a clickable link as the given text
	 * 
	 * @param text
	 *            The TextView to show the link
	 * @param link
	 *            The link for the text
	 * @param description
	 *            The description of the link
	 */
	private void setLinkText(TextView text, String link, String description)
	{
		String html;

		// The link and description are inserted into the HTML as they are.
		html = "<a href='" + link + "'>" + description + "</a>";

		text.setClickable(true);
		// Without LinkMovementMethod, the anchor would render but not react to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setText(Html.fromHtml(html));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.lockOrientation(activity); // lock the orientation of the screen

		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		LayoutInflater inflater = LayoutInflater.from(activity);

		View dlgLayout = inflater.inflate(R.layout.dialog_download_maps, null);
		TextView text = (TextView) dlgLayout.findViewById(R.id.txtLink);

		// setup the text view for displaying the link
		setLinkText(text, MapRegistry.getDownloadUrl(), "download.mapsforge.org");

		// setup the text view for displaying the download path
		text = (TextView) dlgLayout.findViewById(R.id.txtPath);
		text.setText(VectorMapProvider.getMapDirectory());

		// setup the dialog box
		builder = new AlertDialog.Builder(activity);

		builder.setView(dlgLayout);
		builder.setPositiveButton(R.string.label_close, null);
		// Unlike the other dialogs in this package, this one may be closed with back.
		builder.setCancelable(true);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater,
				R.drawable.ic_launcher,
				activity.getString(R.string.app_name)));

		alertDialog = builder.create();

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		Shared.unlockOrientation(activity); // unlock the orientation of the screen
	}
}
