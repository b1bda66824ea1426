package com.ixledex.shader;

import com.ixledex.material.MapList;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.texture.TextureID;

/**
 * What one surface asks of a generated shader.
 */
public class ShaderParam {

	public MapList maps;

	public boolean lit;

	public boolean twoSided;

	public boolean alphaTest;

	public boolean alphaFromDiffuse;

	public boolean vertexColor;

	public boolean hasUniformColor;

	public boolean depthOnly;

	public boolean mrt;

	public boolean mrtDerivatives;

	/** Constant color multiplied into unlit albedo; null for none. */
	public Color3 materialColor;

	private static ShaderParam from(SurfaceStandard surface) {
		final ShaderParam p = new ShaderParam();
		p.maps = surface.getMapList();
		p.twoSided = surface.isTwoSided();
		p.alphaFromDiffuse = surface.isUseDiffuseAlpha();
		p.alphaTest = surface.getAlphaMode() == TextureID.AlphaMode.AlphaTest;
		return p;
	}

	/**
	 * A lit surface with its maps, colors coming from the material uniforms.
	 */
	public static ShaderParam standard(SurfaceStandard surface) {
		final ShaderParam p = from(surface);
		p.lit = surface.isReceiveLight();
		return p;
	}

	/**
	 * Unlit, colored by the uniform color alone, which the "noMaterial" pass sets (the picking id
	 * of each object, see Renderer.setMaterialName): no map or material color may change it.
	 */
	public static ShaderParam noMaterial(SurfaceStandard surface) {
		final ShaderParam p = from(surface);
		p.maps = new MapList();
		p.hasUniformColor = true;
		return p;
	}

	/**
	 * For batches: lit only with normals, colored by vertex colors or else by the uniform color.
	 */
	public static ShaderParam of(SurfaceStandard surface, boolean normals, boolean colors, boolean instanced) {
		final ShaderParam p = from(surface);
		p.lit = surface.isReceiveLight() && normals;
		p.vertexColor = colors;
		p.hasUniformColor = !colors;
		return p;
	}
}
