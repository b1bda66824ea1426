/*
 * Splits each level of detail of a model in space. A tree of boxes is built over the given bounds,
 * and each mesh of the level is pushed down into the smallest child box that fits it. Large meshes
 * that fit no child are broken into per-geometry pieces and, where needed, into per-child face
 * subsets. The tree is then rebuilt into a nested mesh hierarchy that replaces the level's mesh
 * list. For each level, split builds the whole tree with buildChildren, fills it top-down with
 * distribute through placeMesh, placeGeometries and splitGeometry, and collapses each subtree with
 * buildMesh; child models without transforms are handled recursively, and the model is initialized
 * last.
 */
package app.engine;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final class ModelSplitter {
    /**
     * Number of subdivision levels below the root; buildChildren stops subdividing once its depth
     * argument reaches this value, so 0 yields a root without children.
     */
    public int maxDepth;
    /**
     * Face-count limit; 0 or less disables the face test in placeMesh and placeGeometries, while
     * splitGeometry compares its face lists against it directly.
     */
    public int maxFaces;
    /**
     * Bounding-box volume threshold; 0 or less disables the volume test.
     */
    public float minVolume;
    /**
     * Stored by the constructor; split works on the model passed to it rather than on this field.
     */
    public Model model;

    /**
     * True when the mesh has no transforms; placeMesh only distributes such meshes, and any other
     * mesh stays whole at the node it reached.
     */
    @Deprecated
    private static boolean hasNoTransforms(Mesh mesh) {
        return mesh.getTransforms() == null ? true : false;
    }

    @Deprecated
    private static boolean modelHasNoTransforms(Model model) {
        return model.getTransforms() == null ? true : false;
    }

    public ModelSplitter(Model model, int maxDepth, int maxFaces, float minVolume) {
        this.model = model;
        this.maxDepth = maxDepth;
        this.maxFaces = maxFaces;
        this.minVolume = minVolume;
    }

    /**
     * Rewrites every level of detail of the model in place. depth is the starting level for
     * buildChildren, so the recursion for child models, which passes depth + 1, builds one
     * subdivision level fewer. Example: maxDepth 3 with depth 0 gives three levels below the root,
     * and depth 1 gives two. The same bounds are reused for every level and every child model.
     */
    public final void split(Model model, Box bounds, int depth) {
        for (int lod = 0; lod < model.getNumLodLevels(); ++lod) {
            // The root is always labelled depth 0, index 0, while its own children carry the split
            // depth as their label; these numbers appear in the output mesh names.
            ModelSplitter.OctreeNode root = new ModelSplitter.OctreeNode(bounds, 0, 0);
            this.buildChildren(root, depth);

            // All meshes of the level start at the root, and distribute then moves each one as
            // deep as it fits.
            for (Mesh mesh : model.getMeshes(lod)) {
                root.meshes.add(mesh);
            }

            Array lodMeshes = new Array<>();
            // Must run after buildChildren, because placement only looks at children that already
            // exist.
            this.distribute(root);
            // Content left at the root becomes top-level meshes of the level; each child subtree
            // is then collapsed into one mesh, and a subtree with neither geometries nor children
            // is dropped.
            lodMeshes.addAll(root.buildMeshes());
            ModelSplitter.OctreeNode[] children;
            int childCount = (children = root.children).length;

            for (int i = 0; i < childCount; ++i) {
                Mesh childMesh;
                if ((childMesh = this.buildMesh(children[i], null)).getNumGeometries() > 0 || childMesh.getNumChilds() > 0) {
                    lodMeshes.add(childMesh);
                }
            }

            model.setMeshes(lod, lodMeshes);
        }

        // Only child models without their own transforms are split, and they use the parent's
        // bounds.
        for (Model child : model.getChilds()) {
            if (child.getTransforms() == null) {
                this.split(child, bounds, depth + 1);
            }
        }

        // Runs after the mesh lists of every level and of the eligible child models have been
        // replaced.
        model.initialize();
    }

    /**
     * Builds the full tree eagerly, whether or not any content will land in it; each node gets 2,
     * 4 or 8 children as chooseOctree decides from its box. Leaves get an empty array, never null,
     * which the other methods rely on when they read children.length.
     */
    private void buildChildren(ModelSplitter.OctreeNode node, int depth) {
        if (depth >= this.maxDepth) {
            node.children = new ModelSplitter.OctreeNode[0];
        } else {
            ModelSplitter.OctreeType type = ModelSplitter.OctreeType.chooseOctree(node);
            ModelSplitter.OctreeNode[] children = new ModelSplitter.OctreeNode[type.childCount()];

            for (int i = 0; i < children.length; ++i) {
                // The child's index is its slot i in the array; splitGeometry uses that index to
                // address its per-child lists.
                ModelSplitter.OctreeNode child = new ModelSplitter.OctreeNode(type.childBox(node, i), depth, i);
                children[i] = child;
                this.buildChildren(child, depth + 1);
            }

            node.children = children;
        }
    }

    /**
     * Places this node's meshes one level down, then recurses, so meshes just handed to a child
     * are distributed again inside that child. The list is cloned and cleared first because
     * placeMesh may add a mesh back to this node's own list. Geometry pieces stored through
     * addGeometry are not revisited, so each moves at most one level.
     */
    private void distribute(ModelSplitter.OctreeNode node) {
        Array pending = node.meshes.clone();
        node.meshes.clear();

        for (Mesh mesh : (Array<Mesh>) pending) {
            this.placeMesh(node, mesh);
        }

        ModelSplitter.OctreeNode[] children;
        int childCount = (children = node.children).length;

        for (int i = 0; i < childCount; ++i) {
            ModelSplitter.OctreeNode child = children[i];
            this.distribute(child);
        }

    }

    /**
     * A mesh with transforms stays whole at this node. Otherwise its children are detached and
     * each is placed separately at this node after the mesh itself, which flattens nested meshes
     * into the tree. The mesh goes to the first child whose bounds its axis-aligned box tests
     * Inside; if none does, it is either kept whole or broken up per geometry. A mesh with no
     * geometries is not re-added anywhere, and only its children continue.
     */
    private void placeMesh(ModelSplitter.OctreeNode node, Mesh mesh) {
        if (!hasNoTransforms(mesh)) {
            node.meshes.add(mesh);
        } else {
            Array childMeshes = mesh.setChilds(null);
            if (mesh.getNumGeometries() > 0) {
                Box box = Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
                boolean placed = false;
                ModelSplitter.OctreeNode[] children;
                int childCount = (children = node.children).length;

                for (int i = 0; i < childCount; ++i) {
                    ModelSplitter.OctreeNode child;
                    // The first matching child wins and the search stops.
                    if (box.intersectTest((child = children[i]).bounds) == IntersectTest.Inside) {
                        child.meshes.add(mesh);
                        placed = true;
                        break;
                    }
                }

                if (!placed) {
                    // small or low-poly meshes stay whole, larger ones are split per geometry
                    boolean splitGeometries = !(this.maxFaces > 0 && mesh.getNumFaces() <= this.maxFaces
                            || !(this.minVolume <= 0.0F) && !(box.getVolume() > this.minVolume));

                    // Example: with maxFaces 1000, an 800-face mesh stays whole here whatever its
                    // volume, while a 5000-face mesh with minVolume 0 is broken up. With a
                    // positive minVolume, a box volume at or below it also keeps the mesh whole.
                    if (splitGeometries) {
                        this.placeGeometries(node, mesh);
                    } else {
                        node.meshes.add(mesh);
                    }
                }
            }

            // The detached children are placed whether or not the mesh itself had geometries.
            for (Mesh childMesh : (Array<Mesh>) childMeshes) {
                this.placeMesh(node, childMesh);
            }

        }
    }

    /**
     * At a leaf the mesh cannot go lower, so it stays whole. Otherwise each geometry is handled on
     * its own: one that is large enough and has no morphing or skinning goes whole into the first
     * child it fits, or else is split across children by faces. Any other geometry stays at this
     * node, grouped under its source mesh. The mesh object itself is not kept, because buildMeshes
     * re-emits its geometries under new meshes.
     */
    private void placeGeometries(ModelSplitter.OctreeNode node, Mesh mesh) {
        if (node.children.length == 0) {
            node.meshes.add(mesh);
        } else {
            for (GeometryData data : mesh.getGeometries()) {
                Box box = Volumes.asBox(data.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
                int numFaces = data.getFaceData().faces.getNumFaces();
                // Large means above maxFaces and above minVolume, and each test is skipped when
                // its limit is 0 or less; for example, with maxFaces 500 a 300-face geometry stays
                // at this node.
                if (!data.getVertices().hasMorphing() && !data.getVertices().hasSkinning()
                        && (this.maxFaces <= 0 || numFaces > this.maxFaces)
                        && (this.minVolume <= 0.0F || box.getVolume() > this.minVolume)) {
                    boolean placed = false;
                    ModelSplitter.OctreeNode[] children;
                    int childCount = (children = node.children).length;

                    for (int i = 0; i < childCount; ++i) {
                        ModelSplitter.OctreeNode child;
                        if (box.intersectTest((child = children[i]).bounds) == IntersectTest.Inside) {
                            child.addGeometry(mesh, data);
                            placed = true;
                            break;
                        }
                    }

                    if (!placed) {
                        this.splitGeometry(node, mesh, data);
                    }
                    // Skips the fallback below, which would otherwise add this geometry to the
                    // node a second time.
                    continue;
                }

                node.addGeometry(mesh, data);
            }
        }
    }

    /**
     * Assigns each face to the children holding its corners, then moves a child's faces into a new
     * geometry only when that child collects more than maxFaces of them. All other faces form one
     * remaining geometry at this node. The new geometries share the original's vertex data and
     * material key; only the face list differs.
     */
    private void splitGeometry(ModelSplitter.OctreeNode node, Mesh mesh, GeometryData data) {
        Faces faces = data.getFaceData().faces;
        int childCount = node.children.length;
        int numFaces = faces.getNumFaces();
        Array[] facesPerChild = new Array[childCount];

        for (int i = 0; i < childCount; ++i) {
            // Initial capacity is an even share; for example, 100 faces over 8 children gives 12.
            facesPerChild[i] = new Array<>(numFaces / childCount);
        }

        Array remainingFaces = new Array<>();
        // Reused for every corner lookup; only its current values are read.
        Vec3 position = new Vec3();
        boolean[] addedToChild = new boolean[childCount];

        for (int i = 0; i < numFaces; ++i) {
            // The returned Face is stored in the lists below, so a new one is passed in for each
            // face.
            Face face = faces.get(i, new Face());

            // Reset for each face so that a face enters each child's list at most once, even when
            // several of its corners fall in the same child.
            for (int j = 0; j < childCount; ++j) {
                addedToChild[j] = false;
            }

            boolean assigned = false;

            // a face goes to every child that contains one of its corners
            for (int corner = 0; corner < 3; ++corner) {
                int indice = face.getIndice(corner);
                data.getVertices().positions.get(indice, position);
                ModelSplitter.OctreeNode[] children;
                int length = (children = node.children).length;

                // contains is inclusive, so because of the break a corner on a shared center plane
                // is credited only to the lower-indexed child.
                for (int j = 0; j < length; ++j) {
                    ModelSplitter.OctreeNode child;
                    if (!(child = children[j]).contains(position)) {
                        continue;
                    }

                    // child.index equals the child's slot in node.children, which keeps these
                    // arrays aligned.
                    if (!addedToChild[child.index]) {
                        addedToChild[child.index] = true;
                        facesPerChild[child.index].add(face);
                        assigned = true;
                    }
                    break;
                }
            }

            // A face with no corner inside any child, which happens only when its vertices lie
            // outside this node's box, stays at this node.
            if (!assigned) {
                remainingFaces.add(face);
            }
        }

        int movedFaces = 0;

        // A child list qualifies only with more than maxFaces faces, so with maxFaces 0 or less
        // any non-empty list qualifies. Its slot is set to null to mark it as moved for the merge
        // below.
        for (int i = 0; i < childCount; ++i) {
            Array childFaceList;
            if ((childFaceList = facesPerChild[i]).size() > this.maxFaces) {
                facesPerChild[i] = null;
                Faces childFaces = new Faces(childFaceList.size());

                for (int j = 0; j < childFaceList.size(); ++j) {
                    childFaces.set(j, (Face) childFaceList.get(j));
                }

                // A face shared by several children is counted once per child, so this total can
                // exceed the face count.
                movedFaces += childFaces.getNumFaces();
                GeometryData childData = new GeometryData(new FaceData(childFaces, data.getVertices()), data.getMaterialKey());
                node.children[i].addGeometry(mesh, childData);
            }
        }

        // When no child qualified, the original geometry stays at this node unchanged rather than
        // being rebuilt.
        if (movedFaces == 0) {
            node.addGeometry(mesh, data);
            return;
        }

        // faces not moved to a child stay in this node
        Array keptFaceList = new Array<>(MathFunc.max(faces.getNumFaces() - movedFaces, 0));

        // The capacity above is clamped at zero because of that double counting: 100 faces with 10
        // straddling two children give 60 + 50 = 110 moved faces when maxFaces is 40.
        for (int i = 0; i < childCount; ++i) {
            Array childFaceList;
            // Lists of children that did not qualify are merged back here, so a straddling face
            // can end up both in a moved child geometry and in this node's remaining geometry.
            if ((childFaceList = facesPerChild[i]) != null) {
                keptFaceList.addAll(childFaceList);
            }
        }

        keptFaceList.addAll(remainingFaces);
        // No remaining geometry is created when every face was moved.
        if (!keptFaceList.isEmpty()) {
            Faces keptFaces = new Faces(keptFaceList.size());

            for (int i = 0; i < keptFaceList.size(); ++i) {
                keptFaces.set(i, (Face) keptFaceList.get(i));
            }

            node.addGeometry(mesh, new GeometryData(new FaceData(keptFaces, data.getVertices()), data.getMaterialKey()));
        }
    }

    /**
     * Appends this node's own output meshes, then one mesh per child subtree, skipping subtrees
     * that built neither geometries nor children; this is the same sequence split performs on the
     * root.
     */
    private void collectMeshes(Array<Mesh> meshes, ModelSplitter.OctreeNode node) {
        for (Mesh mesh : node.buildMeshes()) {
            meshes.add(mesh);
        }

        ModelSplitter.OctreeNode[] children;
        int childCount = (children = node.children).length;

        for (int i = 0; i < childCount; ++i) {
            Mesh childMesh;
            if ((childMesh = this.buildMesh(children[i], null)).getNumGeometries() > 0 || childMesh.getNumChilds() > 0) {
                meshes.add(childMesh);
            }
        }

    }

    /**
     * A node with content, or any node reached with a null parent, gets a new mesh named by its
     * depth and index, which holds its output meshes and becomes the parent for its descendants.
     * An empty node reuses the given parent, so its descendants attach one level up. A child call
     * that returns the same parent has already attached its content inside that call. Top-level
     * calls pass null, so they always get a new mesh, possibly empty.
     */
    private Mesh buildMesh(ModelSplitter.OctreeNode node, Mesh parent) {
        if (!node.geometriesByMesh.isEmpty() || !node.meshes.isEmpty() || parent == null) {
            parent = new Mesh();
            parent.name = "[" + node.depth + "-" + node.index + "]";

            for (Mesh mesh : node.buildMeshes()) {
                parent.addChild(mesh);
            }
        }

        ModelSplitter.OctreeNode[] children;
        int childCount = (children = node.children).length;

        for (int i = 0; i < childCount; ++i) {
            Mesh childMesh;
            if ((childMesh = this.buildMesh(children[i], parent)) != parent) {
                parent.addChild(childMesh);
            }
        }

        return parent;
    }

    /**
     * Ways to cut a box at its center: the 2 variants halve the named axis, the 4 variants keep
     * the named axis whole and halve the other two, and Octree8 halves all three.
     */
    enum OctreeType {
        Octree4X,
        Octree4Y,
        Octree4Z,
        Octree2X,
        Octree2Y,
        Octree2Z,
        Octree8;

        /**
         * A single cut is chosen when one axis is strictly the longest and exceeds 1.5 times the
         * longer of the other two; for example, size (30, 10, 10) gives 30 > 15, so Octree2X.
         * Otherwise the first axis shorter than 1.5 times the mean of the other two is kept whole:
         * a cube of size 10 gives (10 + 10) / 2 * 1.5 = 15 > 10, so Octree4X. Octree8 is returned
         * only when every test fails, as for a box of zero size.
         */
        public static ModelSplitter.OctreeType chooseOctree(ModelSplitter.OctreeNode node) {
            Vec3 size = node.bounds.getSize(new Vec3());
            float x = size.x;
            float y = size.y;
            float z = size.z;
            if ((x > y & x > z) && x > MathFunc.max(y, z) * 1.5F) {
                return Octree2X;
            } else if ((y > x & y > z) && y > MathFunc.max(x, z) * 1.5F) {
                return Octree2Y;
            } else {
                if ((z > x & z > y) && z > MathFunc.max(x, y) * 1.5F) {
                    return Octree2Z;
                } else if ((y + z) / 2.0F * 1.5F > x) {
                    return Octree4X;
                } else if ((x + z) / 2.0F * 1.5F > y) {
                    return Octree4Y;
                } else {
                    return (x + y) / 2.0F * 1.5F > z ? Octree4Z : Octree8;
                }
            }
        }

        /**
         * Builds the child box for an index from the node's min, center and max. Index bits select
         * the upper half: for Octree8, bit 0 is X, bit 1 is Z and bit 2 is Y; for Octree4X, bit 0
         * is Z and bit 1 is Y; for Octree4Y, bit 0 is X and bit 1 is Z; for Octree4Z, bit 0 is X
         * and bit 1 is Y; for the 2 variants, index 1 is the upper half. Neighbouring children
         * share the center plane.
         */
        public final Box childBox(ModelSplitter.OctreeNode node, int index) {
            Vec3 min = node.bounds.getMin();
            Vec3 max = node.bounds.getMax();
            Vec3 center = node.bounds.getCenter(new Vec3());
            float minX = min.x;
            float minY = min.y;
            float minZ = min.z;
            float maxX = max.x;
            float maxY = max.y;
            float maxZ = max.z;
            float centerX = center.x;
            float centerY = center.y;
            float centerZ = center.z;
            Vec3 boxMin = new Vec3();
            Vec3 boxMax = new Vec3();
            switch (this) {
                case Octree2X:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(centerX, maxY, maxZ);
                            break;
                        case 1:
                            boxMin.set(centerX, minY, minZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree2Y:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(maxX, centerY, maxZ);
                            break;
                        case 1:
                            boxMin.set(minX, centerY, minZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree2Z:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(maxX, maxY, centerZ);
                            break;
                        case 1:
                            boxMin.set(minX, minY, centerZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree4X:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(maxX, centerY, centerZ);
                            break;
                        case 1:
                            boxMin.set(minX, minY, centerZ);
                            boxMax.set(maxX, centerY, maxZ);
                            break;
                        case 2:
                            boxMin.set(minX, centerY, minZ);
                            boxMax.set(maxX, maxY, centerZ);
                            break;
                        case 3:
                            boxMin.set(minX, centerY, centerZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree4Y:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(centerX, maxY, centerZ);
                            break;
                        case 1:
                            boxMin.set(centerX, minY, minZ);
                            boxMax.set(maxX, maxY, centerZ);
                            break;
                        case 2:
                            boxMin.set(minX, minY, centerZ);
                            boxMax.set(centerX, maxY, maxZ);
                            break;
                        case 3:
                            boxMin.set(centerX, minY, centerZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree4Z:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(centerX, centerY, maxZ);
                            break;
                        case 1:
                            boxMin.set(centerX, minY, minZ);
                            boxMax.set(maxX, centerY, maxZ);
                            break;
                        case 2:
                            boxMin.set(minX, centerY, minZ);
                            boxMax.set(centerX, maxY, maxZ);
                            break;
                        case 3:
                            boxMin.set(centerX, centerY, minZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                case Octree8:
                    switch (index) {
                        case 0:
                            boxMin.set(minX, minY, minZ);
                            boxMax.set(centerX, centerY, centerZ);
                            break;
                        case 1:
                            boxMin.set(centerX, minY, minZ);
                            boxMax.set(maxX, centerY, centerZ);
                            break;
                        case 2:
                            boxMin.set(minX, minY, centerZ);
                            boxMax.set(centerX, centerY, maxZ);
                            break;
                        case 3:
                            boxMin.set(centerX, minY, centerZ);
                            boxMax.set(maxX, centerY, maxZ);
                            break;
                        case 4:
                            boxMin.set(minX, centerY, minZ);
                            boxMax.set(centerX, maxY, centerZ);
                            break;
                        case 5:
                            boxMin.set(centerX, centerY, minZ);
                            boxMax.set(maxX, maxY, centerZ);
                            break;
                        case 6:
                            boxMin.set(minX, centerY, centerZ);
                            boxMax.set(centerX, maxY, maxZ);
                            break;
                        case 7:
                            boxMin.set(centerX, centerY, centerZ);
                            boxMax.set(maxX, maxY, maxZ);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            return new Box(boxMin, boxMax);
        }

        /**
         * Number of boxes per cut, matching the index range childBox handles; buildChildren sizes
         * the child array with it.
         */
        public final int childCount() {
            switch (this) {
                case Octree2X:
                case Octree2Y:
                case Octree2Z:
                    return 2;
                case Octree4X:
                case Octree4Y:
                case Octree4Z:
                    return 4;
                case Octree8:
                    return 8;
                default:
                    throw new RuntimeException();
            }
        }

    }

    /**
     * One box of the tree. meshes holds meshes kept whole, geometriesByMesh holds geometry pieces
     * keyed by the mesh they came from, and children is null until buildChildren runs and an empty
     * array at leaves.
     */
    static final class OctreeNode {
        public final Box bounds;
        public final int depth;
        /**
         * Slot among the parent's children, from 0 to the parent's child count minus one.
         */
        public final int index;
        public final Array<Mesh> meshes;
        public final HashMap<Mesh, Array<GeometryData>> geometriesByMesh;
        public ModelSplitter.OctreeNode[] children;

        public OctreeNode(Box bounds, int depth, int index) {
            this.bounds = bounds;
            this.depth = depth;
            this.index = index;
            this.meshes = new Array<>();
            this.geometriesByMesh = new HashMap<>();
        }

        /**
         * Returns the whole meshes first, then one new mesh per source mesh in geometriesByMesh,
         * named after the source with this node's depth and index appended. The order of those new
         * meshes follows HashMap iteration, not insertion.
         */
        public final Array<Mesh> buildMeshes() {
            Array result = new Array<>();
            Mesh mesh = new Mesh();
            mesh.name = "merged";

            for (Mesh nodeMesh : this.meshes) {
                result.add(nodeMesh);
            }

            for (Map.Entry<Mesh, Array<GeometryData>> entry : this.geometriesByMesh.entrySet()) {
                mesh = new Mesh();
                mesh.name = entry.getKey().name + "[" + this.depth + "-" + this.index + "]";

                for (GeometryData data : entry.getValue()) {
                    mesh.addGeometry(data);
                }

                result.add(mesh);
            }

            return result;
        }

        /**
         * Gets or creates the list for the source mesh, so all pieces of one mesh at this node
         * come out as a single mesh in buildMeshes.
         */
        public final void addGeometry(Mesh mesh, GeometryData data) {
            Array<GeometryData> geometries;
            if ((geometries = this.geometriesByMesh.get(mesh)) == null) {
                geometries = new Array<>();
                this.geometriesByMesh.put(mesh, geometries);
            }

            geometries.add(data);
        }

        /**
         * Bounds are inclusive on every side, so a point on a face shared by two sibling boxes
         * lies in both.
         */
        public final boolean contains(Vec3 point) {
            float x = point.x;
            float y = point.y;
            float z = point.z;
            return x >= this.bounds.getMin().x && x <= this.bounds.getMax().x && y >= this.bounds.getMin().y && y <= this.bounds.getMax().y && z >= this.bounds.getMin().z && z <= this.bounds.getMax().z;
        }
    }
}
