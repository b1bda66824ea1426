/*
 * Samples a map's cube texture in a shader along the vec3 input 0, named direction. It differs
 * from Texture2d in three ways: the flag it passes to MapSampler, the required input type, and the
 * compiler's cube lookup function. The sampler unit comes from unit(c, block) in both classes.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Reads the cube texture of a map in the given direction (vec3), as a vec4.
 */
public class TextureCube extends MapSampler {

	public TextureCube() {
		super(true, "direction");
	}

	public TextureCube(MapType map, GraphNode direction) {
		this();
		setMap(map);
		connect(0, direction);
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		String unit = unit(c, block);
		return c.textureCubeFunc() + "(" + unit + ", " + in[0].name + ")";
	}
}
