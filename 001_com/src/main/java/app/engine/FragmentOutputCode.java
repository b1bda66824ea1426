package app.engine;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.PredefinedGLOutput;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.util.Array;

/**
 * A {@code LazyCode} implementation that writes the final fragment {@link Output} of a {@link Compiler}.
 */
public final class FragmentOutputCode implements LazyCode {
	/* The input nodes are stored directly, they are not connected as graph inputs */
	public final GraphNode[] inputs;

	/**
	 * The {@code FragmentOutputCode} create a lazy evaluated final output node.
	 * @param inputs the input nodes to the output node.
	 * The reference to these nodes are stored directly, without the {@link GraphNode#connect(int, GraphNode)} mechanism.
	 */
	public FragmentOutputCode(GraphNode[] inputs) {
		this.inputs = inputs;
	}
	
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
		// one converted vec4 value per input that is not a predefined GL output
		Array<String> values = new Array<String>(inputs.length);
		// Starts at the lowest precision, so the output ends up with the highest precision found
		// among the converted inputs.
		ShaderPrecision precision = ShaderPrecision.LOWP;
		
		// convert each input to a vec4 for the fragment output
		for(int i=0; i<inputs.length; i++) {
			// Predefined GL outputs add no value and do not raise the precision.
			if (inputs[i] instanceof PredefinedGLOutput) continue;
			Variable var = compiler.getOutputVariable(inputs[i]);
			values.add(compiler.impliciteConversion(ShaderType.vec4, var));
			precision = ShaderPrecision.max(precision, var.precision);
		}
		
		// declare all output variables
		Output output = declareOutput(block.fragment, compiler.getGlslVersion(), precision, values.size());
		// assign the output values to the fragment output variable
		String code = "";
		String colorVar = output.name;
		// With several values, each one goes to its own element of the FragData array. For
		// example, three values write [0], [1] and [2], and the debug colour then goes to element
		// 0 only.
		if (values.size() > 1) {
			for(int i=0; i<values.size(); i++)
				code += ("\t" + output.name + "[" + i +  "] = " + values.get(i) + ";\n");
			colorVar += "[0]";
		}
		else
			code += ("\t" + output.name + " = " + values.get(0) + ";\n");

		// When IXLEDEX_FRAGCOLOR_DEBUG is defined, the debug value takes the place of all the
		// assignments above.
		code = ("#ifdef IXLEDEX_FRAGCOLOR_DEBUG\n\t" + colorVar + " = IXLEDEX_FRAGCOLOR_VALUE;\n#else\n" +
				code + "#endif\n");
		return code;
	}
	
	/** Replaces the fragment outputs with FragColor, or with the FragData array when there are several values */
	public final Output declareOutput(CodeBlock block, int glslVersion, ShaderPrecision precision, int numInputs) {
		// GLSL 130 and later write declared outputs; earlier versions write the gl_ built-ins.
		String data = glslVersion >= 130 ? "FragData" : "gl_FragData";
		String color = glslVersion >= 130  ? "FragColor" : "gl_FragColor";
		// Earlier fragment outputs are dropped, so the block ends with exactly this one output.
		block.outputs.clear();
		Output output = numInputs > 1 ? 
				new Output(ShaderType.vec4, precision, numInputs, data, null) 
				: new Output(ShaderType.vec4, precision, -1, color, null);
		block.outputs.add(output);
		return output;
	}
}
