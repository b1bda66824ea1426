/*
 * Holds the tag enums, the intermediate data holders and the variable-length integer decoders for
 * reading LWO2 model data. The loader holds a list of hardware matrix indices, which the
 * constructor checks against IxleDex.MAX_NUM_HW_MATRICES. It also holds counters for bones,
 * vertices, polygons, points, surfaces, clips and tags. Layers own their mesh data, vertex maps,
 * polygon groups, surfaces and clips, and are linked to child layers. Bones wrap a Joint with a
 * rest-pose key, and ChannelBinding joins named weight data to a pair of bones.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Objects;

public final class LwoLoader {
	final int[] hardwareMatrixIndices;
	
	
	enum PolygonType {
		FACE, PTCH, BONE, UNKNOWN
	}

	enum VertexMapTypeTag {
		WGHT, TXUV, RGB, RGBA, UNKNOWN
	}

	enum TextureTypeTag {
		IMAP, PROC, UNKNOWN
	}
	
	enum PolygonTagKind {
		SURF, BNWT, BONE, BNUP, SMGP, UNKNOWN
	}

	enum TextureChannelTag {
		CHAN, ENAB, OPAC, UNKNOWN
	}

	enum SurfaceAttributeTag {
		COLR, DIFF, SPEC, GLOS, REFL, TRAN, RIND, BUMP, LUMI, UNKNOWN
	}

	enum TextureMapTag {
		TMAP, UNKNOWN
	}

	enum PlaceholderTag {
		UNKNOWN
	}

	enum ImageBlockTag {
		IMAG, PROJ, AXIS, WRPW, WRPH, UNKNOWN
	}

	enum LwoChunkTag {
		LAYR, PNTS, POLS, VMAP, VMAD, PTAG, TAGS, ENVL, CLIP, SURF, UNKNOWN
	}

	enum SurfaceBlockTag {
		COLR, DIFF, SPEC, TRAN, SMAN, RIMG, TIMG, ALPH, BLOK, UNKNOWN
	}

	enum StillImageTag {
		STIL, UNKNOWN
	}

	enum EnvelopeTag {
		PRE, POST, KEY, SPAN, NAME, UNKNOWN
	}

	enum CurveType {
		STEP, LINE, TCB, HERM, BEZI, BEZ2, UNKNOWN
	}

	public enum FormatTag {
		LWO2
	}

	public enum FormTag {
		FORM
	}

	int boneCount;
	int vertexCount;
	int polygonCount;
	int pointCount;
	int surfaceCount;
	int clipCount;
	int tagCount;

	LwoLoader(int[] hardwareMatrixIndices) {
		this.hardwareMatrixIndices = hardwareMatrixIndices;
		// An array longer than IxleDex.MAX_NUM_HW_MATRICES is rejected; an empty one is
		// accepted.
		if (hardwareMatrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES)
			throw new IllegalArgumentException(hardwareMatrixIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
	}
	
	
	
	/**
	 * A mutable two-int key for the HashMap in ValueMap. set returns this, so one instance can be
	 * refilled for lookups. A key must not be changed while it is stored in a map, or its bucket
	 * no longer matches its hash.
	 */
	static final class PairKey {
		private int m1, m2;

		PairKey(int m1, int m2) {
			set(m1, m2);
		}

		final PairKey set(int m1, int m2) {
			this.m1 = m1;
			this.m2 = m2;
			return this;
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			// Example: (1, 2) hashes to (31 + 1) * 31 + 2 = 994, while (2, 1) gives 1024, so order
			// matters.
			int result = prime + m1;
			result = prime * result + m2;
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			PairKey other = (PairKey) obj;
			if (m1 == other.m1 && m2 == other.m2) return true;
			return false;
		}
	}

	
	
	static class MeshData {
		NamedData<Vec3Array> positions;
		final Array<NamedData<Vec2Array>> uvCoords = new Array<NamedData<Vec2Array>>();
		NamedData<VecByteArray> boneWeights;
		final Array<NamedData<Float[]>> weightChannels = new Array<NamedData<Float[]>>();
		
		final NamedData<Vec2Array> findUvCoords(String name) {
			for(NamedData<Vec2Array> data : uvCoords) {
				// Objects.equals lets a null name match an entry whose name is null; with no match
				// the result is null.
				if (Objects.equals(data.name, name))
					return data;
			}
			return null;
		}

		// reads count zigzag-encoded variable length integers
		private static int[] readSignedVlqs(byte[] data, int offset, int count) {
			int[] t = new int[count];
			for(int i=0; i<count; i++) {
				offset = readVlq(data, offset, t, i);
				// signed vlq
				t[i] = (t[i]>>1) ^ (-(t[i]&1));
			}
			return t;
		}

		// reads count variable length integers
		private static int[] readVlqs(byte[] data, int offset, int count) {
			int[] t = new int[count];
			for(int i=0; i<count; i++) 
				offset = readVlq(data, offset, t, i);
			return t;
		}

		/**
		 * Decodes one integer from 7-bit groups stored least significant first, where a set high
		 * bit means another byte follows. For example, 0x96 0x01 gives 0x16 | (1 << 7) = 150. A
		 * sixth continuation byte throws IndexOutOfBoundsException, and data that ends mid-value
		 * throws from the array access.
		 */
		private static int readVlq(byte[] data, int offset, int[] t, int i) {
			int cnt = 0;
			int val = 0;
			while(true) {
				if (cnt >= 32) throw new IndexOutOfBoundsException();
				byte b = (byte) data[offset++];
				val = val | ((b & 0x7F) << cnt);
				cnt += 7;
				if ((b & 0x80) == 0) break;
			} 
			t[i] = val;
			return offset;
		}		
		
	}

	static final class LayerNode {
		int parentIndex = -1;
		int index;
		String name;
		int refIndex = -1;
		MeshData meshData = null;
		VertexMaps maps = null;
		Array<PolygonGroup> geometry = new Array<PolygonGroup>();
		Array<Surface2> surfaces = new Array<Surface2>();
		Array<NamedIndex> clips = new Array<NamedIndex>();
		Array<LayerNode> children = new Array<LayerNode>();
	}

	static final class Surface2 {
		String name;
		MaterialStandard material;
		float transparency = 0;
		Array<TextureLayer> layers = new Array<TextureLayer>();
	}

	static final class TextureLayer {
		Map texture;
		int index;
		int wrapMode = 5;
		int projection = 0;
		float scaleX = 1, scaleY = 1;

		final Vec3 getUAxis() {
			// Projection 0 gives U = X, V = Y, normal = Z; 1 gives U = Y, V = X, normal = Z; 2
			// gives U = Z, V = X, normal = Y. Any other value makes all three getters return null.
			switch (projection) {
			case 0: return Vec3.AXIS_X;
			case 1: return Vec3.AXIS_Y;
			case 2: return Vec3.AXIS_Z;
			}
			return null;
		}

		final Vec3 getVAxis() {
			switch (projection) {
			case 0: return Vec3.AXIS_Y;
			case 1: return Vec3.AXIS_X;
			case 2: return Vec3.AXIS_X;
			}
			return null;
		}

		final Vec3 getNormalAxis() {
			switch (projection) {
			case 0: return Vec3.AXIS_Z;
			case 1: return Vec3.AXIS_Z;
			case 2: return Vec3.AXIS_Y;
			}
			return null;
		}
	}
	
	static final class NamedData<T> {
		String name;
		T data;
	}

	static final class VertexMaps {
		final Array<ValueMap<Vec2>> uvMaps = new Array<ValueMap<Vec2>>();
		ValueMap<Color4> colorMap;
	}
	
	
	static final class ValueMap<T> {
		String name;
		HashMap<PairKey, T> values;
	}
	
	
	static final class NamedIndex {
		int index;
		String name;
	}

	
	static final class IndexPair {
		int first;
		int second;
	}
	
	static final class PolygonSet {
		PolygonTagKind kind;
		Array<IndexPair> pairs;
	}
	
	static final class PolygonGroup {
		PolygonType type = null;
		Array<Face2> faces = null;
		Array<PolygonSet> sets = new Array<PolygonSet>();
	}

	static final class Face2 {
		int[] vertexIndices;
		int surfaceIndex;
		int flags;
	}
	
	
	static final class FloatValues {
		float[] values;
	}

	
	static final class WeightGroup {
		int[] ids;
		Array<FloatValues> rows;
	}
	

	static final class BoneNode {
		final Joint joint;
		BoneNode parent;

		BoneNode(String name, Vec3 restPosition) {
			Transform t = new Transform();
			t.setPosition(restPosition);
			
			joint = new Joint(name);
			// The rest position becomes the joint's single key at time 0.
			joint.keys.insert(0.0F, t);
		}
	}
	
	

	final static class ChannelBinding {
		String name;
		int index; 
		BoneNode fromBone, toBone;
		/**
		 * -2 marks an index that has not been assigned; the getters throw IllegalStateException
		 * until it is set, so -1 is still a valid stored value.
		 */
		int startIndex = -2, endIndex = -2;
		NamedData<Float[]> weights;
		WeightGroup envelope;
		
		final int getStartIndex() { if (startIndex == -2) throw new IllegalStateException(); else return startIndex; }
		final int getEndIndex() { if (endIndex == -2) throw new IllegalStateException(); else return endIndex; }
	}

	// reads count zigzag-encoded variable length integers
	private static int[] readSignedVlqs(byte[] data, int offset, int count) {
		int[] t = new int[count];
		for(int i=0; i<count; i++) {
			offset = readVlq(data, offset, t, i);
			// signed vlq
			t[i] = (t[i]>>1) ^ (-(t[i]&1));
		}
		return t;
	}

	// reads count variable length integers
	private static int[] readVlqs(byte[] data, int offset, int count) {
		int[] t = new int[count];
		for(int i=0; i<count; i++) 
			offset = readVlq(data, offset, t, i);
		return t;
	}

	private static int readVlq(byte[] data, int offset, int[] t, int i) {
		int cnt = 0;
		int val = 0;
		while(true) {
			if (cnt >= 32) throw new IndexOutOfBoundsException();
			byte b = data[offset++];
			val = val | ((b & 0x7F) << cnt);
			cnt += 7;
			if ((b & 0x80) == 0) break;
		} 
		t[i] = val;
		return offset;
	}
}
