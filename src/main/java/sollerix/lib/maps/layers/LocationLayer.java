/*
 * Draws a location marker from a bitmap with its own GL program, and keeps the map redrawing while
 * a position is being shown. setPosition stores the location as Mercator x/y and starts a posted
 * task that re-renders the map; disabling the layer, including updateLocation(null), stops that
 * task. The constructor stores the bitmap and its cell size and marks the bucket unbuilt. On the
 * next update the renderer compiles the shader, builds a BitmapBucket and uploads it. Each update
 * then clamps the stored position into the view box, converts it to a screen point and decides
 * whether it is in view; render draws only in that case.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.core.MercatorProjection;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.FastMath;

/***
 * Draws the current location from a pre-rendered bitmap.
 * */
public class LocationLayer extends org.oscim.layers.Layer {
    /***
     * The renderer.
     * */
    public class LocationRenderer extends org.oscim.renderer.LayerRenderer {
        /**
         * Holds the BitmapBucket built in update; it is cleared and refilled each time bucketBuilt
         * is false.
         */
        public final org.oscim.renderer.bucket.RenderBuckets bucketRenderer = new org.oscim.renderer.bucket.RenderBuckets();

        /**
         * Indicates if the Marker is currently on a visible part of the map.
         */
        private boolean inView;

        /**
         * Both are filled by initShader. mvpLocation is the uniform that applyMatrix writes the
         * final matrix into.
         */
        private int programHandle;
        private int mvpLocation;
        private boolean animating;
        /**
         * screenPoint is written at the end of update in map coordinates and read by applyMatrix.
         * tmpPoint is scratch space for the viewport conversion.
         */
        private final org.oscim.core.Point screenPoint = new org.oscim.core.Point();
        private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
        /**
         * Refilled on every update with the viewport's bounding box, against which the location is
         * clamped.
         */
        private final org.oscim.core.Box bounds = new org.oscim.core.Box();

        public LocationRenderer(org.oscim.map.Map mapView) {
        }

        /**
         * Returns at once when the state is unchanged, so repeated setPosition calls keep a single
         * task running. Switching off only clears the flag, and the running task stops at its next
         * run. Switching on posts a new task.
         */
        private void setAnimating(boolean b) {
            if (animating == b)
                return;
            animating = b;
            if (!animating)
                return;

            Runnable task = new Runnable() {
                private long lastTime;

                @Override
                public void run() {
                    if (!animating)
                        return;

                    // The task re-posts itself before asking for a render. Because of Math.min the
                    // delay never exceeds 50 ms.
                    long now = SystemClock.elapsedRealtime();
                    long diff = now - lastTime;
                    LocationLayer.this.mMap.postDelayed(this, Math.min(50, diff));

                    LocationLayer.this.mMap.render();
                }
            };

            // The first run happens 50 ms after animation is switched on.
            LocationLayer.this.mMap.postDelayed(task, 50);
        }

        /**
         * The vertex shader scales a_pos by u_scale and u_phase. The fragment shader shades by 1 -
         * length(v_tex), so colour fades toward the edge, and it uses a banded, direction-weighted
         * variant when u_dir is non-zero.
         */
        private boolean initShader() {
            int shader = org.oscim.renderer.GLShader.createProgram(
                    "precision mediump float;"
                    + "uniform mat4 u_mvp;"
                    + "uniform float u_phase;"
                    + "uniform float u_scale;"
                    + "attribute vec2 a_pos;"
                    + "varying vec2 v_tex;"
                    + "void main() {"
                    + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
                    + "  v_tex = a_pos;"
                    + "}"

                    ,
                    "precision mediump float;"
                            + "varying vec2 v_tex;"
                            + "uniform float u_scale;"
                            + "uniform float u_phase;"
                            + "uniform vec2 u_dir;"
                            + "void main() {"
                            + "  float len = 1.0 - length(v_tex);"
                            + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
                            + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;"
                            + "  } else {"
                            + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
                            + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
                            + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
                            + "  vec2 dir = normalize(v_tex);"
                            + "  float d = 1.0 - dot(dir, u_dir); "
                            + "  d = clamp(step(0.5, d), 0.4, 0.7);"
                            + "  a = d * (a - (b + c)) + c;"
                            + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;}"
                            + "}"
            );

            // A zero handle means the program failed to build; programHandle and mvpLocation then
            // keep their previous values.
            if (shader == 0)
                return false;

            programHandle = shader;
            mvpLocation = GLES20.glGetUniformLocation(shader, "u_mvp");

            return true;
        }

        /**
         * Synchronizes on both the renderer and the bitmap so the bitmap cannot change while the
         * buckets compile. The result of compile(true) decides readiness.
         */
        protected synchronized void uploadBitmap() {
            if (canvas == null)
                return;
            synchronized (canvas) {
                setReady(bucketRenderer.compile(true));
            }
        }

        /**
         * The translation is the distance from the viewport centre to screenPoint in map units,
         * scaled to pixels by Tile.SIZE times the zoom scale, then moved back by four cells on
         * each axis. Example: a 96×96 bitmap gives 16-pixel cells, so the marker shifts by 64
         * pixels on x and y.
         */
        protected void applyMatrix(GLMatrix matrix, GLViewport v, boolean clip, float scale) {
            double dx = screenPoint.x - v.pos.x;
            double dy = screenPoint.y - v.pos.y;
            dx = dx * (org.oscim.core.Tile.SIZE * v.pos.scale) - 4 * cellWidth;
            dy = dy * (org.oscim.core.Tile.SIZE * v.pos.scale) - 4 * cellHeight;
            v.mvp.setTransScale((float) dx, (float) dy, 1);
            // The clip flag chooses the view-projection matrix (true) or the view matrix (false).
            v.mvp.multiplyLhs(clip ? v.viewproj : v.view);
            v.mvp.setAsUniform(mvpLocation);
        }

        @Override
        public void update(GLViewport v) {
            // setCanvas clears bucketBuilt, so the shader and bucket are rebuilt here during the
            // render pass, where GL calls are made.
            if (!bucketBuilt) {
                bucketBuilt = true;
                initShader();
                bucketRenderer.clear();
                if (LocationLayer.this.canvas != null) {
                    BitmapBucket bb = new BitmapBucket(true);
                    bb.setBitmap(canvas, cellWidth, cellHeight);
                    bucketRenderer.set(bb);
                    // Sets the flag so the new bucket is compiled in this same update.
                    updatePending = true;
                }
            }
            if (updatePending) {
                updatePending = false;
                uploadBitmap();
            }
            // A disabled layer is marked not ready and skips the position work, so the marker is
            // not drawn.
            if (!LocationLayer.this.isEnabled()) {
                setReady(false);
                return;
            }
            setReady(true);
            final int width = LocationLayer.this.mMap.getWidth();
            final int height = LocationLayer.this.mMap.getHeight();
            v.getBBox(bounds, 0);
            double mapX = mapPosition.x;
            double mapY = mapPosition.y;
            // A location outside the view box is clamped to its nearest edge before it is
            // converted to screen coordinates.
            if (!bounds.contains(mapPosition)) {
                mapX = FastMath.clamp(mapX, bounds.xmin, bounds.xmax);
                mapY = FastMath.clamp(mapY, bounds.ymin, bounds.ymax);
            }
            v.toScreenPoint(mapX, mapY, tmpPoint);
            // toScreenPoint gives coordinates relative to the screen centre, and adding half the
            // size makes them pixels from the top-left. Example: width 1080 and tmpPoint.x -540
            // give 0.
            mapX = (tmpPoint.x + width / 2);
            mapY = (tmpPoint.y + height / 2);
            // An axis counts as visible only when it lies strictly between 0 and size - 1. Values
            // outside that range are snapped to 0 or to the full size. Example: height 1920 and
            // mapY 1919 snap to 1920 and are not counted.
            int visible = 0;
            if ((int) mapX >= width - 1)
                mapX = width;
            else if ((int) mapX > 0)
                visible++;
            else
                mapX = 0;
            if ((int) mapY >= height - 1)
                mapY = height;
            else if ((int) mapY > 0)
                visible++;
            else
                mapY = 0;
            // set inView

            inView = visible == 2;
            // The snapped pixel position is converted back to map coordinates for use by
            // applyMatrix.
            v.fromScreenPoint(mapX, mapY, screenPoint);
        }

        /**
         * The boolean argument is passed to applyMatrix as clip.
         */
        protected void applyViewport(GLViewport v, boolean useScale) {
            applyViewportScaled(v, useScale, org.oscim.renderer.MapRenderer.COORD_SCALE);
        }

        protected void applyViewportScaled(GLViewport v, boolean clip, float scale) {
            applyMatrix(v.mvp, v, clip, scale);
        }

        @Override
        public void render(GLViewport v) {
            // inView needs both axes inside the screen, as set by the last update.
            if(!inView)
                return;

            org.oscim.core.MapPosition pos = LocationLayer.this.mMap.getMapPosition();
            org.oscim.renderer.GLState.useProgram(programHandle);
            org.oscim.renderer.GLState.blend(true);
            org.oscim.renderer.GLState.test(false, false);
            applyViewport(v, true);
            // The ratio between the frame's scale and the map's current scale is passed to the
            // line and texture draws.
            float scale = (float) (v.pos.scale / pos.scale);
            boolean layer = true;

            // Each draw call returns the next bucket to handle, which may skip several buckets of
            // the same type, so the loop advances through its return value.
            RenderBucket bucket = bucketRenderer.get();
            while (bucket != null) {
                bucketRenderer.bind();
                // SYMBOL buckets are drawn with the non-clip matrix. The first other bucket after
                // them restores the clip matrix.
                if (layer == false && bucket.type != RenderBucket.SYMBOL) {
                    applyViewport(v, true);
                    layer = true;
                }

                switch (bucket.type) {

                    case RenderBucket.LINE:
                        bucket = LineBucket.Renderer.draw(bucket, v, scale, bucketRenderer);
                        break;

                    case RenderBucket.TEXLINE:
                        bucket = LineTexBucket.Renderer.draw(bucket, v, scale, bucketRenderer);
                        break;

                    case RenderBucket.POLYGON:
                        bucket = PolygonBucket.Renderer.draw(bucket, v, 1.0f, true);
                        break;

                    case RenderBucket.MESH:
                        bucket = org.oscim.renderer.bucket.MeshBucket.Renderer.draw(bucket, v);
                        break;

                    case RenderBucket.HAIRLINE:
                        bucket = org.oscim.renderer.bucket.HairLineBucket.Renderer.draw(bucket, v);
                        break;

                    case RenderBucket.SYMBOL:
                        if (layer) {
                            applyViewport(v, false);
                            layer = false;
                        }

                        bucket = TextureBucket.Renderer.draw(bucket, v, scale);
                        break;

                    case RenderBucket.BITMAP:
                        bucket = BitmapBucket.Renderer.draw(bucket, v, 1, 1);
                        break;

                    default:
                        // Other types, including EXTRUSION, are skipped by moving on to bucket.next.
                        bucket = bucket.next;
                }
            }
        }

    }

    /**
     * A divisor of 6 makes each cell one sixth of the bitmap's width and height.
     */
    private synchronized void updateCanvas(org.oscim.backend.canvas.Bitmap canvas) {
        final int scaleDiv = 6;
        setCanvas(canvas, scaleDiv);
    }

    private synchronized void setCanvas(org.oscim.backend.canvas.Bitmap canvas, int scaleDiv) {
        // A null bitmap is ignored and the previous bitmap and cell sizes are kept.
        if (canvas != null) {
            cellWidth = canvas.getWidth() / scaleDiv;
            cellHeight = canvas.getHeight() / scaleDiv;
            this.canvas = canvas;
            // Clearing the flag makes the next update rebuild the bucket from the new bitmap.
            bucketBuilt = false;
        }
    }

    /**
     * Holds the location as Mercator-projected x/y, written by setPosition and read by each
     * update.
     */
    private final org.oscim.core.Point mapPosition = new org.oscim.core.Point();

    private int cellWidth;
    private int cellHeight;

    private org.oscim.backend.canvas.Bitmap canvas;
    private boolean bucketBuilt;
    private boolean updatePending;
    protected boolean enabled = true;


    /**
     * The renderer is created before the bitmap is stored. The bucket itself is only built later,
     * on the first update.
     */
    public LocationLayer(ActivityMap activityMap, org.oscim.backend.canvas.Bitmap drawable) {
        super(activityMap.getMap());
        mRenderer = new LocationRenderer(activityMap.getMap());
        updateCanvas(drawable);
    }

    /**
     * The coordinates are projected once here, so update only has to clamp and convert them.
     */
    public void setPosition(double latitude, double longitude, double accuracy) {
        mapPosition.x = MercatorProjection.longitudeToX(longitude);
        mapPosition.y = MercatorProjection.latitudeToY(latitude);
        ((LocationRenderer)mRenderer).setAnimating(true);
    }

    /**
     * A null location disables the layer; otherwise the position is stored first and the layer is
     * then enabled.
     */
    public void updateLocation(TrackPoint location) {
        boolean bEnable = true;
        if (location == null) {
            bEnable = false;
        } else {
            setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
        setEnabled(bEnable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The early return skips redundant work. Enabling does not restart animation; only
        // setPosition does that.
        if (enabled == isEnabled())
            return;
        super.setEnabled(enabled);
        if (!enabled) {
            ((LocationRenderer)mRenderer).setAnimating(false);
        }
    }

    @Override
    public void onDetach() {
        // The type check also covers a renderer already set to null by an earlier detach.
        if (mRenderer instanceof LocationRenderer)
            ((LocationRenderer)mRenderer).setAnimating(false);
        super.onDetach();
        mRenderer = null;
    }
}
