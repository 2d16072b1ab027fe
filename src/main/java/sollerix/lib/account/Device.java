/*
 * Enumerates device platforms, each constant carrying a fixed integer code.
 */
package sollerix.lib.account;

public class Device
{
    public static enum DeviceType
    {
        Unknown(0),

        iOS(1),
        Android(2),
        ;

        private int code;

        DeviceType(int code)
        {
            this.code = code;
        }
    }
}
