/*
 * Builds bounding volumes for models, meshes, raw geometry, skinned vertices and skeleton joints.
 * The public entry points pick one of two shared stateless strategies: the computed one rebuilds
 * volumes from vertex positions, and the cached one reuses each geometry's stored volume. The
 * private collectors walk model and mesh trees depth-first. They thread one combined volume
 * through every call, and each level multiplies its own matrix onto the parent transform. Scratch
 * matrices come from MemoryStack and must be freed in the same call that took them, after all
 * recursion that may still read them.
 */
package app.engine;

import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public abstract class VolumeBuilder {

  private static final ComputedVolumeBuilder computeStrategy = new ComputedVolumeBuilder();
  private static final CachedVolumeBuilder cacheStrategy = new CachedVolumeBuilder();

  /**
   * At the top level, isChild false means the model's own matrix is not applied and the parent
   * transform is null. The mesh mask only selects the volume type.
   */
  public static final IVolume<?> fromModel(int meshMask, Model model, int lod, boolean computeVolume,
                                           boolean isChild, boolean onlyVisible, boolean onlyCullable) {
    VolumeBuilder strategy = computeVolume ? computeStrategy : cacheStrategy;

    return collectModelVolume(strategy, VolumeOptions.getType(meshMask), model, lod, null, null,
                              isChild, onlyVisible, onlyCullable);
  }

  public static final IVolume<?> fromMesh(int meshMask, Mesh mesh, boolean computeVolume,
                                          boolean isChild, boolean isChildRecurse, boolean onlyVisible, boolean onlyCullable) {
    VolumeBuilder strategy = computeVolume ? computeStrategy : cacheStrategy;

    return collectMeshVolume(strategy, VolumeOptions.getType(meshMask), mesh, null, null,
                             isChild, isChildRecurse, onlyVisible, onlyCullable);
  }

  /**
   * Always uses the computed strategy with no transform, because the cached strategy throws for
   * vertex pairs.
   */
  public static final IVolume<?> fromGeometry(VolumeType volumeType, GeometryData geometry, VertexData from, VertexData to) {
    return computeStrategy.computeGeometryPair(volumeType, null, geometry, from, to);
  }

  /**
   * Keeps only the vertices whose skin entry lists boneID. For example, with 4 vertices where only
   * vertices 1 and 3 reference the bone, the array keeps its capacity of 4 but only 2 entries are
   * filled and passed on. Without skin data, every vertex is used.
   */
  public static final IVolume<?> fromSkinnedVertices(VolumeType volumeType, Vec3Array vertices, SkinVertices skinVertices, int boneID) {
    if (vertices == null) return null;
    if (skinVertices == null) return VolumeComputer.compute(volumeType, vertices, vertices.length);

    Vec3 vertex = new Vec3();
    Vec3Array selectedVertices = new Vec3Array(vertices.length);
    int numSelected = 0;

    for (int i = 0, c = vertices.length; i < c; i++) {
      SkinVertex skinVertex = skinVertices.get(i);
      boolean hasBone = false;

      // Only the first skinVertex.a() entries of ids are checked.
      for (int j = 0, nb = skinVertex.a(); j < nb; j++)
        if (skinVertex.ids[j] == boneID) {
          hasBone = true;
          break;
        }

      if (hasBone) {
        vertices.get(i, vertex);
        selectedVertices.set(numSelected++, vertex);
      }
    }

    // A bone that no vertex references yields null instead of an empty volume.
    if (numSelected == 0) return null;

    return VolumeComputer.compute(volumeType, selectedVertices, numSelected);
  }

  /**
   * tmpTransforms must have at least as many entries as volumes, since entries are paired by
   * index. Null volumes are skipped, and the merged result is converted to an axis-aligned volume.
   */
  public static final IVolume<?> combineVolumes(Mat4x4[] tmpTransforms, IVolume<?>[] volumes) {
    IVolume<?> combined = null;

    for (int i = 0, c = volumes.length; i < c; i++) {
      Mat4x4 transform = tmpTransforms[i];
      IVolume<?> volume = volumes[i];

      if (volume != null)
        combined = Volumes.concatenate(combined, volume, transform);
    }

    return Volumes.toAxisAligned(combined);
  }

  /**
   * Hidden or culled models are skipped together with their whole subtree, when those filters are
   * requested.
   */
  private static IVolume<?> collectModelVolume(VolumeBuilder strategy,
                                               VolumeType volumeType, Model model, int lod,
                                               IVolume<?> combined, Mat4x4 parentTransform,
                                               boolean isChild, boolean onlyVisible, boolean onlyCullable) {
    if (onlyVisible && !model.isVisible()) return combined;
    if (onlyCullable && model.isCulled()) return combined;

    Mat4x4 modelTransform = parentTransform;
    Mat4x4 modelAbsoluteTransform = MemoryStack.useMat();

    // For children, the model's matrix is written into the scratch matrix and multiplied onto the
    // parent transform. modelTransform then refers to that scratch matrix, which is why it is
    // freed only at the end.
    if (isChild) modelTransform = Mat4x4.multiply(modelAbsoluteTransform, parentTransform, model.getMatrix(modelAbsoluteTransform));

    Array<Mesh> meshes = model.getMeshes(lod);

    // Meshes are passed isChild true so that each mesh's own matrix is applied under the model
    // transform.
    for (int i = 0; i < meshes.size(); i++)
      combined = collectMeshVolume(strategy, volumeType, meshes.get(i), combined, modelTransform,
                                   true, false, onlyVisible, onlyCullable);

    Array<Model> childs = model.getChilds();

    for (int i = 0; i < childs.size(); i++)
      combined = collectModelVolume(strategy, volumeType, childs.get(i), lod,
                                    combined, modelTransform, true, onlyVisible, onlyCullable);

    // fall back to the skeleton joints when no geometry contributed a volume
    if (combined == null && model.skeletonAbsoluteMatrices != null)
      combined = Volumes.concatenate(combined, skeletonVolume(model, modelTransform, volumeType));

    // Freed only after every mesh and child has been visited, because they all received
    // modelTransform, which may be this scratch matrix.
    MemoryStack.freeMat(modelAbsoluteTransform);

    return combined;
  }

  /**
   * Always uses the computed strategy: the cached strategy throws for matrices, so this stays
   * valid even when the walk uses the cache.
   */
  private static final IVolume<?> skeletonVolume(Model model, Mat4x4 modelTransform, VolumeType volumeType) {
    return computeStrategy.computeFromMatrices(volumeType, modelTransform, model.skeletonAbsoluteMatrices);
  }

  private static IVolume<?> collectMeshVolume(VolumeBuilder strategy,
                                              VolumeType volumeType, Mesh mesh,
                                              IVolume<?> combined, Mat4x4 parentTransform,
                                              boolean isChild, boolean isChildRecurse,
                                              boolean onlyVisible, boolean onlyCullable) {
    if (onlyVisible && !mesh.isVisible()) return combined;
    if (onlyCullable && mesh.isCulled()) return combined;

    Mat4x4 modelTransform = parentTransform;
    Mat4x4 modelAbsoluteTransform = MemoryStack.useMat();

    if (isChild) modelTransform = Mat4x4.multiply(modelAbsoluteTransform, parentTransform, mesh.getMatrix(modelAbsoluteTransform));

    Array<GeometryData> geometries = mesh.getGeometries();

    for (int i = 0; i < geometries.size(); i++) {
      IVolume<?> geometryVolume = strategy.computeGeometry(volumeType, modelTransform, geometries.get(i));

      combined = Volumes.concatenate(combined, geometryVolume);
    }

    // Nested meshes are visited only when isChildRecurse is false. Recursive calls always pass
    // false, so nested meshes are visited at every depth.
    if (!isChildRecurse) {
      Array<Mesh> childs = mesh.getChilds();

      for (int i = 0; i < childs.size(); i++)
        combined = collectMeshVolume(strategy, volumeType, childs.get(i), combined, modelTransform,
                                     true, false, onlyVisible, onlyCullable);
    }

    MemoryStack.freeMat(modelAbsoluteTransform);

    return combined;
  }

  abstract IVolume<?> computeGeometry(VolumeType volumeType, Mat4x4 meshTransform, GeometryData geometry);
  abstract IVolume<?> computeGeometryPair(VolumeType volumeType, Mat4x4 meshTransform, GeometryData geometry, VertexData vertexDataFrom, VertexData vertexDataTo);
  abstract IVolume<?> computeFromMatrices(VolumeType volumeType, Mat4x4 transform, Mat4x4[] matrices);

  static final class ComputedVolumeBuilder extends VolumeBuilder {

    @Override
    final IVolume<?> computeGeometry(VolumeType volumeType, Mat4x4 meshTransform, GeometryData geometry) {
      KeyRange<VertexData> vertexRange = geometry.getVertexDataRange();

      // Animated vertex data is handled by building the volumes of the previous and next keys and
      // interpolating between them by the range's T. The result goes into a clone of the first
      // volume, so the source volumes stay untouched.
      if (vertexRange.isSingleValue())
        return computeGeometryPair(volumeType, meshTransform, geometry, vertexRange.getSingleValue(), null);

      IVolume vfrom = computeGeometryPair(volumeType, meshTransform, geometry, vertexRange.getPrevious(), null);
      IVolume vto = computeGeometryPair(volumeType, meshTransform, geometry, vertexRange.getNext(), null);

      return vfrom.clone().interpolate(vfrom, vto, vertexRange.getT());
    }

    @Override
    final IVolume<?> computeGeometryPair(VolumeType volumeType, Mat4x4 assetMatrix, GeometryData geometry, VertexData vertexDataFrom, VertexData vertexDataTo) {
      if (geometry == null || vertexDataFrom == null) return null;

      geometry.onVerticesAccess(false, false);

      // mark the vertices referenced by at least one face
      boolean[] used = new boolean[vertexDataFrom.positions.length];
      int numXYZ = 0;

      Faces faces = geometry.getFaceData().faces;
      int[] tface = new int[3];

      for (int i = 0; i < faces.getNumFaces(); i++) {
        faces.get(i, tface);

        for (int j = 0; j < 3; j++) {
          int k = tface[j];

          if (!used[k]) {
            used[k] = true;
            numXYZ++;
          }
        }
      }

      if (numXYZ == 0) return null; // nothing usable was found

      Vec3 w = new Vec3();
      Vec3 tmp = new Vec3();
      Vec3Array xyz = new Vec3Array(numXYZ);
      int idx = 0;

      // Vertices are copied in ascending index order into a tightly sized array, so idx ends equal
      // to numXYZ.
      for (int i = 0; i  < vertexDataFrom.positions.length; i++) {
        if (!used[i]) continue;
        vertexDataFrom.positions.get(i, w);

        // When a second vertex set is given, its position at the same index is added to the source
        // position before the transform is applied.
        if (vertexDataTo != null) {
          vertexDataTo.positions.get(i, tmp);
          w.add(tmp);
        }

        if (assetMatrix != null) {
          assetMatrix.multiply(w, w);
        }

        xyz.set(idx++, w);
      }

      return VolumeComputer.compute(volumeType, xyz, xyz.length);
    }

    /**
     * Each matrix contributes one point, its world translation. The points are mapped through the
     * optional transform before the volume is computed.
     */
    @Override
    final IVolume<?> computeFromMatrices(VolumeType volumeType, Mat4x4 transform, Mat4x4[] matrices) {
      Vec3 v = new Vec3();
      Vec3Array a = new Vec3Array(matrices.length);

      for (int i = 0; i < matrices.length; i++) {
        matrices[i].getTranslationWorld(v);

        if (transform != null)
          transform.multiply(v, v);

        a.set(i, v);
      }

      return VolumeComputer.compute(volumeType, a, a.length);
    }
  }

  static final class CachedVolumeBuilder extends VolumeBuilder {

    @Override
    final IVolume<?> computeGeometry(VolumeType volumeType, Mat4x4 meshTransform, GeometryData geometry) {
      // No vertices are read. The geometry's stored volume for this type's options is concatenated
      // onto nothing, under the mesh transform.
      return Volumes.concatenate(null, geometry.getVolume(volumeType.volumeOptions), meshTransform);
    }

    @Override
    final IVolume<?> computeGeometryPair(VolumeType volumeType, Mat4x4 meshTransform, GeometryData geometry, VertexData vertexDataFrom, VertexData vertexDataTo) {
      // Pair and matrix volumes need vertex or joint data. The cached path never supplies it, so
      // reaching these methods is an error.
      throw new IllegalStateException();
    }

    @Override
    final IVolume<?> computeFromMatrices(VolumeType volumeType, Mat4x4 transform, Mat4x4[] matrices) {
      throw new IllegalStateException();
    }
  }

  VolumeBuilder() {
    // internal only
  }
}
