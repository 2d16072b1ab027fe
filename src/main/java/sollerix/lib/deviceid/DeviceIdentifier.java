// The device's identity as the servers know it: the Android id, its encoded form and the stored product code.
package sollerix.lib.deviceid;

import sollerix.lib.AppBase;
import sollerix.lib.utils.Hashing;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class DeviceIdentifier {

	/**
	 * Name of the preference holding the product code the servers issued for this device.
	 */
	private static final String storedCodeKey = "deviceProductCode";

	/**
	 * The platform's ANDROID_ID; "" when the device reports none.
	 */
	public static String getAndroidId() {
		String id = Settings.Secure.getString(AppBase.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * The SHA-1 of the package name and the Android id, so the raw id never leaves the device.
	 */
	public static String getEncodedId(Context context) {
		return Hashing.sha1Hex(context.getPackageName() + getAndroidId());
	}

	/**
	 * The stored product code, 0 when none was stored.
	 */
	public static int readStoredCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(storedCodeKey, 0);
	}
}
