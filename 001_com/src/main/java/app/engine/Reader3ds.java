/*
 * Parses a binary chunk tree of 3D scene data into a Model. readChunks walks the top-level chunks:
 * the editor branch builds materials and triangle meshes and reports lights and cameras to the
 * optional extraAsset, and the keyframer branch builds animation tracks, parent links and pivots.
 * Every reader loops over child headers from the shared chunkReader until its parent's consumed
 * count reaches its length, then calls endChunk. A HashMap of MeshInfo per mesh carries local
 * matrices, pivots and parent ids from the geometry pass to the keyframer pass, which reparents
 * meshes and, when animated, bakes matrices and pivots into vertices.
 */
package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import app.engine.BinaryChunkReader.ChunkHeader;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Single-use parser state: chunkReader must be assigned before readChunks, since the constructor
 * only copies settings.
 */
public final class Reader3ds {

	private final ModelReaderSettings settings;
	/**
	 * When true, animation and key tracks are built, vertices keep their file axes, and local
	 * matrices and pivots are baked into them after the hierarchy is linked.
	 */
	private final boolean animated;
	/**
	 * Enables swapYZ on lights and cameras and swapAxis on positions of non-animated meshes.
	 */
	private final boolean swapAxes;
	/**
	 * Optional receiver for lights and cameras; when null, those chunks are skipped unread.
	 */
	private final IExtraAsset extraAsset;

	/**
	 * Shared reader for every method below; each read advances the given header's consumed count.
	 */
	public BinaryChunkReader chunkReader;

	public Reader3ds(ModelReaderSettings settings) {
		this.settings = settings;
		this.animated = settings.animated;
		this.extraAsset = settings.extraAsset;
		this.swapAxes = settings.options.isReader3dsSwapPosition();
	}

	/**
	 * Entry point: endChunk is the enclosing header, and one meshInfos map is shared by the editor
	 * and keyframer branches so the keyframer can find the matrices stored while meshes were read.
	 */
	public final void readChunks(Model model, ChunkHeader endChunk) throws IOException {
		HashMap<Mesh, MeshInfo> meshInfos = new HashMap<Mesh, MeshInfo>();
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 2: // version
					chunkReader.readInt(chunk);
					break;
				case 8448: // color, read and discarded
					readColor(chunk, new Color3());
					break;
				case 15677: // editor data
					readEditor(model, chunk, meshInfos);
					break;
				case 45056: // keyframer data
					// After readKeyframer has consumed its chunk, the fall-through skipChunk has
					// nothing left to skip.
					readKeyframer(model, chunk, meshInfos);
					// fall through
				default:
					skipChunk(chunk);
			}

			// Keeps the parent's consumed count in step so the while condition can end the loop.
			endChunk(endChunk, chunk);
		}
	}

	private void readEditor(Model model, ChunkHeader endChunk, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 45055: // material
					readMaterial(model, chunk);
					break;
				case 16384: // named object
					// The object name is read first and passed on, so every light, camera or mesh
					// under it carries that name.
					readNamedObject(model, chunkReader.readString(chunk), chunk, meshInfos);
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}
	}

	private void readNamedObject(Model model, String name, ChunkHeader endChunk, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 16640: // triangle mesh
					readGeometry(model, name, chunk, meshInfos);
					break;
				case 17920: // light
					// Both the position and the property subchunks are read only when there is a
					// receiver; otherwise skipChunk discards the whole light chunk.
					if (this.extraAsset != null) {
						Light light = new Light();
						Vec3 position = new Vec3(chunkReader.readFloat(chunk), chunkReader.readFloat(chunk), chunkReader.readFloat(chunk));
						if (this.swapAxes) {
							swapYZ(position);
						}
						// A w of 1 marks the vector as a position rather than a direction.
						light.setPositionOrDirection(new Vec4(position, 1.0F));
						readLightProperties(chunk, light);
						try {
							this.extraAsset.onReadLight(name, light);
						} catch (Throwable t) {
							Log.printStack(t);
						}
					}
					skipChunk(chunk);
					break;
				case 18176: // camera
					if (this.extraAsset != null) {
						Vec3 position = new Vec3(chunkReader.readFloat(chunk), chunkReader.readFloat(chunk), chunkReader.readFloat(chunk));
						Vec3 look = new Vec3(chunkReader.readFloat(chunk), chunkReader.readFloat(chunk), chunkReader.readFloat(chunk));
						if (this.swapAxes) {
							swapYZ(position);
							swapYZ(look);
						}
						// two further values, not used
						chunkReader.readFloat(chunk);
						chunkReader.readFloat(chunk);
						Mat4x4 matrix = new Mat4x4();
						// The up axis follows the axis swap: Y after swapping, Z in file axes.
						matrix.lookAt(position, look, this.swapAxes ? Vec3.AXIS_Y : Vec3.AXIS_Z);
						Quat rot = new Quat();
						// Only the rotation is taken from the look-at matrix; the position is set
						// separately below.
						matrix.getLookAtRotation(rot);
						Transform transform = new Transform();
						transform.setPosition(position);
						transform.setRotation(rot);
						try {
							this.extraAsset.onReadCamera(name, transform);
						} catch (Throwable t) {
							Log.printStack(t);
						}
					}
					skipChunk(chunk);
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}
	}

	/**
	 * Runs after the light position has been set, because the spot direction is computed relative
	 * to it.
	 */
	private final void readLightProperties(ChunkHeader endChunk, Light light) throws IOException {
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 16: { // light color
					// One Color3 instance is shared by the ambient, diffuse and specular settings.
					Color3 color = new Color3(chunkReader.readFloat(chunk), chunkReader.readFloat(chunk), chunkReader.readFloat(chunk));
					light.setAmbient(color);
					light.setDiffuse(color);
					light.setSpecular(color);
					break;
				}
				case 17936: { // spot target and cone angles
					Vec3 position = new Vec3(chunkReader.readFloat(chunk), chunkReader.readFloat(chunk), chunkReader.readFloat(chunk));
					if (this.swapAxes) {
						swapYZ(position);
					}
					// Direction is the target minus the light position, e.g. target (0,0,10) and
					// light (0,0,4) give (0,0,6).
					position.subtract(new Vec3().set(light.getPositionOrDirection()));
					light.setSpotDirection(position);
					// Cutoff is the mean of the two stored angles, e.g. 30 and 40 give 35.
					light.setSpotCutoff((chunkReader.readFloat(chunk) + chunkReader.readFloat(chunk)) / 2.0f);
				}
				// fall through
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}
	}

	/**
	 * The material is added to the model before it is filled, so it is kept even if no subchunk
	 * matches.
	 */
	private void readMaterial(Model model, ChunkHeader endChunk) throws IOException {
		MaterialStandard material = new MaterialStandard();
		model.addMaterial(material);
		SurfaceStandard surface = material.getSurfaceDefault();

		// Specular strength defaults to 1, leaving specular unchanged when no strength chunk
		// appears.
		float shinStr = 1.0f;
		Map map;

		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 40960: // name
					material.setName(ModelReaderSettings.materialName(chunkReader.readString(chunk)));
					break;
				case 40976: // ambient
					readColor(chunk, surface.ambient);
					break;
				case 40992: // diffuse
					Color3 color = new Color3();
					readColor(chunk, color);
					surface.diffuse.set(color);
					break;
				case 41008: // specular
					readColor(chunk, surface.specular);
					break;
				case 41024: // shininess
					// Maps the percentage p to 2^(p*100/8): p = 0.8 gives 2^10 = 1024, and p = 0
					// gives 1.
					surface.setShininess(MathFunc.exp((float) (readPercentage(chunk) * 100F * Math.log(2) / 8.0)));
					break;
				case 41025: // shininess strength
					shinStr = readPercentage(chunk);
					break;
				case 41040: // transparency
					surface.setTransparency(readPercentage(chunk));
					break;
				case 41472:
					// Each map chunk is read by readMap, which registers the map on the default
					// surface itself.
					readMap(chunk, model, material, Map.MapType.Diffuse);
					break;
				case 41786:
					readMap(chunk, model, material, Map.MapType.Diffuse2);
					break;
				case 41520: // height map, also registered as a normal map
					// A non-null result means the height map had a texture name; only then is the
					// normal-map copy made.
					map = readMap(chunk, model, material, Map.MapType.Height);
					if (map != null) {
						Map normalMap = map.clone();
						normalMap.type = Map.MapType.Normal;
						// The clone gets its own texture, named from the height texture name with
						// "#DOT3#" appended and passed through settings.textureName.
						normalMap.setTexture(model.assets, this.settings.textureName(normalMap.getTextureName() + "#DOT3#"));
						surface.getMapList().put(normalMap);
					}
					break;
				case 41488:
					readMap(chunk, model, material, Map.MapType.Opacity);
					break;
				case 41476:
					readMap(chunk, model, material, Map.MapType.Specular);
					break;
				case 41504:
					readMap(chunk, model, material, Map.MapType.Reflect);
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}

		// Runs after all subchunks so the order of specular and strength chunks does not matter,
		// e.g. specular 0.8 with strength 0.5 gives 0.4, and results are clamped to 0..1.
		surface.specular.multiply(surface.specular, shinStr).clamp(0.0F, 1.0F);
	}

	/**
	 * Returns null and registers nothing when no texture-name subchunk was found, so callers must
	 * check for null.
	 */
	private Map readMap(ChunkHeader endChunk, Model model, MaterialStandard material, Map.MapType type) throws IOException {
		Map map = new Map(type);
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 41728: // texture file name
					String name = chunkReader.readString(chunk);
					map.setTexture(model.assets, this.settings.textureName(name));
					break;
				case 41814:
					// Stored tiling values are inverted, e.g. 0.5 becomes a uTile of 2.
					map.uTile = 1f / chunkReader.readFloat(chunk);
					break;
				case 41812:
					map.vTile = 1f / chunkReader.readFloat(chunk);
					break;
				case 41816:
					map.uOffset = chunkReader.readFloat(chunk);
					break;
				case 41818:
					map.vOffset = chunkReader.readFloat(chunk);
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}

		if (map.getTextureName() == null) {
			return null;
		}
		material.getSurfaceDefault().getMapList().put(map);
		return map;
	}

	/**
	 * Reads only the first subchunk as the color; the skipChunk at the end discards any further
	 * subchunks of the wrapper.
	 */
	private void readColor(ChunkHeader endChunk, Color3 color) throws IOException {
		ChunkHeader chunk = chunkReader.readHeader();

		switch (chunk.id) {
			case 16:
			case 19:
				// float components
				color.r = chunkReader.readFloat(chunk);
				color.g = chunkReader.readFloat(chunk);
				color.b = chunkReader.readFloat(chunk);
				break;
			case 17:
			case 18:
				// byte components
				color.r = chunkReader.readByte(chunk) / 255F;
				color.g = chunkReader.readByte(chunk) / 255F;
				color.b = chunkReader.readByte(chunk) / 255F;
				break;
			default:
				// With any other subchunk id, color keeps its previous values.
				skipChunk(chunk);
		}

		endChunk(endChunk, chunk);
		skipChunk(endChunk);
	}

	/**
	 * Like readColor, uses only the first subchunk and returns 0 when its id is neither 48 nor 49.
	 */
	private float readPercentage(ChunkHeader endChunk) throws IOException {
		ChunkHeader chunk = chunkReader.readHeader();

		float f = 0;
		switch (chunk.id) {
			case 48: // integer percentage
				// Integer percentages are hundredths, e.g. 75 gives 0.75.
				f = chunkReader.readUnsignedShort(chunk) / 100F;
				break;
			case 49: // float percentage
				f = chunkReader.readFloat(chunk);
				break;
			default:
				skipChunk(chunk);
		}

		endChunk(endChunk, chunk);
		skipChunk(endChunk);

		return f;
	}

	/**
	 * Fills infoMap from the object nodes, then links parents and, if animated, bakes transforms;
	 * both steps need every node read first.
	 */
	private void readKeyframer(Model model, ChunkHeader endChunk, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		// node id -> mesh
		HashMap<Integer, Mesh> infoMap = new HashMap<Integer, Mesh>();

		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();
			switch (chunk.id) {
				case 45064: // frame range
					int begin = chunkReader.readInt(chunk);
					int end = chunkReader.readInt(chunk);
					// An animation is made unless both frame numbers are zero, and only when
					// animated.
					if ((begin != end || end != 0) && this.animated) {
						Animation anim = new Animation();
						anim.name = "anim";
						// Frames are divided by 16, e.g. a range of 0 to 160 gives times 0 to 10.
						anim.start = begin / 16f;
						anim.end = end / 16f;
						anim.loop = anim.start;
						anim.loopDuration = 0;
						model.addAnimation(anim);
						model.getAnimationContext().setAnimation(anim);
					}
					break;
				case 45058: // object node
					readObjectNode(model, chunk, infoMap, meshInfos);
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}

		linkMeshHierarchy(model, infoMap, meshInfos);

		if (this.animated) {
			applyTransforms(model, meshInfos);
		}
	}

	/**
	 * Moves every mesh whose parent id resolves in infoMap from the model's top level under that
	 * parent; ids with no matching node leave the mesh where it is.
	 */
	private void linkMeshHierarchy(Model model, HashMap<Integer, Mesh> infoMap, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		for (java.util.Map.Entry<Mesh, MeshInfo> entry : meshInfos.entrySet()) {
			int parentId = entry.getValue().parentId;
			Mesh mesh = entry.getKey();
			if (parentId != -1) {
				Mesh parent = infoMap.get(parentId);
				if (parent != null) {
					Utils.removeMesh(model, mesh);
					parent.addChild(mesh);
				}
			}
		}

		if (!this.animated) {
			// drop meshes without children and without geometry
			Array<Mesh> meshes = model.getMeshes();
			// Walks backwards so removing an entry does not shift entries still to be visited.
			for (int i = meshes.size() - 1; i >= 0; i--) {
				Mesh mesh = meshes.get(i);
				if (mesh.getNumChilds() == 0 && mesh.getNumGeometries() == 0) {
					meshes.remove(mesh);
				}
			}
		}
	}

	/**
	 * Starts from each top-level mesh; children are reached recursively.
	 */
	private void applyTransforms(Model model, HashMap<Mesh, MeshInfo> meshInfos) {
		for (Mesh mesh : model.getMeshes()) {
			applyMeshTransform(model, mesh, meshInfos);
		}

		// Throws IllegalStateException if the model still reports children after the pass.
		if (model.getNumChilds() > 0) {
			// sanity check
			throw new IllegalStateException("#844");
		}
	}

	/**
	 * Expects an entry in meshInfos for every visited mesh; it applies the matrix, then moves
	 * vertices by minus the pivot.
	 */
	private void applyMeshTransform(Model model, Mesh mesh, HashMap<Mesh, MeshInfo> meshInfos) {
		MeshInfo mi = meshInfos.get(mesh);
		Mat4x4 transform = mi.matrix;
		Vec3 pivot = mi.pivot;

		for (GeometryData geom : mesh.getGeometries()) {
			VertexData vertices = geom.getVertices();
			if (transform != null) {
				vertices.positions.multiply(transform, false);
				if (vertices.normals != null) {
					// The true flag is passed for normals and false for positions.
					vertices.normals.transform(transform, true);
				}
			}
			if (pivot != null) {
				Vec3 pivotCopy = new Vec3();
				pivotCopy.set(-pivot.x, -pivot.y, -pivot.z);
				// Subtracting the pivot puts it at the origin, e.g. pivot (1,2,3) moves vertex
				// (1,2,3) to (0,0,0).
				vertices.positions.add(pivotCopy);
			}
		}
		// Clearing the matrix and pivot means a mesh visited a second time is left unchanged.
		MeshInfo.setMatrix(meshInfos, mesh, null);
		MeshInfo.setPivot(meshInfos, mesh, null);

		for (Mesh child : mesh.getChilds()) {
			applyMeshTransform(model, child, meshInfos);
		}
	}

	/**
	 * Handles one node: the header picks or creates the mesh, the other subchunks add the id,
	 * pivot, name and key tracks, and the key frames are attached at the end.
	 */
	private void readObjectNode(Model model, ChunkHeader endChunk, HashMap<Integer, Mesh> infoMap, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		int meshId = -1;
		Mesh mesh = null;
		KeyFramer framer = new KeyFramer();
		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();
			switch (chunk.id) {
				case 45072: // node header
					String name = chunkReader.readString(chunk);
					// "$$$DUMMY" nodes get a new empty mesh added to the model, named later by the
					// instance-name chunk.
					if (name.equals("$$$DUMMY")) {
						// dummy
						Mesh dummy = new Mesh();
						mesh = dummy;
						dummy.name = "$$$DUMMY";
						model.getMeshes().add(dummy);
					} else {
						// Nodes naming a mesh not found in the model are skipped and leave mesh
						// null.
						mesh = Utils.getMesh(model, name, 0);
						if (mesh == null) {
							skipChunk(chunk);
							break;
						}
						// A mesh whose parent id is already set has been placed by an earlier
						// node, so this node gets its own copy.
						if (meshInfos.get(mesh) != null && meshInfos.get(mesh).parentId != -1) {
							Mesh duplicate = new Mesh();
							duplicate.name = "$$$DUMMY";
							// Own vertices and children, as applyMeshTransform moves each instance's
							// vertices once and the hierarchy links each child to one node.
							for (GeometryData geometry : mesh.getGeometries())
								duplicate.addGeometry(geometry.with(geometry.getVertices().clone()));
							duplicate.setChilds(mesh.getChilds().clone());
							MeshInfo.setMatrix(meshInfos, duplicate, meshInfos.get(mesh).matrix);
							mesh = duplicate;
							model.getMeshes().add(duplicate);
						}
					}
					// Clears any pivot so only a pivot chunk within this node sets one.
					MeshInfo.setPivot(meshInfos, mesh, null);
					// Uses the node id read so far; if no node-id chunk has come yet, the key is
					// -1.
					infoMap.put(meshId, mesh);
					// two values, not used
					chunkReader.readUnsignedShort(chunk);
					chunkReader.readUnsignedShort(chunk);
					int parentId = chunkReader.readUnsignedShort(chunk);
					// 65535 means no parent, leaving parentId at its default of -1.
					if (parentId != 65535) {
						MeshInfo mi = meshInfos.get(mesh);
						if (mi != null) {
							mi.parentId = parentId;
						} else {
							mi = new MeshInfo();
							mi.parentId = parentId;
							meshInfos.put(mesh, mi);
						}
					}
					break;
				case 45073: { // instance name
					String instanceName = chunkReader.readString(chunk);
					if (instanceName.startsWith("#")) {
						StringTokenizer tokenizer = new StringTokenizer(instanceName, " #-,");
						tokenizer.nextToken();
						tokenizer.nextToken();
						tokenizer.nextToken();
					}
					// Only meshes still called "$$$DUMMY" are renamed, so meshes from the editor
					// pass keep their names.
					if (mesh != null && mesh.name.equals("$$$DUMMY")) {
						mesh.name = instanceName;
					}
					break;
				}
				case 45088:
					readPositionTrack(chunk, framer);
					break;
				case 45089:
					readRotationTrack(chunk, framer);
					break;
				case 45090:
					readScaleTrack(chunk, framer);
					break;
				case 45104: // node id
					meshId = chunkReader.readUnsignedShort(chunk);
					// 65535 is mapped to -1, the same no-id value that meshId starts with.
					if (meshId == 65535) {
						meshId = -1;
					}
					break;
				case 45075: // pivot
					float x = chunkReader.readFloat(chunk);
					float y = chunkReader.readFloat(chunk);
					float z = chunkReader.readFloat(chunk);
					MeshInfo.setPivot(meshInfos, mesh, new Vec3(x, y, z));
					break;
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}

		// Key frames are built only when animated and a mesh was found for this node.
		if (this.animated && mesh != null) {
			mesh.setTransforms(framer.buildKeyFrame());
		}
	}

	/**
	 * Each key is a frame number, a flags word, one skipped float per set flag bit 0 to 4, then
	 * the x, y, z scale.
	 */
	private void readScaleTrack(ChunkHeader endChunk, KeyFramer framer) throws IOException {
		// track header, not used
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		int keySize = chunkReader.readInt(endChunk);

		for (int i = 0; i < keySize; i++) {
			int frame = chunkReader.readInt(endChunk);
			int keyFlags = chunkReader.readUnsignedShort(endChunk);

			if ((keyFlags & (1 << 0)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 1)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 2)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 3)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 4)) != 0) {
				chunkReader.readFloat(endChunk);
			}

			float x = chunkReader.readFloat(endChunk);
			float y = chunkReader.readFloat(endChunk);
			float z = chunkReader.readFloat(endChunk);

			Vec3 scale = new Vec3(x, y, z);
			// Keys are stored by time in frames divided by 16, e.g. frame 32 at 2.0.
			framer.sclMap.put(frame / 16F, scale);
		}
	}

	private void readRotationTrack(ChunkHeader endChunk, KeyFramer framer) throws IOException {
		// track header, not used
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		int keySize = chunkReader.readInt(endChunk);

		Quat qCumul = null;
		Vec3 vecTemp = new Vec3();

		for (int i = 0; i < keySize; i++) {
			int frame = chunkReader.readInt(endChunk);
			int keyFlags = chunkReader.readUnsignedShort(endChunk);

			if ((keyFlags & (1 << 0)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 1)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 2)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 3)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 4)) != 0) {
				chunkReader.readFloat(endChunk);
			}

			// The angle is negated before building the quaternion.
			float rad = -chunkReader.readFloat(endChunk);
			float x = chunkReader.readFloat(endChunk);
			float y = chunkReader.readFloat(endChunk);
			float z = chunkReader.readFloat(endChunk);
			Quat qCur = new Quat().setAxisAngle(vecTemp.set(x, y, z), rad);

			// rotations are relative to the previous key
			if (qCumul != null) {
				// Multiplying by the running product makes each stored key absolute, e.g. two
				// 90-degree keys about the same axis store 90 and then 180 degrees.
				qCur.multiply(qCur, qCumul);
			}
			framer.rotMap.put(frame / 16F, qCur);
			qCumul = qCur;
		}

	}

	/**
	 * Same key layout as the scale track, with x, y, z read as a position.
	 */
	private void readPositionTrack(ChunkHeader endChunk, KeyFramer framer) throws IOException {
		// track header, not used
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		chunkReader.readUnsignedShort(endChunk);
		int keySize = chunkReader.readInt(endChunk);

		for (int i = 0; i < keySize; i++) {
			int frame = chunkReader.readInt(endChunk);
			int keyFlags = chunkReader.readUnsignedShort(endChunk);

			if ((keyFlags & (1 << 0)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 1)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 2)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 3)) != 0) {
				chunkReader.readFloat(endChunk);
			}
			if ((keyFlags & (1 << 4)) != 0) {
				chunkReader.readFloat(endChunk);
			}

			float x = chunkReader.readFloat(endChunk);
			float y = chunkReader.readFloat(endChunk);
			float z = chunkReader.readFloat(endChunk);

			Vec3 pos = new Vec3(x, y, z);
			framer.posMap.put(frame / 16F, pos);
		}
	}

	private static final void swapYZ(Vec3 v) {
		// Maps (x, y, z) to (x, z, -y), e.g. (1, 2, 3) becomes (1, 3, -2).
		v.set(v.x, v.z, -v.y);
	}

	private void readGeometry(Model model, String name, ChunkHeader endChunk, HashMap<Mesh, MeshInfo> meshInfos) throws IOException {
		Mesh mesh = new Mesh();
		mesh.name = name;

		LightingMode calcMode = this.settings.lighting;
		if (calcMode == LightingMode.Default) {
			// Default mode resolves to smoothing groups plus angle when a positive smoothing angle
			// is set, otherwise to smoothing groups alone.
			calcMode = this.settings.lightingSmoothAngle > 0 ? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
		}
		GeometryIndexed geoReader = new GeometryIndexed(calcMode, this.settings.lightingSmoothAngle);

		VertexData vd = new VertexData();

		while (endChunk.consumed < endChunk.length) {
			ChunkHeader chunk = chunkReader.readHeader();

			switch (chunk.id) {
				case 16656: { // vertex positions
					int numVerts = chunkReader.readUnsignedShort(chunk);
					float[] positions = new float[numVerts * 3];
					chunkReader.readFloats(chunk, positions);
					vd.positions = new Vec3Array(positions);
					// Animated meshes keep file axes here because their matrices are applied later
					// in applyMeshTransform.
					if (!this.animated && this.swapAxes) {
						vd.positions.swapAxis();
					}
					skipChunk(chunk);
					break;
				}
				case 16704: { // texture coordinates
					int numTex = chunkReader.readUnsignedShort(chunk);
					float[] tex = new float[numTex * 2];
					chunkReader.readFloats(chunk, tex);
					vd.texCoords = new Vec2Array(tex);
					skipChunk(chunk);
					break;
				}
				case 16736: { // local matrix
					Mat4x4 matrix = new Mat4x4();
					for (int i = 0; i < 4; i++) {
						// Each of the four rows holds three floats; the fourth column is zeroed
						// and m[15] set to 1 before inverting in place.
						matrix.m[0 + i * 4] = chunkReader.readFloat(chunk);
						matrix.m[1 + i * 4] = chunkReader.readFloat(chunk);
						matrix.m[2 + i * 4] = chunkReader.readFloat(chunk);
						matrix.m[3 + i * 4] = 0;
					}
					matrix.m[15] = 1f;
					matrix.inverse(matrix);
					MeshInfo.setMatrix(meshInfos, mesh, matrix);
					break;
				}
				case 16672: { // faces
					int numFaces = chunkReader.readUnsignedShort(chunk);
					int[] faces = new int[numFaces * 3];

					for (int i = 0; i < numFaces; i++) {
						faces[i * 3 + 0] = chunkReader.readUnsignedShort(chunk);
						faces[i * 3 + 1] = chunkReader.readUnsignedShort(chunk);
						faces[i * 3 + 2] = chunkReader.readUnsignedShort(chunk);
						// Each face record has four unsigned shorts; only the first three are
						// vertex indices.
						chunkReader.readUnsignedShort(chunk); // per-face value, not used
					}

					// material name (or -1 for faces without material) -> face indices
					HashMap groups = new HashMap();
					long[] smoothGroups = null;

					while (chunk.consumed < chunk.length) {
						ChunkHeader subChunk = chunkReader.readHeader();

						switch (subChunk.id) {
							case 16688: { // faces per material
								String matName = chunkReader.readString(subChunk);
								int numMatFaces = chunkReader.readUnsignedShort(subChunk);
								if (numMatFaces > 0) {
									int[] matFaces = new int[numMatFaces];
									chunkReader.readUnsignedShorts(subChunk, matFaces);
									groups.put(matName, matFaces);
								}
								skipChunk(subChunk);
								break;
							}
							case 16720: { // smoothing groups
								// One entry per face, sized from the face count read above.
								smoothGroups = new long[numFaces];
								chunkReader.readInts(subChunk, smoothGroups);
								skipChunk(subChunk);
								break;
							}
							default: {
								skipChunk(subChunk);
								break;
							}
						}

						endChunk(chunk, subChunk);
					}

					// Faces in no group are counted by subtraction, e.g. 5 faces with one group
					// {0, 2} leave 3.
					int count = numFaces;
					for (int[] group : (Collection<int[]>) groups.values()) {
						count -= group.length;
					}
					if (count > 0) {
						boolean[] texFaces = new boolean[numFaces];
						for (int[] group : (Collection<int[]>) groups.values()) {
							for (int i : group) {
								if (i >= 0 && i < numFaces) {
									texFaces[i] = true;
								}
							}
						}
						int[] noTexFaces = new int[count];
						int destIdx = 0;
						for (int i = 0; i < numFaces; i++) {
							// Unmarked faces fill noTexFaces in order, e.g. {1, 3, 4} in the
							// example above; destIdx stops at the array size.
							if (!texFaces[i] && destIdx < noTexFaces.length) {
								noTexFaces[destIdx++] = i;
							}
						}
						groups.put(-1, noTexFaces);
					}

					// The same index array is passed twice, so positions and texture coordinates
					// share indices.
					geoReader.setFaces(faces, faces, null, smoothGroups, groups);

					skipChunk(chunk);
					break;
				}
				default:
					skipChunk(chunk);
			}

			endChunk(endChunk, chunk);
		}

		// Geometry is built only after all subchunks, since faces, positions and texture
		// coordinates can appear in any order.
		mesh.getGeometries().addAll(geoReader.buildGeometry(vd, false));

		model.getMeshes().add(mesh);
	}

	private void skipChunk(ChunkHeader chunk) throws IOException {
		// Skips whatever part of the chunk has not been consumed yet.
		chunkReader.skip(chunk, chunk.length - chunk.consumed);
	}

	/**
	 * Called once per child: discards the child's unread bytes, then adds its consumed count to
	 * the parent.
	 */
	private void endChunk(ChunkHeader parent, ChunkHeader chunk) throws IOException {
		skipChunk(chunk);
		advanceParent(parent, chunk);
	}

	private static void advanceParent(ChunkHeader parent, ChunkHeader chunk) {
		parent.consumed += chunk.consumed;
	}

	/**
	 * Per-mesh data passed between passes; parentId -1 means no parent.
	 */
	static final class MeshInfo {

		Mat4x4 matrix;
		Vec3 pivot;
		int parentId = -1;

		/**
		 * Creates the entry on first use; passing null clears the matrix but keeps the entry.
		 */
		static void setMatrix(HashMap<Mesh, MeshInfo> meshInfos, Mesh mesh, Mat4x4 matrix) {
			MeshInfo mi = meshInfos.get(mesh);
			if (mi != null) {
				mi.matrix = matrix;
			} else {
				mi = new MeshInfo();
				mi.matrix = matrix;
				meshInfos.put(mesh, mi);
			}
		}

		static void setPivot(HashMap<Mesh, MeshInfo> meshInfos, Mesh mesh, Vec3 pivot) {
			MeshInfo mi = meshInfos.get(mesh);
			if (mi != null) {
				mi.pivot = pivot;
			} else {
				mi = new MeshInfo();
				mi.pivot = pivot;
				meshInfos.put(mesh, mi);
			}
		}

	}

}
