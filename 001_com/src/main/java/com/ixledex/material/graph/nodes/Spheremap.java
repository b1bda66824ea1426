package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Environment lookup in the sphere map (a 2D texture) of a map along an eye-space direction.
 */
public class Spheremap extends MapSampler {

	public Spheremap() {
		super(false, "direction");
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		String unit = unit(c, block);
		String r = in[0].name;
		// uv = r.xy / m + 0.5 with m = 2 * length(r + (0, 0, 1))
		return c.texture2DFunc() + "(" + unit + ", " + r + ".xy / (2.0 * length(" + r + " + vec3(0.0, 0.0, 1.0))) + 0.5)";
	}
}
