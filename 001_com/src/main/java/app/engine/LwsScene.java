/*
 * Models a parsed scene and bakes its animation. A Scene2 lists LwsObjects, and each object holds
 * bones, muscle solvers and child objects. Objects and bones both extend AnimTrack, which keeps
 * the source keyframes and a baked copy. bake builds the baked copy, optionally premultiplied by
 * another track's baked frames. ObjectFrameAction and MuscleSolver then read or rewrite those
 * baked transforms, so they require bakedFrames to exist. LwsToken classifies the keywords that
 * LwsReader splits from each line.
 */
package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Circle;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

public final class LwsScene {
    private int layerIndex;
    private int channelIndex;
    private int boneIndex;
    private int objectIndex;
    private int keyIndex;
    private int frameCount;
    private int itemIndex;
    private int[] matrixIndices;

    /**
     * Rejects more indices than IxleDex.MAX_NUM_HW_MATRICES; the message reports the count
     * and the limit.
     */
    private LwsScene(int[] indices) {
        if (indices.length > IxleDex.MAX_NUM_HW_MATRICES) {
            throw new IllegalArgumentException(indices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
        }
    }

    enum KeyIndexMap {
        ;

        static {
            int[] values = {1, 2, 3, 4, 5, 6, 7};
        }

        private KeyIndexMap() {
        }

        // Maps a zero-based index to its one-based value; everything from 6 on (and below 0) maps to 7.
        static int mapIndex(int index) {
            switch (index) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 6;
                default:
                    return 7;
            }
        }
    }

    /**
     * Copies one scene object's baked animation into whatever keyframe track it is applied to,
     * matching keys by time.
     */
    static final class ObjectFrameAction implements KeyFrameAction {
        private Scene2 scene;
        private int objectIndex;

        ObjectFrameAction(Scene2 scene2, int i) {
            scene = scene2;
            objectIndex = i;
        }

        // Replaces every key value with the object's baked transform at the same time.
        @Override
        public final void apply(KeyFrame<Transform> keyFrame) {
            KeyRange range = new KeyRange();
            // The object is looked up at each call and read through bakedFrames, so that object
            // must be baked before apply runs.
            LwsObject object = (LwsObject)scene.objects.get(objectIndex);
            int count = keyFrame.size();

            for (int i = 0; i < count; ++i) {
                KeyData keyData = keyFrame.getIndex(i);
                // The key range found at the key's own time supplies the transform, so the target
                // keeps its key times and only its values change.
                object.bakedFrames.getKeyRange(range, keyData.time);
                Transform localFrame = (Transform)range.getValue();
                ((Transform)keyData.value).set(localFrame);
                // Each key is written back by index after its value is set, which leaves the count
                // and order of keys unchanged.
                keyFrame.setIndex(i, keyData);
            }

        }
    }

    /**
     * Object track. parentIndex and objectIndex start at -1, and selectedBones stays null until
     * assigned.
     */
    static final class LwsObject extends AnimTrack {
        Array<Bone> bones;
        String name;
        int parentIndex;
        Array<Bone> selectedBones;
        int objectIndex;
        Array<MuscleSolver> muscles;
        Array<LwsObject> children;

        LwsObject() {
            name = null;
            parentIndex = -1;
            objectIndex = -1;
            bones = new Array();
            selectedBones = null;
            muscles = new Array();
            children = new Array();
        }

        /**
         * Uses an exact name comparison and returns the first match in bone order, or null when no
         * bone matches.
         */
        final Bone findBone(String name) {
            for (Bone bone : bones) {
                if (bone.name.equals(name)) {
                    return bone;
                }
            }

            return null;
        }
    }

    /**
     * Bone track. Indices and depth start at -1 and length at 0 until they are set from the scene.
     */
    static final class Bone extends AnimTrack {
        int parentIndex;
        int boneIndex;
        Array<Bone> children;
        int depth;
        float length;
        String name;
        String parentName;
        boolean locked;
        /**
         * An action run against keyframes, of the same kind as ObjectFrameAction; null means no
         * action is set.
         */
        KeyFrameAction constraint;
        /** The weight map of the object that binds vertices to this bone. */
        String weightMapName;
        final BoneRest rest = new BoneRest();

        Bone() {
            parentName = (name = null);
            length = 0.0F;
            parentIndex = -1;
            boneIndex = -1;
            children = new Array();
            depth = -1;
            locked = false;
            constraint = null;
        }
    }

    /**
     * Links a parent bone to its child and adjusts their baked transforms in place.
     */
    static final class MuscleSolver {
        boolean solved;
        private Bone parentBone;
        private Bone childBone;

        MuscleSolver(Bone bone, Bone bone2) {
            parentBone = bone;
            childBone = bone2;
        }

        // Bends the bone pair so that the joint lies on the circle where the spheres
        // spanned by the two bone lengths intersect, rotating both bones to follow.
        final void solve() {
            // A pair already marked solved is left untouched, so repeated calls do not bend the
            // same keys twice.
            if (solved) {
                return;
            } else if (childBone.children.isEmpty()) {
                throw new RuntimeException("Muscle: bone child missing.");
            } else {
                // Only the child's first child ends the chain; the solver needs at least one, and
                // a bone with none is rejected.
                Bone grandChild = (Bone)childBone.children.get(0);
                Vec3 parent_vector = new Vec3();
                Vec3 child_vector = new Vec3();
                Vec3 grand_child_vector = new Vec3();
                Quat parent_rotation = new Quat();
                Quat child_rotation = new Quat();
                // Keys are matched by index across the three bones, so the child and grandchild
                // tracks need at least as many baked keys as the parent.
                int keys = parentBone.bakedFrames.size();

                for (int key = 0; key < keys; ++key) {
                    Transform bent_transform = (Transform)parentBone.bakedFrames.getValueAt(key);
                    Transform parent_transform = (Transform)childBone.bakedFrames.getValueAt(key);
                    Transform child_transform = (Transform)grandChild.bakedFrames.getValueAt(key);
                    bent_transform.getPosition(parent_vector);
                    parent_transform.getPosition(child_vector);
                    child_transform.getPosition(grand_child_vector);
                    float parent_length = parentBone.length;
                    float child_length = childBone.length;
                    // One sphere is centred on the parent bone's position with the parent length
                    // as radius, the other on the grandchild's position with the child length as
                    // radius. Their intersection holds the points that keep both lengths.
                    Circle bend_circle = (new Sphere(parent_vector, parent_length)).intersection(new Sphere(grand_child_vector, child_length));
                    Plane bend_plane = bend_circle.getPlane(new Plane());
                    Vec3 projected_point = new Vec3();
                    // The child's current position is moved along the parent-to-child direction
                    // onto the circle's plane. projectPoint then snaps it to the nearest point on
                    // the circle, which becomes the new joint.
                    bend_plane.projectAlongDirection(projected_point, parent_vector, (new Vec3()).subtract(child_vector, parent_vector));
                    Vec3 projected_position = bend_circle.projectPoint(new Vec3(), projected_point);
                    // Each bone points along its local Z axis, so rotating AXIS_Z by the bone's
                    // rotation gives its current direction.
                    Vec3 parent_direction = bent_transform.getRotation(parent_rotation).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 bent_direction = (new Vec3()).subtract(parent_vector, projected_position);
                    bent_direction.normalize();
                    Vec3 rotating_axis = (new Vec3()).cross(parent_direction, bent_direction);
                    // The angle is measured about the cross product of the two directions. If they
                    // are parallel the angle is zero and the rotation below is skipped.
                    float bent_angle = parent_direction.angleOriented(bent_direction, rotating_axis);
                    Vec3 child_direction = parent_transform.getRotation(child_rotation).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 parent_bent_direction = (new Vec3()).subtract(projected_position, grand_child_vector);
                    parent_bent_direction.normalize();
                    Vec3 rotation_axis = parent_direction.cross(child_direction, parent_bent_direction);
                    float child_angle = child_direction.angleOriented(parent_bent_direction, rotation_axis);
                    if (bent_angle != 0.0F) {
                        Quat rotation = (new Quat()).setAxisAngle(rotating_axis, bent_angle);
                        if (bent_transform.hasRotation()) {
                            // The new rotation is multiplied in front of any existing rotation, so
                            // it applies after the bone's current orientation.
                            bent_transform.setRotation(rotation.multiply(rotation, bent_transform.getRotation(parent_rotation)));
                        } else {
                            bent_transform.setRotation(rotation);
                        }
                    }

                    // The child bone's position is set to the joint on the circle before its own
                    // rotation is corrected.
                    parent_transform.setPosition(projected_position);
                    if (child_angle != 0.0F) {
                        Quat direction = (new Quat()).setAxisAngle(rotation_axis, child_angle);
                        if (parent_transform.hasRotation()) {
                            parent_transform.setRotation(direction.multiply(direction, parent_transform.getRotation(child_rotation)));
                        } else {
                            parent_transform.setRotation(direction);
                        }
                    }
                }

            }
        }
    }

    /**
     * Implementations rewrite the values of the keyframe track they receive.
     */
    static interface KeyFrameAction {
        void apply(KeyFrame<Transform> keyframe);
    }

    /**
     * Base for objects and bones: sourceFrames holds keys as read, and bakedFrames holds the
     * result of bake.
     */
    static class AnimTrack {
        KeyFrame<Transform> sourceFrames;
        KeyFrame<Transform> bakedFrames;

        AnimTrack() {
            sourceFrames = null;
            bakedFrames = null;
        }

        // Copies the source keys into bakedFrames, premultiplied by the given frames when present.
        final void bake(KeyFrame<Transform> baked_frames) {
            KeyRange key_range = new KeyRange();
            // sourceFrames has to be set before bake; the key count is taken from it.
            int count = sourceFrames.size();
            bakedFrames = new KeyFrame(count);

            for (int i = 0; i < count; ++i) {
                // Each key is cloned before it is changed, so sourceFrames keeps its original
                // values.
                KeyData temp = sourceFrames.getIndex(i).clone();
                if (baked_frames != null) {
                    // The given frames are sampled at each key's time. Their transform is placed
                    // on the left of the product and the result is stored back into the cloned
                    // key.
                    baked_frames.getKeyRange(key_range, temp.time);
                    Transform baked_transform = (Transform)key_range.getValue();
                    ((Transform)temp.value).multiply(baked_transform, (Transform)temp.value);
                }

                // bakedFrames is rebuilt on every call, so baking twice starts again from the
                // source keys.
                bakedFrames.insert(temp);
            }

        }
    }

    static final class WeightTable {
        float minWeight;
        float maxWeight;
        float[] weights;

        WeightTable() {
        }
    }

    static final class BoneRest {
        Vec3 restPosition;
        Transform restTransform;
        float radius;

        BoneRest() {
            // Only restTransform is allocated here; restPosition stays null until assigned.
            restTransform = new Transform();
        }
    }

    /** A loaded scene, read by {@link LwoAnimationLoader}. */
    public static final class Motion {
        final Scene2 scene;

        Motion(Scene2 scene) {
            this.scene = scene;
        }
    }

    public static final class Scene2 {
        Array<LwsObject> objects;
        /**
         * Left null here; objects is created empty, and the frame range and rate start at 0.
         */
        Array<LwsObject> roots;
        int firstFrame;
        int lastFrame;
        int currentFrame;
        int numChannels;
        int framesPerSecond;

        Scene2() {
            objects = new Array();
            roots = null;
            firstFrame = 0;
            lastFrame = 0;
            currentFrame = 0;
            numChannels = 0;
            framesPerSecond = 0;
        }

        // Returns the first object whose name ends with the suffix and has bones,
        // otherwise the last matching object, or null.
        final LwsObject findObject(String name) {
            LwsObject tempObject = null;

            for (LwsObject object : objects) {
                // Matches by suffix. For objects "a/Body" without bones and "b/Body" with bones,
                // findObject("Body") returns "b/Body". If neither had bones it would return
                // "b/Body" as the last match.
                if (object.name.endsWith(name)) {
                    tempObject = object;
                    if (!object.bones.isEmpty()) {
                        return object;
                    }
                }
            }

            return tempObject;
        }
    }

    static enum LwsToken {
        LWSC,
        PreviewFirstFrame,
        CurrentFrame,
        PreviewLastFrame,
        FramesPerSecond,
        LoadObjectLayer,
        ObjectMotion,
        NumChannels,
        Channel,
        Envelope,
        Key,
        Behaviors,
        ParentItem,
        AddBone,
        BoneName,
        BoneRestPosition,
        BoneRestDirection,
        BoneRestLength,
        BoneWeightMapName,
        BoneMotion,
        GoalObject,
        BoneMuscleFlex,
        BoneMuscleFlexParent,
        AddNullObject,
        INTEGER,
        EMPTY,
        UNKNOWN;

        // Digit-only words become INTEGER, known keywords their constant, anything else UNKNOWN.
        static LwsToken parse(String line) {
            // An empty word is checked first because the digit loop would never run for it.
            if (line.equals("")) {
                return EMPTY;
            } else {
                boolean is_integer = false;

                int i;
                for (i = 0; i < line.length(); ++i) {
                    is_integer = true;
                    char code = line.charAt(i);
                    // Characters 48 to 57 are the ASCII digits 0 to 9, so "12" is INTEGER while
                    // "-1" and "1.5" are not.
                    if (code < 48 || code > 57) {
                        is_integer = false;
                        break;
                    }
                }

                if (is_integer) {
                    return INTEGER;
                } else {
                    try {
                        // valueOf needs an exact, case-sensitive constant name and throws
                        // IllegalArgumentException otherwise, so "key" becomes UNKNOWN while "Key"
                        // becomes Key.
                        return valueOf(line);
                    } catch (Exception ex) {
                        return UNKNOWN;
                    }
                }
            }
        }
    }
}
