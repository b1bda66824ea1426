/*
 * Builds the vertex-shader code that writes gl_Position from the compiler's position variable,
 * optionally offset by the vec3 value of input 0. getBlock declares what that code needs, namely
 * the matrix uniforms, the input variables, a high-precision vec4 result and the gl_Position
 * output. getCode emits the matching statements. Both use the same choice among no matrix, the
 * combined modelview-projection matrix, or separate modelview and projection matrices.
 */
package app.engine;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;

public final class VertexPositionNode extends GraphNode implements LazyCode {
	private boolean skipMatrices, splitMatrices;

	/**
	 * doNotUseModelviewProjMat removes all matrix multiplication; splitMatrices only matters when
	 * a modifier is present.
	 */
	public VertexPositionNode(GraphNode positionModifierExpression, boolean doNotUseModelviewProjMat, boolean splitMatrices) {
		super(null);
        this.skipMatrices = doNotUseModelviewProjMat;
		this.splitMatrices = splitMatrices;
		setInputs(new GraphNode.GraphInput[]{new GraphInput("(positionModifier)")});
        connect(0, positionModifierExpression);
	}

	@Override
	public ShaderScope getResultScope() {
		// the position is always computed in the vertex shader
		return ShaderScope.Vertex;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		Block glslBlock = new Block();
		Variable position = compiler.positionVar;
		String modifier = compiler.getInputVariableName(this, 0, true);
        Variable resultVariable = compiler.getOrCreateVariable(glslBlock, ShaderType.vec4, ShaderPrecision.HIGHP);

        CodeBlock vertex = new CodeBlock(this);
		// These uniform choices must match the branches in getCode. Split matrices are declared
		// only when a modifier exists, because only then does getCode use modelviewMatrix and
		// projMatrix.
		if (!this.skipMatrices) {
			if (splitMatrices && modifier != null) {
				vertex.uniforms.put(BuiltIn.modelviewMatrix.name(), null);
				vertex.uniforms.put(BuiltIn.projMatrix.name(), null);
			}
			else {
				vertex.uniforms.put(BuiltIn.modelviewProjMatrix.name(), null);
			}
		}
		// add the modifier
		if (modifier != null) {
			vertex.variables.add(modifier);
		}
		// add the position as input
		vertex.variables.add(position.name);
        vertex.declarations.add(resultVariable.name);
		// declare the output variable
		vertex.outputs.add(new Output(ShaderType.vec4, resultVariable.precision, -1, "gl_Position", null));
		glslBlock.vertex = vertex;
		return glslBlock;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
        Variable modifier = compiler.getInputVariable(this, 0, true);
        String mask = null;
        if (modifier != null) {
            // Scalar and vector inputs up to vec4 are converted to a vec3 offset; any other type
            // throws WrongInputTypeException for input 0.
            switch(modifier.type) {
            case Float:
            case vec2:
            case vec3:
            case vec4:
                mask = compiler.impliciteConversion(ShaderType.vec3, modifier);
                break;
            default:
                throw new WrongInputTypeException(this, 0);
            }
        }

		String code = "";
		Variable position = compiler.positionVar;
        Variable resultVariable = compiler.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);

        // The offset is added after the modelview transform, in view space. Its w of 0.0 leaves
        // the transformed w unchanged before projMatrix is applied.
        if (!this.skipMatrices && splitMatrices && mask != null) {
            code += "\t" + resultVariable.declaration() + " = " + position + ";\n";
            code += "\tgl_Position = " + BuiltIn.projMatrix + " * (" + BuiltIn.modelviewMatrix + " * " + resultVariable + " + vec4(" + mask + ", 0.0));\n";
        }
        else {
            // Here the offset is added to xyz before any matrix, and with skipMatrices the
            // position is written to gl_Position untransformed.
            String position_prefix = this.skipMatrices ? "" : BuiltIn.modelviewProjMatrix + " * ";
            code += "\t" + resultVariable.declaration() + " = " + position + ";\n";
            if (mask != null) {
                code += "\t" + resultVariable + ".xyz += " + mask + ";\n";
            }
            code += "\tgl_Position = " + position_prefix + resultVariable + ";\n";

        }
		return code;
	}
}
