/*
 * Base class for fragment nodes that sample the 2D or cube texture of a map. Subclasses build the
 * lookup in expression and call unit for the sampler name. prepare registers that same name as a
 * uniform of the code block, and the result type is vec4 for every subclass.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderType;

/**
 * A fragment node that reads the 2D or cube texture of a map, as a vec4.
 */
public abstract class MapSampler extends CodeNode {

	/**
	 * Set only by the subclass constructor; it decides whether unit asks the compiler for a cube
	 * unit or a 2D unit.
	 */
	private final boolean cube;
	/**
	 * This must be set before compiling, because a null map makes unit throw.
	 */
	private MapType map;

	MapSampler(boolean cube, String inputLabel) {
		super("color", inputLabel);
		this.cube = cube;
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

	final String unit(Compiler c, Block block) {
		// A null map and a null unit returned by the compiler both end in the same
		// WrongFieldValueException on "map".
		String unit = map == null ? null : cube ? c.getTexture3DUnit(block, map) : c.getTexture2DUnit(block, map);
		if (unit == null)
			throw new WrongFieldValueException(this, "map");
		return unit;
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec4;
	}
}
