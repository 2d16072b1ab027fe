/*
 * Robolectric tests that drive ActivityAuthentication through its register and sign-in forms
 * against the stub server, and query AuthenticatorService through its binder as AccountManager
 * would. Each test starts from an initialised app, the stub server in the server setting, and no
 * cached UserAccount. Helpers open the screen, fill and submit the forms, read the latest alert
 * message, and poll until the work that finishes off the main thread is done. The tests check the
 * stored account, each form check's refusal message, and the authenticator's token, error and
 * sign-in intent answers.
 */
package sollerix.lib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.TestApp;
import sollerix.lib.authentication.AccountConstants;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.AuthenticatorService;
import sollerix.lib.authentication.UserAccount;

/** Sign-in and registration against the account server, and the account authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void init() throws Exception {
		AppBase.getInstance().init();
		TestApp.useStubServer();
		UserAccount.clearInstance(); // the account of an earlier test, cached in the shared sandbox
	}

	/**
	 * Polls up to 100 rounds, idling the main looper and sleeping 50 ms each round, which gives
	 * about 5 s of real time. It then asserts, so a condition that never holds fails the test
	 * instead of passing silently.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The sign-in screen as the account settings open it. */
	private static ActivityAuthentication open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAuthentication.class);
		intent.putExtra("args_from_settings", true);
		return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the register form and submits it. */
	private static ActivityAuthentication register(String first, String mail, String pw, String pw2) {
		ActivityAuthentication a = open();
		// The register link switches the same screen to its register form before the fields are
		// filled.
		a.findViewById(R.id.linkRegister).performClick();
		fill(a, R.id.txtNameFirst, first);
		// The last name is fixed; the sign-in test later reads "Doe" back from the account the
		// server returns.
		fill(a, R.id.txtNameLast, "Doe");
		fill(a, R.id.txtMail, mail);
		fill(a, R.id.txtPassword, pw);
		fill(a, R.id.txtPasswordVerify, pw2);
		a.findViewById(R.id.btnRegister).performClick();
		return a;
	}

	private static ActivityAuthentication login(String mail, String pw) {
		ActivityAuthentication a = open();
		fill(a, R.id.txtMail, mail);
		fill(a, R.id.txtPassword, pw);
		a.findViewById(R.id.btnLogin).performClick();
		return a;
	}

	private static String lastMessage() {
		// Trimmed so that blank padding around the dialog's text doesn't break the comparison with
		// the string resource.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	@Test
	public void registerThenSignInStoresTheAccount() throws Exception {
		ActivityAuthentication a = register("Jane", "jane@example.org", "secret", "secret");
		// The screen finishes with RESULT_OK only after the server has answered, so the test waits
		// before reading the cached account.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("jane@example.org", UserAccount.getInstance().getMail());

		// The account is removed from AccountManager and the cached one is dropped, so the names
		// checked after sign-in must come back from the server.
		AccountManager manager = AccountManager.get(a);
		manager.removeAccountExplicitly(manager.getAccountsByType(AccountConstants.getAccountType())[0]);
		UserAccount.clearInstance();
		ActivityAuthentication b = login("jane@example.org", "secret");
		waitFor(b::isFinishing);
		UserAccount account = UserAccount.getInstance();
		assertEquals("Jane", account.getFirstName());
		assertEquals("Doe", account.getLastName());
	}

	@Test
	public void blankFieldsMismatchAndServerRefusalStoreNoAccount() throws Exception {
		// Each case breaks one check and pairs with the refusal at the same index. The four breaks
		// are a blank first name, an empty mail, an empty repeat password, and a repeat password
		// with a trailing space, which then differs.
		String[][] cases = { { " ", "a@example.org", "pw", "pw" }, { "Al", "", "pw", "pw" },
				{ "Al", "a@example.org", "pw", "" }, { "Al", "a@example.org", "pw", "pw " } };
		int[] refusals = { R.string.msg_no_first_name, R.string.msg_no_mail, R.string.msg_no_password2,
				R.string.msg_passwords_missmatch };
		for (int i = 0; i < cases.length; i++) {
			ActivityAuthentication a = register(cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			assertEquals(a.getString(refusals[i]), lastMessage());
			// A refused form leaves the screen open.
			assertFalse(a.isFinishing());
		}
		// An empty password is refused at once, so its message is read without waiting.
		login("a@example.org", "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_no_password1), lastMessage());
		// An unknown mail does reach the stub server. The test waits for the server's refusal
		// text, and afterwards no account may be cached.
		ActivityAuthentication a = login("nobody@example.org", "pw");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& lastMessage().equals("Wrong mail address or password"));
		assertFalse(a.isFinishing());
		assertNull(UserAccount.getInstance());
	}

	/** What the authenticator answers through its service, as AccountManager would receive it. */
	private static Bundle ask(IAccountAuthenticator authenticator, Account account, String type) throws Exception {
		// A one-element array holds the answer, because the anonymous response can only capture
		// effectively final locals. An error stores an empty Bundle, so callers still get a
		// non-null result.
		Bundle[] answer = new Bundle[1];
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) { answer[0] = result; }
			public void onRequestContinued() { }
			public void onError(int code, String message) { answer[0] = new Bundle(); }
		};
		// A null account asks for a new account of the given type; otherwise a token of that type
		// is requested for the account.
		if (account == null)
			authenticator.addAccount(response, type, "Normal", null, new Bundle());
		else
			authenticator.getAuthToken(response, account, type, new Bundle());
		// Read straight after the call, so an answer sent later through onResult would leave this
		// null.
		return answer[0];
	}

	@Test
	public void authenticatorServiceGivesTheServersTokenElseTheSignInScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		waitFor(register("Jane", "joan@example.org", "secret", "secret")::isFinishing);
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
				.buildService(AuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		AccountManager manager = AccountManager.get(app);
		Account account = manager.getAccountsByType(AccountConstants.getAccountType())[0];

		// Type "Normal" yields the account name and a token longer than ten characters; any other
		// type gets an error message.
		Bundle token = ask(authenticator, account, "Normal");
		assertEquals("joan@example.org", token.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertTrue(token.getString(AccountManager.KEY_AUTHTOKEN).length() > 10);
		assertEquals("invalid authTokenType", ask(authenticator, account, "Other").getString(AccountManager.KEY_ERROR_MESSAGE));

		// With a wrong stored password there is no token. Instead the answer holds an intent to
		// the sign-in screen with the account's name as an extra.
		manager.setPassword(account, "wrong");
		Intent signIn = ask(authenticator, account, "Normal").getParcelable(AccountManager.KEY_INTENT);
		assertEquals(ActivityAuthentication.class.getName(), signIn.getComponent().getClassName());
		assertEquals("joan@example.org", signIn.getStringExtra("ACCOUNT_NAME"));

		// The add-account intent opens the sign-in screen in a form that has no login button,
		// which the null lookup checks.
		Intent add = ask(authenticator, null, AccountConstants.getAccountType()).getParcelable(AccountManager.KEY_INTENT);
		ActivityAuthentication screen = Robolectric.buildActivity(ActivityAuthentication.class, add).setup().get();
		assertNull(screen.findViewById(R.id.btnLogin));
	}
}
