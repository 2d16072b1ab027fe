/*
 * Declares this app's tile download service as an empty subclass of the library service.
 */
package sollerix.adventures.sifnos;

import sollerix.lib.download.TileDownloadService;

public class TileDownloadServiceSifnos extends TileDownloadService {
}
