/*
 * Answers Android AccountManager requests for this app's account type. Adding an account, and
 * fetching a token that cannot be obtained, both return an intent that opens
 * ActivityAuthentication, which AccountManager then launches. getAuthToken first tries a cached
 * token, then a fetch through AccountConstants.defaultImpl with the stored password, and returns
 * the intent only when both give nothing. confirmCredentials, editProperties and updateCredentials
 * return null, and hasFeatures reports false.
 */
package sollerix.lib.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Account authenticator backed by the Android AccountManager.
 */
public class AuthenticatorImpl extends AbstractAccountAuthenticator {

    private final Context context;

    public AuthenticatorImpl(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * No account is created here; the bundle carries an intent holding the authenticator response,
     * so AccountManager starts ActivityAuthentication with it.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

        final Intent intent = new Intent(context, ActivityAuthentication.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        // Only the "Normal" token type is served; any other type gets an error-message bundle
        // instead of a token or an intent.
        if (!authTokenType.equals("Normal")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager am = AccountManager.get(context);
        String authToken = am.peekAuthToken(account, authTokenType);

        // A fetch is tried only when no token is cached and a password is stored. A thrown
        // exception is printed and leaves the token empty, which falls through to the sign-in
        // intent.
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            if (password != null) {
                try {
                    authToken = AccountConstants.defaultImpl.fetchAuthToken(account.name, password, null, authTokenType);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // No token could be obtained, so the caller gets an intent that opens
        // ActivityAuthentication for this account.
        final Intent intent = new Intent(context, ActivityAuthentication.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The "Normal" type is labelled with the account description string; any other type is
        // echoed back unchanged.
        return ("Normal".equals(authTokenType)) ? context.getString(AccountConstants.accountDescriptionRes) : authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Reports false for every feature list, including an empty one.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

}
