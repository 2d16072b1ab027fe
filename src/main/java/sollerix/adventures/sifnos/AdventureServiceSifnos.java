/*
 * Declares this app's adventure service as an empty subclass of the library service.
 */
package sollerix.adventures.sifnos;

import sollerix.lib.maps.data.adventures.tasks.AdventureService;

public class AdventureServiceSifnos extends AdventureService {
}
