/*
 * Texture bucket that, when a bitmap is set, writes one rectangle of four vertices covering width
 * × height into the vertex buffer during compile and then uploads its textures. Each vertex holds
 * six shorts: scaled x and y, two -1 values and a texture coordinate pair. clear drops the bitmap,
 * after which compile writes nothing.
 */
package sollerix.lib.maps.layers;

import java.nio.ShortBuffer;

import org.oscim.renderer.bucket.TextureBucket;

public class TnBitmapBucket extends TextureBucket
{
    private org.oscim.backend.canvas.Bitmap bitmap;

    private short[] vertices;
    private int width, height;

    /**
     * Positions are scaled by COORD_SCALE and truncated to short, e.g. width 64 becomes 64 ×
     * COORD_SCALE.
     */
    private void writeQuad(ShortBuffer vbuffer)
    {
        final short[] vertices = this.vertices;

        // x/y
        short width = (short) (this.width * org.oscim.renderer.MapRenderer.COORD_SCALE);
        short height = (short) (this.height * org.oscim.renderer.MapRenderer.COORD_SCALE);

        // four vertices, each: x, y, -1, -1, texture u, texture v
        vertices[0] = 0;
        vertices[1] = 0;
        vertices[2] = -1;
        vertices[3] = (short) -1;
        vertices[4] = 0;
        vertices[5] = 0;

        vertices[6] = 0;
        vertices[7] = height;
        vertices[8] = -1;
        vertices[9] = (short)-1;
        vertices[10] = 0;
        vertices[11] = 1;

        vertices[12] = width;
        vertices[13] = 0;
        vertices[14] = -1;
        vertices[15] = (short)-1;
        vertices[16] = 1;
        vertices[17] = 0;

        vertices[18] = width;
        vertices[19] = height;
        vertices[20] = -1;
        vertices[21] = (short)-1;
        vertices[22] = 1;
        vertices[23] = 1;

        // Offset in bytes, two per short, taken before the put so it points at this quad's first
        // vertex; e.g. position 48 gives 96.
        this.vertexOffset = vbuffer.position() * 2;
        vbuffer.put(vertices);
    }
    @Override
    protected void clear() {
        super.clear();
        if (this.bitmap == null)
            return;
        this.bitmap = null;
    }
    @Override
    protected void compile(ShortBuffer vbuffer, ShortBuffer ibuffer) {
        // Without a bitmap no vertices are written and no texture is uploaded.
        if (this.bitmap == null) {
            return;
        }
        writeQuad(vbuffer);
        textures.upload();
    }
    public static final class Renderer {
        /**
         * Six indices, three per triangle for the two triangles of a quad.
         */
        public static final int INDICES_PER_SPRITE = 6;
    }

    protected TnBitmapBucket() {
        super((byte) 0);
    }
}
