/*
 * Lets the user register a new account or log in to an existing one against the configured account
 * server, and on success stores the result as the system account. Button taps go to submitRegister
 * or submitLogin, which validate the form and build a UserAccount; register or login then posts a
 * JsonRequest and, on an "ok" reply, calls replaceAccount. replaceAccount removes any previously
 * stored system account before saveAccount adds the new one and finishes with RESULT_OK.
 * currentAccount, loaded in onCreate, decides whether a removal is needed.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.PositionUploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Activity that provides an interface to register or login to an account within the target application.
 */
public class ActivityAuthentication extends BaseActivity {

    private UserAccount currentAccount;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText mailField;
    private EditText passwordField;
    private EditText passwordVerifyField;
    private boolean registerMode;

    /**
     * Posts the mail and password as a "login" request. Only a reply with status OK and a JSON
     * "response" of "ok" leads to storing the account, with the first and last names taken
     * URL-decoded from the reply's "data" object, since the form holds only mail and password in
     * this mode.
     */
    private void login(final UserAccount account) {

        JsonRequest r = new JsonRequest(account.getMail(), "login");
        r.put("password", account.getPassword());

        WebClient wc = new WebClient();
        wc.setCallback(new WebClient.ResponseCallback() {

            @Override
            public void onResponse(WebResponse response) {
                try {
                    if (response.getStatus() == WebResponse.StatusCodeType.OK) {

                        JSONObject obj = new JSONObject(response.getBody());
                        String status = obj.getString("response");

                        if (status.equals("ok")) {
                            JSONObject data = obj.getJSONObject("data");
                            account.setLastName(WebClient.urlDecode(data.getString("lastName")));
                            account.setFirstName(WebClient.urlDecode(data.getString("firstName")));
                            replaceAccount(account);
                        }
                        else if (status.equals("error")) {
                            // An "error" reply shows the server's message only when it is
                            // non-empty; any other status or response value leaves the screen
                            // unchanged.
                            String msg = obj.getString("message");
                            if (msg.length() > 0) {
                                showMessage(msg);
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Malformed JSON or a missing key lands here and is only printed, so the user
                    // sees no feedback.
                    ex.printStackTrace();
                }
            }
        });

        wc.requestWithParams(Shared.AppConfig.getAccountConfig().getUrl(), r);
    }

    /**
     * Whitespace-only input counts as empty: the field's error message is shown, focus moves to
     * that field, and false stops the caller's submit.
     */
    private boolean validateField(EditText e, int errorMsg) {

        if (e.getText().toString().trim().length() == 0) {
            super.showMessageRes(errorMsg);
            e.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Same reply handling as login, but the account is stored as entered, since the request
     * already carried both names and the reply's data is not read.
     */
    private void register(final UserAccount account) {

        JsonRequest r = new JsonRequest(account.getMail(), "register");
        r.put("password", account.getPassword());
        r.put("firstName", account.getFirstName());
        r.put("lastName", account.getLastName());

        WebClient wc = new WebClient();
        wc.setCallback(new WebClient.ResponseCallback() {

            @Override
            public void onResponse(WebResponse response) {
                try {
                    if (response.getStatus() == WebResponse.StatusCodeType.OK) {

                        JSONObject obj = new JSONObject(response.getBody());
                        String status = obj.getString("response");

                        if (status.equals("ok")) {
                            replaceAccount(account);
                        }
                        else if (status.equals("error")) {
                            String msg = obj.getString("message");
                            if (msg.length() > 0) {
                                showMessage(msg);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        wc.requestWithParams(Shared.AppConfig.getAccountConfig().getUrl(), r);
    }

    /**
     * Register mode shows the two name frames and hides the edit frame; member mode does the
     * reverse.
     */
    private void setRegisterMode(boolean registerEnabled) {

        this.registerMode = registerEnabled;
        View frameNew1 = super.findViewById(R.id.frameNew1);
        View frameNew2 = super.findViewById(R.id.frameNew2);
        View frameEdit = super.findViewById(R.id.frameEdit);

        if (this.registerMode) {
            frameNew1.setVisibility(View.VISIBLE);
            frameNew2.setVisibility(View.VISIBLE);
            frameEdit.setVisibility(View.GONE);
        }
        else {
            frameNew1.setVisibility(View.GONE);
            frameNew2.setVisibility(View.GONE);
            frameEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When a previous account was loaded, its system account with the same name is removed first,
     * and saving waits for the asynchronous removal callback. The early return keeps saveAccount
     * from running twice. If no match exists, or there was no previous account, the new one is
     * saved at once.
     */
    private void replaceAccount(final UserAccount account) {

        if (currentAccount != null) {
            AccountManager am = AccountManager.get(this);
            Account[] acts = am.getAccountsByType(AccountConstants.getAccountType());
            Account toRemove = null;

            for (Account existing : acts) {
                if (existing.name.equals(currentAccount.getAccountName())) {
                    toRemove = existing;
                    break;
                }
            }
            if (toRemove != null) {
                am.removeAccount(toRemove, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        try {
                            // Saving happens only when removal reports true. The cached
                            // UserAccount is cleared first, so later getInstance calls reload from
                            // AccountManager instead of returning the removed account.
                            if (future.getResult()) {
                                UserAccount.clearInstance();
                                saveAccount(account);
                            }
                        }
                        catch (Exception ex) {
                            //ignore
                        }
                    }
                }, null);
                return;
            }
        }

        saveAccount(account);
    }

    /**
     * Adds the system account under the account name with the password and the bundled user data.
     * It then runs the app registration, reloads the uploader settings and closes the activity
     * with RESULT_OK. currentAccount is updated first so that a later replace removes this
     * account.
     */
    private void saveAccount(UserAccount account) {
        currentAccount = account;
        Bundle data = UserAccount.toBundle(account);
        Intent intent = new Intent();
        intent.putExtras(data);
        final Account acc = new Account(account.getAccountName(), AccountConstants.getAccountType());
        AccountManager.get(this).addAccountExplicitly(acc, account.getPassword(), data);
        AppBase.getInstance().createRegistration().register();
        PositionUploader.loadSettings();
        super.finishWithResultCode(Activity.RESULT_OK);
    }

    /**
     * Fields are checked in form order and the first empty one stops the submit, so only one
     * message appears at a time.
     */
    private void submitRegister() {

        UserAccount account = new UserAccount();

        if (!validateField(firstNameField, R.string.msg_no_first_name)) return;
        if (!validateField(lastNameField, R.string.msg_no_last_name)) return;
        if (!validateField(mailField, R.string.msg_no_mail)) return;
        if (!validateField(passwordField, R.string.msg_no_password1)) return;
        if (!validateField(passwordVerifyField, R.string.msg_no_password2)) return;

        String pw1 = passwordField.getText().toString();
        String pw2 = passwordVerifyField.getText().toString();

        // Passwords are compared untrimmed, so "abc " and "abc" count as a mismatch even though
        // setPassword would trim both to "abc".
        if (!pw1.equals(pw2)) {
            super.showMessageRes(R.string.msg_passwords_missmatch);
            return;
        }

        account.setFirstName(firstNameField.getText().toString());
        account.setLastName(lastNameField.getText().toString());
        account.setMail(mailField.getText().toString());
        account.setPassword(pw1);

        register(account);
    }

    /**
     * Login needs only mail and password; the name fields are not read here.
     */
    private void submitLogin() {

        UserAccount account = new UserAccount();

        if (!validateField(mailField, R.string.msg_no_mail)) return;
        if (!validateField(passwordField, R.string.msg_no_password1)) return;

        String pw = passwordField.getText().toString();

        account.setMail(mailField.getText().toString());
        account.setPassword(pw);

        login(account);
    }

    @Override
    protected boolean interceptBackPressed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.currentAccount = UserAccount.getInstance();

        super.setTitle(R.string.sollerix);
        Intent intent = super.getIntent();
        // A missing intent or extra counts as false, which shows the no-account layout and returns
        // before any field is bound, so the form is reachable only when this extra is true. The
        // intents built by AuthenticatorImpl do not set it.
        boolean settingsMode = intent != null ? intent.getBooleanExtra("args_from_settings", false) : false;

        if (!settingsMode) {
            super.setContentView(R.layout.activity_no_account);
            return;
        }

        super.setContentView(R.layout.activity_account);
        super.findViewById(R.id.linkMember).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRegisterMode(false);
            }
        });
        super.findViewById(R.id.linkRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRegisterMode(true);
            }
        });
        super.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegister();
            }
        });
        super.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });

        this.firstNameField = (EditText) super.findViewById(R.id.txtNameFirst);
        this.lastNameField = (EditText) super.findViewById(R.id.txtNameLast);
        this.mailField = (EditText) super.findViewById(R.id.txtMail);
        this.passwordField = (EditText) super.findViewById(R.id.txtPassword);
        this.passwordVerifyField = (EditText) super.findViewById(R.id.txtPasswordVerify);

        // The form always starts in login mode, whether or not an account exists.
        setRegisterMode(false);

        if (currentAccount == null) return;

        // Pre-fills the form from the stored account; both password fields get the same value, so
        // a register submit passes the match check unchanged.
        this.firstNameField.setText(currentAccount.getFirstName());
        this.lastNameField.setText(currentAccount.getLastName());
        this.mailField.setText(currentAccount.getMail());
        this.passwordField.setText(currentAccount.getPassword());
        this.passwordVerifyField.setText(currentAccount.getPassword());
    }
}
