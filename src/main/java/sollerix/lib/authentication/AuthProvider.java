// Source of auth tokens for the account authenticator (AuthenticatorImpl).
package sollerix.lib.authentication;

/**
 * Signs an account in on the account server and returns its auth token.
 */
public interface AuthProvider {

    /**
     * mail may be null, and then the account name is sent as the request id. Returns null or an
     * empty string when the server refuses the sign-in.
     */
    String fetchAuthToken(String accountName, String password, String mail, String authTokenType) throws Exception;
}
