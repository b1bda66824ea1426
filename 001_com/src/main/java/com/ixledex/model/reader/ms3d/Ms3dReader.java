/*
 * Reads a binary MS3D model through the Ms3dData parser and fills the given Model with its meshes,
 * materials and, optionally, a skeleton and one animation. The parsed joints become a bind pose
 * and a default animation built from the distinct key times. Vertex positions and per-corner
 * texture coordinates go into one shared VertexData. Each non-empty group is turned into indexed
 * geometry and then into a Mesh. Bone weights become skin data, and materials are copied with
 * their diffuse and opacity textures. The skeleton's bind pose matrices and the settings'
 * post-processing run last, after meshes and materials exist.
 */
package com.ixledex.model.reader.ms3d;

import loader.Ms3dData;
import loader.Ms3dData.Group;
import loader.Ms3dData.Joint2;
import loader.Ms3dData.Material2;
import loader.Ms3dData.Triangle;
import loader.Ms3dData.Vertex;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.SmoothGroupHelper;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.TreeSet;

/** Converts MS3D model format into internal model representation. */
public final class Ms3dReader implements IModelReader {
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		// read model source data
		final Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		final Ms3dData parser;
		// The stream is read in the platform's native byte order, and the parser consumes it fully
		// while it is still open; the finally block also closes the Stream itself.
		try (InputStream input = stream.open();
			IByteInputStream in = IByteInputStream.of(input, ByteOrder.nativeOrder())) {
			settings.fireStreamAccess_(stream);
			parser = new Ms3dData(in);
		} finally {
			stream.close();
		}

		LightingMode lighting = settings.lighting;
		// Default lighting is resolved from the smooth angle: a positive angle selects
		// SmoothGroupAndAngle, while 0 or below selects SmoothGroup.
		if (lighting == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f) {
				lighting = LightingMode.SmoothGroupAndAngle;
			} else {
				lighting = LightingMode.SmoothGroup;
			}
		}

		final int jointCount = parser.joints.length;
		final int vertexCount = parser.vertices.length;
		final int groupCount = parser.groups.length;
		final int mtlCount = parser.materials.length;

		// Animation is only considered when the file has joints and the settings ask for it.
		boolean animated = (jointCount > 0) && settings.animated;
		Skeleton skeleton = null;
		TreeSet<java.lang.Float> timeSet = null;
		int allkeys = 0;
		// find out if we need to generate animation
		if (animated) {
			// The TreeSet removes duplicate key times and sorts them, so allkeys counts distinct
			// times; two joints keyed at 0 and 1 each give allkeys = 2.
			timeSet = new TreeSet<java.lang.Float>();
			java.lang.Float time;
			for (int j = 0; j < parser.joints.length; j++) {
				final KeyFrame<Transform> keys;
				if ((keys = parser.joints[j].keyFrame) != null) {
					for (KeyData key : keys) {
						time = Float.valueOf(key.time);
						timeSet.add(time);
					}
				}
			}
			allkeys = timeSet.size();
			// A model with a single joint and at most one distinct key time is treated as static.
			animated = jointCount > 1 || allkeys > 1;
		}
		if (animated) {
			// find indexes for parents' ID look-up
			for (Joint2 joint : parser.joints) {
				// The index field is reused to hold the parent's joint index. It is -1 for roots,
				// and it is left unchanged if no joint with the parent's name exists.
				if (joint.parentName != null) {
					for (int i = 0; i < jointCount; i++) {
						final Joint2 aJoint = parser.joints[i];
						if (joint != aJoint && joint.parentName.equals(aJoint.name)) {
							joint.index = i;
							break;
						}
					}
				} else {
					joint.index = -1;
				}
			}
			// generate bind pose
			JointMotion bindPose = new JointMotion("bind-pose", new Joint[jointCount]);
			for (int j = 0; j < parser.joints.length; ++j) {
				final Joint2 aJoint = parser.joints[j];
				final Joint bindJoint = new Joint(aJoint.name);
				bindJoint.setParent(aJoint.index);
				// The transform is cloned so that the bind pose does not share the parser's
				// instance.
				final Transform t = aJoint.transform.clone();
				bindJoint.keys.insert(0f, t);
				bindPose.joints[j] = bindJoint;
			}
			// generate animations
			JointMotion defaultAnim = null;
			if (allkeys > 0) {
				defaultAnim = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
				for (int j = 0; j < jointCount; ++j) {
					final Joint2 sJoint = parser.joints[j];
					final Transform transform = sJoint.transform;
					final Joint kJoint = defaultAnim.joints[j]; // joint key
					kJoint.setParent(sJoint.index);
					// NOTE: here we multiply by original transform matrix
					final KeyFrame<Transform> keyFrame;
					if ((keyFrame = sJoint.keyFrame) != null) {
						for (KeyData key : keyFrame) {
							final Transform value = transform.clone();
							// Each key becomes the joint's own transform multiplied by the key
							// transform, and the result is written back into the clone.
							value.multiply(value, (Transform)key.value);
							kJoint.keys.insert(key.time, value);
						}
					} else {
						// A joint without keys gets one key at time 0 that holds its bind
						// transform.
						final Transform value = transform.clone();
						kJoint.keys.insert(0f, value);
					}
				}
			}
			skeleton = new Skeleton(bindPose);
			model.skeleton = skeleton;
			model.addAnimationBindPose();
			if (allkeys > 0) {
				final Animation anim = new Animation();
				// The animation spans the earliest to the latest distinct key time, loops at the
				// end, and plays at the file's frames-per-second.
				anim.start = timeSet.first().floatValue();
				anim.end = timeSet.last().floatValue();
				anim.loop = anim.end;
				anim.speed = parser.animationInfo.fps;
				// add animation from joints' keys
				model.addAnimation(anim, defaultAnim);
			}
			// Index 1 is selected only when there is more than one key time; with exactly one key
			// time, the animation is still added, but index 0 is selected.
			final Animation aninfo = model.getAnimation(allkeys > 1 ? 1 : 0);
			model.getAnimationContext().setAnimation(aninfo);
		}

		Vec3Array vPositions = new Vec3Array(vertexCount);
		for (int i = 0; i < vertexCount; ++i) {
			final Vertex vertex = parser.vertices[i];
			vPositions.set(i, vertex.position);
		}

		// Texture coordinates are appended three per triangle, so they are never shared; for
		// example, the second triangle built here uses entries 3, 4 and 5.
		Vec2Array.Builder texOffset = new Vec2Array.Builder(vertexCount);
		GeometryIndexed[] faces = new GeometryIndexed[groupCount];
		// build indexed geometry for each group
		for (int i = 0; i < groupCount; ++i) {
			final Group mrgm = parser.groups[i];
			final int fcount = mrgm.triangleCount;
			// Empty groups leave faces[i] null, and the mesh loop below skips them.
			if (fcount == 0) {
				continue;
			}
			// A material index of 255 means the group has no material.
			final int materialId = (mrgm.materialIndex == 255) ? -1 : mrgm.materialIndex;
			// Faces
			final SmoothGroupHelper smoothGr = new SmoothGroupHelper();
			final int[] faceVerts = new int[fcount * 3];
			final int[] faceUV = new int[fcount * 3];
			final long[] faceGroups = new long[fcount];
			// setup data
			for (int j = 0; j < fcount; ++j) {
				final Triangle f = parser.triangles[mrgm.triangleIndices[j]];
				// process UV coords
				final int texId = texOffset.size();
				texOffset.add(f.uvs[0]);
				texOffset.add(f.uvs[1]);
				texOffset.add(f.uvs[2]);
				// process faces
				final int idx = j * 3;
				faceVerts[idx] = f.vertexIndices[0];
				faceVerts[idx + 1] = f.vertexIndices[1];
				faceVerts[idx + 2] = f.vertexIndices[2];
				// keep UV's order
				faceUV[idx] = texId;
				faceUV[idx + 1] = texId + 1;
				faceUV[idx + 2] = texId + 2;
				// The file's smoothing-group value is mapped through the helper, and
				// verifySmoothGroups runs once after all faces are added.
				faceGroups[j] = smoothGr.addSmoothGroup(f.smoothingGroup);
			}
			smoothGr.verifySmoothGroups();
			final GeometryIndexed gm = new GeometryIndexed(lighting, settings.lightingSmoothAngle);
			gm.setFaces(faceVerts, faceUV, null, faceVerts, faceGroups, Integer.valueOf(materialId));
			faces[i] = gm;
		}

		VertexData vertexData = new VertexData();
		vertexData.positions = vPositions;
		// Texture coordinates are attached only when at least one triangle was read.
		if (texOffset.isEmpty() == false) {
			vertexData.texCoords = texOffset.build();
		}
		if (animated) {
			SkinData sd = new SkinData(vertexCount);
			for (int i = 0; i < vertexCount; ++i) {
				final Vertex jVert = parser.vertices[i];
				int jVertBones = 0;
				// find active bone (up to 4)
				int[] vertIds = jVert.boneIndices;
				// Active bones are counted first (id other than -1) so that the SkinVertex can be
				// sized before its slots are filled.
				for (int n = 0; n < 4; ++n) {
					if (vertIds[n] != -1) {
						jVertBones += 1;
					}
				}
				final SkinVertex svert = new SkinVertex(jVertBones);
				for (int n = 0, iw = 0; n < 4; ++n) {
					final int jid = jVert.boneIndices[n];
					final int w = jVert.boneWeights[n];
					if (jid != -1) {
						svert.ids[iw] = jid;
						// source weights are percentages (not normalized)
						svert.weights[iw] = ((float)w) / 100f;
						iw += 1;
					}
				}
				svert.weld();
				sd.skinVertices.set(i, svert);
			}
			vertexData.skin = sd;
			model.skeleton = skeleton;
		}
		// create meshes
		for (int i = 0, fl = groupCount; i < fl; ++i) {
			final Group mesh = parser.groups[i];
			final GeometryIndexed gm = faces[i];
			if (gm == null) {
				continue;
			}
			// setup mesh
			final Mesh m = new Mesh();
			m.name = mesh.name;
			m.getGeometries().addAll(gm.buildGeometry(vertexData, false));
			model.getMeshes().add(m);
			// Normals are cleared after each mesh so that the next group starts without the
			// previous group's normals.
			vertexData.normals = null; // reset normals after use
			faces[i] = null;
		}

		// build materials
		final Array<MaterialStandard> materials = new Array<MaterialStandard>(mtlCount);
		materials.setSize(mtlCount);
		for (int i = 0, m = 0; m < parser.materials.length; ++i, ++m) {
			final Material2 mat = parser.materials[m];
			// create material
			final MaterialStandard cgaMat = new MaterialStandard(new String(mat.name));
			final SurfaceStandard commonData = cgaMat.getSurfaceDefault();
			commonData.ambient.set(mat.ambient);
			commonData.diffuse.set(mat.diffuse);
			commonData.specular.set(mat.specular);
			commonData.emission.set(mat.emissive);
			commonData.setShininess(mat.shininess);
			// The source transparency is inverted, so 0.25 becomes 0.75.
			commonData.setTransparency(1f - mat.transparency);
			final MapList cm = commonData.getMapList();
			// create textures
			if (mat.texture != null) {
				final com.ixledex.material.Map color = new com.ixledex.material.Map(
					com.ixledex.material.Map.MapType.Diffuse);
				color.setTexture(model.assets, settings.textureName(mat.texture));
				cm.put(color);
			}
			// The overlay texture is mapped as an opacity map.
			if (mat.overlayTexture != null) {
				final com.ixledex.material.Map opacity = new com.ixledex.material.Map(
					com.ixledex.material.Map.MapType.Opacity);
				opacity.setTexture(model.assets, settings.textureName(mat.overlayTexture));
				cm.put(opacity);
			}
			materials.set(i, cgaMat);
		}
		// set model material properties
		model.setMaterials(materials);

		if (animated) {
			// The skeleton is non-null here because it is always created when animated stays true.
			skeleton.makeBindPoseMatrices();
		}
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "ms3d".equalsIgnoreCase(settings.getFormatExtension());
	}

}
