/*
 * Keeps each matrix as 16 floats in a 64-byte direct buffer in native byte order, found in a
 * static map through a handle that alloc hands out by counting up from 1. Every operation reads
 * those floats into an array, computes in Java and writes the result back into the same buffer, so
 * getBuffer and the Java-side operations see one storage.
 */
package sollerix.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for VTM's native renderer library (vtm-jni, built only for Android devices): a Robolectric
 * shadow doing GLMatrix's 4x4 float matrix work in Java. Matrices are column-major, as in OpenGL.
 */
@Implements(GLMatrix.class)
public class ShadowGLMatrix {

	private static final Map<Long, ByteBuffer> matrices = new HashMap<>();
	private static long next = 1;

	private static FloatBuffer m(long self) {
		return matrices.get(self).asFloatBuffer();
	}

	private static float[] read(long self) {
		float[] a = new float[16];
		m(self).get(a);
		return a;
	}

	private static void write(long self, float[] a) {
		m(self).put(a);
	}

	private static float[] multiply(float[] l, float[] r) {
		float[] o = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++) {
				float s = 0;
				for (int k = 0; k < 4; k++)
					s += l[k * 4 + row] * r[c * 4 + k];
				o[c * 4 + row] = s;
			}
		return o;
	}

	private static void project(float[] m, float[] v, int at, int dim, float[] out, int outAt) {
		float x = v[at], y = v[at + 1], z = dim == 3 ? v[at + 2] : 0;
		float w = m[3] * x + m[7] * y + m[11] * z + m[15];
		out[outAt] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
		out[outAt + 1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
		if (dim == 3)
			out[outAt + 2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
	}

	private static float[] identityArray() {
		float[] a = new float[16];
		a[0] = a[5] = a[10] = a[15] = 1;
		return a;
	}

	@Implementation
	protected static synchronized long alloc() {
		ByteBuffer b = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
		long self = next++;
		matrices.put(self, b);
		return self;
	}

	@Implementation
	protected static synchronized void delete(long self) {
		matrices.remove(self);
	}

	@Implementation
	protected static ByteBuffer getBuffer(long self) {
		return matrices.get(self).duplicate();
	}

	@Implementation
	protected static void set(long self, float[] a) {
		write(self, a);
	}

	@Implementation
	protected static void get(long self, float[] a) {
		m(self).get(a);
	}

	@Implementation
	protected static void copy(long self, long other) {
		write(self, read(other));
	}

	@Implementation
	protected static void identity(long self) {
		write(self, identityArray());
	}

	@Implementation
	protected static void mul(long self, long lhs) {
		write(self, multiply(read(self), read(lhs)));
	}

	@Implementation
	protected static void smul(long self, long lhs, long rhs) {
		write(self, multiply(read(lhs), read(rhs)));
	}

	@Implementation
	protected static void smulrhs(long self, long rhs) {
		write(self, multiply(read(self), read(rhs)));
	}

	@Implementation
	protected static void smullhs(long self, long lhs) {
		write(self, multiply(read(lhs), read(self)));
	}

	@Implementation
	protected static void strans(long self, long other) {
		float[] a = read(other), t = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				t[i * 4 + j] = a[j * 4 + i];
		write(self, t);
	}

	@Implementation
	protected static void prj(long self, float[] vec3) {
		project(read(self), vec3, 0, 3, vec3, 0);
	}

	@Implementation
	protected static void prj3D(long self, float[] vec3, int start, int cnt) {
		float[] a = read(self);
		for (int i = start; i < start + cnt; i++)
			project(a, vec3, i * 3, 3, vec3, i * 3);
	}

	@Implementation
	protected static void prj2D(long self, float[] vec2, int start, int cnt) {
		float[] a = read(self);
		for (int i = start; i < start + cnt; i++)
			project(a, vec2, i * 2, 2, vec2, i * 2);
	}

	@Implementation
	protected static void prj2D2(long self, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
		float[] a = read(self);
		for (int i = 0; i < cnt; i++)
			project(a, src, (srcOffset + i) * 2, 2, dst, (dstOffset + i) * 2);
	}

	@Implementation
	protected static void setRotation(long self, float angle, float x, float y, float z) {
		float[] a = identityArray();
		double r = Math.toRadians(angle);
		float s = (float) Math.sin(r), c = (float) Math.cos(r);
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		float nc = 1 - c;
		a[0] = x * x * nc + c;
		a[1] = y * x * nc + z * s;
		a[2] = x * z * nc - y * s;
		a[4] = x * y * nc - z * s;
		a[5] = y * y * nc + c;
		a[6] = y * z * nc + x * s;
		a[8] = x * z * nc + y * s;
		a[9] = y * z * nc - x * s;
		a[10] = z * z * nc + c;
		write(self, a);
	}

	@Implementation
	protected static void setScale(long self, float x, float y, float z) {
		float[] a = identityArray();
		a[0] = x;
		a[5] = y;
		a[10] = z;
		write(self, a);
	}

	@Implementation
	protected static void setTranslation(long self, float x, float y, float z) {
		float[] a = identityArray();
		a[12] = x;
		a[13] = y;
		a[14] = z;
		write(self, a);
	}

	@Implementation
	protected static void setTransScale(long self, float tx, float ty, float scale) {
		float[] a = identityArray();
		a[0] = a[5] = scale;
		a[12] = tx;
		a[13] = ty;
		write(self, a);
	}

	@Implementation
	protected static void setValueAt(long self, int pos, float value) {
		m(self).put(pos, value);
	}

	/** Moves depth by a small step per delta, as glPolygonOffset would: z scale grows with delta. */
	@Implementation
	protected static void addDepthOffset(long self, int delta) {
		FloatBuffer b = m(self);
		b.put(10, b.get(10) * (1 + delta / 10000f));
	}
}
