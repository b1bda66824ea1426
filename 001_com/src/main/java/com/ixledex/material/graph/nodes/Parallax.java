/*
 * Fragment-only node that shifts vec2 coordinates by a height-map value along a view direction.
 * prepare adds the c.tbn block, the vEyeFrag dependency and the texture unit of the Height map.
 * expression then samples the height at the unshifted coordinates and offsets them along the xy
 * part of the normalized direction.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Parallax mapping: shifts the texture coordinates (input 0) along the view direction in tangent
 * space, by the height read from the height map.
 */
public class Parallax extends CodeNode {

	/** Height of the relief, in texture coordinates. */
	private float scale = 0.04f;

	/**
	 * The node and its single required input are both labelled "uv".
	 */
	public Parallax() {
		super("uv", "uv");
	}

	public final float getScale() {
		return scale;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	@Override
	protected void prepare(Compiler c, Block block, CodeBlock code, ShaderScope scope) {
		code.blocks.add(c.tbn);
		code.dependsOn(c, c.vEyeFrag);
		code.uniforms.put(c.getTexture2DUnit(block, MapType.Height), null);
	}

	@Override
	protected ShaderType type(Compiler c, Variable[] in) {
		return ShaderType.vec2;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		// This reads the red channel of the Height map at the original coordinates, using the
		// sampling function name given by texture2DFunc.
		String height = c.texture2DFunc() + "(" + c.getTexture2DUnit(block, MapType.Height) + ", " + in[0].name + ").r";
		// Negating and normalizing the vEyeFrag variable gives a unit direction; only its xy part
		// is used below.
		String view = "normalize(-" + c.getVariable(c.vEyeFrag).name + ")";
		// The shift is centred on zero. With scale 0.04, height 1 gives +0.02, height 0.5 gives 0
		// and height 0 gives -0.02, each multiplied by view.xy.
		return in[0].name + " + (" + height + " * " + ConstantFloat.glsl(scale) + " - " + ConstantFloat.glsl(scale / 2) + ") * " + view + ".xy";
	}
}
