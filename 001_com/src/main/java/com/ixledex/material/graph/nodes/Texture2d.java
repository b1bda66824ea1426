/*
 * Samples a map's 2D texture in a shader, using input 0, named uv, as the coordinates. expression
 * emits the compiler's 2D lookup function called with the block's sampler unit, and after then
 * appends statements that rewrite the output variable when a TextureUncompress mode is set. The
 * precision comes from the settable field, which starts at Compiler.C_P.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.texture.TextureUncompress;

/**
 * Reads the texture of a map at the given coordinates (vec2), as a vec4. Normal maps can be
 * unpacked from 0..1 to -1..1, with z rebuilt when the texture holds only x and y.
 */
public class Texture2d extends MapSampler {

	private ShaderPrecision precision = Compiler.C_P;
	private TextureUncompress textureUncompress;

	public Texture2d() {
		super(false, "uv");
	}

	public Texture2d(MapType map, GraphNode uv) {
		this();
		setMap(map);
		connect(0, uv);
	}

	public final ShaderPrecision getPrecision() {
		return precision;
	}

	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

	public final TextureUncompress getTextureUncompress() {
		return textureUncompress;
	}

	public final void setTextureUncompress(TextureUncompress textureUncompress) {
		this.textureUncompress = textureUncompress;
	}

	@Override
	protected ShaderPrecision precision(Variable[] in) {
		return precision;
	}

	@Override
	protected String expression(Compiler c, Block block, ShaderScope scope, Variable[] in) {
		if (in[0].type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		return c.texture2DFunc() + "(" + unit(c, block) + ", " + in[0].name + ")";
	}

	@Override
	protected String after(Compiler c, Variable out, Variable[] in) {
		// With no mode set, the sampled vec4 is left exactly as read.
		if (textureUncompress == null)
			return "";
		String o = out.name;
		switch (textureUncompress) {
		case normal:
			// Maps each of xyz from 0..1 to -1..1: 0.75 becomes 0.5 and 0.5 becomes 0.0. w is
			// untouched.
			return "\t" + o + ".xyz = " + o + ".xyz * 2.0 - 1.0;\n";
		case normalAl:
			// x in the luminance, y in the alpha
			return "\t" + o + ".xy = " + o + ".ra * 2.0 - 1.0;\n"
				+ "\t" + o + ".z = sqrt(max(1.0 - dot(" + o + ".xy, " + o + ".xy), 0.0));\n";
		// Same as normalAl, except that x and y come from red and green. z is rebuilt as sqrt(1 -
		// x*x - y*y), so x = 0.6 and y = 0.0 give z = 0.8. The max stops sqrt from getting a
		// negative value when xy is longer than 1.
		case normalGr:
			return "\t" + o + ".xy = " + o + ".rg * 2.0 - 1.0;\n"
				+ "\t" + o + ".z = sqrt(max(1.0 - dot(" + o + ".xy, " + o + ".xy), 0.0));\n";
		// Any other mode adds no code.
		default:
			return "";
		}
	}
}
