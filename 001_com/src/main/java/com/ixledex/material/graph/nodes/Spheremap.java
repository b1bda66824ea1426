package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Environment lookup in the sphere map (a 2D texture) of a map along an eye-space direction.
 */
public class Spheremap extends CodeNode {

	private MapType map;

	public Spheremap() {
		super("color", "direction");
	}

	public final MapType getMap() {
		return map;
	}

	public final void setMap(MapType map) {
		this.map = map;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.uniforms.put(unit(c, block), null);
	}

	private String unit(Compiler c, Block block) {
		String unit = map != null ? c.getTexture2DUnit(block, map) : null;
		if (unit == null)
			throw new WrongFieldValueException(this, "map");
		return unit;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec4;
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
