package sollerix.lib.maps.providers;

import org.oscim.tiling.source.a_2;
import org.oscim.tiling.source.b;
import org.oscim.tiling.source.e;
import org.oscim.tiling.source.f;

/**
 * Passes source, decoder and cache straight to the superclass and adds nothing else.
 */
public class BasicTileSource extends e {

    public BasicTileSource(f tileSource, b tileDecoder, a_2 tileCache) {
        super(tileSource, tileDecoder, tileCache);
    }
}
