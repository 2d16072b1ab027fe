/*
 * Declares this app's boot receiver as an empty subclass of the library receiver.
 */
package sollerix.adventures.sifnos;

import sollerix.lib.BootReceiver;

public class BootReceiverSifnos extends BootReceiver {
}
