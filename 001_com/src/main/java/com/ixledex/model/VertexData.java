/*
 * Holds a mesh's per-vertex arrays (positions, two texture coordinate sets, colors, normals,
 * tangents) together with optional skinning, morph-frame and morph-target data, and reads and
 * writes them in a versioned binary layout. readVertexData and writeVertexData go through the same
 * sections in the same order, but the writer always emits version 2, while the reader skips
 * sections that older versions lack. When morph is set, attribute presence and vertex count are
 * answered from the first morph frame rather than from this object's own arrays. interpolate,
 * multiply and subtract change the arrays in place, so whoever shares them through set sees the
 * change.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

import java.io.IOException;

public final class VertexData implements IDestroyable, IData<VertexData> {
	public Vec3Array    positions;
	public Vec2Array    texCoords;
	public Vec2Array    texCoords2;
	public VecByteArray colors;
	public Vec3Array    normals;
	public Vec3Array    tangents;

	public SkinData    skin;
	public MorphData   morph;
	public MorphTargets morphTargets;

	public boolean physic;
	public boolean customAnimated;

	public HwData rendererData;

	/**
	 * The product is formed in long so that, for example, 1,000,000,000 vertices x 3 components
	 * (3e9) is rejected with an IOException instead of wrapping to a wrong int size; a negative
	 * component count is rejected too.
	 */
	private static int arraySize(int count, int components) throws IOException {
		long size = (long)count * components;
		if (components < 0 || size > Integer.MAX_VALUE) {
			throw new IOException("Invalid array size: " + count + " x " + components);
		}
		return (int)size;
	}

	/**
	 * Each array section is an int vertex count followed by count x components values; a count of
	 * zero or less leaves the field null. old2NewMap is passed only to the morph readers.
	 */
	static final VertexData readVertexData(IByteInputStream is, String[] old2NewMap) throws IOException {
		// format version: texCoords2 and colors since 2, morph targets since 1
		int version = is.readByte();

		int i;
		float[] floats;
		VertexData vd = new VertexData();

		i = is.readInt();
		if (i > 0) {
			floats = new float[arraySize(i, 3)];
			is.readFloats(floats, 0, floats.length);
			vd.positions = new Vec3Array(floats);
		}

		i = is.readInt();
		if (i > 0) {
			floats = new float[arraySize(i, 2)];
			is.readFloats(floats, 0, floats.length);
			vd.texCoords = new Vec2Array(floats);
		}

		// For version 0 or 1 data these two sections are absent, and texCoords2 and colors stay
		// null.
		if (version >= 2) {
			i = is.readInt();
			if (i > 0) {
				floats = new float[arraySize(i, 2)];
				is.readFloats(floats, 0, floats.length);
				vd.texCoords2 = new Vec2Array(floats);
			}

			i = is.readInt();
			if (i > 0) {
				// The per-vertex component count follows the vertex count only when that count is
				// positive, e.g. 4 vertices with 4 components read 16 bytes.
				int nc = is.readInt();
				byte[] bs = new byte[arraySize(i, nc)];
				is.readBytes(bs, 0, bs.length);
				vd.colors = new VecByteArray(nc, bs);
			}
		}

		i = is.readInt();
		if (i > 0) {
			floats = new float[arraySize(i, 3)];
			is.readFloats(floats, 0, floats.length);
			vd.normals = new Vec3Array(floats);
		}

		i = is.readInt();
		if (i > 0) {
			floats = new float[arraySize(i, 3)];
			is.readFloats(floats, 0, floats.length);
			vd.tangents = new Vec3Array(floats);
		}

		// Each optional block is preceded by a boolean flag, and the block is read only when the
		// flag is set.
		if (Model.readBoolean(is)) {
			vd.skin = SkinData.read(is);
		}

		if (Model.readBoolean(is)) {
			vd.morph = MorphData.read(is, old2NewMap);
		}

		if (version > 0 && Model.readBoolean(is)) {
			vd.morphTargets = MorphTargets.read(is, old2NewMap);
		}

		return vd;
	}

	/**
	 * Writes the version 2 layout, so every section readVertexData can look for is present; any
	 * change in order here must also be made in the reader. Lengths are vertex counts, so 10
	 * texture coordinates write 10 << 1 = 20 floats.
	 */
	final void writeVertexData(IByteOutputStream os, Array<String> new2OldMap) throws IOException {
		int i;
		os.writeByte((byte)2);

		i = positions == null ? 0 : positions.length;
		os.writeInt(i);
		if (i > 0) os.writeFloats(positions.raw(), 0, i *3);

		i = texCoords == null ? 0 : texCoords.length;
		os.writeInt(i);
		if (i > 0) os.writeFloats(texCoords.raw(), 0, i << 1);

		i = texCoords2 == null ? 0 : texCoords2.length;
		os.writeInt(i);
		if (i > 0) os.writeFloats(texCoords2.raw(), 0, i << 1);

		i = colors == null ? 0 : colors.length;
		os.writeInt(i);
		if (i > 0) {
			// The component count is written only for a non-empty colors array, matching the
			// reader, which reads it only after a positive count.
			os.writeInt(colors.numComponents);
			os.writeBytes(colors.raw(), 0, i * colors.numComponents);
		}

		i = normals == null ? 0 : normals.length;
		os.writeInt(i);
		if (i > 0) os.writeFloats(normals.raw(), 0, i *3);

		i = 0;
		if (tangents != null) {
			i = tangents.length;
		}
		os.writeInt(i);
		if (i > 0) os.writeFloats(tangents.raw(), 0, i *3);

		boolean hasSkin = skin != null;
		Model.writeBoolean(os, hasSkin);
		if (hasSkin) {
			skin.write(os);
		}


		boolean hasMorph = morph != null;
		boolean hasMorphTargets = morphTargets != null;
		// The morph flag and data come before the morph-target flag and data, the same order in
		// which readVertexData reads them.
		Model.writeBoolean(os, hasMorph);
		if (hasMorph) {
			morph.write(os, new2OldMap);
		}

		Model.writeBoolean(os, hasMorphTargets);
		if (hasMorphTargets) {
			morphTargets.write(os, new2OldMap);
		}
	}

	@Override
	public final VertexData set(VertexData src) {
		positions = src.positions;
		texCoords = src.texCoords;
		texCoords2 = src.texCoords2;
		colors = src.colors;
		normals = src.normals;

		tangents = src.tangents;

		this.morph = src.morph;
		this.morphTargets = src.morphTargets;
		this.skin = src.skin;

		physic = src.physic;
		customAnimated = src.customAnimated;
		return this;
	}

	@Override
	public final VertexData clone() {
		VertexData vd = new VertexData();

		vd.positions = positions == null ? null : positions.clone();
		vd.texCoords = texCoords == null ? null : texCoords.clone();
		vd.normals = normals == null ? null : normals.clone();

		vd.texCoords2 = texCoords2 == null ? null : texCoords2.clone();
		vd.colors = colors == null ? null : colors.clone();
		vd.tangents = tangents == null ? null : tangents.clone();

		vd.morph = morph == null ? null : morph.clone();
		vd.morphTargets = morphTargets == null ? null : morphTargets.clone();
		vd.skin = skin == null ? null : skin.clone();

		vd.physic = physic;
		vd.customAnimated = customAnimated;
		return vd;
	}

	/**
	 * Builds a new object in which every present attribute, the skin and the morph data are
	 * remapped through old2NewMap into newVertexNum slots; rendererData is left null.
	 */
	public final VertexData mapIndices(int[] old2NewMap, int newVertexNum) {
		VertexData vd = new VertexData();

		if (positions != null) vd.positions = positions.mapIndices(old2NewMap, newVertexNum);
		if (normals != null) vd.normals = normals.mapIndices(old2NewMap, newVertexNum);
		if (texCoords != null) vd.texCoords = texCoords.mapIndices(old2NewMap, newVertexNum);
		if (texCoords2 != null) vd.texCoords2 = texCoords2.mapIndices(old2NewMap, newVertexNum);
		if (colors != null) vd.colors = colors.mapIndices(old2NewMap, newVertexNum);
		if (tangents != null) vd.tangents = tangents.mapIndices(old2NewMap, newVertexNum);

		if (skin != null) vd.skin = skin.mapIndices(old2NewMap, newVertexNum);
		if (morph != null) vd.morph = morph.mapIndices(old2NewMap, newVertexNum);
		if (morphTargets != null) vd.morphTargets = morphTargets.mapIndices(old2NewMap, newVertexNum);

		vd.physic = physic;
		vd.customAnimated = customAnimated;
		return vd;
	}

	@Override
	public final void destroy(IGLApi gl) {
		if (rendererData != null) {
			rendererData.destroy(gl);
		}

		if (morph != null) {
			for (VertexData mf : morph.getFrameVertexDatas()) {
				mf.destroy(gl);
			}
		}

		if (morphTargets != null) {
			for (VertexData mf : morphTargets.getTargetVertexDatas()) {
				mf.destroy(gl);
			}
		}
	}

	/**
	 * The loop follows frame 0 down through nested morphs until it reaches a VertexData without
	 * morph, and presence is decided there. The has methods below use the same walk.
	 */
	public final  boolean hasTexCoords() {
		VertexData min;
		for (min = this; min.hasMorphing(); min = min.getFirstFrame());
		if (min.texCoords != null) return true;
		return false;
	}
	public final boolean hasTexCoords2() {
		VertexData min;
		for (min = this; min.hasMorphing(); min = min.getFirstFrame());
		if (min.texCoords2 != null) return true;
		return false;
	}
	public final boolean hasColors() {
		VertexData min;
		for (min = this; min.hasMorphing(); min = min.getFirstFrame());
		if (min.colors != null) return true;
		return false;
	}
	public final  boolean hasNormals() {
		VertexData min;
		for (min = this; min.hasMorphing(); min = min.getFirstFrame());
		if (min.normals != null) return true;
		return false;
	}
	public final boolean hasTangents() {
		VertexData min;
		for (min = this; min.hasMorphing(); min = min.getFirstFrame());
		if (min.tangents != null) return true;
		return false;
	}

	public final boolean hasMorphing() { if (morph != null) return true; return false; }
	/**
	 * A MorphTargets object with zero targets counts as having none.
	 */
	public final boolean hasMorphTargets() { if (morphTargets != null && morphTargets.getNumTargets() > 0) return true; return false; }
	public final boolean hasSkinning() { if (skin != null) return true; return false; }
	public final boolean isStatic() {
		if (!customAnimated
				&& !hasSkinning()
				&& !hasMorphing()
				&& !hasMorphTargets()) {
			return true;
		}
		return false;
	}

	/**
	 * With morphing, only one level is followed, to frame 0's positions. In both branches
	 * positions must be set on the object that is read.
	 */
	public final  int getNumVertices() {
		if (hasMorphing()) return getFirstFrame().positions.length;
		else return positions.length;
	}

	/**
	 * Data without morph frames fills the range with itself as both keys and a weight of 0, so it
	 * plays as a constant pose.
	 */
	final boolean fillKeyRange(KeyRange<VertexData> kf, AnimNode aa) {
		if (hasMorphing()) return morph.fillKeyRange(kf, aa);

		return kf.set(0, this, 0, this, 0.0F);
	}

	private final VertexData getFirstFrame() {
		return morph.getFrameVertexData(0);
	}

	@Override
	public final VertexData interpolate(VertexData ka, VertexData kb, float weight) {
		if (weight == 1.f) {
			// The clone keeps this object from sharing kb's arrays, so later in-place blending on
			// this cannot alter kb.
			if (this != kb) this.set(kb.clone());
		} else {
			// A plain set would make this object share ka's arrays, and the in-place blend below
			// would then overwrite ka.
			if (this != ka) this.set(ka.clone());
			// A weight of 0 or identical keys leave the copy of ka as it is. Colors are never
			// blended and keep ka's values.
			if (weight != 0.f && ka != kb) {

				if (positions != null) {
					// Every attribute that ka has must also exist in kb with the same length, or
					// an IllegalArgumentException is thrown. Attributes that only kb has are
					// ignored.
					if (kb.positions == null || positions.length != kb.positions.length) {
						throw new IllegalArgumentException();
					}

					positions.interpolate(positions, kb.positions, weight, false);
				}

				if (texCoords != null) {
					if (kb.texCoords == null || texCoords.length != kb.texCoords.length) {
						throw new IllegalArgumentException();
					}

					texCoords.interpolate(texCoords, kb.texCoords, weight);
				}

				if (normals != null) {
					if (kb.normals == null || normals.length != kb.normals.length) {
						throw new IllegalArgumentException();
					}

					normals.interpolate(normals, kb.normals, weight, true);
				}

				if (texCoords2 != null) {
					if (kb.texCoords2 == null || texCoords2.length != kb.texCoords2.length) {
						throw new IllegalArgumentException();
					}
					texCoords2.interpolate(texCoords2, kb.texCoords2, weight);
				}

				if (tangents != null) {
					if (kb.tangents == null || tangents.length != kb.tangents.length) {
						throw new IllegalArgumentException();
					}
					tangents.interpolate(tangents, kb.tangents, weight, true);
				}
			}
		}
		return this;
	}

	/**
	 * Returns true when any array or morph data was transformed, so the caller knows the renderer
	 * data may need updating.
	 */
	public final boolean multiply(Mat4x4 m) {
		boolean needsUpdate = false;

		if (positions != null) {
			positions.multiply(m, false);
			needsUpdate = true;
		}

		if (normals != null) {
			Transform t = new Transform();
			t.setMatrix(m);
			// When the transform reports isInverseAxis, the normals are negated after the
			// inverse-transpose multiply.
			boolean correctCoordinateSystem = t.isInverseAxis();

			Mat4x4 mIT = new Mat4x4();
			// Normals use the inverse transpose of m so that they stay perpendicular to surfaces
			// under non-uniform scale, while tangents below use m itself.
			mIT.inverseTranspose(m);

			normals.multiply(mIT, true);
			if (correctCoordinateSystem) {
				normals.multiply(Vec3.MINUS_ONE);
			}
			needsUpdate = true;

			if (tangents != null) {
				tangents.multiply(m, true);
				needsUpdate = true;
			}
		} else {
			// Without normals, the tangents are dropped as well.
			normals = null;
			tangents = null;
		}

		if (morph != null) {
			// The |= keeps a true from the earlier steps.
			needsUpdate |= morph.multiply(m);
		}

		if (morphTargets != null) {
			needsUpdate |= morphTargets.multiply(m);
		}

		return needsUpdate;
	}

	/**
	 * Subtracts each of check's arrays from the matching array of this object, skipping any pair
	 * where either side is null; colors and the morph and skin data are left unchanged.
	 */
	public final void subtract(VertexData check) {
		if (positions != null && check.positions != null) {
			positions.subtract(check.positions);
		}

		if (normals != null && check.normals != null) {
			normals.subtract(check.normals);
		}

		if (texCoords != null && check.texCoords != null) {
			texCoords.subtract(check.texCoords);
		}

		if (texCoords2 != null && check.texCoords2 != null) {
			texCoords2.subtract(check.texCoords2);
		}

		if (tangents != null && check.tangents != null) {
			tangents.subtract(check.tangents);
		}
	}

	/**
	 * These getters return the live arrays, so any change through them changes this object.
	 */
	public final Vec3Array getBindPosePos() { return positions; }
	public final Vec3Array getBindPoseNrm() { return normals; }
	public final Vec3Array getBindPoseTan() { return tangents; }
}
