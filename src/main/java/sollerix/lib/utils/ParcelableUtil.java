/*
 * Abstract Parcelable base that declares nothing, so each subclass supplies describeContents and
 * writeToParcel itself.
 */
package sollerix.lib.utils;

import android.os.Parcelable;

public abstract class ParcelableUtil implements Parcelable {

}
