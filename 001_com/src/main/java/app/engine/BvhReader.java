/*
 * Parses a BVH motion-capture file into a model's skeleton and animation. parseNode is called once
 * per joint and fills a flat node list in the order the joints appear, so every parent comes
 * before its children. readMotion then reads the frame count, the frame time and the per-frame
 * channel values into those nodes. buildModel turns the nodes into joints, a bind pose and, when
 * there are frames, one keyframed clip, and then sorts the skeleton. The calls must run in that
 * order, because each step reads state left by the one before it.
 */
package app.engine;

import com.ixledex.animation.Animation;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

public final class BvhReader {
    
    /**
     * Holds nodes in the order parseNode met them, with each parent ahead of its children. The
     * list index becomes the joint index, and readMotion reads channel values in this same order.
     */
    private final Array<BvhNode> nodes = new Array<>();
    
    // число кадров и длительность кадра
    private int frameCount;
    /**
     * Gap between frames as read from the motion header. buildModel multiplies it by the frame
     * index to get each key time.
     */
    private float frameTime;
    
    /**
     * Expects the tokenizer to sit just after the node's name, so the next structural token is
     * this node's opening brace. Adds the node before its children, which keeps parents ahead in
     * the list.
     */
    public final void parseNode(final FileTokenizer t, final BvhNode parent, final String name, final boolean isEndSite) 
            throws IOException {
        BvhNode h = new BvhNode();
        h.name = name;
        h.parent = parent;
        h.isEndSite = isEndSite;
        nodes.add(h);

        // Counts braces opened inside this node. Nested JOINT and End blocks use up their own
        // braces through recursion, so the method returns at this node's own closing brace. If the
        // tokens run out first, it returns without error.
        int braceRound = 0;
        int count;
        String token;
        while (t.hasMoreTokens()) {
            token = t.nextString();
            if (token.equals("#")) {
                // comment
                t.ignoreLine();
            } else if (token.equals("{")) {
                braceRound++;
            } else if (token.equals("}")) {
                braceRound--;
                // Zero means this node's block is closed. A negative count only happens when a "}"
                // arrives before any "{".
                if (braceRound <= 0) {
                    if (braceRound < 0) {
                        throw new IOException("Non closing bracket");
                    }
                    return;
                }
            } else {
                // Only keywords directly inside this node's braces are acted on; unknown keywords
                // are ignored. A channel count of 0 gives an empty channel array.
                if (braceRound == 1) {
                    if ("OFFSET".equals(token)) {
                        h.offset = new Vec3(t.nextFloat(), t.nextFloat(), t.nextFloat());
                    } else if ("CHANNELS".equals(token)) {
                        count = t.nextInt();
                        if (count < 0) {
                            throw new IOException("Invalid channel count: " + count);
                        }
                        final Array<String> read = new Array<>();
                        for (int i=0; i < count; i++) {
                            if (!t.hasMoreTokens()) {
                                throw new IOException("Unexpected end of channel list");
                            }
                            read.add(t.nextString());
                        }
                        String[] channels = new String[read.size()];
                        for (int i=0; i < channels.length; i++) {
                            channels[i] = read.get(i);
                        }
                        h.channels = channels;
                    } else if ("JOINT".equals(token)) {
                        String n = t.nextString();
                        parseNode(t, h, n, false);
                    } else if ("End".equals(token)) {
                        // The word after End is consumed without being checked. The end site is
                        // named after its parent with "End" appended, for example "HeadEnd".
                        t.nextString(); // пропускаем следующий токен
                        parseNode(t, h, h.name + "End", true);
                    }
                }
            }
        }
    }
    
    /**
     * Must run after the hierarchy is parsed. Reads one skipped label, the frame count, two
     * skipped labels and the frame time, then all channel values.
     */
    public final void readMotion(final FileTokenizer t) throws IOException {
        // пропускаем метку
        t.nextString(); 
        frameCount = t.nextInt();
        if (frameCount < 0) {
            throw new IOException("Invalid frame count: " + frameCount);
        }
        // пропускаем две метки
        t.nextString(); 
        t.nextString();
        frameTime = t.nextFloat();

        // Each frame holds the channels of every non-end-site node in list order. For example, a
        // root with 6 channels and one joint with 3 channels gives 9 floats per frame, root first.
        for (int frame = 0; frame < frameCount; frame++) {
            for (BvhNode node : nodes) {
                if (!node.isEndSite) {
                    if (node.channels == null) {
                        throw new IOException("Missing channels for joint " + node.name);
                    }
                    float[] motion = new float[node.channels.length];
                    for (int i = 0; i < motion.length; i++) {
                        if (!t.hasMoreTokens()) {
                            throw new IOException("Unexpected end of motion data");
                        }
                        motion[i] = t.nextFloat();
                    }
                    node.frames.add(motion);
                }
            }
        }
    }
    
    /**
     * Needs parseNode and readMotion to have run first. Each joint's key at time 0 holds its
     * offset as position, or an identity transform when there is no offset.
     */
    public final void buildModel(final Model model, final ModelReaderSettings preferences) {
        Joint[] joints = new Joint[nodes.size()];
        final int jointsCount = joints.length;
        for (int i=0; i<jointsCount; i++) {
            final BvhNode h = nodes.get(i);
            Joint joint = new Joint(h.name);

            if (h.parent != null) {
                // indexOf finds the parent's joint index, which works because each parent was
                // added to nodes before its children.
                joint.setParent(nodes.indexOf(h.parent));
            }
            if (h.offset != null) {  
                Transform transform = new Transform();
                transform.setPosition(h.offset);
                joint.keys.insert(0f, transform);
            } else {
                joint.keys.insert(0f, new Transform());
            }
            joints[i] = joint;
        }
        
            JointMotion bindPose = new JointMotion("bind-pose", joints);
            final Skeleton skeleton = new Skeleton(bindPose);
            model.skeleton = skeleton;
            // добавляем bind pose
            model.addAnimationBindPose();
            
            final Vec3 offset = new Vec3();
            final Quat q = new Quat();
            final Quat qq = new Quat();
            
            
            // With no frames, the model gets only the bind pose.
            if (frameCount > 0) {
                final JointMotion anim = bindPose.duplicateHierarchy(preferences.getDefaultSkinAnimName());
                Joint j;
                Joint x;
                Transform p;
                
                for (int i=0, c=anim.joints.length; i<c; i++) {
                    final BvhNode h = nodes.get(i);
                    j = anim.joints[i];
                    x = joints[i];
                    
                    for(int frame = 0; frame < frameCount; frame++) {
                        final Transform pose = new Transform();
                        if (!h.isEndSite) {
                            // Position channels replace the matching offset component instead of
                            // adding to it. Rotation channels are given in degrees, turned into
                            // radians and combined into q in the order the channels are listed.
                            offset.set(h.offset != null ? h.offset : new Vec3());
                            q.setIdentity();

                            // разкодируем трансформацию
                            final float[] motion = h.frames.get(frame);
                            for (int k=0; k<h.channels.length; k++) {
                                final String property = h.channels[k];
                                final float motionMm = motion[k];
                                if ("Xposition".equals(property)) {
                                    offset.x = motionMm;
                                } else if("Yposition".equals(property)) {
                                    offset.y = motionMm;
                                } else if("Zposition".equals(property)) {
                                    offset.z = motionMm;
                                } else if ("Xrotation".equals(property)) {
                                    qq.setAxisAngle(Vec3.AXIS_X, MathFunc.toRadians(motionMm));
                                    q.multiply(q, qq);
                                } else if ("Yrotation".equals(property)) {
                                    qq.setAxisAngle(Vec3.AXIS_Y, MathFunc.toRadians(motionMm));
                                    q.multiply(q, qq);
                                } else if ("Zrotation".equals(property)) {
                                    qq.setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(motionMm));
                                    q.multiply(q, qq);
                                }
                            }
                            pose.setPosition(offset);
                            pose.setRotation(q);
                        } else if (h.offset != null) {
                            pose.setPosition(h.offset);
                        }

                        // With a frameTime of 0.5, frames 0, 1 and 2 get keys at 0, 0.5 and 1.0.
                        final float keyFrame = frame * frameTime;
                        j.keys.insert(keyFrame, pose);
                        
                        // меняем bindpose, так что все кости  в rest позиции будут иметь один трансформ с анимацией
                        if (frame == 0) {
                            // x is a bind-pose joint, not a joint of the clip. Copying the frame-0
                            // pose into it makes the rest pose match the clip's first frame.
                            p = x.keys.getValueAt(0); // только ноль [0], время не важно
                            p.set(pose);
                            x.keys.setValueAt(0, p); // обновляем
                        }
                    }
                }
                
                // анимашка дорисовалась, добавляем готовый к использованию анимОбъект
                final Animation anyAnim = new Animation();
                // The clip ends at the last key. For example, 3 frames at 0.5 give an end of 1.0.
                anyAnim.end = (frameCount - 1) * frameTime;
                model.addAnimation(anyAnim, anim);
            }
        
       
        // иерархия готова! подготавливаем bindmatrix
        HashMap groupIndexFrom = skeleton.sort();
        
        // Bind matrices are built after sorting. The sort mapping is only applied to the model
        // when sort returns one.
        skeleton.makeBindPoseMatrices();
        
        if (groupIndexFrom != null) {
            skeleton.applySort(model, groupIndexFrom);
        }
        
        // Picks the motion clip, which was added after the bind pose, when there is more than one
        // animation; otherwise it picks the bind pose.
        model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0));
    }

    /**
     * One parsed hierarchy entry. channels stays null until a CHANNELS line is read, and frames
     * gets one array per frame whose length matches channels.
     */
    static final class BvhNode {

        String name;
        BvhNode parent;
        boolean isEndSite;
        String[] channels;
        
        Vec3 offset;
        final Array<float[]> frames = new Array<>();
    }
}
