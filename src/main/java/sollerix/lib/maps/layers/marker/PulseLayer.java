package sollerix.lib.maps.layers.marker;

import android.graphics.Color;

import org.oscim.core.Point;
import org.oscim.core.PointF;
import org.oscim.core.Tile;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;
import org.oscim.renderer.MapRenderer;
import org.oscim.utils.FastMath;
import org.oscim.utils.geom.GeometryUtils;

public class PulseLayer extends BucketRenderer {

	private static final PointF ANCHOR_CENTER = new PointF(0.5f, 0.5f);

	private final SymbolBucket bucket;

	private final float[] viewportPoly = new float[8];

	// projected map position
	private final Point position = new Point();
	private final Point screenPos = new Point();
	private final Point mapPos = new Point();

	private final org.oscim.map.Map map;
	private final org.oscim.core.Box bounds = new org.oscim.core.Box();

	private int color = Color.BLUE;
	private int fillColor = Color.RED;
	private boolean filled = false;

	private org.oscim.renderer.atlas.TextureRegion symbol;
	private float radius;

	private double meters;

	private boolean animationEnabled = true;

	private long startTime;
	private boolean animating;

	private boolean drawing = false;

	private boolean onScreen;
	private boolean hasPosition;

	PulseLayer(org.oscim.map.Map map) {
		this.map = map;
		bucket = new SymbolBucket();
	}

	private boolean initialized;
	private int program;
	private int mvpUniform;
	private int posAttrib;
	private int scaleUniform;
	private int fillUniform;
	private int phaseUniform;

	/**
	 * Draws the pulse quad with the program from initProgram. Only the outer branch separates the
	 * two cases: off screen the scale is fixed and the phase animates; on screen the scale follows
	 * the zoom and the phase stays 1.
	 */
	private void drawPulse(GLViewport v) {
		GLState.useProgram(program);
		boolean visible = true;
		GLState.blend(true);
		GLState.test(false, false);

		int sx = posAttrib;
		int sy = -1;

		GLState.enableVertexArrays(sx, sy);

		// vertex coords
		MapRenderer.bindQuadVertexVBO(posAttrib);

		float scale;

		// Off screen the quad size does not follow the zoom, so the marker at the edge keeps one
		// size.
		if (!onScreen) {
			scale = org.oscim.backend.CanvasAdapter.getScale() * 30;
			visible = false;
		} else {
			// The scale never drops below 2. While v.pos.zoomLevel is below 13 it is a fixed 10 rather than
			// the meters-based value.
			scale = Math.max(2, v.pos.zoomLevel >= 13
					? (float) (meters * v.pos.scale)
					: 10);
		}
		org.oscim.backend.GLAdapter.gl.uniform1f(scaleUniform, scale);

		double dx = screenPos.x - v.pos.x;
		double dy = screenPos.y - v.pos.y;

		double scaleValue = Tile.SIZE * v.pos.scale;
		v.mvp.setTransScale((float) (dx * scaleValue),
				(float) (dy * scaleValue),
				1);
		v.mvp.multiplyMM(v.viewproj, v.mvp);
		v.mvp.setAsUniform(mvpUniform);

		float scalePhase = 1;
		// visible is false exactly when onScreen is false, so only an off-screen marker with
		// animation enabled pulses.
		if (!visible && animationEnabled) {
			// pulse phase, 1 at the ends of a cycle and 0 in its middle
			float alpha = Math.abs(phase() - 0.5f) * 2;
			scalePhase = 0.8f + 0.2f * org.oscim.utils.math.Interpolation.swing.apply(alpha);
		}
		org.oscim.backend.GLAdapter.gl.uniform1f(phaseUniform, scalePhase);

		// pulse color depends on whether the position is on screen
		int col = onScreen ? color : fillColor;
		GLUtils.setColor(fillUniform, col, 1f);

		// draw the quad as a triangle strip
		org.oscim.backend.GLAdapter.gl.drawArrays(org.oscim.backend.GL.TRIANGLE_STRIP, 0, 4);

		org.oscim.backend.GLAdapter.gl.flush();
	}

	/**
	 * @return pulse cycle phase from 0 to 1
	 */
	private float phase() {
		// A cycle lasts 2000 ms. A value 2500 past startTime gives 500 / 2000 = 0.25.
		long mTimeWrap = 2000;
		long diff = (MapRenderer.frametime - startTime) % mTimeWrap;
		return (float) diff / mTimeWrap;
	}

	private void initProgram() {
		String vShader = ""
				+ "precision highp float;"
				+ "uniform mat4 u_mvp;"
				+ "uniform float u_phase;"
				+ "uniform float u_scale;"
				+ "attribute vec2 a_pos;"
				+ "varying vec2 v_tex;"
				+ "void main() {"
				// 'u_phase' expand/shrink the size of the rectangle
				// effectively increasing the scale ...
				+ "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
				+ "  v_tex = a_pos;"
				+ "}";

		String fShader = ""
				+ "precision highp float;"
				+ "varying vec2 v_tex;"
				+ "uniform float u_scale;"
				+ "uniform float u_phase;"
				+ "uniform vec4 u_fill;"
				+ "void main() {"
				// one minus the distance from center
				+ "  float len = 1.0 - length(v_tex);"
				+ "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
				+ "  float b = 0.8 * smoothstep(3.0 / u_scale, 4.0 / u_scale, len);"
				+ "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
				// normalized direction
				+ "  vec2 dir = normalize(v_tex);"
				// a is for solid fill color
				+ "  a = (a - (b + c)) + c;"
				+ "  gl_FragColor = u_fill * a;"
				+ "}";

		int p = org.oscim.renderer.GLShader.createProgram(vShader, fShader);
		// If linking fails, program and all attribute and uniform ids stay 0. The caller marks
		// initialization done either way, so compiling is not tried again.
		if (p == 0)
			return;

		program = p;
		posAttrib = org.oscim.backend.GLAdapter.gl.getAttribLocation(program, "a_pos");
		mvpUniform = org.oscim.backend.GLAdapter.gl.getUniformLocation(program, "u_mvp");
		phaseUniform = org.oscim.backend.GLAdapter.gl.getUniformLocation(program, "u_phase");
		scaleUniform = org.oscim.backend.GLAdapter.gl.getUniformLocation(program, "u_scale");
		fillUniform = org.oscim.backend.GLAdapter.gl.getUniformLocation(program, "u_fill");
	}

	public synchronized void setPosition(double x, double y, float bearing, double radius) {
		hasPosition = true;

		position.x = x;
		position.y = y;

		this.radius = bearing;
		this.meters = radius;
	}

	void setColor(int c) {
		color = c;
	}

	@Override
	public void update(GLViewport v) {
		// Holds the lock so that setPosition and the drawing state are not read halfway through an
		// update.
		synchronized (this) {
			if (!v.changed() && !hasPosition) {
				return;
			}
			// The shader is built lazily here, on the first update.
			if (!initialized) {
				initProgram();
				initialized = true;
			}

			setReady(true);

			int width = map.getWidth();
			int height = map.getHeight();

			// get view bbox
			v.getBBox(bounds, 0);

			// clip position to current viewport
			double x = position.x;
			double y = position.y;
			// A position outside the view box is pulled onto its border per axis. The marker then
			// sits at the nearest edge instead of disappearing.
			if (!bounds.contains(position)) {
				x = FastMath.clamp(x, bounds.xmin, bounds.xmax);
				y = FastMath.clamp(y, bounds.ymin, bounds.ymax);
			}

			// project position to screen coordinates
			v.toScreenPoint(x, y, mapPos);
			// mapPos is relative to the screen center. Adding half the size moves the origin to
			// the top-left corner. Integer division means a width of 1081 adds 540.
			x = mapPos.x + width / 2;
			y = mapPos.y + height / 2;

			int visible = 0;

			// clamp to the screen edges; the position counts as on screen
			// only when it is inside on both axes
			if (x > width - 5) {
				x = width;
			} else if (x < 5) {
				x = 0;
			} else {
				visible++;
			}

			if (y > height - 5) {
				y = height;
			} else if (y < 5) {
				y = 0;
			} else {
				visible++;
			}

			onScreen = (visible == 2);

			// The pulse animation runs only while the position is off screen.
			setAnimating(!onScreen);

			// project back to map coordinates for uniform
			v.fromScreenPoint(x, y, screenPos);
			mMapPosition.copy(v.pos);

			x = v.pos.x;
			y = v.pos.y;
			double scale = Tile.SIZE * v.pos.scale;

			// compute the four corner points of the screen rectangle
			map.viewport().getMapExtents(viewportPoly, 100f);

			// not per corner, but width of map
			// world size divided by 2 as movement is centered around 0
			// y is clamped to the top or bottom.
			long world = (long) (Tile.SIZE * v.pos.scale) >> 1;

			// get relative (to viewport) position coordinate
			float posx = (float) ((position.x - x) * scale);
			float posy = (float) ((position.y - y) * scale);

			// scale position to the closest longitude shift
			if (posx > world)
				posx -= world << 1;
			else if (posx < -world)
				posx += world << 1;

			buckets.clear();
			// If the position is outside the viewport polygon, nothing is queued and hasPosition
			// stays set.
			if (!GeometryUtils.pointInPoly(posx, posy, viewportPoly, 8, 0)) {
				return;
			}
			// matrix translation is backwards
			mMapPosition.bearing = -mMapPosition.bearing;

			if (symbol == null) {
				return;
			}

			org.oscim.renderer.bucket.SymbolItem it = org.oscim.renderer.bucket.SymbolItem.pool.get();

			it.set(posx, posy, symbol, radius, filled);
			it.offset = ANCHOR_CENTER;
			bucket.pushSymbol(it);

			buckets.set(bucket);
			buckets.prepare();
			buckets.compile(true);
			compile();

			// This is cleared only after the symbol is queued. Every early return keeps the
			// pending position for the next frame.
			hasPosition = false;
		}
	}

	void setSymbol(org.oscim.renderer.atlas.TextureRegion symbol) {
		this.symbol = symbol;
	}

	public void setEnabled(boolean enabled) {
		drawing = enabled;
	}

	void setFillColor(int color) {
		fillColor = color;
	}

	@Override
	public void render(GLViewport v) {
		// The pulse is drawn before the layer's own rendering in super.render.
		if (drawing)
			drawPulse(v);

		super.render(v);
	}

	void setFilled(boolean f) {
		filled = f;
	}

	/**
	 * Only a change of state does anything. Starting resets startTime, so the phase begins at 0.
	 */
	void setAnimating(boolean a) {
		if (animating == a)
			return;

		animating = a;
		if (!animating)
			return;

		if (!animationEnabled)
			return;

		// The runnable re-posts itself until animating or animationEnabled turns false. Its delay
		// is the time since its last run, capped at 50 ms. On the first run first is 0, so the
		// delay is 50.
		Runnable animation = new Runnable() {

			private long first;

			@Override
			public void run() {
				if (!animating)
					return;

				if (!animationEnabled)
					return;

				long diff = System.currentTimeMillis() - first;
				map.postDelayed(this, Math.min(50, diff));

				map.render();

				first = System.currentTimeMillis();
			}
		};

		startTime = System.currentTimeMillis();
		map.postDelayed(animation, 50L);
	}
}
