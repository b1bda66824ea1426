/*
 * Builds the vertex-stage code that clips against user plane number clipPlaneIndex.
 * CodeNode.getBlock calls prepare, which registers the plane with the compiler, requires GLSL 130
 * and lists the plane and modelview uniforms. CodeNode.getCode then assigns the float result from
 * expression and appends after, which copies that value into gl_ClipDistance. The result scope is
 * fixed to Vertex, so getBlock throws WrongShaderScopeException for a fragment request.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.IxleDex;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;

/**
 * Clips the geometry by a user plane: writes gl_ClipDistance from the object-space position
 * (input 0) moved to eye space. Needs GLSL 1.30.
 */
public class ClippingPlane extends CodeNode implements PredefinedGLOutput {

	/**
	 * The same index names the plane uniform, registers the plane with the compiler and selects
	 * the gl_ClipDistance element, so all three always agree.
	 */
	private int clipPlaneIndex;

	public ClippingPlane() {
		super("distance", "position");
	}

	/** Whether the context can clip by user planes (OpenGL 3.0, GLSL 1.30). */
	public static boolean isSupported() {
		return IxleDex.get().getGlslVersion() >= 130;
	}

	public final int getClipPlaneIndex() {
		return clipPlaneIndex;
	}

	public final void setClipPlaneIndex(int clipPlaneIndex) {
		this.clipPlaneIndex = clipPlaneIndex;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		// The compiler is told which plane is in use; this index must match the one written in
		// after.
		c.registerClippingPlane(clipPlaneIndex);
		// gl_ClipDistance needs GLSL 1.30, so the code block asks for version 130.
		code.versions.add(130);
		code.uniforms.put(BuiltIn.clipPlane(clipPlaneIndex).name(), null);
		code.uniforms.put(BuiltIn.modelviewMatrix.name(), null);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.Float;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		// The modelview product needs a vec4, so any other input type is rejected.
		if (in[0].type != ShaderType.vec4)
			throw new WrongInputTypeException(this, 0);
		// The result is the signed distance of the eye-space position to the plane: for index 0 it
		// is dot(plane 0 uniform, modelview * position), and it is positive on the kept side.
		return "dot(" + BuiltIn.clipPlane(clipPlaneIndex).name() + ", " + BuiltIn.modelviewMatrix + " * " + in[0].name + ")";
	}

	@Override
	protected String after(Compiler c, Variable out, Variable[] in) {
		// This runs after the assignment, so out.name already holds the distance; the compiler's
		// start and end markers for this plane wrap the write.
		return Compiler.CLIP_PLANE_START(clipPlaneIndex)
			+ "\tgl_ClipDistance[" + clipPlaneIndex + "] = " + out.name + ";\n"
			+ Compiler.CLIP_PLANE_END;
	}
}
