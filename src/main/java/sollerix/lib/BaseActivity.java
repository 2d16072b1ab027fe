/*
 * Shared base for the app's activities. The constructor applies the theme. onCreate reads the
 * "start_from_start" and "no_anim" extras, resets the map's closing state, forces the overflow
 * menu and plays the forward animation. onResume, onPause and onDestroy keep AppBase's current
 * activity in step. Back presses go first to the subclass's interceptBackPressed, and the result
 * helpers and default back handling finish through finishActivity, which plays the back animation
 * and removes the activity from ActionQueue.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleDefaults;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
	 * Base class for the activities of the application
	 */
public abstract class BaseActivity extends FragmentActivity {

		/**
		 * Both stay false unless the launching intent carries the matching extras.
		 */
		private boolean startedFromStart, noAnimation = false;

		public BaseActivity() {
				// Runs in the constructor, before onCreate and before any view is inflated.
				LocaleDefaults.applyTheme(this);
		}

		/**
		 * Disable the permanent menu key flag so that the overflow menu is shown
		 */
		private void disablePermanentMenuKey() {
			try {
				final ViewConfiguration config = ViewConfiguration.get(this);
				// Reflection clears a private field on the ViewConfiguration; any exception,
				// including a missing field, is ignored.
				final Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

				if (field != null) {
					field.setAccessible(true);
					field.setBoolean(config, false);
				}
			} catch (Exception ex) { // Ignore
			}
		}

		public void startServiceCompat(Intent intent, boolean running) {
				// Example: running false on Android O or later still uses startService; only
				// running true on O or later uses startForegroundService.
				if (!running || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						super.startService(intent);
				} else {
						super.startForegroundService(intent);
				}
		}

		protected void setActionBarTitle(String title) {
				// Themes without an action bar give null, and then each bar helper does nothing.
				ActionBar bar = super.getActionBar();
				if (bar == null) {
					return;
				}
				bar.setTitle(title);
		}

		protected void setHomeButtonEnabled(boolean enabled) {
				ActionBar bar = super.getActionBar();
				if (bar == null) {
					return;
				}
				bar.setHomeButtonEnabled(enabled);
				bar.setDisplayHomeAsUpEnabled(enabled);
		}

		protected abstract boolean interceptBackPressed();

		/**
		 * Finalize the current explicitly and provide result data back to the caller
		 * activity
		 */
		protected boolean finishWithResult(int resultCode, Intent result) {
				// The result is set before finishing so the caller receives it.
				super.setResult(resultCode, result);
				return finishActivity();
		}

		public void setSubtitleRes(int stringRes) {
				setSubtitle(super.getString(stringRes));
		}

		/**
		 * Hide the action bar
		 */
		protected void hideActionBar() {
				ActionBar bar = super.getActionBar();
				if (bar == null) {
					return;
				}
				bar.hide();
		}

		protected void setSubtitle(String subtitle) {
				ActionBar bar = super.getActionBar();
				if (bar == null) {
					return;
				}
				bar.setSubtitle(subtitle);
		}

		/**
		 * Finalize the current explicitly and provide the result code back to the caller
		 * activity
		 */
		protected boolean finishWithResultCode(int resultCode) {
				super.setResult(resultCode);
				return finishActivity();
		}

		/**
		 * Turn on the home button
		 */
		protected void enableHomeUp() {
				setHomeButtonEnabled(true);
		}

		protected void showMessageRes(int resId) {
				showMessage(getString(resId));
		}

		protected void showMessage(final String message) {
			// Show the dialog directly or on the UI thread
			if (Looper.myLooper() == Looper.getMainLooper()) {
				View view = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
				new AlertDialog.Builder(this).setMessage('\n' + message + '\n').setPositiveButton(R.string.label_ok, null).setCustomTitle(view).show();
			} else {
				super.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessage(message);
					}
				});
			}
		}

		protected void hideKeyboardDelayed(int millis) {
			// The focused view is captured now; with nothing focused, no task is scheduled.
			final View focus = getCurrentFocus();
			if (focus == null) {
				return;
			}
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The keyboard is hidden only if the input method is still active for
							// that view when the delay ends.
							if (imm.isActive(focus)) {
								imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
							}
						}
					});
				}
			}, millis);
		}

		/**
		 * Finish the activity, play the back animation unless disabled and remove
		 * the activity from the action queue
		 */
		protected boolean finishActivity() {
				// The transition override comes right after finish so it applies to this exit; the
				// method always returns true so handlers can return its result.
				super.finish();
				if (!noAnimation) {
						super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
				}

				// Only activities that implement ActionQueue.Action are removed from the queue.
				if (this instanceof ActionQueue.Action) {
						ActionQueue.remove((ActionQueue.Action) this);
				}
				return true;
		}

		/**
		 * Call the 'hideKeyboardDelayed' method with delay of 10ms.
		 */
		protected void hideKeyboard() {
				hideKeyboardDelayed(10);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				Intent intent = super.getIntent();
				if (intent != null) {
						startedFromStart = intent.getBooleanExtra("start_from_start", false);
						noAnimation = intent.getBooleanExtra("no_anim", false);
				}

				// Runs on every create, so opening any activity clears the map's closing state.
				ActivityMap.resetAppClosing();

				disablePermanentMenuKey();

				if (!noAnimation) {
						super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
				}
		}

		/**
		 * Return true if this activity was started with the start_from_start extra
		 */
		public boolean isStartedFromStart() {
				return startedFromStart;
		}

		@Override
		public void onBackPressed() {
				// A true result consumes the press and the activity stays open.
				if (interceptBackPressed()) {
					return;
				}
				
				// The back animation and queue removal happen here before the default back
				// handling runs.
				finishActivity();
				super.onBackPressed();
		}

		@Override
		protected void onDestroy() {
				// Cleared only when this is still the current activity, so one that has already
				// registered in its onResume is kept.
				if (AppBase.getCurrentActivity() == this) {
						AppBase.setCurrentActivity(null);
				}
				super.onDestroy();
		}

		@Override
		protected void onPause() {
				AppBase.setCurrentActivity(null);
				super.onPause();
		}

		@Override
		protected void onResume() {
				super.onResume();
				// Registered after super.onResume, so the activity is current only once it has
				// resumed.
				AppBase.setCurrentActivity(this);
		}

		@Override
		public void setTitle(int res) {
				// The title goes to the action bar only, and nothing happens when there is no bar.
				setActionBarTitle(super.getString(res));
		}
}
