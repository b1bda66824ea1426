package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Reads the cube texture of a map in the given direction (vec3), as a vec4.
 */
public class TextureCube extends CodeNode {

	private MapType map;

	public TextureCube() {
		super("color", "direction");
	}

	public TextureCube(MapType map, GraphNode direction) {
		this();
		this.map = map;
		connect(0, direction);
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
		String unit = map != null ? c.getTexture3DUnit(block, map) : null;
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
		return c.textureCubeFunc() + "(" + unit + ", " + in[0].name + ")";
	}
}
