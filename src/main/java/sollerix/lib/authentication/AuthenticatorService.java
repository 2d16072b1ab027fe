// Bound service that hands AuthenticatorImpl to Android's AccountManager.
package sollerix.lib.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared in the manifest with the android.accounts.AccountAuthenticator action and meta-data.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AuthenticatorImpl(this).getIBinder();
    }
}
