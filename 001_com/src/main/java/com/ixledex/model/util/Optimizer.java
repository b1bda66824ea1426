/*
 * Applies a configurable chain of model rewrites, where each option is one bit of a single int
 * held by Optimizer. Callers set options through the paired getters and setters, or take a preset
 * from getBestOptions, and then call optimize. optimize walks the model tree and each mesh tree
 * recursively in a fixed order: hidden objects and materials first, then animation removal,
 * transform baking, hierarchy flattening, attribute and joint pruning, key compression, mesh
 * merging, reindexing, tangents and bounding volumes, and finally model.initialize. Later steps
 * depend on state left by earlier ones, for example baked transforms before flattening, and merged
 * meshes before unused materials are dropped. The nested VertexDataIndex, MeshMerger,
 * NamedGeometry and MergeKey classes carry out the per-material merge by grouping compatible
 * geometries and concatenating their vertex and face arrays.
 */
package com.ixledex.model.util;

import app.engine.MeshOptimizer;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFramePercent;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * A set of model optimizations that can be applied cumulatively. The optimizations are packed into the private {@code flags} attribute which
 * could change its internal layout without notice.
 */
public final class Optimizer
{
  /**
   * Bit set of the enabled optimizations. Each boolean option owns one bit, and the animation
   * compression level uses the two bits 0x4000 and 0x8000. Equality, hashing and cloning all use
   * only this value.
   */
  private int flags       = 0;

  /**
   * Returns the default set of optimizations for the given model, depending on whether it is animated.
   * @return Optimizer instance
   * @see #getBestOptions(boolean)
   */
  public final static Optimizer getBestOptions(Model model)
  {
    // Decides from model.isAnimated(), so a static model gets animation removal and full transform
    // baking on top of the shared defaults.
    return getBestOptions(model.isAnimated());
  }

  /**
   * Returns the default set of optimizations. For models which are not animated, animations are removed
   * and all transformations are baked into the vertices.
   * @param isAnimated <code>true</code> keeps animations and transformations
   * @return Optimizer instance
   */
  public final static Optimizer getBestOptions(boolean isAnimated)
  {
    // Animated models keep only the shared defaults. Their transforms are baked only for static
    // meshes, through the bit that setTransformMesh sets in createDefaultOptimizer.
    if (isAnimated) {
      return createDefaultOptimizer();
    } else {
      Optimizer optimizer = createDefaultOptimizer();
      // Removing animations leaves each object with at most one transform key, which lets
      // TransformAll fold every transform into the vertices.
      optimizer.setRemoveAnimation(true);
      optimizer.setTransformAll(true);
      return optimizer;
    }
  }

  /**
   * Creates the set of optimizations shared by animated and static models.
   * @return Optimizer instance
   */
  private final static Optimizer createDefaultOptimizer()
  {
    Optimizer optimizer = new Optimizer();
    // -1 clears both compression bits, so only exactly equal neighbouring keys are merged.
    optimizer.setAnimationCompressionLevel(-1);
    optimizer.setUseMaterialStringReference(true);
    optimizer.setRemoveUnusedMaterial(true);
    optimizer.setMergeDuplicatedMaterials(true);
    optimizer.setRemoveUnusedVertexAttributes(true);
    optimizer.setRemoveUnusedSkeletonAttributes(true);
    optimizer.setOptimizeVertexDataWithOneJoint(true);
    optimizer.setFlattenModelHierarchy(true);
    optimizer.setFlattenMeshHierarchy(true);
    optimizer.setMergeMeshPerMaterialId(true);
    optimizer.setRemoveEmptyObject(true);
    optimizer.setTransformMesh(true);
    optimizer.setReindexGeometry(true);
    return optimizer;
  }

  @Override
  public final Optimizer clone()
  {
    Optimizer optimizer = new Optimizer();
    // The flag bits are the only state an Optimizer holds, so copying them makes a complete copy.
    optimizer.flags = this.flags;
    return optimizer;
  }

  @Override
  public final boolean equals(Object object)
  {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    Optimizer optimizer = (Optimizer) object;

    // Two optimizers are equal exactly when their flag ints match, so every option, including the
    // compression level, takes part.
    if (flags == optimizer.flags) return true;
    return false;
  }

  @Override
  public final int hashCode()
  {
    // Returns the flags themselves, which stays consistent with equals.
    return flags;
  }

  public final boolean isRemoveAnimation()
  {
    // Each boolean getter tests its own bit, and each setter sets or clears only that bit and
    // leaves all other options as they are. This pair uses 0x1.
    if ((flags & 0x1) != 0) return true; else return false;
  }

  public final void setRemoveAnimation(boolean removeAnimation)
  {
    if (removeAnimation) flags |= 0x1; else flags &= ~0x1;
  }

  public final boolean isTransformAll()
  {
    if ((flags & 0x2) != 0) return true; else return false;
  }

  public final void setTransformAll(boolean transformAll)
  {
    if (transformAll) flags |= 0x2; else flags &= ~0x2;
  }

  public final boolean isRemoveUnusedMaterial()
  {
    if ((flags & 0x4) != 0) return true; else return false;
  }

  public final void setRemoveUnusedMaterial(boolean removeUnusedMaterial)
  {
    if (removeUnusedMaterial) flags |= 0x4; else flags &= ~0x4;
  }

  public final boolean isFlattenModelHierarchy()
  {
    if ((flags & 0x8) != 0) return true; else return false;
  }

  public final void setFlattenModelHierarchy(boolean flattenModelHierarchy)
  {
    if (flattenModelHierarchy) flags |= 0x8; else flags &= ~0x8;
  }

  public final boolean isFlattenMeshHierarchy()
  {
    if ((flags & 0x10) != 0) return true; else return false;
  }

  public final void setFlattenMeshHierarchy(boolean flattenMeshHierarchy)
  {
    if (flattenMeshHierarchy) flags |= 0x10; else flags &= ~0x10;
  }

  public final boolean isMergeMeshPerMaterialId()
  {
    if ((flags & 0x20) != 0) return true; else return false;
  }

  public final void setMergeMeshPerMaterialId(boolean mergeMeshPerMaterialId)
  {
    if (mergeMeshPerMaterialId) flags |= 0x20; else flags &= ~0x20;
  }

  public final boolean isRemoveEmptyObject()
  {
    if ((flags & 0x40) != 0) return true; else return false;
  }

  public final void setRemoveEmptyObject(boolean removeEmptyObject)
  {
    if (removeEmptyObject) flags |= 0x40; else flags &= ~0x40;
  }

  public final boolean isRemoveHiddenObject()
  {
    if ((flags & 0x80) != 0) return true; else return false;
  }

  public final void setRemoveHiddenObject(boolean removeInvisibleObjects)
  {
    if (removeInvisibleObjects) flags |= 0x80; else flags &= ~0x80;
  }

  public final boolean isRemoveAdvancedMaps()
  {
    if ((flags & 0x100) != 0) return true; else return false;
  }

  public final void setRemoveAdvancedMaps(boolean removeAdvancedMaps)
  {
    if (removeAdvancedMaps) flags |= 0x100; else flags &= ~0x100;
  }

  public final boolean isRemoveUnusedVertexAttributes()
  {
    if ((flags & 0x400) != 0) return true; else return false;
  }

  public final void setRemoveUnusedVertexAttributes(boolean removeUnusedVertexAttributes)
  {
    if (removeUnusedVertexAttributes) flags |= 0x400; else flags &= ~0x400;
  }

  public final boolean isReindexGeometry()
  {
    if ((flags & 0x800) != 0) return true; else return false;
  }

  public final void setReindexGeometry(boolean removeDoubledVertices)
  {
    if (removeDoubledVertices) flags |= 0x800; else flags &= ~0x800;
  }

  public final boolean isMergeDuplicatedMaterials()
  {
    if ((flags & 0x1000) != 0) return true; else return false;
  }

  public final void setMergeDuplicatedMaterials(boolean mergeDuplicatedMaterials)
  {
    if (mergeDuplicatedMaterials) flags |= 0x1000; else flags &= ~0x1000;
  }

  public final boolean isRemoveMapNotLoaded()
  {
    if ((flags & 0x2000) != 0) return true; else return false;
  }

  public final void setRemoveMapNotLoaded(boolean removeMapNotLoaded)
  {
    if (removeMapNotLoaded) flags |= 0x2000; else flags &= ~0x2000;
  }

  /**
   * Reduces animation keys. <code>-1</code> only merges equal keys, <code>0</code>, <code>1</code> or <code>2</code>
   * additionally merges keys within the engine's merge distances of that level.
   * @return <code>-1</code>, <code>0</code>, <code>1</code> or <code>2</code>
   */
  public final int getAnimationCompressionLevel()
  {
    // Decodes the two bits: both set gives 2, only 0x8000 gives 1, only 0x4000 gives 0, and
    // neither gives -1. For example, flags containing 0x8000 but not 0x4000 return 1.
    boolean bitL = (flags & 0x4000) != 0;
    boolean bitM = (flags & 0x8000) != 0;
    return  (bitL == true && bitM == true) ? 2 :
            (bitL == false && bitM == true) ? 1 : bitL == true ? 0 : -1;
  }

  /**
   * Reduces animation keys. <code>-1</code> only merges equal keys, <code>0</code>, <code>1</code> or <code>2</code>
   * additionally merges keys within the engine's merge distances of that level.
   * @param animationCompressionLevel <code>-1</code>, <code>0</code>, <code>1</code> or <code>2</code>
   */
  public final void setAnimationCompressionLevel(int animationCompressionLevel)
  {
    // A level outside 0 to 2, such as -1 or 5, leaves both bits false, so the getter reads it back
    // as -1.
    boolean bitL = false;
    boolean bitM = false;

    switch (animationCompressionLevel) {
      case 0 : bitL = true;                   break;
      case 1 :                      bitM = true; break;
      case 2 : bitL = true; bitM = true;      break;
    }

    if (bitL) flags |= 0x4000; else flags &= ~0x4000;
    if (bitM) flags |= 0x8000; else flags &= ~0x8000;
  }

  public final boolean isRemoveUnusedSkeletonAttributes()
  {
    if ((flags & 0x10000) != 0) return true; else return false;
  }

  public final void setRemoveUnusedSkeletonAttributes(boolean removeUnusedBonePoses)
  {
    if (removeUnusedBonePoses) flags |= 0x10000; else flags &= ~0x10000;
  }

  public final boolean isOptimizeVertexDataWithOneJoint()
  {
    if ((flags & 0x20000) != 0) return true; else return false;
  }

  public final void setOptimizeVertexDataWithOneJoint(boolean optimizeVertexDataWithOneJoint)
  {
    if (optimizeVertexDataWithOneJoint) flags |= 0x20000; else flags &= ~0x20000;
  }

  public final boolean isTransformStaticMesh()
  {
    // setTransformMesh writes the same 0x40000 bit that this getter reads.
    if ((flags & 0x40000) != 0) return true; else return false;
  }

  public final void setTransformMesh(boolean removeTransforms)
  {
    if (removeTransforms) flags |= 0x40000; else flags &= ~0x40000;
  }

  public final boolean isRemoveMorphTargets()
  {
    if ((flags & 0x80000) != 0) return true; else return false;
  }

  public final void setRemoveMorphTargets(boolean removeMorphTargets)
  {
    if (removeMorphTargets) flags |= 0x80000; else flags &= ~0x80000;
  }

  public final boolean isRemoveUnusedShaderVertexAttributes()
  {
    // optimize reads this only as the glPrograms argument of removeUnusedAttributes. There it
    // allows normals, colors and tangents to be dropped even when no surface shader was found.
    if ((flags & 0x100000) != 0) return true; else return false;
  }

  public final void setRemoveUnusedShaderVertexAttributes(boolean removeUnusedProgramAttributes)
  {
    if (removeUnusedProgramAttributes) flags |= 0x100000; else flags &= ~0x100000;
  }

  public final boolean isUseMaterialStringReference()
  {
    if ((flags & 0x200000) != 0) return true; else return false;
  }

  public final void setUseMaterialStringReference(boolean useStringMaterialId)
  {
    if (useStringMaterialId) flags |= 0x200000; else flags &= ~0x200000;
  }

  public final boolean isPrecomputeBox()
  {
    // The four precompute options take effect in optimize only when at least one mesh-rebuilding
    // option (mesh flattening, merging per material, TransformAll or static-mesh baking) is also
    // enabled.
    if ((flags & 0x400000) != 0) return true; else return false;
  }

  public final void setPrecomputeBox(boolean precomputeBoundingBox)
  {
    if (precomputeBoundingBox) flags |= 0x400000; else flags &= ~0x400000;
  }

  public final boolean isPrecomputeSphere()
  {
    if ((flags & 0x800000) != 0) return true; else return false;
  }

  public final void setPrecomputeSphere(boolean precomputeBoundingSphere)
  {
    if (precomputeBoundingSphere) flags |= 0x800000; else flags &= ~0x800000;
  }

  public final boolean isPrecomputeCylinder()
  {
    if ((flags & 0x1000000) != 0) return true; else return false;
  }

  public final void setPrecomputeCylinder(boolean precomputeBoundingCylinder)
  {
    if (precomputeBoundingCylinder) flags |= 0x1000000; else flags &= ~0x1000000;
  }

  public final boolean isPrecomputeCapsule()
  {
    if ((flags & 0x2000000) != 0) return true; else return false;
  }

  public final void setPrecomputeCapsule(boolean precomputeBoundingCapsule)
  {
    if (precomputeBoundingCapsule) flags |= 0x2000000; else flags &= ~0x2000000;
  }

  public final boolean isOptimizeVertexRange()
  {
    // Has an effect in optimize only together with TransformAll; on its own it changes nothing.
    if ((flags & 0x4000000) != 0) return true; else return false;
  }

  public final void setOptimizeVertexRange(boolean optimizeVertexRange)
  {
    if (optimizeVertexRange) flags |= 0x4000000; else flags &= ~0x4000000;
  }

  public final boolean isUnassignAllMaterials()
  {
    if ((flags & 0x8000000) != 0) return true; else return false;
  }

  public final void setUnassignAllMaterials(boolean unassignAllMaterials)
  {
    if (unassignAllMaterials) flags |= 0x8000000; else flags &= ~0x8000000;
  }

  /**
   * Applies the enabled optimizations to the model.
   * @param model model to optimize
   */
  public final void optimize(Model model)
  {
    // Passes false, so animations are treated as affecting visualisation during the origin shift.
    optimize(model, false);
  }

  /**
   * Applies the enabled optimizations to the model.
   * @param model model to optimize
   * @param animationIsVisionless <code>true</code> marks animations not affecting visualisation
   */
  public final void optimize(Model model, boolean animationIsVisionless)
  {
    // Stays null unless the origin shift runs. In that case it holds the offset that is undone at
    // the end of optimize.
    Vec3 deltaAdjustedToOrigin = null;

    if (isOptimizeVertexRange() && isTransformAll())
    {
      // Shift the model to the origin to keep vertex values near zero
      deltaAdjustedToOrigin = Utils.moveToOrigin(model, Utils.BoxPosition.BottomCenter, animationIsVisionless);
    }

    // Hidden objects are removed first, so later passes, including shared-vertex collection and
    // material cleanup, never see their meshes.
    if (isRemoveHiddenObject()) removeHiddenModels(model);

    // Material and map pruning runs before attribute pruning, which decides which texture
    // coordinates to keep from the maps still present.
    if (isUnassignAllMaterials())  Utils.unassignAllMaterials(model);
    if (isRemoveMapNotLoaded())    Utils.removeMapsNotLoaded (model);
    if (isRemoveAdvancedMaps())    Utils.removeAdvancedMaps  (model);

    // Removing animations at this point leaves each object with at most one transform key, so the
    // baking below treats it as static.
    if (isRemoveAnimation())       removeAnimations(model);
    if (isRemoveMorphTargets())    removeMorphTargets(model);

    // Full baking needs every VertexData referenced more than once. That set is collected over the
    // whole tree before any vertex changes, so shared data can be cloned instead of being
    // transformed twice.
    if (isTransformAll())
    {
      HashSet<VertexData> shared = new HashSet<VertexData>();
      collectSharedVertexData(model, shared, new HashSet<VertexData>());
      bakeModelTransform(model, null, shared);

    } else if (isTransformStaticMesh())
    {
      bakeStaticMeshes(model);
    }

    // Flattening runs after baking, because only children whose keys were removed by baking, or
    // who never had keys, can be merged into their parent.
    if (isFlattenModelHierarchy()) flattenModelHierarchy(model);

    // Duplicates are merged before the switch to string references, so equal materials end up
    // under one reference.
    if (isMergeDuplicatedMaterials ()) Utils.mergeDuplicatedMaterials (model);
    if (isUseMaterialStringReference()) Utils.useMaterialStringReference(model);

    if (isRemoveUnusedVertexAttributes()) removeUnusedAttributes(model, isRemoveUnusedShaderVertexAttributes());

    // Runs before joint pruning. A mesh linked to a joint by name marks that joint as used, so
    // meshes produced by the split keep their joints.
    if (isOptimizeVertexDataWithOneJoint())
    {
      linkSingleJointMeshes(model);
    }

    // Joints are filtered first. The skeleton itself is dropped afterwards only if no mesh is
    // linked to a joint and no vertex data is skinned.
    if (isRemoveUnusedSkeletonAttributes())
    {
      removeUnusedJoints(model);
      removeUnusedSkeleton(model);
    }

    // Near-unit scales are cleared from the keys before compression compares them.
    removeUnitScales(model);

    // Merges equal keys, then keys within the tolerance of the chosen level. This also converts
    // joint keys to KeyFrameTransform and morph keys to KeyFramePercent.
    countCompressedKeys (model, getAnimationCompressionLevel()) ;

    // Runs after compression and joint pruning, so the animation list is cleared only when nothing
    // animated survived those steps.
    removeUnusedAnimationData(model);

    // Mesh flattening comes before merging, so meshes lifted out of nested groups can be merged
    // with their new siblings in the same list.
    if (isFlattenMeshHierarchy()) flattenMeshHierarchy(model);
    if (isMergeMeshPerMaterialId()) mergeMeshesPerMaterial(model);

    // Runs after merging, because merging leaves the source meshes without geometries.
    if (isRemoveEmptyObject()) removeEmptyModels(model);

    // Unused materials are removed only after merging and empty-object removal, when the final set
    // of geometries is known.
    if (isRemoveUnusedMaterial()) Utils.removeUnusedMaterials (model);
    if (isReindexGeometry())
    {
      // MeshOptimizer reindexes the geometry of the whole model after all meshes have been merged.
      MeshOptimizer mod;
      (mod = new MeshOptimizer()).optimizeModel(model);
    }

    // Tangents and bounding volumes are refreshed only when some enabled option may have created
    // or changed meshes.
    boolean meshesRebuilt = isFlattenMeshHierarchy() || isMergeMeshPerMaterialId() || isTransformAll() || isTransformStaticMesh();
    if (meshesRebuilt && isRemoveAdvancedMaps() == false) enableTangents(model);

    if (meshesRebuilt)
    {
      int types = 0;
      if (isPrecomputeBox()     ) types |= VolumeType.BOX     .volumeOptions;
      if (isPrecomputeSphere()  ) types |= VolumeType.SPHERE  .volumeOptions;
      if (isPrecomputeCylinder()) types |= VolumeType.CYLINDER.volumeOptions;
      if (isPrecomputeCapsule() ) types |= VolumeType.CAPSULE .volumeOptions;
      // types is a union of VolumeType option bits, and nothing is precomputed when no volume was
      // requested.
      if (types != 0) ModelReaderSettings.precomputeBv(model, types);
    }

    // Undoes the origin shift by translating the whole model by the negated delta. For example, a
    // returned delta of (0, 5, 0) is applied as (0, -5, 0). A zero delta skips the transform.
    if (deltaAdjustedToOrigin != null && deltaAdjustedToOrigin.isZeroVector() == false)
    {
      deltaAdjustedToOrigin.multiply(-1.0f);

      Transform transform = new Transform();
      transform.setPosition(deltaAdjustedToOrigin);

      model.transform(transform);
    }

    // initialize runs last so that it sees the final meshes, materials and animations.
    model.initialize();
  }

  /**
   * Returns whether the model itself ended up empty, so the caller can remove it. Meshes are
   * pruned in every LOD level, but emptiness is judged only from LOD 0 and the child count.
   */
  private final static boolean removeEmptyModels(Model model)
  {
    int meshIndex, lodLevel, childIndex;

    for (lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      Array<Mesh> meshes = model.getMeshes(lodLevel);

      // Iterating backwards keeps the indices of not-yet-visited meshes valid while meshes are
      // removed.
      for (meshIndex = meshes.size() - 1; meshIndex >= 0; meshIndex--)
      {
        Mesh mesh = meshes.get(meshIndex);

        if (removeEmptyMeshes(mesh))
        {
          model.removeMesh(lodLevel, mesh);
        }
      }
    }

    Array<Model> childs = model.getChilds();

    for (childIndex = childs.size() - 1; childIndex >= 0; childIndex--)
    {
      Model child = childs.get(childIndex);

      // A removed child releases its assets through unreferenceAssets.
      if (removeEmptyModels(child))
      {
        model.removeChild(child);
        child.unreferenceAssets();
      }
    }

    if (model.getMeshes(0).isEmpty() && model.getNumChilds() == 0)
    {
      return true;
    } else return false;
  }

  /**
   * A mesh counts as empty when, after its empty descendants have been removed, it has no
   * geometries and no children.
   */
  private static final boolean removeEmptyMeshes(Mesh mesh)
  {
    int childIndex;
    Array<Mesh> childs = mesh.getChilds();
    Mesh child;

    for (childIndex = childs.size() - 1; childIndex >= 0; childIndex--)
    {
      child = childs.get(childIndex);

      if (removeEmptyMeshes(child))
      {
        mesh.removeChild(child);
        // The parent is notified after each removal of a child.
        mesh.onHierarchyChanged();
      }
    }

    if (mesh.getNumGeometries() == 0 && mesh.getNumChilds() == 0)
    {
      return true;
    } else return false;
  }

  /**
   * Returns true when the caller should remove this model.
   */
  private final static boolean removeHiddenModels(Model model)
  {
    int meshIndex, lodLevel, childIndex;

    // An invisible model loses all LOD meshes and all children at once. setChilds(null) hands back
    // the detached children so their assets can be released.
    if (model.isVisible() == false)
    {
      for (lodLevel=model.getNumLodLevels()-1; lodLevel>=0; lodLevel--)
      {
        model.setMeshes(lodLevel, null);
      }

      for (Model child : model.setChilds(null))
      {
        child.unreferenceAssets();
      }

      return true;
    }

    // A model that culls both front and back faces draws nothing, so all its meshes are dropped
    // without being checked.
    boolean cullAll = model.isCullBackFace() && model.isCullFrontFace();

    for (lodLevel=model.getNumLodLevels()-1; lodLevel>=0; lodLevel--)
    {
      if (cullAll)
      {
        model.setMeshes(lodLevel, null);
      } else
      {
        Array<Mesh> meshes = model.getMeshes(lodLevel);

        for (meshIndex = meshes.size() - 1; meshIndex >= 0; meshIndex--)
        {
          Mesh mesh = meshes.get(meshIndex);

          if (removeHiddenMesh(model, mesh))
          {
            model.removeMesh(lodLevel, mesh);
          }
        }
      }
    }

    Array<Model> childs = model.getChilds();

    for (childIndex = childs.size() - 1; childIndex >= 0; childIndex--)
    {
      Model child = childs.get(childIndex);
      if (removeHiddenModels(child))
      {
        model.removeChild(child);
        child.unreferenceAssets();
      }
    }

    if (model.getMeshes(0).isEmpty() && model.getNumChilds() == 0)
    {
      return true;
    } else return false;
  }

  /**
   * A mesh counts as hidden when it is invisible, or when nothing remains after its invisible
   * geometries, fully transparent geometries and hidden children are removed.
   */
  private final static boolean removeHiddenMesh(Model model, Mesh mesh)
  {
    if (mesh.isVisible() == false) return true;
    int geometryIndex, childIndex;
    Array<GeometryData> geometries = mesh.getGeometries();
    GeometryData geometry;
    IMaterial material;
    Mesh child;

    for (geometryIndex = geometries.size() - 1; geometryIndex >= 0; geometryIndex--)
    {
      geometry = geometries.get(geometryIndex);

      if (geometry.isVisible() == false)
      {
        mesh.removeGeometry(geometry);
      } else
      {
        material = model.getMaterial(geometry.getMaterialKey());

        // Only materials of exactly class MaterialStandard are checked, not subclasses. A default
        // surface transparency of exactly 1 removes the geometry, while 0.99 keeps it.
        if (material != null && material.getClass() == MaterialStandard.class && ((MaterialStandard)material).getSurfaceDefault().getTransparency() == 1)
        {
          mesh.removeGeometry(geometry);
        }
      }
    }

    Array<Mesh> childs = mesh.getChilds();

    for (childIndex = childs.size() - 1; childIndex >= 0; childIndex--)
    {
      child = childs.get(childIndex);

      if (removeHiddenMesh(model, child))
      {
        mesh.removeChild(child);
        mesh.onHierarchyChanged();
      }
    }

    if (mesh.getNumGeometries() == 0 && mesh.getNumChilds() == 0)
    {
      return true;
    } else return false;
  }

  /**
   * Freezes the model tree in its current pose and removes every animation source.
   */
  private final static void removeAnimations(Model model)
  {
    KeyFrame transforms;

    if ((transforms = model.getTransforms()) != null)
    {
      Transform old = new Transform();
      model.getTransform(old);

      // A non-identity current transform survives as a single key at time 0, so baking can still
      // apply it. An identity transform drops the key frame entirely.
      if (old.isIdentity() == false)
      {
        transforms.clear();
        transforms.insert(0.0f, old);
        model.onAnimationChanged();

      } else
      {
        model.setTransforms(null);
      }
    }

    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      Array<Mesh> meshes = model.getMeshes(lodLevel);

      for (Mesh mesh : meshes)
      {
        removeMeshAnimations(mesh);
      }
    }

    // The current animation is cleared first; then animations are removed from index 0 until none
    // remain.
    model.getAnimationContext().setAnimation(null);

    while(model.getNumAnimations() > 0) {
      model.removeAnimation(0);
    }
    Utils.removeMotions(model);

    for (Model child : model.getChilds())
    {
      removeAnimations(child);
    }
  }

  /**
   * Mesh counterpart: keeps the current transform as one key, removes the joint link, and turns
   * morphed or skinned vertex data into static data.
   */
  private final static void removeMeshAnimations(Mesh mesh)
  {
    KeyFrame transforms;
    Transform old = new Transform();

    mesh.getTransform(old);

    if (old.isIdentity() == false)
    {
      transforms = new KeyFrameTransform();
      transforms.insert(0.0f, old);
      mesh.setTransforms(transforms);

    } else if (mesh.getTransforms() != null)
    {
      mesh.setTransforms(null);
    }

    mesh.setLinkToJoint(null);

    Array<GeometryData> geometries = mesh.getGeometries();
    VertexData prev, next;
    KeyRange range;
    float t;
    GeometryData geometry;

    for (int geometryIndex=0; geometryIndex<geometries.size(); geometryIndex++)
    {
      geometry = geometries.get(geometryIndex);
      boolean updateVertices = false;

      if (geometry.getVertices().hasMorphing() || geometry.getVertices().hasSkinning())
      {
        // freeze the current interpolated state of the animated vertices
        range = geometry.getVertexDataRange();
        // The interpolated geometry returned by with() is stored back at the same index, so the
        // checks below act on the frozen vertex data.
        prev = (VertexData) range.getPrevious();
        next = (VertexData) range.getNext();
        t = range.getT();
        geometry = geometry.with(prev.interpolate(prev, next, t));
        geometries.set(geometryIndex, geometry);
      }

      if (geometry.getVertices().hasMorphTargets())
      {
        // Morph targets and skin are nulled on the vertex data now in use. onVerticesChanged(true)
        // is called once if either of them changed.
        geometry.getVertices().morphTargets = null;
        updateVertices = true;
      }

      if (geometry.getVertices().hasSkinning())
      {
        geometry.getVertices().skin = null;
        updateVertices = true;
      }

      if (updateVertices) geometry.onVerticesChanged(true);
    }

    for (Mesh child : mesh.getChilds())
    {
      removeMeshAnimations(child);
    }
  }

  /**
   * Bakes transforms down the model tree. ancestorTransform is the matrix accumulated from above,
   * or null at the root. A model with more than one key keeps its animation and only gets the
   * ancestor multiplied into each key. An md3 model applies the ancestor to its meshes and to its
   * children's keys. Any other model folds its own transform into the ancestor, drops its keys,
   * and bakes the product into its skeleton, meshes and children.
   */
  private final static void bakeModelTransform(Model model, Mat4x4 ancestorTransform, HashSet<VertexData> sharedVertexData)
  {
    KeyFrame transforms;
    Mat4x4 baked = new Mat4x4();
    Transform transform = new Transform();
    boolean contributed;

    if ((transforms = model.getTransforms()) != null && transforms.size() > 1)
    {
      if (ancestorTransform != null)
      {
        for (KeyData keyFrameData : (Iterable<KeyData>) transforms)
        {
          // Each key becomes ancestor times key. The recursion stops here, so the meshes and
          // children of an animated model keep their own transforms.
          Mat4x4 result = Transform.multiply(baked, ancestorTransform, (Transform) keyFrameData.value);
          ((Transform) keyFrameData.value).set(transform.setMatrix(result));
        }
        contributed = true;

      } else
      {
        contributed = false;
      }

    } else if (model.md3)
    {
      if (ancestorTransform != null)
      {
        Mat4x4 matrix;

        // The md3 model's first key, if it has one, is combined with the ancestor and the key
        // frame is then removed.
        if (transforms != null && transforms.size() > 0)
        {
          matrix = Transform.multiply(new Mat4x4(), ancestorTransform, (Transform) transforms.getValueAt(0));
          model.setTransforms(null);

        } else
        {
          matrix = ancestorTransform;
        }

        for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
        {
          for (Mesh mesh : model.getMeshes(lodLevel))
          {
            bakeMeshTransform(mesh, matrix, sharedVertexData);
          }
        }

        for (Model child : model.getChilds())
        {
          if (child.getTransforms() == null)
          {
            // A child without key frames takes the baked matrix as its single key.
            Transform childTransform = new Transform();
            childTransform.setMatrix(matrix);
            KeyFrame childKeys = new KeyFrameTransform();
            childKeys.insert(0.0f, childTransform);
            child.setTransforms(childKeys);
            continue;
          }
          // Children that have keys get the matrix premultiplied into each key. md3 children are
          // not recursed into.
          for (KeyData keyData : child.getTransforms())
          {
            Mat4x4 result = Transform.multiply(baked, matrix, (Transform) keyData.value);
            ((Transform) keyData.value).set(transform.setMatrix(result));
          }
        }
        contributed = true;

      } else contributed = false;

    } else
    {
      // Combines the ancestor with the model's current transform. The code allows a null result,
      // which is then passed down as "no ancestor matrix".
      Mat4x4 mat4x4 = Transform.multiply(baked, ancestorTransform, model.getTransform(transform));

      // Having had keys counts as a change even when the matrix is null, so onAnimationChanged
      // still fires.
      contributed = (transforms != null);
      model.setTransforms(null);

      if (mat4x4 != null && model.skeleton != null)
      {
        model.skeleton.transform(mat4x4);
        contributed = true;
      }

      for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
      {
        for (Mesh mesh : model.getMeshes(lodLevel))
        {
          bakeMeshTransform(mesh, mat4x4, sharedVertexData);
        }
      }

      for (Model child : model.getChilds())
      {
        bakeModelTransform(child, mat4x4, sharedVertexData);
      }
    }

    if (contributed) model.onAnimationChanged();
  }

  /**
   * An animated mesh (more than one key) only gets the ancestor multiplied into its keys through
   * KeyFrameTransform.multiply, and its children are not visited. Otherwise the mesh transform is
   * combined with the ancestor, the keys are dropped, the matrix is multiplied into each
   * geometry's vertices, and the children are baked with the same matrix.
   */
  private final static void bakeMeshTransform(Mesh mesh, Mat4x4 ancestorTransform, HashSet<VertexData> sharedVertexData)
  {
    boolean contributed;
    KeyFrame transforms;
    Mat4x4 matrix = new Mat4x4();

    if ((transforms = mesh.getTransforms()) != null && transforms.size() > 1)
    {
      if (ancestorTransform != null)
      {
        KeyFrameTransform.multiply(transforms, ancestorTransform, false);
        contributed = true;

      } else
      {
        contributed = false;
      }

    } else
    {
      Mat4x4 mat4x4 = Transform.multiply(matrix, ancestorTransform, mesh.getTransform(new Transform()));
      contributed = (transforms != null);
      mesh.setTransforms(null);

      if (mat4x4 != null)
      {
        Array<GeometryData> geometries = mesh.getGeometries();
        GeometryData geometry;
        VertexData vertices;
        boolean vertexDataShared;

        for (int geometryIndex=0; geometryIndex<geometries.size(); geometryIndex++)
        {
          geometry = geometries.get(geometryIndex);
          vertices = geometry.getVertices();
          vertexDataShared = sharedVertexData.contains(vertices);

          // Shared VertexData is cloned and the clone is stored back through with(), so other
          // geometries that reference the original are not moved by this mesh's matrix.
          // onVerticesChanged fires only when multiply reports a change.
          if (vertexDataShared) vertices = vertices.clone();
          if (vertices.multiply(mat4x4)) geometry.onVerticesChanged(true);
          if (vertexDataShared) geometries.set(geometryIndex, geometry.with(vertices));
        }
      }

      for (Mesh child : mesh.getChilds())
      {
        bakeMeshTransform(child, mat4x4, sharedVertexData);
      }
    }

    if (contributed) mesh.onAnimationChanged();
  }

  /**
   * Bakes only meshes whose whole subtree is static. md3 models are skipped, and because of the
   * early return so is everything below them.
   */
  private final static void bakeStaticMeshes(Model model)
  {
    if (model.md3) return;

    HashSet<VertexData> shared = new HashSet<VertexData>();
    // Shared vertex data is collected over the whole model, before any mesh is baked.
    collectSharedVertexData(model, shared, new HashSet<VertexData>());
    bakeStaticMeshes(model, shared);
  }

  private final static void bakeStaticMeshes(Model model, HashSet<VertexData> shared)
  {
    if (model.md3) return;

    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        if (isStaticMesh(mesh)) bakeStaticMesh(mesh, shared);
      }
    }

    for (Model model2 : model.getChilds())
    {
      bakeStaticMeshes(model2, shared);
    }
  }

  /**
   * Passes null as the ancestor, so only the mesh's own transform is baked. The children then go
   * through bakeMeshTransform with that matrix; isStaticMesh has already shown them to be static,
   * so they take its baking branch.
   */
  private final static void bakeStaticMesh(Mesh mesh, HashSet<VertexData> sharedVertexData)
  {
    KeyFrame transforms;
    Mat4x4 baked = new Mat4x4();

    transforms = mesh.getTransforms();
    Mat4x4 mat4x4 = Transform.multiply(baked, null, mesh.getTransform(new Transform()));
    boolean contributed = (transforms != null);
    mesh.setTransforms(null);

    if (mat4x4 != null)
    {
      Array<GeometryData> geometries = mesh.getGeometries();
      GeometryData geometry;
      VertexData vertices;
      boolean vertexDataShared;

      for (int geometryIndex=0; geometryIndex<geometries.size(); geometryIndex++)
      {
        geometry = geometries.get(geometryIndex);
        vertices = geometry.getVertices();
        vertexDataShared = sharedVertexData.contains(vertices);

        if (vertexDataShared) vertices = vertices.clone();
        if (vertices.multiply(mat4x4)) geometry.onVerticesChanged(true);
        if (vertexDataShared) geometries.set(geometryIndex, geometry.with(vertices));
      }
    }

    for (Mesh child : mesh.getChilds())
    {
      bakeMeshTransform(child, mat4x4, sharedVertexData);
    }

    if (contributed) mesh.onAnimationChanged();
  }

  /**
   * A mesh is static when it is not linked to a joint, has at most one key, every geometry's
   * vertex data reports isStatic, and all descendants are static. The &= lets a single false from
   * any of them decide.
   */
  private final static boolean isStaticMesh(Mesh mesh)
  {
    KeyFrame transforms = mesh.getTransforms();
    boolean isStatic = !mesh.isLinkedToJoint() && (transforms == null || transforms.size() <= 1);

    for (GeometryData geometry : mesh.getGeometries())
    {
      isStatic &= geometry.getVertices().isStatic();
    }

    for (Mesh child : mesh.getChilds())
    {
      isStatic &= isStaticMesh(child);
    }

    return isStatic;
  }

  /**
   * Fills shared with every VertexData reached more than once, as judged by the HashSet, across
   * all LOD levels, meshes and child models. Example: one VertexData used by three geometries
   * enters unique on the first visit and shared on the second and third; the set keeps it once.
   */
  private final static void collectSharedVertexData(Model model, HashSet<VertexData> shared, HashSet<VertexData> unique)
  {
    int lodLevel;

    for (lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        collectSharedMeshVertexData(mesh, shared, unique);
      }
    }

    for (Model child : model.getChilds())
    {
      collectSharedVertexData(child, shared, unique);
    }
  }

  private final static void collectSharedMeshVertexData(Mesh mesh, HashSet<VertexData> shared, HashSet<VertexData> unique)
  {
    VertexData vertexData;

    for (GeometryData geometry : mesh.getGeometries())
    {
      vertexData = geometry.getVertices();

      if (unique.contains(vertexData))
      {
        shared.add(vertexData);
      } else
      {
        unique.add(vertexData);
      }
    }

    for (Mesh child : mesh.getChilds())
    {
      collectSharedMeshVertexData(child, shared, unique);
    }
  }

  /**
   * Compresses the keys of the model transform, of every joint in the bind pose and in each
   * skeleton motion, of all morph targets, of every mesh transform and of all child models.
   * Returns the summed counts reported by compress.
   */
  private final static int countCompressedKeys(Model model, int animationCompressionLevel)
  {
    int savedFrames = 0;

    savedFrames += countCompressedKeyFrame(model.getTransforms(), animationCompressionLevel);

    Skeleton skeleton = model.skeleton;

    if (skeleton != null)
    {
      int length1 = skeleton.getNumMotions();

      // index -1 stands for the bind pose
      for (int motionIndex=-1; motionIndex<length1; motionIndex++)
      {
        Joint[] joints = ((motionIndex < 0) ? skeleton.getBindPose() : skeleton.getMotion(motionIndex)).joints;
        int length2 = joints.length;

        for (int jointIndex=0; jointIndex<length2; jointIndex++)
        {
          Joint joint = joints[jointIndex];

          savedFrames += countCompressedKeyFrame(joint.keys, animationCompressionLevel);

          // After compression, joint keys are normalised to KeyFrameTransform by copying them with
          // set.
          if (joint.keys instanceof KeyFrameTransform == false)
          {
            KeyFrameTransform keyTransform = new KeyFrameTransform();
            keyTransform.set(joint.keys);
            joint.keys = keyTransform;
          }
        }
      }
    }

    for (int morphIndex=0; morphIndex<model.getNumMorphMotions(); morphIndex++)
    {
      MorphMotion morphMotion = model.getMorphMotion(morphIndex);
      Map targetKeys = morphMotion.targetKeys;
      // Converted key frames go into a copy and replace the map contents afterwards, so the map is
      // not modified while its entries are being iterated.
      HashMap copy = new HashMap();

      for (Object object : targetKeys.entrySet())
      {
        Map.Entry entry = (Map.Entry) object;
        String key = (String) entry.getKey();
        KeyFrame value = (KeyFrame) entry.getValue();

        savedFrames += countCompressedKeyFrame(value, animationCompressionLevel);

        if (value instanceof KeyFramePercent == false)
        {
          KeyFramePercent keyFrame = new KeyFramePercent();
          keyFrame.set(value);
          value = keyFrame;
        }

        copy.put(key, value);
      }

      targetKeys.clear();
      targetKeys.putAll(copy);
    }

    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        savedFrames += countMeshCompressedKeys(mesh, animationCompressionLevel);
      }
    }

    for (Model child : model.getChilds())
    {
      savedFrames += countCompressedKeys(child, animationCompressionLevel);
    }

    return savedFrames;
  }

  private final static int countMeshCompressedKeys(Mesh mesh, int animationCompressionLevel)
  {
    int savedFrames = 0;

    savedFrames += countCompressedKeyFrame(mesh.getTransforms(), animationCompressionLevel);

    for (Mesh child : mesh.getChilds())
    {
      savedFrames += countMeshCompressedKeys(child, animationCompressionLevel);
    }

    return savedFrames;
  }

  /**
   * Null key frames count as zero. Equal neighbours are always merged first with rule -1; a level
   * from 0 to 2 then runs a second, tolerance-based pass.
   */
  private final static int countCompressedKeyFrame(KeyFrame keyFrames, int animationCompressionLevel)
  {
    int savedFrames = 0;

    if (keyFrames != null)
    {
      savedFrames += keyFrames.compress(createCompressorRule(-1));

      if (animationCompressionLevel >= 0)
      {
        savedFrames += keyFrames.compress(createCompressorRule(animationCompressionLevel));
      }
    }

    return savedFrames;
  }

  /**
   * Builds the rule compress uses to decide whether two neighbouring values can be merged. Below
   * level 0 it falls back to equals; otherwise the engine supplies the merge distances for that
   * level.
   */
  private final static KeyFrame.ICompressorRule createCompressorRule(final int compressionLevel)
  {
    return new KeyFrame.ICompressorRule()
    {
      @Override
      public final boolean isCompress(IData value0, IData value1)
      {
        if (compressionLevel >= 0)
        {
          boolean equals = false;

          float positionMergeDistance = IxleDex.get().getPositionMergeDistance(compressionLevel);
          float percentMergeDistance = IxleDex.get().getPercentMergeDistance(compressionLevel);

          // At a level of 0 or more, values of different kinds, or of kinds not listed here, are
          // never merged.
          if (value0 instanceof Transform && value1 instanceof Transform) {
            Transform transform0 = (Transform) value0;
            Transform transform1 = (Transform) value1;

            equals = IxleDex.get().isMerge(compressionLevel, transform0, transform1);

          } else if (value0 instanceof Percent && value1 instanceof Percent)
          {
            Percent p0 = (Percent) value0;
            Percent p1 = (Percent) value1;

            // Example: percents 0.50 and 0.52 merge when the level's percent merge distance is at
            // least 0.02.
            equals = MathFunc.abs(p1.get() - p0.get()) <= percentMergeDistance;

          } else if (value0 instanceof Box && value1 instanceof Box)
          {
            Box b0 = (Box) value0;
            Box b1 = (Box) value1;

            // Boxes merge only when both corners lie within the position distance.
            equals = b0.getMin().distance(b1.getMin()) <= positionMergeDistance && b0.getMax().distance(b1.getMax()) <= positionMergeDistance;

          } else if (value0 instanceof Sphere && value1 instanceof Sphere)
          {
            Vec3 c0 = new Vec3();
            Vec3 c1 = new Vec3();
            Sphere b0 = (Sphere) value0;
            Sphere b1 = (Sphere) value1;
            // Radius differences are compared against the position distance as well; cylinders and
            // capsules also compare height.
            equals = b0.getCenter(c0).distance(b1.getCenter(c1)) <= positionMergeDistance && MathFunc.abs(b0.getRadius() - b1.getRadius()) <= positionMergeDistance;

          } else if (value0 instanceof Cylinder && value1 instanceof Cylinder)
          {
            Vec3 c0 = new Vec3();
            Vec3 c1 = new Vec3();
            Cylinder p0 = (Cylinder) value0;
            Cylinder p1 = (Cylinder) value1;
            equals = p0.getCenter(c0).distance(p1.getCenter(c1)) <= positionMergeDistance &&
                      MathFunc.abs(p0.getRadius() - p1.getRadius()) <= positionMergeDistance &&
                      MathFunc.abs(p0.getHeight() - p1.getHeight()) <= positionMergeDistance;

          } else if (value0 instanceof Capsule && value1 instanceof Capsule)
          {
            Vec3 c0 = new Vec3();
            Vec3 c1 = new Vec3();
            Capsule p0 = (Capsule) value0;
            Capsule p1 = (Capsule) value1;
            equals = p0.getCenter(c0).distance(p1.getCenter(c1)) <= positionMergeDistance &&
                      MathFunc.abs(p0.getRadius() - p1.getRadius()) <= positionMergeDistance &&
                      MathFunc.abs(p0.getHeight() - p1.getHeight()) <= positionMergeDistance;
          }

          return equals;

        } else return value0.equals(value1);
      }
    };
  }

  /**
   * Recurses through all LOD meshes and child models. glPrograms decides whether normals, colors
   * and tangents may be removed when no surface shader is found.
   */
  private static void removeUnusedAttributes(Model model, boolean glPrograms)
  {
    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        removeUnusedMeshAttributes(model, mesh, glPrograms);
      }
    }

    for (Model model2 : model.getChilds())
    {
      removeUnusedAttributes(model2, glPrograms);
    }
  }

  /**
   * For each geometry, decides from the material's maps and shaders which vertex attributes are
   * unused. It then nulls them on the vertex data and on every morph frame and morph target, so
   * all variants keep the same layout.
   */
  private static void removeUnusedMeshAttributes(Model model, Mesh mesh, boolean glPrograms)
  {
    VertexData vertexData;
    IMaterial material;
    Shader shader;

    for (GeometryData enhancedGeometry : mesh.getGeometries())
    {
      vertexData = enhancedGeometry.getVertices();
      material = model.getMaterial(enhancedGeometry.getMaterialKey());
      // The shader comes from the geometry's own material surface named "surface", while material
      // above is looked up through the model by material key.
      shader = findSurfaceShader(enhancedGeometry, "surface");
      boolean hasTextures = false;
      boolean hasLightmap = false;

      if (material != null)
      {
        for (ISurface surface : material.getSurfaces())
        {
          MapList mapList = surface.getMapList();
          // Any non-empty map list keeps the first set of texture coordinates; only a lightmap
          // keeps the second set.
          hasTextures |= mapList.isEmpty() == false;
          hasLightmap |= mapList.get(com.ixledex.material.Map.MapType.Lightmap) != null;
        }
      }

      boolean changed = false;

      if (hasTextures == false)
      {
        changed |= vertexData.texCoords != null;
        vertexData.texCoords = null;

        if (vertexData.hasMorphing())
        {
          for (VertexData vertex : vertexData.morph.getFrameVertexDatas())
          {
            changed |= vertex.texCoords != null;
            vertex.texCoords = null;
          }
        }

        if (vertexData.hasMorphTargets())
        {
          for (VertexData vertex : vertexData.morphTargets.getTargetVertexDatas())
          {
            changed |= vertex.texCoords != null;
            vertex.texCoords = null;
          }
        }
      }

      if (hasLightmap == false)
      {
        changed |= vertexData.texCoords2 != null;
        vertexData.texCoords2 = null;

        if (vertexData.hasMorphing())
        {
          for (VertexData vertex : vertexData.morph.getFrameVertexDatas())
          {
            changed |= vertex.texCoords2 != null;
            vertex.texCoords2 = null;
          }
        }

        if (vertexData.hasMorphTargets())
        {
          for (VertexData vertex : vertexData.morphTargets.getTargetVertexDatas())
          {
            changed |= vertex.texCoords2 != null;
            vertex.texCoords2 = null;
          }
        }
      }

      boolean normalNotUsed = false;
      boolean colorNotUsed = false;
      boolean tangentNotUsed = false;

      // These are exact class checks. A subclass of MaterialStandard or Material falls into the
      // last branch, where every attribute counts as unused.
      MaterialStandard materialStandard = (material != null && material.getClass() == MaterialStandard.class) ? (MaterialStandard) material : null;
      Material materialCustom = (material != null && material.getClass() == Material.class) ? (Material) material : null;

      if (materialStandard != null)
      {
        // MaterialStandard keeps normals only when its default surface receives light, and never
        // keeps colors or tangents at this stage.
        normalNotUsed = materialStandard.getSurfaceDefault().isReceiveLight() == false;
        colorNotUsed = true;
        tangentNotUsed = true;

      } else if (materialCustom != null)
      {
        normalNotUsed = true;
        colorNotUsed = true;
        tangentNotUsed = true;

        // For a custom material, an attribute stays if any surface shader reads it as an active
        // input. Surfaces without a shader keep nothing.
        for (ISurface surface : materialCustom.getSurfaces())
        {
          MaterialShader shader2 = surface.getShader();

          if (shader2 != null)
          {
            normalNotUsed &= shader2.isInputActive(ShaderIn.normal) == false;
            colorNotUsed &= shader2.isInputActive(ShaderIn.color) == false;
            tangentNotUsed &= shader2.isInputActive(ShaderIn.tangent) == false;
          }
        }
      } else
      {
        normalNotUsed = true;
        colorNotUsed = true;
        tangentNotUsed = true;
      }

      if (shader != null)
      {
        // A surface shader that was found can keep an attribute the material judged unused, when
        // it reports a location of 0 or more for it.
        normalNotUsed &= shader.getAttributeLocation(ShaderIn.normal) < 0;
        colorNotUsed &= shader.getAttributeLocation(ShaderIn.color) < 0;
        tangentNotUsed &= shader.getAttributeLocation(ShaderIn.tangent) < 0;
      }

      // Without a shader, these three attributes are removed only when glPrograms is set.
      if (glPrograms || shader != null)
      {
        if (normalNotUsed)
        {
          changed |= vertexData.normals != null;
          vertexData.normals = null;

          if (vertexData.hasMorphing())
          {
            for (VertexData vertex : vertexData.morph.getFrameVertexDatas())
            {
              changed |= vertex.normals != null;
              vertex.normals = null;
            }
          }

          if (vertexData.hasMorphTargets())
          {
            for (VertexData vertex : vertexData.morphTargets.getTargetVertexDatas())
            {
              changed |= vertex.normals != null;
              vertex.normals = null;
            }
          }
        }

        if (colorNotUsed)
        {
          changed |= vertexData.colors != null;
          vertexData.colors = null;

          if (vertexData.hasMorphing())
          {
            for (VertexData vertex : vertexData.morph.getFrameVertexDatas())
            {
              changed |= vertex.colors != null;
              vertex.colors = null;
            }
          }

          if (vertexData.hasMorphTargets())
          {
            for (VertexData vertex : vertexData.morphTargets.getTargetVertexDatas())
            {
              changed |= vertex.colors != null;
              vertex.colors = null;
            }
          }
        }

        if (tangentNotUsed)
        {
          changed |= vertexData.tangents != null;
          vertexData.tangents = null;

          if (vertexData.hasMorphing())
          {
            for (VertexData vertex : vertexData.morph.getFrameVertexDatas())
            {
              changed |= vertex.tangents != null;
              vertex.tangents = null;
            }
          }

          if (vertexData.hasMorphTargets())
          {
            for (VertexData vertex : vertexData.morphTargets.getTargetVertexDatas())
            {
              changed |= vertex.tangents != null;
              vertex.tangents = null;
            }
          }
        }
      }

      if (changed) enhancedGeometry.onVerticesChanged(false);
    }

    for (Mesh child : mesh.getChilds())
    {
      removeUnusedMeshAttributes(model, child, glPrograms);
    }
  }

  /**
   * Returns null when the geometry has no material or the material has no surface with that id.
   */
  private final static Shader findSurfaceShader(GeometryData geometry, String surfaceId)
  {
    Shader shader = null;
    IMaterial material;
    ISurface surface;

    if ((material = geometry.getMaterial()) != null)
    {
      if ((surface = material.getSurface(surfaceId)) != null)
      {
        shader = surface.getSurfaceShader(geometry, -1, -1);
      }
    }

    return shader;
  }

  /**
   * Walks all LOD meshes of the tree and enables tangents for geometries whose material has a
   * normal or height map on any surface.
   */
  private static void enableTangents(Model model)
  {
    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        enableMeshTangents(model, mesh);
      }
    }

    for (Model model2 : model.getChilds())
    {
      enableTangents(model2);
    }
  }

  /**
   * tangentsUsed has one entry per geometry index, and geometries without a material keep false.
   * useTangents is called only when at least one entry is true, so meshes without such maps are
   * left as they are.
   */
  private static void enableMeshTangents(Model model, Mesh mesh)
  {
    int geometryIndex, maxGeometries = mesh.getNumGeometries();
    boolean[] tangentsUsed = new boolean[maxGeometries];
    boolean hasNormalMap = false;
    Array<GeometryData> geometries = mesh.getGeometries();

    for (geometryIndex=0; geometryIndex<maxGeometries; geometryIndex++)
    {
      IMaterial material = model.getMaterial(geometries.get(geometryIndex).getMaterialKey());
      if (material == null) continue;

      for (ISurface surface : material.getSurfaces())
      {
        MapList mapList = surface.getMapList();
        if (mapList.get(com.ixledex.material.Map.MapType.Normal) == null && mapList.get(com.ixledex.material.Map.MapType.Height) == null) continue;
        tangentsUsed[geometryIndex] = true;
        hasNormalMap = true;
      }
    }

    if (hasNormalMap)
    {
      mesh.useTangents(tangentsUsed);
    }

    for (Mesh child : mesh.getChilds())
    {
      enableMeshTangents(model, child);
    }
  }

  /**
   * Nulls morph targets on every geometry in the tree and notifies each changed geometry. Morph
   * frames and skins are left in place.
   */
  private static void removeMorphTargets(Model model)
  {
    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh m : model.getMeshes(lodLevel))
      {
        removeMeshMorphTargets(m);
      }
    }

    for (Model child : model.getChilds())
    {
      removeMorphTargets(child);
    }
  }

  private static void removeMeshMorphTargets(Mesh mesh)
  {
    VertexData vertexData;

    for (GeometryData enhancedGeometry : mesh.getGeometries())
    {
      vertexData = enhancedGeometry.getVertices();
      if (vertexData.hasMorphTargets())
      {
        vertexData.morphTargets = null;
        enhancedGeometry.onVerticesChanged(true);
      }
    }

    for (Mesh child : mesh.getChilds())
    {
      removeMeshMorphTargets(child);
    }
  }

  /**
   * For each model with a skeleton, marks the joints used by a nonzero skin weight in any of the
   * four influence slots of any vertex, or named by a joint-linked mesh. The skeleton is filtered
   * only if at least one joint is unused. Example: a bind pose of 5 joints where only 0, 2 and 3
   * are marked calls filter with {true, false, true, true, false}.
   */
  private static void removeUnusedJoints(Model model)
  {
    HashSet<Mesh> meshes;
    HashSet<VertexData> vertexDatas;

    if (model.skeleton != null)
    {
      meshes = Utils.listMeshes(model, -1, false);
      vertexDatas = Utils.listVertexDatas(Utils.listGeometryDatas(meshes));
      boolean[] usedJoints = new boolean[model.skeleton.getBindPose().getNumJoints()];
      int jointIndex;

      for (VertexData vertexData : vertexDatas)
      {
        if (vertexData.hasSkinning())
        {
          SkinVertices sv = vertexData.skin.skinVertices;

          for (int vertexIndex=0; vertexIndex<sv.length; vertexIndex++)
          {
            for (int matrixIndex=0; matrixIndex<4; matrixIndex++)
            {
              // Negative weights also mark joints here, since only exactly zero is skipped;
              // splitMeshByJoint counts only positive weights.
              if (sv.getWeight(vertexIndex, matrixIndex) != 0)
              {
                usedJoints[sv.getMatrixID(vertexIndex, matrixIndex)] = true;
              }
            }
          }
        }
      }

      for (Mesh mesh : meshes)
      {
        if (mesh.isLinkedToJoint())
        {
          // Link names that the skeleton does not know (negative id) are ignored.
          if ((jointIndex = model.skeleton.jointNameToID(mesh.getLinkToJoint())) >= 0)
          {
            usedJoints[jointIndex] = true;
          }
        }
      }

      int numUsedJoints = 0;

      for (boolean usedJoint : usedJoints) if (usedJoint) numUsedJoints++;

      if (numUsedJoints < usedJoints.length)
      {
        model.skeleton.filter(model, usedJoints);
      }
    }

    for (Model child : model.getChilds())
    {
      removeUnusedJoints(child);
    }
  }

  /**
   * Clears near-unit scales from the keys of every joint in the bind pose and in each motion, and
   * from every mesh's transform keys, throughout the model tree. Model-level transform keys are
   * not visited here.
   */
  private static void removeUnitScales(Model model)
  {
    Joint[] joints;

    if (model.skeleton != null)
    {
      int length1 = model.skeleton.getNumMotions();

      // index -1 stands for the bind pose
      for (int motionIndex=-1; motionIndex<length1; motionIndex++)
      {
        joints = ((motionIndex < 0) ? model.skeleton.getBindPose() : model.skeleton.getMotion(motionIndex)).joints;
        int length2 = joints.length;

        for (int jointIndex=0; jointIndex<length2; jointIndex++)
        {
          removeUnitScale(joints[jointIndex].keys);
        }
      }
    }

    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      for (Mesh mesh : model.getMeshes(lodLevel))
      {
        removeMeshUnitScales(mesh);
      }
    }

    for (Model child : model.getChilds())
    {
      removeUnitScales(child);
    }
  }

  private static void removeMeshUnitScales(Mesh mesh)
  {
    KeyFrame t;

    if ((t = mesh.getTransforms()) != null) removeUnitScale(t);

    for (Mesh child : mesh.getChilds())
    {
      removeMeshUnitScales(child);
    }
  }

  /**
   * A scale within a Euclidean distance of 0.01 of (1, 1, 1) is removed. For example, (1.005, 1,
   * 1) at distance 0.005 is removed, while (1.02, 1, 1) is kept. Every scaled key is written back
   * through setValueAt, whether or not it changed.
   */
  private static void removeUnitScale(KeyFrame<Transform> transforms)
  {
    Transform t;
    Vec3 v = new Vec3();

    for (int frameIndex=0; frameIndex<transforms.size(); frameIndex++)
    {
      t = transforms.getValueAt(frameIndex);

      if (t.hasScale()) {
        t.getScale(v);

        if (v.distance(Vec3.ONE) < 0.01f)
        {
          t.setScale(null);
        }

        transforms.setValueAt(frameIndex, t);
      }
    }
  }

  /**
   * Converts meshes whose skinning uses a single joint into meshes referencing the joint name.
   * @param model model
   */
  private static void linkSingleJointMeshes(Model model)
  {
    Skeleton skeleton = model.skeleton;

    // Models without a skeleton are skipped, but their children are still visited.
    if (model.skeleton != null)
    {
      for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
      {
        for (Mesh mesh : model.getMeshes(lodLevel))
        {
          splitMeshByJoint(skeleton, mesh);
        }
      }
    }

    for (Model child : model.getChilds())
    {
      linkSingleJointMeshes(child);
    }
  }

  /**
   * Splits a mesh into meshes, in order to force all geometry data be assigned to a single joint index.
   * Sets a joint name to a mesh without any linked skin data that is linked to a matching single joint.
   * All other meshes are named "jointlink-index" and have unwrapped skin data.
   * @param skeleton affected skeleton
   * @param mesh current mesh
   */
  private static void splitMeshByJoint(Skeleton skeleton, Mesh mesh)
  {
    // Children are processed first, so the meshes this call adds below are not split again.
    for (Mesh child : mesh.getChilds())
    {
      splitMeshByJoint(skeleton, child);
    }

    GeometryData geometry;
    VertexData vertexData;
    HashSet<Integer> jointIndices = new HashSet<Integer>();
    HashMap<Integer, Array<GeometryData>> geometries = new HashMap<Integer, Array<GeometryData>>();
    Array<GeometryData> usedGeometries;
    int numJoints;

    for (GeometryData eg : mesh.getGeometries())
    {
      geometry = eg;
      vertexData = geometry.getVertices();

      // Only skinned geometries are examined. A joint counts when its weight in any of the four
      // slots is above zero.
      if (vertexData.hasSkinning())
      {
        HashSet<Integer> joints = new HashSet<Integer>();

        for (int vertexIndex=0; vertexIndex<vertexData.skin.skinVertices.length; vertexIndex++)
        {
          for (int matrixIndex=0; matrixIndex<4; matrixIndex++)
          {
            if (vertexData.skin.skinVertices.getWeight(vertexIndex, matrixIndex) > 0)
            {
              joints.add(vertexData.skin.skinVertices.getMatrixID(vertexIndex, matrixIndex));
            }
          }
        }

        jointIndices.addAll(joints);

        // Geometries influenced by zero or one joint are grouped by that joint, using -1 for none.
        // Multi-joint geometries are not grouped and stay skinned where they are.
        if ((numJoints = joints.size()) == 0 || numJoints == 1)
        {
          int jointIndex = (numJoints == 0) ? -1 : joints.iterator().next();
          usedGeometries = geometries.get(jointIndex);

          if (usedGeometries == null)
          {
            geometries.put(jointIndex, usedGeometries = new Array<GeometryData>());
          }

          usedGeometries.add(geometry);
        }
      }
    }

    // Example: geometry A uses only joint 3, and geometry B uses joints 3 and 5. jointIndices is
    // {3, 5}, so A moves into a child named "jointlink-3", loses its skin and is linked to joint
    // 3's name, while B stays on the mesh with its skin.
    if ((numJoints = jointIndices.size()) != 0 && numJoints != 1) {

      if (geometries.size() > 0)
      {
        for (Map.Entry<Integer, Array<GeometryData>> entry : geometries.entrySet())
        {
          int jointIndex = entry.getKey();
          Mesh newMesh = new Mesh();
          newMesh.name = "jointlink-" + jointIndex;

          for (GeometryData eg : entry.getValue())
          {
            geometry = eg;
            mesh.removeGeometry(geometry);
            newMesh.addGeometry(geometry);
            geometry.getVertices().skin = null;
            geometry.onVerticesChanged(true);
          }
          mesh.addChild(newMesh);
          if (jointIndex >= 0) newMesh.setLinkToJoint(skeleton.getBindPose().joints[jointIndex].getName());
        }
      }
    } else
    {
      // When the whole mesh uses at most one joint, every geometry's skin is removed. For exactly
      // one joint, the mesh itself is then linked to that joint by name.
      for (GeometryData eg : mesh.getGeometries())
      {
        geometry = eg;
        geometry.getVertices().skin = null;
        geometry.onVerticesChanged(true);
      }

      if (numJoints == 1)
      {
        int jointIndex = jointIndices.iterator().next();
        mesh.setLinkToJoint(skeleton.getBindPose().joints[jointIndex].getName());
      }
    }
  }

  /**
   * Drops the skeleton and skin matrices of a model that has meshes but neither a joint-linked
   * mesh nor skinned vertex data. A model with no listed mesh keeps its skeleton. Children are
   * checked independently.
   */
  private final static void removeUnusedSkeleton(Model model)
  {
    HashSet<Mesh> meshes;

    if ((meshes = Utils.listMeshes(model, -1, false)).isEmpty() == false)
    {
      boolean linkedMeshesExist = false;
      boolean skinnedVertexDataExists = false;

      for (Mesh mesh : meshes)
      {
        if (mesh.isLinkedToJoint())
        {
          linkedMeshesExist = true;
          break;
        }
      }

      if (linkedMeshesExist == false)
      {
        for (VertexData vertexData : Utils.listVertexDatas(Utils.listGeometryDatas(meshes)))
        {
          if (vertexData.hasSkinning())
          {
            skinnedVertexDataExists = true;
            break;
          }
        }
      }

      if (linkedMeshesExist == false && skinnedVertexDataExists == false)
      {
        model.skeleton = null;
        model.skinMatrices = null;
      }
    }

    for (Model child : model.getChilds())
    {
      removeUnusedSkeleton(child);
    }
  }

  /**
   * Clears the animation list of a model that has no skeleton, no model or mesh transform with
   * more than one key, and no morphing or morph targets. An md3 model returns at once, so its
   * children are not visited either.
   */
  private final static void removeUnusedAnimationData(Model model)
  {
    HashSet<VertexData> vertexDatas;
    VertexData vertexData;
    Mesh mesh;

    if (model.md3) return;

    KeyFrame transforms = model.getTransforms();
    boolean animationDataExists = model.skeleton != null || (transforms != null && transforms.size() > 1);

    if (animationDataExists == false)
    {
      HashSet<Mesh> meshes;
      meshes = Utils.listMeshes(model, -1, false);

      for (Mesh mesh2 : meshes)
      {
        mesh = mesh2;
        transforms = mesh.getTransforms();

        if (transforms != null && transforms.size() > 1)
        {
          animationDataExists = true;
          break;
        }
      }

      if (animationDataExists == false)
      {
        vertexDatas = Utils.listVertexDatas(Utils.listGeometryDatas(meshes));

        for (VertexData vertexData1 : vertexDatas)
        {
          vertexData = vertexData1;
          if (vertexData.hasMorphing() || vertexData.hasMorphTargets())
          {
            animationDataExists = true;
            break;
          }
        }
      }
    }

    if (animationDataExists == false)
    {
      model.getAnimationContext().setAnimation(null);

      while(model.getNumAnimations() > 0) {
        model.removeAnimation(0);
      }
    }

    for (Model child : model.getChilds())
    {
      removeUnusedAnimationData(child);
    }
  }

  /**
   * Moves the meshes of flattened children without transforms (and not MD3) into the given model,
   * other children stay children of the model.
   * @param model model to flatten
   * @return the input model instance
   */
  private static Model flattenModelHierarchy(Model model)
  {
    Model child;
    KeyFrame transforms;
    boolean transformless;
    Mesh mesh;

    // setChilds(null) detaches all children and returns them, so each one is added back either as
    // meshes or as a child.
    for (Model child2 : model.setChilds(null))
    {
      child = child2;

      // Children are flattened bottom-up before their own transforms are tested.
      transforms = (child = flattenModelHierarchy(child)).getTransforms();
      // An empty key frame counts as transformless just like a null one. md3 children always stay
      // children.
      transformless = !child.md3 && (transforms == null || transforms.isEmpty());

      if (transformless)
      {
        // Meshes are appended to the same LOD level of this model that they came from.
        for (int lodLevel=0; lodLevel<child.getNumLodLevels(); lodLevel++)
        {
          for (Mesh mesh2 : child.getMeshes(lodLevel))
          {
            mesh = mesh2;
            model.addMesh(lodLevel, mesh);
          }
        }

        // The child's remaining children move up into this model.
        for (Model grandChild : child.setChilds(null))
        {
          model.addChild(grandChild);
        }

      } else
      {
        model.addChild(child);
      }
    }

    return model;
  }

  /**
   * Rebuilds each LOD's mesh list from the flattenMesh results and installs it with setMeshes.
   * pool starts with the old count as its capacity.
   */
  private final static Model flattenMeshHierarchy(Model model)
  {
    Array<Mesh> pool;

    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      Array<Mesh> meshes = model.getMeshes(lodLevel);
      pool = new Array<Mesh>(meshes.size());

      for (Mesh mesh : meshes)
      {
        flattenMesh(pool, mesh);
      }

      model.setMeshes(lodLevel, pool);
    }

    for (Model child : model.getChilds())
    {
      flattenMeshHierarchy(child);
    }

    return model;
  }

  /**
   * Each detached child is flattened into the list that mesh.getChilds() returns after detaching,
   * which raises the grandchildren of transformless groups one level. If this mesh is then a group
   * without keys, its children go into result instead. The mesh itself goes into result unless its
   * subtree has no geometries.
   */
  private final static void flattenMesh(Array<Mesh> result, Mesh mesh)
  {
    for (Mesh child : mesh.setChilds(null))
    {
      flattenMesh(mesh.getChilds(), child);
    }

    if (isTransformlessGroup(mesh))
    {
      for (Mesh child : mesh.setChilds(null))
      {
        if (isEmptyMesh(child) == false) result.add(child);
      }
    }

    if (isEmptyMesh(mesh) == false) result.add(mesh);
  }

  /**
   * A group is a mesh with children and no keys, whether the key frame is null or empty.
   */
  private final static boolean isTransformlessGroup(Mesh mesh)
  {
    KeyFrame transforms = mesh.getTransforms();

    if (mesh.getNumChilds() > 0 && (transforms == null || transforms.isEmpty()))
    {
      return true;
    } else return false;
  }

  /**
   * True when the mesh and all its descendants have no geometries; a childless mesh without
   * geometries is empty.
   */
  private final static boolean isEmptyMesh(Mesh mesh)
  {
    boolean emptyMesh = true;

    if (mesh.getNumGeometries() == 0)
    {
      for (Mesh child : mesh.getChilds())
      {
        if (isEmptyMesh(child) == false) return false;
      }

    } else return false;

    return emptyMesh;
  }

  /**
   * Checks all meshes and merges meshes without a transformation
   * in order to get a possible minimum of completely individual transformed meshes.
   */
  private static void mergeMeshesPerMaterial (Model model)
  {
    for (int lodLevel=0; lodLevel<model.getNumLodLevels(); lodLevel++)
    {
      mergeMeshes(model.getMeshes(lodLevel));
    }

    for (Model m : model.getChilds())
    {
      mergeMeshesPerMaterial(m);
    }
  }

  /**
   * Pulls every non-morphing geometry out of keyless meshes into a MeshMerger. The merger groups
   * them by MergeKey and appends one new mesh per group to the same list. The emptied source
   * meshes stay in the list for later empty-object removal. The method then recurses into the
   * children of every mesh in the list.
   */
  private final static void mergeMeshes(Array<Mesh> meshes)
  {
    do
    {
      // For an empty list, the break leaves the do-while(false) block before a merger is created,
      // and the child loop then has nothing to visit.
      if (meshes.isEmpty()) break;
      MeshMerger merger = new MeshMerger();

      for (Mesh mesh : meshes)
      {
        if (hasNoTransforms(mesh) == false) continue;
        // A mesh's name is offered only when the mesh had a single geometry, and it is used only
        // if that geometry ends up alone in its group.
        boolean addMeshName = mesh.getNumGeometries() == 1;

        Array<GeometryData> geometries = mesh.getGeometries();
        // Iterates backwards because geometries are removed during the loop.
        for (int geometryIndex = geometries.size() - 1; geometryIndex >= 0; geometryIndex--)
        {
          GeometryData geometry = geometries.get(geometryIndex);
          FaceData faceData = geometry.getFaceData();

          // Geometries with morphing or morph targets stay in their mesh.
          if (hasNoMorphing(faceData) == false) continue;

          merger.addGeometry(addMeshName ? mesh.name : null, geometry, mesh.getLinkToJoint());
          mesh.removeGeometry(geometry);
        }
      }

      merger.appendMergedMeshes(meshes);
    } while(false);

    for (Mesh mesh : meshes)
    {
      Array<Mesh> childs = mesh.getChilds();
      mergeMeshes(childs);
    }
  }

  private final static boolean hasNoTransforms(Mesh mesh)
  {
    KeyFrame transforms = mesh.getTransforms();

    if (transforms == null || transforms.isEmpty())
    {
      return true;
    } else return false;
  }

  private final static boolean hasNoMorphing(FaceData faceData)
  {
    VertexData vertices = faceData.getVertices();

    return !vertices.hasMorphing() && !vertices.hasMorphTargets();
  }

  public final int getOptimizations()
  {
    // Returns the raw bits, whose layout is internal to this class.
    return this.flags;
  }

  public final void setOptimizations(int flags)
  {
    // Replaces all options at once, without checking the value.
    this.flags = flags;
  }

  /**
   * Maps each vertex data in a merge group to the index of its first vertex in the concatenated
   * arrays.
   */
  static final class VertexDataIndex
  {
    final Array<VertexData> vertexDatas;
    final int[] offsets;

    public VertexDataIndex(Array<VertexData> vertexDatas)
    {
      VertexData vertexData;
      int index, size;

      this.vertexDatas = vertexDatas;
      this.offsets = new int[size = vertexDatas.size()];
      int offset = 0;

      // Keeps a running total of position counts. For example, position lengths 4, 6 and 3 give
      // offsets 0, 4 and 10. A null entry gets the current offset and adds nothing.
      for (index = 0; index < size; index++)
      {
        vertexData = vertexDatas.get(index);
        offsets[index] = offset;

        if (vertexData != null)
        {
          offset += vertexData.positions.length;
        }
      }
    }
  }

  /**
   * Collects geometries into groups keyed by MergeKey and later emits one mesh per group.
   * meshCounter numbers the generated mesh names within one merger instance.
   */
  static final class MeshMerger
  {
    private final HashMap<MergeKey, Array<NamedGeometry>> groups;
    private int meshCounter = 0;

    public MeshMerger()
    {
      this.groups = new HashMap<>();
    }

    public final void addGeometry(String meshName, GeometryData geometry, String linkToJoint)
    {
      Object materialKey = geometry.getMaterialKey();
      VertexData vertexData = geometry.getVertices();
      boolean hasTexCoords = vertexData.hasTexCoords();
      boolean hasTexCoords2 = vertexData.hasTexCoords2();
      boolean hasNormals = vertexData.hasNormals();
      boolean hasSkinning = vertexData.hasSkinning();
      // Geometries merge only when they agree on material key, on the presence of both texture
      // coordinate sets, normals and skin, on tangent orientation (counted only when normals
      // exist, otherwise 0) and on the joint link.
      MergeKey key = new MergeKey(materialKey, hasTexCoords, hasTexCoords2, hasNormals, hasSkinning, hasNormals ? geometry.getFaceData().tangentOrientation : 0, linkToJoint);

      Array<NamedGeometry> group = groups.get(key);
      if (group == null)
      {
        groups.put(key, group=new Array<NamedGeometry>());
      }

      group.add(new NamedGeometry(meshName, geometry));
    }

    /**
     * Emits one mesh per group, linked to the group's joint. A group of one reuses its geometry
     * unchanged and takes the source mesh name if one was offered; larger groups are combined by
     * mergeGeometries. The order follows HashMap iteration.
     */
    public final void appendMergedMeshes(Array<Mesh> meshes)
    {
      Map.Entry<MergeKey, Array<NamedGeometry>> entry;
      MergeKey key;
      Array<NamedGeometry> group;

      for (Iterator<Map.Entry<MergeKey, Array<NamedGeometry>>> iterator=groups.entrySet().iterator(); iterator.hasNext();)
      {
        entry = iterator.next();
        key = entry.getKey();
        group = entry.getValue();
        NamedGeometry namedGeometry = group.get(0);

        Mesh mesh = new Mesh();
        // The counter advances even when a single geometry's mesh name replaces this name, so the
        // numbers can have gaps.
        mesh.name = "merged-" + (meshCounter++);
        mesh.setLinkToJoint(key.linkToJoint);

        GeometryData geometry;
        boolean single = group.size() == 1;

        if (single)
        {
          if (namedGeometry.meshName != null) mesh.name = namedGeometry.meshName;
          geometry = namedGeometry.geometry;

        } else
        {
          geometry = mergeGeometries(group, key);
        }

        mesh.addGeometry(geometry);
        meshes.add(mesh);
      }
    }

    /**
     * Concatenates the positions, both texture coordinate sets, normals and skin vertices of all
     * group members in group order. Face indices are rewritten by each member's position offset.
     */
    private final static GeometryData mergeGeometries(Array<NamedGeometry> group, MergeKey mergeKey)
    {
      int index, groupSize = group.size();
      NamedGeometry namedGeometry = group.get(0);
      GeometryData geometry;
      VertexData vertexData;
      VertexDataIndex vertexDataIndex;
      Faces faces;

      { // collect the vertex data and count the faces

        int numFaces = 0;
        Array<VertexData> vertexDatas = new Array<>(groupSize);

        for (NamedGeometry element : group)
        {
          geometry = element.geometry;
          // The total face count sizes the merged Faces array.
          numFaces += geometry.getFaceData().faces.getNumFaces();

          vertexData = geometry.getVertices();
          vertexDatas.add(vertexData);
        }

        vertexDataIndex = new VertexDataIndex(vertexDatas);

        { // create vertices, texcoords and skin data arrays

          VertexDataIndex vdi = vertexDataIndex;
          int valueCount, indirectValueCount = valueCount = vdi.vertexDatas.size();
          int numIndirectPositions = 0;
          int numIndirectTexCoords = 0;
          int numIndirectTexCoords2 = 0;
          int numIndirectNormals = 0;
          int numIndirectSkinMatrices = 0;

          for (index = 0; index < valueCount; )
          {
            vertexData = vdi.vertexDatas.get(index++);

            if (vertexData != null)
            {
              if (vertexData.positions != null) numIndirectPositions += vertexData.positions.length;
              if (vertexData.texCoords != null) numIndirectTexCoords += vertexData.texCoords.length;
              if (vertexData.texCoords2 != null) numIndirectTexCoords2 += vertexData.texCoords2.length;
              if (vertexData.normals != null) numIndirectNormals += vertexData.normals.length;
              // Lengths are summed per attribute. An attribute missing from every member leaves
              // its merged array null.
              if (vertexData.skin != null) numIndirectSkinMatrices += vertexData.skin.skinVertices.length;
            }
          }

          {
            vertexData = new VertexData();

            if (numIndirectPositions > 0) vertexData.positions = new Vec3Array(numIndirectPositions);
            if (numIndirectTexCoords > 0) vertexData.texCoords = new Vec2Array(numIndirectTexCoords);
            if (numIndirectTexCoords2 > 0) vertexData.texCoords2 = new Vec2Array(numIndirectTexCoords2);
            if (numIndirectNormals > 0) vertexData.normals = new Vec3Array(numIndirectNormals);
            if (numIndirectSkinMatrices > 0) vertexData.skin = new SkinData(numIndirectSkinMatrices);
          }

          int vertexOffset = 0;
          int texcoordOffset = 0;
          int texcoord2Offset = 0;
          int normalOffset = 0;
          int skinOffset = 0;
          VertexData elementVertexData;

          for (index = 0; index < indirectValueCount; )
          {
            elementVertexData = vdi.vertexDatas.get(index++);

            if (elementVertexData != null)
            {
              if (elementVertexData.positions != null)
              {
                // Each attribute has its own write offset, advanced by the length copied from each
                // member.
                vertexData.positions.setElements(elementVertexData.positions, 0, vertexOffset);
                vertexOffset += elementVertexData.positions.length;
              }

              if (elementVertexData.texCoords != null)
              {
                vertexData.texCoords.setElements(elementVertexData.texCoords, 0, texcoordOffset);
                texcoordOffset += elementVertexData.texCoords.length;
              }

              if (elementVertexData.texCoords2 != null)
              {
                vertexData.texCoords2.setElements(elementVertexData.texCoords2, 0, texcoord2Offset);
                texcoord2Offset += elementVertexData.texCoords2.length;
              }

              if (elementVertexData.normals != null)
              {
                vertexData.normals.setElements(elementVertexData.normals, 0, normalOffset);
                normalOffset += elementVertexData.normals.length;
              }

              if (elementVertexData.skin != null)
              {
                vertexData.skin.skinVertices.setElements(elementVertexData.skin.skinVertices, 0, skinOffset);
                skinOffset += elementVertexData.skin.skinVertices.length;
              }
            }
          }
        }

        faces = new Faces(numFaces);
      }

      { // assign vertex indices
        int[] indices = new int[3];
        int[] unindirect = new int[3];
        VertexDataIndex vdi = vertexDataIndex;

        int faceIndex = 0, geometryIndex = 0;

        for (NamedGeometry enhancedGeometry : group)
        {
          geometry = enhancedGeometry.geometry;
          Faces f = geometry.getFaceData().faces;
          int fl = f.getNumFaces();

          for (int v=0; v<fl; v++)
          {
            f.get(v, indices);

            for (int edge=0; edge<3; edge++)
            {
              int vIndex = indices[edge];
              // Example: with offsets 0, 4 and 10, face (0, 1, 2) of the second member becomes (4,
              // 5, 6). Indices are shifted by position counts only.
              vIndex += vdi.offsets[geometryIndex];
              unindirect[edge] = vIndex;
            }

            faces.set(faceIndex++, unindirect);
          }

          geometryIndex++;
        }
      }

      // At this point vertexData holds the newly built merged data, not a member's data.
      FaceData faceData = new FaceData(faces, vertexData);
      faceData.tangentOrientation = mergeKey.tangentOrientation;

      // with() uses the first member's geometry as the template for the merged one. Visibility,
      // culling and bounding-volume drawing are then reset.
      geometry = namedGeometry.geometry.with(faceData);
      geometry.setVisible(true);
      geometry.setCulled(false);
      geometry.setDrawBoundingVolume(false);

      return geometry;
    }
  }

  /**
   * Pairs a geometry with the source mesh name offered to MeshMerger, or with null.
   */
  static final class NamedGeometry
  {
    final String meshName;
    final GeometryData geometry;

    public NamedGeometry(String meshName, GeometryData geometry)
    {
      this.meshName = meshName;
      this.geometry = geometry;
    }
  }

  /**
   * Value key for grouping geometries. All seven fields take part in equals and in the hash.
   */
  static final class MergeKey
  {
    private final Object materialKey;
    private final boolean hasTexCoords;
    private final boolean hasTexCoords2;
    private final boolean hasNormals;
    private final boolean hasSkinning;
    final int tangentOrientation;
    final String linkToJoint;
    private final int hash;

    public MergeKey(Object materialKey, boolean hasTexCoords, boolean hasTexCoords2, boolean hasNormals, boolean hasSkinning, int tangentOrientation, String linkToJoint)
    {
      this.materialKey = materialKey;
      this.hasTexCoords = hasTexCoords;
      this.hasTexCoords2 = hasTexCoords2;
      this.hasNormals = hasNormals;
      this.hasSkinning = hasSkinning;
      this.tangentOrientation = tangentOrientation;
      this.linkToJoint = linkToJoint;

      // The hash is computed once here from the final fields, and hashCode returns it. A null
      // linkToJoint contributes nothing, and a null material key contributes 0.
      final int prime = 31;
      MergeKey self = this;
      long result = 1;
      result += prime * result + (self.materialKey == null ? 0 : self.materialKey.hashCode());
      result += prime * result + (self.hasTexCoords ? 1 : 0);
      result += prime * result + (self.hasTexCoords2 ? 1 : 0);
      result += prime * result + (self.hasNormals ? 1 : 0);
      result += prime * result + (self.hasSkinning ? 1 : 0);
      result += prime * result + self.tangentOrientation;
      if (self.linkToJoint != null) result += prime * result + self.linkToJoint.hashCode();
      this.hash = (int) (result ^ result >> 32);
    }

    @Override
    public final int hashCode()
    {
      return this.hash;
    }

    @Override
    public final boolean equals(Object obj)
    {
      if (this == obj) return true;
      if (obj == null || this.getClass() != obj.getClass()) return false;

      MergeKey other = (MergeKey)obj;

      // Objects.equals lets null material keys and null joint links match each other.
      if (    Objects.equals(this.materialKey, other.materialKey)
           && this.hasTexCoords == other.hasTexCoords
           && this.hasTexCoords2 == other.hasTexCoords2
           && this.hasNormals == other.hasNormals
           && this.hasSkinning == other.hasSkinning
           && this.tangentOrientation == other.tangentOrientation
           && Objects.equals(this.linkToJoint, other.linkToJoint)
         ){
        return true;
      } else return false;

    }
  }
}
