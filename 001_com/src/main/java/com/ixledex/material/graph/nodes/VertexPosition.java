/*
 * Outputs the vertex position in vertex scope: the object-space position variable, or the
 * eye-space one when eyeSpace is set. prepare, type and expression all branch on the same flag.
 * The eye-space branch also depends on the vEyeMvVert block, while the object-space branch only
 * lists the position variable. The precision is always V_P.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * The position of the vertex: in object space (vec4), or in eye space (vec3).
 */
public class VertexPosition extends CodeNode {

	/**
	 * Read separately by each compile step, so it must not change between prepare and expression.
	 */
	private boolean eyeSpace;

	public VertexPosition() {
		super("position");
	}

	public final boolean isEyeSpace() {
		return eyeSpace;
	}

	public final void setEyeSpace(boolean eyeSpace) {
		this.eyeSpace = eyeSpace;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		if (eyeSpace) {
			// The dependency brings in the block that defines vMvVertVar before expression names
			// it.
			code.dependsOn(c, c.vEyeMvVert);
			code.variables.add(c.vMvVertVar.name);
		} else
			code.variables.add(c.positionVar.name);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return eyeSpace ? c.vMvVertVar.type : c.positionVar.type;
	}

	@Override
	protected ShaderPrecision precision(Variable[] in) {
		return Compiler.V_P;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		return eyeSpace ? c.vMvVertVar.name : c.positionVar.name;
	}
}
