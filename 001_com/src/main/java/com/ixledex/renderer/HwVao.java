/*
 * Wraps an OpenGL vertex array object and caches which client arrays and vertex attributes are
 * set, so repeated setup can be skipped. A use runs bind, then bindBuffer and enable calls, then
 * bindEnd, then unbind. bind clears every cached state's dirty flag, an enable call that matches a
 * cached state only sets it dirty again, and bindEnd disables whatever was not touched since bind.
 * Without a real VAO id the wrapper is not cachable, so unbind tears every state down.
 */
package com.ixledex.renderer;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class HwVao {
	protected final IGL gl;
	private int vaoId;
	/**
	 * Cachable only when a real VAO id exists; otherwise unbind disables all states and buffer
	 * bindings itself.
	 */
	private boolean cachable;
	/**
	 * Fixed-function array slots, where the slot is the array minus 32884: vertex 0, normal 1,
	 * color 2, texture coordinates 4.
	 */
	private final AttribState[] attribs;
	/**
	 * Generic attributes stored by attribute index, grown on demand, with null at unused indices.
	 */
	private final Array<AttribState> vertexAttribs;
	/**
	 * Recorded by bindBuffer and bound to GL only when a pointer is set, because the pointer call
	 * captures the current array buffer.
	 */
	private int boundArrayBuffer;
	private int boundElementBuffer;

	// ---------------------------------------------------

	private HwVao(IGL gl, int vaoId) {
		this.gl = gl;
		this.vaoId = vaoId;
		this.cachable = vaoId > 0;
		this.attribs = new AttribState[5];
		this.vertexAttribs = new Array<AttribState>();
	}

	public static HwVao alloc(IGL gl) {
		int vaoId = gl.glGenVertexArray();
		// Returns null when GL hands back no id, so callers must cope with a missing VAO.
		if (vaoId <= 0) return null;
		return new HwVao(gl, vaoId);
	}

	/**
	 * A wrapper with id 0 skips glBindVertexArray in bind and unbind and drops every state on
	 * unbind.
	 */
	public static HwVao empty(IGL gl) {
		return new HwVao(gl, 0);
	}

	public final void nonCachabled() {
		cachable = false;
	}

	protected final void destroy(IGLApi gl) {
		if (vaoId != 0) {
			// Deletes through the IGL the VAO was created with; zeroing the id makes repeated
			// calls do nothing and makes isValid false.
			this.gl.glDeleteVertexArray(vaoId);
			vaoId = 0;
		}
	}

	public final void bindBuffer(IGL gl, int target, int buffer) {
		switch (target) {
		case 34962: // GL_ARRAY_BUFFER
			this.boundArrayBuffer = buffer;
			break;
		case 34963: // GL_ELEMENT_ARRAY_BUFFER
			// The element buffer binding is part of VAO state, so a cachable VAO skips rebinding
			// the same buffer.
			if (!cachable || boundElementBuffer != buffer) {
				boundElementBuffer = buffer;
				gl.glBindBuffer(target, buffer);
			}
			break;
		default:
			throw new IllegalStateException();
		}
	}

	public final void enableClientState(IGL gl, int array, int size, int type, int stride, int pointer) {
		// Arrays outside 32884..32888 fail on the array index before the switch is reached.
		final int idx = array - 32884; // GL_VERTEX_ARRAY
		final AttribState attrib;
		// A state equal in every field, including the bound array buffer, is only marked as used,
		// and no GL call is made.
		if (attribs[idx] != null && (attrib = attribs[idx]).matches(array, size, type, stride, false, pointer, boundArrayBuffer, 0)) {
			attrib.dirty = true;
			return;
		}
		attribs[idx] = new AttribState().configure(array, size, type, stride, false, pointer, boundArrayBuffer, 0);
		// Binds the recorded buffer now, because the pointer call below takes it as the data
		// source.
		gl.glBindBuffer(34962, boundArrayBuffer);
		gl.glEnableClientState(array);
		switch (array) {
		case 32884: // GL_VERTEX_ARRAY
			gl.glVertexPointer(size, type, stride, pointer);
			break;
		case 32886: // GL_COLOR_ARRAY
			gl.glColorPointer(size, type, stride, pointer);
			break;
		case 32885: // GL_NORMAL_ARRAY
			gl.glNormalPointer(type, stride, pointer);
			break;
		case 32888: // GL_TEXTURE_COORD_ARRAY
			gl.glTexCoordPointer(size, type, stride, pointer);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * A client-memory Buffer can't be compared by content, so this state is always rebuilt.
	 */
	public final void enableClientState(IGL gl, int array, int size, int type, int stride, Buffer pointer) {
		final int idx = array - 32884; // GL_VERTEX_ARRAY
		attribs[idx] = new AttribState().configure(array, size, type, stride, false, pointer, 0);
		// Array buffer 0 makes GL read the pointer as client memory.
		gl.glBindBuffer(34962, 0);
		gl.glEnableClientState(array);
		switch (array) {
		case 32884: // GL_VERTEX_ARRAY
			gl.glVertexPointer(size, type, stride, (FloatBuffer) pointer);
			break;
		case 32886: // GL_COLOR_ARRAY
			gl.glColorPointer(size, type, stride, (ByteBuffer) pointer);
			break;
		case 32885: // GL_NORMAL_ARRAY
			gl.glNormalPointer(type, stride, (FloatBuffer) pointer);
			break;
		case 32888: // GL_TEXTURE_COORD_ARRAY
			gl.glTexCoordPointer(size, type, stride, (FloatBuffer) pointer);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	private static void disableClientState(IGL gl, AttribState attrib) {
		gl.glDisableClientState(attrib.index);
	}

	public final void enableVertexAttribArray(IGL gl, int index, int size, int type, boolean normalized, int stride, long pointer, int divisor) {
		if (index < 0) return;
		vertexAttribs.setSize(MathFunc.max(index + 1, vertexAttribs.size()));
		final AttribState attrib;
		if ((attrib = vertexAttribs.get(index)) == null || !attrib.matches(index, size, type, stride, normalized, pointer, boundArrayBuffer, divisor)) {
			if (attrib != null) {
				// The divisor is per-attribute GL state that outlives the pointer, so an old
				// non-zero divisor is reset before the attribute is reconfigured.
				if (attrib.divisor != 0) gl.glVertexAttribDivisor(attrib.index, 0);
			}
			final AttribState na;
			vertexAttribs.set((na = new AttribState().configure(index, size, type, stride, normalized, pointer, boundArrayBuffer, divisor)).index, na);
			gl.glBindBuffer(34962, boundArrayBuffer);
			gl.glEnableVertexAttribArray(index);
			gl.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
			if (divisor != 0) gl.glVertexAttribDivisor(index, divisor);
		} else
			attrib.dirty = true;
	}

	public final void enableVertexAttribArray(IGL gl, int index, int size, boolean normalized, int stride, Buffer pointer, int divisor) {
		if (index < 0) return;
		vertexAttribs.setSize(MathFunc.max(index + 1, vertexAttribs.size()));
		// The type follows the buffer class: a FloatBuffer means GL_FLOAT, and anything else is
		// sent as GL_UNSIGNED_BYTE through a ByteBuffer cast.
		boolean intBuffer = pointer instanceof FloatBuffer;
		final int type = intBuffer ? 5126 : 5121; // GL_FLOAT : GL_UNSIGNED_BYTE
		final AttribState attrib = vertexAttribs.get(index);
		if (attrib != null && attrib.divisor != 0) gl.glVertexAttribDivisor(attrib.index, 0);
		final AttribState na;
		vertexAttribs.set((na = new AttribState().configure(index, size, type, stride, normalized, pointer, divisor)).index, na);
		gl.glBindBuffer(34962, 0);
		gl.glEnableVertexAttribArray(index);
		if (intBuffer)
			gl.glVertexAttribPointer(index, size, type, normalized, stride, (FloatBuffer) pointer);
		else
			gl.glVertexAttribPointer(index, size, type, normalized, stride, (ByteBuffer) pointer);
		if (divisor != 0) gl.glVertexAttribDivisor(index, divisor);
	}

	private static void disableVertexAttrib(IGL gl, AttribState attrib) {
		gl.glDisableVertexAttribArray(attrib.index);
		if (attrib.divisor != 0) gl.glVertexAttribDivisor(attrib.index, 0);
	}

	public final boolean isValid() {
		return this.vaoId > 0;
	}

	/**
	 * Clears every dirty flag; enable calls made before bindEnd mark the states that are still in
	 * use.
	 */
	public final void bind(IGL gl) {
		if (isValid()) gl.glBindVertexArray(this.vaoId);
		final AttribState[] attribs = this.attribs;
		AttribState attrib;
		for (int i = 0; i < 5; i++)
			if ((attrib = attribs[i]) != null) attrib.dirty = false;
		for (AttribState vertexAttrib : vertexAttribs)
			if (vertexAttrib != null) vertexAttrib.dirty = false;
	}

	public final void bindEnd(IGL gl) {
		AttribState attrib;
		for (int i = 0; i < 5; i++) {
			// States not re-enabled since bind are disabled and dropped, for example a color array
			// used on the previous pass but not on this one.
			if ((attrib = attribs[i]) != null && !attrib.dirty) {
				disableClientState(gl, attrib);
				attribs[i] = null;
			}
		}
		for (int i = 0, n = vertexAttribs.size(); i < n; i++) {
			if ((attrib = vertexAttribs.get(i)) != null && !attrib.dirty) {
				disableVertexAttrib(gl, attrib);
				vertexAttribs.set(i, null);
			}
		}
	}

	public final void unbind(IGL gl) {
		// A cachable VAO keeps its states for the next bind; otherwise all arrays, attributes and
		// buffer bindings are released here.
		if (!cachable) {
			AttribState attrib;
			for (int i = 0; i < 5; i++) {
				if ((attrib = attribs[i]) != null) {
					disableClientState(gl, attrib);
					attribs[i] = null;
				}
			}
			for (int i = 0, n = vertexAttribs.size(); i < n; i++) {
				if ((attrib = vertexAttribs.get(i)) != null) {
					disableVertexAttrib(gl, attrib);
					vertexAttribs.set(i, null);
				}
			}
			if (boundArrayBuffer != 0) {
				boundArrayBuffer = 0;
				gl.glBindBuffer(34962, 0);
			}
			if (boundElementBuffer != 0) {
				boundElementBuffer = 0;
				gl.glBindBuffer(34963, 0);
			}
		}
		if (isValid()) gl.glBindVertexArray(0);
	}
	
	/**
	 * Snapshot of one pointer setup, compared by matches to skip redundant GL calls; dirty means
	 * the state was used since the last bind.
	 */
	static final class AttribState {
		int index;
		private int size;
		private int type;
		private int stride;
		private boolean normalized;
		private Object pointer;
		/**
		 * True when pointer holds a Long buffer offset, and false when it holds a client Buffer.
		 */
		private boolean longPointer;
		private int bufferId;
		int divisor;
		boolean dirty;

		final AttribState configure(int attrib, int size, int type, int stride, boolean normalized, long pointer, int bufferId, int divisor) {
			this.index = attrib;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.pointer = pointer;
			this.longPointer = true;
			this.bufferId = bufferId;
			this.divisor = divisor;
			this.dirty = true;
			return this;
		}

		final AttribState configure(int attrib, int size, int type, int stride, boolean normalized, Buffer data, int divisor) {
			this.index = attrib;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.pointer = data;
			this.longPointer = false;
			this.bufferId = 0;
			this.divisor = divisor;
			this.dirty = true;
			return this;
		}

		/**
		 * longPointer is tested before the Long cast, so a Buffer-backed state never matches and
		 * never reaches the cast.
		 */
		final boolean matches(int attrib, int size, int type, int stride, boolean normalized, long pointer, int bufferId, int divisor) {
			boolean match;
			return match = this.index == attrib && this.size == size && this.type == type && this.stride == stride && this.normalized == normalized && longPointer && this.bufferId == bufferId
					&& this.divisor == divisor && (match = (Long) this.pointer == pointer);
		}
	}
}
