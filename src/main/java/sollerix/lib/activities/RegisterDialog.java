package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog to register a user account.
 *
 *
 */
public class RegisterDialog extends DialogFragment
{

	/**
	 * Listener for getting registration events
	 *
	 *
	 */
	public interface RegisterListener
	{
		void onRegistrationSucceeded();
	}

	private TextView infoText;
	private LinearLayout loginForm;
	private TextView emailField;
	private TextView passwordField;
	private FrameLayout waitFrame;
	private Button positiveButton;
	private Button negativeButton;

	private Activity activity;
	private int infoResId;
	private RegisterListener listener;
	private String infoHtml;
	private int state;

	/**
	 * Handle clicks on positive button. First click switches the visible dialog
	 * to the form (login / register), second click will trigger the action
	 */
	private void onPositiveClicked()
	{
		if (state == 0)
			showForm();
		else
			register();
	}

	/**
	 * Handle the results of the registration
	 *
	 * @param account
	 * @param isSuccess
	 */
	private void onRegistrationFinished(UserAccount account, boolean isSuccess)
	{
		// The form is shown again in either case, so a failed attempt leaves the entered values
		// for a retry.
		setState(1); // show the form again
		if (isSuccess)
		{
			if (listener != null)
				listener.onRegistrationSucceeded();

			super.dismiss();
		}
	}

	/**
	 * Enables or disables the button.
	 *
	 * @param button
	 * @param isEnabled
	 */
	private void setButtonEnabled(Button button, boolean isEnabled)
	{
		// The buttons are only fetched in onStart. setState(0) runs earlier in onCreateDialog,
		// while they are still null.
		if (button == null)
			return;
		button.setEnabled(isEnabled);
	}

	/**
	 * Show the message
	 *
	 * @param message
	 *            The text to show
	 */
	private void showMessage(String message)
	{
		AlertDialog.Builder builder;
		View v = DialogTitles.createTitleView(activity.getLayoutInflater(),
				R.drawable.ic_launcher, super.getString(R.string.app_name));

		builder = new AlertDialog.Builder(activity);
		// Blank lines around the text pad the message inside the alert.
		builder.setMessage("\n" + message + "\n");
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setCustomTitle(v);
		builder.show();
	}

	/**
	 * Show the login form instead of the dialog text
	 */
	private void showForm()
	{
		setState(1);
	}

	private void setState(int newState)
	{
		state = newState;
		if (state == 0)
		{
			// initial state -> display the text (visible is default)
			infoText.setVisibility(View.VISIBLE);
			loginForm.setVisibility(View.GONE);
		} else if (state == 1)
		{
			// input -> display the form
			infoText.setVisibility(View.GONE);
			loginForm.setVisibility(View.VISIBLE);
		} else
		{ // state == 2
			// wait -> display the wait animation
			infoText.setVisibility(View.GONE);
			loginForm.setVisibility(View.GONE);
			waitFrame.setVisibility(View.VISIBLE);
			setButtonEnabled(positiveButton, false);
			setButtonEnabled(negativeButton, false);
			return;
		}

		waitFrame.setVisibility(View.GONE);
		setButtonEnabled(positiveButton, true);
		setButtonEnabled(negativeButton, true);
	}

	/**
	 * Register the new user
	 */
	private void register()
	{
		String email = emailField.getText().toString();
		// On an empty field a message is shown and the state stays at 1, so the form remains
		// visible.
		if (email.length() == 0)
		{
			showMessageResource(R.string.msg_email); // email address is missing
			return;
		}

		String password = passwordField.getText().toString();
		if (password.length() == 0)
		{
			showMessageResource(R.string.msg_no_password1); // password is
																// missing
			return;
		}

		final UserAccount account;

		// Switches to the wait state before the account request is made, which blocks both buttons
		// while the request is running.
		setState(2);

		account = new UserAccount(email, password);
		account.login(new UserAccount.LoginListener()
		{
			@Override
			public void onResult(boolean isSuccess)
			{
				onRegistrationFinished(account, isSuccess);
			}

			@Override
			public void onError(int resId)
			{
				showMessageResource(resId);
			}

			@Override
			public void onMessage(String message)
			{
				showMessage(message);
			}
		});
	}

	/**
	 * Open the user enter dialog with a message
	 *
	 * @param textResId
	 *            The resource id of the message to show
	 */
	private void showMessageResource(int textResId)
	{
		showMessage(super.getString(textResId));
	}

	/**
	 * Sets the id to determine which text to show in the info dialog.
	 */
	public void setInfoResId(int infoResId)
	{
		this.infoResId = infoResId;
	}

	public void setListener(RegisterListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		this.activity = super.getActivity();
		Shared.lockOrientation(this.activity); // lock the orientation of the
												// screen
		if (infoHtml == null)
			this.infoHtml = this.infoResId == 0 ? ""
					: this.activity
							.getString(this.infoResId);

		LayoutInflater inflater = LayoutInflater.from(this.activity);

		View dlgLayout = inflater.inflate(R.layout.dialog_register, null);

		// initialize references to GUI elements
		infoText = (TextView) dlgLayout.findViewById(R.id.txtInfo);
		infoText.setText(Html.fromHtml(infoHtml));
		// Makes links inside the HTML info text clickable.
		infoText.setMovementMethod(LinkMovementMethod.getInstance());

		emailField = (TextView) dlgLayout.findViewById(R.id.txtMail);
		passwordField = (TextView) dlgLayout.findViewById(R.id.txtPassword);
		loginForm = (LinearLayout) dlgLayout
				.findViewById(R.id.frameLogin);
		waitFrame = (FrameLayout) dlgLayout.findViewById(R.id.frameWait);

		// initialize the form
		setState(0);

		// setup the dialog box
		builder = new AlertDialog.Builder(this.activity);
		builder.setView(dlgLayout);
		// The listener is null on purpose. onStart installs the handler that keeps the dialog open
		// across the two-step click.
		builder.setPositiveButton(R.string.label_register, null);
		builder.setNegativeButton(R.string.label_close,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						RegisterDialog.this.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event)
			{
				// Consumes the release of the back key, so back does not close the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP)
				{
					// back button action
					return true;
				}

				return false;
			}
		});
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name)));

		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	public void onDismiss(DialogInterface dialog)
	{
		// Releases the orientation lock taken in onCreateDialog.
		Shared.unlockOrientation(this.activity);
		super.onDismiss(dialog);
	}

	public void onStart()
	{
		super.onStart();

		AlertDialog dlg = (AlertDialog) super.getDialog();
		if (dlg == null)
			return;

		this.positiveButton = dlg
				.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the listener stops the default auto-dismiss. The first click opens the form,
		// and the second starts registration.
		this.positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RegisterDialog.this.onPositiveClicked();
			}
		});

		this.negativeButton = dlg
				.getButton(DialogInterface.BUTTON_NEGATIVE);
	}
}
