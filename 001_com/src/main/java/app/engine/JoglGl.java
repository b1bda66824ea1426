/*
 * Implements IGL by forwarding each call to the JOGL object that gl() returns, which a subclass
 * takes from a field set before each frame. Fixed-pipeline calls check legacyEnabled and do
 * nothing when it is false. Calls beyond plain GL cast gl() to GL2ES1, GL2ES2, GL2ES3, GL2, GL3ES3
 * or GL2GL3, so the current object must implement that interface or the cast throws
 * ClassCastException. A one-element scratch array is shared by the single-object get, gen and
 * delete calls, and the extension table is filled on the first isSupported call.
 */
package app.engine;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GL3ES3;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * The IGL calls over a JOGL GL object, shared by the JOGAMP bindings. Each binding holds the JOGL
 * object in a public field that JogampApi sets before every frame. Fixed-pipeline calls run only
 * on bindings with a fixed pipeline (GL2, GL2ES1) and are skipped otherwise, as in LwjglGl.
 * Calls beyond the binding's profile are cast to the wider interface; callers gate them with
 * isSupported. Client-side arrays (buffer pointers) exist only with a fixed pipeline (GL2, ES1).
 */
abstract class JoglGl implements IGL {

	/**
	 * getGLc returns this object built from the constructor argument, not the argument itself.
	 */
	private final GLc context;
	/**
	 * True for the fixed-pipeline bindings; it gates the glc* calls, client state, pointers, alpha
	 * test, fog, texture environment and the ES1 point size.
	 */
	private final boolean legacyEnabled;
	/**
	 * Passed to the extension check, and it makes glGetString join the extension list by index.
	 */
	private final boolean coreProfile;
	/**
	 * Each call writes this array and reads it straight back before returning, so calls on one
	 * instance must not overlap.
	 */
	private final int[] scratch = new int[1];
	/**
	 * Indexed by GLApiExt ordinal, filled once and never refreshed.
	 */
	private boolean[] supportedExts;

	JoglGl(final GLc context, final boolean legacyEnabled, final boolean coreProfile) {
		this.context = new GLc(context);
		this.legacyEnabled = legacyEnabled;
		this.coreProfile = coreProfile;
	}

	/** the JOGL object of the current frame */
	abstract GL gl();

	private GL2ES1 es1() {
		// The cast is made on every call, because the JOGL object can change from frame to frame.
		return (GL2ES1) gl();
	}

	private GL2ES2 es2() {
		return (GL2ES2) gl();
	}

	private GL2ES3 es3() {
		return (GL2ES3) gl();
	}

	@Override
	public final boolean isSupported(final GLApiExt ext) {
		if (supportedExts == null) {
			// The check runs through this binding, so the first call, including one from
			// glGenBuffer, glGenVertexArray or glGenFramebuffer, must come while gl() is set.
			supportedExts = GLApiExt.checkOpenGLSupport(this, coreProfile);
		}
		return supportedExts[ext.ordinal()];
	}

	@Override
	public final int glGetError() {
		return gl().glGetError();
	}

	@Override
	public final void glEnable(final int cap) {
		gl().glEnable(cap);
	}

	@Override
	public final void glDisable(final int cap) {
		gl().glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(final int cap) {
		return gl().glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(final int pname) {
		// Meant for parameters with a single value; only element 0 is read back.
		gl().glGetIntegerv(pname, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glGetFloat(final int pname, final FloatBuffer params) {
		// The buffer is filled by JOGL from its current position.
		gl().glGetFloatv(pname, params);
	}

	// fixed-pipeline --------------------------------------------------------------------

	@Override
	public final GLc getGLc() {
		return context;
	}

	@Override
	public final void glcLoadModelview(final FloatBuffer src) {
		if (legacyEnabled) {
			// This leaves the matrix mode on modelview.
			es1().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			es1().glLoadMatrixf(src);
		}
	}

	@Override
	public final void glcLoadProjection(final FloatBuffer src) {
		if (legacyEnabled) {
			es1().glMatrixMode(GLMatrixFunc.GL_PROJECTION);
			es1().glLoadMatrixf(src);
			// The mode is set back to modelview, so later fixed-pipeline matrix calls keep
			// targeting modelview.
			es1().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		}
	}

	@Override
	public final void glcColor(final byte r, final byte g, final byte b, final byte a) {
		if (legacyEnabled) {
			es1().glColor4ub(r, g, b, a);
		}
	}

	@Override
	public final void glcLight(final int light, final int pname, final float param) {
		if (legacyEnabled) {
			es1().glLightf(light, pname, param);
		}
	}

	@Override
	public final void glcLight(final int light, final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			es1().glLightfv(light, pname, params);
		}
	}

	@Override
	public final void glcLightModel(final int pname, final float param) {
		if (legacyEnabled) {
			es1().glLightModelf(pname, param);
		}
	}

	@Override
	public final void glcLightModel(final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			es1().glLightModelfv(pname, params);
		}
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			es1().glMaterialfv(face, pname, params);
		}
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final float param) {
		if (legacyEnabled) {
			es1().glMaterialf(face, pname, param);
		}
	}

	@Override
	public final void glClear(final int mask) {
		gl().glClear(mask);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
		gl().glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final FloatBuffer pixels) {
		gl().glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(final boolean flag) {
		gl().glDepthMask(flag);
	}

	@Override
	public final void glClearColor(final float r, final float g, final float b, final float a) {
		gl().glClearColor(r, g, b, a);
	}

	@Override
	public final void glColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) {
		gl().glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(final double depth) {
		// The double is narrowed to float for glClearDepthf.
		gl().glClearDepthf((float) depth);
	}

	@Override
	public final void glDepthFunc(final int func) {
		gl().glDepthFunc(func);
	}

	@Override
	public final void glClearStencil(final int s) {
		gl().glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(final int func, final int ref, final int mask) {
		gl().glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(final int fail, final int zfail, final int zpass) {
		gl().glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(final int sfactor, final int dfactor) {
		gl().glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glBlendEquation(final int mode) {
		gl().glBlendEquation(mode);
	}

	@Override
	public final void glAlphaFunc(final int func, final float ref) {
		if (legacyEnabled) {
			es1().glAlphaFunc(func, ref);
		}
	}

	@Override
	public final void glFog(final int pname, final int param) {
		if (legacyEnabled) {
			// The int value goes through glFogf, widened to float.
			es1().glFogf(pname, param);
		}
	}

	@Override
	public final void glFog(final int pname, final float param) {
		if (legacyEnabled) {
			es1().glFogf(pname, param);
		}
	}

	@Override
	public final void glFog(final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			es1().glFogfv(pname, params);
		}
	}

	@Override
	public final void glPolygonMode(final int face, final int mode) {
		// GL ES has no polygon mode
		if (gl().isGL2GL3()) {
			((GL2GL3) gl()).glPolygonMode(face, mode);
		}
	}

	@Override
	public final void glCullFace(final int mode) {
		gl().glCullFace(mode);
	}

	@Override
	public final void glLineWidth(final float width) {
		gl().glLineWidth(width);
	}

	@Override
	public final void glViewport(final int x, final int y, final int width, final int height) {
		gl().glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(final int x, final int y, final int width, final int height) {
		gl().glScissor(x, y, width, height);
	}

	@Override
	public final void glPolygonOffset(final float factor, final float units) {
		gl().glPolygonOffset(factor, units);
	}

	@Override
	public final void glEnableClientState(final int array) {
		// Without a fixed pipeline, client state is ignored.
		if (legacyEnabled) {
			es1().glEnableClientState(array);
		}
	}

	@Override
	public final void glDisableClientState(final int array) {
		if (legacyEnabled) {
			es1().glDisableClientState(array);
		}
	}

	/**
	 * The long versions pass an offset into the bound buffer object.
	 */
	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			es1().glVertexPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			es1().glNormalPointer(type, stride, pointer);
		}
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			es1().glTexCoordPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			es1().glColorPointer(size, type, stride, pointer);
		}
	}

	/**
	 * The buffer versions pass client-side arrays.
	 */
	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			es1().glVertexPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			es1().glNormalPointer(type, stride, pointer);
		}
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			es1().glTexCoordPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final ByteBuffer pointer) {
		if (legacyEnabled) {
			es1().glColorPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final IntBuffer indices) {
		// The count and type arguments are ignored: the count is the buffer's remaining indices
		// and the type follows the buffer. For example, 36 remaining ints draw 36 GL_UNSIGNED_INT
		// indices. The call goes through GL2ES1.
		es1().glDrawElements(mode, indices.remaining(), GL.GL_UNSIGNED_INT, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final ShortBuffer indices) {
		es1().glDrawElements(mode, indices.remaining(), GL.GL_UNSIGNED_SHORT, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final int indices) {
		// Here indices is an offset into the bound element buffer, and count and type are passed
		// as given.
		gl().glDrawElements(mode, count, type, indices);
	}

	/**
	 * Returns 0 when VBOs are unsupported, like the other glGen* methods for their objects.
	 */
	@Override
	public final int glGenBuffer() {
		// Zero stands for no buffer, so callers must check for it.
		if (!isSupported(GLApiExt.vbo)) {
			return 0;
		}
		gl().glGenBuffers(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glDeleteBuffer(final int buffer) {
		// The id goes through scratch because JOGL deletes from an array.
		scratch[0] = buffer;
		gl().glDeleteBuffers(1, scratch, 0);
	}

	@Override
	public final void glBindBuffer(final int target, final int buffer) {
		gl().glBindBuffer(target, buffer);
	}

	@Override
	public final void glBufferData(final int target, final int capacity, final ByteBuffer data, final int usage) {
		// With data, its remaining bytes set the size and capacity is ignored; with null, capacity
		// bytes are allocated without contents. For example, capacity 1024 and null allocates 1024
		// bytes, while a buffer with 256 remaining uploads 256.
		gl().glBufferData(target, data == null ? capacity : data.remaining(), data, usage);
	}

	@Override
	public final void glBufferSubData(final int target, final int offset, final ByteBuffer data) {
		// The size is the buffer's remaining bytes.
		gl().glBufferSubData(target, offset, data.remaining(), data);
	}

	@Override
	public final ByteBuffer glMapBuffer(final int target, final int access) {
		return gl().glMapBuffer(target, access);
	}

	@Override
	public final void glUnmapBuffer(final int target) {
		gl().glUnmapBuffer(target);
	}

	@Override
	public final int glGenVertexArray() {
		// Vertex arrays go through GL2ES3 and give 0 when unsupported; bind and delete do no check
		// of their own.
		if (!isSupported(GLApiExt.vao)) {
			return 0;
		}
		es3().glGenVertexArrays(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glBindVertexArray(final int array) {
		es3().glBindVertexArray(array);
	}

	@Override
	public final void glDeleteVertexArray(final int array) {
		scratch[0] = array;
		es3().glDeleteVertexArrays(1, scratch, 0);
	}

	@Override
	public final int glCreateShader(final int shaderType) {
		return es2().glCreateShader(shaderType);
	}

	@Override
	public final void glShaderSource(final int shader, final String src) {
		// One source string is passed with no length array.
		es2().glShaderSource(shader, 1, new String[] { src }, (IntBuffer) null);
	}

	@Override
	public final void glCompileShader(final int shader) {
		es2().glCompileShader(shader);
	}

	@Override
	public final void glGetShader(final int shader, final int pname, final IntBuffer params) {
		es2().glGetShaderiv(shader, pname, params);
	}

	@Override
	public final String glGetShaderInfoLog(final int shader) {
		// The log length is queried first, and one extra byte is allocated. The second call puts
		// the written length in scratch[0], and only that many bytes become the string, so an
		// empty log gives "".
		es2().glGetShaderiv(shader, GL2ES2.GL_INFO_LOG_LENGTH, scratch, 0);
		final byte[] log = new byte[scratch[0] + 1];
		es2().glGetShaderInfoLog(shader, log.length, scratch, 0, log, 0);
		return new String(log, 0, scratch[0]);
	}

	@Override
	public final void glDeleteShader(final int shader) {
		es2().glDeleteShader(shader);
	}

	@Override
	public final int glCreateProgram() {
		return es2().glCreateProgram();
	}

	@Override
	public final void glAttachShader(final int program, final int shader) {
		es2().glAttachShader(program, shader);
	}

	@Override
	public final void glLinkProgram(final int program) {
		es2().glLinkProgram(program);
	}

	@Override
	public final void glGetProgram(final int program, final int pname, final IntBuffer params) {
		es2().glGetProgramiv(program, pname, params);
	}

	@Override
	public final String glGetProgramInfoLog(final int program) {
		// The same two-step read as for shader logs.
		es2().glGetProgramiv(program, GL2ES2.GL_INFO_LOG_LENGTH, scratch, 0);
		final byte[] log = new byte[scratch[0] + 1];
		es2().glGetProgramInfoLog(program, log.length, scratch, 0, log, 0);
		return new String(log, 0, scratch[0]);
	}

	@Override
	public final void glValidateProgram(final int program) {
		es2().glValidateProgram(program);
	}

	@Override
	public final void glDeleteProgram(final int program) {
		es2().glDeleteProgram(program);
	}

	@Override
	public final void glUseProgram(final int program) {
		es2().glUseProgram(program);
	}

	@Override
	public final void glGetActiveAttrib(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		es2().glGetActiveAttrib(program, index, bufSize, length, size, type, name);
	}

	@Override
	public final int glGetAttribLocation(final int program, final String name) {
		return es2().glGetAttribLocation(program, name);
	}

	@Override
	public final void glBindAttribLocation(final int program, final int index, final String name) {
		es2().glBindAttribLocation(program, index, name);
	}

	@Override
	public final void glGetActiveUniform(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		es2().glGetActiveUniform(program, index, bufSize, length, size, type, name);
	}

	@Override
	public final int glGetUniformLocation(final int program, final String name) {
		return es2().glGetUniformLocation(program, name);
	}

	@Override
	public final void glUniform(final int location, final int v0) {
		es2().glUniform1i(location, v0);
	}

	@Override
	public final void glUniform(final int location, final float v0) {
		es2().glUniform1f(location, v0);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1) {
		es2().glUniform2f(location, v0, v1);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2) {
		es2().glUniform3f(location, v0, v1, v2);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2, final float v3) {
		es2().glUniform4f(location, v0, v1, v2, v3);
	}

	@Override
	public final void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		es2().glUniformMatrix3fv(location, count, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		es2().glUniformMatrix4fv(location, count, transpose, value);
	}

	@Override
	public final void glEnableVertexAttribArray(final int index) {
		es2().glEnableVertexAttribArray(index);
	}

	@Override
	public final void glDisableVertexAttribArray(final int index) {
		es2().glDisableVertexAttribArray(index);
	}

	/**
	 * Client-side attribute buffers need the GL2 object; the offset version below works on any
	 * GL2ES2 object.
	 */
	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final ByteBuffer pointer) {
		((GL2) gl()).glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final FloatBuffer pointer) {
		((GL2) gl()).glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final long pointer) {
		es2().glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final int glGetUniformBlockIndex(final int program, final String uniformBlockName) {
		return es3().glGetUniformBlockIndex(program, uniformBlockName);
	}

	@Override
	public final void glGetActiveUniformBlock(final int program, final int uniformBlockIndex, final int pname, final IntBuffer params) {
		es3().glGetActiveUniformBlockiv(program, uniformBlockIndex, pname, params);
	}

	@Override
	public final void glGetUniformIndices(final int program, final String[] uniformNames, final IntBuffer uniformIndices) {
		// The count is the number of names in the array.
		es3().glGetUniformIndices(program, uniformNames.length, uniformNames, uniformIndices);
	}

	@Override
	public final void glGetActiveUniforms(final int program, final IntBuffer uniformIndices, final int pname, final IntBuffer params) {
		// The count is the remaining indices in the buffer.
		es3().glGetActiveUniformsiv(program, uniformIndices.remaining(), uniformIndices, pname, params);
	}

	@Override
	public final void glUniformBlockBinding(final int program, final int uniformBlockIndex, final int uniformBlockBinding) {
		es3().glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
	}

	@Override
	public final void glBindBufferRange(final int target, final int index, final int buffer, final int offset, final int size) {
		es3().glBindBufferRange(target, index, buffer, offset, size);
	}

	@Override
	public final void glDispatchCompute(final int numGroupsX, final int numGroupsY, final int numGroupsZ) {
		((GL3ES3) gl()).glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
	}

	@Override
	public final void glMemoryBarrier(final int barriers) {
		es3().glMemoryBarrier(barriers);
	}

	@Override
	public final void glVertexAttribDivisor(final int index, final int divisor) {
		es3().glVertexAttribDivisor(index, divisor);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final ShortBuffer indices, final int primcount) {
		((GL2) gl()).glDrawElementsInstanced(mode, indices.remaining(), GL.GL_UNSIGNED_SHORT, indices, primcount);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final IntBuffer indices, final int primcount) {
		((GL2) gl()).glDrawElementsInstanced(mode, indices.remaining(), GL.GL_UNSIGNED_INT, indices, primcount);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final long indices, final int primcount) {
		es3().glDrawElementsInstanced(mode, count, type, indices, primcount);
	}

	@Override
	public final boolean glIsTexture(final int texture) {
		return gl().glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(final int texture) {
		gl().glActiveTexture(texture);
	}

	@Override
	public final void glBindTexture(final int target, final int texture) {
		gl().glBindTexture(target, texture);
		// as in LwjglGl: a texture finished on the loader thread is flushed for the render context
		if (texture == 0 && LoaderLoop.isCurrentThread()) {
			// The flush runs only when texture 0 is bound on the loader thread.
			gl().glFlush();
		}
	}

	@Override
	public final void glBindImageTexture(final int unit, final int texture, final int level, final boolean layered, final int layer, final int access, final int format) {
		// Without compute support the call does nothing.
		if (isSupported(GLApiExt.shaderCompute)) {
			es3().glBindImageTexture(unit, texture, level, layered, layer, access, format);
		}
	}

	@Override
	public final int glGenTexture() {
		// Unlike buffers and framebuffers, textures are generated with no support check.
		gl().glGenTextures(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glGenerateMipmap(final int target) {
		gl().glGenerateMipmap(target);
	}

	@Override
	public final void glDeleteTexture(final int texture) {
		scratch[0] = texture;
		gl().glDeleteTextures(1, scratch, 0);
	}

	@Override
	public final void glTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int format, final int type, final ByteBuffer pixels) {
		gl().glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public final void glTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
		gl().glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	@Override
	public final void glTexImage3D(final int target, final int level, final int internalformat, final int width, final int height, final int depth, final int border, final int format, final int type, final ByteBuffer pixels) {
		// 3D and multisample textures go through GL2ES2.
		es2().glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, pixels);
	}

	@Override
	public final void glTexImage2DMultisample(final int target, final int samples, final int internalformat, final int width, final int height, final boolean fixedsamplelocations) {
		es2().glTexImage2DMultisample(target, samples, internalformat, width, height, fixedsamplelocations);
	}

	@Override
	public final void glCompressedTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int imageSize, final ByteBuffer data) {
		gl().glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	@Override
	public final void glCopyTexImage2D(final int target, final int level, final int internalformat, final int x, final int y, final int width, final int height, final int border) {
		gl().glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int x, final int y, final int width, final int height) {
		gl().glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	@Override
	public final void glPixelStore(final int pname, final int param) {
		gl().glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final int param) {
		gl().glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final float param) {
		gl().glTexParameterf(target, pname, param);
	}

	@Override
	public final void glTexEnv(final int target, final int pname, final float param) {
		if (legacyEnabled) {
			es1().glTexEnvf(target, pname, param);
		}
	}

	@Override
	public final void glDrawBuffers(final IntBuffer bufs) {
		// The count is the buffer's remaining entries.
		es2().glDrawBuffers(bufs.remaining(), bufs);
	}

	@Override
	public final int glGenFramebuffer() {
		// Framebuffers and renderbuffers share the fbo check and give 0 when it fails.
		if (!isSupported(GLApiExt.fbo)) {
			return 0;
		}
		gl().glGenFramebuffers(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glDeleteFramebuffer(final int framebuffer) {
		scratch[0] = framebuffer;
		gl().glDeleteFramebuffers(1, scratch, 0);
	}

	@Override
	public final void glBindFramebuffer(final int target, final int framebuffer) {
		gl().glBindFramebuffer(target, framebuffer);
	}

	@Override
	public final int glGenRenderbuffer() {
		if (!isSupported(GLApiExt.fbo)) {
			return 0;
		}
		gl().glGenRenderbuffers(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glDeleteRenderbuffer(final int renderbuffer) {
		scratch[0] = renderbuffer;
		gl().glDeleteRenderbuffers(1, scratch, 0);
	}

	@Override
	public final void glBindRenderbuffer(final int target, final int renderbuffer) {
		gl().glBindRenderbuffer(target, renderbuffer);
	}

	@Override
	public final void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height) {
		gl().glRenderbufferStorage(target, internalformat, width, height);
	}

	@Override
	public final void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat, final int width, final int height) {
		gl().glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
	}

	@Override
	public final void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer) {
		gl().glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}

	@Override
	public final void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level) {
		gl().glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}

	@Override
	public final int glCheckFramebufferStatus(final int target) {
		return gl().glCheckFramebufferStatus(target);
	}

	@Override
	public final int glGenQuery() {
		// Query objects go through GL2ES2 with no support check.
		es2().glGenQueries(1, scratch, 0);
		return scratch[0];
	}

	@Override
	public final void glDeleteQuery(final int id) {
		scratch[0] = id;
		es2().glDeleteQueries(1, scratch, 0);
	}

	@Override
	public final void glQueryCounter(final int id, final int target) {
		es2().glQueryCounter(id, target);
	}

	@Override
	public final long glGetQueryObjectui64(final int id, final int pname) {
		// A 64-bit result needs its own buffer, since scratch holds ints, so one is allocated per
		// call.
		final LongBuffer result = LongBuffer.allocate(1);
		es2().glGetQueryObjectui64v(id, pname, result);
		return result.get(0);
	}

	@Override
	public final void glPatchParameter(final int pname, final int value) {
		((GL3ES3) gl()).glPatchParameteri(pname, value);
	}

	@Override
	public final String glGetString(final int name) {
		// A core profile has no GL_EXTENSIONS string: it is joined from glGetStringi.
		if (coreProfile && name == GL.GL_EXTENSIONS) {
			final StringBuilder exts = new StringBuilder();
			// Names are joined with single spaces, so three extensions give two spaces and no
			// trailing one.
			final int c = glGetInteger(GL2ES3.GL_NUM_EXTENSIONS);
			for (int i = 0; i < c; ++i) {
				if (i != 0) {
					exts.append(' ');
				}
				exts.append(es3().glGetStringi(GL.GL_EXTENSIONS, i));
			}
			return exts.toString();
		}
		return gl().glGetString(name);
	}

	@Override
	public final void glPointSize(final float size) {
		// Desktop objects use GL2GL3 first; otherwise only a fixed-pipeline binding sets the size,
		// and other bindings do nothing.
		if (gl().isGL2GL3()) {
			((GL2GL3) gl()).glPointSize(size);
		} else if (legacyEnabled) {
			es1().glPointSize(size);
		}
	}
}
