// A message dialog with one button (OK) or two (yes/no) that a service or any screen can show.
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Without an activity the dialog is shown over the app's current activity. The single button and
 * a cancel report onNeutral; with two buttons they report onPositive and onNegative.
 */
public class DialogHelper {

	public interface DialogListener {
		void onPositive();
		void onNegative();
		void onNeutral();
	}

	private Activity activity;
	private String title;
	private String message;
	private int messageResId;
	private int positiveResId = R.string.label_ok;
	private int negativeResId;
	private int timeoutSeconds;
	private DialogListener listener;
	private AlertDialog dialog;

	public DialogHelper() {
		this(null);
	}

	public DialogHelper(Activity activity) {
		this.activity = activity;
	}

	private Activity getHost() {
		return activity != null ? activity : AppBase.getCurrentActivity();
	}

	public boolean canShow() {
		Activity host = getHost();
		return host != null && !host.isFinishing();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageResId(int resId) {
		this.messageResId = resId;
	}

	public void setPositiveResId(int resId) {
		this.positiveResId = resId;
		this.negativeResId = 0;
	}

	public void setPositiveNegativeResIds(int positiveResId, int negativeResId) {
		this.positiveResId = positiveResId;
		this.negativeResId = negativeResId;
	}

	public void setCallback(DialogListener listener) {
		this.listener = listener;
	}

	/**
	 * The dialog closes by itself after this many seconds; 0 keeps it open.
	 */
	public void setTimeoutSeconds(int seconds) {
		this.timeoutSeconds = seconds;
	}

	/**
	 * Does nothing when no activity can show it.
	 */
	public void show() {
		final Activity host = getHost();
		if (host == null || host.isFinishing()) {
			return;
		}
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				create(host);
			}
		});
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void create(Activity host) {
		String text = message != null ? message : host.getString(messageResId);
		AlertDialog.Builder builder = new AlertDialog.Builder(host)
				.setCustomTitle(DialogTitles.createTitleView(host.getLayoutInflater(), 0,
						title != null ? title : host.getString(R.string.app_name)))
				.setMessage("\n" + text + "\n")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (listener != null) listener.onNeutral();
					}
				});
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener == null) return;
				if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositive();
				else if (which == DialogInterface.BUTTON_NEGATIVE) listener.onNegative();
				else listener.onNeutral();
			}
		};
		if (negativeResId != 0) {
			builder.setPositiveButton(positiveResId, click).setNegativeButton(negativeResId, click);
		} else {
			builder.setNeutralButton(positiveResId, click);
		}
		dialog = builder.show();
		if (timeoutSeconds > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, timeoutSeconds * 1000L);
		}
	}
}
