/*
 * Holds one user's credentials and profile and mirrors them to and from the Android
 * AccountManager. getInstance builds a single cached instance lazily from the first system account
 * of the configured type, and it stays until clearInstance drops it. toBundle writes the same
 * user-data keys that loadFromAccountManager reads back, so a new field needs both sides changed.
 * Setters normalise some values: the account name and password are trimmed, and null becomes
 * empty.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.PositionUploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Contains user credentials, authentication tokens and some related information like license validation details
 */
public class UserAccount {

    private static UserAccount instance;

    private int version;
    private long created;
    private boolean validated;
    private String accountName = "";
    private String password = "";
    private String authToken = "";
    private String mail = "";
    private String firstName = "";
    private String lastName = "";
    private String[] licenses;

    /**
     * Stored user data is text. A missing key (null) or a non-numeric value makes parsing throw
     * and yields defaultValue; for example, no "KEY_ACCOUNT_VERSION" entry gives version 0.
     */
    private static int getIntUserData(AccountManager manager, Account account, String key, int defaultValue) {
        try {
            return Integer.parseInt(manager.getUserData(account, key));
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Same fallback as getIntUserData, for long values such as the creation time.
     */
    private static long getLongUserData(AccountManager manager, Account account, String key, long defaultValue) {
        try {
            return Long.parseLong(manager.getUserData(account, key));
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns null while no system account of this type exists, and the lookup is repeated on each
     * call until one does.
     */
    public static UserAccount getInstance() {

        if (instance == null) {
            instance = loadFromAccountManager();
        }

        return instance;
    }

    /**
     * Every value is stored as a string, because AccountManager user data holds strings: numbers
     * go through toString, validated becomes "1" or "0", and licenses are joined with ", ". The
     * auth token is written under two keys.
     */
    public static Bundle toBundle(UserAccount account) {

        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountConstants.getAccountType());
        bundle.putString("KEY_ACCOUNT_VERSION", Integer.toString(account.version));
        bundle.putString(AccountManager.KEY_AUTHTOKEN, account.authToken);

        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.getAccountName());
        bundle.putString("USER_ACOUNT_TOKEN", account.authToken);
        bundle.putString("USER_MAIL", account.mail);
        bundle.putString("USER_ACOUNT_NAME_FIRST", account.getFirstName());
        bundle.putString("USER_ACOUNT_NAME_LAST", account.getLastName());
        bundle.putString("USER_CREATED", Long.toString(account.created));
        bundle.putString("USER_VALIDATED", account.validated ? "1" : "0");
        bundle.putString("USER_LICENSES", TextUtils.join(", ", account.getLicenses()));

        return bundle;
    }

    /**
     * Forces the next getInstance to reload from AccountManager and makes the uploader re-read its
     * settings.
     */
    public static void clearInstance() {
        instance = null;
        PositionUploader.loadSettings();
    }

    private static UserAccount loadFromAccountManager() {

        AccountManager manager = AccountManager.get(AppBase.getContext());
        Account[] accounts = manager.getAccountsByType(AccountConstants.getAccountType());

        // Only the first account is read when several exist. Missing user-data keys come back
        // null, so mail, names and token may be null here, while the password falls back to empty.
        if (accounts.length > 0) {
            Account account = accounts[0];
            UserAccount result = new UserAccount();

            result.setAccountName(account.name);
            result.setPassword(manager.getPassword(account));
            result.setVersion(getIntUserData(manager, account, "KEY_ACCOUNT_VERSION", 0));
            result.setAuthToken(manager.getUserData(account, "USER_ACOUNT_TOKEN"));
            result.setMail(manager.getUserData(account, "USER_MAIL"));
            result.setFirstName(manager.getUserData(account, "USER_ACOUNT_NAME_FIRST"));
            result.setLastName(manager.getUserData(account, "USER_ACOUNT_NAME_LAST"));
            result.setCreated(getLongUserData(manager, account, "USER_CREATED",  0));
            result.setValidated("1".equals(manager.getUserData(account, "USER_VALIDATED")) ? true : false);
            result.setLicenses(manager.getUserData(account, "USER_LICENSES"));

            return result;
        }

        return null;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setAccountName(String accountName) {
        if (accountName == null) accountName = "";
        this.accountName = accountName.trim();
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public void setPassword(String password) {
        if (password == null) password = "";
        this.password = password.trim();
    }

    public String getAccountName() {
        if (this.accountName.length() == 0) {
            accountName = this.mail;
        }
        return accountName;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPassword() {
        return password;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getMail() {
        return mail;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLicenses(String licenses) {
        // A null input keeps the current licenses rather than clearing them.
        if (licenses == null) return;
        this.licenses = licenses.split(",");
    }

    public String[] getLicenses() {
        // Never returns null: an unset list becomes an empty array, which toBundle joins to an
        // empty string.
        if (this.licenses == null) {
            this.licenses = new String[0];
        }

        return this.licenses;
    }
}
