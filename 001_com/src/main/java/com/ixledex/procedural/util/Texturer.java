/*
 * Turns the values held by a Buffer into byte textures. After the base bufferize runs, one pass
 * builds a color texture, either one channel per layer or RGBA from an IColorMapper, and another
 * pass packs per-layer normals into a three-channel texture with one slice per layer. The getters
 * bufferize lazily, so the first request for an enabled texture triggers the whole computation.
 */
package com.ixledex.procedural.util;

import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;
import com.ixledex.procedural.IFunction;
import com.ixledex.procedural.color.IColorMapper;
import com.ixledex.texture.format.TextureByte;

/** @see Buffer */
public final class Texturer extends Buffer {
	public final boolean color;
	public final boolean normal;
	public final IColorMapper colorizer;
	/**
	 * Transient, so after Java deserialization both textures are null and the getters rebuild them
	 * on demand.
	 */
	private transient TextureByte colorTexture;
	private transient TextureByte normalTexture;

	// ---------------------------------------------------

	public Texturer(IFunction function, int width, int height, int layers, int depth, boolean bound, boolean color, boolean normal, IColorMapper colorizer) {
		super(function, width, height, layers, depth, bound, normal);
		this.color = color;
		this.normal = normal;
		this.colorizer = colorizer;
	}

	// ---------------------------------------------------

	@Override
	public final void bufferize() {
		// Must run first: the loops below read fa and na, indexed layer, z, y, x. Each call
		// rebuilds both textures from scratch.
		super.bufferize();

		int x, y, z, i;

		if (color) {
			// One channel per layer, so each voxel holds every layer's value; four RGBA channels
			// when a colorizer is set.
			colorTexture = new TextureByte(colorizer != null ? 4 : layers, width, height, depth);

			if (colorizer != null) {
				Color4 c = new Color4();
				// One reused array gathers every layer's value at the current voxel for the
				// colorizer, which then fills c.
				float[] ca = new float[layers];

				for (z = 0; z < depth; z++)
					for (y = 0; y < height; y++)
						for (x = 0; x < width; x++) {
							for (i = 0; i < layers; i++)
								ca[i] = fa[i][z][y][x];

							colorizer.getColor(ca, c);
							colorTexture.setColor(0, 0, x, y, z, Color4.floatToInt(c.r, c.g, c.b, c.a));
						}
			} else
				for (i = 0; i < layers; i++)
					for (z = 0; z < depth; z++)
						for (y = 0; y < height; y++)
							for (x = 0; x < width; x++)
								colorTexture.setChannel(0, 0, i, x, y, z, Color4.floatToByte(fa[i][z][y][x]));
		}

		if (normal) {
			Vec3 n = new Vec3();
			Vec3 offset = new Vec3(0.5f, 0.5f, 0.5f);
			// The third size here is layers rather than depth: only z slice 0 of na is read, and
			// layer i is written as slice i.
			normalTexture = new TextureByte(3, width, height, layers);
			for (i = 0; i < layers; i++)
				for (y = 0; y < height; y++)
					for (x = 0; x < width; x++)
						if (na[i][0][y][x].length == 3) {
							// A three-component entry is used directly as the normal.
							n.set(na[i][0][y][x][0], na[i][0][y][x][1], na[i][0][y][x][2]);
							n.normalize();
							// Scaling by 0.5 around a 0.5 offset moves components from -1..1 into
							// 0..1 before the byte conversion.
							n.addScale(offset, n, offset);
							normalTexture.setChannel(0, 0, 0, x, y, i, Color4.floatToByte(n.x));
							normalTexture.setChannel(0, 0, 1, x, y, i, Color4.floatToByte(n.y));
							normalTexture.setChannel(0, 0, 2, x, y, i, Color4.floatToByte(n.z));
						} else {
							// Otherwise the first two components are treated as slopes and the
							// normal is built as (-a, 1, -b), so a flat entry (0, 0) points
							// straight up.
							n.set(-na[i][0][y][x][0], 1, -na[i][0][y][x][1]);
							n.normalize();
							n.addScale(offset, n, offset);
							normalTexture.setChannel(0, 0, 0, x, y, i, Color4.floatToByte(n.x));
							normalTexture.setChannel(0, 0, 1, x, y, i, Color4.floatToByte(n.y));
							normalTexture.setChannel(0, 0, 2, x, y, i, Color4.floatToByte(n.z));
						}
		}
	}

	/**
	 * Returns null when color is off; otherwise the texture is computed on the first call.
	 */
	public final TextureByte getColorTexture() {
		if (color && colorTexture == null) bufferize();
		return colorTexture;
	}

	public final TextureByte getNormalTexture() {
		if (normal && normalTexture == null) bufferize();
		return normalTexture;
	}
}
