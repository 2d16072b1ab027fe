/*
 * Holds authentication constants shared in this package: the account type is read once from a
 * string resource and cached, while the description resource and the default AuthProvider are used
 * by AuthenticatorImpl.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.R;

public class AccountConstants {

    private static String cachedAccountType;
    static final int accountDescriptionRes = R.string.account_description;
    static final AuthProvider defaultImpl = new DefaultAuthProvider();

    public static String getAccountType() {
        if (cachedAccountType == null) {
            cachedAccountType = AppBase.getContext().getString(R.string.account_name);
        }
        return cachedAccountType;
    }
}
