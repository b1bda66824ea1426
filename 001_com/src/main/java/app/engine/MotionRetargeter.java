package app.engine;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyData;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Retargets a source motion onto a target skeleton, one key time at a time.
 */
  public final class MotionRetargeter
  {
    public final Model model;
    public final Motion motion;
    public final JointMotion bindMotion;
    private final Map<String, String> jointNameMap;
    public final Set<String> boneNames;
    private final boolean skipFirstKey;
    private final boolean useRestRotation;
    public final boolean scaleToTarget;
    public JointMotion targetBase;
    public JointMotion restMotion;
    public JointMotion targetRest;
    public JointMotion retargeted;
    public float[] targetRestTwist;
    public float[] sourceRestTwist;

    /**
     * Per-joint flags indexed by joint index (true = mapped, false = skip).
     */
    public boolean[] jointEnabled;
    public float positionScale = -1.0F;

    public MotionRetargeter(Model model, Motion motion, JointMotion bindMotion,
                     Map<String, String> jointNameMap, Set<String> boneNames,
                     boolean skipFirstKey, boolean useRestRotation,
                     boolean scaleToTarget)
    {
      this.model = model;
      this.motion = motion;
      this.bindMotion = bindMotion;
      this.jointNameMap = jointNameMap;
      this.boneNames = boneNames;
      this.skipFirstKey = skipFirstKey;
      this.useRestRotation = useRestRotation;
      this.scaleToTarget = scaleToTarget;
    }

    /**
     * Main retargeting loop. Builds the retargeted motion from the target base
     * pose and fills one key per source key time, in parallel when the engine allows it.
     */
    public final void retarget()
    {
      // Gather sorted time array
      final TreeSet<Float> times = new TreeSet<Float>();
      // The TreeSet keeps key times sorted and merges duplicates shared by several joints.
      motion.jointMotion.listKeyTimes(times);

      final float[] timeArr = MathFunc.timeSetToArray(times);
      // With skipFirstKey, frames start at key 1, clamped to the last key. A single key time gives
      // clamp(1, 0, 0) = 0, so that key is still used.
      final int start = skipFirstKey ? MathFunc.clamp(1, 0, timeArr.length - 1) : 0;

      int jointCount = targetBase.joints.length;
      int nFrames = timeArr.length;
      retargeted = copyMotion("retargeted", targetBase);

      // Initialise one key per retargeted frame from the target base pose,
      // so each frame task only writes its own key index.
      for (int j = 0; j < jointCount; j++)
      {
        Joint jt = retargeted.joints[j];
        // The base transform is read before clear(), which drops key 0.
        Transform base = jt.keys.getValueAt(0);
        jt.keys.clear();
        for (int f = start; f < nFrames; f++)
        {
          // Key index f - start equals the frame number that retargetFrame writes through
          // getValueAt(frame). Each key gets its own clone of the base transform.
          jt.keys.insertOrdered(timeArr[f], base.clone(), f - start);
        }
      }

      // For example, 5 key times with skipFirstKey give start 1 and frameCount 4. Frame 0 then
      // uses timeArr[1].
      int frameCount = nFrames - start;
      IWorker worker = IxleDex.get().getInternalWorker();
      boolean singleThreaded = !IxleDex.get().isParallelizeOnMultipleThreads();
      // Frames run as tasks only when a worker exists, is not a WorkerQueue, and the engine allows
      // multiple threads. Otherwise they run in order on the caller's thread.
      if (worker != null
          && !(worker instanceof WorkerQueue)
          && !singleThreaded)
      {
        TaskQueue queue = new TaskQueue();
        for (int frame = 0; frame < frameCount; frame++)
        {
          final int f = frame;
          queue.queue(new Task<Boolean>((t) ->
          {
            retargetFrame(f, timeArr[f + start]);
            return true;
          }), worker);
        }
        // retarget returns only after every frame task has finished, so retargeted is complete on
        // return.
        queue.waitQueueEmpty();
      }
      else
      {
        for (int frame = 0; frame < frameCount; frame++)
        {
          retargetFrame(frame, timeArr[frame + start]);
        }
      }
    }

    private final void retargetFrame(int frame, float t)
    {
        // Working copy of the target rest pose, aligned chain by chain to the sampled source pose.
        JointMotion restSkel = copyMotion("", targetRest);
        JointMotion animatedSrc = samplePose("", motion.jointMotion, t);
        int nJoints = animatedSrc.joints.length;
        int nRestJoints = restSkel.joints.length;

        Transform[] tgtAbs = createTransforms(nRestJoints);
        Transform[] srcAbs = createTransforms(nRestJoints);
        // The sampled source pose holds a single key, read at time 0.
        animatedSrc.getAbsoluteKeys(srcAbs, 0.0f);
        boolean[] handled = new boolean[nRestJoints];
        boolean[] defectiveAlign = new boolean[nRestJoints];
        boolean[] processed = new boolean[nRestJoints];
        Vec3 shiftDir = new Vec3();
        Vec3 curveDir = new Vec3();
        Vec3 srcNewCurveDir = new Vec3();
        Vec3 tgtTwistAxis = new Vec3();
        Vec3 srcTwistAxis = new Vec3();
        Vec3 tgtDir = new Vec3();
        Vec3 srcDir = new Vec3();
        Quat deltaQuat = new Quat();
        Quat quatA = new Quat();
        Quat quatB = new Quat();
        Quat chainRootRot = new Quat();
        Quat swingQ = new Quat();
        Quat twistQ = new Quat();
        for (int jointIdx = 0; jointIdx < nRestJoints; jointIdx++)
        {
          if (processed[jointIdx] || !jointEnabled[jointIdx])
          {
            continue;
          }

          Joint tgtJoint = restSkel.joints[jointIdx];
          Joint srcJoint = animatedSrc.joints[jointIdx];
          Joint ancestor;
          int ancestorIdx;
          Joint srcAncestor;
          Joint chainStart;
          int chainStartIdx;
          if (tgtJoint.parent >= 0)
          {
            ancestor = findEnabledAncestor(restSkel, tgtJoint);
            // srcAncestor stays null when the ancestor has no index in restSkel.
            srcAncestor = (ancestorIdx = restSkel.indexOf(ancestor)) >= 0 ? animatedSrc.joints[ancestorIdx] : null;
            Joint subChainStart = null;
            int subChainStartIdx = -1;
            if (ancestor != null)
            {
              // First joint between the ancestor and this joint that leads to a single enabled child.
              Array<Joint> subChain = getJointChain(restSkel, ancestor, tgtJoint);
              int subN = subChain.size() - 1;
              // subN leaves out the last chain entry, which is this joint itself, so the chain
              // start is never the joint. The ancestor at index 0 can be chosen.
              for (int s = 0; s < subN; s++)
              {
                Joint candidate = subChain.get(s);
                if (findEnabledChildren(restSkel, candidate).size() == 1)
                {
                  subChainStart = candidate;
                  subChainStartIdx = restSkel.indexOf(candidate);
                  break;
                }
              }
            }
            chainStart = subChainStart;
            chainStartIdx = subChainStartIdx;
          }
          else
          {
            ancestor = null;
            ancestorIdx = -1;
            srcAncestor = null;
            chainStart = null;
            chainStartIdx = -1;
          }
          if (ancestor == null)
          {
            Array<Joint> directChain = getJointChain(restSkel, null, tgtJoint);
            // Interior joints of the direct chain, excluding the root and this joint, are marked
            // covered so findAlignedAncestor can climb through them.
            if (allChainJointsDisabled(restSkel, directChain))
            {
              for (int i = 1; i < directChain.size() - 1; i++)
              {
                defectiveAlign[restSkel.indexOf(directChain.get(i))] = true;
              }
              if (jointEnabled[jointIdx])
              {
                // Shift the root so this joint's chain position matches the source.
                Array<Joint> directSrcChain = getJointChain(animatedSrc, null, srcJoint);
                // srcNewCurveDir becomes the source chain end position minus the target's, both
                // built from local keys including the root. For example, a target end at (0,1,0)
                // and a source end at (0,1.2,0) shift the root by (0,0.2,0).
                computeChainTranslation(directChain, curveDir, true);
                computeChainTranslation(directSrcChain, srcNewCurveDir, true);
                srcNewCurveDir.subtract(curveDir);
                Joint rootJoint = directChain.get(0);
                Transform rootKey = rootJoint.keys.getValueAt(0);
                rootKey.getPosition(shiftDir);
                shiftDir.add(srcNewCurveDir);
                rootKey.setPosition(shiftDir);
                rootJoint.keys.setValueAt(0, rootKey);
              }
            }
          }
          else
          {
            boolean ancestorHandled = handled[ancestorIdx];
            // With the ancestor already handled, rotation starts at the chain start, but only if
            // one exists and is not yet handled. Otherwise it starts at the ancestor, and only if
            // the ancestor is unhandled. In any other case the joint is left as it is.
            if (ancestorHandled ? chainStartIdx != -1 && !handled[chainStartIdx] : !handled[ancestorIdx])
            {
              int rotIdx = ancestorHandled ? chainStartIdx : ancestorIdx;
              Joint rotJoint = ancestorHandled ? chainStart : ancestor;
              // Absolute transforms are recomputed here because earlier chains in this frame may
              // already have changed restSkel keys.
              restSkel.getAbsoluteKeys(tgtAbs, 0.0f);
              Array<Joint> siblings = findEnabledChildren(restSkel, ancestor);
              boolean useNormals = false;
              if (ancestorHandled)
              {
                // The ancestor is already placed: find where the bone from the chain start
                // reaches the source bone's direction line drawn from the ancestor.
                Vec3 tmpA = new Vec3();
                Vec3 tmpB = new Vec3();
                Transform tgtJointAbs = tgtAbs[jointIdx];
                Transform tgtAncestorAbs = tgtAbs[ancestorIdx];
                Transform tgtChainStartAbs = tgtAbs[chainStartIdx];
                Transform srcJointAbs = srcAbs[jointIdx];
                Transform srcAncestorAbs = srcAbs[ancestorIdx];
                Vec3 center = new Vec3();
                tgtChainStartAbs.getPosition(center);
                Vec3 ancestorPos = new Vec3();
                tgtAncestorAbs.getPosition(ancestorPos);
                Vec3 srcBoneDir = new Vec3();
                srcBoneDir.subtract(srcJointAbs.getPosition(tmpA), srcAncestorAbs.getPosition(tmpB));
                tgtDir.subtract(tgtJointAbs.getPosition(tmpA), tgtChainStartAbs.getPosition(tmpB));
                // The sphere is centred on the chain start, with a radius equal to the target's
                // distance from the chain start to this joint. The line runs from the ancestor
                // along the source bone direction, so a hit is a point the joint can reach at its
                // own bone length.
                Sphere sphere = new Sphere(center, tgtDir.magnitude());
                Line line = new Line();
                line.setDirection(ancestorPos, srcBoneDir);
                Vec3[] hits = sphere.intersection(line);
                boolean found;
                switch (hits.length)
                {
                  case 1:
                    srcDir.subtract(hits[0], center);
                    found = true;
                    break;
                  case 2:
                    tmpA.subtract(hits[0], center);
                    tmpB.subtract(hits[1], center);
                    // With two hits, the one whose offset from the centre points further along the
                    // source bone direction is kept.
                    if (tmpA.dot(srcBoneDir) > tmpB.dot(srcBoneDir))
                    {
                      srcDir.set(tmpA);
                    }
                    else
                    {
                      srcDir.set(tmpB);
                    }
                    found = true;
                    break;
                  default:
                    found = false;
                    break;
                }
                if (!found)
                {
                  // With no hit, the joint is neither processed nor handled in this frame and
                  // keeps its rest rotation.
                  continue;
                }
              }
              else
              {
                useNormals = computeChainAxes(restSkel, jointIdx, ancestorIdx, siblings, tgtAbs, srcAbs, tgtDir, srcDir);
              }
              // A true result means an axis was near zero. The joint is then only marked
              // processed, and no rotation is applied.
              if (!tryAlignChain(restSkel, jointIdx, tgtJoint, ancestor, tgtDir, srcDir, processed, defectiveAlign))
              {
                KeyData rotKey = rotJoint.keys.getIndex(0);
                ((Transform) rotKey.value).getRotation(chainRootRot);
                if (useNormals)
                {
                  computeChainRotation(restSkel, rotIdx, siblings, tgtAbs, srcAbs, tgtDir, srcDir, swingQ);
                }
                else
                {
                  swingQ.setVectorRotation(tgtDir, srcDir);
                }
                if (!swingQ.isIdentity())
                {
                  // The world-space swing is conjugated by the joint's absolute rotation, so that
                  // post-multiplying it onto the local rotation gives the same world turn.
                  rotateTransformAbout(tgtAbs[rotIdx], swingQ, deltaQuat);
                  chainRootRot.multiply(chainRootRot, deltaQuat);
                }
                if (!useNormals)
                {
                  // Match the chain's twist to the source's, relative to both rest twists.
                  Array<Joint> tgtChain = getJointChain(restSkel, rotJoint, tgtJoint);
                  Array<Joint> srcChain = getJointChain(animatedSrc, srcAncestor, srcJoint);
                  float tgtTwist = chainTwistAngle(tgtChain, tgtTwistAxis);
                  float srcTwist = chainTwistAngle(srcChain, srcTwistAxis);
                  float tgtRestTwist = targetRestTwist[rotIdx];
                  float twist;
                  // The twist is the source's twist change from its rest twist minus the target's
                  // change from its rest twist. For example, source 0.5 with rest 0.1 and target
                  // 0.3 with rest 0.2 gives 0.4 - 0.1 = 0.3 radians.
                  if ((twist = srcTwist - sourceRestTwist[ancestorIdx] - (tgtTwist - tgtRestTwist)) != 0.0f)
                  {
                    twistQ.setAxisAngle(tgtTwistAxis, twist);
                    chainRootRot.multiply(chainRootRot, twistQ);
                  }
                }
                Joint alignedRoot;
                // When the ancestor sits on a run of covered single-child joints that reaches a
                // root, the swing goes to that root instead. Both the root and rotIdx are then
                // marked handled, and chainRootRot (including its twist) is not written.
                if ((alignedRoot = findAlignedAncestor(restSkel, ancestor, ancestorIdx, defectiveAlign)) != null)
                {
                  int rootIdx = restSkel.indexOf(alignedRoot);
                  rotateTransformAbout(tgtAbs[rootIdx], swingQ, deltaQuat);
                  multiplyJointRotation(alignedRoot, deltaQuat);
                  handled[rootIdx] = true;
                  handled[rotIdx] = true;
                }
                else
                {
                  ((Transform) rotKey.value).setRotation(chainRootRot);
                  rotJoint.keys.setIndex(0, rotKey);
                  handled[rotIdx] = true;
                }
                processed[jointIdx] = true;

                // Rest rotation: joints without enabled children also take the source's
                // rotation relative to the rest reference, expressed in the source joint's frame.
                boolean isLeaf = findEnabledChildren(restSkel, tgtJoint).isEmpty();
                if (useRestRotation && isLeaf)
                {
                  Transform tgtRest0     = restMotion.joints[jointIdx].keys.getValueAt(0);
                  Transform srcAnimRest0 = srcJoint.keys.getValueAt(0);
                  tgtRest0.getRotation(quatA);
                  srcAnimRest0.getRotation(quatB);
                  deltaQuat.set(quatA);
                  deltaQuat.invert();
                  deltaQuat.multiply(deltaQuat, quatB);
                  Transform lTransform = srcAbs[jointIdx];
                  Quat lQuat = new Quat();
                  lTransform.getRotation(lQuat);
                  Quat lInverse = lQuat.clone();
                  lInverse.invert();
                  deltaQuat.multiply(lQuat, deltaQuat);
                  deltaQuat.multiply(deltaQuat, lInverse);
                  rotateTransformAbout(tgtAbs[jointIdx], deltaQuat, deltaQuat);
                  multiplyJointRotation(tgtJoint, deltaQuat);
                }
              }
            }
          }
        }

        // Write the aligned rotations into this frame's keys; root joints also move by
        // the pose's offset from the rest pose, scaled by positionScale.
        Quat srcQuat = new Quat();
        Vec3 tgtWorld = new Vec3();
        Vec3 srcDelta = new Vec3();
        Vec3 restPos = new Vec3();
        for (int j = 0; j < nJoints; j++)
        {
          Transform poseKey = restSkel.joints[j].keys.getValueAt(0);
          Joint tgtJ = retargeted.joints[j];
          Transform outPos = tgtJ.keys.getValueAt(frame);
          poseKey.getRotation(srcQuat);
          outPos.setRotation(srcQuat);
          // Only root joints (parent == -1) move. A pose root at (0,1.1,0) over a rest position of
          // (0,1,0), with positionScale 2, adds (0,0.2,0) to the frame key's position.
          if (tgtJ.parent == -1)
          {
            Transform restPose = targetRest.joints[j].keys.getValueAt(0);
            poseKey.getPosition(srcDelta);
            restPose.getPosition(restPos);
            srcDelta.subtract(restPos);
            srcDelta.multiply(positionScale);
            outPos.getPosition(tgtWorld);
            tgtWorld.add(srcDelta);
            outPos.setPosition(tgtWorld);
          }
          tgtJ.keys.setValueAt(frame, outPos);
        }
    }

    /**
     * Returns true if all non-terminal joints in the chain are disabled (unmapped).
     */
    public final boolean allChainJointsDisabled(JointMotion skel, Array<Joint> chain)
    {
        boolean allDisabled = true;
        // The last chain joint is not checked. A single-joint chain therefore counts as all
        // disabled.
        for (int i = 0; i < chain.size() - 1; i++)
        {
            if (jointEnabled[skel.indexOf(chain.get(i))]) { allDisabled = false; break; }
        }

        return allDisabled;
    }

    /**
     * Computes the target and source axes of a chain: the bone direction from the
     * parent to the joint when the chain has at most one joint, otherwise the normals
     * of the polygon spanned by the chain's joints. Returns true in the latter case.
     */
    public static final boolean computeChainAxes(
            JointMotion skel, int jointIdx,
            int parentIdx, Array<Joint> chain,
            Transform[] tgtAbs, Transform[] srcAbs,
            Vec3 tgtAxis, Vec3 srcAxis)
    {
        boolean usesNormals = false;
        // A chain of at most one joint has no polygon, so the parent-to-joint bone direction is
        // used instead.
        if (chain.size() <= 1)
        {
            computeDirectionPair(jointIdx, parentIdx, tgtAbs, srcAbs, tgtAxis, srcAxis);
        }
        else
        {
            usesNormals = true;
            computeChainNormals(skel, parentIdx, chain, tgtAbs, srcAbs, tgtAxis, srcAxis);
        }
        return usesNormals;
    }

    /**
     * Computes the normalized direction from the parent to the joint in both poses.
     */
    private static final void computeDirectionPair(
        int jointIdx, int parentIdx,
        Transform[] tgtAbs, Transform[] srcAbs,
        Vec3 tgtDir, Vec3 srcDir)
    {
        Vec3 tgtJointPos = new Vec3();
        Vec3 tgtParentPos = new Vec3();
        Vec3 srcJointPos = new Vec3();
        Vec3 srcParentPos = new Vec3();

        Transform tgtJointAbs = tgtAbs[jointIdx];
        Transform tgtParentAbs = tgtAbs[parentIdx];
        tgtDir.subtract(tgtJointAbs.getPosition(tgtJointPos), tgtParentAbs.getPosition(tgtParentPos));
        tgtDir.normalize();

        Transform srcJointAbs = srcAbs[jointIdx];
        Transform srcParentAbs = srcAbs[parentIdx];
        srcDir.subtract(srcJointAbs.getPosition(srcJointPos), srcParentAbs.getPosition(srcParentPos));
        srcDir.normalize();
    }

    /**
     * Computes the normal of the polygon spanned by up to three chain joints in both poses
     * (Newell's method).
     */
    private static final void computeChainNormals(
        JointMotion skel, int jointIdx,
        Array<Joint> chain,
        Transform[] tgtAbs, Transform[] srcAbs,
        Vec3 tgtAxis, Vec3 srcAxis)
    {
        Vec3 tgtCur = new Vec3();
        Vec3 tgtNext = new Vec3();
        Vec3 srcCur = new Vec3();
        Vec3 srcNext = new Vec3();

        int chainLen = chain.size();
        tgtAxis.setZero();
        srcAxis.setZero();

        // Only the first three chain joints are used. With three, the result is the triangle
        // normal, wound in chain order, and reversing the order flips its sign.
        int chainN = chainLen == 2 ? 3 : MathFunc.min(chainLen, 3);
        for (int i = 0; i < chainN; i++)
        {
            int idxT = chainLen == 2 && i == 2 ? jointIdx : skel.indexOf(chain.get(i));

            tgtAbs[idxT].getPosition(tgtCur);
            srcAbs[idxT].getPosition(srcCur);

            int next = (i + 1) % chainN;
            int idxT1 = chainLen == 2 && next == 2 ? jointIdx : skel.indexOf(chain.get(next));

            tgtAbs[idxT1].getPosition(tgtNext);
            srcAbs[idxT1].getPosition(srcNext);

            tgtAxis.x += (tgtCur.y - tgtNext.y) * (tgtCur.z + tgtNext.z);
            tgtAxis.y += (tgtCur.z - tgtNext.z) * (tgtCur.x + tgtNext.x);
            tgtAxis.z += (tgtCur.x - tgtNext.x) * (tgtCur.y + tgtNext.y);

            srcAxis.x += (srcCur.y - srcNext.y) * (srcCur.z + srcNext.z);
            srcAxis.y += (srcCur.z - srcNext.z) * (srcCur.x + srcNext.x);
            srcAxis.z += (srcCur.x - srcNext.x) * (srcCur.y + srcNext.y);
        }
        tgtAxis.normalize();
        srcAxis.normalize();
    }

    /**
     * Handles degenerate axes: when either axis is (nearly) zero, the joints between the
     * ancestor and the joint are marked as covered, the joint as processed, and true is returned.
     */
    public static final boolean tryAlignChain(
        JointMotion skel, int jointIdx,
        Joint tgtJoint,
        Joint ancestor,
        Vec3 tgtAxis, Vec3 srcAxis,
        boolean[] processed, boolean[] defectiveAlign)
    {
        // An axis shorter than 1e-05 has no usable direction.
        if (tgtAxis.distance(Vec3.ZERO) < 1e-05f || srcAxis.distance(Vec3.ZERO) < 1e-05f)
        {
            Array<Joint> chainJoints2 = getJointChain(skel, ancestor, tgtJoint);
            // Dropping index 0 excludes the ancestor, so the covered joints run from just below it
            // down to and including this joint.
            chainJoints2.remove(0);
            Iterator<Joint> dl = chainJoints2.iterator();
            while (dl.hasNext())
            {
                defectiveAlign[skel.indexOf(dl.next())] = true;
            }
            processed[jointIdx] = true;
            return true;
        }
        return false;
    }

    /**
     * Climbs from the joint's parent through covered single-child joints and returns
     * the root joint reached, or {@code null} if the climb stops earlier.
     */
    public static final Joint findAlignedAncestor(
        JointMotion skel, Joint joint,
        int jointIdx, boolean[] defectiveAlign)
    {
        // The climb starts only if a_2 is non-negative and either the joint or the joint at its
        // a_2 is covered.
        boolean axisRopeEndOk = (joint.parent >= 0 && defectiveAlign[jointIdx])
                || (joint.parent >= 0 && !defectiveAlign[jointIdx] && defectiveAlign[joint.parent]);
        Joint ac = null;
        if (axisRopeEndOk)
        {
            ac = skel.joints[joint.parent];
            while (ac.parent >= 0)
            {
                // The climb gives up on any joint with more than one child or one that is not
                // covered. It succeeds only on reaching a joint whose a_2 is -1.
                if (skel.getChilds(ac).size() > 1) { ac = null; break; }
                if (!defectiveAlign[skel.indexOf(ac)]) { ac = null; break; }
                ac = skel.joints[ac.parent];
            }
            if (ac != null && ac.parent != -1) { ac = null; }
        }
        return ac;
    }

    /**
     * Computes the rotation that turns tgtAxis onto srcAxis, then refines the twist around
     * tgtAxis twice from the circular mean of the angles between the chain's joint offsets
     * in both poses.
     */
    public static final void computeChainRotation(
        JointMotion skel, int rootIdx, Array<Joint> chain,
        Transform[] tgtAbs, Transform[] srcAbs,
        Vec3 tgtAxis, Vec3 srcAxis, Quat out)
    {
        Vec3 tgtOffset = new Vec3();
        Vec3 tgtBase = new Vec3();
        Vec3 tgtPos = new Vec3();
        Vec3 srcOffset = new Vec3();
        Vec3 srcBase = new Vec3();
        Vec3 srcPos = new Vec3();
        Quat twistQ = new Quat();
        int size = chain.size();
        out.setVectorRotation(tgtAxis, srcAxis);
        // Each pass measures the twist left over after the current result. Source offsets are
        // turned back by its inverse and compared with target offsets around tgtAxis, both taken
        // from the rootIdx joint.
        for (int pass = 0; pass < 2; pass++)
        {
            Quat inverse = new Quat();
            inverse.set(out);
            inverse.invert();
            float[] angles = new float[size];
            tgtAbs[rootIdx].getPosition(tgtBase);
            srcAbs[rootIdx].getPosition(srcBase);
            for (int k = 0; k < size; k++)
            {
                int idx = skel.indexOf(chain.get(k));
                tgtAbs[idx].getPosition(tgtPos);
                tgtOffset.subtract(tgtPos, tgtBase);
                srcAbs[idx].getPosition(srcPos);
                srcOffset.subtract(srcPos, srcBase);
                inverse.rotate(srcOffset, srcOffset);
                angles[k] = angleOrientedAbout(tgtOffset, srcOffset, tgtAxis);
            }
            // The circular mean keeps angles near +-pi from cancelling. For example, 3.0, 3.0 and
            // -3.0 average 1.0. The -3.0 wraps to 3.283, giving about 3.094.
            float twist = circularMean(angles);
            if (twist != 0.0f)
            {
                twistQ.setAxisAngle(tgtAxis, twist);
                out.multiply(out, twistQ);
            }
        }
    }

    /**
     * Duplicates the hierarchy of a motion, keeping only a copy of each joint's first key.
     */
    public static final JointMotion copyMotion(String name, JointMotion source)
    {
        // Only each joint's first key is copied, with its time kept.
        int length = source.joints.length;
        JointMotion copy = source.duplicateHierarchy(name);
        for (int i = 0; i < length; i++)
        {
            Joint joint = source.joints[i];
            Joint copyJoint = copy.joints[i];
            KeyData key = joint.keys.getIndex(0);
            copyJoint.keys.insert(key.time, ((Transform) key.value).clone());
        }
        return copy;
    }

    /**
     * Samples the given motion at time t onto a copy of the model's bind pose, taking the
     * absolute transforms of the mapped joints for every enabled joint.
     */
    public final JointMotion samplePose(String name, JointMotion source, float t)
    {
        JointMotion pose;
        // The bind pose is made absolute, and enabled joints are overwritten with the absolute
        // source transforms of the joints they map to (looked up by joint.name through jointNameMap).
        // Converting back to relative lets disabled joints keep their bind offsets under their new
        // parents.
        int length = (pose = copyMotion(name, model.skeleton.getBindPose())).joints.length;
        Transform[] transforms = createTransforms(source.joints.length);
        source.getAbsoluteKeys(transforms, t);
        pose.relativeToAbsolute();
        for (int i = 0; i < length; i++)
        {
            if (jointEnabled[i])
            {
                Joint joint = pose.joints[i];
                Transform transform = transforms[source.indexOf(findMappedJoint(joint.name, source))];
                Transform valueAt = joint.keys.getValueAt(0);
                valueAt.set(transform);
                joint.keys.setValueAt(0, valueAt);
            }
        }
        pose.absoluteToRelative();
        return pose;
    }

    /**
     * Expresses rotation in the frame of the transform's rotation r: out = r^-1 * rotation * r.
     */
    public static final void rotateTransformAbout(Transform transform, Quat rotation, Quat out)
    {
        Quat frame = new Quat();
        transform.getRotation(frame);
        Quat frameInverse = frame.clone();
        frameInverse.invert();
        out.multiply(frameInverse, rotation);
        out.multiply(out, frame);
    }

    /**
     * Post-multiplies the rotation of the joint's first key by the given rotation.
     */
    public static final void multiplyJointRotation(Joint joint, Quat rotation)
    {
        Quat current = new Quat();
        Transform valueAt = joint.keys.getValueAt(0);
        valueAt.getRotation(current);
        current.multiply(current, rotation);
        valueAt.setRotation(current);
        joint.keys.setValueAt(0, valueAt);
    }

    /**
     * Returns the nearest enabled ancestor of the joint, or {@code null} if there is none.
     */
    public final Joint findEnabledAncestor(JointMotion skel, Joint startJoint)
    {
      Joint curr = null;
      // Only strict ancestors are tested; the start joint itself is never returned.
      while (startJoint.parent >= 0)
      {
        int parentIdx = startJoint.parent;
        startJoint = skel.joints[parentIdx];
        if (jointEnabled[parentIdx])
        {
          curr = startJoint;
          break;
        }
      }
      return curr;
    }

    /**
     * Returns the nearest enabled joints below the given parent, walking through
     * disabled joints until enabled ones are found.
     */
    public final Array<Joint> findEnabledChildren(JointMotion skel, Joint parent)
    {
        Array<Joint> result = new Array<>();
        for (Joint child : skel.getChilds(parent))
        {
            collectEnabledDescendants(result, skel, child);
        }
        return result;
    }

    private final void collectEnabledDescendants(Array<Joint> out, JointMotion skel, Joint joint)
    {
        // Each branch stops at its first enabled joint, so enabled joints below another enabled
        // one are not collected.
        if (jointEnabled[skel.indexOf(joint)])
        {
            out.add(joint);
            return;
        }
        for (Joint child : skel.getChilds(joint))
        {
            collectEnabledDescendants(out, skel, child);
        }
    }

    public final Joint findMappedJoint(String sourceName, JointMotion skel)
    {
      String mappedName = jointNameMap.get(sourceName);
      if (mappedName == null)
      {
        return null;
      }
      return skel.getJoint(mappedName);
    }

    /**
     * Returns the ordered list of joints from start to end inclusive.
     * If start is null, walks up to root and includes the root joint.
     */
    public static final Array<Joint> getJointChain(JointMotion motion, Joint start, Joint end)
    {
      Array<Joint> chain = new Array<Joint>();
      Joint curr = end;
      while (true)
      {
        chain.add(curr);
        // The start joint is matched by a, not by identity, so it may come from another copy of
        // the same hierarchy.
        if ((start != null && curr.name == start.name) || (start == null && curr.parent == -1))
        {
          break;
        }
        curr = motion.joints[curr.parent];
      }
      Collections.reverse(chain);
      return chain;
    }

    /**
     * Accumulates the chain's local key transforms and returns the resulting position;
     * includeRoot decides whether the first joint's transform takes part.
     */
    private static void computeChainTranslation(Array<Joint> chain, Vec3 out, boolean includeRoot)
    {
      Transform matA = new Transform();
      Transform matB = new Transform();
      Vec3 tmpV = new Vec3();
      Quat tmpQ = new Quat();

      // Without the root, the result is expressed in the first joint's frame.
      int start = includeRoot ? 0 : 1;
      int chainSize = chain.size();
      for (int i = start; i < chainSize; i++)
      {
        Transform t = chain.get(i).keys.getValueAt(0);
        matB.setIdentity();
        matB.setPosition(t.getPosition(tmpV));
        matB.setRotation(t.getRotation(tmpQ));
        matA.multiply(matA, matB);
      }
      matA.getPosition(out);
    }

    /**
     * Accumulates the local rotations of all chain joints except the first into one quat.
     */
    private static void accumulateChainRotation(Array<Joint> chain, Quat out)
    {
        Quat tmp = new Quat();
        out.setIdentity();
        int size = chain.size();
        for (int i = 1; i < size; i++)
        {
            chain.get(i).keys.getValueAt(0).getRotation(tmp);
            out.multiply(out, tmp);
        }
    }

    /**
     * Returns the signed twist angle (radians) of the chain's accumulated rotation around
     * the direction of its accumulated translation, which is written to vec.
     */
    public static final float chainTwistAngle(Array<Joint> chain, Vec3 vec)
    {
        Quat chainRot = new Quat();
        computeChainTranslation(chain, vec, false);
        accumulateChainRotation(chain, chainRot);
        vec.normalize();
        return twistAngleAbout(chainRot, vec);
    }

    /**
     * Returns the signed twist angle (radians) of the rotation around the given axis.
     */
    private static final float twistAngleAbout(Quat rot, Vec3 axis)
    {
        Quat swing = new Quat();
        Quat twist = new Quat();
        rot.getTwistDecomposition(swing, twist, axis);
        Vec3 twistAxis = new Vec3();
        // The twist's axis may point against the given axis. The sign of their dot product turns
        // the angle into a signed one.
        return twist.getAxisAngle(twistAxis) * MathFunc.sign(twistAxis.dot(axis));
    }

    /**
     * Returns the signed angle (radians) from {@code u} to {@code v} around {@code axis}.
     */
    private static final float angleOrientedAbout(Vec3 u, Vec3 v, Vec3 axis)
    {
        Vec3 pu = new Vec3();
        pu.project(axis, u);
        pu.subtract(u, pu);
        Vec3 pv = new Vec3();
        pv.project(axis, v);
        pv.subtract(v, pv);
        return pu.angleOriented(pv, axis);
    }

    /**
     * Circular mean of angles: values farther than pi from the mean are wrapped by 2*pi
     * until none is.
     */
    private static final float circularMean(float[] angles)
    {
      int length = angles.length;
      float[] corrected = new float[length];
      float[] offsets = new float[length];
      System.arraycopy(angles, 0, corrected, 0, length);

      float center;
      boolean hasWraps;
      do
      {
        center = mean(corrected);
        hasWraps = false;
        for (int i = 0; i < length; i++)
        {
          float angle = corrected[i];
          offsets[i] = angle - center;
          // Only values farther than pi from the current mean are wrapped. The mean is then
          // recomputed until no value wraps.
          if (MathFunc.abs(offsets[i]) > 3.1415927f)
          {
            corrected[i] = angle - MathFunc.sign(angle) * 2.0f * 3.1415927f;
            hasWraps = true;
          }
        }
      } while (hasWraps);
      return center;
    }

    private static final float mean(float[] v)
    {
      float sum = 0.0f;
      for (float f : v)
      {
        sum += f;
      }
      return sum / v.length;
    }

    public static final Transform[] createTransforms(int count)
    {
      Transform[] t = new Transform[count];
      for (int i = 0; i < count; i++)
      {
        t[i] = new Transform();
      }
      return t;
    }
  }
