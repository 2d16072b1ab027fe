/*
 * Signals that app updates are available and lets the user choose which ones to apply through an
 * UpdateDialog. It only does this when its context implements UpdatesHost and reports that it is
 * ready. The host supplies the activity and receives the confirmed selection through onUpdate.
 * refresh hides the button and asks VersionChecker for results, with this control as the listener.
 * onVersionChecked then shows the button, vibrates, plays a sound, and opens the dialog at once if
 * any update flag is set. Every visibility change waits 250 ms and is then applied on the host
 * activity's UI thread. With the Api provider, init returns before inflating anything.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.UpdateDialog;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.utils.SoundPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class AvailableUpdatesButton extends FrameLayout implements VersionChecker.VersionListener {
	public interface UpdatesHost {
		void onUpdate(VersionChecker version);
		boolean isReady();
		FragmentActivity getHostActivity();
	}
	
	/**
	 * Set only when the constructing context implements UpdatesHost.
	 */
	private UpdatesHost host;
	
	/**
	 * Stays null unless the host was ready during init. While it is null, refresh returns at once,
	 * so no check runs and no click listener is installed.
	 */
	private FragmentActivity activity;
	
	/**
	 * Holds the last check result that needed an update. promptSelection clears it after opening
	 * the dialog.
	 */
	private VersionChecker pendingUpdate;
	
	public AvailableUpdatesButton(Context context) {
		super(context);
		init(context);
	}

	public AvailableUpdatesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AvailableUpdatesButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public AvailableUpdatesButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private void init(final Context ctx) {
		if (Shared.AppConfig.getProvider() == Shared.ProviderType.Api) {
			return;
		}
		
		if (ctx instanceof UpdatesHost) {
			this.host = (UpdatesHost) ctx;
		}
		
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.control_available_updates, this);
		
		// The layout is already inflated here. Without a ready host, the button keeps its default
		// visibility and no version check starts.
		if (this.host == null || this.host.isReady() == false) {
			return;
		} else {
			this.activity = this.host.getHostActivity();
		}
		
		this.refresh();
	}
	
	private void showIfTrue(boolean bool) {
		if (bool) {
			this.show();
		}
	}
	
	private void promptSelection() {
		// A tap with no stored result falls back to the shared VersionChecker instance.
		if (this.pendingUpdate == null) {
			this.pendingUpdate = VersionChecker.getInstance();
		}
		
		// Read before the dialog opens, so that cancelling brings the button back only when there
		// was an update to offer.
		final boolean hadUpdate = this.pendingUpdate.getFlags().hasAnyUpdate();
		
		UpdateDialog dialog = new UpdateDialog();
		dialog.configure(this.pendingUpdate, new UpdateDialog.UpdateListener() {
			
			@Override
			public void onCancel() {
				showIfTrue(hadUpdate);
			}
			
			@Override
			public void onConfirm(VersionChecker results) {
				notifyHost(results);
			}
		});
		dialog.show(this.activity.getSupportFragmentManager(), "SelectUpdates");
		
		// Hiding and clearing the result means the next refresh registers with
		// VersionChecker.getInstance(this) again.
		this.hide();
		this.pendingUpdate = null;
	}
	
	private void setVisibleDelayed(final AvailableUpdatesButton button, final boolean visible) {
		// new Handler() binds to the calling thread's looper. The inner runOnUiThread then moves
		// the visibility change onto the host activity's UI thread.
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				button.host.getHostActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Hidden uses GONE, so the button also gives up its layout space.
						button.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				});
			}
		}, 250);
	}
	
	private void notifyHost(VersionChecker results) {
		if (this.host != null) {
			this.host.onUpdate(results);
		}
	}
	
	private void show() {
		this.setVisibleDelayed(this, true);
	}
	
	private void hide() {
		this.setVisibleDelayed(this, false);
	}
	
	public void refresh() {
		if (this.activity == null) {
			return;
		}
		
		this.hide();
		
		// The first refresh gets the checker with this control as listener. Later refreshes reuse
		// the stored result and call refresh(true) on it.
		if (this.pendingUpdate == null) {
			VersionChecker.getInstance(this);
		} else {
			this.pendingUpdate.refresh(true);
		}
		
		// Each refresh replaces the click listener with one that opens the selection dialog.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptSelection();
			}
		});
	}
	
	@Override
	public void onVersionChecked(VersionChecker results) {
		// Without a valid account the method returns and leaves visibility as refresh set it,
		// which is hidden.
		UserAccount user = UserAccount.load();
		if (user.isValid() == false) {
			return;
		}

		// While the adventure or tile download service is running, the button stays hidden even if
		// an update is needed.
		boolean downloading = AdventureService.isRunning() || TileDownloadService.isRunning();
		
		if (downloading || results.needsUpdate() == false) {
			this.hide();
		} else {
			this.pendingUpdate = results;
			this.show();

			Vibrator v = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(new long[]{0, 250}, -1); //we don't loop at all, even though we need an array for the vibrate to repeat

			SoundPlayer.playRaw(this.activity, SoundPlayer.RawType.Arpeggio);
			
			// needsUpdate decides whether the button appears. Only hasAnyUpdate opens the dialog
			// without a tap.
			if (results.getFlags().hasAnyUpdate()) {
				this.promptSelection();
			}
		}
	}
}
