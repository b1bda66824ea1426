/*
 * Implements the engine's IGL OpenGL interface on top of LWJGL by forwarding each call to a
 * GL11–GL30 core function or to an ARB or EXT extension entry point. A flag fixed at construction
 * decides whether fixed-function calls (matrices, lighting, fog, client arrays, texture
 * environment) reach the driver or do nothing, and the same flag changes how the extension string
 * is read. Extension support is probed once, on first use, and cached. A few object creators
 * return 0 instead of calling GL when the needed extension is absent. The info-log readers share
 * one scratch int buffer and take temporary byte buffers from BufferPool between a push and a pop.
 */
package app.engine;

import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LoaderLoop;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.opengl.ARBComputeShader;
import org.lwjgl.opengl.ARBDrawBuffers;
import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.ARBShaderImageLoadStore;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBTessellationShader;
import org.lwjgl.opengl.ARBTextureCompression;
import org.lwjgl.opengl.ARBTextureMultisample;
import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.ARBUniformBufferObject;
import org.lwjgl.opengl.ARBVertexArrayObject;
import org.lwjgl.opengl.ARBVertexBufferObject;
import org.lwjgl.opengl.ARBVertexProgram;
import org.lwjgl.opengl.ARBVertexShader;
import org.lwjgl.opengl.EXTBlendMinmax;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Every override is final and keeps no GL object state of its own beyond the fields below; the
 * static LWJGL bindings take no context argument, so each call acts on whatever GL context is
 * current on the calling thread.
 */
public final class LwjglGl implements IGL, Cloneable {

	/**
	 * True when the context is not forward compatible. Every fixed-function method checks it and
	 * does nothing when it is false, and glGetString uses it to choose how GL_EXTENSIONS is built.
	 */
	private final boolean legacyEnabled;
	private final GLc context;
	/**
	 * One-int buffer that both info-log methods use for the log length; each call overwrites it,
	 * so a value read from it only holds until the next such call.
	 */
	private final IntBuffer scratchInts;

	/**
	 * Filled by isSupported and indexed by GLApiExt ordinal; null means the probe has not run yet.
	 */
	private boolean[] supportedExts;

	public LwjglGl(final GLc context, final boolean forwardCompatible) {
		legacyEnabled = !forwardCompatible;
		// Keeps a new GLc built from the argument, and getGLc hands back this kept instance rather
		// than the caller's object.
		this.context = new GLc(context);

		scratchInts = BufferAllocator.newIntBuffer(1);

		// Left null here, so the support probe runs on the first isSupported call and not during
		// construction.
		supportedExts = null;
	}

	@Override
	public final boolean isSupported(final GLApiExt ext) {
		// The probe runs at most once per instance. After that every lookup is a plain array read,
		// because nothing else assigns the array.
		if (supportedExts == null) {
			// The probe is given this object, so it can issue its queries through the methods of
			// this class, and it is also given the forward-compatible flag.
			supportedExts = GLApiExt.checkOpenGLSupport(this, !legacyEnabled);
		}
		// The returned array must hold one entry per GLApiExt constant, since ordinal() is used
		// directly as the index.
		return supportedExts[ext.ordinal()];
	}

	// copies the string into a pooled, zero-terminated buffer
	private static ByteBuffer encodeCString(final String str) {
		// getBytes encodes with the platform default charset; for an ASCII identifier such as
		// "pos" this gives 3 bytes, so the buffer below is 4 bytes and its last byte is the
		// terminator.
		final byte[] b = str.getBytes();
		final ByteBuffer tmp = BufferPool.useByteBuffer(b.length + 1);
		tmp.put(b);
		tmp.put((byte) 0x0);
		// Rewinding moves the position back to 0, so the GL call reads the name from its first
		// byte and not from just past the terminator.
		tmp.rewind();
		return tmp;
	}

	// generic ---------------------------------------------------------------------------

	@Override
	public final int glGetError() {
		return GL11.glGetError();
	}

	@Override
	public final void glEnable(final int cap) {
		GL11.glEnable(cap);
	}

	@Override
	public final void glDisable(final int cap) {
		GL11.glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(final int cap) {
		return GL11.glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(final int pname) {
		return GL11.glGetInteger(pname);
	}

	@Override
	public final void glGetFloat(final int pname, final FloatBuffer params) {
		GL11.glGetFloatv(pname, params);
	}

	// fixed-pipeline --------------------------------------------------------------------

	@Override
	public final GLc getGLc() {
		return context;
	}

	@Override
	public final void glcLoadModelview(final FloatBuffer src) {
		// In a forward-compatible context src is ignored; otherwise modelview mode is selected
		// before the load, so the call works whatever matrix mode was left active.
		if (legacyEnabled) {
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadMatrixf(src);
		}
	}

	@Override
	public final void glcLoadProjection(final FloatBuffer src) {
		if (legacyEnabled) {
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glLoadMatrixf(src);
			// Puts the matrix mode back to modelview after the projection load, so later matrix
			// operations act on modelview and not on projection.
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
		}
	}

	@Override
	public final void glcColor(final byte r, final byte g, final byte b, final byte a) {
		if (legacyEnabled) {
			// GL reads these bytes as unsigned, so a Java byte of -1 arrives as 255, which is full
			// intensity.
			GL11.glColor4ub(r, g, b, a);
		}
	}

	@Override
	public final void glcLight(final int light, final int pname, final float param) {
		if (legacyEnabled) {
			GL11.glLightf(light, pname, param);
		}
	}

	@Override
	public final void glcLight(final int light, final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			GL11.glLightfv(light, pname, params);
		}
	}

	@Override
	public final void glcLightModel(final int pname, final float param) {
		if (legacyEnabled) {
			GL11.glLightModelf(pname, param);
		}
	}

	@Override
	public final void glcLightModel(final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			GL11.glLightModelfv(pname, params);
		}
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			GL11.glMaterialfv(face, pname, params);
		}
	}

	@Override
	public final void glcMaterial(final int face, final int pname, final float param) {
		if (legacyEnabled) {
			GL11.glMaterialf(face, pname, param);
		}
	}

	// commands --------------------------------------------------------------------------

	@Override
	public final void glClear(final int mask) {
		GL11.glClear(mask);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final FloatBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(final boolean flag) {
		GL11.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(final float r, final float g, final float b, final float a) {
		GL11.glClearColor(r, g, b, a);
	}

	@Override
	public final void glColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha) {
		GL11.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(final double depth) {
		GL11.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(final int func) {
		GL11.glDepthFunc(func);
	}

	@Override
	public final void glClearStencil(final int s) {
		GL11.glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(final int func, final int ref, final int mask) {
		GL11.glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(final int fail, final int zfail, final int zpass) {
		GL11.glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(final int sfactor, final int dfactor) {
		GL11.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glBlendEquation(final int mode) {
		// Uses the EXT_blend_minmax entry point; the equation it sets applies to all later
		// blending in the context.
		EXTBlendMinmax.glBlendEquationEXT(mode);
	}

	@Override
	public final void glAlphaFunc(final int func, final float ref) {
		// Alpha testing is fixed-function, so a forward-compatible context silently skips it.
		if (legacyEnabled) {
			GL11.glAlphaFunc(func, ref);
		}
	}

	@Override
	public final void glFog(final int pname, final int param) {
		if (legacyEnabled) {
			GL11.glFogi(pname, param);
		}
	}

	@Override
	public final void glFog(final int pname, final float param) {
		if (legacyEnabled) {
			GL11.glFogf(pname, param);
		}
	}

	@Override
	public final void glFog(final int pname, final FloatBuffer params) {
		if (legacyEnabled) {
			GL11.glFogfv(pname, params);
		}
	}

	@Override
	public final void glPolygonMode(final int face, final int mode) {
		GL11.glPolygonMode(face, mode);
	}

	@Override
	public final void glCullFace(final int mode) {
		GL11.glCullFace(mode);
	}

	@Override
	public final void glLineWidth(final float width) {
		GL11.glLineWidth(width);
	}

	@Override
	public final void glViewport(final int x, final int y, final int width, final int height) {
		GL11.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(final int x, final int y, final int width, final int height) {
		GL11.glScissor(x, y, width, height);
	}

	@Override
	public final void glPolygonOffset(final float factor, final float units) {
		GL11.glPolygonOffset(factor, units);
	}

	@Override
	public final void glEnableClientState(final int array) {
		// Client-side array state exists only in the fixed pipeline; without legacy mode this and
		// the pointer setters below do nothing.
		if (legacyEnabled) {
			GL11.glEnableClientState(array);
		}
	}

	@Override
	public final void glDisableClientState(final int array) {
		if (legacyEnabled) {
			GL11.glDisableClientState(array);
		}
	}

	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			// The long overloads pass a byte offset into the buffer bound to GL_ARRAY_BUFFER,
			// while the buffer overloads further down point at client memory.
			GL11.glVertexPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			GL11.glNormalPointer(type, stride, pointer);
		}
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			GL11.glTexCoordPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final long pointer) {
		if (legacyEnabled) {
			GL11.glColorPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glVertexPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			GL11.glVertexPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glNormalPointer(final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			GL11.glNormalPointer(type, stride, pointer);
		}
	}

	@Override
	public final void glTexCoordPointer(final int size, final int type, final int stride, final FloatBuffer pointer) {
		if (legacyEnabled) {
			GL11.glTexCoordPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glColorPointer(final int size, final int type, final int stride, final ByteBuffer pointer) {
		if (legacyEnabled) {
			GL11.glColorPointer(size, type, stride, pointer);
		}
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final IntBuffer indices) {
		// count and type are not forwarded. LWJGL takes the count from indices.remaining() and the
		// type from the buffer's element type (unsigned int here), so 6 remaining ints draw 6
		// indices.
		GL11.glDrawElements(mode, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final ShortBuffer indices) {
		// Same as the int version, except that a ShortBuffer makes the index type unsigned short.
		GL11.glDrawElements(mode, indices);
	}

	@Override
	public final void glDrawElements(final int mode, final int count, final int type, final int indices) {
		// Here indices is a byte offset into the bound element array buffer, so count and type
		// must be passed explicitly.
		GL11.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final int glGenBuffer() {
		// Returns 0 without touching GL when VBOs are unsupported. 0 is GL's reserved no-object
		// name, so the caller has to check the result before relying on it.
		if (isSupported(GLApiExt.vbo)) {
			return ARBVertexBufferObject.glGenBuffersARB();
		} else {
			return 0;
		}
	}

	@Override
	public final void glDeleteBuffer(final int buffer) {
		ARBVertexBufferObject.glDeleteBuffersARB(buffer);
	}

	@Override
	public final void glBindBuffer(final int target, final int buffer) {
		ARBVertexBufferObject.glBindBufferARB(target, buffer);
	}

	@Override
	public final void glBufferData(final int target, final int capacity, final ByteBuffer data, final int usage) {
		// With null data, GL allocates capacity bytes of undefined content. With data, capacity is
		// ignored and the size is data.remaining(), so a buffer with 64 bytes left gives a 64-byte
		// store.
		if (data == null) {
			ARBVertexBufferObject.glBufferDataARB(target, capacity, usage);
		} else {
			ARBVertexBufferObject.glBufferDataARB(target, data, usage);
		}
	}

	@Override
	public final void glBufferSubData(final int target, final int offset, final ByteBuffer data) {
		ARBVertexBufferObject.glBufferSubDataARB(target, offset, data);
	}

	@Override
	public final ByteBuffer glMapBuffer(final int target, final int access) {
		// Passing null as the old buffer makes LWJGL return a new ByteBuffer over the mapped
		// memory; that view must not be used after glUnmapBuffer on the same target.
		return ARBVertexBufferObject.glMapBufferARB(target, access, null);
	}

	@Override
	public final void glUnmapBuffer(final int target) {
		ARBVertexBufferObject.glUnmapBufferARB(target);
	}

	@Override
	public final int glGenVertexArray() {
		// Same zero result as glGenBuffer, here when vertex array objects are unsupported.
		if (isSupported(GLApiExt.vao)) {
			return ARBVertexArrayObject.glGenVertexArrays();
		} else {
			return 0;
		}
	}

	@Override
	public final void glBindVertexArray(final int array) {
		ARBVertexArrayObject.glBindVertexArray(array);
	}

	@Override
	public final void glDeleteVertexArray(final int array) {
		ARBVertexArrayObject.glDeleteVertexArrays(array);
	}

	@Override
	public final int glCreateShader(final int shaderType) {
		// Shader and program handles both come from ARB_shader_objects, which is why
		// glDeleteShader and glDeleteProgram both end in glDeleteObjectARB.
		return ARBShaderObjects.glCreateShaderObjectARB(shaderType);
	}

	@Override
	public final void glShaderSource(final int shader, final String src) {
		ARBShaderObjects.glShaderSourceARB(shader, src);
	}

	@Override
	public final void glCompileShader(final int shader) {
		ARBShaderObjects.glCompileShaderARB(shader);
	}

	@Override
	public final void glGetShader(final int shader, final int pname, final IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterivARB(shader, pname, params);
	}

	@Override
	public final String glGetShaderInfoLog(final int shader) {
		final IntBuffer slen = this.scratchInts;
		// GL_INFO_LOG_LENGTH counts the terminating zero, so a log of 11 characters reports 12.
		this.glGetShader(shader, GL20.GL_INFO_LOG_LENGTH, slen);
		String info;
		final int len = slen.get(0);
		// push opens a pool frame and the matching pop releases it; the log buffer is taken inside
		// that frame, so the two calls must stay paired around every use of the buffer.
		BufferPool.push();
		// Allocates one byte beyond the reported length. A reported 12 gives 13 bytes, and an
		// empty log, which reports 0, gets a 1-byte buffer.
		final ByteBuffer buff = BufferPool.useByteBuffer(len + 1);
		// LWJGL writes the number of characters written, without the terminator, back into slen,
		// replacing the size read above.
		ARBShaderObjects.glGetInfoLogARB(shader, slen, buff);
		// The string is cut at that written length, so the example yields 11 characters and an
		// empty log yields an empty string.
		info = BufferAllocator.toString(buff, 0, slen.get(0));
		BufferPool.pop();
		return info;
	}

	@Override
	public final void glDeleteShader(final int shader) {
		ARBShaderObjects.glDeleteObjectARB(shader);
	}

	@Override
	public final int glCreateProgram() {
		return ARBShaderObjects.glCreateProgramObjectARB();
	}

	@Override
	public final void glAttachShader(final int program, final int shader) {
		ARBShaderObjects.glAttachObjectARB(program, shader);
	}

	@Override
	public final void glLinkProgram(final int program) {
		ARBShaderObjects.glLinkProgramARB(program);
	}

	@Override
	public final void glGetProgram(final int program, final int pname, final IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterivARB(program, pname, params);
	}

	@Override
	public final String glGetProgramInfoLog(final int program) {
		final IntBuffer slen = this.scratchInts;
		// Same sequence as glGetShaderInfoLog, with the length taken from the program object
		// through glGetProgram.
		this.glGetProgram(program, GL20.GL_INFO_LOG_LENGTH, slen);
		String info;
		final int len = slen.get(0);
		BufferPool.push();
		final ByteBuffer buff = BufferPool.useByteBuffer(len + 1);
		ARBShaderObjects.glGetInfoLogARB(program, slen, buff);
		info = BufferAllocator.toString(buff, 0, slen.get(0));
		BufferPool.pop();
		return info;
	}

	@Override
	public final void glValidateProgram(final int program) {
		ARBShaderObjects.glValidateProgramARB(program);
	}

	@Override
	public final void glDeleteProgram(final int program) {
		ARBShaderObjects.glDeleteObjectARB(program);
	}

	@Override
	public final void glUseProgram(final int program) {
		ARBShaderObjects.glUseProgramObjectARB(program);
	}

	@Override
	public final void glGetActiveAttrib(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		// bufSize is not forwarded. LWJGL bounds the name write by name.remaining() and stores the
		// written length in length.
		ARBVertexShader.glGetActiveAttribARB(program, index, length, size, type, name);
	}

	@Override
	public final int glGetAttribLocation(final int program, final String name) {
		// The name is first copied into a zero-terminated pooled byte buffer, because this binding
		// takes raw bytes rather than a String.
		return ARBVertexShader.glGetAttribLocationARB(program, LwjglGl.encodeCString(name));
	}

	@Override
	public final void glBindAttribLocation(final int program, final int index, final String name) {
		ARBVertexShader.glBindAttribLocationARB(program, index, LwjglGl.encodeCString(name));
	}

	@Override
	public final void glGetActiveUniform(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name) {
		ARBShaderObjects.glGetActiveUniformARB(program, index, length, size, type, name);
	}

	@Override
	public final int glGetUniformLocation(final int program, final String name) {
		return ARBShaderObjects.glGetUniformLocationARB(program, LwjglGl.encodeCString(name));
	}

	@Override
	public final void glUniform(final int location, final int v0) {
		// This is the only integer uniform setter here, so sampler uniforms get their texture unit
		// numbers through it.
		ARBShaderObjects.glUniform1iARB(location, v0);
	}

	@Override
	public final void glUniform(final int location, final float v0) {
		ARBShaderObjects.glUniform1fARB(location, v0);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1) {
		ARBShaderObjects.glUniform2fARB(location, v0, v1);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2) {
		ARBShaderObjects.glUniform3fARB(location, v0, v1, v2);
	}

	@Override
	public final void glUniform(final int location, final float v0, final float v1, final float v2, final float v3) {
		ARBShaderObjects.glUniform4fARB(location, v0, v1, v2, v3);
	}

	@Override
	public final void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		// count is not forwarded; LWJGL derives it from value.remaining() divided by 9, so 18
		// floats set two 3x3 matrices.
		ARBShaderObjects.glUniformMatrix3fvARB(location, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value) {
		// count is derived as value.remaining() divided by 16, so 32 floats set two 4x4 matrices.
		ARBShaderObjects.glUniformMatrix4fvARB(location, transpose, value);
	}

	@Override
	public final void glEnableVertexAttribArray(final int index) {
		ARBVertexProgram.glEnableVertexAttribArrayARB(index);
	}

	@Override
	public final void glDisableVertexAttribArray(final int index) {
		ARBVertexProgram.glDisableVertexAttribArrayARB(index);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final ByteBuffer pointer) {
		ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final FloatBuffer pointer) {
		ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final long pointer) {
		// pointer is a byte offset into the buffer bound to GL_ARRAY_BUFFER; for example, 12
		// places an attribute after three leading floats.
		ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final int glGetUniformBlockIndex(final int program, final String uniformBlockName) {
		return ARBUniformBufferObject.glGetUniformBlockIndex(program, uniformBlockName);
	}

	@Override
	public final void glGetActiveUniformBlock(final int program, final int uniformBlockIndex, final int pname, final IntBuffer params) {
		ARBUniformBufferObject.glGetActiveUniformBlockiv(program, uniformBlockIndex, pname, params);
	}

	@Override
	public final void glGetUniformIndices(final int program, final String[] uniformNames, final IntBuffer uniformIndices) {
		// LWJGL encodes the names itself, and uniformIndices gets one entry per name, in the same
		// order.
		ARBUniformBufferObject.glGetUniformIndices(program, uniformNames, uniformIndices);
	}

	@Override
	public final void glGetActiveUniforms(final int program, final IntBuffer uniformIndices, final int pname, final IntBuffer params) {
		ARBUniformBufferObject.glGetActiveUniformsiv(program, uniformIndices, pname, params);
	}

	@Override
	public final void glUniformBlockBinding(final int program, final int uniformBlockIndex, final int uniformBlockBinding) {
		ARBUniformBufferObject.glUniformBlockBinding(program, uniformBlockIndex, uniformBlockBinding);
	}

	@Override
	public final void glBindBufferRange(final int target, final int index, final int buffer, final int offset, final int size) {
		ARBUniformBufferObject.glBindBufferRange(target, index, buffer, offset, size);
	}

	@Override
	public final void glDispatchCompute(final int numGroupsX, final int numGroupsY, final int numGroupsZ) {
		// There is no support check here, unlike glBindImageTexture, so callers must confirm
		// compute support before dispatching.
		ARBComputeShader.glDispatchCompute(numGroupsX, numGroupsY, numGroupsZ);
	}

	@Override
	public final void glMemoryBarrier(final int barriers) {
		ARBShaderImageLoadStore.glMemoryBarrier(barriers);
	}

	@Override
	public final void glVertexAttribDivisor(final int index, final int divisor) {
		// A divisor of 0 advances the attribute per vertex, and a divisor of n advances it once
		// every n instances.
		ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final ShortBuffer indices, final int primcount) {
		// As with glDrawElements, count and type come from the index buffer's remaining elements
		// and element type; primcount is the instance count.
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, primcount);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final IntBuffer indices, final int primcount) {
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, indices, primcount);
	}

	@Override
	public final void glDrawElementsInstanced(final int mode, final int count, final int type, final long indices, final int primcount) {
		// The offset form needs count and type explicitly, since indices is a byte offset into the
		// bound element array buffer.
		ARBDrawInstanced.glDrawElementsInstancedARB(mode, count, type, indices, primcount);
	}

	@Override
	public final boolean glIsTexture(final int texture) {
		return GL11.glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(final int texture) {
		GL13.glActiveTexture(texture);
	}

	@Override
	public final void glBindTexture(final int target, final int texture) {
		GL11.glBindTexture(target, texture);
		// Unbinding (name 0) on the LoaderLoop thread also flushes, so the texture commands issued
		// there are submitted to the driver. Binding a nonzero name, or any bind on another
		// thread, skips the flush.
		if (texture == 0 && LoaderLoop.isCurrentThread()) {
			GL11.glFlush();
		}
	}

	@Override
	public final void glBindImageTexture(final int unit, final int texture, final int level, final boolean layered, final int layer, final int access, final int format) {
		// Does nothing when compute support is missing, so no image unit is bound in that case.
		if (isSupported(GLApiExt.shaderCompute)) {
			ARBShaderImageLoadStore.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		}
	}

	@Override
	public final int glGenTexture() {
		return GL11.glGenTextures();
	}

	@Override
	public final void glGenerateMipmap(final int target) {
		EXTFramebufferObject.glGenerateMipmapEXT(target);
	}

	@Override
	public final void glDeleteTexture(final int texture) {
		// The single name is passed through BufferPool.wrap to get the buffer form that
		// glDeleteTextures takes.
		GL11.glDeleteTextures(BufferPool.wrap(texture));
	}

	@Override
	public final void glTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int format, final int type, final ByteBuffer pixels) {
		GL11.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public final void glTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int width, final int height, final int format, final int type, final ByteBuffer pixels) {
		GL11.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	@Override
	public final void glTexImage3D(final int target, final int level, final int internalformat, final int width, final int height, final int depth, final int border, final int format, final int type, final ByteBuffer pixels) {
		GL12.glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, pixels);
	}

	@Override
	public final void glTexImage2DMultisample(final int target, final int samples, final int internalformat, final int width, final int height, final boolean fixedsamplelocations) {
		ARBTextureMultisample.glTexImage2DMultisample(target, samples, internalformat, width, height, fixedsamplelocations);
	}

	@Override
	public final void glCompressedTexImage2D(final int target, final int level, final int internalformat, final int width, final int height, final int border, final int imageSize, final ByteBuffer data) {
		// border and imageSize are not forwarded; LWJGL takes the upload size from
		// data.remaining().
		ARBTextureCompression.glCompressedTexImage2DARB(target, level, internalformat, width, height, data);
	}

	@Override
	public final void glCopyTexImage2D(final int target, final int level, final int internalformat, final int x, final int y, final int width, final int height, final int border) {
		GL11.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int x, final int y, final int width, final int height) {
		GL11.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	@Override
	public final void glPixelStore(final int pname, final int param) {
		// Pack and unpack settings made here affect every later glReadPixels and texture upload
		// until they are changed again.
		GL11.glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final int param) {
		GL11.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(final int target, final int pname, final float param) {
		GL11.glTexParameterf(target, pname, param);
	}

	@Override
	public final void glTexEnv(final int target, final int pname, final float param) {
		if (legacyEnabled) {
			GL11.glTexEnvf(target, pname, param);
		}
	}

	@Override
	public final void glDrawBuffers(final IntBuffer bufs) {
		ARBDrawBuffers.glDrawBuffersARB(bufs);
	}

	@Override
	public final int glGenFramebuffer() {
		// Returns 0 when framebuffer objects are unsupported, following the same rule as
		// glGenBuffer.
		if (isSupported(GLApiExt.fbo)) {
			return EXTFramebufferObject.glGenFramebuffersEXT();
		} else {
			return 0;
		}
	}

	@Override
	public final void glDeleteFramebuffer(final int framebuffer) {
		EXTFramebufferObject.glDeleteFramebuffersEXT(framebuffer);
	}

	@Override
	public final void glBindFramebuffer(final int target, final int framebuffer) {
		EXTFramebufferObject.glBindFramebufferEXT(target, framebuffer);
	}

	@Override
	public final int glGenRenderbuffer() {
		// Renderbuffers are gated on the same fbo support flag as framebuffers.
		if (isSupported(GLApiExt.fbo)) {
			return EXTFramebufferObject.glGenRenderbuffersEXT();
		} else {
			return 0;
		}
	}

	@Override
	public final void glDeleteRenderbuffer(final int renderbuffer) {
		EXTFramebufferObject.glDeleteRenderbuffersEXT(renderbuffer);
	}

	@Override
	public final void glBindRenderbuffer(final int target, final int renderbuffer) {
		EXTFramebufferObject.glBindRenderbufferEXT(target, renderbuffer);
	}

	@Override
	public final void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height) {
		EXTFramebufferObject.glRenderbufferStorageEXT(target, internalformat, width, height);
	}

	@Override
	public final void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat, final int width, final int height) {
		// Unlike the other framebuffer calls, which use the EXT entry points, multisample storage
		// goes through ARB_framebuffer_object.
		ARBFramebufferObject.glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
	}

	@Override
	public final void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer) {
		EXTFramebufferObject.glFramebufferRenderbufferEXT(target, attachment, renderbuffertarget, renderbuffer);
	}

	@Override
	public final void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level) {
		EXTFramebufferObject.glFramebufferTexture2DEXT(target, attachment, textarget, texture, level);
	}

	@Override
	public final int glCheckFramebufferStatus(final int target) {
		return EXTFramebufferObject.glCheckFramebufferStatusEXT(target);
	}

	@Override
	public final int glGenQuery() {
		return GL15.glGenQueries();
	}

	@Override
	public final void glDeleteQuery(final int id) {
		GL15.glDeleteQueries(id);
	}

	@Override
	public final void glQueryCounter(final int id, final int target) {
		// With the GL_TIMESTAMP target this records the GPU time at which earlier commands
		// complete; glGetQueryObjectui64 then reads that time back in nanoseconds.
		ARBTimerQuery.glQueryCounter(id, target);
	}

	@Override
	public final long glGetQueryObjectui64(final int id, final int pname) {
		// Returns the full 64-bit result, which a timestamp in nanoseconds needs because an int
		// would overflow after about two seconds.
		return ARBTimerQuery.glGetQueryObjectui64(id, pname);
	}

	@Override
	public final void glPatchParameter(final int pname, final int value) {
		// Sets tessellation patch parameters, for example the number of vertices in each patch.
		ARBTessellationShader.glPatchParameteri(pname, value);
	}

	@Override
	public final String glGetString(final int name) {
		if (!legacyEnabled) {
			// In a forward-compatible context, GL_EXTENSIONS is not read with glGetString. It is built from
			// glGetStringi, one entry per index, in the single space-separated form the old query
			// returns.
			if (name == GL11.GL_EXTENSIONS) {
				final int c = glGetInteger(GL30.GL_NUM_EXTENSIONS);
				String exts = "";
				// With c = 3 the loop produces e0, then " e1", then " e2", giving "e0 e1 e2" with
				// no trailing space; with c = 0 it returns the empty string.
				for (int i = 0; i < c; ++i) {
					if (i != 0) {
						exts += " ";
					}
					exts += GL30.glGetStringi(GL11.GL_EXTENSIONS, i);
				}
				return exts;
			}
		}
		// All other names, and every name when legacy is enabled, go straight to glGetString.
		return GL11.glGetString(name);
	}

	@Override
	public final void glPointSize(final float size) {
		GL11.glPointSize(size);
	}

}
